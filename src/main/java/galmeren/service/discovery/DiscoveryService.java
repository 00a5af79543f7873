/*
 * Starts network discovery in background threads, using the global "discovery" settings.
 * startDiscovery and startService copy those settings and launch an IPRouteDiscovery from their
 * StartIP, attached to a fixed top-level submap. discoverySubnet parses a semicolon-separated
 * command and launches an IPSubnetDiscovery, keeping it in a field so stopDiscoverySubnet and
 * lookupDiscoveryNodes can reach it later. Only the most recently started subnet discovery is
 * tracked.
 */
package galmeren.service.discovery;

import galmeren.common.MGlobal;
import galmeren.common.MObject;
import galmeren.protocol.snmp.SnmpGlobal;
import galmeren.system.CommandLine;
import galmeren.system.Configuration;
import galmeren.system.MComServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 *This class implements the interface of discovery service. This is a service used to discover managed object
 *and topology information in specified IP addresses range.
 */
public class DiscoveryService implements DiscoveryServiceMBean {

	/**
	 * Set to true by startService and to false by stopService; no other code in this class changes
	 * it.
	 */
	private boolean isactive = false;
	/**
	 * Holds the latest subnet discovery. Each discoverySubnet call replaces it, and
	 * stopDiscoverySubnet resets it to null.
	 */
	private IPSubnetDiscovery subnetdis = null;
	/* (non-Javadoc)
	 * @see galmeren.service.discovery.DiscoveryServiceMBean#startDiscovery()
	 * This method is used to start discovery service discovery using the device
	 * IP set in MGlobal enviroments.
	 */
	public Integer startDiscovery() {
		 // Returns 1 whatever happens, since startService itself always returns true.
		 startService();
		return new Integer(1);
	}

	public boolean startService() {
		Map disenviroment = (Map)MGlobal.get("discovery");
		String startip = (String)disenviroment.get("StartIP");

		// The settings are copied into a new map, so entries added for this run do not change the
		// global map. The copy is shallow, so the values are still shared.
		Map environment = new HashMap();
		environment.putAll(disenviroment);
		MObject localsub = new MObject();
		localsub.set("Category","Submap");
		localsub.set("Type","Submap.Subnet.General");
		localsub.set("ParentID",new Long(100L));
		// ID 10001 under parent 100 is the pair that IPRouteDiscovery.run looks for, so this
		// submap is saved under 100 only when no child with ID 10001 exists yet.
		localsub.set("ID",new Long(10001L));
		localsub.set("Name","网络视图");
		localsub.set("Description","网络视图：显示网络的物理结构。");
		localsub.set("Status",new Integer(1));
		localsub.set("Modified",new Integer(102));
		localsub.set("XPos",new Integer(400));
		localsub.set("YPos",new Integer(300));
		IPRouteDiscovery routedis = new IPRouteDiscovery(startip,localsub,environment);
		routedis.start();
		isactive = true;
		return isactive;
	}

	public void stopService()
	{
		isactive = false;
	}
	public Integer discoverySubnet(String command)
	{
		//子网ID;子网IP;子网掩码;SNMP团体名;采集参数（Service.Snmp,Service.Icmp）
		String[] comm = command.split(";");
		// Exactly five fields are required: subnet ID, subnet IP, mask, SNMP community and
		// collection parameters. For example, "1;a;b;public;Service.Snmp" splits into five. A
		// trailing empty field is dropped by split, so "1;a;b;public;" gives four fields and
		// returns -1.
		if(comm.length != 5)
			return new Integer(-1);
		
		HashMap environment = new HashMap();
		Map disenviroment = (Map)MGlobal.get("discovery");
		environment.putAll(disenviroment);
		// The community string from the command overrides any community in the copied settings,
		// for this run only.
		environment.put(SnmpGlobal.SNMP_COMMUNITY_GET,comm[3]);
		subnetdis = new IPSubnetDiscovery(new Long(comm[0]),comm[4],comm[1],comm[2],environment);
		subnetdis.start();
		return new Integer(1);
	}

	public Boolean stopDiscoverySubnet()
	{
		if(subnetdis == null)
			return Boolean.FALSE;
		subnetdis.stopDiscovery();
		subnetdis = null;
		return Boolean.TRUE;
	}
	
	public ArrayList lookupDiscoveryNodes()
	{
		if(subnetdis == null)
			return new ArrayList();
		// When no subnet discovery is tracked, an empty list is returned rather than null.
		return subnetdis.getMObjectList();
	}

	public boolean isActive() {

		return isactive;
	}

	public Map getEnvironment() {

		return null;
	}

	public void setEnvironment(Map environment) {

	}
	
	public static void main(String args[])
	{
		Configuration.initLoggerConf();
		MComServer app = new MComServer();
		if(!app.start())
		{
			app.exit(0);
		}
		CommandLine command = new CommandLine(app);
		command.start();
		DiscoveryService service = new DiscoveryService();
		service.discoverySubnet("1;10.20.50.10;10.20.50.10;public;Service.Snmp,Service.Icmp");
	}
}
