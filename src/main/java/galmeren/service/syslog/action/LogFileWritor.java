package galmeren.service.syslog.action;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.Deflater;

/**
 * 日志写文件
 * 
 *
 */
public class LogFileWritor {
    
    public static int LOG_MAX_NUM = 100;

    private static LogFileWritor logmanager = null;

    private ByteArrayOutputStream logs = new ByteArrayOutputStream();

    private DataOutputStream logsoutput = new DataOutputStream(logs);

    private int lognum = 0;

    private LogThread logthread;

    private SimpleDateFormat timeformatter = new SimpleDateFormat("yyyyMMdd");

    private boolean iszip = true;

    private LogFileWritor() {
        logthread = new LogThread();
        logthread.setDaemon(true);
        logthread.start();
    }

    private class LogThread extends Thread {
        private byte[] logsbyte = null;

        LogThread() {

        }

        public void setLogs(byte[] logs) {
            logsbyte = logs;
        }

        public void run() {
            while (true) {
                try {
                    synchronized (this) {
                        this.wait();
                    }
                    writeLog(logsbyte);
                    logsbyte = null;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    try {
                        sleep(300);
                    } catch (InterruptedException e1) {
                    }
                }
            }
        }
    }

    public static LogFileWritor getLogFileManager() {
        if (logmanager == null)
            logmanager = new LogFileWritor();
        return logmanager;
    }

    public synchronized void log(String log) {
        try {
            byte[] logbyte = log.getBytes();
            logsoutput.writeInt(logbyte.length);
            logsoutput.write(logbyte);
            logsoutput.flush();
            lognum += 1;
            if (lognum >= LOG_MAX_NUM) {
                synchronized (logthread) {
                    logthread.setLogs(logs.toByteArray());
                    logthread.notify();
                }
                lognum = 0;
                logs.reset();
            }
        } catch (IOException e) {
        }
    }

    public void writeLog(byte[] logs) throws IOException {
        String datestr = timeformatter.format(new Date());
        File file = new File("log/" + datestr + ".log");
        if (!file.exists() && !file.createNewFile())
            throw new IOException("Can't create new file "
                    + file.getAbsolutePath());
        DataOutputStream fileOut = new DataOutputStream(new FileOutputStream(
                file, true));
        if (iszip) {
            Deflater compresser = new Deflater();
            byte[] output = new byte[logs.length];
            compresser.setInput(logs);
            compresser.finish();
            int compressedDataLength = compresser.deflate(output);
            fileOut.writeInt(compressedDataLength);
            fileOut.write(output, 0, compressedDataLength);
            compresser.end();
        } else {
            fileOut.writeInt(logs.length);
            fileOut.write(logs);
        }
        fileOut.close();
    }
}
