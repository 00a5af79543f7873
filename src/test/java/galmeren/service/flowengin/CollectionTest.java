/*
 * Exercises SNMP collection against a test-network agent in two ways. Tasks are added over JMX to
 * the deployed CollectionEngin, which saves them in conf/collect.xml and schedules them.
 * SnmpFlowCollection objects are also built directly and driven by explicit collect() calls.
 * setValue writes the writable VALUE OID on the agent, so each collect reads a known number, and
 * alerts counts matching events in the shared event log. Data rows go to monthly files named
 * ID-yyyyMM.log under monitor/data, and PerformanceTest reuses the task, field, month and alerts
 * helpers.
 */
package galmeren.service.flowengin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import galmeren.TestEnv;
import galmeren.protocol.snmp.SnmpAdaptor;
import galmeren.protocol.snmp.SnmpFactory;
import galmeren.service.schedule.ScheduleManager;
import galmeren.system.MComServer;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServerConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import uk.co.westhawk.snmp.stack.AsnInteger;

/**
 * SNMP采集任务（部署的CollectionEngin）和采集规则，对测试网络中的snmpd
 */
public class CollectionTest {

	/** NET-SNMP-AGENT-MIB::nsCacheDefaultTimeout.0，可写的整数，测试用它给出采集值 */
	static final String VALUE = "1.3.6.1.4.1.8072.1.5.1.0";

	/** IF-MIB::ifNumber.0，测试网络中为4 */
	static final String IFNUMBER = "1.3.6.1.2.1.2.1.0";

	private static MComServer server;

	private static MBeanServerConnection console;

	@BeforeClass
	public static void startServer() throws Exception {
		TestEnv.prepare();
		server = TestEnv.start();
		console = TestEnv.connect();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// Leaves the agent's test value at 5 once the class is done.
		setValue(5);
		server.shutDown();
	}

	/**
	 * Each call opens its own adaptor to the agent on port 161, sets VALUE and frees the adaptor
	 * again.
	 */
	static void setValue(int value) throws Exception {
		SnmpAdaptor adaptor = SnmpFactory.createSnmpAdaptor((byte) 0);
		adaptor.initSnmpAdaptor(TestEnv.AGENT, 161);
		adaptor.snmpSet(VALUE, new AsnInteger(value));
		adaptor.free();
	}

	/**
	 * Baseline task: Oid holds one or more OIDs or formulas separated by ';'. ValueType 1 returns
	 * the value as read (300 in, 300 out), and SaveTime 3 keeps log files for three months, as the
	 * retention tests show.
	 */
	static Map task(String id, String oid) {
		Map task = new HashMap();
		task.put("ID", id);
		task.put("Name", "任务" + id);
		task.put("Type", "SNMP");
		task.put("OidType", "测试值");
		task.put("IP", TestEnv.AGENT);
		task.put("Port", "161");
		task.put("CommunityGet", "public");
		task.put("Oid", oid);
		task.put("IfIndex", "");
		task.put("CollectType", "一般");
		task.put("CollectInterval", "1");
		task.put("ValueType", "1");
		task.put("ValueBase", "1");
		task.put("SaveTime", "3");
		task.put("Enable", "true");
		return task;
	}

	/**
	 * Counts events from any IP with the given type and severity. The event log is not cleared in
	 * this class, so counts add up across tests.
	 */
	static long alerts(MBeanServerConnection console, String type, int severity) throws Exception {
		return TestEnv.events(console, "0.0.0.0", severity, type).size();
	}

	/**
	 * Reads a private field by reflection so the tests can reach engine and collection internals.
	 */
	static Object field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	/**
	 * Current year and month in the form used by data file names.
	 */
	static String month() {
		return new SimpleDateFormat("yyyyMM").format(new Date());
	}

	/**
	 * The collection is built outside any engine, so no scheduler runs it; only explicit collect()
	 * calls do.
	 */
	private static SnmpFlowCollection collection(Map task) {
		SnmpFlowCollection collection = new SnmpFlowCollection();
		collection.setEnvironment(task);
		return collection;
	}

