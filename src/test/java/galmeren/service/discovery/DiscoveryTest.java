/*
 * Drives network discovery through the server's DiscoveryService over JMX and checks the maps it
 * produces. Route discovery starts from the live agent. Manual subnet scans are given as
 * semicolon-separated command strings. Without the server, the device-type probe, the switch link
 * builder and the layout are tested directly. Progress arrives as notifications, which are
 * collected into one shared list and filtered by type. A manual scan ends with a
 * Service.Discovery.Control notification carrying Finished. The first tests depend on the agent
 * and the hosts on its subnets answering.
 */
package galmeren.service.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import galmeren.TestEnv;
import galmeren.common.MGlobal;
import galmeren.common.MObject;
import galmeren.data.xml.XmlMObjectManager;
import galmeren.protocol.snmp.SnmpAdaptor;
import galmeren.protocol.snmp.SnmpFactory;
import galmeren.protocol.snmp.SnmpGlobal;
import galmeren.system.MComServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.management.MBeanServerConnection;
import javax.management.Notification;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 路由发现和手动子网发现，对测试网络中的snmpd
 */
public class DiscoveryTest {

	private static MComServer server;

	private static MBeanServerConnection console;

	private static final List notifications = Collections.synchronizedList(new ArrayList());

	@BeforeClass
	public static void startServer() throws Exception {
		TestEnv.prepare();
		// Route discovery starts from StartIP in system.xml, so that value is pointed at the agent
		// before the server reads the file.
		TestEnv.replace("conf/system.xml", "StartIP=\"127.0.0.1\"", "StartIP=\"" + TestEnv.AGENT + "\"");
		server = TestEnv.start();
		console = TestEnv.connect();
		TestEnv.subscribe(console, notifications);
	}

	@AfterClass
	public static void stopServer() {
		server.shutDown();
	}

	private static List waitNotifications(String type, int count) {
		// Polls up to 600 times at 100 ms, about a minute. On time-out it returns an empty list,
		// so the caller's get(0) or size assert fails.
		for (int i = 0; i < 600; i++) {
			List found = new ArrayList();
			synchronized (notifications) {
				for (Iterator it = notifications.iterator(); it.hasNext();) {
					Notification notification = (Notification) it.next();
					if (notification.getType().equals(type))
						found.add(notification);
				}
			}
			if (found.size() >= count)
				return found;
			TestEnv.sleep(100);
		}
		return new ArrayList();
	}

	private static List discoverySubnet(String command) throws Exception {
		// The list is cleared before the call so the Finished notification of an earlier scan is
		// not taken for this one.
		notifications.clear();
		// The command, as used in these tests, is map ID;start IP;end IP;community;comma-separated
		// probe services. A return of 1 means the scan was accepted; the nodes are read only after
		// Finished arrives.
		assertEquals(new Integer(1), TestEnv.invoke(console, "DiscoveryService", "discoverySubnet",
				new Object[] { command }, new String[] { "java.lang.String" }));
		Notification finished = (Notification) waitNotifications("Service.Discovery.Control", 1).get(0);
		assertEquals("Finished", finished.getUserData());
		return (List) TestEnv.invoke(console, "DiscoveryService", "lookupDiscoveryNodes", new Object[0], new String[0]);
	}

	private static List ips(List nodes) {
		List ips = new ArrayList();
		for (Iterator it = nodes.iterator(); it.hasNext();)
			ips.add(((MObject) it.next()).get("IP"));
		return ips;
	}

	private static MObject find(List mobs, String name) {
		for (Iterator it = mobs.iterator(); it.hasNext();) {
			MObject mob = (MObject) it.next();
			if (name.equals(mob.get("Name")))
				return mob;
		}
		// Fails the test and lists the candidates when no MObject has the name.
		throw new AssertionError(name + " not in " + mobs);
	}

