/*
 * Starts the server once per class and drives it over a JMX console, checking registered services
 * and logins, configuration read and written through conf/system.xml, descriptor-based deployment,
 * the topology store's per-parent files under mdata, and broadcast notifications. The server runs
 * in the same JVM, so tests also read MGlobal and the data files directly. Tests share the server
 * and the console opened at start, and several of them rewrite files that later code reads.
 */
package galmeren.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import galmeren.TestEnv;
import galmeren.common.MGlobal;
import galmeren.common.MObject;
import galmeren.data.xml.XmlMObjectManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 启动的服务器：远程访问、配置、部署、拓扑数据存储和通知
 */
public class ServerTest {

	private static MComServer server;

	private static MBeanServerConnection console;

	@BeforeClass
	public static void startServer() throws Exception {
		TestEnv.prepare();
		server = TestEnv.start();
		console = TestEnv.connect();
	}

	@AfterClass
	public static void stopServer() {
		server.shutDown();
	}

	private static Object invoke(String mcom, String operation, Object[] params, String[] signature) throws Exception {
		return TestEnv.invoke(console, mcom, operation, params, signature);
	}

	@Test
	public void consoleListsEveryServiceAndWrongPasswordIsRefused() throws Exception {
		// Every service must be registered under the Local domain with name=<service>.
		Set names = console.queryNames(new ObjectName("Local:*"), null);
		String[] mcoms = { "MObjectManagerProxy", "DiscoveryService", "TopologyMonitor", "InterfaceMonitor",
				"SnmpTrapMonitor", "SnmpTrapConfig", "MonitorTypeConfig", "AlertNotifyEngin", "EventManager",
				"CollectionEngin", "PerformanceEngin", "LogAnalysisEngin", "SnmpInterface", "SyslogServer",
				"SyslogHandleConfig", "SyslogSearch", "SyslogAudit", "RmiMComProxy", "Configuration", "Deployer",
				"NotifyManager" };
		for (int i = 0; i < mcoms.length; i++) {
			assertTrue(mcoms[i], names.contains(new ObjectName("Local:name=" + mcoms[i])));
		}
		assertEquals(Boolean.TRUE, invoke("TopologyMonitor", "isActive", new Object[0], new String[0]));
		try {
			// A wrong password is refused with a SecurityException.
			TestEnv.connect("galmeren", "wrong");
			fail("wrong password accepted");
		} catch (SecurityException e) {
		}
		// 用户和口令来自conf/password.properties，refreshUser重读
		Files.write(Paths.get("conf/password.properties"), "operator=newpassword\n".getBytes("UTF-8"));
		invoke("RmiMComProxy", "refreshUser", new Object[0], new String[0]);
		assertTrue(TestEnv.connect("operator", "newpassword").isRegistered(new ObjectName("Local:name=Deployer")));
		try {
			TestEnv.connect();
			fail("removed user accepted");
		} catch (SecurityException e) {
		}
	}

