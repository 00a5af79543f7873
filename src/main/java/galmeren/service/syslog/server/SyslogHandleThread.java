/*
 * Runs one worker that waits on its own monitor until setSyslog hands it a line and host. It then
 * parses them with the shared SyslogParse instance and passes any non-null result to its own
 * SyslogHandleManager. The issleep flag tells the pool whether the worker is idle. stopHandle ends
 * the loop and frees the manager's handles.
 */
package galmeren.service.syslog.server;

import galmeren.service.syslog.data.SyslogObject;
import galmeren.service.syslog.data.SyslogParse;

import org.apache.log4j.Logger;

public class SyslogHandleThread extends Thread{
    
	private Logger logger =Logger.getLogger(getClass().getName());
	
    private volatile boolean isstop=false;
    
    private volatile boolean issleep=false;
    
    private SyslogHandleManager handlemanager=null;
    
    private String syslog=null;
    
    private String host=null;
    
    private SyslogParse syslogparse=SyslogParse.getInstance();
    
    public SyslogHandleThread(SyslogHandleManager handlemanager){
        this.handlemanager=handlemanager;
    }
    
    public synchronized SyslogHandleManager getSyslogHandleManager() {
        return handlemanager;
    }
    
    public synchronized void setSyslogHandleManager(SyslogHandleManager handlemanager) {
        this.handlemanager = handlemanager;
    }
    
    public void setSyslog(String syslog,String host){
    	// Fields are written and the flag cleared under the lock the worker waits on, so it sees
    	// the new values when it wakes, and the pool stops choosing it.
    	synchronized(this){
    		this.syslog=syslog;
    		this.host=host;
    		notify();
    		issleep=false;
    	}
    }
    
    public void stopHandle(){
    	isstop=true;
    	synchronized(this){
    		notify();
    	}
    	// Gives the worker time to finish a line, with another 100 ms if it is still busy, before
    	// freeing the manager.
    	try{
    		sleep(10);
    	}catch(InterruptedException e){
    	}
    	if(!issleep){
    		try{
    			sleep(100);
    		}catch(InterruptedException e){
    		}
    	}
    	handlemanager.freeSyslogHandles();
    }
    
    public boolean isSleep(){
    	return issleep;
    }
    public void run(){
        isstop=false;
        while(!isstop){
        	try{
        		synchronized(this){            		
            		issleep=true;
            		// Checking under the lock means a stop that came before this point can't leave
            		// the worker waiting forever.
            		if(!isstop)
            			wait();            		
            	}
        		if(isstop)
        			break;
            	if(logger.isDebugEnabled()){
            		logger.debug("Parse syslog:"+syslog);
            	}
        		SyslogObject syslogOb=syslogparse.parse(syslog, host);
        		if(syslogOb != null){
        			handlemanager.processSyslog(syslogOb);
        		}
        		if(logger.isDebugEnabled()){
        			logger.debug("Process syslog.");
        		}
        	}catch(Exception e){
        		e.printStackTrace();
        		// After an exception the worker pauses 300 ms and goes back to waiting.
        		try{
        			sleep(300);
        		}catch(InterruptedException e1){
        		}
        	}
        }
        issleep=true;
    }
}
