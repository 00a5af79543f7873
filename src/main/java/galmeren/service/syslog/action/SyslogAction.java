package galmeren.service.syslog.action;

import galmeren.service.syslog.server.SyslogHandle;

import java.util.Properties;

/**
 * SyslogAction is a base abstract class of action implement, such as
 * writing a message to the log file or raising an alert. It holds the
 * handle properties set by setProperty(String, String), and its resources
 * are released by close().
 *
 */
public abstract class SyslogAction implements SyslogHandle {

	private Properties properties = new Properties();

	/**
	 * release the resources of the action.
	 */
	public abstract void close();

	public void setProperty(String name, String value) {
		properties.setProperty(name, value);
	}

	public String getProperty(String name) {
		return properties.getProperty(name);
	}
}
