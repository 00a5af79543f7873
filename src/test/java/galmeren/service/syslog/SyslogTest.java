/*
 * Starts one server for the whole class with its syslog handle chain swapped for HANDLES, sends
 * UDP syslog packets to it, and checks what reaches the day files in the syslog and syslog2
 * folders, which alerts reach the event list, and what search and audit return over JMX. All tests
 * share server, console and started, and messages from earlier tests stay stored. Processing is
 * asynchronous, so the tests rely on fixed sleeps after sending and after reconfiguring.
 */
package galmeren.service.syslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import galmeren.TestEnv;
import galmeren.common.MSyslog;
import galmeren.common.StatObject;
import galmeren.service.syslog.action.AlertAction;
import galmeren.service.syslog.data.SyslogObject;
import galmeren.service.syslog.server.SyslogHandleThread;
import galmeren.service.syslog.util.SyslogReader;
import galmeren.system.MComServer;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.management.MBeanServerConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 部署的Syslog服务：接收、处理链、存储、告警、处理配置、查询和统计
 */
public class SyslogTest {

	private static MComServer server;

	private static MBeanServerConnection console;

	private static long started;

	/**
	 * Five handles, in the order handleConfigurationRebuildsTheChain relies on: a 3000 ms repeat
	 * window, an alert for priority 3 messages containing error, a disabled match, an exclusion of
	 * cron, and a logger writing to two folders. Index 3 must stay the cron exclusion and index 4
	 * the logger.
	 */
	static final String HANDLES = "<handles>\n"
			+ "    <handle Name=\"重复\" Type=\"repeat\" Effect=\"true\">3000</handle>\n"
			+ "    <handle Name=\"错误告警\" Type=\"alert\" Effect=\"true\" Severity=\"2\" Description=\"日志错误\">alert(and(priority(3),match(error)))</handle>\n"
			+ "    <handle Name=\"停用\" Type=\"match\" Effect=\"false\">nothing</handle>\n"
			+ "    <handle Name=\"排除cron\" Type=\"exclude\" Effect=\"true\">exclude(program(cron))</handle>\n"
			+ "    <handle Name=\"日志存储\" Type=\"logger\" Effect=\"true\" SaveTime=\"90\">syslog;syslog2</handle>\n"
			+ "  </handles>";

	@BeforeClass
	public static void startServer() throws Exception {
		TestEnv.prepare();
		String conf = TestEnv.read("conf/syslogconfig.xml");
		// The cut runs from the opening tag through the closing one; the added 10 is the length of
		// "</handles>", so both tags must be present in the file.
		TestEnv.replace("conf/syslogconfig.xml", conf.substring(conf.indexOf("<handles>"), conf.indexOf("</handles>") + 10), HANDLES);
		// The logger handle names syslog2 as its second folder, so the folder exists before the
		// server starts.
		new File("syslog2").mkdirs();
		// Truncated to whole seconds because syslog timestamps carry no milliseconds; for example
		// 1234567 becomes 1234000, and checks allow a further 1000 ms below this.
		started = System.currentTimeMillis() / 1000 * 1000;
		server = TestEnv.start();
		console = TestEnv.connect();
	}

	@AfterClass
	public static void stopServer() {
		server.shutDown();
	}

	static void send(int port, int pri, String text) throws IOException {
		// English locale keeps month names such as "Jan" in the RFC 3164 form whatever the default
		// locale is.
		String now = new SimpleDateFormat("MMM dd HH:mm:ss", Locale.ENGLISH).format(new Date());
		// pri is facility * 8 + severity, so 35 means facility 4 and severity 3, which appear as
		// ";4;3;" in stored records.
		byte[] data = ("<" + pri + ">" + now + " " + text).getBytes("UTF-8");
		DatagramSocket socket = new DatagramSocket();
		socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
		socket.close();
		// The short pause spaces packets apart so their order and timestamps differ.
		TestEnv.sleep(50);
	}

