package galmeren.service.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import galmeren.TestEnv;
import galmeren.common.MEvent;
import galmeren.protocol.snmp.SnmpFactory;
import galmeren.protocol.snmp.SnmpGlobal;
import galmeren.system.MComServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.Notification;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import uk.co.westhawk.snmp.stack.AsnOctets;

/**
 * SNMP陷阱告警（部署的SnmpTrapMonitor，端口162）和陷阱、监控类型配置
 */
public class TrapTest {

	private static MComServer server;

	private static MBeanServerConnection console;

	/**
	 * Filled through TestEnv.subscribe; v1 and v2c clear it before each send, so the first entry
	 * belongs to that trap.
	 */
	private static final List alerts = Collections.synchronizedList(new ArrayList());

	@BeforeClass
	public static void startServer() throws Exception {
		TestEnv.prepare();
		// Traps sent with community "public" should now raise nothing, which the null checks below
		// depend on.
		TestEnv.replace("conf/system.xml", "Community=\"public\"", "Community=\"traps\"");
		// Appended just before the closing </traps> tag. It matches v1 traps with enterprise
		// 1.3.6.1.4.1.8072.4, generic 6 and specific 3, and gives description "代理重启" and severity
		// 1.
		TestEnv.replace("conf/snmptrap.xml", "</traps>", "<trap Type=\"陷阱\" Name=\"agentRestart\" Description=\"代理重启\" "
				+ "Oid=\"1.3.6.1.4.1.8072.4\" Generic=\"6\" Specific=\"3\" Version=\"v1\" Severity=\"1\" /></traps>");
		server = TestEnv.start();
		console = TestEnv.connect();
		TestEnv.subscribe(console, alerts);
	}

	@AfterClass
	public static void stopServer() {
		server.shutDown();
	}

	/**
	 * Sends one SNMPv1 trap through the adaptor created with version byte 0, then waits for the
	 * alert it raises.
	 */
	private static MEvent v1(String community, String enterprise, int generic, int specific) throws Exception {
		alerts.clear();
		SnmpFactory.createSnmpAdaptor((byte) 0).snmpSendTrap("127.0.0.1", SnmpGlobal.SNMP_TRAP_PORT, community, enterprise,
				generic, specific, 100);
		return received();
	}

	private static MEvent v2c(String community, String oid) throws Exception {
		alerts.clear();
		// The adaptor created with byte 1 sends a v2c trap carrying one octet-string value,
		// "gmr1". The tests expect that value as the event message.
		SnmpFactory.createSnmpAdaptor((byte) 1).snmpSendTrap("127.0.0.1", SnmpGlobal.SNMP_TRAP_PORT, community, oid,
				new AsnOctets("gmr1"));
		return received();
	}

	private static MEvent received() {
		// Waits while nothing has arrived, at most 30 rounds of 100 ms.
		for (int i = 0; i < 30 && alerts.isEmpty(); i++)
			TestEnv.sleep(100);
		// Takes the user data of the first notification as an MEvent, whatever its notification
		// type.
		return alerts.isEmpty() ? null : (MEvent) ((Notification) alerts.get(0)).getUserData();
	}

	@Test
	public void trapsRaiseConfiguredAlerts() throws Exception {
		// Generic 2 from the test enterprise matches the configured entry with description "链路断开"
		// and severity 2. The source IP is the sending host.
		MEvent linkdown = v1("traps", "1.3.6.1.4.1.8072", 2, 0);
		assertEquals("陷阱", linkdown.getType());
		assertEquals("链路断开", linkdown.getDescription());
		assertEquals(2, linkdown.getSeverity());
		assertEquals("127.0.0.1", linkdown.getSourceIP());

		MEvent v2clinkdown = v2c("traps", "1.3.6.1.6.3.1.1.5.3");
		assertEquals("链路断开(v2c)", v2clinkdown.getDescription());
		assertEquals("gmr1", v2clinkdown.getMessage());

		// Generic 6 with specific 5 under this enterprise matches no entry, so the event falls
		// back to type "其他" with severity 4.
		MEvent other = v1("traps", "1.3.6.1.4.1.8072", 6, 5);
		assertEquals("其他", other.getType());
		assertEquals(4, other.getSeverity());

		// The community "public" no longer matches the configured "traps", so no alert arrives and
		// received returns null after its wait.
		assertNull(v1("public", "1.3.6.1.4.1.8072", 2, 0));
	}

	@Test
	public void matchingUsesVersionGenericSpecificAndOid() throws Exception {
		// Matching a v1 trap takes its enterprise OID as well as generic and specific. The same
		// 6/3 under another enterprise gives "其他", and 6/0 there gives "企业自定义陷阱".
		assertEquals("代理重启", v1("traps", "1.3.6.1.4.1.8072.4", 6, 3).getDescription());
		assertEquals("其他", v1("traps", "1.3.6.1.4.1.2021", 6, 3).getDescription());
		assertEquals("企业自定义陷阱", v1("traps", "1.3.6.1.4.1.2021", 6, 0).getDescription());
		assertEquals("设备冷启动", v1("traps", "1.3.6.1.4.1.2021", 0, 0).getDescription());
		// This v2c OID has no entry of its own and gets "其他". The v2c trap with the wrong
		// community raises nothing.
		assertEquals("其他", v2c("traps", "1.3.6.1.6.3.1.1.5.1").getDescription());
		assertNull(v2c("public", "1.3.6.1.6.3.1.1.5.3"));
	}

