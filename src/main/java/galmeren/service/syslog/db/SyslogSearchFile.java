/*
 * Searches and counts stored syslog records in day files under the directories listed in the
 * SyslogDir property, separated by ';'. Only files named with eight digits plus ".log", whose
 * digits fall between the days of starttime and endtime, are opened. Each file is read with
 * SyslogReader after SyslogUtil.seekSyslogFile, one record at a time: a long timestamp, two ints
 * (facility, priority), three strings (program, host, message) and a token. Records later than
 * starttime and up to endtime that pass every supplied filter are either collected as MSyslog or
 * counted. Filter keys are starttime and endtime as Long, plus host, facility, priority, program
 * and msg as comma-separated strings; an absent key disables that filter.
 */
package galmeren.service.syslog.db;

import galmeren.common.MGlobal;
import galmeren.common.MSyslog;
import galmeren.service.syslog.report.ISyslogSearch;
import galmeren.service.syslog.report.SyslogUtil;
import galmeren.service.syslog.util.SyslogReader;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class SyslogSearchFile implements ISyslogSearch {
	
	/**
	 * Orders MSyslog by ascending timestamp; equal timestamps compare as 0.
	 */
	private class SortComparator implements Comparator{
		public SortComparator(){
			
		}

		public int compare(Object o1, Object o2) {
			MSyslog log1 = (MSyslog)o1;
			MSyslog log2 = (MSyslog)o2;
			if(log1.timestamp>log2.timestamp){
				return 1;
			}else if(log1.timestamp==log2.timestamp){
				return 0;
			}else{
				return -1;
			}
		}
	}
	
	private SortComparator sortcomp = new SortComparator();
	
	/**
	 * Only the first eight characters (yyyyMMdd) of its output are used, to compare with file
	 * names.
	 */
	private SimpleDateFormat timeformatter = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
	
	/**
	 * Each directory may return up to num records, so the merged list is sorted and cut to the num
	 * earliest. With two directories each giving 100 and num = 100, 200 are sorted and the first
	 * 100 are kept.
	 */
	public ArrayList selectSyslog(HashMap filter,int num) throws IOException{
		String logdir = MGlobal.getProperty("SyslogDir");
		String[] logdirs = logdir.split(";");
		ArrayList re = new ArrayList();
		for(int i=0; i<logdirs.length; i++){
			re.addAll(this.selectSyslog(logdirs[i], filter,num));
		}
		Collections.sort(re,this.sortcomp);
		if(re.size()>num){
			return new ArrayList(re.subList(0, num));
		}
		return re;
	}
	
	/**
	 * Throws IOException when logdir is not a directory and returns at most num records, gathered
	 * file by file.
	 */
	public ArrayList selectSyslog(String logdir,HashMap filter,int num) throws IOException{
		File logdirfile = new File(logdir);
		if(!logdirfile.isDirectory()){
			throw new IOException(logdir+"is not dir!");
		}
		
		ArrayList re = new ArrayList();
		
		File[] logfiles = logdirfile.listFiles();
		// listFiles returns null when the directory cannot be listed, which gives an empty result.
		if(logfiles==null){
			return re;
		}
		// 按日期顺序读文件，只取到num条时留下的是最早的记录
		java.util.Arrays.sort(logfiles);
		
		// Both times must be present as Long; a missing one fails with NullPointerException at
		// longValue.
		Long dstart = (Long) filter.get("starttime");
		Long dend = (Long) filter.get("endtime");
		String starttimestr = this.timeformatter.format(new Date(dstart.longValue()));
		String endtimestr = this.timeformatter.format(new Date(dend.longValue()));
		// Because the digits run from year to day, the yyyyMMdd integers compare in calendar
		// order, just like the file-name numbers.
		int startTime = Integer.parseInt(starttimestr.substring(0, 8));
		int endTime = Integer.parseInt(endtimestr.substring(0, 8));

		String ipstr = (String)filter.get("host");
		String[] ip = null;
		if(ipstr!=null){
			// Values are split on "," without trimming, so a value with a space around a comma
			// will not match exactly.
			ip = ipstr.split(",");
		}
		
		String facilitystr = (String)filter.get("facility");
		int[] facility = null;
		if(facilitystr!=null){
			String[] strs = facilitystr.split(",");
			facility = new int[strs.length];
			for(int i=0; i<strs.length; i++){
				// A non-numeric facility or priority value throws NumberFormatException out of the
				// search.
				facility[i] = Integer.parseInt(strs[i]);
			}
		}
		
		String prioritystr = (String)filter.get("priority");
		int[] priority = null;
		if(prioritystr!=null){
			String[] strs = prioritystr.split(",");
			priority = new int[strs.length];
			for(int i=0; i<strs.length; i++){
				priority[i] = Integer.parseInt(strs[i]);
			}
		}
		
		String programstr = (String)filter.get("program");
		String[] program = null;
		if(programstr!=null){
			program = programstr.split(",");
		}
		
		String msgstr = (String)filter.get("msg");
		String[] msg = null;
		if(msgstr!=null){
			msg = msgstr.split(",");
		}

		long lstarttime = dstart.longValue();
		long lendtime = dend.longValue();
		
		// Only the still-missing count is passed to each file, so reading stops as soon as num is
		// reached.
		int remainnum = num;
		
		for(int i=0; i<logfiles.length; i++){
			String logFileDate = logfiles[i].getName();
			// Twelve characters means eight date digits plus ".log"; any other file is ignored.
			if(!logFileDate.endsWith(".log")||logFileDate.length()!=12){
				continue;
			}
			int logFileNum = 0;
			try{
				logFileNum = Integer.parseInt(logFileDate.substring(0,8));
			}catch (NumberFormatException e){
				continue;
			}
			if(logFileNum < startTime
			   || logFileNum > endTime){
				continue;
			}
			ArrayList relog = readSysLogFile(logfiles[i],lstarttime,lendtime,ip,facility,priority,program,msg,remainnum); 
			re.addAll(relog);
			remainnum = num - re.size();
			if(remainnum<=0){
				return re;
			}
		}
		return re;
	}
	
	private ArrayList readSysLogFile(File logfile,long starttime,long endtime,String[] IP, int[] facility,
			int[] priority, String[] program, String[] msg,int num){
		SyslogReader in = null;
		ArrayList logvalue = new ArrayList();
		try{
			in = new SyslogReader(logfile);	
			SyslogUtil.seekSyslogFile(in, starttime);
			while(true){
				// The loop ends only by return or IOException; an IOException whose message is
				// "EOF" is treated as the normal end of the file.
				long timevalue = in.readLong();
				// Every field of a skipped record must still be read to reach the next record's
				// timestamp.
				if(timevalue<=starttime){
					in.readInt();
					in.readInt();
					in.readString();
					in.readString();
					in.readString();
					in.readToken();
					continue;
				}
				// Returns at the first record after endtime, so later records in the same file are
				// never read.
				if(timevalue>endtime){
					return logvalue;
				}
				
				int ifa = in.readInt();
				int iprio = in.readInt();
				String strpro = in.readString();
				String strhos = in.readString();
				String strmsg = in.readString();
				in.readToken();
			
				/** 过滤 */				
				if (facility != null) {
					boolean isfind = false;

					// Within one field any listed value matches, and across fields all supplied
					// filters must match: facility "1,3" with priority "6" accepts facility 3 with
					// priority 6.
					for (int i = 0; i < facility.length; i++) {
						if (facility[i] == ifa) {
							isfind = true;
							break;
						}
					}
					if (!isfind) {						
						continue;
					}
				}
				
				if (priority != null) {
					boolean isfind = false;
					
					for (int i = 0; i < priority.length; i++) {
						if (priority[i] == iprio) {
							isfind = true;
							break;
						}
					}
					if (!isfind) {
						continue;
					}
				}
				
				if (program != null) {
					boolean isfind = false;
					
					for (int i = 0; i < program.length; i++) {
						if (program[i].equals(strpro)) {
							isfind = true;
							break;
						}
					}
					if (!isfind) {
						continue;
					}
				}
				
				if (IP != null) {
					boolean isfind = false;
					
					for (int i = 0; i < IP.length; i++) {
						if (IP[i].equals(strhos)) {
							isfind = true;
							break;
						}
					}
					if (!isfind) {
						continue;
					}
				}
				
				if (msg != null) {
					boolean isfind = false;
					
					for (int i = 0; i < msg.length; i++) {
						// Message terms match as substrings, while program and host must be equal
						// to a listed value.
						if (strmsg.indexOf(msg[i])>-1) {
							isfind = true;
							break;
						}
					}
					if (!isfind) {
						continue;
					}
				}
				
				MSyslog syslogob = new MSyslog();
				syslogob.timestamp = timevalue;
				syslogob.host = strhos;
				syslogob.priority = iprio;
				syslogob.facility = ifa;
				syslogob.processName = strpro;
				syslogob.message = strmsg;
				logvalue.add(syslogob);
				// Stops once num records have been kept in this file.
				if(logvalue.size()>=num){
					return logvalue;
				}
			}
		}catch(IOException e){
			// Any other IOException is printed, and the records collected so far are still
			// returned.
			if(!e.getMessage().equals("EOF")){
				e.printStackTrace();
			}
		}finally{
			if(in!=null){
				try{
					in.close();
				}catch (Exception e) {}
			}
		}
		return logvalue; 
	}
	
	/**
	 * Adds up the counts for each ';'-separated directory; a non-directory entry throws
	 * IOException.
	 */
	public long countSyslog(HashMap filter)throws IOException{
		long num = 0;
		String logdir = MGlobal.getProperty("SyslogDir");
		String[] logdirs = logdir.split(";");
		for(int i=0; i<logdirs.length; i++){
			num += this.countSyslog(logdirs[i], filter);
		}
		return num;
	}
	
	public long countSyslog(String logdir,HashMap filter)throws IOException{
		File logdirfile = new File(logdir);
		if(!logdirfile.isDirectory()){
			throw new IOException(logdir+"is not dir!");
		}
		
		long re = 0;
		
		File[] logfiles = logdirfile.listFiles();
		if(logfiles==null){
			return re;
		}
		
		Long dstart = (Long) filter.get("starttime");
		Long dend = (Long) filter.get("endtime");
		String starttimestr = this.timeformatter.format(new Date(dstart.longValue()));
		String endtimestr = this.timeformatter.format(new Date(dend.longValue()));
		int startTime = Integer.parseInt(starttimestr.substring(0, 8));
		int endTime = Integer.parseInt(endtimestr.substring(0, 8));

		String ipstr = (String)filter.get("host");
		String[] ip = null;
		if(ipstr!=null){
			ip = ipstr.split(",");
		}
		
		String facilitystr = (String)filter.get("facility");
		int[] facility = null;
		if(facilitystr!=null){
			String[] strs = facilitystr.split(",");
			facility = new int[strs.length];
			for(int i=0; i<strs.length; i++){
				facility[i] = Integer.parseInt(strs[i]);
			}
		}
		
		String prioritystr = (String)filter.get("priority");
		int[] priority = null;
		if(prioritystr!=null){
			String[] strs = prioritystr.split(",");
			priority = new int[strs.length];
			for(int i=0; i<strs.length; i++){
				priority[i] = Integer.parseInt(strs[i]);
			}
		}
		
		String programstr = (String)filter.get("program");
		String[] program = null;
		if(programstr!=null){
			program = programstr.split(",");
		}
		
		String msgstr = (String)filter.get("msg");
		String[] msg = null;
		if(msgstr!=null){
			msg = msgstr.split(",");
		}

		long lstarttime = dstart.longValue();
		long lendtime = dend.longValue();

		// Unlike selectSyslog, counting has no limit, so file order does not matter and every
		// matching day file is read in full.
		for(int i=0; i<logfiles.length; i++){
			String logFileDate = logfiles[i].getName();
			if(!logFileDate.endsWith(".log")||logFileDate.length()!=12){
				continue;
			}
			int logFileNum = 0;
			try{
				logFileNum = Integer.parseInt(logFileDate.substring(0,8));
			}catch (NumberFormatException e){
				continue;
			}
			if(logFileNum < startTime
			   || logFileNum > endTime){
				continue;
			}
			long renum = this.countSysLogFile(logfiles[i],lstarttime,lendtime,ip,facility,priority,program,msg); 
			re += renum;
		}
		return re;
	}
	
	/**
	 * Reads records the same way as readSysLogFile but only counts matches, with no upper limit.
	 */
	private long countSysLogFile(File logfile,long starttime,long endtime,String[] IP, int[] facility,
			int[] priority, String[] program, String[] msg){
		SyslogReader in = null;
		long renum = 0;
		try{
			in = new SyslogReader(logfile);	
			SyslogUtil.seekSyslogFile(in, starttime);
			while(true){
				long timevalue = in.readLong();
				if(timevalue<=starttime){
					in.readInt();
					in.readInt();
					in.readString();
					in.readString();
					in.readString();
					in.readToken();
					continue;
				}
				if(timevalue>endtime){
					return renum;
				}

				int ifa = in.readInt();
				int iprio = in.readInt();
				String strpro = in.readString();
				String strhos = in.readString();
				String strmsg = in.readString();
				in.readToken();
			
				/** 过滤 */				
				if (facility != null) {
					boolean isfind = false;

					for (int i = 0; i < facility.length; i++) {
						if (facility[i] == ifa) {
							isfind = true;
							break;
						}
					}
					if (!isfind) {						
						continue;
					}
				}
				
				if (priority != null) {
					boolean isfind = false;
					
					for (int i = 0; i < priority.length; i++) {
						if (priority[i] == iprio) {
							isfind = true;
							break;
						}
					}
					if (!isfind) {
						continue;
					}
				}
				
				if (program != null) {
					boolean isfind = false;
					
					for (int i = 0; i < program.length; i++) {
						if (program[i].equals(strpro)) {
							isfind = true;
							break;
						}
					}
					if (!isfind) {
						continue;
					}
				}
				
				if (IP != null) {
					boolean isfind = false;
					
					for (int i = 0; i < IP.length; i++) {
						if (IP[i].equals(strhos)) {
							isfind = true;
							break;
						}
					}
					if (!isfind) {
						continue;
					}
				}
				
				if (msg != null) {
					boolean isfind = false;
					
					for (int i = 0; i < msg.length; i++) {
						if (strmsg.indexOf(msg[i])>-1) {
							isfind = true;
							break;
						}
					}
					if (!isfind) {
						continue;
					}
				}
				
				renum ++;
			}
		}catch(IOException e){
			// A premature end other than "EOF" is printed, and the count reached so far is
			// returned.
			if(!e.getMessage().equals("EOF")){
				e.printStackTrace();
			}
		}finally{
			if(in!=null){
				try{
					in.close();
				}catch (Exception e) {}
			}
		}
		return renum; 
	}
}
