/*
 * Keeps a single shared registry that maps task IDs to running Schedulers, so a task can be
 * scheduled under an ID and later cancelled by that same ID.
 */
package galmeren.service.schedule;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 定时任务管理类
 *
 */
public class ScheduleManager {

	protected Map scheduleList = new HashMap();

    private static ScheduleManager schedulerManager = new ScheduleManager();

    public static ScheduleManager getScheduleManager() {
        return schedulerManager;
    }

    public void addScheduleTask(String taskID,SchedulerTask schedulerTask,
    		Calendar taskTime, int timeType, int timeNum, int taskNum){
    	// 同一ID的旧任务先取消
    	removeScheduleTask(taskID);
    	Scheduler scheduler = new Scheduler();
    	DefaultScheduleIterator schedulerIterator = new DefaultScheduleIterator(
    			taskTime, timeType, timeNum, taskNum);
    	// The scheduler is started before its map entry exists, and the Calendar passed in is
    	// moved back one step by the iterator constructor.
    	scheduler.schedule(schedulerTask, schedulerIterator);
    	scheduleList.put(taskID, scheduler);
    }
    
    public void removeScheduleTask(String taskID){
    	Scheduler scheduler = (Scheduler)scheduleList.get(taskID);
    	// Unknown IDs are ignored.
    	if(scheduler != null){
    		scheduler.cancel();
    		this.scheduleList.remove(taskID);
    		scheduler = null;
    	}
    }
}
