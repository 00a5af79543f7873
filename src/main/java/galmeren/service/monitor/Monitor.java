/*
 * Sets the contract for polling one host by IP with an integer result.
 */
package galmeren.service.monitor;

import java.util.Map;

public interface Monitor {
	public int poll(String ip,Map environment);
}
