/*
 * Exercises the syslog pipeline piece by piece: header parsing, the handle chain, filter
 * functions, repeat analysis, the binary record files and their search, audit and statistics, and
 * message-type parsing to SQL. Then come whole servers, one started in this JVM and one launched
 * as a separate Java process. readConfig prepares the environment and loads SyslogConfig once.
 * Tests that change shared state (the handle list, SyslogDir or conf/syslogconfig.xml) set what
 * they need themselves, and the server test restores the configuration in a finally block. Records
 * written to files are binary: a timestamp, facility, priority, program, host and message,
 * followed by a "#\n" terminator.
 */
package galmeren.service.syslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import galmeren.TestEnv;
import galmeren.common.MGlobal;
import galmeren.common.MSyslog;
import galmeren.common.StatObject;
import galmeren.service.syslog.action.FunctionAction;
import galmeren.service.syslog.action.LogFileWritor;
import galmeren.service.syslog.action.MsgDataParse;
import galmeren.service.syslog.action.SyslogAction;
import galmeren.service.syslog.analysis.RepeatAnalysis;
import galmeren.service.syslog.data.SyslogField;
import galmeren.service.syslog.data.SyslogObject;
import galmeren.service.syslog.data.SyslogParse;
import galmeren.service.syslog.data.SyslogType;
import galmeren.service.syslog.db.SyslogSearchFile;
import galmeren.service.syslog.report.SyslogAuditEngin;
import galmeren.service.syslog.report.SyslogStatSum;
import galmeren.service.syslog.filter.MatchFilter;
import galmeren.service.syslog.filter.PriorityFilter;
import galmeren.service.syslog.server.SyslogConfig;
import galmeren.service.syslog.server.SyslogHandleConfig;
import galmeren.service.syslog.server.SyslogHandleManager;
import galmeren.service.syslog.server.SyslogServer;
import galmeren.service.syslog.util.SyslogWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Syslog的解析、处理链、函数、重复分析、记录文件和消息类型，以及单独运行的SyslogServer
 */
public class SyslogRulesTest {

	@BeforeClass
	public static void readConfig() throws Exception {
		TestEnv.prepare();
		// Later tests read handles, message types and reports from this loaded configuration.
		SyslogConfig.initSyslogConfig();
	}

	private static SyslogObject log(int facility, int priority, String program, String message) {
		return new SyslogObject(facility, priority, System.currentTimeMillis(), "10.231.0.1", program, message);
	}

	@Test
	public void parsesPriTimeAndProgram() {
		SyslogParse parse = SyslogParse.getInstance();
		// The PRI value encodes facility × 8 + priority, so <35> gives facility 4 and priority 3.
		// The program name drops its "[123]" suffix, and the message is what follows ": ".
		SyslogObject log = parse.parse("<35>Dec 10 18:25:31 sshd[123]: hello world", "10.231.0.1");
		assertEquals(4, log.facility);
		assertEquals(3, log.priority);
		assertEquals("sshd", log.program);
		assertEquals("hello world", log.message);
		assertEquals("10.231.0.1", log.host);
		Calendar time = Calendar.getInstance();
		int year = time.get(Calendar.YEAR);
		time.setTimeInMillis(log.timestamp);
		// The header has no year, so the parser is expected to use the current one.
		assertEquals(year, time.get(Calendar.YEAR));
		assertEquals(Calendar.DECEMBER, time.get(Calendar.MONTH));
		assertEquals(10, time.get(Calendar.DAY_OF_MONTH));
		assertEquals(18 * 3600 + 25 * 60 + 31, time.get(Calendar.HOUR_OF_DAY) * 3600 + time.get(Calendar.MINUTE) * 60 + time.get(Calendar.SECOND));

		// Handles a day padded with two spaces and a trailing newline. <13> is 1 × 8 + 5, so
		// facility 1 and priority 5.
		log = parse.parse("<13>Mar  9 01:02:03 named: zone loaded\n", "h");
		assertEquals("named", log.program);
		assertEquals("zone loaded", log.message);
		assertEquals(1, log.facility);
		assertEquals(5, log.priority);

		long before = System.currentTimeMillis();
		// <191> is 23 × 8 + 7. With no timestamp the current time is used, and with no program the
		// program is empty and the whole rest is the message.
		log = parse.parse("<191>no time here", "h");
		assertEquals(23, log.facility);
		assertEquals(7, log.priority);
		assertTrue(log.timestamp >= before);
		assertEquals("", log.program);
		assertEquals("no time here", log.message);

		// A non-numeric PRI, or no PRI at all, makes parse return null.
		assertNull(parse.parse("<x1>Dec 10 18:25:31 a: b", "h"));
		assertNull(parse.parse("no priority", "h"));
	}

