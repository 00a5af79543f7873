/*
 * Launches the server as a separate JVM on the same class path, reads its merged output, types "?"
 * and "exit" on its input, and checks the start and stop messages, exit code 0 and the log file.
 */
package galmeren.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import galmeren.TestEnv;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * 以README的方式启动服务器进程，在命令行输入?和exit
 */
public class StartTest {

	private String waitFor(InputStream in, StringBuilder out, String text) throws Exception {
		// Reads byte by byte into out, kept across calls, until text appears or 60 seconds pass;
		// on timeout it returns what it has and the caller's assertion fails.
		long end = System.currentTimeMillis() + 60000;
		while (out.indexOf(text) < 0 && System.currentTimeMillis() < end) {
			if (in.available() > 0)
				out.append((char) in.read());
			else
				Thread.sleep(20);
		}
		return out.toString();
	}

	@Test
	public void startsEveryServiceAndExitsOnCommand() throws Exception {
		TestEnv.prepare();
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
				"galmeren.system.MComServer");
		builder.redirectErrorStream(true).directory(new File("."));
		Process process = builder.start();
		InputStream in = process.getInputStream();
		OutputStream commands = process.getOutputStream();
		StringBuilder out = new StringBuilder();

		String started = waitFor(in, out, "Press <exit>");
		for (String service : new String[] { "TopologyMonitor", "SnmpTrapMonitor", "SyslogServer", "RmiMComProxy" }) {
			assertTrue(started, started.contains("Start service: Local:name=" + service));
		}
		commands.write("?\n".getBytes());
		commands.flush();
		assertTrue(waitFor(in, out, "Description").contains("Command"));
		commands.write("exit\n".getBytes());
		commands.flush();
		// True only if the process ended within 30 seconds.
		assertTrue(process.waitFor(30, TimeUnit.SECONDS));
		String stopped = waitFor(in, out, "Galmeren server is stopped.");
		assertTrue(stopped, stopped.contains("Syslog service has stopped."));
		assertTrue(stopped, stopped.contains("RMI connector server is stopped!"));
		assertEquals(0, process.exitValue());
		assertTrue(TestEnv.read("log/galmeren.log").contains("Start service: Local:name=TopologyMonitor"));
	}
}
