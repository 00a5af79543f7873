package galmeren.service.syslog.analysis;

import galmeren.service.syslog.data.SyslogObject;

import java.util.List;

/**
 * RepeatAnalysis is a implement for SyslogAnalysis, detect message repeating.
 * The maximum interval time is default 5s, configurable in milliseconds
 * through the Command property.
 * 
 */
public class RepeatAnalysis extends SyslogAnalysis {
	private long spantime = 5*1000l;

	public int analysis(SyslogObject syslogOb) {
		List syslogobs = this.getSyslogObjectCache();
		for (int i = syslogobs.size() - 1; i >= 0; i--) {
			SyslogObject resysob = (SyslogObject) syslogobs.get(i);
			if (resysob == syslogOb)
				continue;
			if (syslogOb.timestamp - resysob.timestamp >= spantime) {
				break;
			}
			if (syslogOb.message.equals(resysob.message)
					&& syslogOb.host.equals(resysob.host)) {
				return 0;
			}
		}
		return 1;
	}

	public void setProperty(String name, String value) {
		super.setProperty(name, value);
		if (name.equalsIgnoreCase("Command")) {
			spantime = Long.parseLong(value);
		}

	}
}