	@Test
	public void collectTasksArePersistedScheduledAndCollected() throws Exception {
		Map task = task("1", VALUE + ";" + IFNUMBER);
		task.put("UpThreshold", "200");
		task.put("UpGrade", "2");
		String[] mapsig = { "java.util.Map" };
		TestEnv.invoke(console, "CollectionEngin", "addCollectTask", new Object[] { task }, mapsig);
		TestEnv.invoke(console, "CollectionEngin", "addCollectTask", new Object[] { task("2", IFNUMBER) }, mapsig);
		assertTrue(TestEnv.read("conf/collect.xml").contains("Oid=\"" + VALUE + ";" + IFNUMBER + "\""));
		// The live scheduler map, keyed by task ID, is held here so later checks see removals and
		// re-additions.
		Map scheduled = (Map) field(ScheduleManager.getScheduleManager(), "scheduleList");
		assertTrue(scheduled.containsKey("1"));

		Collection collection = (Collection) ((Map) field(CollectionEngin.getCollectionEngin(), "collectMap")).get("1");
		// Reads 100 and then 300, so the second read crosses UpThreshold 200 and raises one 阈值
		// alert at UpGrade 2.
		setValue(100);
		collection.collect();
		setValue(300);
		collection.collect();
		// Index 0 holds no OID result; the OID values start at index 1 in the order of the Oid
		// string: 300 for VALUE, then 4 for IFNUMBER.
		double[] current = (double[]) TestEnv.invoke(console, "CollectionEngin", "getCollectCurrentValue", new Object[] { "1" },
				new String[] { "java.lang.String" });
		assertEquals(300.0, current[1], 0);
		assertEquals(4.0, current[2], 0);
		// Two collections give one row, because the first collection writes none (see
		// logNamingAndRetention).
		List lines = java.nio.file.Files.readAllLines(new File("monitor/data/1-" + month() + ".log").toPath());
		assertEquals(1, lines.size());
		assertTrue(((String) lines.get(0)).endsWith(";300.0;4.0"));
		assertEquals(1, alerts(console, "阈值", 2));

		Map update = task("2", IFNUMBER);
		update.put("Enable", "false");
		TestEnv.invoke(console, "CollectionEngin", "updateCollectTask", new Object[] { update }, mapsig);
		assertFalse(scheduled.containsKey("2"));
		// A fresh engine re-reads the saved tasks, which proves that Enable and UpThreshold were
		// written.
		Map restarted = new CollectionEngin().getCollectTasks();
		assertEquals("false", ((Map) restarted.get("2")).get("Enable"));
		assertEquals("200", ((Map) restarted.get("1")).get("UpThreshold"));
		TestEnv.invoke(console, "CollectionEngin", "deleteCollectTask", new Object[] { "2" }, new String[] { "java.lang.String" });
		assertFalse(TestEnv.read("conf/collect.xml").contains("ID=\"2\""));

		// 停止服务不删除配置文件中的任务，再启动时重新读入
		CollectionEngin engin = CollectionEngin.getCollectionEngin();
		engin.stopService();
		assertFalse(scheduled.containsKey("1"));
		assertTrue(TestEnv.read("conf/collect.xml").contains("ID=\"1\""));
		assertTrue(engin.startService());
		assertTrue(scheduled.containsKey("1"));
	}

