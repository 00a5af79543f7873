/*
 * Drives the deployed EventManager over JMX after writing events straight through the EventLogger
 * singleton in the same JVM, then checks selectEvent, countEvent and auditEvent results against
 * hand-counted expectations. Each test calls clear() first so the log files hold only its own
 * events. The server and the JMX connection are shared by every test in the class.
 */
package galmeren.service.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import galmeren.TestEnv;
import galmeren.common.MConstants;
import galmeren.common.MEvent;
import galmeren.common.StatObject;
import galmeren.system.MComServer;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import javax.management.MBeanServerConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 事件日志的查询、计数和统计，经部署的EventManager
 */
public class EventTest {

	private static MComServer server;

	private static MBeanServerConnection console;

	/**
	 * Fixed base timestamp in milliseconds; event times are offsets from it so filter windows can
	 * be computed exactly.
	 */
	private static final long T0 = 1700000000000L;

	/**
	 * Prepares the environment, starts the server and opens the JMX connection once for the whole
	 * class; stopServer shuts the server down after the last test.
	 */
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

	private static void log(long time, int severity, String type, String ip, String message) {
		MEvent event = new MEvent();
		event.setTime(time);
		event.setSeverity(severity);
		event.setType(type);
		event.setSourceIP(ip);
		event.setSourceName("dev" + ip);
		event.setDescription("描述");
		event.setMessage(message);
		EventLogger.getEventLogger().writeLog(event);
	}

	private static void clear() {
		// The logger is freed before both the current and the backup log files are deleted, so the
		// next test starts from an empty log.
		EventLogger.getEventLogger().free();
		new File(EventLogger.logFile).delete();
		new File(EventLogger.logFileBak).delete();
	}

	private static HashMap filter(long start, long end, String ip, int severity, String type) {
		HashMap filter = new HashMap();
		filter.put("StartTime", new Long(start));
		filter.put("EndTime", new Long(end));
		filter.put("SourceIP", ip);
		filter.put("Severity", new Integer(severity));
		filter.put("Type", type);
		return filter;
	}

	/**
	 * Both query helpers call the EventManager MBean over the JMX connection with a single HashMap
	 * argument.
	 */
	private static List select(HashMap filter) throws Exception {
		return (List) TestEnv.invoke(console, "EventManager", "selectEvent", new Object[] { filter }, new String[] { "java.util.HashMap" });
	}

	private static long count(HashMap filter) throws Exception {
		return ((Long) TestEnv.invoke(console, "EventManager", "countEvent", new Object[] { filter }, new String[] { "java.util.HashMap" })).longValue();
	}

	@Test
	public void searchAndCountOverRolledOverLog() throws Exception {
		clear();
		int max = EventLogger.MAX_LENGTH;
		// A small MAX_LENGTH makes the 30 writes overflow into the backup file; the original limit
		// is put back right after.
		EventLogger.MAX_LENGTH = 2000;
		for (int i = 0; i < 30; i++)
			log(T0 + i * 1000, i % 4 + 1, i % 2 == 0 ? "状态" : "阈值", "10.231.0." + (i % 3 + 1), "事件" + i);
		EventLogger.MAX_LENGTH = max;
		assertTrue(new File(EventLogger.logFileBak).exists());

		// Selecting across both files still returns all 30 events in write order, oldest first.
		List all = select(filter(0, Long.MAX_VALUE, "0.0.0.0", -1, ""));
		assertEquals(30, all.size());
		for (int i = 0; i < 30; i++)
			assertEquals("事件" + i, ((MEvent) all.get(i)).getMessage());
		MEvent first = (MEvent) all.get(0);
		assertEquals("dev10.231.0.1", first.getSourceName());
		assertEquals(T0, first.getTime());

		// 开始时间不含，结束时间含
		List window = select(filter(T0 + 10000, T0 + 20000, "0.0.0.0", -1, ""));
		assertEquals(10, window.size());
		assertEquals("事件11", ((MEvent) window.get(0)).getMessage());
		assertEquals(10, count(filter(T0 + 10000, T0 + 20000, "0.0.0.0", -1, "")));

		// IP .2 matches i%3==1, that is i=1,4,...,28, giving 10; severity 1 matches i%4==0, giving
		// 8; type 阈值 matches odd i, giving 15.
		assertEquals(10, count(filter(0, Long.MAX_VALUE, "10.231.0.2", -1, "")));
		assertEquals(8, count(filter(0, Long.MAX_VALUE, "0.0.0.0", 1, "")));
		assertEquals(15, count(filter(0, Long.MAX_VALUE, "0.0.0.0", -1, "阈值")));
		// All three conditions hold only for multiples of 12, i=0,12,24, so index 1 is 事件12.
		List some = select(filter(0, Long.MAX_VALUE, "10.231.0.1", 1, "状态"));
		assertEquals(3, some.size());
		assertEquals("事件12", ((MEvent) some.get(1)).getMessage());
	}

