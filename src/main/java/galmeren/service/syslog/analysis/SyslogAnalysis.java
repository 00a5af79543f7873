package galmeren.service.syslog.analysis;

import galmeren.service.syslog.data.SyslogObject;
import galmeren.service.syslog.server.SyslogHandle;

import java.util.List;
import java.util.Properties;
import java.util.Stack;

/**
 * SyslogAnalysis is a base abstract class of analysis implement. 
 * It has cache which is in charge of reserving current received message 
 * in order to analysis message flow trend.  
 * 
 * Moveover, a SyslogAnalysis support config properties by
 * setProperty(String, String). 
 * 
 */
public abstract class SyslogAnalysis implements SyslogHandle {
	public static int SYSLOG_CACHE_SIZE = 1000;
	/**
	 * The cache is static, so every SyslogAnalysis instance pushes into and reads the same stack;
	 * index 0 holds the oldest message.
	 */
	private static Stack syslogobjects = new Stack();

	private Properties properties = new Properties();

	public int process(SyslogObject syslogOb) {
		syslogobjects.push(syslogOb);
		// Only one entry is dropped per call, so once the cache is full its size stays constant.
		if (syslogobjects.size() > SYSLOG_CACHE_SIZE) {
			syslogobjects.remove(0);
		}
		return analysis(syslogOb);
	}
	
	/**
	 * main analysis operate. 
	 * 
	 * @param syslogOb  current journals message.
	 * @return the analysis result.
	 */
	public abstract int analysis(SyslogObject syslogOb);

	/**
	 * @return message cache.
	 */
	public List getSyslogObjectCache(){
		return syslogobjects;
	}
	
	/**
	 * @param size cache size, if the cache grows beyond this, the oldest
	 *        message is dropped.  
	 */
	public void setSyslogCacheSize(int size){
		// The limit is static and applies to all instances at once.
		SYSLOG_CACHE_SIZE = size;
	}
	
	public void setProperty(String name, String value) {
		properties.setProperty(name, value);
	}

	public String getProperty(String name){
		return properties.getProperty(name);
	}
}