	@Test
	public void thresholdAlertsOnlyOnTheCrossingCollection() throws Exception {
		// The three collections read the same sequence of agent values: one has only an upper
		// threshold, one only a lower threshold and one has both.
		Map up = task("3", VALUE);
		up.put("UpThreshold", "200");
		up.put("UpGrade", "3");
		Map down = task("4", VALUE);
		down.put("DownThreshold", "50");
		down.put("DownGrade", "1");
		Map both = task("13", VALUE);
		both.putAll(up);
		both.putAll(down);
		// putAll(down) copied ID 4 into the merged map, so the ID is set back to 13.
		both.put("ID", "13");
		SnmpFlowCollection upcollection = collection(up);
		SnmpFlowCollection downcollection = collection(down);
		SnmpFlowCollection bothcollection = collection(both);
		// Upward crossings of 200 occur at 300 (from 100) and 500 (from 150), while 400 stays high
		// and raises none. Downward crossings of 50 occur at 40 (from 500) and 20 (from 60). Two
		// tasks watch each direction, hence 4 and 4.
		int[] values = { 100, 300, 400, 150, 500, 40, 30, 60, 20 };
		for (int i = 0; i < values.length; i++) {
			setValue(values[i]);
			upcollection.collect();
			downcollection.collect();
			bothcollection.collect();
		}
		// 上升：300和500；下降：40和20；两个阈值都设置的任务两种告警都有
		assertEquals(4, alerts(console, "阈值", 3));
		assertEquals(4, alerts(console, "阈值", 1));

		// 接口利用率从60降到10：两个阈值都设置时发下降告警
		both.put("ID", "14");
		both.put("CollectType", "接口利用率");
		both.put("IfIndex", "1");
		both.put("UpThreshold", "80");
		SnmpFlowCollection utilisation = collection(both);
		((double[]) field(utilisation, "speedlastvalue"))[1] = 60;
		((double[]) field(utilisation, "speedvalue"))[1] = 10;
		java.lang.reflect.Method notify = SnmpFlowCollection.class.getDeclaredMethod("notifyAlert");
		notify.setAccessible(true);
		notify.invoke(utilisation);
		assertEquals(5, alerts(console, "阈值", 1));
	}

	@Test
	public void countersFormulasAndInterfaceUtilisation() throws Exception {
		Map counter = task("5", VALUE);
		// ValueType 2 stores the change between reads: 130-100=30. When the read falls from 130 to
		// 40, the result is 40-130+4294967295.
		counter.put("ValueType", "2");
		SnmpFlowCollection counting = collection(counter);
		setValue(100);
		counting.collect();
		setValue(130);
		counting.collect();
		assertEquals(30.0, counting.getCurrentValue()[1], 0);
		setValue(40);
		counting.collect();
		assertEquals(40 - 130 + 4294967295.0, counting.getCurrentValue()[1], 0);

		// 比率：每秒的增量，除以ValueBase一次
		Map persecond = task("15", VALUE);
		// A change of 600 with ValueBase 10 gives 1.0: 600/10=60, so the per-second step divides
		// by 60 here.
		persecond.put("ValueType", "3");
		persecond.put("ValueBase", "10");
		SnmpFlowCollection rating = collection(persecond);
		setValue(100);
		rating.collect();
		setValue(700);
		rating.collect();
		assertEquals(1.0, rating.getCurrentValue()[1], 0);

		// With VALUE set to 12 and IFNUMBER at 4, the four ';'-separated formulas give 16, 8, 48
		// and 3, one per entry.
		setValue(12);
		SnmpFlowCollection formulas = collection(task("6", VALUE + "+" + IFNUMBER + ";" + VALUE + "-" + IFNUMBER + ";" + VALUE
				+ "*" + IFNUMBER + ";" + VALUE + "/" + IFNUMBER));
		formulas.collect();
		formulas.collect();
		double[] values = formulas.getCurrentValue();
		assertEquals(16.0, values[1], 0);
		assertEquals(8.0, values[2], 0);
		assertEquals(48.0, values[3], 0);
		assertEquals(3.0, values[4], 0);

		Map indexes = task("7", "1.3.6.1.2.1.2.2.1.1;1.3.6.1.2.1.2.2.1.3");
		// IfIndex '1;2' is applied to the two column OIDs, and the assertions fix the first three
		// results in order.
		indexes.put("IfIndex", "1;2");
		SnmpFlowCollection byindex = collection(indexes);
		byindex.collect();
		byindex.collect();
		values = byindex.getCurrentValue();
		assertEquals(1.0, values[1], 0);
		assertEquals(24.0, values[2], 0);
		assertEquals(2.0, values[3], 0);

		Map utilisation = task("8", "1.3.6.1.2.1.2.2.1.10");
		// Utilisation task whose second IfIndex is the index the agent reports for its own
		// address. The result has three entries, and the utilisation at index 1 is a fraction in
		// [0, 1).
		utilisation.put("CollectType", "接口利用率");
		utilisation.put("ValueType", "3");
		SnmpAdaptor adaptor = SnmpFactory.createSnmpAdaptor((byte) 0);
		adaptor.initSnmpAdaptor(TestEnv.AGENT, 161);
		utilisation.put("IfIndex", "1;" + adaptor.snmpGet("1.3.6.1.2.1.4.20.1.2." + TestEnv.AGENT).getValue());
		adaptor.free();
		SnmpFlowCollection rate = collection(utilisation);
		rate.collect();
		rate.collect();
		values = rate.getCurrentValue();
		assertEquals(3, values.length);
		assertTrue(values[0] > 0);
		assertTrue(values[1] >= 0 && values[1] < 1);
	}

