/*
 * Declares an SNMP client contract: get, get-next and set requests return varbind results for OID
 * strings, traps can be sent to any host, and callers tune communities, timeout, retry intervals
 * and SNMPv3 user and context settings. The host and port come from initSnmpAdaptor, and any
 * failing operation throws SnmpException.
 */
package galmeren.protocol.snmp;

import uk.co.westhawk.snmp.stack.AsnObject;
import uk.co.westhawk.snmp.stack.SnmpConstants;
import uk.co.westhawk.snmp.stack.varbind;

public interface SnmpAdaptor extends SnmpConstants {
	
	public abstract void initSnmpAdaptor(String host, int port)  throws SnmpException ;
	
	public abstract varbind snmpGet(String oid)  throws SnmpException;
	
	/**
	 * Batch form of snmpGet that takes several OIDs at once and returns an array of varbinds.
	 */
	public abstract varbind[] snmpGetes(String[] oid)  throws SnmpException;
	
	public abstract varbind snmpGetNext(String oid)  throws SnmpException;
	
	public abstract varbind snmpSet(String oid, AsnObject val)  throws SnmpException;
	
	/**
	 * Batch form of snmpSet that takes an array of OIDs alongside an array of values.
	 */
	public abstract varbind[] snmpSetes(String[] oid, AsnObject[] val)  throws SnmpException;
	
	/**
	 * Builds a trap from an enterprise OID, generic and specific trap numbers and a timeticks
	 * uptime, and sends it to the given host, port and community.
	 */
	public abstract void snmpSendTrap(String host, int port, String community, String enterprise, int generic,int specific, long timeticks)  throws SnmpException;
	
	/**
	 * Sends a trap that carries one OID and value pair.
	 */
	public abstract void snmpSendTrap(String host, int port, String community, String oid, AsnObject val)  throws SnmpException;
	
	public abstract String getTargetHost();
	
	public abstract int getTargetPort();
	
	public abstract String getCommunityGet();
	
	public abstract void setTimeOut(int msec);
	
	public abstract void setCommunityGet(String s);
	
	public abstract String getCommunitySet();
	
	public abstract void setCommunitySet(String s);
	
	public abstract void setRetryIntervals(int[] msec);
	
	public abstract byte getSnmpVersion();
	
	public abstract String getErrorString();
	
	public abstract void setUserName(String userName);
	public abstract void setUseAuthentication(boolean useAuthentication);
	public abstract void setUserAuthenticationPassword(String userAuthPassw);
	public abstract void setAuthenticationProtocol(int protocol);
	public abstract void setUsePrivacy(boolean usePrivacy);
	public abstract void setUserPrivacyPassword(String userPrivPassw);
	
	public abstract void setContextEngineId(byte[] contextEngineId);
	public abstract void setContextName(String contextName);
	
	public abstract void free();
	
	  
}