	private static class Recorder extends SyslogAction {
		List seen = new ArrayList();

		/**
		 * Returns 1 so the chain would go on to any later handle; a return of 0 stops the chain
		 * for that record.
		 */
		public int process(SyslogObject syslogOb) {
			seen.add(syslogOb.message);
			return 1;
		}

		public void close() {
		}
	}

	@Test
	public void chainSkipsDisabledHandlesAndStopsAtZero() {
		// Empties the shared configured handle list before building a manager, so only the three
		// handles added below take part.
		SyslogConfig.getSyslogHandles().clear();
		SyslogHandleManager manager = new SyslogHandleManager();
		PriorityFilter disabled = new PriorityFilter();
		// Effect "false" marks the handle as inactive, and the results show the chain skips it.
		disabled.setProperty("Command", "0");
		disabled.setProperty("Effect", "false");
		MatchFilter errors = new MatchFilter();
		// A comma-separated word list. A message passes if it contains any listed word, so "login
		// failed" passes on "fail", and "all fine" is stopped before the recorder.
		errors.setProperty("Command", "error, fail");
		errors.setProperty("Effect", "true");
		Recorder recorder = new Recorder();
		manager.addSyslogHandle(disabled);
		manager.addSyslogHandle(errors);
		manager.addSyslogHandle(recorder);
		manager.processSyslog(log(1, 3, "app", "disk error"));
		manager.processSyslog(log(1, 3, "app", "all fine"));
		manager.processSyslog(log(1, 3, "app", "login failed"));
		assertEquals("[disk error, login failed]", recorder.seen.toString());
	}

	/**
	 * Runs one FunctionAction built from the expression and returns its verdict: 1 keeps the
	 * record, 0 drops it.
	 */
	private static int function(String command, SyslogObject log) {
		FunctionAction action = new FunctionAction();
		action.setProperty("Command", command);
		return action.process(log);
	}

	@Test
	public void functionsNestAndCombineFilters() {
		// Keeps records of priority 3 or 4 that either contain "error" or come from program sshd.
		// Priority 6 fails the first part, and app at priority 3 without "error" fails the second.
		String and = "and(priority(3,4),or(match(error),program(sshd)))";
		assertEquals(1, function(and, log(1, 4, "app", "disk error")));
		assertEquals(1, function(and, log(1, 3, "sshd", "session opened")));
		assertEquals(0, function(and, log(1, 6, "sshd", "disk error")));
		assertEquals(0, function(and, log(1, 3, "app", "session opened")));

		// include keeps the record only when every condition holds: facility 4 is in the list and
		// "root" appears in the message.
		assertEquals(1, function("include(facility(4,10),match(root))", log(4, 6, "su", "root login")));
		assertEquals(0, function("include(facility(4,10),match(root))", log(4, 6, "su", "user login")));
		// exclude去掉所有条件都符合的消息
		assertEquals(0, function("exclude(program(cron),match(debug))", log(9, 6, "cron", "debug job")));
		assertEquals(1, function("exclude(program(cron),match(debug))", log(9, 6, "cron", "job")));
		// Program matching is exact, so "crond" does not match program(cron) and the record is
		// kept.
		assertEquals(1, function("exclude(program(cron),match(debug))", log(9, 6, "crond", "debug job")));
		// facility 3 passes exclude(facility(1)), so the or is true. Next, facility 1 is excluded,
		// and the and fails since "b" lacks "x", so the result is 0.
		assertEquals(1, function("or(and(priority(2),match(x)),exclude(facility(1)))", log(3, 6, "a", "b")));
		assertEquals(0, function("or(and(priority(2),match(x)),exclude(facility(1)))", log(1, 2, "a", "b")));
	}

