/*
 * Wraps a Collection so a scheduler can trigger its collect step on each run.
 */
package galmeren.service.flowengin;

import galmeren.service.schedule.SchedulerTask;

class CollectionSchedulerTask extends SchedulerTask{
    private Collection collection=null;
    
    public CollectionSchedulerTask(Collection collection){
        this.collection=collection;
    }
    
    public void run(){
        // Throws NullPointerException here if the task was constructed with a null collection.
        this.collection.collect();
    }
}
