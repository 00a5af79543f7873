/*
 * Drives a running server over JMX to check topology status polling, SNMP value polling and the
 * interface monitor against a test SNMP agent. Each status test stores device objects through the
 * MObjectManagerProxy, deploys a monitor from a generated descriptor, then polls the shared
 * notifications list for "Service.Monitor.Event" notifications whose message is "MObjectStatus".
 * That list is handed to TestEnv.subscribe once, when the class starts, and is read under its own
 * lock. Events are picked out by source IP or by the device name in their message, and the first
 * test also checks the XML object store and the saved event log.
 */
package galmeren.service.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import galmeren.TestEnv;
import galmeren.common.MConstants;
import galmeren.common.MEvent;
import galmeren.common.MObject;
import galmeren.data.xml.XmlMObjectManager;
import galmeren.system.MComServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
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
 * 状态监控（部署的TopologyMonitor）和接口监控，对测试网络中的snmpd
 */
public class MonitorTest {

	private static MComServer server;

	private static MBeanServerConnection console;

	/**
	 * Shared by every test of the class. Because it is a synchronized list, iterating it needs a
	 * lock on the list itself, which statuses() takes.
	 */
	private static final List notifications = Collections.synchronizedList(new ArrayList());

	/** 收到的"MObjectStatus"通知中的事件 */
	private static List statuses() {
		List statuses = new ArrayList();
		// Copies the matching user data out while holding the lock, so callers can walk the
		// returned list while notifications keep arriving.
		synchronized (notifications) {
			for (Iterator it = notifications.iterator(); it.hasNext();) {
				Notification notification = (Notification) it.next();
				if ("Service.Monitor.Event".equals(notification.getType()) && "MObjectStatus".equals(notification.getMessage()))
					statuses.add(notification.getUserData());
			}
		}
		return statuses;
	}

	@BeforeClass
	public static void startServer() throws Exception {
		TestEnv.prepare();
		// Done before TestEnv.start, so the configuration the server starts with already holds the
		// agent address in StartIP instead of 127.0.0.1.
		TestEnv.replace("conf/system.xml", "StartIP=\"127.0.0.1\"", "StartIP=\"" + TestEnv.AGENT + "\"");
		server = TestEnv.start();
		console = TestEnv.connect();
		TestEnv.subscribe(console, notifications);
	}

	@AfterClass
	public static void stopServer() {
		server.shutDown();
	}

	private static MObject device(String name, String ip, String[] interips, int status) {
		MObject device = new MObject();
		device.set("Category", "Device");
		device.set("Name", name);
		device.set("IP", ip);
		device.set("Mask", "255.255.255.248");
		device.set("Status", new Integer(status));
		device.set("SnmpCommunityGet", "public");
		Vector inters = new Vector();
		for (int i = 0; i < interips.length; i++) {
			MObject inter = new MObject();
			inter.set("Category", "Interface");
			inter.set("IP", interips[i]);
			inter.set("Mask", "255.255.255.248");
			inters.add(inter);
		}
		device.set("Interfaces", inters);
		return device;
	}

	private static MObject link(MObject start, MObject end) {
		MObject link = new MObject();
		link.set("Category", "Link");
		// Copies the "ID" values the two objects hold at the moment link is called.
		link.set("StartMObjectID", start.get("ID"));
		link.set("EndMObjectID", end.get("ID"));
		return link;
	}

	private static void setMObjects(long submap, List mobs) throws Exception {
		// The signature array has to name the remote operation's parameter types exactly, so the
		// list is wrapped in a Vector and the submap id in a Long to match it.
		TestEnv.invoke(console, "MObjectManagerProxy", "setMObjects", new Object[] { new Long(submap), new Vector(mobs) },
				new String[] { "java.lang.Long", "java.util.Vector" });
	}

	/**
	 * 部署一个新的状态监控服务，它启动时立即检测一次
	 */
	private static void deployMonitor(String name) throws Exception {
		// Writes the descriptor into the working directory under the service name. For example,
		// "StatusMonitor" gives StatusMonitor.xml with an mbean of type TopologyMonitor in domain
		// Local.
		Files.write(Paths.get(name + ".xml"), ("<mbeans-descriptors><mbean name=\"" + name + "\" domain=\"Local\" "
				+ "type=\"galmeren.service.monitor.TopologyMonitor\"/></mbeans-descriptors>").getBytes("UTF-8"));
		// The Deployer returns Boolean.TRUE when registration succeeds, and anything else fails
		// the test here.
		assertEquals(Boolean.TRUE, TestEnv.invoke(console, "Deployer", "registerMCom", new Object[] { name + ".xml" },
				new String[] { "java.lang.String" }));
	}

	/**
	 * Looks for the count-th status event (counting from 1) from ip. It rescans the whole list
	 * every 100 ms for up to 300 rounds, about 30 seconds, and returns null if too few have
	 * arrived by then.
	 */
	private static MEvent status(String ip, int count) {
		for (int i = 0; i < 300; i++) {
			List found = new ArrayList();
			for (Iterator it = statuses().iterator(); it.hasNext();) {
				MEvent event = (MEvent) it.next();
				if (ip.equals(event.getSourceIP()))
					found.add(event);
			}
			if (found.size() >= count)
				return (MEvent) found.get(count - 1);
			TestEnv.sleep(100);
		}
		return null;
	}

