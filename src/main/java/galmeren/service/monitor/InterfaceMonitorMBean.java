/*
 * Declares operations on a device addressed by IP and an environment map: setting an interface's
 * admin status and reading interface data, operational statuses and the device description.
 */
package galmeren.service.monitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public interface InterfaceMonitorMBean {
	public Integer setAdminStatus(String ip,Map environment,Long ifIndex,Integer status);
	public HashMap getInterfaceData(String ip,Map environment,Long ifIndex);
	public ArrayList getOperaStatus(String ip,Map environment);
	public String getDeviceDescription(String ip,Map environment);
}
