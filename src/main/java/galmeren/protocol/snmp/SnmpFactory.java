/*
 * Maps an SNMP version byte to the matching adaptor or trap listener class. Versions 1, 2c and 3
 * are recognized, and any other value yields null, so callers must check the result.
 */
package galmeren.protocol.snmp;

import uk.co.westhawk.snmp.stack.AsnObject;
import uk.co.westhawk.snmp.stack.SnmpConstants;

public abstract class SnmpFactory {
	
	public static SnmpAdaptor createSnmpAdaptor(byte version){
		SnmpAdaptor adaptor = null;
		// Resets the library-wide debug level, which the SnmpV1TrapListener constructor raises to
		// 6.
		AsnObject.setDebug(0);
		if(version == SnmpConstants.SNMP_VERSION_1){
			adaptor =new SnmpV1Adaptor();
		}else if(version == SnmpConstants.SNMP_VERSION_2c){
			adaptor = new SnmpV2cAdaptor();
		}else if(version == SnmpConstants.SNMP_VERSION_3){
			adaptor = new SnmpV3Adaptor();
		}
		return adaptor;
	}
	
	public static SnmpTrapListener createSnmpTrapListener(byte version){
		if(version == SnmpConstants.SNMP_VERSION_1){
			return new SnmpV1TrapListener();
		}else if(version == SnmpConstants.SNMP_VERSION_2c){
			return new SnmpV2cTrapListener();
		}else if(version == SnmpConstants.SNMP_VERSION_3){
			return new SnmpV3TrapListener();
		}else
			return null;
	}
}
