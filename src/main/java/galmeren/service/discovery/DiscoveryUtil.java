package galmeren.service.discovery;

/**
 * 发现服务的IP地址计算（点分十进制地址）
 *
 */
public class DiscoveryUtil {

	/**
	 * 点分地址转为数值
	 */
	private static long toLong(String ip) {
		String[] parts = ip.trim().split("\\.");
		long value = 0;
		for (int i = 0; i < 4; i++) {
			value = (value << 8) | (Long.parseLong(parts[i]) & 0xff);
		}
		return value;
	}

	/**
	 * 数值转为点分地址
	 */
	private static String toIP(long value) {
		return ((value >> 24) & 0xff) + "." + ((value >> 16) & 0xff) + "."
				+ ((value >> 8) & 0xff) + "." + (value & 0xff);
	}

	/**
	 * 两个地址是否在同一子网
	 */
	public static boolean isSameSubnet(String ip1, String ip2, String mask) {
		long maskvalue = toLong(mask);
		return (toLong(ip1) & maskvalue) == (toLong(ip2) & maskvalue);
	}

	/**
	 * 获取子网地址
	 */
	public static String getSubnetIP(String ip, String mask) {
		return toIP(toLong(ip) & toLong(mask));
	}

	/**
	 * 比较两个地址
	 * @return int a大于b返回正数，相等返回0，小于返回负数
	 */
	public static int compareIP(String a, String b) {
		long value = toLong(a) - toLong(b);
		return value > 0 ? 1 : (value == 0 ? 0 : -1);
	}

	/**
	 * 获取下一个地址
	 */
	public static String getNextIP(String ip) {
		return toIP((toLong(ip) + 1) & 0xffffffffL);
	}

	/**
	 * 获取子网的最后一个主机地址
	 */
	public static String getMaxIP(String ip, String mask) {
		long maskvalue = toLong(mask);
		long broadcast = (toLong(ip) & maskvalue) | (~maskvalue & 0xffffffffL);
		return toIP(broadcast - 1);
	}
}