	static String day() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	/** 读出目录中当天文件的所有记录，每条为"时间;facility;priority;程序;主机;消息" */
	static List records(String dir) throws IOException {
		List records = new ArrayList();
		// Each logger folder holds one file per day, named yyyyMMdd.log; a missing file yields an
		// empty list.
		File file = new File(dir, day() + ".log");
		if (!file.exists())
			return records;
		SyslogReader in = new SyslogReader(file);
		try {
			while (true) {
				// Fields are read in the order written: time in ms, facility, priority, program,
				// host, message.
				records.add(in.readLong() + ";" + in.readInt() + ";" + in.readInt() + ";" + in.readString() + ";"
						+ in.readString() + ";" + in.readString());
				// Each record ends with the "#\n" token; anything else fails the test.
				assertEquals("#\n", in.readToken());
			}
		} catch (IOException e) {
			// The loop ends only through the reader's "EOF" exception, and any other I/O error
			// fails the assertion.
			assertEquals("EOF", e.getMessage());
		} finally {
			in.close();
		}
		return records;
	}

	static String stored() throws IOException {
		// Gives the chain time to write before both folders are read.
		TestEnv.sleep(300);
		List all = records("syslog");
		all.addAll(records("syslog2"));
		return all.toString();
	}

	private static HashMap filter() {
		HashMap filter = new HashMap();
		// The window opens one second before start and closes a minute ahead, so it covers every
		// message any test sends.
		filter.put("starttime", new Long(started - 1000));
		filter.put("endtime", new Long(System.currentTimeMillis() + 60000));
		return filter;
	}

	private static List select(HashMap filter, int count) throws Exception {
		// The signature strings must name the declared parameter types, hence the boxed count is
		// described as "int".
		return (List) TestEnv.invoke(console, "SyslogSearch", "selectSyslog", new Object[] { filter, new Integer(count) },
				new String[] { "java.util.HashMap", "int" });
	}

	@Test
	public void receivedMessagesGoThroughTheChainIntoTheLogFolders() throws Exception {
		// Three packets: sshd with facility 4 and severity 3; cron with 78, that is facility 9 and
		// severity 6, which the exclude handle drops; named with facility 3 and severity 6. The
		// tag's "[812]" pid is not part of the stored program, and the host is the sending
		// address.
		send(TestEnv.SYSLOG_PORT, 35, "sshd[812]: Accepted password for root from 10.231.0.1 port 22 ssh2");
		send(TestEnv.SYSLOG_PORT, 78, "cron[99]: (root) CMD (run-parts /etc/cron.hourly)");
		send(TestEnv.SYSLOG_PORT, 30, "named: zone loaded");
		String stored = stored();
		assertTrue(stored, stored.contains(";4;3;sshd;127.0.0.1;Accepted password for root from 10.231.0.1 port 22 ssh2"));
		assertTrue(stored, stored.contains(";3;6;named;127.0.0.1;zone loaded"));
		assertFalse(stored, stored.contains("(root) CMD"));
		// A record's first field is the receive time, which must fall between the start second
		// minus one second and now.
		String record = (String) records("syslog").get(0);
		long time = Long.parseLong(record.substring(0, record.indexOf(';')));
		assertTrue(time >= started - 1000 && time <= System.currentTimeMillis());

		// 同一主机3秒内的重复消息被丢弃
		send(TestEnv.SYSLOG_PORT, 30, "named: zone loaded");
		assertEquals(stored, stored());
	}

	@Test
	public void errorMessagesRaiseLogAlerts() throws Exception {
		// 27 and 28 are facility 3 with severities 3 and 4; only the first is both priority 3 and
		// contains "error", so a single alert is expected.
		send(TestEnv.SYSLOG_PORT, 27, "kernel: disk error on sda");
		send(TestEnv.SYSLOG_PORT, 28, "kernel: disk error on sdb");
		send(TestEnv.SYSLOG_PORT, 27, "kernel: disk ready");
		TestEnv.sleep(300);
		List events = TestEnv.events(console, "127.0.0.1", 2, "日志");
		assertEquals(1, events.size());
		galmeren.common.MEvent alert = (galmeren.common.MEvent) events.get(0);
		// Alert text has the form "类型=日志,内容=" followed by the message, and the description comes
		// from the handle's Description attribute.
		assertEquals("类型=日志,内容=disk error on sda", alert.getMessage());
		assertEquals("日志错误", alert.getDescription());
	}

