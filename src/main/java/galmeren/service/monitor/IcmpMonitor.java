/*
 * Pings a host over ICMP. The timeout and retry values come from the first protocol entry named
 * ICMP in the global monitor configuration. When that entry or either value is missing, the
 * defaults of 1000 and 3 apply.
 */
package galmeren.service.monitor;

import galmeren.common.MGlobal;
import galmeren.protocol.icmp.IcmpPing;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class IcmpMonitor implements Monitor {

	private IcmpPing ping = null;
	private int timeout = 1000;
	private int retry = 3;
	
	public IcmpMonitor() {		
		// read ICMP timeout and retry settings from the monitor configuration
		String timeoutstr = null;
		String retrystr = null;
		Map dismap = (Map)MGlobal.get("monitor");
		ArrayList protocols = (ArrayList)dismap.get("protocols");
		Iterator iprotocols = protocols.iterator();
		while(iprotocols.hasNext()){
			Map protocol = (Map)iprotocols.next();
			if("ICMP".equals(protocol.get("Name"))){
				timeoutstr = (String)protocol.get("TimeOut");
				retrystr = (String)protocol.get("Retry");
				break;
			}
		}
		// Values that are present are parsed as decimal integers, so a non-numeric setting makes
		// the constructor throw NumberFormatException.
		if(timeoutstr != null)
			timeout = Integer.parseInt(timeoutstr);
		if(retrystr != null)
			retry = Integer.parseInt(retrystr);
		ping = new IcmpPing();
	}
	
	public int poll(String IP,Map environment) {		
		return ping.simplePing(IP,retry,timeout);
	}

	
}
