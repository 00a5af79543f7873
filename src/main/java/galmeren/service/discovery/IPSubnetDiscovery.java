/*
 * Runs one address-range discovery on its own thread and collects the found devices in
 * mobjectlist, which hasDevice checks so that no address is probed twice. run() must call init()
 * first, because init() loads the ping timeout, retry and step that the subnet walks read. With
 * topology analysis off, run() pings startip..endip, lays the result out in a grid or tree and
 * broadcasts "Finished". With it on, run() derives endip from the start device's mask and walks
 * the subnet, through the gateway's SNMP ARP table when the start device is a router, L3 switch or
 * SNMP device, and by ping otherwise. The list then passes through IPSubnetBuilder and every
 * factory topology builder before it is stored under the submap ID and announced.
 */
package galmeren.service.discovery;

import galmeren.common.MGlobal;
import galmeren.common.MObject;
import galmeren.data.DataException;
import galmeren.data.MObjectManagerProxy;
import galmeren.protocol.icmp.IcmpPing;
import galmeren.system.NotifyManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class IPSubnetDiscovery extends Thread
{
	private Logger logger = Logger.getLogger(getClass().getName());
	private MObject startmobject = null;
	private MObject submap = null;
	private Map environment = null;
	private List mobjectlist = new ArrayList();
	private List deviceprobes = null;
	private boolean topologyAnalysis = true;
	private String startip = null;
	private String endip = null;
	private int startport = 0;
	private Long submapid = null;
	private String timeoutstr = null;
	private String retrystr = null;
	private String stepstr = null;
	/**
	 * volatile because stopDiscovery() is called from another thread; discoveryMObject reads it
	 * per address, so a sweep already started still finishes but no further devices are probed.
	 */
	private volatile boolean isstop = false;

	/**
	 * Manual mode: no start device or submap object exists, so found devices get submapid as
	 * ParentID and run() takes the manual branch.
	 */
	public IPSubnetDiscovery(Long submapid,String probetype, String startip, String endip, Map environment)
	{
		this.submapid = submapid;
		this.startip = startip;
		this.endip = endip;
		this.environment = environment;
		deviceprobes = DiscoveryFactory.createMObjectProbes(probetype);
		topologyAnalysis = false;
	}

	/**
	 * 构造函数
	 *
	 * @param startmobject
	 * @param submap
	 * @param startip
	 * @param startport
	 */
	public IPSubnetDiscovery(MObject startmobject,MObject submap, String startip,int startport,Map environment)
	{
		this.environment = environment;
		this.startmobject = startmobject;
		// The start device is stamped with the submap as parent before discovery, so a later
		// builder sees it as part of this submap.
		this.startmobject.set("ParentID", submap.get("ID"));
		this.startmobject.set("IP", startip);
		this.submap = submap;
		this.startip = startip;
		this.startport = startport;
		deviceprobes = DiscoveryFactory.createMObjectProbes();
	}

	/**
	 * Only the first protocol entry named AsynICMP is used; if none exists the three strings stay
	 * null and the walks fall back to their built-in defaults.
	 */
	private void init()
	{
		Map dismap = (Map)MGlobal.get("discovery");
		ArrayList protocols = (ArrayList)dismap.get("properties");
		Iterator iprotocols = protocols.iterator();
		while(iprotocols.hasNext())
		{
			Map protocol = (Map)iprotocols.next();
			if ("AsynICMP".equals(protocol.get("Name")))
			{
				this.timeoutstr = (String)protocol.get("TimeOut");
				retrystr = (String)protocol.get("Retry");
				stepstr = (String)protocol.get("Step");
				break;
			}
		}
	}

	/**
	 * 停止发现：不再探测余下的地址
	 */
	public void stopDiscovery()
	{
		isstop = true;
	}

	/**
	 * After run() this is the list returned by the last builder, not necessarily the list filled
	 * during discovery.
	 */
	public ArrayList getMObjectList()
	{
		return (ArrayList)this.mobjectlist;
	}

	/**
	 * 批量播发ICMP.
	 *
	 * @param ips 待播发的IP段.
	 * @param step 轮循步骤.
	 * @param retry 连续失败重复.
	 * @param timeout ICMP超时.
	 * @return int 返回可Ping通的设备数.
	 */
	private int broadcastIP(String[] ips, int step, int retry, int timeout)
	{
		IcmpPing ping = new IcmpPing();
		return ping.ping(ips, step, retry, timeout);
	}

	/**
	 * 普通网关，没有连接设备的方式网关发现子网.
	 *
	 * @param startip 起始IP.
	 * @param endip 结束IP.
	 */
	private void discoverySubnet(String startip,String endip)
	{

		ArrayList ips = new ArrayList();
		String devip = startip;
		while (DiscoveryUtil.compareIP(endip, devip) >= 0)
		{
			ips.add(new String(devip));
			devip = DiscoveryUtil.getNextIP(devip);
		}
		String[] ipsstr = new String[ips.size()];
		for (int i = 0; i < ipsstr.length; i++)
			ipsstr[i] = (String) ips.get(i);
		// Defaults of 2000 ms, 3 retries and step 64 apply per setting when init() found no value;
		// a value that is not a number throws NumberFormatException.
		int timeout = 2000;
		if (timeoutstr != null)
			timeout = Integer.parseInt(timeoutstr);
		int retry = 3;
		if (retrystr != null)
			retry = Integer.parseInt(retrystr);
		int step = 64;
		if (stepstr != null)
			step = Integer.parseInt(stepstr);
		int renum = broadcastIP(ipsstr, step, retry, timeout);
		// Only the first renum entries of ipsstr are treated as reachable, so the ping call's
		// count and array order decide which addresses get probed.
		for (int i = 0; i < renum; i++)
		{
			if (DiscoveryUtil.isSameSubnet(startip, ipsstr[i], "255.255.255.0")) //假定子网的mask=255.255.255.0
				discoveryMObject(ipsstr[i]);
		}

	}

	/**
	 * 特殊网关，带有连接设备的SNMP SERVER的网关发现子网.
	 *
	 * @param gatewaymob 网关设备信息.
	 */
	private void discoverySubnet(MObject gatewaymob)
	{
		// Unlike the plain walk, this path defaults to a 1000 ms timeout and always pings with
		// step 128, ignoring the configured step.
		int timeout = 1000;
		if (timeoutstr != null)
			timeout = Integer.parseInt(timeoutstr);
		int retry = 3;
		if (retrystr != null)
			retry = Integer.parseInt(retrystr);

		String gatewayip = this.startip;
		String gatewaymask = (String)gatewaymob.get("Mask");
		SnmpMObjectDiscovery snmpdis = new SnmpMObjectDiscovery();
		SnmpMObject snmpob = new SnmpMObject();
		snmpob.setSnmpMObject(gatewaymob);
		// The gateway is queried by SNMP first; only if it answers are its ARP and interface
		// tables kept, with the gateway wrapped as an SnmpMObject.
		int re = snmpdis.discoveryMObject(gatewayip,environment);
		if (re == DiscoveryConstants.AVAILABLE)
		{
			Map arptable = null;
			snmpob.setSnmpTable("ArpTable", snmpdis.getArpTable());
			snmpob.setSnmpTable("InterfaceTable", snmpdis.getInterfaceTable());
			mobjectlist.add(snmpob);

			String devip = this.startip;
			ArrayList ips = new ArrayList();
			while (DiscoveryUtil.compareIP(this.endip, devip) >= 0)
			{
				ips.add(new String(devip));
				devip = DiscoveryUtil.getNextIP(devip);
			}
			String[] ipsstr = new String[ips.size()];
			for (int i = 0; i < ipsstr.length; i++)
				ipsstr[i] = (String) ips.get(i);
			//播发IP
			int renum = broadcastIP(ipsstr, 128, retry, timeout);
			// Reachable addresses not yet claimed by an ARP entry; each same-subnet ARP hit is
			// removed so it is not probed a second time below.
			ArrayList alldevices = new ArrayList();
			for (int j = 0; j < renum; j++)
			{
				alldevices.add(ipsstr[j]);
			}
			//arp 列表
			arptable = snmpob.getSnmpTable("ArpTable");
			Iterator iarps = arptable.values().iterator();
			while (iarps.hasNext())
			{
				ArpEntry entry = (ArpEntry) iarps.next();
				// The ARP entry matching the gateway's own address supplies the gateway's MAC.
				if (entry.ipAddress.equals(gatewayip))
					gatewaymob.set("MAC", entry.macAddress);
				// Unlike the /24 ping walk, this check uses the gateway's own mask.
				if (DiscoveryUtil.isSameSubnet(gatewayip, entry.ipAddress, gatewaymask)) //相同的子网
				{
					MObject mob = discoveryMObject(entry.ipAddress);
					if (mob != null)
					{
						mob.set("MAC", entry.macAddress);
						mob.set("Mask", gatewaymask);
					}
					alldevices.remove(entry.ipAddress);
				}
			}
			Iterator ialldevice = alldevices.iterator();

			//剩下的在arp.table没有的，直接检测
			while (ialldevice.hasNext())
			{
				String probeip = (String) ialldevice.next();
				if (DiscoveryUtil.isSameSubnet(gatewayip, probeip, gatewaymask)) //相同的子网
				{
					MObject mob = discoveryMObject(probeip);
					if (mob != null)
						mob.set("Mask", gatewaymask);
				}
			}

		}
		else
		{
			// SNMP fallback: the gateway is kept as a plain object and the subnet is walked by
			// ping alone, which also means the /24 assumption applies.
			mobjectlist.add(gatewaymob);
			discoverySubnet(this.startip, this.endip);

		}

	}

	private MObject discoveryMObject(String ip)
	{
		// A null return means stopped, already known, or no probe recognised the address; callers
		// skip setting MAC and Mask in that case.
		if (isstop || hasDevice(ip))
			return null;
		if (logger.isInfoEnabled())
			logger.info("Subnet Discovery " + ip);

		MObject mobject = null;
		// Probes are tried in list order; the first one that reports AVAILABLE and yields a
		// non-null object wins.
		Iterator iprobes = this.deviceprobes.iterator();
		while (iprobes.hasNext())
		{
			MObjectProbe probe = (MObjectProbe) iprobes.next();
			int re = probe.discovery(ip,environment);
			if (re != DiscoveryConstants.AVAILABLE)
				continue;
			mobject = probe.getMObject();
			if (mobject != null)
				break;
		}
		if (mobject == null)
			return null;

		if (this.topologyAnalysis)
		{
			String type = (String) mobject.get("Type");
			//Device.Switch || Device.L3Switch
			if (type.startsWith("Device.Switch") || type.startsWith("Device.L3Switch"))
			{
				SnmpMObject snmpob = new SnmpMObject();
				snmpob.setSnmpMObject(mobject);
				SnmpMObjectDiscovery snmpdis = new SnmpMObjectDiscovery();
				int re = snmpdis.discoveryMObject(ip,environment);
				if (re == DiscoveryConstants.AVAILABLE)
				{
					snmpob.setSnmpTable("FdbTable", snmpdis.getFdbTable()); //Mac Port 表
					mobjectlist.add(snmpob);
				}
				else
					mobjectlist.add(mobject);
			}
			else
				mobjectlist.add(mobject);
			mobject.set("ParentID", this.submap.get("ID"));
		}
		else
		{
			mobjectlist.add(mobject);
			mobject.set("ParentID", submapid);
		}

		return mobject;

	}

	/**
	 * 是否已经查找过这个设备.
	 *
	 * @param IP
	 * @return boolean true 设备已经查找过,false 设备还未查找过.
	 */
	private boolean hasDevice(String IP)
	{
		// Matches the address against every interface IP of every object found so far, unwrapping
		// SnmpMObject entries, so a device reached through any of its addresses counts as known.
		Iterator idevices = this.mobjectlist.iterator();
		while (idevices.hasNext())
		{
			List mobinters = null;
			Object ob = idevices.next();
			if (ob instanceof SnmpMObject)
			{
				mobinters = (List) ( (SnmpMObject) ob).getSnmpMObject().get("Interfaces");
			}
			else
			{
				mobinters = (List) ( (MObject) ob).get("Interfaces");
			}
			Iterator ilist = mobinters.iterator();
			while (ilist.hasNext())
			{
				MObject intermob = (MObject) ilist.next();
				String interip = (String) intermob.get("IP");
				if (IP.equals(interip))
				{
					return true;
				}
			}

		}
		return false;
	}

	public void setTopologyAnalysis(boolean analysis)
	{
		topologyAnalysis = analysis;
	}

	public void run()
	{
		init();
		if (!topologyAnalysis) //手动发现子图
		{
			discoverySubnet(this.startip, this.endip);
			//拓扑构造
			if (!this.mobjectlist.isEmpty())
			{
				LayoutBuilder builder = new LayoutBuilder();
				// The start range's first found device is passed as the starting object, so the
				// layout centres on it when no link has more endpoints.
				mobjectlist  = builder.build(mobjectlist, (MObject)mobjectlist.get(0));
			}
			//广播通知控制台发现
			String dtype = "Service.Discovery.Control";
			String message = "完成手动发现!";
			String data = "Finished";
			NotifyManager.invokeBroadcastNotificaton(dtype, message, data);
			return;
		}

		// The topology run scans the whole subnet of the start device: endip becomes the highest
		// address allowed by its mask.
		this.endip = DiscoveryUtil.getMaxIP(startip,(String)this.startmobject.get("Mask"));

		String type = (String) this.startmobject.get("Type");
		//Device.Router || Device.L3Switch || Device.SnmpDevice
		if (type.startsWith("Device.Router") || type.startsWith("Device.L3Switch") ||
				type.startsWith("Device.SnmpDevice"))
		{
			discoverySubnet(this.startmobject);
		}
		else
		{
			// Non-SNMP start devices are added before the ping walk so hasDevice treats their
			// interface addresses as already found.
			this.mobjectlist.add(this.startmobject);
			discoverySubnet(this.startip, this.endip);
		}
		//拓扑分析
		try
		{
			IPSubnetBuilder builder = new IPSubnetBuilder();
			// A DiscoveryException here is only logged, leaving mobjectlist as discovered and
			// still passing it to the remaining builders.
			this.mobjectlist = builder.build(this.mobjectlist, this.startmobject,this.environment);
		}
		catch (DiscoveryException e)
		{
			logger.info(e.getMessage());
		}

		// Each builder receives the previous builder's output, so their order is the order the
		// factory returns them in.
		Iterator ibuilders = DiscoveryFactory.createTopologyBuilders().iterator();
		while (ibuilders.hasNext())
		{
			TopologyBuilder builder = (TopologyBuilder)ibuilders.next();
			this.mobjectlist = builder.build(this.mobjectlist,this.startmobject);
		}

		try
		{
			MObjectManagerProxy manager = MObjectManagerProxy.getMObjectManagerProxy();
			// The whole list replaces the submap's contents in one call; on DataException the
			// message is logged and no broadcast is sent.
			manager.setMObjects( (Long) this.submap.get("ID"), new Vector(mobjectlist));
			String dtype = "Service.Discovery.Message";
			String message = "完成发现网段层子图" + this.submap.get("Name") + "。";
			logger.info(message);
			Long data = (Long) this.submap.get("ID");
			NotifyManager.invokeBroadcastNotificaton(dtype, message, data);
		}
		catch (DataException e)
		{
			logger.info(e.getMessage());
		}

	}

}