	@Test
	public void repeatWithinWindowIsDropped() {
		RepeatAnalysis repeat = new RepeatAnalysis();
		// A window of 2000 ms. A record counts as a repeat only if host and message both match a
		// cached record within that window.
		repeat.setProperty("Command", "2000");
		SyslogObject first = new SyslogObject(1, 6, 1000000, "10.231.0.1", "a", "link down");
		assertEquals(1, repeat.process(first));
		// 1500 ms after the first, same host and message, so it is dropped. A different host or a
		// different message is kept.
		assertEquals(0, repeat.process(new SyslogObject(1, 6, 1001500, "10.231.0.1", "a", "link down")));
		assertEquals(1, repeat.process(new SyslogObject(1, 6, 1001600, "10.231.0.2", "a", "link down")));
		assertEquals(1, repeat.process(new SyslogObject(1, 6, 1001700, "10.231.0.1", "a", "link up")));
		// 4000 ms after the first, outside the window, so it is kept again.
		assertEquals(1, repeat.process(new SyslogObject(1, 6, 1004000, "10.231.0.1", "a", "link down")));

		// 缓存满后去掉最早的消息，新消息仍能比较
		repeat.setSyslogCacheSize(2);
		// With room for two records, the third entry pushes out "fan on", yet the repeat of the
		// newest message "fan fail" is still found and dropped.
		try {
			assertEquals(1, repeat.process(new SyslogObject(1, 6, 2000000, "10.231.0.1", "a", "fan on")));
			assertEquals(1, repeat.process(new SyslogObject(1, 6, 2000100, "10.231.0.1", "a", "fan off")));
			assertEquals(1, repeat.process(new SyslogObject(1, 6, 2000200, "10.231.0.1", "a", "fan fail")));
			assertEquals(0, repeat.process(new SyslogObject(1, 6, 2000300, "10.231.0.1", "a", "fan fail")));
		} finally {
			// Put back to 1000 even if an assertion fails.
			repeat.setSyslogCacheSize(1000);
		}
	}

