/*
 * Serializable syslog record with public time, host, priority, facility, process and text fields.
 */
package galmeren.common;

import java.io.Serializable;

/**
 * 查询返回的Syslog记录
 *
 */
public class MSyslog implements Serializable {

	public long timestamp;

	public String host;

	public int priority;

	public int facility;

	public String processName;

	public String message;
}
