/*
 * Audits records by parsing the map's "starttime" and "endtime" strings as longs and passing them,
 * with the map, to the shared SyslogAuditEngin instance; a missing or non-numeric time throws
 * NumberFormatException.
 */
package galmeren.service.syslog.report;

import java.util.ArrayList;
import java.util.HashMap;

public class SyslogAudit {
	public ArrayList auditSyslog(HashMap filter) throws Exception{
		String starttime = (String)filter.get("starttime");
		String endtime = (String)filter.get("endtime");
		return SyslogAuditEngin.getInstance().stat(filter, Long.parseLong(starttime), Long.parseLong(endtime));
	}
	
}
