/*
 * Maps a routed network, starting from one address, in its own thread. run probes the start
 * address. If it answers both a probe and SNMP, discoveryNextHop walks its route table
 * recursively: direct routes become subnet submaps, and next hops become further routers joined by
 * links. If not, discoveryLocalSubnet builds an unavailable gateway, its subnet and a link. All
 * results collect in mobjectlist, while routesmap and subnetsmap stop routers and subnets from
 * being added twice. Afterwards the list goes through the topology builders, is saved under object
 * 10001, a broadcast notification is sent, and IPRouteBuilder starts discovery of each subnet.
 */
package galmeren.service.discovery;

import galmeren.common.MObject;
import galmeren.data.DataException;
import galmeren.data.MObjectManagerProxy;
import galmeren.system.NotifyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class IPRouteDiscovery extends Thread {

	private Logger logger = Logger.getLogger(getClass().getName());

	private String startip = null;
	private MObject submap = null;
	private Map environment = null;
	/**
	 * The default probes are SNMP first, then ICMP. The order matters because discoveryRouter
	 * takes the first probe that reports the address available.
	 */
	private List deviceprobes = null;
	/**
	 * Collects devices, submaps and links in discovery order; run replaces it with each topology
	 * builder's output.
	 */
	private List mobjectlist = new ArrayList();

	private MObject startmobject = null;
	/**
	 * Maps each queried IP to its SNMP view. hasRouter scans the interfaces of these entries.
	 */
	private HashMap routesmap = new HashMap();
	/**
	 * Maps a route destination to its submap, so each destination gets one submap across all
	 * routers.
	 */
	private HashMap subnetsmap = new HashMap();

	public IPRouteDiscovery(String startip, MObject submap, Map environment) {
		this.startip = startip;
		this.submap = submap;
		this.environment = environment;
		this.deviceprobes = DiscoveryFactory.createMObjectProbes();
	}

    private void discoveryLocalSubnet() {
        if (logger.isInfoEnabled()) {
            logger.info("Start local subnet discovery.");
        }
        // if discovery managed object didn't work in local
        // subnet, here just create this network.
        // Step 1: create gateway.
        if (!mobjectlist.isEmpty()) {
            this.startmobject = (MObject) mobjectlist.get(0);
        } else {
            // A placeholder gateway with status 4 and no interfaces, using StartMask from the
            // environment, so a subnet can still be drawn when the start address yields nothing.
            this.startmobject = new MObject();
            this.startmobject.set("Category", "Device");
            this.startmobject.set("Type", "Device.Other.General");
            this.startmobject.set("ParentID", submap.get("ID"));
            this.startmobject
                    .set("Name", new StringBuilder("Dev").append(startip).toString());
            this.startmobject.set("Description", "Unavailable Device");
            this.startmobject.set("IP", startip);
            this.startmobject.set("Mask", environment.get("StartMask"));
            this.startmobject.set("Status", new Integer(4));
            this.startmobject.set("Modified", new Integer(102));
            this.startmobject.set("Interfaces", new Vector());
            mobjectlist.add(this.startmobject);
        }

        // Step 2: create local subnet's submap.
        MObject localsub = new MObject();
        localsub.set("Category", "Submap");
        localsub.set("Type", "Submap.Subnet.General");
        String gatewayip = (String) this.startmobject.get("IP");
        String gatewaymask = (String) this.startmobject.get("Mask");
        // The subnet address is derived from the gateway's IP and mask, and it also names the
        // submap ("Net" plus that address).
        String localip = DiscoveryUtil.getSubnetIP(gatewayip, gatewaymask);
        localsub.set("ParentID", submap.get("ID"));
        localsub.set("Name", new StringBuilder("Net").append(localip).toString());
        localsub.set("Description", "General Submap");
        localsub.set("IP", localip);
        localsub.set("Mask", gatewaymask);
        localsub.set("Status", new Integer(1));
        localsub.set("Modified", new Integer(102));

        // Step 3: create link.
        MObject locallink = new MObject();
        locallink.set("Category", "Link");
        locallink.set("Type", "Link.Ethernet");
        locallink.set("ParentID", submap.get("ID"));
        locallink.set("Name",
                startmobject.get("Name") + "-" + localsub.get("Name"));
        locallink.set("Description", "Ethernet Link");
        locallink.set("StartPort", new Integer(0));
        locallink.set("EndPort", new Integer(0));
        // Links hold both end objects and their IDs. IPRouteBuilder matches submaps to links by
        // these IDs and reads the opposite end and its port.
        locallink.set("StartMObject", startmobject);
        locallink.set("EndMObject", localsub);
        locallink.set("StartMObjectID", startmobject.get("ID"));
        locallink.set("EndMObjectID", localsub.get("ID"));
        locallink.set("Status", new Integer(1));
        locallink.set("Modified", new Integer(102));
        mobjectlist.add(localsub);
        mobjectlist.add(locallink);
    }

    private void discoveryRouteNetwork(SnmpMObject mobject) {
        // Discover submaps and next hops from the route table.
        discoveryNextHop(mobject);
    }

    /**
     * Works in two stages. The first probe that reports AVAILABLE and yields an object supplies
     * the device. An SNMP discovery must then also succeed, or null is returned and nothing is
     * recorded. So a host that only answers ping is never treated as a router.
     */
    private SnmpMObject discoveryRouter(String IP) {
        // Step 1: discovery IPMObject
        MObject mobject = null;
        Iterator iprobes = deviceprobes.iterator();
        while (iprobes.hasNext()) {
            MObjectProbe probe = (MObjectProbe) iprobes.next();
            if (probe.discovery(IP, environment) == DiscoveryConstants.AVAILABLE) {
                mobject = probe.getMObject();
                if (mobject != null)
                    break;
            }
        }

        if (mobject == null)
            return null;
        if (logger.isInfoEnabled()) {
            logger.info("Discovery start mobject " + IP + ".");
        }
        // Step 2: discovery SnmpMObject
        SnmpMObject snmpob = null;
        SnmpMObjectDiscovery snmpdis = new SnmpMObjectDiscovery();
        int re = snmpdis.discoveryMObject(IP, environment);
        if (re != DiscoveryConstants.AVAILABLE) {
            return null;
        } else {
            snmpob = new SnmpMObject();
            snmpob.setSnmpTable("AddressTable", snmpdis.getAddressTable());
            snmpob.setSnmpTable("RouteTable", snmpdis.getRouteTable());
            mobject.set("ParentID", submap.get("ID"));
            snmpob.setSnmpMObject(mobject);
            mobjectlist.add(mobject);
            // The router is recorded under the address it was queried by, before the caller
            // recurses into its routes.
            routesmap.put(IP, snmpob);
            return snmpob;
        }
    }

    /**
     * Walks a router's route table depth-first, recursing into each new next hop as soon as it is
     * found.
     */
    private void discoveryNextHop(SnmpMObject mobject) {
        Map routetable = mobject.getSnmpTable("RouteTable");
        Map addresstable = mobject.getSnmpTable("AddressTable");

        Iterator entries = routetable.values().iterator();
        while (entries.hasNext()) {
            MObject locallink = null;
            MObject localsub = null;
            RouteEntry entry = (RouteEntry) entries.next();
            // Direct routes become submaps, except point-to-point (/30) ones,
            // which are followed as next hops.
            if ((entry.ipRouteType == 3
                    || addresstable.containsKey(entry.ipRouteNextHop))
                    && !entry.ipRouteMask.endsWith("252")) {
                if (!subnetsmap.containsKey(entry.ipRouteDest)) {
                    localsub = new MObject();
                    localsub.set("Category", "Submap");
                    localsub.set("Type", "Submap.Subnet.General");
                    localsub.set("ParentID", submap.get("ID"));
                    localsub.set("Name", new StringBuilder("Net").append(
                            entry.ipRouteDest).toString());
                    localsub.set("Description", "General Submap");
                    localsub.set("IP", entry.ipRouteDest);
                    localsub.set("Mask", entry.ipRouteMask);
                    localsub.set("Status", new Integer(1));
                    localsub.set("Modified", new Integer(102));
                    // Create local link.
                    locallink = new MObject();
                    locallink.set("Category", "Link");
                    locallink.set("Type", "Link.Ethernet");
                    locallink.set("ParentID", submap.get("ID"));
                    locallink.set("Name", mobject.getSnmpMObject().get("Name")
                            + "-" + localsub.get("Name"));
                    locallink.set("Description", "Ethernet Link");
                    // The link starts at the route's interface index; a submap has no port, so the
                    // end port is 0.
                    locallink.set("StartPort", new Integer(entry.ifIndex));
                    locallink.set("EndPort", new Integer(0));

                    locallink
                            .set("StartMObject", mobject.getSnmpMObject());
                    locallink.set("EndMObject", localsub);
                    locallink.set("StartMObjectID", mobject.getSnmpMObject()
                            .get("ID"));
                    locallink.set("EndMObjectID", localsub.get("ID"));
                    locallink.set("Status", new Integer(1));
                    locallink.set("Modified", new Integer(102));

                    mobjectlist.add(localsub);
                    mobjectlist.add(locallink);
                    // Add to submaps set.
                    subnetsmap.put(entry.ipRouteDest, localsub);
                }

            } else if (!entry.ipRouteNextHop.equals("0.0.0.0")) {
                // Matches the next hop against the interface addresses of every router found so
                // far, so a router reached through another of its addresses is not probed again.
                boolean has = hasRouter(entry.ipRouteNextHop);
                if (!has) {
                    // Discovery next hop
                    SnmpMObject nexthop = discoveryRouter(entry.ipRouteNextHop);
                    // An unreachable next hop is skipped without being recorded, so a later route
                    // through the same hop probes it again.
                    if (nexthop == null)
                        continue;
                    locallink = new MObject();
                    locallink.set("Category", "Link");
                    locallink.set("Type", "Link.Other");
                    locallink.set("ParentID", submap.get("ID"));
                    locallink.set("Name", mobject.getSnmpMObject().get("Name")
                            + "-" + nexthop.getSnmpMObject().get("Name"));
                    locallink.set("Description", "Other Link");
                    locallink.set("StartPort", new Integer(entry.ifIndex));

                    Map addresses = nexthop.getSnmpTable("AddressTable");
                    // The end port is the next hop's interface that owns the next-hop address, or
                    // 0 when its address table has no such entry.
                    AddressEntry address = (AddressEntry) addresses
                            .get(entry.ipRouteNextHop);
                    if (address != null)
                        locallink.set("EndPort", new Integer(address.ifIndex));
                    else
                        locallink.set("EndPort", new Integer(0));

                    locallink
                            .set("StartMObject", mobject.getSnmpMObject());
                    locallink.set("EndMObject", nexthop.getSnmpMObject());
                    locallink.set("StartMObjectID", mobject.getSnmpMObject()
                            .get("ID"));
                    locallink.set("EndMObjectID", nexthop.getSnmpMObject()
                            .get("ID"));
                    locallink.set("Status", new Integer(1));
                    locallink.set("Modified", new Integer(102));

                    mobjectlist.add(locallink);

                    // discoveryRouter has already put the next hop into routesmap, so routes found
                    // during this recursion treat it as known.
                    discoveryNextHop(nexthop);
                }
            }

        }
    }

    /**
     * A linear scan over all routers and their interfaces; it returns false when routesmap is
     * empty.
     */
    private boolean hasRouter(String IP) {
        Iterator irouters = routesmap.values().iterator();
        while (irouters.hasNext()) {
            SnmpMObject mob = (SnmpMObject) irouters.next();
            List mobinters = (List) mob.getSnmpMObject().get("Interfaces");
            Iterator ilist = mobinters.iterator();
            while (ilist.hasNext()) {
                MObject intermob = (MObject) ilist.next();
                String interip = (String) intermob.get("IP");
                if (IP.equals(interip))
                    return true;
            }
        }
        return false;
    }

    /*
     * Discovers the routed network, builds and saves the topology, then
     * starts discovery of the subnets.
     */
    public void run() {
        SnmpMObject startmob = discoveryRouter(startip);
        if (startmob != null) {
            this.startmobject = startmob.getSnmpMObject();
            discoveryRouteNetwork(startmob);
        } else
            discoveryLocalSubnet();
        // Step 4: call topology builders to create topologies.
        Iterator ibuilders = DiscoveryFactory.createTopologyBuilders()
                .iterator();
        while (ibuilders.hasNext()) {
            TopologyBuilder builder = (TopologyBuilder) ibuilders.next();
            // Each builder's result replaces the list. If the builder class cannot be loaded, no
            // builders are created and the list stays as discovered.
            mobjectlist = builder.build(mobjectlist, startmobject);
        }
        // Step 5: save field of topology.
        try {
            MObjectManagerProxy manager = MObjectManagerProxy
                    .getMObjectManagerProxy();

            boolean haslocal = false;
            Vector mobs = manager.getMObjects(new Long(100));
            Iterator imobs = mobs.iterator();
            while (imobs.hasNext()) {
                MObject mob = (MObject) imobs.next();
                Long mobid = (Long) mob.get("ID");
                // Looks for the top-level submap among the children of object 100. When it is
                // absent, the submap is appended and that child list is saved back first.
                if (mobid.longValue() == 10001) {
                    haslocal = true;
                    break;
                }
            }
            if (!haslocal) {
                mobs.add(submap);
                manager.setMObjects(new Long(100), mobs);
            }
            // The whole discovered list becomes the children of 10001, replacing whatever was
            // saved there.
            manager.setMObjects(new Long(10001), new Vector(mobjectlist));

            String type = "Service.Discovery.Message";
            String message = "完成发现网络层子图。";
            logger.info(message);
            Long data = new Long(10001);
            // The notification names the container that changed: 100 when the top submap was just
            // added, and 10001 otherwise.
            if (!haslocal)
                data = new Long(100);
            NotifyManager.invokeBroadcastNotificaton(type, message, data);
        } catch (DataException e) {
            // A storage failure is only logged, and discovery of the subnets below still runs.
            logger.info(e.getMessage());
        }
        // Step 6: discovery subnets.
        try {
            IPRouteBuilder builder = new IPRouteBuilder();
            // IPRouteBuilder starts one subnet discovery for each submap linked to a device,
            // pausing a second between starts.
            builder.build(mobjectlist, startmobject, environment);
            if (logger.isInfoEnabled()) {
                logger.info("Discovery subnet...... ");
            }
        } catch (DiscoveryException e) {
            logger.info(e.getMessage());
        }
    }
}
