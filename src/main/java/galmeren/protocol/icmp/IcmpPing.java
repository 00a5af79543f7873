/*
 * Checks host reachability with InetAddress.isReachable, either one address at a time or in
 * parallel batches of threads. ping runs simplePing for each address in its own thread and waits
 * for the whole batch before starting the next. It then reorders the caller's array in place so
 * that reachable addresses come first.
 */
package galmeren.protocol.icmp;

import galmeren.common.MConstants;

import java.io.IOException;
import java.net.InetAddress;

/**
 * ICMP检测（以root运行时Java发送ICMP Echo请求）
 *
 */
public class IcmpPing {

	/**
	 * 检测一个地址
	 * @param ip 地址
	 * @param retry 重试次数
	 * @param timeout 每次的超时（毫秒）
	 * @return int 可达返回MConstants.AVAILABLE，否则返回MConstants.UNAVAILABLE
	 */
	public int simplePing(String ip, int retry, int timeout) {
		try {
			InetAddress address = InetAddress.getByName(ip);
			// A retry of 0 or below still makes one attempt; a retry of 3 makes up to three,
			// stopping at the first success.
			for (int i = 0; i < Math.max(retry, 1); i++) {
				if (address.isReachable(timeout)) {
					return MConstants.AVAILABLE;
				}
			}
		} catch (IOException e) {
		}
		// An unresolvable name or an I/O error during a check also ends here as unavailable.
		return MConstants.UNAVAILABLE;
	}

	/**
	 * 批量检测地址，每批同时检测step个地址。
	 * 可达的地址按原顺序移到数组前面。
	 *
	 * @param ips 地址数组
	 * @param step 每批地址数
	 * @param retry 重试次数
	 * @param timeout 超时（毫秒）
	 * @return int 可达的地址数
	 */
	public int ping(String[] ips, int step, int retry, int timeout) {
		final int[] results = new int[ips.length];
		if (step < 1) {
			step = 1;
		}
		for (int start = 0; start < ips.length; start += step) {
			// The last batch may be short: 10 addresses with step 4 run batches of 4, 4 and 2
			// threads.
			Thread[] threads = new Thread[Math.min(step, ips.length - start)];
			for (int i = 0; i < threads.length; i++) {
				final int index = start + i;
				final String ip = ips[index];
				final int pingretry = retry;
				final int pingtimeout = timeout;
				threads[i] = new Thread() {
					public void run() {
						// Each thread writes only its own slot, and the join below makes those
						// writes visible before results is read.
						results[index] = simplePing(ip, pingretry, pingtimeout);
					}
				};
				threads[i].start();
			}
			for (int i = 0; i < threads.length; i++) {
				try {
					threads[i].join();
				} catch (InterruptedException e) {
				}
			}
		}
		// Stable partition: for a, b, c, d with only b and d reachable, the array becomes b, d, a,
		// c and 2 is returned.
		String[] sorted = new String[ips.length];
		int num = 0;
		for (int i = 0; i < ips.length; i++) {
			if (results[i] == MConstants.AVAILABLE) {
				sorted[num++] = ips[i];
			}
		}
		int rest = num;
		for (int i = 0; i < ips.length; i++) {
			if (results[i] != MConstants.AVAILABLE) {
				sorted[rest++] = ips[i];
			}
		}
		System.arraycopy(sorted, 0, ips, 0, ips.length);
		return num;
	}
}
