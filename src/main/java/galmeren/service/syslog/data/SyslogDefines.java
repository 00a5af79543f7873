/*
 * Splits a syslog PRI code into the facility (upper bits) and the priority (low three bits).
 */
package galmeren.service.syslog.data;

/**
 * Syslog的PRI代码：PRI = facility * 8 + priority
 *
 */
public class SyslogDefines {

	/**
	 * 从PRI代码取出facility
	 */
	public static int extractFacility(int code) {
		// For code 13, the facility is 13 >> 3 = 1 and the priority is 13 & 7 = 5.
		return code >> 3;
	}

	/**
	 * 从PRI代码取出priority
	 */
	public static int extractPriority(int code) {
		return code & 0x07;
	}
}
