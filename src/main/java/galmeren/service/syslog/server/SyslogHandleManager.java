/*
 * Builds an ordered chain of SyslogHandle objects from the configured handle descriptions and
 * passes each syslog record through that chain. Each description's Type selects a configured
 * Class, which is instantiated by reflection and given every description entry as a property.
 * processSyslog walks the chain in list order, and freeSyslogHandles closes the handles that are
 * also SyslogAction.
 */
package galmeren.service.syslog.server;

import galmeren.service.syslog.action.SyslogAction;
import galmeren.service.syslog.data.SyslogObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class SyslogHandleManager {

	private ArrayList handellist = new ArrayList();
		
	private Logger logger =Logger.getLogger(getClass().getName());
	
	public SyslogHandleManager() {
		for(Iterator ihandles=SyslogConfig.getSyslogHandles().iterator();ihandles.hasNext();){
			Map handledsp=(Map)ihandles.next();
			String typetr=(String)handledsp.get("Type");
			// A description without a Type, with an unknown Type, or whose type has no Class is
			// skipped silently.
			if(typetr==null)continue;
			Map type=SyslogConfig.getSyslogHandleType(typetr);
			if(type==null)continue;
			
			String classstr=(String)type.get("Class");
			if(classstr==null)continue;
			// A failing class load, cast or property set only prints the stack trace; that handle
			// is left out and the rest still load.
			try {
				SyslogHandle handle=(SyslogHandle)Class.forName(classstr).newInstance();
				
				for(Iterator ikeys=handledsp.keySet().iterator();ikeys.hasNext();){
					String name=(String)ikeys.next();
					handle.setProperty(name,(String)handledsp.get(name));
				}
				
				addSyslogHandle(handle);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public void addSyslogHandle(SyslogHandle handle){
		handellist.add(handle);
	}
	
	public void removeSyslogHandle(SyslogHandle handle){
		handellist.remove(handle);
	}
	
	/**
     * 释放syslog的资源连接。
     **/
	public void freeSyslogHandles(){
		for(Iterator ihandellist=handellist.iterator();ihandellist.hasNext();){
            SyslogHandle handle=(SyslogHandle)ihandellist.next();
            if(handle instanceof SyslogAction){
                SyslogAction action=(SyslogAction)handle;
                action.close();
            }
        }
	}
	
	/**
	 * 系统处理
	 * @param syslogOb
	 */
	public void processSyslog(SyslogObject syslogOb){  
        for(int i=0;i<handellist.size();i++){
            SyslogHandle handle=(SyslogHandle)handellist.get(i);
            if(logger.isDebugEnabled()){
            	logger.debug("Syslog handle:"+handle.getProperty("Name"));
            }
            // A handle whose Effect is "false" in any letter case is skipped, while a missing
            // Effect leaves the handle active.
            if("false".equalsIgnoreCase(handle.getProperty("Effect"))){
            	continue;
            }
            // Any nonzero result lets the record go on to the next handle.
            int re=handle.process(syslogOb);
            if(re == 0){//返回0,立即终止处理
            	break;
            }
        }
    }
}