	@Test
	public void trapConfigurationEditsItsFile() throws Exception {
		List traps = (List) TestEnv.invoke(console, "SnmpTrapConfig", "getSnmpTrapConfig", new Object[0], new String[0]);
		// Nine entries are expected, the first being coldStart.
		assertEquals(9, traps.size());
		assertEquals("coldStart", ((Map) traps.get(0)).get("Name"));
		HashMap trap = new HashMap();
		trap.put("Type", "陷阱");
		trap.put("Name", "ucdShutdown");
		trap.put("Description", "代理关闭");
		trap.put("Oid", "1.3.6.1.4.1.2021.251.2");
		trap.put("Generic", "0");
		trap.put("Specific", "0");
		trap.put("Version", "v2c");
		trap.put("Severity", "2");
		String[] mapsig = { "java.util.HashMap" };
		// Adds ucdShutdown with severity 2. The update sends the same map with the same Name and
		// severity 1.
		assertEquals(Boolean.TRUE, TestEnv.invoke(console, "SnmpTrapConfig", "addSnmpTrap", new Object[] { trap }, mapsig));
		trap.put("Severity", "1");
		assertEquals(Boolean.TRUE, TestEnv.invoke(console, "SnmpTrapConfig", "updateSnmpTrap", new Object[] { trap }, mapsig));
		assertTrue(TestEnv.read("conf/snmptrap.xml").contains("Description=\"代理关闭\""));
		// Reads the trap list in this JVM, not over JMX. The added entry is last, at index 9 of
		// 10, and carries the updated severity.
		List configured = SnmpTrapConfig.getSnmpTraps();
		assertEquals(10, configured.size());
		assertEquals(1, ((SnmpTrap) configured.get(9)).severity);
		// Deletion is by Name, and afterwards the name no longer appears anywhere in the file.
		assertEquals(Boolean.TRUE, TestEnv.invoke(console, "SnmpTrapConfig", "deleteSnmpTrap", new Object[] { "ucdShutdown" },
				new String[] { "java.lang.String" }));
		assertFalse(TestEnv.read("conf/snmptrap.xml").contains("ucdShutdown"));
	}

	@Test
	public void monitorTypesStayInsideConf() throws Exception {
		String[] getsig = { "java.lang.String" };
		String[] typesig = { "java.lang.String", "java.util.HashMap" };
		// Monitor types are stored per file name under conf; "service" maps to conf/service.xml,
		// which the update check reads.
		List types = (List) TestEnv.invoke(console, "MonitorTypeConfig", "getMonitorConfig", new Object[] { "service" }, getsig);
		assertEquals("GET %URL HTTP/1.0%r%n%r%n", ((Map) types.get(0)).get("Send"));
		HashMap smtp = new HashMap();
		smtp.put("Name", "SMTP");
		smtp.put("ServiceType", "SMTP");
		smtp.put("ServicePort", "25");
		smtp.put("Protocol", "TCP");
		// Add, update and delete are keyed by "Name". After the delete, the service list is back
		// to its single entry.
		assertEquals(Boolean.TRUE, TestEnv.invoke(console, "MonitorTypeConfig", "addMonitorType", new Object[] { "service", smtp }, typesig));
		smtp.put("ServicePort", "2525");
		assertEquals(Boolean.TRUE, TestEnv.invoke(console, "MonitorTypeConfig", "updateMonitorType", new Object[] { "service", smtp }, typesig));
		assertTrue(TestEnv.read("conf/service.xml").contains("ServicePort=\"2525\""));
		assertEquals(Boolean.TRUE, TestEnv.invoke(console, "MonitorTypeConfig", "deleteMonitorType", new Object[] { "service", "SMTP" },
				new String[] { "java.lang.String", "java.lang.String" }));
		assertEquals(1, ((List) TestEnv.invoke(console, "MonitorTypeConfig", "getMonitorConfig", new Object[] { "service" }, getsig)).size());

		// Names that climb out of conf with ".." are refused. Adding returns FALSE, and reading
		// returns an empty list.
		assertEquals(Boolean.FALSE, TestEnv.invoke(console, "MonitorTypeConfig", "addMonitorType", new Object[] { "../mdata/mob100", smtp }, typesig));
		assertTrue(((List) TestEnv.invoke(console, "MonitorTypeConfig", "getMonitorConfig", new Object[] { "../mservice/1data/data" }, getsig)).isEmpty());
		// "database" is also refused for adding an SMTP entry.
		assertEquals(Boolean.FALSE, TestEnv.invoke(console, "MonitorTypeConfig", "addMonitorType", new Object[] { "database", smtp }, typesig));
	}
}
