/*
 * Contract for auditing syslog records selected by a filter map, with the results returned as a
 * list.
 */
package galmeren.service.syslog.report;

import java.util.ArrayList;
import java.util.HashMap;

public interface ISyslogAudit{

	public abstract ArrayList auditSyslog(HashMap filter) throws Exception;
}
