/*
 * Runs as a background thread that deletes daily syslog files once they pass a retention age. Each
 * cycle waits five minutes and reads "SyslogDir" and "SaveTime" from MGlobal. It then scans every
 * semicolon-separated directory and deletes dated files older than SaveTime days, then sleeps
 * twelve hours. LogFileAction starts it and supplies SaveTime.
 */
package galmeren.service.syslog.action;

import galmeren.common.MGlobal;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

public class LogFileWatch extends Thread{

    private Logger logger = Logger.getLogger(getClass().getName());
    /**
     * This default of 90 is replaced by SaveTime on each cycle before it is used.
     */
    private int saveTime = 90;
    private String logDir = null;
    private SimpleDateFormat timeformatter = new SimpleDateFormat("yyyyMMdd");
    
    public void run(){
        while(true){
            try {
                Thread.sleep(300 * 1000);
            } catch (InterruptedException e1) {}
            logDir = MGlobal.getProperty("SyslogDir");
            // When a property is missing, continue skips the twelve-hour sleep, so the next check
            // comes five minutes later.
            if(logDir == null) continue;
            String saveTimeStr = MGlobal.getProperty("SaveTime");
            if(saveTimeStr == null) continue;
            logger.info("Check syslog files.");
            // A non-numeric SaveTime throws NumberFormatException, which run does not catch.
            saveTime = Integer.parseInt(saveTimeStr);
            String[] logdirs = logDir.split(";");
            for(int k=0; k<logdirs.length; k++){
                File logdirfile = new File(logdirs[k]);
                if(logdirfile.isDirectory()){
                    File[] logfiles = logdirfile.listFiles();
                    if(logfiles == null){
                        continue;
                    }
                    long logFileTime = 0;
                    String logFileDate = null;
                    for(int i=0; i<logfiles.length; i++){
                        logFileDate = logfiles[i].getName();
                        // Only 12-character names, matching "yyyyMMdd.log", are considered.
                        if(logFileDate.length() != 12) continue;
                        try {
                            logFileTime = timeformatter.parse(logFileDate.substring(0,8)).getTime();
                            // Gives whole days since local midnight of the file's date. An age of
                            // 91.5 days becomes 91 and is deleted when saveTime is 90, while
                            // exactly 90 is kept.
                            long curtime = (System.currentTimeMillis() - logFileTime)/(24*3600*1000);
                            if(curtime > saveTime){
                                logfiles[i].delete();
                            }
                        } catch (ParseException e) {}
                    }
                    logFileDate = null;
                }else{
                    continue;
                }
            }
            try {
                Thread.sleep(12 * 3600 * 1000);
            } catch (InterruptedException e1) {}
        }
    }

}
