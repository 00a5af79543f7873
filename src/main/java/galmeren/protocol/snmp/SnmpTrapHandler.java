/*
 * Callback that a trap listener is given to receive incoming trap events.
 */
package galmeren.protocol.snmp;

import uk.co.westhawk.snmp.event.TrapEvent;

public interface SnmpTrapHandler {
	
	public void handleTrapEvent(TrapEvent evt);
	
}