	@Test
	public void logNamingAndRetention() throws Exception {
		// Old files for tasks 9 and 10 from a month well past SaveTime.
		new File("monitor/data/9-200001.log").createNewFile();
		new File("monitor/data/10-200001.log").createNewFile();
		SnmpFlowCollection collection = collection(task("9", IFNUMBER));
		// The first collection creates no data file. The second writes this month's file and
		// removes only task 9's expired file.
		collection.collect();
		assertFalse(new File("monitor/data/9-" + month() + ".log").exists());
		collection.collect();
		assertTrue(new File("monitor/data/9-" + month() + ".log").exists());
		assertFalse(new File("monitor/data/9-200001.log").exists());
		assertTrue(new File("monitor/data/10-200001.log").exists());
	}

	@Test
	public void logAgeCountsMonthsAcrossTheYear() throws Exception {
		String[] months = { "202512", "202511", "202510", "202509" };
		for (int i = 0; i < months.length; i++)
			new File("monitor/data/12-" + months[i] + ".log").createNewFile();
		// For 202601 with SaveTime 3, months are counted across the year change: 202512 (1 month)
		// through 202510 (3 months) stay, and 202509 (4 months) is deleted.
		new Logger().checkLogFile("202601", "12", "3");
		assertTrue(new File("monitor/data/12-202512.log").exists());
		assertTrue(new File("monitor/data/12-202510.log").exists());
		assertFalse(new File("monitor/data/12-202509.log").exists());
	}

	@Test
	public void snmpErrorAlertIsFollowedByRecovery() throws Exception {
		Map task = task("11", VALUE);
		// A wrong community makes the read fail, giving one severity-2 状态 alert and 0 at index 0.
		// After the environment is reset on the same object, a good read gives one severity-4
		// recovery.
		task.put("CommunityGet", "wrong");
		SnmpFlowCollection collection = collection(task);
		collection.collect();
		assertEquals(1, alerts(console, "状态", 2));
		assertEquals(0.0, collection.getCurrentValue()[0], 0);
		task.put("CommunityGet", "public");
		collection.setEnvironment(task);
		collection.collect();
		assertEquals(1, alerts(console, "状态", 4));

		// 一直出错的OID后面的OID正常时，不发恢复告警
		SnmpFlowCollection failing = collection(task("16", "1.3.6.1.2.1.1.99.0;" + IFNUMBER));
		// The first OID never answers, so each of the two collections adds a severity-2 alert
		// (1+2=3). The working second OID brings no recovery.
		failing.collect();
		failing.collect();
		assertEquals(3, alerts(console, "状态", 2));
		assertEquals(1, alerts(console, "状态", 4));
	}
}
