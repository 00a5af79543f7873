/*
 * Checks the schedule manager with four counting tasks added at once. A task with a limit of 3
 * stops after three runs, and one with limit 0 keeps running until it is removed. A task starting
 * 30 seconds out never runs within the test, and one starting 300 ms out runs once at that start
 * time. The checks rely on timing: 1.5 seconds after adding, and again 0.8 seconds later.
 */
package galmeren.service.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import galmeren.TestEnv;

import java.util.Calendar;

import org.junit.Test;

/**
 * 定时任务：按时间执行，限定次数，删除后不再执行
 */
public class ScheduleTest {

	private static class CountTask extends SchedulerTask {
		/**
		 * volatile so the test thread sees increments made by the thread that runs the task.
		 */
		volatile int runs = 0;

		public void run() {
			runs++;
		}
	}

	@Test
	public void tasksRunAtTheirTimesUntilLimitOrRemoval() {
		ScheduleManager manager = ScheduleManager.getScheduleManager();
		CountTask limited = new CountTask();
		CountTask repeated = new CountTask();
		CountTask later = new CountTask();
		CountTask soon = new CountTask();
		Calendar now = Calendar.getInstance();
		// Starts now and repeats every 200 ms; the last argument, 3, caps the number of runs.
		manager.addScheduleTask("limited", limited, (Calendar) now.clone(), Calendar.MILLISECOND, 200, 3);
		// With a limit of 0, nothing stops it but removal. At 200 ms over 1.5 s that is about 7 or
		// 8 runs, so at least 5 leaves room for a slow start.
		manager.addScheduleTask("repeated", repeated, (Calendar) now.clone(), Calendar.MILLISECOND, 200, 0);
		Calendar future = (Calendar) now.clone();
		future.add(Calendar.SECOND, 30);
		// First run is 30 seconds away, far beyond the 2.3 seconds the test waits, so its count
		// must stay 0.
		manager.addScheduleTask("later", later, future, Calendar.MINUTE, 1, 0);
		// 第一次在给出的开始时间执行
		Calendar start = (Calendar) now.clone();
		start.add(Calendar.MILLISECOND, 300);
		// The one-minute period means only the first run, at start plus 300 ms, falls inside the
		// wait.
		manager.addScheduleTask("soon", soon, start, Calendar.MINUTE, 1, 0);

		TestEnv.sleep(1500);
		int limitedruns = limited.runs;
		assertEquals(3, limitedruns);
		assertEquals(1, soon.runs);
		assertTrue(repeated.runs >= 5);
		// Counts are read after the removal, so a run that ended just before it is still included
		// in the snapshot.
		manager.removeScheduleTask("repeated");
		int repeatedruns = repeated.runs;
		TestEnv.sleep(800);
		// Neither the capped task nor the removed one may run during the next 800 ms.
		assertEquals(limitedruns, limited.runs);
		assertEquals(repeatedruns, repeated.runs);
		assertEquals(0, later.runs);
		// The remaining tasks are removed so they do not keep running in the manager after the
		// test.
		manager.removeScheduleTask("later");
		manager.removeScheduleTask("soon");
	}
}
