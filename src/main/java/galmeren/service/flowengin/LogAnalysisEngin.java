/*
 * Reads back the values logged for a monitoring task over a time range. getLogValue picks the
 * task's files in the monitor data directory whose yyyyMM name tag falls within the range's
 * months, and readLogFile parses each file's semicolon-separated lines into double arrays.
 */
package galmeren.service.flowengin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LogAnalysisEngin {

    /**
     * Only the first six characters, year and month, are used, in the default time zone.
     */
    private SimpleDateFormat timeformatter=new SimpleDateFormat("yyyyMMdd HH:mm:ss");
    /**
     * Get Monitor Log values of the task between starttime and endtime.
     * return value is an ArrayList of double arrays:
     * ValueArray[0]=TimeValue;
     * ValueArray[1..valuenum]=logged values;
     */
    public ArrayList getLogValue(String taskid,long starttime,long endtime,int interval,int valuenum)throws IOException{
        File logdirfile=new File(CollectionEngin.MONITOR_DATA_DIR);
        // A missing path or a plain file raises IOException, while an unreadable listing gives an
        // empty result.
        if ( !logdirfile.isDirectory() ) throw new IOException(CollectionEngin.MONITOR_DATA_DIR+"is not dir!");
        ArrayList re=new ArrayList();
        File[] logfiles=logdirfile.listFiles();
        if (logfiles==null)return re;
        
        String sTime=this.timeformatter.format(new Date(starttime));
        String eTime=this.timeformatter.format(new Date(endtime));
        // Months compare as six-digit yyyyMM numbers, so a range spanning a year end still orders
        // correctly.
        int startTime=Integer.parseInt(sTime.substring(0,6));
        int endTime=Integer.parseInt(eTime.substring(0,6));
        
        for ( int i=0 ; i<logfiles.length ; i++ ){
            String logFileDate=logfiles[i].getName();
            if ( logFileDate.startsWith(taskid+"-")&&logFileDate.endsWith(".log") ){
                // The six characters before ".log" are the file's month; a name not numeric there
                // throws NumberFormatException.
                int logFileNum=Integer.parseInt(logFileDate.substring(logFileDate.length()-10,logFileDate.length()-4));
                if ((logFileNum>=startTime) && (logFileNum<=endTime) ){
                    // Files are read in listFiles order, which is unsorted, so values are
                    // time-ordered only within each file.
                    ArrayList relog=readLogFile(logfiles[i],starttime,endtime,interval,valuenum);
                    re.addAll(relog);
                }
            }
        }
        return re;
    }

    private ArrayList readLogFile(File logfile,long starttime,long endtime,int interval,int valuenum){
        BufferedReader in=null;
        ArrayList logvalue=new ArrayList();
        try{
            in=new BufferedReader(new FileReader(logfile));
            long logstarttime=starttime;
            while ( true ){
                String log=in.readLine();
                if ( log==null )return logvalue;
                String[] logs=log.split(";");
                // A line needs a millisecond timestamp followed by at least valuenum values;
                // shorter lines are skipped and extra fields ignored.
                if ( (logs.length<(valuenum+1)) ) continue;
                long timevalue=Long.parseLong(logs[0]);
                if ( timevalue<starttime ) continue;
                // Reading stops at the first line past endtime, which relies on each file's lines
                // rising in time.
                if ( timevalue>endtime) return logvalue;
                double[] values=new double[valuenum+1];
                values[0]=timevalue;
                for ( int i=1; i<valuenum+1 ;i++ ){
                    values[i]=Double.parseDouble(logs[i]);
                }
                logvalue.add(values);
                logstarttime=timevalue;
            }
        }catch(IOException e){
            // On a read error the values parsed so far are returned.
            e.printStackTrace();
        }finally{
            if ( in!=null )try{in.close();}catch(Exception e){}
        }
        return logvalue;
    }

    public static void main(String[] args){
    	long cur=System.currentTimeMillis();
        new LogAnalysisEngin();
        System.out.println(System.currentTimeMillis()-cur);
    }
}