	@Test
	public void smartPollingSavesAndNotifiesStatusChanges() throws Exception {
		TestEnv.invoke(console, "MObjectManagerProxy", "getMObjects", new Object[] { new Long(100) }, new String[] { "java.lang.Long" });
		MObject agent = device("agent", TestEnv.AGENT, new String[] { TestEnv.AGENT, "10.231.0.9" }, 0);
		MObject net = new MObject();
		net.set("Category", "Submap");
		net.set("Name", "Net10.231.0.0");
		net.set("IP", "10.231.0.0");
		net.set("Mask", "255.255.255.248");
		net.set("Status", new Integer(1));
		// 开始设备agent—hop—far的设备链：沿链逐个检测
		MObject hop = device("hop", "10.231.0.1", new String[] { "10.231.0.1" }, 0);
		MObject far = device("far", "10.231.0.4", new String[] { "10.231.0.4" }, 1);
		// Submap 10001 gets agent, hop and far, linked as a chain agent–hop–far, plus the Submap
		// object net linked to agent. net.get("ID") on the next line depends on this call having
		// run first.
		setMObjects(10001, Arrays.asList(agent, net, link(agent, net), hop, link(agent, hop), far, link(hop, far)));
		setMObjects(((Long) net.get("ID")).longValue(), Arrays.asList(device("silent", "10.231.0.5", new String[] { "10.231.0.5" }, 1),
				device("partial", "127.0.0.1", new String[] { "127.0.0.1", "10.231.0.6" }, 1)));

		// The deployed monitor checks once as soon as it starts, so the events awaited below come
		// from that first pass.
		deployMonitor("StatusMonitor");
		MEvent up = status(TestEnv.AGENT, 1);
		assertEquals(4, up.getSeverity());
		assertEquals("状态", up.getType());
		// Expected message for a device that does not answer: name, IP, the status text and
		// Code=0, joined by commas.
		MEvent down = status("10.231.0.5", 1);
		assertEquals(1, down.getSeverity());
		assertEquals("名称=silent,IP=10.231.0.5,状态=不响应,Code=0", down.getMessage());
		MEvent partial = status("127.0.0.1", 1);
		assertEquals(2, partial.getSeverity());
		assertTrue(partial.getMessage().indexOf("IP=10.231.0.6") > 0);
		assertEquals(4, status("10.231.0.1", 1).getSeverity());
		assertEquals(1, status("10.231.0.4", 1).getSeverity());

		// Reads the stored objects back by name, to show the monitor saved the new statuses as
		// well as sending notifications.
		XmlMObjectManager store = new XmlMObjectManager();
		assertEquals(new Integer(1), store.getMObject("agent").get("Status"));
		assertEquals(new Integer(0), store.getMObject("silent").get("Status"));
		assertEquals(new Integer(6), store.getMObject("partial").get("Status"));
		// Asks the event log for type "状态" events from silent, with 1 as the third argument, and
		// expects exactly one.
		assertEquals(1, TestEnv.events(console, "10.231.0.5", 1, "状态").size());
	}

	@Test
	public void snmpPollingComparesMonitorValues() throws Exception {
		// Reads the monitor configuration as a Hashtable, changes it and writes it back with
		// setMonitorConf before the monitor is deployed.
		Hashtable conf = (Hashtable) TestEnv.invoke(console, "Configuration", "getMonitorConf", new Object[0], new String[0]);
		// PollType "all" is set, and the Enable flag of the first entry of the "protocols" list is
		// turned off.
		conf.put("PollType", "all");
		((Map) ((List) conf.get("protocols")).get(0)).put("Enable", "false");
		TestEnv.invoke(console, "Configuration", "setMonitorConf", new Object[] { conf }, new String[] { "java.util.Hashtable" });

		MObject equal = device("equal", "10.231.0.9", new String[] { "10.231.0.9" }, 0);
		equal.set("MonitorOid", "1.3.6.1.2.1.1.5.0");
		equal.set("MonitorValue", "galmeren-agent");
		MObject differs = device("differs", "10.231.0.9", new String[0], 1);
		differs.set("MonitorOid", "1.3.6.1.2.1.1.5.0");
		differs.set("MonitorValue", "other-agent");
		MObject below = device("below", "10.231.0.9", new String[0], 0);
		below.set("MonitorOid", "1.3.6.1.2.1.2.1.0");
		below.set("UpMonitorValue", "100");
		MObject notabove = device("notabove", "10.231.0.9", new String[0], 1);
		notabove.set("MonitorOid", "1.3.6.1.2.1.2.1.0");
		notabove.set("DownMonitorValue", "100");
		// This device points at the real agent but uses a read community the agent does not
		// accept.
		MObject nocommunity = device("nocommunity", TestEnv.AGENT, new String[0], 1);
		nocommunity.set("SnmpCommunityGet", "wrong");
		setMObjects(10002, Arrays.asList(equal, differs, below, notabove, nocommunity));

		// Clears the notifications collected so far, so only events from this monitor are scanned.
		notifications.clear();
		deployMonitor("SnmpStatusMonitor");
		Map changed = new HashMap();
		// Stops after 30 seconds or once all five names have been seen. A later event for the same
		// name overwrites the severity stored earlier.
		for (int i = 0; i < 300 && changed.size() < 5; i++) {
			TestEnv.sleep(100);
			for (Iterator it = statuses().iterator(); it.hasNext();) {
				MEvent event = (MEvent) it.next();
				String name = event.getMessage().substring(3, event.getMessage().indexOf(','));
				if (Arrays.asList("equal", "differs", "below", "notabove", "nocommunity").contains(name))
					changed.put(name, new Integer(event.getSeverity()));
			}
		}
		// The five results are equal 4, differs 1, below 4, notabove 1 and nocommunity 1.
		assertEquals(new Integer(4), changed.get("equal"));
		assertEquals(new Integer(1), changed.get("differs"));
		assertEquals(new Integer(4), changed.get("below"));
		assertEquals(new Integer(1), changed.get("notabove"));
		assertEquals(new Integer(1), changed.get("nocommunity"));
	}

