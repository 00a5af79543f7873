package galmeren.protocol.snmp;

import uk.co.westhawk.snmp.stack.AsnObject;

public abstract class SnmpFactory {
	
	// version: 0 = SNMPv1, 1 = SNMPv2c, 3 = SNMPv3
	public static SnmpAdaptor createSnmpAdaptor(byte version){
		SnmpAdaptor adaptor = null;
		AsnObject.setDebug(0);
		if(version == 0){
			adaptor =new SnmpV1Adaptor();
		}else if(version == 1){
			adaptor = new SnmpV2cAdaptor();
		}else if(version == 3){
			adaptor = new SnmpV3Adaptor();
		}
		return adaptor;
	}
	
	public static SnmpTrapListener createSnmpTrapListener(byte version){
		if(version == 0){
			return new SnmpV1TrapListener();
		}else if(version == 1){
			return new SnmpV2cTrapListener();
		}else if(version == 3){
			return new SnmpV3TrapListener();
		}else
			return null;
	}
}