	@Test
	public void configurationIsReadAndWrittenBack() throws Exception {
		// Discovery settings come back as a Hashtable with nested property lists; setDiscoveryConf
		// writes system.xml and also updates MGlobal in this JVM.
		Hashtable discovery = (Hashtable) invoke("Configuration", "getDiscoveryConf", new Object[0], new String[0]);
		assertEquals("127.0.0.1", discovery.get("StartIP"));
		assertEquals("AsynICMP", ((Map) ((List) discovery.get("properties")).get(0)).get("Name"));
		discovery.put("StartIP", "127.0.0.9");
		discovery.put("SnmpCommunityGet", "secret");
		invoke("Configuration", "setDiscoveryConf", new Object[] { discovery }, new String[] { "java.util.Hashtable" });
		assertTrue(TestEnv.read("conf/system.xml").contains("StartIP=\"127.0.0.9\""));
		assertEquals("secret", ((Map) MGlobal.get("discovery")).get("SnmpCommunityGet"));

		Hashtable monitor = (Hashtable) invoke("Configuration", "getMonitorConf", new Object[0], new String[0]);
		// Changes a top-level value, the first property's Community and the second protocol's
		// Enable flag, each checked as attribute text in the file.
		monitor.put("PollTime", "7");
		((Map) ((List) monitor.get("properties")).get(0)).put("Community", "traps");
		((Map) ((List) monitor.get("protocols")).get(1)).put("Enable", "false");
		invoke("Configuration", "setMonitorConf", new Object[] { monitor }, new String[] { "java.util.Hashtable" });
		String text = TestEnv.read("conf/system.xml");
		assertTrue(text.contains("PollTime=\"7\""));
		assertTrue(text.contains("Community=\"traps\""));
		assertTrue(text.contains("Name=\"SNMP\" Enable=\"false\""));
		// Rereading the file puts its values into MGlobal.
		new Configuration().readSystemConf();
		assertEquals("7", ((Map) MGlobal.get("monitor")).get("PollTime"));

		// 文件读不出时报告失败，内存中的设置不变
		Files.write(Paths.get("conf/system.xml"), "<galmeren>".getBytes("UTF-8"));
		discovery.put("StartIP", "127.0.0.8");
		assertEquals(Boolean.FALSE, invoke("Configuration", "setDiscoveryConf", new Object[] { discovery }, new String[] { "java.util.Hashtable" }));
		monitor.put("PollTime", "8");
		assertEquals(Boolean.FALSE, invoke("Configuration", "setMonitorConf", new Object[] { monitor }, new String[] { "java.util.Hashtable" }));
		assertEquals(Boolean.FALSE, new Configuration().readSystemConf());
		assertEquals("127.0.0.9", ((Map) MGlobal.get("discovery")).get("StartIP"));
		assertEquals("7", ((Map) MGlobal.get("monitor")).get("PollTime"));
		// text was read after setMonitorConf, so the restored file holds both earlier changes.
		Files.write(Paths.get("conf/system.xml"), text.getBytes("UTF-8"));

		Hashtable types = (Hashtable) invoke("Configuration", "getMObjectType", new Object[] { "devicetype" },
				new String[] { "java.lang.String" });
		// Types are keyed by their full type name, each mapping to its attributes.
		assertEquals("1.3.6.1.4.1.8072", ((Map) types.get("Device.SnmpDevice.NetSnmp")).get("sysObjectID"));

		new File("mobject").mkdirs();
		Files.write(Paths.get("mobject/ext.xml"), ("<mobjects><servertype><mobject Type=\"Server.Web\">"
				+ "<properties><Port>80</Port></properties><modules><module Name=\"http\"><function Name=\"get\"/>"
				+ "</module></modules></mobject></servertype></mobjects>").getBytes("UTF-8"));
		// readExtMObjectConf takes a file name in the mobject folder and adds its types to MGlobal
		// under the element name, here servertype, with properties as plain keys and modules as
		// nested lists and maps.
		invoke("Configuration", "readExtMObjectConf", new Object[] { "ext.xml" }, new String[] { "java.lang.String" });
		Map web = (Map) ((Hashtable) MGlobal.get("servertype")).get("Server.Web");
		assertEquals("80", web.get("Port"));
		assertEquals("get", ((Map) ((List) ((Map) ((List) web.get("modules")).get(0)).get("module")).get(0)).get("Name"));
	}

