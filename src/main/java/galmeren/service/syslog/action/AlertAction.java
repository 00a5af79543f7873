/*
 * Wraps a syslog handle built from the "Command" property and, whenever that handle's process
 * returns 1 for a message, builds an MEvent alert and passes it to the AlertNotifyEngin if one
 * exists. The "Command" property has to be set before process can raise anything. The
 * "Description" and "Severity" properties fill the matching alert fields.
 */
package galmeren.service.syslog.action;

import galmeren.common.MEvent;
import galmeren.service.alertengin.AlertNotifyEngin;
import galmeren.service.syslog.data.SyslogObject;
import galmeren.service.syslog.filter.SyslogFilter;
import galmeren.service.syslog.server.SyslogConfig;
import galmeren.service.syslog.server.SyslogHandle;

import java.util.Map;

import org.apache.log4j.Logger;

public class AlertAction extends SyslogAction{
    private Logger logger = Logger.getLogger(getClass().getName());
    private SyslogHandle handle = null;
    private String description = "";
    private int severity ;

    public AlertAction(){
        
    }
    
    public int process(SyslogObject syslogOb) {
        // Until a handle has been built there is nothing to test, so no alert is raised; every
        // path returns 1.
        if(handle == null) return 1;
        int re = handle.process(syslogOb);
        if(re == 1){
            //send alert notification
            MEvent alert = new MEvent();
            alert.setSeverity(severity);
            alert.setMessage("类型=日志,内容="+syslogOb.message);
            alert.setDescription(description);
            alert.setSourceIP(syslogOb.host);
            alert.setTime(syslogOb.timestamp);
            alert.setType("日志");

            if(AlertNotifyEngin.getAlertNotifyEngin() != null)
                AlertNotifyEngin.getAlertNotifyEngin().sendAlertNotification(alert);
        }
        return 1;
    }
    
    public void setProperty(String name, String value) {
        super.setProperty(name, value);
        if(name.equalsIgnoreCase("Command")){
            String funcstr = value.trim();
            if(!funcstr.startsWith("alert("))
                return;
            // The value must contain a second "(" after "alert(". For "alert(regex(err))" the
            // handle type name is "regex".
            String handlename = funcstr.substring(6,funcstr.indexOf("(",6));
            Map type = SyslogConfig.getSyslogHandleType(handlename);
            if(type == null) return;
            String classstr = (String)type.get("Class");
            if(classstr == null) return;
            try {
                handle = (SyslogHandle)Class.forName(classstr).newInstance();
                // Drops "alert(" and the final character, so "alert(regex(err))" becomes
                // "regex(err)".
                String command = funcstr.substring(6,funcstr.length()-1);
                if(handle instanceof SyslogFilter)
                    command = command.substring(command.indexOf("(") + 1,command.length() - 1).trim();
                handle.setProperty("Command",command);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(name.equalsIgnoreCase("Description")){
            description = value;
        }else if(name.equalsIgnoreCase("Severity")){
            // A non-numeric value throws NumberFormatException, which this method does not catch.
            severity = Integer.parseInt(value);
        }
        return;
    }

    public void close() {
        
    }
}
