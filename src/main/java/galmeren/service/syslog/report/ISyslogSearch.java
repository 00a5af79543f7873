/*
 * Contract for syslog search: selectSyslog returns the records that match a filter map, given a
 * count, and countSyslog returns how many match.
 */
package galmeren.service.syslog.report;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public interface ISyslogSearch {

	public ArrayList selectSyslog(HashMap filter, int count) throws Exception;
	
	public long countSyslog(HashMap filter) throws IOException;
	
}
