package galmeren.service.schedule;

import java.util.Date;

/**
 * 定时任务执行的数据结构
 */
public interface ScheduleIterator {
    
    /**
     * 返回下次执行时间,null为结束执行
     */
    public Date next();
    
}
