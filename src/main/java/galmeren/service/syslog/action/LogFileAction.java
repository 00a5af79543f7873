/*
 * Appends each syslog message as a binary record to a daily file named yyyyMMdd.log, and opens a
 * new file when the day changes. The directory comes from the "Command" property. Instances share
 * a static counter, so they take the semicolon-separated directories in turn. The first
 * constructed instance starts one shared LogFileWatch daemon, which deletes old files. "SaveTime"
 * is stored in MGlobal so that the watcher can read it.
 */
package galmeren.service.syslog.action;

import galmeren.common.MGlobal;
import galmeren.service.syslog.data.SyslogObject;
import galmeren.service.syslog.util.SyslogWriter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * 每一个处理类对应一个日志文件
 * 
 */
public class LogFileAction extends SyslogAction {

    private Logger logger = Logger.getLogger(getClass().getName());

    private SimpleDateFormat timeformatter = new SimpleDateFormat("yyyyMMdd");

    /**
     * The round-robin index is shared by every instance.
     */
    private static int threadnum = 0;

    private String logDir = "";
    
    private static LogFileWatch logWatch = null;
    
    private SyslogWriter syslogger = null;

    private String syslogdate = null;

    private int lognum = 0;

    public LogFileAction() {
        // Only the first instance starts the watcher. As a daemon, it does not keep the JVM alive.
        if (logWatch == null) {
            logWatch = new LogFileWatch();
            logWatch.setDaemon(true);
            logWatch.setPriority(4);
            logWatch.start();
        }
    }

    public int process(SyslogObject syslogOb) {
        try {
            // The file is chosen from the current clock, not from the message timestamp.
            String datestr = timeformatter.format(new Date());
            if (syslogger == null) {
                File file = new File(logDir + datestr + ".log");
                syslogger = new SyslogWriter(file);
                // Seeking to the end keeps the records already in the file for that day and
                // appends after them.
                syslogger.seek(syslogger.length());
                syslogdate = datestr;
            }
            // On a day change, the old writer is closed and the new day's file is opened at its
            // end.
            if (!datestr.equals(syslogdate)) {
                syslogger.close();
                syslogger = null;
                File file = new File(logDir + datestr + ".log");
                syslogger = new SyslogWriter(file);
                syslogger.seek(syslogger.length());
                syslogdate = datestr;
            }
            // Record layout: a long timestamp, int facility, int priority, then the program, host
            // and message strings, and a "#\n" terminator.
            syslogger.writeLong(syslogOb.timestamp);
            syslogger.writeInt(syslogOb.facility);
            syslogger.writeInt(syslogOb.priority);
            syslogger.writeString(syslogOb.program);
            syslogger.writeString(syslogOb.host);
            syslogger.writeString(syslogOb.message);
            syslogger.writeChars("#\n", 0, 2);
            syslogger.flush();
        } catch (Exception e) {
            // A write error drops only this message. The method still returns 1.
            logger.info("Write syslog file:", e);
        }
        return 1;
    }

    /**
     * Returns the current index and then advances it, wrapping at max. With three directories,
     * successive calls give 0, 1, 2, 0.
     */
    synchronized private int getThreadNum(int max) {
        int re = threadnum;
        threadnum++;
        if (threadnum >= max)
            threadnum = 0;
        return re;
    }

    public void setProperty(String name, String value) {
        super.setProperty(name, value);
        if (name.equalsIgnoreCase("Command")) {
            String[] values = value.split(";");
            int num = getThreadNum(values.length);
            // With "/a;/b", the second instance configured gets "/b" and then a separator is
            // appended.
            logDir = values[num];
            if (!logDir.endsWith("/") && !logDir.endsWith(File.separator))
                logDir += File.separator;
        }
        if (name.equalsIgnoreCase("SaveTime")) {
            MGlobal.setProperty("SaveTime", value);
        }
    }

    public void close() {
        if(syslogger != null){
            synchronized(syslogger){
                try {
                    syslogger.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
