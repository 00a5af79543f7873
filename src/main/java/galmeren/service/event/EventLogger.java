/*
 * Appends events to a binary log file through one shared instance and rolls the file over to a
 * single backup once it grows past MAX_LENGTH bytes. writeLog writes each event as a fixed
 * sequence of fields ending in a '#' newline marker, the layout EventAuditEngin reads back.
 * Separately, open, readLog and close read a file line by line through one BufferedReader held in
 * the instance.
 */
package galmeren.service.event;

import galmeren.common.MEvent;
import galmeren.util.file.LogFileReader;
import galmeren.util.file.LogFileWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 *  The class uses to Save the MEvent into the log file.
 */ 
public class EventLogger {
	public static String logFile = ("log" + File.separator+"mevent.log");
	public static String logFileBak = ("log" + File.separator+"mevent.log.bak");
	/**
	 * Shared instance returned by getEventLogger; its constructor opens the writer on logFile, and
	 * if that fails it logs the error and leaves the writer null.
	 */
	protected static EventLogger eventlog = new EventLogger();
	private Logger logger = Logger.getLogger(getClass().getName());
	private BufferedReader eventReader = null;

	private LogFileWriter logwriter = null;
	public static int READ_LENGTH = 1000000;
	public static int MAX_LENGTH = 60000000;
	protected EventLogger() {
		try {
			File file = new File(logFile);
			logwriter = new LogFileWriter(file);
		} catch (IOException e) {
			logger.info("Create EventLogger:", e);
		}
	}
	/**
	 * Deletes the old backup first so the rename has a free target, and closes the writer before
	 * renaming; the next writeLog then opens a new logFile because logwriter is null.
	 */
	private void rollOver() {
		File filebak = new File(logFileBak);
		if(filebak.exists()) {
			filebak.delete();
		}
		free();
		File file = new File(logFile);
		file.renameTo(new File(logFileBak));
	}
	public void free() {
		try {
			if (logwriter != null)
				logwriter.close();
			logwriter = null;
		} catch (IOException e) {
			logger.info("Free EventLogger:", e);
		}
	}
	public static EventLogger getEventLogger() {
		return eventlog;
	}

	/**
	 * Synchronized so records from different callers do not interleave and a rollover cannot
	 * happen in the middle of a record.
	 */
	public synchronized void writeLog(MEvent event) {
		try {
			if(logwriter==null)
				logwriter = new LogFileWriter(new File(logFile));
			logwriter.writeLong(event.getTime());
			logwriter.writeInt(event.getSeverity());
			logwriter.writeString(event.getType());
			logwriter.writeString(event.getSourceName());
			logwriter.writeString(event.getSourceIP());
			logwriter.writeString(event.getDescription());
			logwriter.writeString(event.getMessage());
			// Record terminator, read back as the end token and also the marker the seek scan
			// looks for.
			logwriter.writeChars("#\n", 0, 2);
			logwriter.flush();
			// Checked after the flush, so a file can pass MAX_LENGTH by one record before it is
			// rolled over.
			if(logwriter.length()>MAX_LENGTH) {
				rollOver();
			}
		} catch (IOException e) {
			logger.info("Write event log:", e);
		}
	}
	/**
	 * reseek starts at 0, so the method returns at once and leaves the reader at its current
	 * position; readers rely on their own time checks.
	 */
	public static void seekSyslogFile(LogFileReader inkreader, long starttime) {
		long reseek = 0;
		if (reseek == 0)
			return;
		long length = inkreader.length();
		if (length < READ_LENGTH)
			return;
		try {
			char[] token = new char[1];
			char tokenl = '0';
			 skipLoop: while(inkreader.skip(READ_LENGTH)) {
				 while(true) {
					 inkreader.readChars(token, 0, 1);
					 if(tokenl=='#' && token[0]=='\n') {
						 long ltime = inkreader.readLong();
						 if(ltime<starttime) {
							 reseek = inkreader.getFilePointer() - 8;
							 break;
						 } else {
							 break skipLoop;
						 }
					 }
					 tokenl = token[0];
				 }
			 }
		} catch (IOException e) {
			if (!e.getMessage().equals("EOF"))
			e.printStackTrace();
		}
		try {
			inkreader.seek(reseek);
		} catch (IOException e) {
			if (!e.getMessage().equals("EOF"))
			e.printStackTrace();
		}
	}
	public boolean open(String name) {
		try {
			File file = new File(name);
			if (!file.exists()) {
				return false;
			}
			// Returns false if the file is missing or cannot be opened, leaving eventReader as it
			// was.
			eventReader = new BufferedReader(new FileReader(file));
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	public boolean open(File file) {
		try {
			if (!file.exists()) {
				return false;
			}
			eventReader = new BufferedReader(new FileReader(file));
		} catch (Exception e) {
			return false;
		}
		return true;

	}

	public void close() {
		if (eventReader == null)
			return;
		try {
			eventReader.close();
			eventReader = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null when no file is open, at end of file, or on a read error, so callers cannot
	 * tell these cases apart.
	 */
	public String readLog() {
		if (eventReader == null) {
			return null;
		}
		try {
			return eventReader.readLine();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Deletes a backup file and then renames the log onto it, the same order rollOver uses.
	 */
	public static void main(String[] args) {
		File logfilebak = new File("F:\\develope\\falconet\\log\\event.elog.bak");
		if(logfilebak.exists()) {
			logfilebak.delete();
		}
		File logfile = new File("F:\\develope\\falconet\\log\\event.elog");
		if(logfile.exists()) {
			logfile.renameTo(logfilebak);
		}
	}
}
