/*
 * Keeps a record (process returns 1) when its facility is in the list parsed from the "Command"
 * property, or when no list is set; otherwise it returns 0.
 */
package galmeren.service.syslog.filter;

import galmeren.service.syslog.data.SyslogObject;

public class FacilityFilter extends SyslogFilter{
	private int[] facilities = null;
	
	public int process(SyslogObject syslogOb){
		if(facilities == null){
			return 1;
		}else{
			for(int i = 0; i < facilities.length; i++){
				if(syslogOb.facility == facilities[i]){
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
			facilities = new int[fstrs.length];
			for(int i = 0; i < fstrs.length; i++){
				// Entries are not trimmed, so a value such as "3, 4" makes parseInt throw
				// NumberFormatException.
				facilities[i] = Integer.parseInt(fstrs[i]);
			}
		}
	}
}