	@Test
	public void recordsAreFoundAfterSkippingIntoALargeFile() throws Exception {
		File dir = new File("skiptest");
		dir.mkdirs();
		long base = 1700000000000L;
		SyslogWriter writer = new SyslogWriter(new File(dir, new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date(base)) + ".log"));
		// 30000 records in one day file, with timestamps base, base+1, and so on. Facility cycles
		// 0–23 and priority cycles 0–7.
		for (int i = 0; i < 30000; i++) {
			writer.writeLong(base + i);
			writer.writeInt(i % 24);
			writer.writeInt(i % 8);
			writer.writeString("prog");
			writer.writeString("10.231.0.1");
			// Every seventh message (i = 0, 7, 14, ...) contains " #\n" itself, so the reader
			// cannot treat each "#\n" as the end of a record.
			writer.writeString("记录 " + i + (i % 7 == 0 ? " #\n" : ""));
			writer.writeChars("#\n", 0, 2);
		}
		writer.close();
		// The file is checked to be over 1 MB, so the search has to skip deep into it, not read a
		// few records.
		assertTrue(new File(dir, new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date(base)) + ".log").length() > 1000000);
		MGlobal.setProperty("SyslogDir", "skiptest");
		HashMap filter = new HashMap();
		// The start is exclusive and the end inclusive: the window yields records 25001 to 25010.
		filter.put("starttime", new Long(base + 25000));
		filter.put("endtime", new Long(base + 25010));
		SyslogSearchFile search = new SyslogSearchFile();
		// With a limit of 3, only the first three records in time order come back.
		List found = search.selectSyslog(filter, 3);
		assertEquals(3, found.size());
		MSyslog first = (MSyslog) found.get(0);
		// 25001 % 7 is 4, so this message has no embedded terminator. Its facility is 25001 % 24 =
		// 17.
		assertEquals(base + 25001, first.timestamp);
		assertEquals("记录 25001", first.message);
		assertEquals(25001 % 24, first.facility);
		// The count ignores the limit and sees all ten records in the window.
		assertEquals(10, search.countSyslog(filter));

		// 只取2条时取最早两天的记录
		File days = new File("daystest");
		TestEnv.delete(days.toPath());
		days.mkdirs();
		// Day files are written from day 4 down to day 0, so file creation order is the reverse of
		// date order.
		for (int day = 4; day >= 0; day--) {
			long time = base + day * 86400000L;
			SyslogWriter daywriter = new SyslogWriter(new File(days, new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date(time)) + ".log"));
			daywriter.writeLong(time);
			daywriter.writeInt(1);
			daywriter.writeInt(6);
			daywriter.writeString("prog");
			daywriter.writeString("10.231.0.1");
			daywriter.writeString("第" + day + "天");
			daywriter.writeChars("#\n", 0, 2);
			daywriter.close();
		}
		MGlobal.setProperty("SyslogDir", "daystest");
		filter.put("starttime", new Long(base - 1));
		// The start is base − 1 because the start bound is exclusive and the day-0 record is
		// stamped exactly at base.
		filter.put("endtime", new Long(base + 5 * 86400000L));
		found = search.selectSyslog(filter, 2);
		// With a limit of 2, the results come from the two earliest days, whatever order the files
		// were written in.
		assertEquals("第0天", ((MSyslog) found.get(0)).message);
		assertEquals("第1天", ((MSyslog) found.get(1)).message);
	}

	/**
	 * The timeout turns a hang while scanning a missing folder into a test failure.
	 */
	@Test(timeout = 60000)
	public void auditOfAMissingFolderFinishes() {
		MGlobal.setProperty("SyslogDir", "nosuchdir");
		HashMap condition = new HashMap();
		condition.put("statnum", "1");
		condition.put("stat1", "%C(10)count%");
		condition.put("iptype", "1");
		// An audit over a SyslogDir that does not exist returns an empty result.
		assertTrue(SyslogAuditEngin.getInstance().stat(condition, 0, System.currentTimeMillis()).isEmpty());
	}

	@Test
	public void messageTypesAndReportsParseMessages() {
		List types = SyslogConfig.getSyslogType();
		// The prepared configuration holds one message type, sshlogin, with three fields, the
		// third of type 'I'. The first report groups by "%H(15)host%".
		assertEquals(1, types.size());
		SyslogType type = (SyslogType) types.get(0);
		assertEquals("sshlogin", type.getName());
		SyslogField[] fields = type.getFields();
		assertEquals(3, fields.length);
		assertEquals("username", fields[0].getName());
		assertEquals('I', fields[2].getType());
		Map report = (Map) SyslogConfig.getSyslogReport().get(0);
		assertEquals("%H(15)host%", report.get("stat1"));

		String message = "Accepted password for root from 10.231.0.1 port 22 ssh2";
		MsgDataParse parse = new MsgDataParse();
		// Pulls username, ip and port out of a message of the sshlogin form. A "Failed password"
		// line does not fit the form, and parse gives null.
		String[] values = parse.parse(message);
		assertEquals("root", values[0]);
		assertEquals("10.231.0.1", values[1]);
		assertEquals("22", values[2]);
		assertNull(parse.parse("Failed password for root from 10.231.0.1 port 22 ssh2"));
		// parseFast takes the text between consecutive markers, and the last marker takes the rest
		// of the message: after "port" that is "22 ssh2".
		values = parse.parseFast(message, new String[] { "for", "from", "port" });
		assertEquals("22 ssh2", values[2]);
		// 紧挨的标记之间的空值和消息末尾的标记
		values = parse.parseFast("login tty=pts/0 user= id=7 end", new String[] { "tty=", "user=", "id=", "end" });
		// Adjacent markers ("user=" right before "id=") give an empty value, and a marker at the
		// very end gives an empty value too.
		assertEquals("[pts/0, , 7, ]", java.util.Arrays.asList(values).toString());
		SyslogObject log = new SyslogObject(4, 6, 1700000000000L, "10.231.0.2", "sshd", message.replace("root", "o'neil").replace("22", "2x"));
		ArrayList params = new ArrayList();
		// The SQL text keeps only placeholders. The standard columns come first, then the type's
		// fields, and the values go into params in the same order.
		assertEquals("INSERT INTO sshlogin (facility,priority,timestamp,host,program,username,ip,port) VALUES "
				+ "(?,?,?,?,?,?,?,?)", parse.parseForInsertSQL(log, params));
		// Values go into params unchanged: the apostrophe in "o'neil" and the non-numeric port
		// "2x" appear exactly as in the message.
		assertEquals("[4, 6, 1700000000000, 10.231.0.2, sshd, o'neil, 10.231.0.1, 2x]", params.toString());
	}

	@Test
	public void statisticsSortGroupsWithEqualValues() {
		HashMap condition = new HashMap();
		condition.put("statnum", "2");
		condition.put("stat1", "%H(15)host%");
		condition.put("stat2", "%C(10)count%");
		condition.put("iptype", "1");
		condition.put("count", "5");
		condition.put("sortindex", "count");
		SyslogStatSum stat = new SyslogStatSum();
		stat.setStatCondition(condition);
		ArrayList groups = new ArrayList();
		// Values i × 7 % 3 cycle 0, 1, 2, so the ten groups i = 2, 5, …, 29 all have value 2.
		for (int i = 0; i < 32; i++) {
			StatObject group = new StatObject();
			group.names = new String[] { "10.231.0." + i };
			group.values = new long[] { i * 7 % 3 };
			groups.add(group);
		}
		// With a count of 5 sorted by count, the result must be five of the ten tied groups at
		// value 2.
		List top = stat.sort(groups);
		assertEquals(5, top.size());
		for (int i = 0; i < top.size(); i++)
			assertEquals(2, ((StatObject) top.get(i)).values[0]);
	}

	@Test
	public void serverWithoutLoggerHandleKeepsReceiving() throws Exception {
		// Swaps the stored "logger" handle for a match handle, so the server starts with nothing
		// that writes records.
		TestEnv.replace("conf/syslogconfig.xml", "<handle Name=\"日志存储\" Type=\"logger\" Effect=\"true\" SaveTime=\"90\">syslog</handle>",
				"<handle Name=\"匹配\" Type=\"match\" Effect=\"true\">link</handle>");
		// Runs on SYSLOG_PORT + 1, away from the port the standalone-server test uses.
		int port = TestEnv.SYSLOG_PORT + 1;
		TestEnv.replace("conf/syslogconfig.xml", "<syslogport>" + TestEnv.SYSLOG_PORT + "<", "<syslogport>" + port + "<");
		TestEnv.delete(new File("nologger").toPath());
		new File("nologger").mkdirs();
		SyslogServer server = new SyslogServer();
		server.startService();
		try {
			// Ten messages go in while no handle stores anything; the server has to keep receiving
			// through this.
			for (int i = 0; i < 10; i++) {
				TestEnv.sleep(100);
				SyslogTest.send(port, 14, "app[1]: nobody handles this link");
			}
			ArrayList handles = new ArrayList(SyslogConfig.getSyslogHandles());
			Map logger = new HashMap();
			logger.put("Name", "日志存储");
			logger.put("Type", "logger");
			logger.put("Effect", "true");
			logger.put("Command", "nologger");
			handles.add(logger);
			// Adds a logger handle at run time that writes to the "nologger" directory, without
			// restarting the server.
			new SyslogHandleConfig().setSyslogHandles(handles);
			String stored = "";
			// Sends again every 100 ms, for up to 10 seconds, until the record shows up in the
			// stored files.
			for (int i = 0; i < 100 && stored.indexOf("stored link") < 0; i++) {
				TestEnv.sleep(100);
				SyslogTest.send(port, 14, "app[1]: stored link");
				stored = SyslogTest.records("nologger").toString();
			}
			// PRI 14 is facility 1, priority 6, and the sender is 127.0.0.1. The assertion message
			// is the stored text, so a failure shows what was actually stored.
			assertTrue(stored, stored.contains(";1;6;app;127.0.0.1;stored link"));
		} finally {
			server.stopService();
			// Restores the prepared configuration files and reloads them, so the edits above do
			// not reach later tests.
			TestEnv.prepare();
			SyslogConfig.initSyslogConfig();
		}
	}

	@Test
	public void logFileWritorWritesEveryBatch() throws Exception {
		LogFileWritor writor = LogFileWritor.getLogFileManager();
		// Logs fifty times LogFileWritor.LOG_MAX_NUM entries into today's file under log/.
		for (int i = 0; i < 50 * LogFileWritor.LOG_MAX_NUM; i++)
			writor.log("记录" + i);
		File file = new File("log/" + new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()) + ".log");
		int count = 0;
		// Recounts from scratch every 100 ms, for up to 5 seconds, until every entry is on disk.
		for (int wait = 0; wait < 50 && count < 50 * LogFileWritor.LOG_MAX_NUM; wait++) {
			TestEnv.sleep(100);
			count = 0;
			java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream(file));
			try {
				// Each block is an int length followed by that many deflated bytes. Inflated, a
				// block holds entries that each start with their own int length.
				while (in.available() > 0) {
					byte[] block = new byte[in.readInt()];
					in.readFully(block);
					java.util.zip.Inflater inflater = new java.util.zip.Inflater();
					inflater.setInput(block);
					java.io.ByteArrayOutputStream logs = new java.io.ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					while (!inflater.finished())
						logs.write(buffer, 0, inflater.inflate(buffer));
					java.io.DataInputStream entries = new java.io.DataInputStream(new java.io.ByteArrayInputStream(logs.toByteArray()));
					while (entries.available() > 0) {
						entries.skipBytes(entries.readInt());
						count++;
					}
				}
			} finally {
				in.close();
			}
		}
		// Every logged entry must be found across all blocks.
		assertEquals(50 * LogFileWritor.LOG_MAX_NUM, count);
	}

	@Test
	public void syslogServerRunsAsItsOwnProgram() throws Exception {
		// Starts SyslogServer's main in a new JVM with this classpath and sends its output to
		// log/syslogserver.out.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"galmeren.service.syslog.server.SyslogServer").redirectErrorStream(true)
				.redirectOutput(new File("log/syslogserver.out")).start();
		try {
			String stored = "";
			// Resends for up to 100 rounds until the record appears under the "syslog" directory.
			for (int i = 0; i < 100 && stored.indexOf("standalone") < 0; i++) {
				SyslogTest.send(TestEnv.SYSLOG_PORT, 14, "app[1]: standalone");
				stored = SyslogTest.records("syslog").toString();
			}
			assertTrue(stored, stored.contains(";1;6;app;127.0.0.1;standalone"));
		} finally {
			// Stops the child process whether or not the record arrived.
			process.destroy();
		}
	}
}
