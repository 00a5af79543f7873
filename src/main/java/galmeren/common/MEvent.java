/*
 * Serializable bean for one event or alarm: a type string, an int severity, a long time, a source
 * IP and a source name, a description and a message. Each field is read and written only through
 * its matching getter and setter. There are no checks or derived values, and fields not yet set
 * keep Java's zero or null.
 */
package galmeren.common;

import java.io.Serializable;

/**
 * 事件（告警）对象
 *
 */
public class MEvent implements Serializable {

	/** 事件类型 */
	private String type;

	/** 事件级别 */
	private int severity;

	/** 事件时间 */
	private long time;

	/** 事件源IP */
	private String sourceIP;

	/** 事件源名称 */
	private String sourceName;

	/** 事件描述 */
	private String description;

	/** 事件内容 */
	private String message;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getSeverity() {
		return severity;
	}

	public void setSeverity(int severity) {
		this.severity = severity;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getSourceIP() {
		return sourceIP;
	}

	public void setSourceIP(String sourceIP) {
		this.sourceIP = sourceIP;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
