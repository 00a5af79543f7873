package galmeren.service.discovery;

import java.util.ArrayList;
import java.util.List;

public abstract class DiscoveryFactory
{
	/**
	 * This method creates topology builders according topology rules, which
	 * builds specified models according to discovered managed objects.
	 * @return The topology builders.
	 */
	public static List createTopologyBuilders()
	{
		ArrayList builders = new ArrayList();
		try
		{
			String classname = "galmeren.service.discovery.LayoutBuilder";
			TopologyBuilder builder= (TopologyBuilder)Class.forName(classname).newInstance();
			builders.add(builder);
		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (InstantiationException e)
		{
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		return builders;
	}

	/**
	 * This method creates probes for all type of managed objects, which will
	 * discover managed objects with appropriate probes, to ensure that
	 * discovery is more efficient.
	 * @return The device probes.
	 */
	public static List createMObjectProbes()
	{
		ArrayList probes = new ArrayList();
		MObjectProbe snmpprobe = new SnmpMObjectProbe();
		probes.add(snmpprobe);
		MObjectProbe ipprobe = new IPMObjectProbe();
		probes.add(ipprobe);
		return probes;
	}
	/**
	 * This method creates probes for the services named in the given type
	 * string ("Service.Snmp" and/or "Service.Icmp").
	 * @return The device probes.
	 */
	public static List createMObjectProbes(String type)
	{
		ArrayList probes = new ArrayList();
		if(type.indexOf("Service.Snmp") != -1)
		{
			MObjectProbe snmpprobe = new SnmpMObjectProbe();
			probes.add(snmpprobe);
		}
		if(type.indexOf("Service.Icmp") != -1)
		{
			MObjectProbe ipprobe = new IPMObjectProbe();
			probes.add(ipprobe);
		}
		return probes; 
	}
}
