/*
 * Keeps a fixed set of worker threads and gives each incoming log line to an idle one.
 * creatHandlePool sizes the pool from the logger handle's semicolon-separated Command, starts the
 * workers and reads the retry settings. processSyslog then borrows an idle worker round-robin, and
 * freeHandlePool blocks new work, waits a second and stops the workers.
 */
package galmeren.service.syslog.server;

import galmeren.common.MGlobal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SyslogHandlePool {

	/**
	 * Set by each constructor call; null until an instance exists.
	 */
	private static SyslogHandlePool sysloghandlepool=null;
	
	private ArrayList handlepool=null;
	
	private int maxthreadnum=0;
	
	private int currentthread=0;
	
	private int maxwaitnum=3;
	
	private int maxwaittime=5;
	
	
	public SyslogHandlePool(){
		SyslogHandlePool.sysloghandlepool=this;
	}
	
	public static SyslogHandlePool getSyslogHandlePool(){
		return SyslogHandlePool.sysloghandlepool;
	}
	
	public void creatHandlePool(){
		for(Iterator ihandles=SyslogConfig.getSyslogHandles().iterator();ihandles.hasNext();){
			Map handledsp=(Map)ihandles.next();
			String typetr=(String)handledsp.get("Type");
			if(typetr==null) continue;
			if(!typetr.equalsIgnoreCase("logger"))continue;
			String logdir=(String)handledsp.get("Command");
			// One worker per directory: a;b;c gives three. If several logger handles exist, the
			// last one decides.
			String[] logdirs=logdir.split(";");
			maxthreadnum=logdirs.length;
			MGlobal.setProperty("SyslogDir", logdir);
		}		
		handlepool=new ArrayList(maxthreadnum);
		addSyslogHandleThread(maxthreadnum);		
		int maxtemp=3;
		// A non-numeric value throws NumberFormatException out of this method; the wait time is in
		// milliseconds.
		String waitstr=SyslogConfig.getSystemProperty("sysloghandlewait");
		if(waitstr!=null){			
			maxtemp=Integer.parseInt(waitstr);
		}
		String waittimestr=SyslogConfig.getSystemProperty("sysloghandlewaittime");
		if(waittimestr!=null){
			maxwaittime=Integer.parseInt(waittimestr);
		}
		synchronized(this){
			maxwaitnum=maxtemp;
			currentthread=0;
		}
	}
	
	public void freeHandlePool(){
		synchronized(this){
			// With zero attempts, processSyslog drops new lines while the workers finish.
			maxwaitnum=0;
		}
		try{
			Thread.sleep(1000);
		}catch(Exception e){
			
		}
		stopSyslogHandleThread();
		handlepool.clear();
	}
	
	public List getSyslogHandleThreads(){
		return handlepool;
	}

	public SyslogHandleThread borrowSyslogHandleThread(){
		// Starts just after the last worker handed out and wraps around: with three workers and
		// currentthread 1 it checks 2, then 0 and 1. Returns null if none is idle.
		for(int i=currentthread+1;i<maxthreadnum;i++){
			SyslogHandleThread thread=(SyslogHandleThread)handlepool.get(i);
			if(thread.isSleep()){
				currentthread=i;
				return thread;
			}
		}
		for(int i=0;i<currentthread+1 && i<maxthreadnum;i++){
			SyslogHandleThread thread=(SyslogHandleThread)handlepool.get(i);
			if(thread.isSleep()){
				currentthread=i;
				return thread;
			}
		}
		return null;
	}
	/**
     * 增加Syslog log线程池
     * @param max 线程数
     * @return
     */
    public boolean addSyslogHandleThread(int max){      
        for(int i=0;i<max;i++){
            SyslogHandleThread handlethread=new SyslogHandleThread(new SyslogHandleManager());
            handlepool.add(handlethread);
            handlethread.start();
        }
        return true;
    }
    
    /**
     * 停止Syslog handler连接池中所有连接
     **/
    public void stopSyslogHandleThread(){
    	for(int i=0;i<handlepool.size();i++){
    		SyslogHandleThread handlethread=(SyslogHandleThread)handlepool.get(i);
    		handlethread.stopHandle();
    	}
    }
    
    /**
     * 把syslog放置线程池中处理
     * @param log
     * @param host
     */
    public void processSyslog(String log,String host){
    	// With the defaults of 3 tries and 5 ms, a line is dropped after about 15 ms if every
    	// worker stays busy.
    	for(int i=0;i<maxwaitnum;i++){
	    	SyslogHandleThread handlethread=borrowSyslogHandleThread();
	    	if(handlethread!=null){
	    		handlethread.setSyslog(log,host);
	    		return;
	    	}
	    	try{
	    		Thread.sleep(maxwaittime);
	    	}catch(Exception e){
	    		
	    	}    
    	}
    }
}
