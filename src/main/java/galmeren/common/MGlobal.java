/*
 * Static process-wide state: a Hashtable of named objects, a Properties table of string settings,
 * and a counter that hands out increasing IDs.
 */
package galmeren.common;

import java.util.Hashtable;
import java.util.Properties;

/**
 * 系统全局配置：系统属性、发现和监控配置、管理对象类型表，以及唯一ID的分配。
 *
 */
public class MGlobal {

	/**
	 * 全局对象
	 */
	private static Hashtable globals = new Hashtable();

	/**
	 * 全局属性（conf/system.xml的properties等）
	 */
	private static Properties properties = new Properties();

	/**
	 * 最后分配的ID
	 */
	private static long lastid = 0;

	public static void set(String name, Object value) {
		globals.put(name, value);
	}

	public static Object get(String name) {
		return globals.get(name);
	}

	public static void setProperty(String name, String value) {
		properties.setProperty(name, value);
	}

	public static String getProperty(String name) {
		return properties.getProperty(name);
	}

	/**
	 * 分配一个新的唯一ID。ID由当前毫秒数乘1000再递增得到，
	 * 重启后仍不会与已保存的ID及固定的子网ID（100、10001、10002）重复。
	 *
	 * @return long 新ID
	 */
	public static synchronized long getID() {
		// Scaling milliseconds by 1000 leaves room for up to 1000 IDs per millisecond before the
		// clock-based value falls behind lastid.
		long id = System.currentTimeMillis() * 1000;
		// Two calls in the same millisecond, say at 5 ms, give 5000 and then 5001, because the
		// second base of 5000 is not above lastid.
		if (id <= lastid) {
			id = lastid + 1;
		}
		lastid = id;
		return id;
	}
}
