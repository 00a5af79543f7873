/*
 * Turns the nodes found by a discovery run into a map: switches (SnmpMObject wrappers) are
 * arranged in a tree below the start object and joined by Ethernet link objects, each switch's
 * host ports become a subnet submap, and any hosts left over go into one submap under the start
 * object. build drives the fixed order initNodeList, buildSwitchTopology, buildSwitchSubmap for
 * each switch, then buildIPSubmap. All steps share the instance fields: lookupLeafMObjects writes
 * each switch's "UpPort" for the link step to read, and buildSwitchSubmap removes the hosts it
 * claims from ipmobjects. Each submap's contents are run through the factory's topology builders
 * and stored through MObjectManagerProxy rather than returned.
 */
package galmeren.service.discovery;

import galmeren.common.MObject;
import galmeren.data.DataException;
import galmeren.data.MObjectManagerProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class IPSubnetBuilder implements DiscoveryBuilder {
	
	private Logger logger = Logger.getLogger(this.getClass().getName());
	/**
	 * Switch wrappers other than the start object; these are the nodes placed in the tree.
	 */
	private ArrayList switchmobjects = new ArrayList();
	private ArrayList ipmobjects = new ArrayList();
	private ArrayList linkmobjects = new ArrayList();
	private ArrayList submapmobjects = new ArrayList();
	/**
	 * Keyed by "MAC", it holds every SnmpMObject, the start object included, because the put comes
	 * before the start ID test.
	 */
	private HashMap switchmacs = new HashMap();
	private HashMap ipmobmacs = new HashMap();
	/**
	 * Interface MACs of the start object, mapping to their InterfaceEntry; this stays empty when
	 * the start object is not an SnmpMObject.
	 */
	private HashMap startmobjectmacs = new HashMap();
	private MObject startmobject = null;
	
	/**
	 * The caller's list is cleared and refilled in place, then returned, holding switch MObjects,
	 * the start object, the submaps and the links; hosts are stored under their submaps instead.
	 * Fields are never cleared, so a second call on the same instance adds to the first call's
	 * results.
	 */
	public List build(List mobjectlist, MObject startmobject, Map environment) throws DiscoveryException {
		this.startmobject = startmobject;
		initNodeList(mobjectlist);
		buildSwitchTopology();
		
		mobjectlist.clear();
		
		Iterator iswitchs = switchmobjects.iterator();
		while (iswitchs.hasNext()) {
			SnmpMObject mob = (SnmpMObject) iswitchs.next();
			// This loop must run before buildIPSubmap, because each call removes the hosts it
			// claims from ipmobjects, so the general submap only gets hosts that no switch port
			// claimed.
			buildSwitchSubmap(mob);
			mobjectlist.add(mob.getSnmpMObject());
		}
		
		if (!ipmobjects.isEmpty()) {
			// A start object that is a plain MObject lands in ipmobjects in initNodeList, and is
			// taken out here so it is not put into its own submap.
			if (ipmobjects.contains(startmobject)) {
				ipmobjects.remove(startmobject);
			}
			// The list can be empty after that removal; buildIPSubmap then still makes the submap
			// and its link.
			buildIPSubmap(ipmobjects);
		}
		
		if (!mobjectlist.contains(startmobject)) {
			mobjectlist.add(startmobject);
		}
		
		mobjectlist.addAll(submapmobjects);
		mobjectlist.addAll(linkmobjects);
		
		return mobjectlist;
	}
	
	/**
	 * Splits the discovered objects into switches and plain IP nodes; the
	 * interface MACs of the start object are collected separately.
	 */
	private void initNodeList(List mobjectlist) {
		// The start object's "ID" must be a non-null Long, or this cast and unboxing throw.
		long startid = ((Long) startmobject.get("ID")).longValue();
		ArrayList mobjectlistbak = new ArrayList(mobjectlist);
		Iterator imobjects = mobjectlistbak.iterator();
		while (imobjects.hasNext()) {
			Object ob = imobjects.next();
			if (ob instanceof SnmpMObject) {
				MObject mob = ((SnmpMObject) ob).getSnmpMObject();
				// The put runs before the start ID test, so ports that see the start switch's own
				// MAC count as switch ports later on.
				switchmacs.put(mob.get("MAC"), ob);
				if (((Long) mob.get("ID")).longValue() == startid) {
					Map interfaces = ((SnmpMObject) ob).getSnmpTable("InterfaceTable");
					Iterator iinters = interfaces.values().iterator();
					while (iinters.hasNext()) {
						InterfaceEntry ientry = (InterfaceEntry) iinters.next();
						startmobjectmacs.put(ientry.macAddress, ientry);
					}
				} else {
					switchmobjects.add(ob);
				}
			} else {
				MObject mob = (MObject) ob;
				// Anything that is not an SnmpMObject is taken as a plain host, keyed by its
				// "MAC".
				ipmobmacs.put(mob.get("MAC"), mob);
				ipmobjects.add(mob);
			}
		}
	}
	
	/**
	 * Peels the switch tree level by level from the leaves and links each
	 * level to the one above it; the last level is linked to the start object.
	 */
	private void buildSwitchTopology() {
		// Works on clones, since lookupLeafMObjects removes entries and switchmobjects and
		// switchmacs must stay whole for buildSwitchSubmap.
		ArrayList treemobjects = (ArrayList) switchmobjects.clone();
		Map treemobjectmacs = (Map) switchmacs.clone();
		ArrayList levelmobjects = new ArrayList();
		
		while (!treemobjects.isEmpty()) {
			ArrayList leafmobjects = lookupLeafMObjects(treemobjects, treemobjectmacs);
			// Stops when a pass finds no leaf, for example when switches see each other in a loop;
			// switches still left in the tree get no link.
			if (leafmobjects.isEmpty()) {
				break;
			}
			levelmobjects.add(leafmobjects);
		}
		
		// Level 0 holds the outermost leaves and the last level sits next to the start object.
		// Example: start S, switch A on S and switch B behind A gives levels [[B],[A]]; i=0 links
		// A to B and i=1 links S to A.
		for (int i = 0; i < levelmobjects.size(); i++) {
			if (i < levelmobjects.size() - 1) {
				ArrayList levelmobject = (ArrayList) levelmobjects.get(i + 1);
				Iterator ilevels = levelmobject.iterator();
				while (ilevels.hasNext()) {
					SnmpMObject mob = (SnmpMObject) ilevels.next();
					Map fdbtable = mob.getSnmpTable("FdbTable");
					Iterator iindex = fdbtable.keySet().iterator();
					while (iindex.hasNext()) {
						Integer index = (Integer) iindex.next();
						Iterator entrys = ((List) fdbtable.get(index)).iterator();
						while (entrys.hasNext()) {
							FdbEntry entry = (FdbEntry) entrys.next();
							// An upper switch is linked to each switch of the level below whose
							// MAC shows up in any of its FDB ports, so one pair can get more than
							// one link if the MAC is seen on several ports.
							Iterator ilinklevel = ((ArrayList) levelmobjects.get(i)).iterator();
							while (ilinklevel.hasNext()) {
								SnmpMObject linkmob = (SnmpMObject) ilinklevel.next();
								if (entry.macAddress.equals(linkmob.getSnmpMObject().get("MAC"))) {
									MObject link = new MObject();
									linkmobjects.add(link);
	
									link.set("Category", "Link");
									link.set("Type", "Link.Ethernet");
									link.set("ParentID", startmobject.get("ParentID"));
									link.set("Name", mob.getSnmpMObject().get("Name") + "-" + linkmob.getSnmpMObject().get("Name"));
									link.set("Description", "Ethernet Link");
									link.set("StartMObject", mob.getSnmpMObject());
									link.set("EndMObject", linkmob.getSnmpMObject());
									link.set("StartMObjectID", mob.getSnmpMObject().get("ID"));
									link.set("EndMObjectID", linkmob.getSnmpMObject().get("ID"));
									link.set("Status", new Integer(1));
									link.set("Modified", new Integer(102));
									// The FDB key of the upper switch is the port facing the lower
									// switch; the lower end uses the "UpPort" that
									// lookupLeafMObjects stored.
									link.set("StartPort", index);
									Object linkupport = linkmob.getSnmpMObject().get("UpPort");
									if (linkupport != null) {
										link.set("EndPort", linkupport);
									} else {
										link.set("EndPort", new Integer(0));
									}
								}
							}
						}
					}
				}
			} else {
				// Top level: each switch here is linked straight to the start object.
				ArrayList levelmobject = (ArrayList) levelmobjects.get(i);
				Iterator ilevels = levelmobject.iterator();
				while (ilevels.hasNext()) {
					SnmpMObject mob = (SnmpMObject) ilevels.next();
					Object upport = mob.getSnmpMObject().get("UpPort");
					MObject link = new MObject();
					linkmobjects.add(link);

					link.set("Category", "Link");
					link.set("Type", "Link.Ethernet");
					link.set("ParentID", startmobject.get("ParentID"));
					link.set("Name", startmobject.get("Name") + "-" + mob.getSnmpMObject().get("Name"));
					link.set("Description", "Ethernet Link");
					link.set("StartMObject", startmobject);
					link.set("EndMObject", mob.getSnmpMObject());
					link.set("StartMObjectID", startmobject.get("ID"));
					link.set("EndMObjectID", mob.getSnmpMObject().get("ID"));
					link.set("Status", new Integer(1));
					link.set("Modified", new Integer(102));
					if (upport != null) {
						link.set("StartPort", new Integer(0));
						Map fdbtable = mob.getSnmpTable("FdbTable");
						// Only the entries on the switch's up port are searched for a MAC of the
						// start object's interfaces; the first match gives the start port's
						// ifIndex, else it stays 0.
						List fdblist = (List) fdbtable.get(upport);
						Iterator ifadblist = fdblist.iterator();
						while (ifadblist.hasNext()) {
							FdbEntry entry = (FdbEntry) ifadblist.next();
							InterfaceEntry ientry = (InterfaceEntry) startmobjectmacs.get(entry.macAddress);
							if (ientry != null) {
								link.set("StartPort", new Integer(ientry.ifIndex));
								break;
							}
						}
						
						link.set("EndPort", upport);
					} else {
						link.set("StartPort", new Integer(0));
						link.set("EndPort", new Integer(0));
					}
				}
			}
		}
	}
	
	/**
	 * Puts the remaining IP nodes into one submap below the start object.
	 */
	private void buildIPSubmap(ArrayList ipmobjects) {
		// The subnet IP and mask come from the start object, and the submap's name is "Net"
		// followed by that IP.
		MObject submap = new MObject();
		submap.set("Category", "Submap");
		submap.set("Type", "Submap.Subnet.General");
		
		String gatewayip = (String) startmobject.get("IP");
		String gatewaymask = (String) startmobject.get("Mask");
		
		submap.set("ParentID", startmobject.get("ParentID"));
		submap.set("Name", "Net" + gatewayip);
		submap.set("Description", "General Submap");
		submap.set("IP", gatewayip);
		submap.set("Mask", gatewaymask);
		submap.set("Status", new Integer(1));
		submap.set("Modified", new Integer(102));

		submapmobjects.add(submap);
		
		MObject link = new MObject();
		link.set("Category", "Link");
		link.set("Type", "Link.Ethernet");
		link.set("ParentID", startmobject.get("ParentID"));
		link.set("Name", startmobject.get("Name") + "-" + submap.get("Name"));
		link.set("Description", "Ethernet Link");
		link.set("StartMObject", startmobject);
		link.set("EndMObject", submap);
		link.set("StartMObjectID", startmobject.get("ID"));
		link.set("EndMObjectID", submap.get("ID"));
		link.set("Status", new Integer(1));
		link.set("Modified", new Integer(102));
		link.set("StartPort", new Integer(0));
		link.set("EndPort", new Integer(0));
		linkmobjects.add(link);
		
		if (ipmobjects.isEmpty()) {
			return;
		}
		
		Iterator iipmobjects = ipmobjects.iterator();
		while (iipmobjects.hasNext()) {
			MObject ipmob = (MObject) iipmobjects.next();
			// The parameter shadows the field of the same name; the hosts it holds are reparented
			// into the new submap.
			ipmob.set("ParentID", submap.get("ID"));
		}
		
		List savemobjects = ipmobjects;
		
		Iterator ibuilders = DiscoveryFactory.createTopologyBuilders().iterator();
		while (ibuilders.hasNext()) {
			TopologyBuilder builder = (TopologyBuilder) ibuilders.next();
			// Builders are chained, each getting the previous one's output, with the first
			// remaining host as start node.
			savemobjects = builder.build(savemobjects, (MObject) ipmobjects.get(0));
		}
		
		try {
			MObjectManagerProxy manager = MObjectManagerProxy.getMObjectManagerProxy();
			manager.setMObjects((Long) submap.get("ID"), new Vector(savemobjects));
		} catch (DataException e) {
			// A store failure is only logged, so build goes on and still returns the submap and
			// its link.
			logger.info(e.getMessage());
		}
	}
	
	/**
	 * Builds a submap for the hosts on the switch ports that see no other switch.
	 */
	private void buildSwitchSubmap(SnmpMObject switchmobject) {
		List hostports = new ArrayList();
		Map fdbtable = switchmobject.getSnmpTable("FdbTable");
		
		Iterator iindex = fdbtable.keySet().iterator();
		while (iindex.hasNext()) {
			Integer index = (Integer) iindex.next();
			boolean isswitch = false;
			List fdblist = (List) fdbtable.get(index);
			Iterator entrys = fdblist.iterator();
			while (entrys.hasNext()) {
				FdbEntry entry = (FdbEntry) entrys.next();
				// A port counts as a host port only if none of its FDB entries is a switch MAC or
				// a start interface MAC.
				if (switchmacs.containsKey(entry.macAddress) || startmobjectmacs.containsKey(entry.macAddress)) {
					isswitch = true;
					break;
				}
			}
			
			if (!isswitch) {
				hostports.add(index);
			}
		}
		
		// A switch with no host ports gets no submap and no link.
		if (hostports.isEmpty()) {
			return;
		}
		
		MObject submap = new MObject();
		submap.set("Category", "Submap");
		submap.set("Type", "Submap.Subnet.General");
		
		String gatewayip = (String) switchmobject.getSnmpMObject().get("IP");
		String gatewaymask = (String) switchmobject.getSnmpMObject().get("Mask");
		
		submap.set("ParentID", switchmobject.getSnmpMObject().get("ParentID"));
		submap.set("Name", "Net" + gatewayip);
		submap.set("Description", "General Submap");
		submap.set("IP", gatewayip);
		submap.set("Mask", gatewaymask);
		submap.set("Status", new Integer(1));
		submap.set("Modified", new Integer(102));

		submapmobjects.add(submap);
		
		MObject sublink = new MObject();
		sublink.set("Category", "Link");
		sublink.set("Type", "Link.Ethernet");
		sublink.set("ParentID", startmobject.get("ParentID"));
		sublink.set("Name", switchmobject.getSnmpMObject().get("Name") + "-" + submap.get("Name"));
		sublink.set("Description", "Ethernet Link");
		sublink.set("StartMObject", switchmobject.getSnmpMObject());
		sublink.set("EndMObject", submap);
		sublink.set("StartMObjectID", switchmobject.getSnmpMObject().get("ID"));
		sublink.set("EndMObjectID", submap.get("ID"));
		sublink.set("Status", new Integer(1));
		sublink.set("Modified", new Integer(102));
		sublink.set("StartPort", new Integer(0));
		sublink.set("EndPort", new Integer(0));
		linkmobjects.add(sublink);
		
		List hostlists = new ArrayList();
		// The switch is cloned before being reparented into the submap, so the switch object in
		// the main map keeps its own "ParentID".
		MObject hoststartmob = (MObject) switchmobject.getSnmpMObject().clone();
		hoststartmob.set("ParentID", submap.get("ID"));
		
		hostlists.add(hoststartmob);
		
		Iterator ihostports = hostports.iterator();
		while (ihostports.hasNext()) {
			Integer index = (Integer) ihostports.next();
			List fdblist = (List) fdbtable.get(index);
			Iterator entrys = fdblist.iterator();
			while (entrys.hasNext()) {
				FdbEntry entry = (FdbEntry) entrys.next();
				// Iterates over a clone because matching hosts are removed from ipmobjects inside
				// this loop.
				Iterator ilinkmob = ((ArrayList) ipmobjects.clone()).iterator();
				while (ilinkmob.hasNext()) {
					MObject linkmob = (MObject) ilinkmob.next();
					if (entry.macAddress.equals(linkmob.get("MAC"))) {
						MObject link = new MObject();
						link.set("Category", "Link");
						link.set("Type", "Link.Ethernet");
						link.set("ParentID", submap.get("ID"));
						link.set("Name", hoststartmob.get("Name") + "-" + linkmob.get("Name"));
						link.set("Description", "Ethernet Link");
						link.set("StartMObject", hoststartmob);
						link.set("EndMObject", linkmob);
						link.set("StartMObjectID", hoststartmob.get("ID"));
						link.set("EndMObjectID", linkmob.get("ID"));
						link.set("Status", new Integer(1));
						link.set("Modified", new Integer(102));
						// StartPort is the switch port on which the host's MAC was seen; the host
						// end is always 0.
						link.set("StartPort", index);
						link.set("EndPort", new Integer(0));
						
						linkmob.set("ParentID", submap.get("ID"));
						
						hostlists.add(linkmob);
						hostlists.add(link);

						// Once claimed, a host is no longer offered to later switches or to
						// buildIPSubmap.
						ipmobjects.remove(linkmob);
					}
				}
			}
		}
		
		Iterator ibuilders = DiscoveryFactory.createTopologyBuilders().iterator();
		while (ibuilders.hasNext()) {
			TopologyBuilder builder = (TopologyBuilder) ibuilders.next();
			hostlists = builder.build(hostlists, hoststartmob);
		}
		
		try {
			MObjectManagerProxy manager = MObjectManagerProxy.getMObjectManagerProxy();
			manager.setMObjects((Long) submap.get("ID"), new Vector(hostlists));
		} catch (DataException e) {
			logger.info(e.getMessage());
		}
	}
	
	/**
	 * A switch is a leaf when exactly one of its ports sees another remaining
	 * switch or the start object; that port is stored as its "UpPort".
	 */
	private ArrayList lookupLeafMObjects(ArrayList treemobjects, Map treemobjectmacs) {
		ArrayList leafmobjects = new ArrayList();
		// Iterates over a clone because leaves are removed from treemobjects during the loop.
		Iterator iswitchmobjects = ((ArrayList) treemobjects.clone()).iterator();
		while (iswitchmobjects.hasNext()) {
			SnmpMObject mob = (SnmpMObject) iswitchmobjects.next();
			Map fdbtable = mob.getSnmpTable("FdbTable");
			Iterator ifdbtable = fdbtable.values().iterator();
			int isonly = 0;
			int upport = 0;
			while (ifdbtable.hasNext()) {
				ArrayList entrys = (ArrayList) ifdbtable.next();
				Iterator ientrys = entrys.iterator();
				while (ientrys.hasNext()) {
					FdbEntry entry = (FdbEntry) ientrys.next();
					// Because of the break, isonly counts ports, not entries: a port seeing three
					// other switches still adds one.
					if (treemobjectmacs.containsKey(entry.macAddress) || startmobjectmacs.containsKey(entry.macAddress)) {
						isonly++;
						// upport keeps the ifIndex of the last matching port; it is only used when
						// exactly one port matched.
						upport = entry.ifIndex;
						break;
					}
				}
			}
			
			// A switch whose ports see no remaining switch or start MAC (isonly 0) is never a leaf
			// and stays in the tree.
			if (isonly == 1) {
				leafmobjects.add(mob);
				treemobjects.remove(mob);
				mob.getSnmpMObject().set("UpPort", new Integer(upport));
			}
		}
		// 这一层的叶子都找出后才从树中去掉，同一层中它们的上一级仍然看得到它们
		Iterator ileafs = leafmobjects.iterator();
		while (ileafs.hasNext()) {
			treemobjectmacs.remove(((SnmpMObject) ileafs.next()).getSnmpMObject().get("MAC"));
		}
		
		return leafmobjects;
	}

}
