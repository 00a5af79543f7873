/*
 * In every case, selectSyslogs returns an empty list. It returns early when the filter has neither
 * a StartTime nor an EndTime, or when no "log" directory exists in the working directory.
 * Otherwise its loop over the files adds nothing, and readSyslogs simply returns true.
 */
package galmeren.service.syslog.action;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

public class LogFileReader {
    
    private SimpleDateFormat timeformatter = new SimpleDateFormat("yyyyMMdd");
    private boolean iszip = true;

    public ArrayList selectSyslogs(Map filter,int size){
        ArrayList relogs = new ArrayList();
        // Both values are cast to Long, so values of any other type throw ClassCastException.
        Long startime = (Long)filter.get("StartTime");
        Long endtime = (Long)filter.get("EndTime");
        if(startime == null && endtime == null)
            return relogs;
        File logdir = new File("log");
        if(logdir.isDirectory()){
            File[] logfiles = logdir.listFiles();
            for(int i=0; i<logfiles.length; i++){
                
            }
        }else{
            return relogs;
        }
        return relogs;
    }
    
    private boolean readSyslogs(File logfile,Map filter,int size){
        
        return true;
    }
}
