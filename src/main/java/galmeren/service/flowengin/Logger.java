/*
 * Appends lines to log files and deletes monthly log files past a retention limit, where each
 * monthly file carries a six-digit yyyyMM tag just before ".log".
 */
package galmeren.service.flowengin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
	/**
	 * Used only by delete, to turn a millisecond time into its yyyyMM month.
	 */
	private SimpleDateFormat timeformatter=new SimpleDateFormat("yyyyMM");
    public Logger(){
    }
    
    /**
     * Creates the file if missing and appends one line ending in "\n"; any failure is printed and
     * swallowed.
     */
    public void log(String fileName,String log){
        try{
            File file=new File(fileName);
            if ( !file.exists() ) 
            	if ( !file.createNewFile() ) return;
            BufferedWriter logger=new BufferedWriter(new FileWriter(file,true));
            try{
                logger.write(log+"\n");
                logger.flush();
            }finally{
                logger.close();
            }
        }catch(Exception e){
            System.out.println(e.getMessage());
        }
    }
    
    /**
     * curTimeStr is the current month as yyyyMM and saveTime the number of months to keep; only
     * files of this task are considered.
     */
    public void checkLogFile(String curTimeStr,String taskID,String saveTime){
    	File logDir=new File(CollectionEngin.MONITOR_DATA_DIR);
    	int logTime=Integer.parseInt(saveTime);
    	int curTime=Integer.parseInt(curTimeStr);
    	if (!logDir.exists()) return;
    	File[] logfiles=logDir.listFiles();
    	for ( int i=0;i<logfiles.length;i++ ){
    		String filename=logfiles[i].getName();
    		// delete the task's log files older than the save time
    		if ( filename.endsWith(".log")&&filename.startsWith(taskID+"-") ){
    			int filetime=Integer.parseInt(filename.substring(filename.length()-10,filename.length()-4));
    			// Both yyyyMM values become month counts, year*12+month, before subtracting; for a
    			// file one year and two months older the difference is 14, so it is deleted when
    			// saveTime is below 14.
    			if ( curTime/100*12+curTime%100-filetime/100*12-filetime%100>logTime ){
    				logfiles[i].delete();
    			}
    		}
    	}
    }
    
    /**
     * Deletes every .log file in dir, of any task, whose month tag is before the month of time;
     * files from that month itself are kept.
     */
    public void delete(String dir,long time){
        File logdirfile=new File(dir);
        File[] logfiles=logdirfile.listFiles();
        if (logfiles==null)return;
        
        String eTime=this.timeformatter.format(new Date(time));
        int endTime=Integer.parseInt(eTime);
        
        for ( int i=0 ; i<logfiles.length ; i++ ){
            String logFileDate=logfiles[i].getName();
            if ( logFileDate.endsWith(".log") ){
                int logFileNum=Integer.parseInt(logFileDate.substring(logFileDate.length()-10,logFileDate.length()-4));
                if (logFileNum<endTime){
                    logfiles[i].delete();
                }
            }
        }
    }
}