	@Test
	public void routeDiscoveryFindsAgentAndSubnets() throws Exception {
		// snmpd（net-snmp 5.9）在开机后的前120秒内不提供ipRouteTable：等到代理提供路由表再开始发现
		SnmpAdaptor adaptor = SnmpFactory.createSnmpAdaptor((byte) 0);
		adaptor.initSnmpAdaptor(TestEnv.AGENT, SnmpGlobal.SNMP_PORT);
		// getNext on the column prefix returns an OID inside the column only once the table has
		// rows. The 150 one-second polls cover the 120-second gap.
		for (int i = 0; i < 150 && !adaptor.snmpGetNext("1.3.6.1.2.1.4.21.1.1").getOid().toString().startsWith("1.3.6.1.2.1.4.21.1.1."); i++)
			TestEnv.sleep(1000);
		adaptor.free();
		notifications.clear();
		TestEnv.invoke(console, "DiscoveryService", "startDiscovery", new Object[0], new String[0]);
		// Three Service.Discovery.Message notifications are expected; the first carries the ID of
		// the network view map, 10001.
		List messages = waitNotifications("Service.Discovery.Message", 3);
		assertEquals(3, messages.size());
		assertEquals(new Long(10001), ((Notification) messages.get(0)).getUserData());

		// Reads back the maps that discovery stored, through a new XmlMObjectManager.
		XmlMObjectManager store = new XmlMObjectManager();
		assertEquals("网络视图", store.getSubmap(new Long(10001)).get("Name"));
		Vector network = store.getMObjects(new Long(10001));
		MObject agent = find(network, "galmeren-agent");
		assertEquals("Device.SnmpDevice.NetSnmp", agent.get("Type"));
		assertEquals(2, ((List) agent.get("Interfaces")).size());
		// Subnets are named Net followed by their network address. A link is named after its two
		// ends joined by a hyphen.
		MObject local = find(network, "Net10.231.0.0");
		MObject second = find(network, "Net10.231.0.8");
		assertEquals("255.255.255.248", second.get("Mask"));
		MObject link = find(network, "galmeren-agent-Net10.231.0.8");
		// The link refers to its ends by their IDs, with the agent as start and the subnet as end.
		assertEquals(agent.get("ID"), link.get("StartMObjectID"));
		assertEquals(second.get("ID"), link.get("EndMObjectID"));

		Vector subnet = store.getMObjects((Long) local.get("ID"));
		assertEquals(TestEnv.AGENT, find(subnet, "galmeren-agent").get("IP"));
		// Inside the local subnet, the hosts found behind the agent sit in a nested map named Net
		// plus the agent's IP.
		MObject hosts = find(subnet, "Net" + TestEnv.AGENT);
		MObject host = (MObject) store.getMObjects((Long) hosts.get("ID")).get(0);
		assertEquals("10.231.0.1", host.get("IP"));
		assertEquals("Device.IPDevice.General", host.get("Type"));
		assertFalse("00:00:00:00:00:00".equals(host.get("MAC")));
		assertEquals(new Integer(20), host.get("XPos"));
		assertEquals("10.231.0.9", find(store.getMObjects((Long) second.get("ID")), "galmeren-agent").get("IP"));
	}

