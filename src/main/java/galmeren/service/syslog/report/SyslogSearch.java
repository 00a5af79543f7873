/*
 * Forwards search and count requests to an ISyslogSearch that is created by reflection from the
 * class named in searchclass on the first call of either method and reused for later calls.
 */
package galmeren.service.syslog.report;

import java.util.ArrayList;
import java.util.HashMap;

public class SyslogSearch{
	/**
	 * Read only while search is null, so changing it after the first call has no effect.
	 */
	public static String searchclass = "galmeren.service.syslog.db.SyslogSearchFile";
	
    private ISyslogSearch search = null;
	
    public ArrayList selectSyslog(HashMap filter, int count) throws Exception{
    	if(search == null){
    		search = (ISyslogSearch)Class.forName(searchclass).newInstance();
    	}
    	return search.selectSyslog(filter, count);
	 }
	 
	 public long countSyslog(HashMap filter) throws Exception{
    	if(search == null){
    		search = (ISyslogSearch)Class.forName(searchclass).newInstance();
    	}
    	return search.countSyslog(filter);
	 }
}
