/*
 * Probes an address with ICMP ping. The constructor takes the timeout and retry count from the
 * "ICMP" entry of the global discovery protocols list, keeping 1000 and 3 when that entry lacks
 * them. discovery pings an address and remembers it, and getMObject then builds a generic IP
 * device with one Ethernet interface for the remembered address. So discovery must run before
 * getMObject, and one instance describes only the last address it pinged.
 */
package galmeren.service.discovery;

import galmeren.common.MGlobal;
import galmeren.common.MObject;
import galmeren.protocol.icmp.IcmpPing;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class IPMObjectProbe implements MObjectProbe
{
	private Logger logger = Logger.getLogger(getClass().getName());
	private IcmpPing ping = null;
	private int timeout = 1000;
	private int retry = 3;
	private String deviceip = null;
	
	public IPMObjectProbe()
	{
		Map dismap = (Map)MGlobal.get("discovery");
		String timeoutstr = null;
		String retrystr = null;
		ArrayList protocols = (ArrayList)dismap.get("protocols");
		Iterator iprotocols = protocols.iterator();
		while(iprotocols.hasNext())
		{
			Map protocol = (Map)iprotocols.next();
			// The first protocol map named "ICMP" wins; any later one is ignored.
			if("ICMP".equals(protocol.get("Name")))
			{
				timeoutstr = (String)protocol.get("TimeOut");
				retrystr = (String)protocol.get("Retry");
				break;
			}
		}
		if(timeoutstr != null)
			timeout = Integer.parseInt(timeoutstr);
		if(retrystr != null)
			retry = Integer.parseInt(retrystr);
		ping = new IcmpPing();
	}

	public int discovery(String IP, Map environment)
	{
		deviceip = IP;
		// Returns the ping result unchanged, and callers compare it with
		// DiscoveryConstants.AVAILABLE.
		return ping.simplePing(IP,retry,timeout);
	}

	public MObject getMObject()
	{
		MObject deviceob = new MObject();
		deviceob.set("Type","Device.IPDevice.General");
		deviceob.set("Category","Device");
		String devname = null;
		try
		{
			// A reverse lookup; InetAddress returns the textual address when no host name is
			// found. If the lookup throws, devname stays null and the name becomes "Dev" followed
			// by the IP.
			devname = InetAddress.getByName(deviceip).getHostName();
		}
		catch(Exception e)
		{
		}
		if(devname == null)
			devname = new StringBuilder("Dev").append(deviceip).toString();
		deviceob.set("Name",devname);
		deviceob.set("IP",deviceip);
		// A ping reveals neither mask nor MAC, so fixed values are written here and on the
		// interface below.
		deviceob.set("Mask","255.255.255.0");
		deviceob.set("MAC","00:00:00:00:00:00");
		deviceob.set("Modified",new Integer(102));
		deviceob.set("Status",new Integer(1));

		MObject interob = new MObject();
		interob.set("Category","Interface");
		interob.set("IP",deviceip);
		interob.set("Mask","255.255.255.0");
		interob.set("Name",deviceip);
		interob.set("Type","Interface.Ethernet");
		interob.set("MAC","00:00:00:00:00:00");
		interob.set("Index",new Integer(0));
		interob.set("ParentID",deviceob.get("ID"));
		Vector interfaces = new Vector();
		interfaces.add(interob);
		deviceob.set("Interfaces",interfaces);
		return deviceob;
	}

	public void close()
	{

	}
}
