/*
 * Batches log strings in memory and hands them to a background daemon thread that appends them to
 * a per-day file, compressed when iszip is set. log() encodes each entry as a 4-byte length
 * followed by its bytes. After LOG_MAX_NUM entries the buffer is passed to the thread and cleared.
 * The thread waits on its own monitor, so handing over a batch and notifying must both happen
 * while holding that monitor, as log() does.
 */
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
    
    /**
     * Sets the number of entries collected before a batch is handed to the writer thread; until
     * the count reaches this, entries stay in memory.
     */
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

        /**
         * Runs under the thread's monitor. If the thread has not yet taken the previous batch, the
         * new bytes are appended after it so that no batch is overwritten.
         */
        public void setLogs(byte[] logs) {
            // 上一批还没有写时，新的一批接在它的后面
            if (logsbyte != null) {
                byte[] joined = new byte[logsbyte.length + logs.length];
                System.arraycopy(logsbyte, 0, joined, 0, logsbyte.length);
                System.arraycopy(logs, 0, joined, logsbyte.length, logs.length);
                logs = joined;
            }
            logsbyte = logs;
        }

        public void run() {
            while (true) {
                try {
                    byte[] batch;
                    synchronized (this) {
                        // Loops on the condition so that a wakeup with nothing pending goes back
                        // to waiting. The batch is taken and the slot cleared inside the lock, and
                        // the slow file write happens outside it.
                        while (logsbyte == null)
                            this.wait();
                        batch = logsbyte;
                        logsbyte = null;
                    }
                    writeLog(batch);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    // Any other failure pauses for 300 ms before the loop resumes.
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
            // Uses the platform default charset, so a 5-byte string adds 9 bytes to the buffer.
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
        // The name is the current date as yyyyMMdd under a relative log directory. That directory
        // must already exist, because only the file itself is created.
        File file = new File("log/" + datestr + ".log");
        if (!file.exists() && !file.createNewFile())
            throw new IOException("Can't create new file "
                    + file.getAbsolutePath());
        DataOutputStream fileOut = new DataOutputStream(new FileOutputStream(
                file, true));
        if (iszip) {
            Deflater compresser = new Deflater();
            // The deflater's output is appended in chunks of the input's size until it reports
            // finished, and the record length written is the total compressed size.
            byte[] output = new byte[logs.length];
            compresser.setInput(logs);
            compresser.finish();
            // 压缩后可能比原数据长，压缩到结束为止
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            while (!compresser.finished()) {
                int compressedDataLength = compresser.deflate(output);
                compressed.write(output, 0, compressedDataLength);
            }
            fileOut.writeInt(compressed.size());
            compressed.writeTo(fileOut);
            compresser.end();
        } else {
            fileOut.writeInt(logs.length);
            fileOut.write(logs);
        }
        fileOut.close();
    }
}
