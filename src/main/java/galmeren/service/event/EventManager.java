/*
 * Reads event records from two log files, the backup file first and then the current one, and
 * either collects the ones that match a filter as MEvent objects or only counts them. Both scans
 * position the reader near the start time through EventLogger.seekSyslogFile. They then read
 * records of fixed layout (long time, int severity, five strings, a token) and test each against
 * source IP, severity and type. stopService frees the shared EventLogger, and auditEvent hands
 * string time bounds to EventAuditEngin.
 */
package galmeren.service.event;

import galmeren.common.MConstants;
import galmeren.common.MEvent;
import galmeren.util.file.LogFileReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EventManager {
	public boolean startService() {
		return true;
	}
	
	public void stopService() {
		EventLogger.getEventLogger().free();
	}
	
	public boolean isActive() {
		return true;
	}

	public Map getEnvironment() {
		return null;
	}

	public void setEnvironment(Map environment) {
	}
	
	public ArrayList auditEvent(HashMap filter) throws Exception {
		String starttime = (String)filter.get("starttime");
		String endtime = (String)filter.get("endtime");
		
		// Long.parseLong throws NumberFormatException if either time key is missing or not
		// numeric.
		return EventAuditEngin.getInstance().stat(filter, Long.parseLong(starttime), Long.parseLong(endtime));
	}
	
	public ArrayList selectEvent(HashMap filter) {
		ArrayList events = new ArrayList();
		// The list is shared across both calls, so events from the backup file fill it first, and
		// the second call returns at once if the size cap has already been reached.
		getEvents(filter, new File(EventLogger.logFileBak), events);
		getEvents(filter, new File(EventLogger.logFile), events);
		return events;
	}
	public long countEvent(HashMap filter) {
		long re = countEvents(filter, new File(EventLogger.logFileBak));
		re += countEvents(filter, new File(EventLogger.logFile));
		return re;
	}
	/**
	 * Returns true if the file is absent, the cap is reached or the scan passes endtime. Returns
	 * false whenever the reader throws, which includes running off the end of the file.
	 */
	public boolean getEvents(HashMap filter, File eventFile, ArrayList eventList) {
		if(eventList.size()>=MConstants.EVENTSIZE)
			return true;
		if (!eventFile.exists()) {
			return true;
		}
		LogFileReader inkreader = null;
		// The filter must hold all five keys with these exact types, or the unboxing casts throw.
		long starttime = (Long)filter.get("StartTime");
		long endtime = (Long)filter.get("EndTime");
		String sourceIP = (String)filter.get("SourceIP");
		int severity = (Integer)filter.get("Severity");
		String type = (String)filter.get("Type");
		try {
			inkreader = new LogFileReader(eventFile);
			EventLogger.seekSyslogFile(inkreader, starttime);
			while (true) {
				long timevalue = inkreader.readLong();
				// Early records are still read field by field so the reader stays aligned on the
				// next record. The start bound is exclusive and the end bound inclusive: with
				// start 100 and end 200, a record at 100 is skipped, one at 200 is kept, and one
				// at 201 ends the scan.
				if (timevalue <= starttime) {
					inkreader.readInt();
					inkreader.readString();
					inkreader.readString();
					inkreader.readString();
					inkreader.readString();
					inkreader.readString();
					inkreader.readToken();
					continue;
				} else if (timevalue > endtime) {
					break;
				}
				int reseverity = inkreader.readInt();
				String typestr = inkreader.readString();
				String hostNamestr = inkreader.readString();
				String hoststr = inkreader.readString();
				String depstr = inkreader.readString();
				String msgstr = inkreader.readString();
				inkreader.readToken();
				if((sourceIP.equals(hoststr) || sourceIP.equals("0.0.0.0"))) {
					if(severity==-1 || severity==reseverity) {
						if(type.equals("") || type.equalsIgnoreCase(typestr)) {
							MEvent event = new MEvent();
							event.setType(typestr);
							event.setDescription(depstr);
							event.setMessage(msgstr);
							event.setSeverity(reseverity);
							event.setSourceName(hostNamestr);
							event.setSourceIP(hoststr);
							event.setTime(timevalue);
							eventList.add(event);
							if(eventList.size()>=MConstants.EVENTSIZE)
								break;
						}
					}
				}
			}
			inkreader.close();
		} catch (IOException e) {
			// An IOException whose message is "EOF" marks the file's end and is not printed.
			if (!e.getMessage().equals("EOF"))
				e.printStackTrace();
			if (inkreader != null) {
				try {
					inkreader.close();
				} catch (Exception ce) {}
			}
			return false;
		}
		return true;
	}
	/**
	 * Uses the same scan and matching as getEvents but has no size cap, and returns the count so
	 * far if a read error occurs.
	 */
	public long countEvents(HashMap filter, File eventFile) {
		long renum = 0;
		if (!eventFile.exists()) {
			return renum;
		}
		LogFileReader inkreader = null;
		long starttime = (Long)filter.get("StartTime");
		long endtime = (Long)filter.get("EndTime");
		String sourceIP = (String)filter.get("SourceIP");
		int severity = (Integer)filter.get("Severity");
		String type = (String)filter.get("Type");
		try {
			inkreader = new LogFileReader(eventFile);
			EventLogger.seekSyslogFile(inkreader, starttime);
			while (true) {
				long timevalue = inkreader.readLong();
				if (timevalue <= starttime) {
					inkreader.readInt();
					inkreader.readString();
					inkreader.readString();
					inkreader.readString();
					inkreader.readString();
					inkreader.readString();
					inkreader.readToken();
					continue;
				} else if (timevalue > endtime) {
					break;
				}
				int reseverity = inkreader.readInt();
				String typestr = inkreader.readString();
				// Unused fields are still consumed to keep records aligned.
				inkreader.readString();
				String hoststr = inkreader.readString();
				inkreader.readString();
				inkreader.readString();
				inkreader.readToken();
				if((sourceIP.equals(hoststr) || sourceIP.equals("0.0.0.0"))) {
					if(severity==-1 || severity==reseverity) {
						if(type.equals("") || type.equalsIgnoreCase(typestr)) {
							renum++;
						}
					}
				}
			}
			inkreader.close();
		} catch (IOException e) {
			if (!e.getMessage().equals("EOF"))
				e.printStackTrace();
			if (inkreader != null) {
				try {
					inkreader.close();
				} catch (Exception ce) {}
			}
		}
		return renum;
	}
}
