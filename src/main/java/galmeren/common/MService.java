/*
 * Contract for a service that starts, stops, reports whether it is active and holds an environment
 * map.
 */
package galmeren.common;

import java.util.Map;

/**
 * 服务接口，部署时由Deployer启动
 *
 */
public interface MService {

	public boolean startService();

	public void stopService();

	public boolean isActive();

	public Map getEnvironment();

	public void setEnvironment(Map environment);
}
