/*
 * Reads and replaces the handle list held in SyslogConfig, rebuilding the shared handle pool after
 * each replacement.
 */
package galmeren.service.syslog.server;

import java.util.ArrayList;

public class SyslogHandleConfig {

	public ArrayList getSyslogHandles() {
		return SyslogConfig.getSyslogHandles();
	}

	public ArrayList getSyslogPriorityType() {
		return SyslogConfig.getSyslogPriorityType();
	}

	public ArrayList getSyslogFacilityType() {
		return SyslogConfig.getSyslogFacilityType();
	}

	public ArrayList getSyslogProgramType() {
		return SyslogConfig.getSyslogProgramType();
	}

	public void setSyslogHandles(ArrayList newhandles) {
		SyslogConfig.setSyslogHandles(newhandles);
		// The pool rebuild runs on its own thread, so this method returns before the old handles
		// are freed and the new ones created.
		Thread update = new Thread() {
			public void run() {
				SyslogHandlePool.getSyslogHandlePool().freeHandlePool();
				SyslogHandlePool.getSyslogHandlePool().creatHandlePool();
			}
		};
		update.start();
	}
}
