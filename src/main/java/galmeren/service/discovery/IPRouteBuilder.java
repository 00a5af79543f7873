package galmeren.service.discovery;

import galmeren.common.MObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IPRouteBuilder implements DiscoveryBuilder
{
	private ArrayList routemobjects = new ArrayList();
	private ArrayList submapmobjects = new ArrayList();
	private ArrayList linkmobjects = new ArrayList();
	private Map environment = null;

	/*
	 * Sorts the discovered objects into devices, submaps and links, then
	 * starts a subnet discovery for every submap attached to a device.
	 * 
	 * @see galmeren.service.discovery.DiscoveryBuilder#build(java.util.List,
	 *      galmeren.common.MObject, java.util.Map)
	 */
	public List build(List mobjectlist, MObject startmobject, Map environment) throws DiscoveryException
	{
		this.environment = environment;
		// Step 1: separate devices, submaps and links.
		Iterator imobjectlist = mobjectlist.iterator();
		while (imobjectlist.hasNext())
		{
			MObject mob = (MObject) imobjectlist.next();
			String type = (String) mob.get("Category");
			if (type.startsWith("Submap"))
			{
				submapmobjects.add(mob);
			}
			else if (type.startsWith("Device"))
			{
				routemobjects.add(mob);
			}
			else if (type.startsWith("Link"))
			{
				linkmobjects.add(mob);
			}
		}
		// Step 2: build routeSubMap relationship.
		buildRouteSubmap();
		return mobjectlist;
	}

	private void buildRouteSubmap()
	{
		Iterator isubmaps = submapmobjects.iterator();
		while (isubmaps.hasNext())
		{
			MObject submob = (MObject) isubmaps.next();
			MObject startmobject = null;
			int port = 0;
			String startip = null;
			Long mobid = (Long) submob.get("ID");
			// Find mobject connected by link which is connected
			// to submap; the last matching link wins.
			Iterator ilinks = linkmobjects.iterator();
			while (ilinks.hasNext())
			{
				MObject mlink = (MObject) ilinks.next();
				Long startid = (Long) mlink.get("StartMObjectID");
				Long endid = (Long) mlink.get("EndMObjectID");

				if (mobid.longValue() == startid.longValue())
				{
					startmobject = (MObject) mlink.get("EndMObject");
					Object portob = mlink.get("EndPort");
					if (portob != null)
						port = ((Integer) portob).intValue();
				}
				else if (mobid.longValue() == endid.longValue())
				{
					startmobject = (MObject) mlink.get("StartMObject");
					Object portob = mlink.get("StartPort");
					if (portob != null)
						port = ((Integer) portob).intValue();
				}
			}

			if (startmobject != null)
			{
				MObject gateway = (MObject) startmobject.clone();
				gateway.set("ParentID", submob.get("ID"));
				// Find IP address of mobject's interfaces connected
				// to submap, and set this IP address to start of the
				// discovery of subnet.
				String subip = (String) submob.get("IP");
				List addresses = (List) startmobject.get("Interfaces");
				Iterator iaddr = addresses.iterator();
				while (iaddr.hasNext())
				{
					MObject inter = (MObject) iaddr.next();
					String interip = (String) inter.get("IP");
					String intermask = (String) inter.get("Mask");
					if (DiscoveryUtil.isSameSubnet(subip, interip, intermask))
					{
						startip = (String) inter.get("IP");
						gateway.set("IP", startip);
						gateway.set("Mask", inter.get("Mask"));
						break;
					}
				}

				if (startip != null)
				{
					IPSubnetDiscovery subnetdis = new IPSubnetDiscovery(
							gateway, submob, startip, port, environment);
					subnetdis.start();
					try
					{
						Thread.sleep(1000L);
					} catch (InterruptedException e)
					{
					}
				}
			}
		}
	}
}