	@Test
	public void deployerRegistersAndRemovesDescriptorServices() throws Exception {
		// The descriptor names an existing class under a new name, so the new MBean answers
		// isActive like the TopologyMonitor.
		Files.write(Paths.get("extra.xml"), ("<mbeans-descriptors><mbean name=\"ExtraMonitor\" domain=\"Local\" "
				+ "type=\"galmeren.service.monitor.TopologyMonitor\"><operation name=\"isActive\" returnType=\"boolean\" "
				+ "impact=\"ACTION\"/></mbean></mbeans-descriptors>").getBytes("UTF-8"));
		ObjectName extra = new ObjectName("Local:name=ExtraMonitor");
		assertEquals(Boolean.TRUE, invoke("Deployer", "registerMCom", new Object[] { "extra.xml" },
				new String[] { "java.lang.String" }));
		assertEquals(Boolean.TRUE, console.invoke(extra, "isActive", new Object[0], new String[0]));
		assertEquals(Boolean.TRUE, invoke("Deployer", "unregisterMCom", new Object[] { "ExtraMonitor" },
				new String[] { "java.lang.String" }));
		assertFalse(console.isRegistered(extra));
		// A descriptor file that does not exist makes registration return FALSE.
		assertEquals(Boolean.FALSE, invoke("Deployer", "registerMCom", new Object[] { "missing.xml" },
				new String[] { "java.lang.String" }));

		// 没有domain的描述文件部署在Local下，也从Local下去掉
		Files.write(Paths.get("nodomain.xml"), ("<mbeans-descriptors><mbean name=\"NoDomainMonitor\" "
				+ "type=\"galmeren.service.monitor.TopologyMonitor\"/></mbeans-descriptors>").getBytes("UTF-8"));
		ObjectName nodomain = new ObjectName("Local:name=NoDomainMonitor");
		assertEquals(Boolean.TRUE, invoke("Deployer", "registerMCom", new Object[] { "nodomain.xml" },
				new String[] { "java.lang.String" }));
		assertTrue(console.isRegistered(nodomain));
		assertEquals(Boolean.TRUE, invoke("Deployer", "unregisterMCom", new Object[] { "NoDomainMonitor" },
				new String[] { "java.lang.String" }));
		assertFalse(console.isRegistered(nodomain));
	}

	@Test
	public void deployerRecoversFromADescriptorWithAMissingClass() throws Exception {
		Files.write(Paths.get("bad.xml"), ("<mbeans-descriptors><mbean name=\"BadMCom\" domain=\"Local\" "
				+ "type=\"galmeren.service.NoSuchMCom\"/></mbeans-descriptors>").getBytes("UTF-8"));
		String[] sig = { "java.lang.String" };
		// Registration of a class that cannot be found returns FALSE, yet unregistering that name
		// reports TRUE and a known descriptor still deploys afterwards.
		assertEquals(Boolean.FALSE, invoke("Deployer", "registerMCom", new Object[] { "bad.xml" }, sig));
		assertEquals(Boolean.TRUE, invoke("Deployer", "unregisterMCom", new Object[] { "BadMCom" }, sig));
		assertEquals(Boolean.TRUE, invoke("Deployer", "registerMCom", new Object[] { "mservice/1data/data.xml" }, sig));
	}

	private static MObject device(String name, String ip, String interip) {
		// A device has one interface with its own IP, so it can also be found by that interface
		// address.
		MObject device = new MObject();
		device.set("Category", "Device");
		device.set("Name", name);
		device.set("IP", ip);
		device.set("Status", new Integer(1));
		MObject inter = new MObject();
		inter.set("Category", "Interface");
		inter.set("IP", interip);
		Vector inters = new Vector();
		inters.add(inter);
		device.set("Interfaces", inters);
		return device;
	}

	private static MObject submap(String name) {
		MObject submap = new MObject();
		submap.set("Category", "Submap");
		submap.set("Name", name);
		submap.set("Status", new Integer(1));
		return submap;
	}

