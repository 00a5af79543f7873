/*
 * Runs one syslog statistics job across every directory listed in the semicolon-separated
 * SyslogDir property. stat starts one AuditThread per directory and then polls for a result. Each
 * thread builds its ISyslogStat objects from the filter, scans the day files in the date range and
 * merges its partial rows into the shared tmplists under a lock. The thread whose isFinished call
 * brings threadnum to zero sorts the merged rows into relist. stat returns relist once it appears,
 * or after about ten minutes of polling, possibly still null.
 */
package galmeren.service.syslog.report;

import galmeren.common.MGlobal;
import galmeren.service.syslog.util.SyslogReader;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;

public class SyslogAuditEngin {
	private Logger logger = Logger.getLogger(this.getClass().getName());

    //配置文件
    private static String SAVETIME_FILE = "msyslog/savetime.properties";
    /**
     * Used when a filter has no "classname" entry.
     */
    private static final String STAT_CLASS_NAME = "galmeren.service.syslog.report.SyslogStatSum";
    
    private static Properties saveTimePro = new Properties();
    
    //日志数据缓存
    private ArrayList[]tmplists = null;

    /**
     * Number of threads that have not yet reached isFinished.
     */
    private int threadnum = 0;
    
    /**
     * Stays null until the last thread stores the sorted rows; stat's polling loop watches it.
     */
    private ArrayList relist = null;

    /**
     * Returns a new engine on each call, so threadnum, tmplists and relist belong to one caller.
     */
    public static SyslogAuditEngin getInstance(){
    	return new SyslogAuditEngin();
	}

    public ArrayList stat(HashMap filter, long starttime, long endtime){
    	//得到此次的Syslog的文件集合
        String[] logdirs = MGlobal.getProperty("SyslogDir").split(";");
        // Set before any thread starts, so no thread can count down from a smaller value and
        // finish early.
        threadnum = logdirs.length;
        relist = null;
        ArrayList filters = new ArrayList();
        filters.add(filter);
        // One slot, because filters holds exactly one filter and each thread therefore builds
        // exactly one stat object.
        tmplists = new ArrayList[1];
        
        //以线程方式进行日志数据的统计
        for(int i = 0;  i < logdirs.length; i++){
        	AuditThread thread = new AuditThread(new File(logdirs[i]), filters, starttime, endtime);
        	thread.start();
        }
        // Sleeps one second per pass, up to 600 passes, and stops early once relist is set.
        for(int num = 0; num < 600; num++){
        	try{
        		Thread.sleep(1000);
        	}catch(Exception e){}
        	if(relist != null)
        		break;
        }
        return relist;
    }
    
    /**
     * Each thread calls this once. It is synchronized so that concurrent decrements are not lost,
     * and only the call that reaches zero returns true; with three directories only the third call
     * returns true.
     */
    public synchronized boolean isFinished(){
    	threadnum--;
    	if(threadnum == 0)
    		return true;
    	else
    		return false;
    }

    private class AuditThread extends Thread{
    	private ArrayList logstats = new ArrayList();
    	private ArrayList logfilters = null;
    	private long stime = 0;
    	private long etime = 0;
    	private File logdir = null;
    	/**
    	 * Each thread has its own formatter, because SimpleDateFormat is not thread-safe.
    	 */
    	private SimpleDateFormat timeformatter = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        
    	public AuditThread(File logdir, ArrayList filters, long stime, long etime){
    		this.logdir = logdir;
    		this.logfilters = filters;
    		this.etime = etime;
    		this.stime = stime;
    	}
    	
