/*
 * Keeps a record (returns 1) when its priority is in the list parsed from the "Command" property,
 * or when no list is set; otherwise it returns 0.
 */
package galmeren.service.syslog.filter;

import galmeren.service.syslog.data.SyslogObject;

public class PriorityFilter extends SyslogFilter{
	private int[] prioritys = null;
	
	public int process(SyslogObject syslogOb){
		if(prioritys == null){
			return 1;
		}else{
			for(int i = 0; i < prioritys.length; i++){
				if(syslogOb.priority == prioritys[i]){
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
			prioritys = new int[fstrs.length];
			for(int i = 0; i < fstrs.length; i++){
				// Entries must be bare integers; a space, as in "3, 4", makes parseInt throw.
				prioritys[i] = Integer.parseInt(fstrs[i]);
			}
		}
	}
}
