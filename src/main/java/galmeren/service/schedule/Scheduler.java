/*
 * Runs a task repeatedly on one daemon Timer thread. When each run finishes, it asks the iterator
 * for the next time and schedules itself again.
 */
package galmeren.service.schedule;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 定时器：在ScheduleIterator每次给出的时间执行任务，直到其返回null或被取消
 *
 */
public class Scheduler {

	private Timer timer = new Timer(true);

	private boolean cancelled = false;

	/**
	 * 安排任务
	 * @param task 任务
	 * @param iterator 执行时间
	 */
	public void schedule(final SchedulerTask task, final ScheduleIterator iterator) {
		Date time = iterator.next();
		if (time == null) {
			return;
		}
		synchronized (this) {
			if (cancelled) {
				return;
			}
			// Checking cancelled under the same lock as cancel avoids scheduling on a cancelled
			// Timer, which would throw IllegalStateException.
			timer.schedule(new TimerTask() {
				public void run() {
					try {
						task.run();
					} catch (RuntimeException e) {
						// Catching runtime failures keeps the Timer thread alive and lets the
						// chain of runs continue.
						e.printStackTrace();
					}
					schedule(task, iterator);
				}
			}, time);
		}
	}

	/**
	 * 取消所有任务
	 */
	public synchronized void cancel() {
		cancelled = true;
		timer.cancel();
	}
}
