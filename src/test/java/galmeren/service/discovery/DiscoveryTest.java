package galmeren.service.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import galmeren.TestEnv;
import galmeren.common.MObject;
import galmeren.data.xml.XmlMObjectManager;
import galmeren.protocol.snmp.SnmpAdaptor;
import galmeren.protocol.snmp.SnmpFactory;
import galmeren.protocol.snmp.SnmpGlobal;
import galmeren.system.MComServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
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
		notifications.clear();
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
		throw new AssertionError(name + " not in " + mobs);
	}

	@Test
	public void routeDiscoveryFindsAgentAndSubnets() throws Exception {
		// snmpd（net-snmp 5.9）在开机后的前120秒内不提供ipRouteTable：等到代理提供路由表再开始发现
		SnmpAdaptor adaptor = SnmpFactory.createSnmpAdaptor((byte) 0);
		adaptor.initSnmpAdaptor(TestEnv.AGENT, SnmpGlobal.SNMP_PORT);
		for (int i = 0; i < 150 && !adaptor.snmpGetNext("1.3.6.1.2.1.4.21.1.1").getOid().toString().startsWith("1.3.6.1.2.1.4.21.1.1."); i++)
			TestEnv.sleep(1000);
		adaptor.free();
		notifications.clear();
		TestEnv.invoke(console, "DiscoveryService", "startDiscovery", new Object[0], new String[0]);
		List messages = waitNotifications("Service.Discovery.Message", 3);
		assertEquals(3, messages.size());
		assertEquals(new Long(10001), ((Notification) messages.get(0)).getUserData());

		XmlMObjectManager store = new XmlMObjectManager();
		assertEquals("网络视图", store.getSubmap(new Long(10001)).get("Name"));
		Vector network = store.getMObjects(new Long(10001));
		MObject agent = find(network, "galmeren-agent");
		assertEquals("Device.SnmpDevice.NetSnmp", agent.get("Type"));
		assertEquals(2, ((List) agent.get("Interfaces")).size());
		MObject local = find(network, "Net10.231.0.0");
		MObject second = find(network, "Net10.231.0.8");
		assertEquals("255.255.255.248", second.get("Mask"));
		MObject link = find(network, "galmeren-agent-Net10.231.0.8");
		assertEquals(agent.get("ID"), link.get("StartMObjectID"));
		assertEquals(second.get("ID"), link.get("EndMObjectID"));

		Vector subnet = store.getMObjects((Long) local.get("ID"));
		assertEquals(TestEnv.AGENT, find(subnet, "galmeren-agent").get("IP"));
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

		assertTrue(discoverySubnet("10002;10.231.0.1;10.231.0.1;public;Service.Snmp").isEmpty());

		// 扫描使用discovery的AsynICMP设置（TimeOut=1000，Retry=1），不是缺省的2000毫秒3次
		long start = System.currentTimeMillis();
		assertTrue(discoverySubnet("10002;10.231.0.3;10.231.0.4;public;Service.Icmp").isEmpty());
		assertTrue(System.currentTimeMillis() - start < 4000);

		// 只探测与起始地址同一/24网段的地址
		assertEquals(ips(nodes = discoverySubnet("10002;127.0.0.254;127.0.1.1;public;Service.Icmp")).toString(),
				new ArrayList(java.util.Arrays.asList("127.0.0.254", "127.0.0.255")), ips(nodes));

		assertEquals(Boolean.TRUE, TestEnv.invoke(console, "DiscoveryService", "stopDiscoverySubnet", new Object[0], new String[0]));
		assertEquals(Boolean.FALSE, TestEnv.invoke(console, "DiscoveryService", "stopDiscoverySubnet", new Object[0], new String[0]));
		assertTrue(((List) TestEnv.invoke(console, "DiscoveryService", "lookupDiscoveryNodes", new Object[0], new String[0])).isEmpty());
		assertEquals(new Integer(-1), TestEnv.invoke(console, "DiscoveryService", "discoverySubnet",
				new Object[] { "10002;127.0.0.1;127.0.0.2;public" }, new String[] { "java.lang.String" }));
	}
}
