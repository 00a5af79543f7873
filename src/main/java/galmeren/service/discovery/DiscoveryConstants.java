/*
 * Re-exports the MConstants reachability values for discovery code.
 */
package galmeren.service.discovery;

import galmeren.common.MConstants;

/**
 * 发现服务常量，与MConstants的可达值相同
 *
 */
public class DiscoveryConstants {

	public static final int AVAILABLE = MConstants.AVAILABLE;

	public static final int UNAVAILABLE = MConstants.UNAVAILABLE;
}
