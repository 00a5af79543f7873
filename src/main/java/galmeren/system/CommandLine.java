/*
 * Runs a daemon console loop that reads commands from standard input: "exit" shuts the given
 * server down and exits it, and "?" prints help.
 */
package galmeren.system;

import java.io.IOException;

/**
 * Provide the Command line for This System, that can startup by console
 * 
 */
public class CommandLine extends Thread {

	private MComServer server = null;

	public CommandLine(MComServer server) {
		this.server = server;
		setPriority(4);
		// Daemon status means this endless loop does not by itself keep the JVM alive once the
		// non-daemon threads finish.
		setDaemon(true);
	}

	private void echo(String msg) {
		System.out.println(msg);
	}

	private void echoHelp() {
		echo("Command                                          Description");
		echo("exit                                             停止服务并退出系统");
	}

	public void run() {
		echo("Press <exit> to stop the server and exit system...");

		while (true) {
			try {
				byte[] re = new byte[1024];
				System.in.read(re, 0, 1024);
				String reStr = new String(re);
				// Trim removes the typed newline and the unused zero bytes left in the 1024-byte
				// buffer, so entering exit yields exactly "exit".
				reStr = reStr.trim();
				if (reStr.equalsIgnoreCase("exit")) {
					server.shutDown();
					server.exit(0);
				} else {
					if (reStr.equalsIgnoreCase("?")) {
						echoHelp();
					}
				}
			} catch (IOException e) {
				System.out.println(e.getMessage());
			}
		}
	}
}