        public void run(){
        	long cur = System.currentTimeMillis();
            logger.info("Start stat syslog files.");
            try{
            	Iterator  ifilters = logfilters.iterator();
            	while(ifilters.hasNext()){
            		HashMap filter = (HashMap)ifilters.next();
            		String classname = (String)filter.get("classname");
            		if(classname == null) classname = STAT_CLASS_NAME;
            		// The named class must implement ISyslogStat and have a no-argument
            		// constructor; any failure here goes to the catch at the end of run.
            		ISyslogStat stat = (ISyslogStat)Class.forName(classname).newInstance();
                	stat.setStatCondition(filter);
                	logstats.add(stat);
            	}
            	
            	File[] logfiles = logdir.listFiles();
            	// 目录不存在或不可读时没有文件，统计结果为空
            	if(logfiles == null) logfiles = new File[0];

            	String starttimestr = timeformatter.format(new Date(stime));
            	String endtimestr = timeformatter.format(new Date(etime));
                //格式如：20070821
            	int startTime = Integer.parseInt(starttimestr.substring(0, 8));
            	int endTime = Integer.parseInt(endtimestr.substring(0, 8));
                for(int i = 0; i < logfiles.length; i++){
                    String logFileDate = logfiles[i].getName();
                    // Only names that are eight characters plus ".log" qualify, e.g. 20070821.log.
                    if(!(logFileDate.endsWith(".log") && logFileDate.length() == 12))continue;
                    int logFileNum = 0;
                    try{
                    	logFileNum = Integer.parseInt(logFileDate.substring(0,8));
                    }catch(NumberFormatException e){
                    	continue;
                    }
                    // The day range is inclusive at both ends; statSyslogFile then filters each
                    // record by its exact time.
                    if(logFileNum >= startTime && logFileNum <= endTime){
                        if(logger.isDebugEnabled())
                        	logger.debug(
                                    "Stat the syslog file : " +
                                    logfiles[i].getName());
                        statSyslogFile(logstats, logfiles[i], stime, etime);
                    }
                }
                for(int i = 0; i < logstats.size(); i++){
                	ISyslogStat stat = (ISyslogStat)logstats.get(i);
                	// Other threads append to the same slot, so the append runs under the array's
                	// lock.
                	synchronized(tmplists){
                		if(tmplists[i] == null){
                			tmplists[i] = new ArrayList();
                		}
                		tmplists[i].addAll(stat.getStatResult());
                	}
                }
                if(isFinished()){
                	for(int i = 0; i < logstats.size(); i++){
                		ISyslogStat stat = (ISyslogStat)logstats.get(i);
                    	// stat.sort merges rows that have the same key across threads before
                    	// ordering and truncating them.
                    	ArrayList re = stat.sort(tmplists[i]);
                    	if(relist == null) relist = re;
                    	else relist.addAll(re);
                    	logger.info("Sum the syslog data.");
                	}
                }
            }catch(Exception e){
            	logger.info("Stat syslog files :", e);
            }
            long spantime = System.currentTimeMillis() - cur;
            logger.info("Stat syslog files is finished, the time is " + spantime);
        }

        /**
         * Each record is read as a long time, two ints, three strings and a token. Records at or
         * before starttime are read and discarded, and the first record later than endtime ends
         * the file.
         */
        private void statSyslogFile(ArrayList logstat, File logfile, long starttime, long endtime){
        	SyslogReader in = null;
            try{
                in = new SyslogReader(logfile);
                /*在此方法中调用判断时间跳过的方法*/
                SyslogUtil.seekSyslogFile(in, starttime);
                int ifa = 0;
                int iprio = 0;
                long timevalue = 0;
                String strpro = "";
                String strhost = "";
                String strmsg = "";
                while (true){
                	timevalue = in.readLong();
                	// The skipped record's fields must still be read so that the reader stays at
                	// the start of the next record.
                	if(timevalue <= starttime){
                		ifa = in.readInt();
                        iprio = in.readInt();
                        strpro = in.readString();
                        strhost = in.readString();
                        strmsg = in.readString();
                        in.readToken();
                        continue;
                	}else if(timevalue > endtime){
                		return;
                	}
                    ifa = in.readInt();
                    iprio = in.readInt();
                    strpro = in.readString();
                    strhost = in.readString();
                    strmsg = in.readString();
                    in.readToken();
                    for(int i = 0; i < logstat.size(); i++){
                    	ISyslogStat stat = (ISyslogStat)logstat.get(i);
                        stat.stat(ifa, iprio, strpro, strhost, strmsg);
                    }

                }
            }catch (IOException e){
                // An IOException whose message is "EOF" is treated as the normal end of the file
                // and is not logged.
                if (!"EOF".equals(e.getMessage())){
                	logger.info("Stat syslog file : " + logfile.getName(), e);
                }
            }finally{
            	if(in != null){
            		try{
            			in.close();
            		}catch (Exception e){}
            	}
            }
        }
    }
}