	@Test
	public void manualDiscoveryUsesListedProbesAndAnsweringHosts() throws Exception {
		// Scans from the first to the second address with both probes into map 10002. Two nodes
		// come back: a plain IP host first, then the SNMP agent.
		List nodes = discoverySubnet("10002;10.231.0.1;10.231.0.9;public;Service.Snmp,Service.Icmp");
		assertEquals(ips(nodes).toString(), 2, nodes.size());
		MObject host = (MObject) nodes.get(0);
		assertEquals("Device.IPDevice.General", host.get("Type"));
		assertEquals(new Long(10002), host.get("ParentID"));
		MObject agent = (MObject) nodes.get(1);
		assertEquals("Device.SnmpDevice.NetSnmp", agent.get("Type"));
		assertEquals(new Integer(120), agent.get("XPos"));

		// 只用ICMP：代理的第二个地址不再属于已发现的SNMP设备，应答的10.231.0.9排在未应答地址之前被探测
		nodes = discoverySubnet("10002;10.231.0.1;10.231.0.9;public;Service.Icmp");
		assertEquals(ips(nodes).toString(), 3, nodes.size());
		assertEquals("10.231.0.9", ((MObject) nodes.get(2)).get("IP"));
		assertEquals("Device.IPDevice.General", ((MObject) nodes.get(1)).get("Type"));

		// That single address was found above only as a plain IP device, so a scan with the SNMP
		// probe alone returns nothing.
		assertTrue(discoverySubnet("10002;10.231.0.1;10.231.0.1;public;Service.Snmp").isEmpty());

		// 扫描使用discovery的AsynICMP设置（TimeOut=1000，Retry=1），不是缺省的2000毫秒3次
		long start = System.currentTimeMillis();
		assertTrue(discoverySubnet("10002;10.231.0.3;10.231.0.4;public;Service.Icmp").isEmpty());
		// The 4-second bound proves the discovery settings are used: at the default of 2000 ms
		// times 3 tries, even one silent address would take 6 seconds.
		assertTrue(System.currentTimeMillis() - start < 4000);

		// 只探测与起始地址同一/24网段的地址
		assertEquals(ips(nodes = discoverySubnet("10002;127.0.0.254;127.0.1.1;public;Service.Icmp")).toString(),
				new ArrayList(java.util.Arrays.asList("127.0.0.254", "127.0.0.255")), ips(nodes));

		// A first stop returns true and a second returns false; afterwards the node list is empty.
		assertEquals(Boolean.TRUE, TestEnv.invoke(console, "DiscoveryService", "stopDiscoverySubnet", new Object[0], new String[0]));
		assertEquals(Boolean.FALSE, TestEnv.invoke(console, "DiscoveryService", "stopDiscoverySubnet", new Object[0], new String[0]));
		assertTrue(((List) TestEnv.invoke(console, "DiscoveryService", "lookupDiscoveryNodes", new Object[0], new String[0])).isEmpty());
		// A command without the probe list is rejected with -1.
		assertEquals(new Integer(-1), TestEnv.invoke(console, "DiscoveryService", "discoverySubnet",
				new Object[] { "10002;127.0.0.1;127.0.0.2;public" }, new String[] { "java.lang.String" }));

		// 停止的发现不再探测余下的地址，很快结束
		notifications.clear();
		// A scan of the whole range with both probes is stopped after 3 seconds. Its Finished
		// notification must arrive within 20 seconds of the stop.
		TestEnv.invoke(console, "DiscoveryService", "discoverySubnet", new Object[] { "10002;127.0.0.1;127.0.0.254;public;Service.Snmp,Service.Icmp" },
				new String[] { "java.lang.String" });
		TestEnv.sleep(3000);
		assertEquals(Boolean.TRUE, TestEnv.invoke(console, "DiscoveryService", "stopDiscoverySubnet", new Object[0], new String[0]));
		start = System.currentTimeMillis();
		assertEquals(1, waitNotifications("Service.Discovery.Control", 1).size());
		assertTrue(System.currentTimeMillis() - start < 20000);
	}

	@Test
	public void privateValueOfTheDeviceTypeIgnoresCase() throws Exception {
		// MGlobal's devicetype map is shared across the JVM. It is reduced to one Linux type for
		// this probe and restored in finally for later tests.
		Map types = (Map) MGlobal.get("devicetype");
		Map saved = new HashMap(types);
		Map linux = new HashMap();
		linux.put("Type", "Device.SnmpDevice.Linux");
		// The probe picks this type only if the agent's value at privateOid matches Linux.
		linux.put("privateOid", "1.3.6.1.2.1.1.1.0");
		linux.put("privateValue", "Linux");
		types.clear();
		types.put("Device.SnmpDevice.Linux", linux);
		try {
			SnmpMObjectProbe probe = new SnmpMObjectProbe();
			Map environment = new HashMap();
			environment.put(SnmpGlobal.SNMP_COMMUNITY_GET, "public");
			// The probe's environment map needs only the get community.
			assertEquals(DiscoveryConstants.AVAILABLE, probe.discovery(TestEnv.AGENT, environment));
			assertEquals("Device.SnmpDevice.Linux", probe.getMObject().get("Type"));
		} finally {
			types.clear();
			types.putAll(saved);
		}
	}

	/**
	 * Wraps a device MObject in an SnmpMObject that carries one SNMP table, so link building runs
	 * without an agent. ParentID points at map 10001.
	 */
	private static SnmpMObject snmpDevice(String name, String mac, Map table, String tablename) {
		MObject device = new MObject();
		device.set("Category", "Device");
		device.set("Name", name);
		device.set("MAC", mac);
		device.set("ParentID", new Long(10001));
		SnmpMObject snmpob = new SnmpMObject();
		snmpob.setSnmpMObject(device);
		snmpob.setSnmpTable(tablename, table);
		return snmpob;
	}

	/** 交换机的转发表：端口 -> 此端口看到的MAC */
	private static Map fdb(int[] ports, String[][] macs) {
		Map table = new HashMap();
		for (int i = 0; i < ports.length; i++) {
			ArrayList entries = new ArrayList();
			for (int j = 0; j < macs[i].length; j++) {
				FdbEntry entry = new FdbEntry();
				// Each entry holds a port and one MAC seen on it. Entries are grouped in one list
				// per port, keyed by the port number as an Integer.
				entry.ifIndex = ports[i];
				entry.macAddress = macs[i][j];
				entries.add(entry);
			}
			table.put(new Integer(ports[i]), entries);
		}
		return table;
	}

