package galmeren.service.syslog.filter;

import galmeren.service.syslog.server.SyslogHandle;

import java.util.Properties;

/**
 * SyslogFilter is a base abstract class of filter implement. process
 * returns 1 when the message passes the filter and 0 when it does not.
 * Its Command property holds the filter values.
 *
 */
public abstract class SyslogFilter implements SyslogHandle {

	private Properties properties = new Properties();

	public void setProperty(String name, String value) {
		properties.setProperty(name, value);
	}

	public String getProperty(String name) {
		return properties.getProperty(name);
	}
}
