/*
 * Keeps a record (returns 1) when its message contains any of the trimmed, comma-separated
 * "Command" strings, or when none are set; otherwise it returns 0.
 */
package galmeren.service.syslog.filter;

import galmeren.service.syslog.data.SyslogObject;

public class MatchFilter extends SyslogFilter{
	private String[] msgs = null;
	
	public int process(SyslogObject syslogOb){
		if(msgs == null){
			return 1;
		}else{
			for(int i = 0; i < msgs.length; i++){
				// Case-sensitive substring test; an empty entry, as from ",err", matches every
				// message because indexOf("") is 0.
				if(syslogOb.message.indexOf(msgs[i]) > -1){ 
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
			msgs = new String[fstrs.length];
			for(int i = 0; i < fstrs.length; i++){
				msgs[i] = fstrs[i].trim();
			}
		}
	}
}