	@Test
	public void topologyStoreKeepsFilesInStep() throws Exception {
		String[] longtype = { "java.lang.Long" };
		// The root, ID 100, holds two objects, and children of each parent are kept in
		// mdata/mob<parent id>.xml.
		Vector root = (Vector) invoke("MObjectManagerProxy", "getMObjects", new Object[] { new Long(100) }, longtype);
		assertEquals(2, root.size());
		assertTrue(TestEnv.read("mdata/mob100.xml").contains("ID_Long=\"10002\""));

		MObject router = device("router", "10.231.0.2", "10.231.0.9");
		MObject net = submap("net");
		MObject lower = submap("lower");
		// The test relies on IDs existing as soon as the objects are built, since they serve as
		// parent IDs below.
		Long netid = (Long) net.get("ID");
		Long lowerid = (Long) lower.get("ID");
		// Builds three levels: 10001 holds router and net, net holds lower, and lower holds host.
		invoke("MObjectManagerProxy", "setMObjects", new Object[] { new Long(10001), new Vector(java.util.Arrays.asList(router, net)) },
				new String[] { "java.lang.Long", "java.util.Vector" });
		invoke("MObjectManagerProxy", "setMObjects", new Object[] { netid, new Vector(Collections.singletonList(lower)) },
				new String[] { "java.lang.Long", "java.util.Vector" });
		invoke("MObjectManagerProxy", "setMObjects", new Object[] { lowerid, new Vector(Collections.singletonList(device("host", "10.231.0.3", "10.231.0.3"))) },
				new String[] { "java.lang.Long", "java.util.Vector" });
		// Attributes are written with a type suffix, as in IP_String.
		assertTrue(TestEnv.read("mdata/mob10001.xml").contains("IP_String=\"10.231.0.9\""));

		String[] stringtype = { "java.lang.String" };
		// Lookup works by name regardless of case, by device IP and by interface IP; an unknown
		// key returns an object with ID -1 rather than failing.
		assertEquals(router.get("ID"), ((MObject) invoke("MObjectManagerProxy", "getMObject", new Object[] { "ROUTER" }, stringtype)).get("ID"));
		assertEquals(router.get("ID"), ((MObject) invoke("MObjectManagerProxy", "getMObject", new Object[] { "10.231.0.2" }, stringtype)).get("ID"));
		assertEquals(router.get("ID"), ((MObject) invoke("MObjectManagerProxy", "getMObject", new Object[] { "10.231.0.9" }, stringtype)).get("ID"));
		assertEquals(new Long(-1), ((MObject) invoke("MObjectManagerProxy", "getMObject", new Object[] { "10.231.0.4" }, stringtype)).get("ID"));
		assertEquals("lower", ((MObject) invoke("MObjectManagerProxy", "getSubmap", new Object[] { lowerid }, longtype)).get("Name"));
		// Router and host are the only devices.
		assertEquals(2, ((Vector) invoke("MObjectManagerProxy", "getAllDeviceMObjects", new Object[0], new String[0])).size());
		Vector submaps = (Vector) invoke("MObjectManagerProxy", "getSubmaps", new Object[] { new Long(10001) }, longtype);
		assertEquals("lower", ((MObject) ((List) ((MObject) submaps.get(0)).get("Children")).get(0)).get("Name"));

		router.set("Status", new Integer(0));
		// Updating an object rewrites its parent's file with the new status.
		invoke("MObjectManagerProxy", "updateMObject", new Object[] { router }, new String[] { "galmeren.common.MObject" });
		assertTrue(TestEnv.read("mdata/mob10001.xml").contains("Status_Integer=\"0\""));

		// A fresh manager reads only the files, so this shows the nested host and the updated
		// status were persisted.
		XmlMObjectManager restarted = new XmlMObjectManager();
		assertEquals("10.231.0.3", restarted.getMObject("host").get("IP"));
		assertEquals(new Integer(0), restarted.getMObject("router").get("Status"));

		// Replacing 10001's contents without net removes net's subtree, including both child files
		// and the host lookup.
		invoke("MObjectManagerProxy", "setMObjects", new Object[] { new Long(10001), new Vector(Collections.singletonList(router)) },
				new String[] { "java.lang.Long", "java.util.Vector" });
		assertFalse(new File("mdata/mob" + netid + ".xml").exists());
		assertFalse(new File("mdata/mob" + lowerid + ".xml").exists());
		assertEquals(new Long(-1), ((MObject) invoke("MObjectManagerProxy", "getMObject", new Object[] { "host" }, stringtype)).get("ID"));
	}

	@Test
	public void subscribedConsoleReceivesBroadcast() throws Exception {
		// Notifications arrive on another thread, hence the synchronized list.
		final List received = Collections.synchronizedList(new ArrayList());
		TestEnv.subscribe(console, received);
		NotifyManager.invokeBroadcastNotificaton("Service.Test", "测试通知", new Long(42));
		// Polls for up to 100 times 100 ms, about ten seconds.
		for (int i = 0; i < 100 && received.isEmpty(); i++)
			TestEnv.sleep(100);
		assertEquals(1, received.size());
		Notification notification = (Notification) received.get(0);
		assertEquals("Service.Test", notification.getType());
		assertEquals("测试通知", notification.getMessage());
		assertEquals(new Long(42), notification.getUserData());
	}
}
