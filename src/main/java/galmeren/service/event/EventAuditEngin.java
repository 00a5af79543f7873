/*
 * Computes event statistics over a time window by scanning the current event log and its backup in
 * two parallel threads and merging what they find. stat starts both threads, then polls once a
 * second for up to 600 seconds until relist is set. Each thread feeds every record in its file to
 * EventStatSum collectors and appends their groups to the shared tmplists under a lock on that
 * array. It then calls isFinished, and only the thread that brings the counter to zero sorts the
 * merged groups into relist.
 */
package galmeren.service.event;

import galmeren.util.file.LogFileReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class EventAuditEngin {
	private Logger logger = Logger.getLogger(getClass().getName());

	/**
	 * One merged result list per filter, indexed by the filter's position; shared by both threads
	 * and guarded by synchronizing on the array itself.
	 */
	private ArrayList tmplists[] = null;
	
	/**
	 * Count of scan threads still running; stat sets it to 2 and each thread decrements it once in
	 * isFinished.
	 */
	private int threadnum = 0;
	
	/**
	 * Final sorted result; it stays null until the last thread finishes, and that is what ends the
	 * wait in stat.
	 */
	private ArrayList relist = null;
	
	public static EventAuditEngin getInstance() {
		return new EventAuditEngin();
	}

	public ArrayList stat(HashMap filter, long starttime, long endtime) {
		// Reset so the polling loop waits for this run's result rather than an earlier one.
		relist = null;
		tmplists = new ArrayList[1];
		ArrayList filters = new ArrayList();
		filters.add(filter);
		threadnum = 2;
		AuditThread logbakthread = new AuditThread(new File(
				EventLogger.logFileBak), filters, starttime, endtime,
				false);
		logbakthread.start();
		AuditThread thread = new AuditThread(new File(EventLogger.logFile),
				filters, starttime, endtime, false);
		thread.start();
		// wait up to 600 seconds for the threads to produce a result
		for(int num=0; num<600; num++) {
			try { Thread.sleep(1000); } catch (Exception e) { }
			if(relist!=null) break;
		}
		// Returns null when the threads have not finished within the 600 one-second polls.
		return relist;
	}

	/**
	 * Synchronized so the two threads' decrements cannot interleave; exactly one caller, the
	 * second, gets true.
	 */
	public synchronized boolean isFinished() {
		threadnum--;
		if (threadnum == 0)
			return true;
		return false;
	}

	private class AuditThread extends Thread {
		private ArrayList logstats = new ArrayList();
		private ArrayList logfilters = null;
		private long stime = 0;
		private long etime = 0;
		private File logdir = null;
		private boolean issave = false;
		public AuditThread(File logdir, ArrayList filters, long stime, long etime,
				boolean issave) {
			this.logdir = logdir;
			this.logfilters = filters;
			this.issave = issave;
			this.etime = etime;
			this.stime = stime;
		}

		public void run() {
			long cur = System.currentTimeMillis();
			logger.info("Start stat event files.");
			try {
				Iterator ifilters = logfilters.iterator();
				while (ifilters.hasNext()) {
					HashMap filter = (HashMap) ifilters.next();
					EventStatSum stat = new EventStatSum();
					stat.setStatCondition(filter);
					logstats.add(stat);
				}
				if (logger.isDebugEnabled())
					logger.debug("Stat the event file : " + logdir.getName());
					statSyslogFile(logstats, logdir, stime, etime);
					for (int i = 0; i < logstats.size(); i++) {
						EventStatSum stat = (EventStatSum) logstats.get(i);
						synchronized (tmplists) {
							if (tmplists[i] == null)
								tmplists[i] = new ArrayList();
							tmplists[i].addAll(stat.getStatResult());
						}
					}
					// Runs after this thread's groups are in tmplists, so the last finisher sees
					// both files' data; a missing file still reaches here, with no groups.
					if (isFinished()) {
						for (int i = 0; i < logstats.size(); i++) {
							EventStatSum stat = (EventStatSum) logstats
									.get(i);
							// sort merges equal-named groups that came from both files and applies
							// the top-count limit.
							relist = stat.sort(tmplists[i]);
							
						}
						if (logger.isDebugEnabled())
							logger.debug("Sort the event stat.");
					}
			} catch (Exception e) {
				logger.info("Stat event files :", e);
			}
			long spantime = System.currentTimeMillis() - cur;
			logger.info("Stat event files is finished, the time is "
					+ spantime);
		}

		private void statSyslogFile(ArrayList logstat, File logfile,
				long starttime, long endtime) {
			if (!logfile.exists()) {
				return;
			}
			LogFileReader in = null;
			try {
				in = new LogFileReader(logfile);
				EventLogger.seekSyslogFile(in, starttime);
				while (true) {
					// Each record is a long time, an int severity, five strings (type, source
					// name, source IP, description, message) and an end token, matching
					// EventLogger.writeLog.
					long timevalue = in.readLong();
					// Records at or before starttime are read through and dropped; the first
					// record after endtime ends the scan, so later records are never read.
					if (timevalue <= starttime) {
						in.readInt();
						in.readString();
						in.readString();
						in.readString();
						in.readString();
						in.readString();
						in.readToken();
						continue;
					} else if (timevalue > endtime) {
						return;
					}
					int reseverity = in.readInt();
					String typestr = in.readString();
					String hostnamestr = in.readString();
					String hoststr = in.readString();
					String depstr = in.readString();
					String msgstr = in.readString();
					in.readToken();
					for (int i = 0; i < logstat.size(); i++) {
						EventStatSum stat = (EventStatSum) logstat.get(i);
						stat.stat(reseverity, typestr, hostnamestr,
								hoststr, depstr, msgstr);
					}
				}
			} catch (IOException e) {
				// End of file arrives as an IOException with message EOF and ends the scan
				// normally; other I/O errors are logged.
				if (!"EOF".equals(e.getMessage())) {
					logger.info("Stat event file : " + logfile.getName(), e);
				}
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {}
				}
			}
		}
	}
}
