/*
 * Subnet arithmetic on dotted IPv4 strings, converting through SyslogUtil's ipToLong and longToIP
 * and masking with bitwise AND.
 */
package galmeren.service.discovery;

import galmeren.service.syslog.report.SyslogUtil;

/**
 * 发现服务的IP地址计算（点分十进制地址）
 *
 */
public class DiscoveryUtil {

	/**
	 * 两个地址是否在同一子网
	 */
	public static boolean isSameSubnet(String ip1, String ip2, String mask) {
		long maskvalue = SyslogUtil.ipToLong(mask);
		return (SyslogUtil.ipToLong(ip1) & maskvalue) == (SyslogUtil.ipToLong(ip2) & maskvalue);
	}

	/**
	 * 获取子网地址
	 */
	public static String getSubnetIP(String ip, String mask) {
		return SyslogUtil.longToIP(SyslogUtil.ipToLong(ip) & SyslogUtil.ipToLong(mask));
	}

	/**
	 * 比较两个地址
	 * @return int a大于b返回正数，相等返回0，小于返回负数
	 */
	public static int compareIP(String a, String b) {
		return Long.compare(SyslogUtil.ipToLong(a), SyslogUtil.ipToLong(b));
	}

	/**
	 * 获取下一个地址
	 */
	public static String getNextIP(String ip) {
		return SyslogUtil.longToIP((SyslogUtil.ipToLong(ip) + 1) & 0xffffffffL);
	}

	/**
	 * 获取子网的最后一个主机地址
	 */
	public static String getMaxIP(String ip, String mask) {
		long maskvalue = SyslogUtil.ipToLong(mask);
		long broadcast = (SyslogUtil.ipToLong(ip) & maskvalue) | (~maskvalue & 0xffffffffL);
		return SyslogUtil.longToIP(broadcast - 1);
	}
}
