package galmeren.service.discovery;

import java.util.ArrayList;

/**
 * Operations exposed for management. startService, stopService and isActive are not part of it.
 */
public interface DiscoveryServiceMBean
{
	/**
	 * This method is used to start discovery service discovery using the device
	 * IP set in MGlobal enviroment.
	 * 
	 */
	public Integer startDiscovery();
	/**
	 * This method is used to discovery a segment
	 */
	public Integer discoverySubnet(String command);
	/**
	 * This method is used to stop discovery service discovery SubnetS.
	 */
	public Boolean stopDiscoverySubnet();
	
	/**
	 * This method is used to get discovery service's discovered managed objects.
	 */
	public ArrayList lookupDiscoveryNodes();
}