	@Test
	public void alertOnOneFilterUsesTheFilterValues() throws Exception {
		// Each command matches exactly one of the three objects: panic only the priority 6 kernel
		// message, priority(0,1,2) only the priority 2 fan message, and the and form only the
		// priority 3 disk error, so three alerts result.
		String[] commands = { "alert(match(panic))", "alert(priority(0,1,2))", "alert(and(priority(2,3),match(error)))" };
		for (int i = 0; i < commands.length; i++) {
			AlertAction action = new AlertAction();
			action.setProperty("Severity", "3");
			// Description is set to the command so each alert shows which command raised it.
			action.setProperty("Description", commands[i]);
			action.setProperty("Command", commands[i]);
			action.process(new SyslogObject(1, 6, System.currentTimeMillis(), "10.231.0.7", "kernel", "kernel panic now"));
			action.process(new SyslogObject(1, 2, System.currentTimeMillis(), "10.231.0.7", "fan", "fan stopped"));
			action.process(new SyslogObject(1, 3, System.currentTimeMillis(), "10.231.0.7", "disk", "disk error"));
		}
		List alerts = new ArrayList();
		for (Iterator it = TestEnv.events(console, "10.231.0.7", 3, "日志").iterator(); it.hasNext();) {
			galmeren.common.MEvent alert = (galmeren.common.MEvent) it.next();
			alerts.add(alert.getDescription() + " " + alert.getMessage());
		}
		// Sorting removes any dependence on the order the events are returned in.
		java.util.Collections.sort(alerts);
		assertEquals("[alert(and(priority(2,3),match(error))) 类型=日志,内容=disk error, alert(match(panic)) 类型=日志,内容=kernel panic now, "
				+ "alert(priority(0,1,2)) 类型=日志,内容=fan stopped]", alerts.toString());
	}

	@Test
	public void handleConfigurationRebuildsTheChain() throws Exception {
		List handles = (List) TestEnv.invoke(console, "SyslogHandleConfig", "getSyslogHandles", new Object[0], new String[0]);
		assertEquals(5, handles.size());
		assertEquals("exclude(program(cron))", ((Map) handles.get(3)).get("Command"));
		// Eight severities and twenty-four facilities, matching the syslog standard.
		assertEquals(8, ((List) TestEnv.invoke(console, "SyslogHandleConfig", "getSyslogPriorityType", new Object[0], new String[0])).size());
		assertEquals(24, ((List) TestEnv.invoke(console, "SyslogHandleConfig", "getSyslogFacilityType", new Object[0], new String[0])).size());
		assertEquals("sshd", ((Map) ((List) TestEnv.invoke(console, "SyslogHandleConfig", "getSyslogProgramType", new Object[0],
				new String[0])).get(0)).get("Name"));

		// The new chain is a match on "link" followed by the original logger, so only messages
		// containing link are stored and the cron exclusion is gone.
		ArrayList changed = new ArrayList();
		Map only = new HashMap();
		only.put("Name", "只存储链路消息");
		only.put("Type", "match");
		only.put("Effect", "true");
		only.put("Command", "link");
		changed.add(only);
		changed.add(handles.get(4));
		TestEnv.invoke(console, "SyslogHandleConfig", "setSyslogHandles", new Object[] { changed }, new String[] { "java.util.ArrayList" });
		// Either form is accepted, so attribute order in the written file does not matter.
		assertTrue(TestEnv.read("conf/syslogconfig.xml").contains("<handle Name=\"只存储链路消息\" Type=\"match\" Effect=\"true\">link</handle>")
				|| TestEnv.read("conf/syslogconfig.xml").contains(">link</handle>"));
		assertFalse(TestEnv.read("conf/syslogconfig.xml").contains("排除cron"));
		// Gives the server time to rebuild the chain before messages are sent.
		TestEnv.sleep(2000);
		send(TestEnv.SYSLOG_PORT, 30, "cron[7]: link check");
		send(TestEnv.SYSLOG_PORT, 30, "named: unrelated");
		String stored = stored();
		assertTrue(stored, stored.contains("cron;127.0.0.1;link check"));
		assertFalse(stored, stored.contains("unrelated"));
		// The original five handles are restored, passed as an ArrayList because the signature
		// names that class.
		TestEnv.invoke(console, "SyslogHandleConfig", "setSyslogHandles", new Object[] { new ArrayList(handles) },
				new String[] { "java.util.ArrayList" });
		TestEnv.sleep(2000);
		// 换下的处理线程都已结束，只剩两个记录目录的线程
		int workers = 0;
		for (Iterator it = Thread.getAllStackTraces().keySet().iterator(); it.hasNext();)
			if (it.next() instanceof SyslogHandleThread)
				workers++;
		assertEquals(2, workers);
	}