	@Test
	public void interfaceMonitorReadsAndSetsAgentInterfaces() throws Exception {
		// Host settings are passed as a map; the reads here use only the read community "public".
		Map get = new HashMap();
		get.put("SnmpCommunityGet", "public");
		String[] hostmap = { "java.lang.String", "java.util.Map" };
		// Each row is a String[] whose first column is the interface index; the agent is expected
		// to report four rows.
		List rows = (List) TestEnv.invoke(console, "InterfaceMonitor", "getOperaStatus", new Object[] { TestEnv.AGENT, get }, hostmap);
		assertEquals(4, rows.size());
		String[] up = null;
		for (Iterator it = rows.iterator(); it.hasNext();) {
			String[] row = (String[]) it.next();
			// Keeps the last row whose second and third columns are "6" and "1", and its index is
			// used for every later call.
			if (row[1].equals("6") && row[2].equals("1"))
				up = row;
		}
		Long index = new Long(up[0]);
		Map data = (Map) TestEnv.invoke(console, "InterfaceMonitor", "getInterfaceData", new Object[] { TestEnv.AGENT, get, index },
				new String[] { "java.lang.String", "java.util.Map", "java.lang.Long" });
		// The interface data map has 20 entries keyed by Integer: key 1 holds the index, and key 2
		// is expected to start with "gmr".
		assertEquals(20, data.size());
		assertEquals(up[0], data.get(new Integer(1)));
		assertTrue(((String) data.get(new Integer(2))).startsWith("gmr"));
		assertTrue(((String) TestEnv.invoke(console, "InterfaceMonitor", "getDeviceDescription", new Object[] { TestEnv.AGENT, get }, hostmap))
				.startsWith("Linux"));

		Map set = new HashMap();
		set.put("SnmpCommunitySet", "private");
		String[] setsig = { "java.lang.String", "java.util.Map", "java.lang.Long", "java.lang.Integer" };
		// Setting the admin status uses the write community "private" and is expected to return
		// MConstants.AVAILABLE.
		assertEquals(new Integer(MConstants.AVAILABLE), TestEnv.invoke(console, "InterfaceMonitor", "setAdminStatus",
				new Object[] { TestEnv.AGENT, set, index, new Integer(1) }, setsig));

		// 出错时也释放SNMP上下文
		int contexts = TestEnv.snmpContexts(TestEnv.AGENT, 161, 0);
		// An interface index the agent does not have gives an empty map, not an exception.
		assertTrue(((Map) TestEnv.invoke(console, "InterfaceMonitor", "getInterfaceData", new Object[] { TestEnv.AGENT, get, new Long(99) },
				new String[] { "java.lang.String", "java.util.Map", "java.lang.Long" })).isEmpty());
		// With wrong communities, every call fails on the agent side. Reads give an empty list or
		// null, and the set gives MConstants.UNAVAILABLE.
		get.put("SnmpCommunityGet", "wrong");
		set.put("SnmpCommunitySet", "wrong");
		assertTrue(((List) TestEnv.invoke(console, "InterfaceMonitor", "getOperaStatus", new Object[] { TestEnv.AGENT, get }, hostmap)).isEmpty());
		assertNull(TestEnv.invoke(console, "InterfaceMonitor", "getDeviceDescription", new Object[] { TestEnv.AGENT, get }, hostmap));
		assertEquals(new Integer(MConstants.UNAVAILABLE), TestEnv.invoke(console, "InterfaceMonitor", "setAdminStatus",
				new Object[] { TestEnv.AGENT, set, index, new Integer(1) }, setsig));
		// Compares the count of SNMP contexts to port 161 against the count taken before the
		// failing calls, so each error path must have released its context.
		assertEquals(contexts, TestEnv.snmpContexts(TestEnv.AGENT, 161, contexts));
	}
}
