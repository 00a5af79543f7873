/*
 * Manages performance collection tasks stored in conf/performance.xml, like CollectionEngin but
 * with a choice of collector per task. A task carrying a ServiceType key runs as a
 * ServiceMonitorCollection, and any other as a SnmpFlowCollection. collectTasks holds every task's
 * attribute map by ID, and collectMap holds only the running collectors. Adding, updating or
 * deleting a task keeps both maps in step with the schedule and then rewrites the file.
 * stopService clears memory only, and startService loads the file again.
 */
package galmeren.service.flowengin;

import galmeren.service.schedule.ScheduleManager;
import galmeren.util.xml.XmlTool;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;

public class PerformanceEngin {
	
    /**
     * Overwritten by each constructor call; getPerformanceEngin returns the latest instance, or
     * null before the first.
     */
    private static PerformanceEngin engin=null;
    public static final int ABSOLUTE_VALUE=1;
    public static final int RELATIVE_VALUE=2;
    public static final int RATE_VALUE=3;
    
    private static String configfile="conf"+File.separator+"performance.xml";
    
    /**
     * Task ID to running collector of either kind; disabled tasks have no entry.
     */
    private HashMap collectMap;
    /**
     * Task ID to attribute map for every task, the exact content saveCollectTasks writes back.
     */
    private HashMap collectTasks;
    
    private boolean isactive=false;
    
    /**
     * Reads and schedules the file's tasks at once, leaving the engine active.
     */
    public PerformanceEngin(){
        this.collectMap=new HashMap();
        this.collectTasks=new HashMap();
        this.engin=this;
        initCollectTasks();
        this.isactive=true;
    }
    
    public static PerformanceEngin getPerformanceEngin(){
    	return PerformanceEngin.engin;
    }
    
    public boolean startService() {
        if ( this.isactive ) return true;
        this.initCollectTasks();
        this.isactive=true;
        return this.isactive;
    }
    
    public void stopService(){
        if ( !this.isactive ) return;
        // Walks a shallow copy of the task map and unschedules every ID, disabled ones included;
        // free() is skipped where no collector exists.
        Map tasks=(Map)this.collectTasks.clone();
        Iterator itasks=tasks.keySet().iterator();
        while ( itasks.hasNext() ){
            String taskid=(String)itasks.next();
            // 只停止采集，配置文件中的任务保留，启动时重新读入
            this.removeCollection(taskid);
        }
        this.collectTasks.clear();
        this.isactive=false;
    }
    
    public boolean isActive() {
        return this.isactive;
    }
    
    public Map getEnvironment() {
        return null;
    }
    
    public void setEnvironment(Map environment){
    }
    
    public boolean isLogDirExist(String dir){
        File logdir=new File(dir);
        if ( logdir.isDirectory() && logdir.exists() ){
            return true;
        }else{
            return false;
        }
    }
    
    public Map getCollectTasks(){
        return this.collectTasks;
    }
    
    /**
     * Unknown or disabled IDs give {0} instead of null.
     */
    public double[] getCollectCurrentValue(String id){
        Collection col=(Collection)this.collectMap.get(id);
        if ( col!=null ) return col.getCurrentValue();
        else return new double[]{0};
    }
    
    /**
     * Only the presence of the ServiceType key decides the collector, not its value. ID and Enable
     * must be String values, and only "true", case-sensitive, starts collection.
     */
    public void addCollectTask(Map task){
        String taskid=(String)task.get("ID");
        String enable=(String)task.get("Enable");
        if ( enable.equals("true") ){
        	Collection collect = null;
        	if (task.get("ServiceType") == null)
        		collect=new SnmpFlowCollection();
        	else 
        		collect=new ServiceMonitorCollection();
            collect.setEnvironment(task);
            this.addCollection(taskid,collect);
        }
        this.collectTasks.put(taskid,task);
        this.saveCollectTasks();
    }
    
    /**
     * The ID must already exist. ServiceType is looked up in the incoming map only, so an update
     * that leaves it out builds a SnmpFlowCollection even when the stored task had one. That
     * collector's environment is also the incoming map, not the merged one, so it needs its own
     * CollectInterval.
     */
    public void updateCollectTask(Map task){
        String id=(String)task.get("ID");
        Map taskmap=(Map)this.collectTasks.get(id);
        String oldenable=(String)taskmap.get("Enable");
        if ( oldenable.equals("true") ){
            this.removeCollection(id);
        }
        taskmap.putAll(task);
        String enable=(String)task.get("Enable");
        if ( enable.equals("true") ){
        	Collection collect = null;
        	if (task.get("ServiceType") == null)
        		collect=new SnmpFlowCollection();
        	else 
        		collect=new ServiceMonitorCollection();
            collect.setEnvironment(task);
            this.addCollection(id,collect);
        }
        this.saveCollectTasks();
    }
    
