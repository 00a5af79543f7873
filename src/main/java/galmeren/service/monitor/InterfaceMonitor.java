/*
 * Reads and writes interface table entries on an SNMP v1 agent at the library's default SNMP port,
 * taking only the get or set community from the environment map. Each method creates a fresh
 * adaptor and frees it in a finally block. SNMP failures become a partial or empty result, or an
 * UNAVAILABLE status, instead of an exception. ifIndexOid is the shared column prefix to which a
 * column number and an interface index are appended.
 */
package galmeren.service.monitor;

import galmeren.common.MConstants;
import galmeren.protocol.snmp.SnmpAdaptor;
import galmeren.protocol.snmp.SnmpException;
import galmeren.protocol.snmp.SnmpFactory;
import galmeren.protocol.snmp.SnmpGlobal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import uk.co.westhawk.snmp.stack.AsnInteger;
import uk.co.westhawk.snmp.stack.SnmpConstants;
import uk.co.westhawk.snmp.stack.varbind;

public class InterfaceMonitor implements InterfaceMonitorMBean {

	private String ifIndexOid = "1.3.6.1.2.1.2.2.1.";
	
	/**
	 * Writes status into column 7 of the row for ifIndex using the set community; for ifIndex 3
	 * the OID is ifIndexOid + "7.3". Returns MConstants.AVAILABLE when the set completes and
	 * UNAVAILABLE when it throws SnmpException.
	 */
	public Integer setAdminStatus(String IP,Map environment,Long ifIndex,Integer status) {
		String portoid = ifIndexOid + "7." + ifIndex.toString();
		SnmpAdaptor snmpadaptor = SnmpFactory.createSnmpAdaptor(SnmpConstants.SNMP_VERSION_1);
		try {
			snmpadaptor.initSnmpAdaptor(IP,SnmpGlobal.SNMP_PORT);
			snmpadaptor.setCommunitySet((String)environment.get(SnmpGlobal.SNMP_COMMUNITY_SET));
			snmpadaptor.snmpSet(portoid,new AsnInteger(status));
		} catch (SnmpException e) {
			return new Integer(MConstants.UNAVAILABLE);
		} finally {
			snmpadaptor.free();
		}
		return new Integer(MConstants.AVAILABLE);
	}
	
	/**
	 * Reads columns 1 to 21 of the row for ifIndex, skipping column 9, into a map keyed by column
	 * number; for ifIndex 3 and column 2 the OID is ifIndexOid + "2.3". A null reply or an
	 * SnmpException stops the loop and returns the entries read so far.
	 */
	public HashMap getInterfaceData(String IP,Map environment,Long ifIndex) {
		HashMap portdata = new HashMap();
		String portoid = "." + ifIndex.toString();
		SnmpAdaptor snmpadaptor = SnmpFactory.createSnmpAdaptor(SnmpConstants.SNMP_VERSION_1);
		try {
			snmpadaptor.initSnmpAdaptor(IP,SnmpGlobal.SNMP_PORT);
			snmpadaptor.setCommunityGet((String)environment.get(SnmpGlobal.SNMP_COMMUNITY_GET));
			for(int i=1;i<22;i++){
				if(i == 9) continue;
				String ifoid = ifIndexOid + String.valueOf(i) + portoid;
				varbind listvar = snmpadaptor.snmpGet(ifoid);
				if(listvar == null){
					return portdata;
				}
				portdata.put(new Integer(i),listvar.getValue().toString());
			}
		} catch (SnmpException e) {
			return portdata;
		} finally {
			snmpadaptor.free();
		}
		return portdata;
	}
  
	/**
	 * Walks four columns in lockstep, one GetNext each per pass, and returns rows of {index, type,
	 * admin, oper} values. Each cursor lives in its own *bak variable, while the original keeps
	 * the column base for the end test.
	 */
	public ArrayList getOperaStatus(String IP,Map environment) {
	    ArrayList statuslist = new ArrayList();
		String indexoid = "1.3.6.1.2.1.2.2.1.1";
		String indexoidbak = indexoid;
		String typeoid = "1.3.6.1.2.1.2.2.1.3";
		String typeoidbak = typeoid;
		String adminoid = "1.3.6.1.2.1.2.2.1.7";
		String adminoidbak = adminoid;
		String operaoid = "1.3.6.1.2.1.2.2.1.8";
		String operaoidbak = operaoid;
		SnmpAdaptor snmpadaptor = SnmpFactory.createSnmpAdaptor(SnmpConstants.SNMP_VERSION_1);
		try {
			snmpadaptor.initSnmpAdaptor(IP,SnmpGlobal.SNMP_PORT);
			snmpadaptor.setCommunityGet((String)environment.get(SnmpGlobal.SNMP_COMMUNITY_GET));
			while(true){
				// A null reply from any of the four calls ends the walk with the rows collected so
				// far.
				varbind indexvar = snmpadaptor.snmpGetNext(indexoidbak);
				if(indexvar == null) return statuslist;
				indexoidbak = indexvar.getOid().toString();
				
				varbind typevar = snmpadaptor.snmpGetNext(typeoidbak);
				if(typevar == null) return statuslist;
				typeoidbak = typevar.getOid().toString();
				
				varbind adminvar = snmpadaptor.snmpGetNext(adminoidbak);
				if(adminvar == null) return statuslist;
				adminoidbak = adminvar.getOid().toString();
				
				varbind operavar = snmpadaptor.snmpGetNext(operaoidbak);
				if(operavar == null) return statuslist;
				operaoidbak = operavar.getOid().toString();
				
				// Only the index cursor decides the end: the walk stops once its OID no longer
				// contains the index column OID.
				if(indexoidbak.indexOf(indexoid) != -1){
					String[] re = new String[]{indexvar.getValue().toString(),typevar.getValue().toString(),adminvar.getValue().toString(),operavar.getValue().toString()};
					statuslist.add(re);
				}else{
					break;
				}
			}
		} catch (SnmpException e) {
			return statuslist;
		} finally {
			snmpadaptor.free();
		}
		return statuslist;
	}
	
	/**
	 * Returns the value at the fixed OID as a string, or null when the reply is null or the
	 * request throws SnmpException.
	 */
	public String getDeviceDescription(String IP,Map environment) {
		String re = null;
		String sysDescrOid = "1.3.6.1.2.1.1.1.0";
		SnmpAdaptor snmpadaptor = SnmpFactory.createSnmpAdaptor(SnmpConstants.SNMP_VERSION_1);
		try {
			snmpadaptor.initSnmpAdaptor(IP,SnmpGlobal.SNMP_PORT);
			snmpadaptor.setCommunityGet((String)environment.get(SnmpGlobal.SNMP_COMMUNITY_GET));
			varbind listvar = snmpadaptor.snmpGet(sysDescrOid);
			if(listvar == null){
				return re;
			}
			re = listvar.getValue().toString();
		} catch (SnmpException e) {
			return re;
		} finally {
			snmpadaptor.free();
		}
		return re;
	}
	
	
	
}
