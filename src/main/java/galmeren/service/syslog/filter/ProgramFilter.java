/*
 * Keeps a record (returns 1) when its program name equals any trimmed, comma-separated "Command"
 * entry, ignoring case, or when none are set; otherwise it returns 0.
 */
package galmeren.service.syslog.filter;

import galmeren.service.syslog.data.SyslogObject;

public class ProgramFilter extends SyslogFilter{
	private String[] processes = null;
	
	public int process(SyslogObject syslogOb){
		if(processes == null){
			return 1;
		}else{
			for(int i = 0; i < processes.length; i++){
				// Whole-name match: "sshd" matches "SSHD" but not "sshd2".
				if(syslogOb.program.equalsIgnoreCase(processes[i])){ 
					return 1;
				}
			}
			return 0;
		}
	}
	
	public void setProperty(String name, String value){
		super.setProperty(name, value);
		if(name.equalsIgnoreCase("Command")){
			String[] fstrs = value.split(",");
			processes = new String[fstrs.length];
			for(int i = 0; i < fstrs.length; i++){
				processes[i] = fstrs[i].trim();
			}
		}
	}
}
