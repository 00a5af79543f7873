/*
 * Tests performance tasks on the deployed PerformanceEngin, and the LogAnalysisEngin and
 * SnmpInterface MBeans, against TCP and UDP servers started in this JVM. The TCP server stores
 * each request's first line in request and answers HTTP 200 after waiting delay milliseconds. The
 * UDP server echoes each datagram with a PONG prefix. Service collections check these servers,
 * write one row per collection to monitor/data and raise 服务 events, which logged() reads back as
 * severity-and-message lines.
 */
package galmeren.service.flowengin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import galmeren.TestEnv;
import galmeren.system.MComServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServerConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 性能任务（部署的PerformanceEngin）：TCP和UDP服务检测，采集日志分析，以及设置任务用的SNMP辅助
 */
public class PerformanceTest {

	private static MComServer server;

	private static MBeanServerConnection console;

	/**
	 * Bound to an ephemeral loopback port; its accept thread ends once the socket is closed.
	 */
	private static ServerSocket tcp;

	private static DatagramSocket udp;

	/** TCP服务的应答延迟（毫秒） */
	private static volatile int delay = 0;

	/**
	 * Written by the TCP server thread and read by the tests; volatile makes the value visible
	 * across threads.
	 */
	private static volatile String request = null;

	@BeforeClass
	public static void startServer() throws Exception {
		TestEnv.prepare();
		server = TestEnv.start();
		console = TestEnv.connect();
		tcp = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				while (true) {
					// try-with-resources closes each client after the reply. Any failure other
					// than a closed server socket just moves on to the next accept.
					try (Socket client = tcp.accept()) {
						request = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
						Thread.sleep(delay);
						client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
					} catch (Exception e) {
						if (tcp.isClosed())
							return;
					}
				}
			}
		}.start();
		udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				byte[] buffer = new byte[1024];
				// After close, receive throws and the loop condition ends the thread. Other errors
				// are ignored so a bad packet does not stop the echo.
				while (!udp.isClosed()) {
					try {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						udp.receive(packet);
						// Only the received length of the shared buffer is echoed, so no bytes
						// from an earlier packet leak into the answer.
						byte[] answer = ("PONG " + new String(packet.getData(), 0, packet.getLength())).getBytes();
						udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
					} catch (Exception e) {
					}
				}
			}
		}.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// Closing both sockets ends the two server threads before the server is shut down.
		tcp.close();
		udp.close();
		server.shutDown();
	}

	/**
	 * ServicePort may list several ports separated by ';'. %URL and %r%n in Send are expanded, so
	 * the TCP server sees GET /status HTTP/1.0. A reply slower than AlertTime 150 ms raises an
	 * alert at AlertGrade 3, and a port that does not answer raises a severity-1 alert.
	 */
	private static Map serviceTask(String id, String protocol, String ports) {
		Map task = new HashMap();
		task.put("ID", id);
		task.put("Name", "服务" + id);
		task.put("Type", "服务");
		task.put("IP", "127.0.0.1");
		task.put("ServiceType", "HTTP");
		task.put("ServicePort", ports);
		task.put("Protocol", protocol);
		task.put("Send", "GET %URL HTTP/1.0%r%n%r%n");
		task.put("URL", "/status");
		task.put("Receive", protocol.equals("TCP") ? "200 OK" : "PONG");
		task.put("ServiceTimeOut", "1000");
		task.put("ServiceRetry", "1");
		task.put("AlertTime", "150");
		task.put("AlertGrade", "3");
		task.put("CollectInterval", "5");
		task.put("SaveTime", "3");
		task.put("Enable", "true");
		return task;
	}

	private static String logged() throws Exception {
		StringBuilder messages = new StringBuilder();
		List events = TestEnv.events(console, "127.0.0.1", -1, "");
		for (int i = 0; i < events.size(); i++) {
			galmeren.common.MEvent event = (galmeren.common.MEvent) events.get(i);
			messages.append(event.getSeverity()).append(' ').append(event.getMessage()).append('\n');
		}
		return messages.toString();
	}

	/**
	 * Returns the collection the engine holds for an ID, or null when none is deployed.
	 */
	private static Collection deployed(String id) throws Exception {
		return (Collection) ((Map) CollectionTest.field(PerformanceEngin.getPerformanceEngin(), "collectMap")).get(id);
	}

	@Test
	public void serviceTasksCheckPortsLogTimesAndAlert() throws Exception {
		String[] mapsig = { "java.util.Map" };
		// Binding port 0 and then closing the socket gives a port that is free at that moment,
		// used as a port with no listener.
		int closed;
		try (ServerSocket unused = new ServerSocket(0)) {
			closed = unused.getLocalPort();
		}
		TestEnv.invoke(console, "PerformanceEngin", "addCollectTask", new Object[] { serviceTask("21", "TCP", tcp.getLocalPort() + "") }, mapsig);
		TestEnv.invoke(console, "PerformanceEngin", "addCollectTask",
				new Object[] { serviceTask("22", "UDP", udp.getLocalPort() + ";" + closed) }, mapsig);
		// A task with SNMP fields in the same engine is deployed as an SnmpFlowCollection.
		TestEnv.invoke(console, "PerformanceEngin", "addCollectTask", new Object[] { CollectionTest.task("23", CollectionTest.IFNUMBER) }, mapsig);
		assertTrue(TestEnv.read("conf/performance.xml").contains("ServiceType=\"HTTP\""));
		assertTrue(deployed("23") instanceof SnmpFlowCollection);

		Collection http = deployed("21");
		http.collect();
		assertEquals("GET /status HTTP/1.0", request);
		// Index 1 is the first port's response time, here below AlertTime.
		assertTrue(http.getCurrentValue()[1] < 150);
		// A 300 ms delay exceeds AlertTime 150 and gives a severity-3 slow-response alert. The
		// delay is reset so later collections get an answer at once.
		delay = 300;
		http.collect();
		delay = 0;
		assertTrue(logged().contains("3 类型=服务,项目=HTTP,任务=服务21,内容=应用服务HTTP响应时间超过阈值,端口=" + tcp.getLocalPort()));

		Collection datagram = deployed("22");
		// The closed port gets a severity-1 no-response alert, while the echoing UDP port raises
		// none.
		datagram.collect();
		assertTrue(logged().contains("1 类型=服务,项目=HTTP,任务=服务22,内容=应用服务HTTP不能正常响应,端口=" + closed));
		assertTrue(logged().indexOf("端口=" + udp.getLocalPort()) < 0);
		// Row fields are the time and then one value per port; the port that gave no answer
		// records 0.0.
		List lines = java.nio.file.Files.readAllLines(new File("monitor/data/22-" + CollectionTest.month() + ".log").toPath());
		String[] values = ((String) lines.get(0)).split(";");
		assertEquals(3, values.length);
		assertEquals("0.0", values[2]);

		TestEnv.invoke(console, "PerformanceEngin", "deleteCollectTask", new Object[] { "22" }, new String[] { "java.lang.String" });
		assertTrue(TestEnv.read("conf/performance.xml").indexOf("ID=\"22\"") < 0);

		// 停止服务不删除配置文件中的任务，再启动时重新读入
		PerformanceEngin engin = PerformanceEngin.getPerformanceEngin();
		// Stopping clears the deployed collections but keeps the config file. Starting rebuilds
		// them, choosing the collection class from the task.
		engin.stopService();
		assertEquals(null, deployed("21"));
		assertTrue(TestEnv.read("conf/performance.xml").contains("ID=\"21\""));
		assertTrue(engin.startService());
		assertTrue(deployed("21") instanceof ServiceMonitorCollection);
	}

	@Test
	public void downPortAlertsAndRecovers() throws Exception {
		int port;
		try (ServerSocket unused = new ServerSocket(0)) {
			port = unused.getLocalPort();
		}
		Map task = serviceTask("24", "TCP", String.valueOf(port));
		// With empty Send and Receive, the check only opens a TCP connection to a port that has
		// nothing listening.
		task.put("Send", "");
		task.put("Receive", "");
		ServiceMonitorCollection collection = new ServiceMonitorCollection();
		collection.setEnvironment(task);
		collection.collect();
		assertTrue(logged().contains("1 类型=服务,项目=HTTP,任务=服务24,内容=应用服务HTTP不能正常响应,端口=" + port));
		// Binding the same port brings the service back, so the next collection logs a severity-4
		// recovery.
		ServerSocket back = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
		collection.collect();
		back.close();
		assertTrue(logged().contains("4 类型=服务,项目=HTTP,任务=服务24,内容=应用服务HTTP恢复响应,端口=" + port));

		// 前一个端口不通、后一个端口正常时，不发恢复告警
		Map two = serviceTask("27", "TCP", port + ";" + tcp.getLocalPort());
		two.put("Send", "");
		two.put("Receive", "");
		ServiceMonitorCollection ports = new ServiceMonitorCollection();
		ports.setEnvironment(two);
		ports.collect();
		ports.collect();
		assertTrue(logged().indexOf("任务=服务27,内容=应用服务HTTP恢复响应") < 0);
	}

	@Test
	public void logAnalysisReadsTheRowsOfATask() throws Exception {
		ServiceMonitorCollection collection = new ServiceMonitorCollection();
		// Both ports point at the same TCP server, so each row holds the time plus two values.
		collection.setEnvironment(serviceTask("25", "TCP", tcp.getLocalPort() + ";" + tcp.getLocalPort()));
		// The window (start, end] covers the first two collections. The sleeps give distinct
		// timestamps so the third collection falls after end.
		long start = System.currentTimeMillis() - 1;
		collection.collect();
		Thread.sleep(5);
		collection.collect();
		long end = System.currentTimeMillis();
		Thread.sleep(5);
		collection.collect();
		String[] sig = { "java.lang.String", "long", "long", "int", "int" };
		// With arguments 1 and 2, both rows inside the window come back.
		List rows = (List) TestEnv.invoke(console, "LogAnalysisEngin", "getLogValue",
				new Object[] { "25", new Long(start), new Long(end), new Integer(1), new Integer(2) }, sig);
		assertEquals(2, rows.size());
		double[] row = (double[]) rows.get(0);
		assertEquals(3, row.length);
		assertTrue(row[0] > start && row[0] <= end);
		// 值的个数不足的行不返回
		assertTrue(((List) TestEnv.invoke(console, "LogAnalysisEngin", "getLogValue",
				new Object[] { "25", new Long(start), new Long(end), new Integer(1), new Integer(3) }, sig)).isEmpty());

		// The data folder is renamed away so that getLogValue, called directly instead of over
		// JMX, throws its own IOException. The finally block renames it back for the other tests.
		new File("monitor/data").renameTo(new File("monitor/moved"));
		try {
			new LogAnalysisEngin().getLogValue("25", start, end, 1, 2);
			fail("missing data folder");
		} catch (java.io.IOException e) {
			// The message joins the path and the text with no space between them.
			assertEquals("monitor/datais not dir!", e.getMessage());
		} finally {
			new File("monitor/moved").renameTo(new File("monitor/data"));
		}
	}

	@Test
	public void taskLogsAreMatchedByTheirOwnID() throws Exception {
		long now = System.currentTimeMillis();
		// Tasks 26 and 260 each get one row stamped now. Only task 26's row, value 1.0, may come
		// back, so file names must match the full ID before the dash.
		java.nio.file.Files.write(new File("monitor/data/26-" + CollectionTest.month() + ".log").toPath(), (now + ";1.0;2.0\n").getBytes());
		java.nio.file.Files.write(new File("monitor/data/260-" + CollectionTest.month() + ".log").toPath(), (now + ";3.0;4.0\n").getBytes());
		new File("monitor/data/260-200001.log").createNewFile();
		List rows = (List) TestEnv.invoke(console, "LogAnalysisEngin", "getLogValue", new Object[] { "26", new Long(now - 1000),
				new Long(now + 1000), new Integer(1), new Integer(2) }, new String[] { "java.lang.String", "long", "long", "int", "int" });
		assertEquals(1, rows.size());
		assertEquals(1.0, ((double[]) rows.get(0))[1], 0);
		// Pruning task 26 for 200005 with SaveTime 3 must leave task 260's file alone, although
		// that file is four months old.
		new Logger().checkLogFile("200005", "26", "3");
		assertTrue(new File("monitor/data/260-200001.log").exists());
	}

	@Test
	public void snmpHelpersForSettingUpTasks() throws Exception {
		// testMonitor sends Send to the port and returns the reply: the status line for TCP and
		// the echoed text for UDP.
		HashMap service = new HashMap();
		service.put("ServicePort", String.valueOf(tcp.getLocalPort()));
		service.put("ServiceTimeOut", "1000");
		service.put("Send", "GET / HTTP/1.0\r\n\r\n");
		service.put("Receive", "HTTP");
		service.put("Protocol", "TCP");
		String[] sig = { "java.lang.String", "java.util.HashMap" };
		assertEquals("HTTP/1.0 200 OK", TestEnv.invoke(console, "SnmpInterface", "testMonitor", new Object[] { "127.0.0.1", service }, sig));
		service.put("ServicePort", String.valueOf(udp.getLocalPort()));
		service.put("Protocol", "UDP");
		service.put("Send", "PING");
		assertEquals("PONG PING", TestEnv.invoke(console, "SnmpInterface", "testMonitor", new Object[] { "127.0.0.1", service }, sig));

		// getSnmpIndex walks the SnmpOid column and pairs each entry with its SnmpDescrOid value,
		// giving one [OID, value, description] array per row, four on the test agent.
		HashMap snmp = new HashMap();
		snmp.put("SnmpCommunityGet", "public");
		snmp.put("SnmpOid", "1.3.6.1.2.1.2.2.1.1");
		snmp.put("SnmpDescrOid", "1.3.6.1.2.1.2.2.1.2");
		List column = (List) TestEnv.invoke(console, "SnmpInterface", "getSnmpIndex", new Object[] { TestEnv.AGENT, snmp }, sig);
		assertEquals(4, column.size());
		String[] first = (String[]) column.get(0);
		assertEquals("1.3.6.1.2.1.2.2.1.1.1", first[0]);
		assertEquals("1", first[1]);
		assertEquals("lo", first[2]);
		// The formula adds the column to itself row by row, so the first value becomes 2.0,
		// formatted as a double.
		snmp.put("SnmpOid", "1.3.6.1.2.1.2.2.1.1+1.3.6.1.2.1.2.2.1.1");
		List sums = (List) TestEnv.invoke(console, "SnmpInterface", "getSnmpIndex", new Object[] { TestEnv.AGENT, snmp }, sig);
		assertEquals(4, sums.size());
		assertEquals("2.0", ((String[]) sums.get(0))[1]);
		assertEquals("lo", ((String[]) sums.get(0))[2]);

		// getSnmpInterfaces returns one array per interface, starting with its index and
		// description.
		List interfaces = (List) TestEnv.invoke(console, "SnmpInterface", "getSnmpInterfaces", new Object[] { TestEnv.AGENT, snmp }, sig);
		assertEquals(4, interfaces.size());
		String[] lo = (String[]) interfaces.get(0);
		assertEquals("1", lo[0]);
		assertEquals("lo", lo[1]);
		assertEquals("10000000", lo[2]);

		// 出错时也释放SNMP上下文
		int contexts = TestEnv.snmpContexts(TestEnv.AGENT, 161, 0);
		snmp.put("SnmpOid", "2.0");
		assertTrue(((List) TestEnv.invoke(console, "SnmpInterface", "getSnmpIndex", new Object[] { TestEnv.AGENT, snmp }, sig)).isEmpty());
		snmp.put("SnmpCommunityGet", "wrong");
		assertTrue(((List) TestEnv.invoke(console, "SnmpInterface", "getSnmpInterfaces", new Object[] { TestEnv.AGENT, snmp }, sig)).isEmpty());
		assertEquals(contexts, TestEnv.snmpContexts(TestEnv.AGENT, 161, contexts));
	}
}
