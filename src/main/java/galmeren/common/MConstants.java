package galmeren.common;

/**
 * 系统常量
 *
 */
public class MConstants {

	/** 可达 */
	public static final int AVAILABLE = 1;

	/** 不可达 */
	public static final int UNAVAILABLE = 0;

	/** 一次事件查询返回的最多事件数 */
	public static final int EVENTSIZE = 1000;

	/** 远程控制台连接的RMI缺省端口 */
	public static final int MPORT = 5000;
}
