/*
 * Shared helpers for the integration tests. prepare rebuilds the working directories from copies
 * under basedir. start launches the server as main does, but fails the test instead of exiting.
 * connect, invoke, subscribe and events reach the running server over JMX through RMI. prepare
 * must run before start, because the server reads the copied configuration from the working
 * directory. The waiting helpers poll with fixed 100 ms sleeps.
 */
package galmeren;

import static org.junit.Assert.assertTrue;

import galmeren.system.Configuration;
import galmeren.system.MComServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * 测试环境：工作目录（target/run）中的配置副本、服务器启动和远程控制台连接
 */
public class TestEnv {

	/** 测试网络中的SNMP代理 */
	public static final String AGENT = "10.231.0.2";

	/** 测试中Syslog服务的端口 */
	public static final int SYSLOG_PORT = 15514;

	/**
	 * Port 5000 here matches MConstants.MPORT, the default RMI port of the remote console.
	 */
	public static final String URL = "service:jmx:rmi:///jndi/rmi://127.0.0.1:5000/server";

	/**
	 * 清空工作目录，复制conf、mservice、msyslog并建立数据目录
	 */
	public static void prepare() throws IOException {
		// If the basedir system property is not set, Paths.get receives null and throws.
		Path base = Paths.get(System.getProperty("basedir"));
		for (String dir : new String[] { "conf", "mservice", "msyslog", "mdata", "log", "monitor", "syslog", "mobject" }) {
			// Data and copies left by an earlier run are removed first, so each test class starts
			// from the same files.
			delete(Paths.get(dir));
		}
		for (String dir : new String[] { "conf", "mservice", "msyslog" }) {
			try (Stream<Path> files = Files.walk(base.resolve(dir))) {
				for (Path from : (Iterable<Path>) files::iterator) {
					Path to = Paths.get(dir).resolve(base.resolve(dir).relativize(from).toString());
					// Files.walk yields a directory before its entries, so each target directory
					// exists before its files are copied into it.
					if (Files.isDirectory(from))
						Files.createDirectories(to);
					else
						Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		for (String dir : new String[] { "mdata", "log", "monitor/data", "syslog" }) {
			new File(dir).mkdirs();
		}
		// Moves Syslog to a test port. replace fails the test if the default port text is no
		// longer in the file.
		replace("conf/syslogconfig.xml", "<syslogport>514<", "<syslogport>" + SYSLOG_PORT + "<");
	}

	public static void delete(Path path) throws IOException {
		if (!Files.exists(path))
			return;
		try (Stream<Path> files = Files.walk(path)) {
			// Reverse order deletes children before their parents, because File.delete removes
			// only empty directories. Its boolean results are ignored.
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	/**
	 * 替换工作目录中文件的文本
	 */
	public static void replace(String file, String from, String to) throws IOException {
		Path path = Paths.get(file);
		String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
		// The assert makes the test fail when the pattern is missing, instead of leaving the file
		// unchanged without notice.
		assertTrue(file + " holds " + from, text.contains(from));
		Files.write(path, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	public static String read(String file) throws IOException {
		return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
	}

	/**
	 * 按程序的启动方式启动服务器
	 */
	public static MComServer start() {
		Configuration.initLoggerConf();
		MComServer server = new MComServer();
		assertTrue(server.start());
		return server;
	}

	public static MBeanServerConnection connect(String user, String password) throws IOException {
		Map env = new HashMap();
		env.put(JMXConnector.CREDENTIALS, new String[] { user, password });
		return JMXConnectorFactory.connect(new JMXServiceURL(URL), env).getMBeanServerConnection();
	}

	public static MBeanServerConnection connect() throws IOException {
		return connect("galmeren", "CHANGE_ME_PASSWORD");
	}

	/**
	 * 调用服务的操作，参数类型按signature给出
	 */
	public static Object invoke(MBeanServerConnection console, String mcom, String operation, Object[] params,
			String[] signature) throws Exception {
		// Each service is addressed as the MBean Local:name=<mcom>, the same name form MComServer
		// uses when it registers its MComs.
		return console.invoke(new ObjectName("Local:name=" + mcom), operation, params, signature);
	}

	/**
	 * 订阅NotifyManager的通知，收到的通知放入into
	 */
	public static void subscribe(MBeanServerConnection console, final List into) throws Exception {
		// Notifications arrive on a JMX client thread while the test reads into, so every caller
		// passes a synchronized list.
		console.addNotificationListener(new ObjectName("Local:name=NotifyManager"), new NotificationListener() {
			public void handleNotification(Notification notification, Object handback) {
				into.add(notification);
			}
		}, null, null);
	}

	/**
	 * 经部署的EventManager查询事件日志中的事件，ip为"0.0.0.0"、severity为-1、type为""时不限
	 */
	public static List events(MBeanServerConnection console, String ip, int severity, String type) throws Exception {
		HashMap filter = new HashMap();
		// A time window from zero to Long.MAX_VALUE admits every event timestamp.
		filter.put("StartTime", new Long(0));
		filter.put("EndTime", new Long(Long.MAX_VALUE));
		filter.put("SourceIP", ip);
		filter.put("Severity", new Integer(severity));
		filter.put("Type", type);
		return (List) invoke(console, "EventManager", "selectEvent", new Object[] { filter }, new String[] { "java.util.HashMap" });
	}

	/**
	 * 与host:port的SNMP上下文数（每个上下文有一个接收线程），最多等5秒直到不超过most
	 */
	public static int snmpContexts(String host, int port, int most) {
		int count = 0;
		for (int i = 0; i < 50; i++) {
			count = 0;
			for (Iterator it = Thread.getAllStackTraces().keySet().iterator(); it.hasNext();) {
				// Contexts are counted as live threads named host_port_Receive. If the count is
				// still above most after the 50th poll, that last count is returned.
				if (((Thread) it.next()).getName().equals(host + "_" + port + "_Receive"))
					count++;
			}
			if (count <= most)
				break;
			sleep(100);
		}
		return count;
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
