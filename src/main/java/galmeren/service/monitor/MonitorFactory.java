/*
 * Builds the active monitor list from the global monitor configuration. It adds an IcmpMonitor for
 * each enabled ICMP entry and an SnmpMonitor for each enabled SNMP entry, and ignores other names.
 */
package galmeren.service.monitor;

import galmeren.common.MGlobal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class MonitorFactory {

	public static List createMonitors(){
		ArrayList list = new ArrayList();
		Map dismap = (Map)MGlobal.get("monitor");
		ArrayList protocols = (ArrayList)dismap.get("protocols");
		Iterator iprotocols = protocols.iterator();
		while(iprotocols.hasNext()){
			Map protocol = (Map)iprotocols.next();
			if("ICMP".equals(protocol.get("Name"))){
				// Boolean.valueOf is true only for "true" in any case, so a missing or other
				// Enable value leaves the protocol out.
				if(Boolean.valueOf((String)protocol.get("Enable")).booleanValue()){
					list.add(new IcmpMonitor());
				}
			}else if("SNMP".equals(protocol.get("Name"))){
				if(Boolean.valueOf((String)protocol.get("Enable")).booleanValue()){
					list.add(new SnmpMonitor());
				}
			}
		}
		return list;
	}
	
}
