/*
 * Yields the run times of a repeating task: each call to next() moves one shared Calendar forward
 * by a fixed step and returns its date, until a run limit is reached.
 */
package galmeren.service.schedule;

import java.util.Calendar;
import java.util.Date;

public class DefaultScheduleIterator implements ScheduleIterator{
    
    private Calendar taskTime;
    private int taskNum = 0; //0-定时任务，小于0-循环执行，大于0-执行次数
    private int timeType;
    private int timeNum;
    private int runNum = 0;
    
    /**
     *
     * @param taskTime 第一个任务的执行时间
     * @param timeType 时间单位: Calendar.DATE...
     * @param timeNum 当前数值加上timeNum为下次任务的执行时间
     * @param taskNum 任务总数(执行次数)
     */
    public DefaultScheduleIterator(Calendar taskTime, int timeType, int timeNum, int taskNum){
        this.taskTime = taskTime;
        this.timeType = timeType;
        this.taskNum = taskNum;
        this.timeNum = timeNum;
        // A negative count becomes 0, which next() treats as no limit.
        if(this.taskNum<0) this.taskNum = 0;
        // next()先加上一个间隔，第一次返回的就是taskTime
        taskTime.add(this.timeType, -this.timeNum);
    }
    
    public Date next() {
        if(taskNum != 0 && runNum >= taskNum){
            return null;
        }
        // With taskNum 2 the calls return taskTime, then one step later, then null.
        taskTime.add(timeType, timeNum);
        if(taskNum != 0) runNum ++;
        return taskTime.getTime();
    }
    
}