	@Test
	public void searchAndAuditAcrossLoggerFolders() throws Exception {
		for (int i = 0; i < 6; i++)
			send(TestEnv.SYSLOG_PORT, i % 2 == 0 ? 38 : 11, (i % 2 == 0 ? "sshd" : "su") + "[" + i + "]: search " + i
					+ " from 10.231.0." + (i % 3 + 1) + " bytes=" + (i + 1) + ",");
		TestEnv.sleep(300);

		HashMap filter = filter();
		filter.put("msg", "search");
		List found = select(filter, 100);
		assertEquals(6, found.size());
		for (int i = 1; i < found.size(); i++)
			assertTrue(((MSyslog) found.get(i - 1)).timestamp <= ((MSyslog) found.get(i)).timestamp);
		assertFalse(records("syslog").isEmpty() || records("syslog2").isEmpty());
		// The count argument caps the result, here at three of the six matches.
		assertEquals(3, select(filter, 3).size());
		filter.put("program", "su,cron");
		filter.put("priority", "3");
		filter.put("facility", "1");
		filter.put("host", "127.0.0.1");
		found = select(filter, 100);
		assertEquals(3, found.size());
		assertEquals("su", ((MSyslog) found.get(0)).processName);
		assertEquals(new Long(3), TestEnv.invoke(console, "SyslogSearch", "countSyslog", new Object[] { filter },
				new String[] { "java.util.HashMap" }));
		filter.put("host", "10.231.0.1");
		assertEquals(new Long(0), TestEnv.invoke(console, "SyslogSearch", "countSyslog", new Object[] { filter },
				new String[] { "java.util.HashMap" }));

		// Audit parameters are all strings; format picks the messages, each stat pattern extracts
		// a field, and groups are sorted by bytes descending with count limiting them to two.
		HashMap audit = new HashMap();
		audit.put("starttime", String.valueOf(started - 1000));
		audit.put("endtime", String.valueOf(System.currentTimeMillis() + 60000));
		audit.put("format", "search");
		audit.put("statnum", "4");
		audit.put("stat1", "from %A(15)ip% ");
		audit.put("stat2", "%G(10)program%");
		audit.put("stat3", "%C(10)count%");
		audit.put("stat4", "bytes=%M(10)bytes%,");
		audit.put("iptype", "2");
		audit.put("count", "2");
		audit.put("sortindex", "bytes");
		audit.put("sortscend", "-1");
		List groups = (List) TestEnv.invoke(console, "SyslogAudit", "auditSyslog", new Object[] { audit }, new String[] { "java.util.HashMap" });
		assertEquals(2, groups.size());
		StatObject top = (StatObject) groups.get(0);
		// 10.231.0.3：消息2（sshd，3字节）和5（su，6字节）
		assertEquals(String.valueOf((10L << 24) + (231 << 16) + 3), top.names[0]);
		assertEquals("su", top.names[1]);
		assertEquals(1, top.values[0]);
		assertEquals(6, top.values[1]);

		// Grouping by facility and priority with no group limit splits the six messages into (4,
		// 6) for sshd and (1, 3) for su, each with count 3.
		audit.put("statnum", "3");
		audit.put("stat1", "%Y(2)facility%");
		audit.put("stat2", "%P(1)priority%");
		audit.put("stat3", "%C(10)count%");
		audit.put("count", "0");
		groups = (List) TestEnv.invoke(console, "SyslogAudit", "auditSyslog", new Object[] { audit }, new String[] { "java.util.HashMap" });
		assertEquals(2, groups.size());
		for (Iterator it = groups.iterator(); it.hasNext();)
			assertEquals(3, ((StatObject) it.next()).values[0]);
	}
}
