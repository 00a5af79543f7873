/*
 * Wraps one MObject together with a registry of maps keyed by name, kept in a raw HashMap.
 */
package galmeren.service.discovery;

import galmeren.common.MObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 扩展SNMP设备.
 *
 */
public class SnmpMObject
{
	private MObject snmpMObject = null;
	private HashMap  snmpTable = new HashMap();

	public SnmpMObject()
	{
	}

	public MObject getSnmpMObject()
	{
		return snmpMObject;
	}

	public void setSnmpMObject(MObject snmpMObject)
	{
		this.snmpMObject = snmpMObject;
	}

	/**
	 * Returns null when no table has been stored under this name.
	 */
	public Map getSnmpTable(String name)
	{
		return (Map)snmpTable.get(name);
	}

	/**
	 * Storing under an existing name replaces the earlier table; the map is kept by reference, not
	 * copied.
	 */
	public void setSnmpTable(String name,Map value)
	{
		snmpTable.put(name,value);
	}
}
