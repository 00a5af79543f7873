package galmeren.service.schedule;

/**
 * 定时任务，由Scheduler按ScheduleIterator给出的时间执行
 *
 */
public abstract class SchedulerTask implements Runnable {
}
