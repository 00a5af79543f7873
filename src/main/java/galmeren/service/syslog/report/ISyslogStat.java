/*
 * Contract for syslog statistics: set a filter condition, pass stat one record's fields at a time,
 * then read, sort or save the results for a time span.
 */
package galmeren.service.syslog.report;

import java.util.ArrayList;
import java.util.HashMap;

public interface ISyslogStat{
	
	public void setStatCondition(HashMap filter);
	
	public void stat(int facility, int priority, String program, String host, String msg);
	
	public ArrayList getStatResult();
	
	public ArrayList sort(ArrayList list);
	
	public void save(ArrayList list, long starttime, long endtime);
}