	@Test
	public void searchReturnsAtMostEventSize() throws Exception {
		clear();
		for (int i = 0; i < MConstants.EVENTSIZE + 5; i++)
			log(T0 + i, 1, "状态", "10.231.0.1", "事件" + i);
		// select is capped at EVENTSIZE, while count reports every matching event.
		assertEquals(MConstants.EVENTSIZE, select(filter(0, Long.MAX_VALUE, "0.0.0.0", -1, "")).size());
		assertEquals(MConstants.EVENTSIZE + 5, count(filter(0, Long.MAX_VALUE, "0.0.0.0", -1, "")));
	}

	/**
	 * Adds the window (T0-1, T0+100000), which excludes the event at T0+200000, plus the name and
	 * iptype keys, then calls auditEvent with the caller's grouping keys.
	 */
	private static List audit(HashMap filter) throws Exception {
		filter.put("starttime", String.valueOf(T0 - 1));
		filter.put("endtime", String.valueOf(T0 + 100000));
		filter.put("name", "test");
		filter.put("iptype", "1");
		return (List) TestEnv.invoke(console, "EventManager", "auditEvent", new Object[] { filter }, new String[] { "java.util.HashMap" });
	}

	@Test
	public void auditGroupsSumsSortsAndCuts() throws Exception {
		clear();
		log(T0, 1, "状态", "10.231.0.1", "流量=5,");
		log(T0 + 1, 2, "状态", "10.231.0.1", "流量=7,");
		log(T0 + 2, 1, "阈值", "10.231.0.2", "流量=1,");
		log(T0 + 3, 1, "状态", "10.231.0.3", "流量=4,");
		log(T0 + 200000, 1, "状态", "10.231.0.2", "流量=100,");

		// Groups by host. Per the assertions, values[0] is the count and values[1] sums the number
		// between 流量= and the comma: host .1 gives 2 and 5+7=12, .3 gives 1 and 4, .2 gives 1 and
		// 1. Sorting by value in descending order and cutting to 2 leaves .1, then .3.
		HashMap byhost = new HashMap();
		byhost.put("statnum", "3");
		byhost.put("stat1", "%H(15)host%");
		byhost.put("stat2", "%C(10)count%");
		byhost.put("stat3", "流量=%M(10)value%,");
		byhost.put("count", "2");
		byhost.put("sortindex", "value");
		byhost.put("sortscend", "-1");
		List hosts = audit(byhost);
		assertEquals(2, hosts.size());
		StatObject top = (StatObject) hosts.get(0);
		assertEquals("10.231.0.1", top.names[0]);
		assertEquals(2, top.values[0]);
		assertEquals(12, top.values[1]);
		assertEquals("10.231.0.3", ((StatObject) hosts.get(1)).names[0]);

		// Sorting by count in ascending order with a cut of 1 leaves a host that has a single
		// event.
		byhost.put("sortindex", "count");
		byhost.put("sortscend", "1");
		byhost.put("count", "1");
		assertEquals(1, ((StatObject) audit(byhost).get(0)).values[0]);

		// Grouping by severity and type gives three groups: (1,状态) with T0 and T0+3, (2,状态) and
		// (1,阈值).
		HashMap bytype = new HashMap();
		bytype.put("statnum", "3");
		bytype.put("stat1", "%P(2)severity%");
		bytype.put("stat2", "%T(10)type%");
		bytype.put("stat3", "%C(10)count%");
		List types = audit(bytype);
		assertEquals(3, types.size());
		for (int i = 0; i < types.size(); i++) {
			StatObject group = (StatObject) types.get(i);
			if (group.names[0].equals("1") && group.names[1].equals("状态"))
				assertEquals(2, group.values[0]);
		}
	}
}