	private static MObject link(List mobs, MObject start, MObject end) {
		for (Iterator it = mobs.iterator(); it.hasNext();) {
			MObject mob = (MObject) it.next();
			if ("Link".equals(mob.get("Category")) && start.get("ID").equals(mob.get("StartMObjectID"))
					&& end.get("ID").equals(mob.get("EndMObjectID")))
				return mob;
		}
		throw new AssertionError("no link " + start.get("Name") + "-" + end.get("Name"));
	}

	@Test
	public void switchChainIsLinkedLevelByLevel() throws Exception {
		// 路由器（接口3的MAC为r）—交换机upper（端口1看到路由器，端口2看到lower）—交换机lower（端口5看到upper和路由器）
		InterfaceEntry routerport = new InterfaceEntry();
		routerport.ifIndex = 3;
		routerport.macAddress = "r";
		Map interfaces = new HashMap();
		interfaces.put(new Integer(3), routerport);
		SnmpMObject router = snmpDevice("router", "r", interfaces, "InterfaceTable");
		SnmpMObject upper = snmpDevice("upper", "u", fdb(new int[] { 1, 2 }, new String[][] { { "r" }, { "l" } }), "FdbTable");
		SnmpMObject lower = snmpDevice("lower", "l", fdb(new int[] { 5 }, new String[][] { { "u", "r" } }), "FdbTable");
		// The devices are listed in the reverse of the chain's order, and the router's device is
		// passed as the start.
		List mobs = new IPSubnetBuilder().build(new ArrayList(java.util.Arrays.asList(lower, upper, router)), router.getSnmpMObject(),
				new HashMap());
		MObject uplink = link(mobs, router.getSnmpMObject(), upper.getSnmpMObject());
		// The router's interface 3 holds MAC r, and upper sees r on port 1, which gives the link
		// from router port 3 to upper port 1.
		assertEquals(new Integer(3), uplink.get("StartPort"));
		assertEquals(new Integer(1), uplink.get("EndPort"));
		MObject downlink = link(mobs, upper.getSnmpMObject(), lower.getSnmpMObject());
		// upper sees l on port 2 and lower sees u on port 5, which gives upper port 2 to lower
		// port 5. lower's port 5 also sees r, yet its link goes to upper.
		assertEquals(new Integer(2), downlink.get("StartPort"));
		assertEquals(new Integer(5), downlink.get("EndPort"));
	}

	@Test
	public void layoutShiftsEveryNodeOntoTheScreen() {
		// 中心设备连8个设备，最后一个再连6个设备，它们的位置超出屏幕上边
		List mobs = new ArrayList();
		MObject center = new MObject();
		center.set("Category", "Device");
		mobs.add(center);
		MObject last = null;
		for (int i = 0; i < 8; i++) {
			last = new MObject();
			last.set("Category", "Device");
			mobs.add(last);
			// Each link carries both the end IDs and the end MObjects, as layoutLink sets them.
			mobs.add(layoutLink(center, last));
		}
		for (int i = 0; i < 6; i++) {
			MObject leaf = new MObject();
			leaf.set("Category", "Device");
			mobs.add(leaf);
			mobs.add(layoutLink(last, leaf));
		}
		new LayoutBuilder().build(mobs, center);
		// Only devices are checked. The smallest YPos must be exactly 20, so nodes that would lie
		// above the top edge end up at that margin.
		int miny = Integer.MAX_VALUE;
		for (Iterator it = mobs.iterator(); it.hasNext();) {
			MObject mob = (MObject) it.next();
			if ("Device".equals(mob.get("Category")))
				miny = Math.min(miny, ((Integer) mob.get("YPos")).intValue());
		}
		assertEquals(20, miny);
	}

	/**
	 * Builds a Link MObject in the form the layout reads: the IDs of both ends and the end
	 * MObjects themselves.
	 */
	private static MObject layoutLink(MObject start, MObject end) {
		MObject link = new MObject();
		link.set("Category", "Link");
		link.set("StartMObjectID", start.get("ID"));
		link.set("EndMObjectID", end.get("ID"));
		link.set("StartMObject", start);
		link.set("EndMObject", end);
		return link;
	}
}