    /**
     * The stored Enable flag decides whether a collector must be stopped before the task is
     * dropped and the file rewritten.
     */
    public void deleteCollectTask(String taskid){
        Map taskmap=(Map)this.collectTasks.get(taskid);
        String oldenable=(String)taskmap.get("Enable");
        if ( oldenable.equals("true")){
            this.removeCollection(taskid);
        }
        this.collectTasks.remove(taskid);
        this.saveCollectTasks();
    }
    
    private void addCollection(String collectid,Collection collection){
        CollectionSchedulerTask task=new CollectionSchedulerTask(collection);
        int icoltime=Integer.parseInt((String)collection.getEnvironment().get("CollectInterval"));
        java.util.Calendar coltime=java.util.Calendar.getInstance();
        // Delays the first run by a random 0 to 59 seconds; Math.random() of 0.25 gives 15.
        coltime.add(java.util.Calendar.SECOND,(int)(Math.random()*60));
        // Repeats every CollectInterval units of Calendar.MINUTE; a non-numeric interval throws
        // before scheduling or storing.
        ScheduleManager.getScheduleManager().addScheduleTask(collectid,task,coltime,
                java.util.Calendar.MINUTE,icoltime,0);
        this.collectMap.put(collectid,collection);
    }
    
    private void removeCollection(String collectid){
        // Unscheduling comes before free() so the schedule no longer holds the collector being
        // released.
        ScheduleManager.getScheduleManager().removeScheduleTask(collectid);
        Collection collect=(Collection)this.collectMap.get(collectid);
        if ( collect!=null ) collect.free();
        this.collectMap.remove(collectid);
    }
    
    /**
     * All root children are read as tasks regardless of element name. An unreadable file loads
     * nothing, and a JDOMException keeps tasks already loaded.
     */
    private void initCollectTasks(){
        try{
            XmlTool xmlTool=new XmlTool();
            if ( !xmlTool.read(configfile ) ) return;
            Element root = xmlTool.getRootElement();
            Iterator taskelements=root.getChildren().iterator();
            while ( taskelements.hasNext() ){
                Element taskelement=(Element)taskelements.next();
                Map task=new HashMap();
                Iterator itasks=taskelement.getAttributes().iterator();
                while ( itasks.hasNext() ){
                    Attribute taskpro=(Attribute)itasks.next();
                    task.put(taskpro.getName(),taskpro.getValue());
                }
                String taskid=(String)task.get("ID");
                String enable=(String)task.get("Enable");
                if ( enable.equals("true") ){
                	Collection collect = null;
                	if (task.get("ServiceType") == null)
                		collect=new SnmpFlowCollection();
                	else 
                		collect=new ServiceMonitorCollection();
                    collect.setEnvironment(task);                
                    this.addCollection(taskid,collect);
                }
                this.collectTasks.put(taskid,task);
            }
        }catch(JDOMException e){
            e.printStackTrace();
        }
    }
    
    /**
     * Replaces only the task elements of the reread file and writes it back; nothing is saved if
     * the read fails, and a non-String attribute value throws ClassCastException.
     */
    private void saveCollectTasks(){
        try{
            XmlTool xmlTool=new XmlTool();
            if ( !xmlTool.read(configfile) ) return;
            Element root = xmlTool.getRootElement();
            root.removeChildren("task");
            Iterator itasks=this.collectTasks.values().iterator();
            while ( itasks.hasNext() ){
                Map task=(Map)itasks.next();
                Element taskelement=new Element("task");
                Iterator iattributes=task.keySet().iterator();
                while ( iattributes.hasNext() ){
                    String key=(String)iattributes.next();
                    String value=(String)task.get(key);
                    taskelement.setAttribute(key,value);
                }
                root.addContent(taskelement);
            }
            xmlTool.write(configfile);
        }catch(JDOMException e){
            e.printStackTrace();
        }catch(IOException e){
            e.printStackTrace();
        }
    }
    
    public static void main(String[] args){
        PerformanceEngin engin=new PerformanceEngin();
        engin.initCollectTasks();
    }
}
