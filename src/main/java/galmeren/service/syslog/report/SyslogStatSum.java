/*
 * Aggregates syslog records into StatObject rows keyed by their name columns. setStatCondition
 * must run first: it parses the filter into StatFormat columns and chooses the sort column and
 * direction. stat adds one record's counts and sums into its row. getStatResult hands over the
 * rows and empties the map. sort merges rows from several lists, then orders and truncates them.
 */
package galmeren.service.syslog.report;

import galmeren.common.StatObject;
import galmeren.service.syslog.data.StatFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class SyslogStatSum implements ISyslogStat{
    private Logger logger = Logger.getLogger(this.getClass().getName());

    /**
     * Keys are the name values joined with "%;"; when there are no name columns, the key is null.
     */
    private HashMap resultMap = new HashMap();
    private String statname = null;
    private String format = null;
    private int count = 0;
    private int sortindex = 0;
    private StatFormat[] statformats = null;
    private long[] statvalues = null;
    private SortComparator sortcomp = null;
    private int iptype = 2;
    
    public void setStatCondition(HashMap filter){
    	this.statname = (String)filter.get("name");
    	this.format = (String)filter.get("format");
    	String countstr = (String)filter.get("count");
    	if(countstr != null){
    		this.count = Integer.parseInt(countstr);
    	}
    	String iptypestr = (String)filter.get("iptype");
    	// iptype and statnum are required, since Integer.parseInt throws on a missing value.
    	iptype = Integer.parseInt(iptypestr);
    	String numstr = (String)filter.get("statnum");
    	int num = Integer.parseInt(numstr);
    	statformats = new StatFormat[num];
    	
    	String sortindexstr = (String)filter.get("sortindex");
    	int namenum = 0;
    	for(int i = 0; i < num; i++){
    		String valuestr = (String)filter.get("stat" + String.valueOf(i + 1));
    		statformats[i] = new StatFormat(valuestr);
        	if(statformats[i].type == StatFormat.STAT_TYPE_COUNT || statformats[i].type == StatFormat.STAT_TYPE_SUM){
        		if(sortindexstr != null && sortindexstr.equalsIgnoreCase(statformats[i].name)){
        			// sortindex counts only value columns. For example, with stat1 a host column,
        			// stat2 a count and stat3 a sum named bytes, and sortindex "bytes", i is 2 and
        			// namenum is 1, so it selects values[1].
        			sortindex = i - namenum;
        		}
        	}else{
        		namenum++;
        	}
    	}
    	statvalues = new long[num - namenum];
    	String sortcendstr = (String)filter.get("sortscend");
    	// With no sortscend entry the direction is -1, which puts larger values first.
    	int scend = -1;
    	if(sortcendstr != null){
    		scend = Integer.parseInt(sortcendstr);
    	}
    	sortcomp = new SortComparator(scend, sortindex);
    }
    
    public void stat(int facility, int priority, String program, String host, String msg){
    	// Records whose message lacks the format text are ignored.
    	if(format != null && msg.indexOf(format) == -1){
    		return;
    	}
    	int start = 0;
    	int end = 0;
    	int vcount = 0;
    	String name = null;
    	for(int i = 0; i < statformats.length; i++){
    		if(statformats[i].type == StatFormat.STAT_TYPE_COUNT){
    			statvalues[vcount] = 1;
    			vcount++;
    		}else if(statformats[i].type == StatFormat.STAT_TYPE_FACILITY){
    			if(name == null)
    				name = String.valueOf(facility);
    			else
    				name += "%;" + facility;
    		}else if(statformats[i].type == StatFormat.STAT_TYPE_PRIORITY){
    			if(name == null)
    				name = String.valueOf(priority);
    			else
    				name += "%;" + priority;
    		}else if(statformats[i].type == StatFormat.STAT_TYPE_PROGRAM){
    			if(name == null)
    				name = program;
    			else
    				name += "%;" + program;
    		}else if(statformats[i].type == StatFormat.STAT_TYPE_HOST){
    			if(name == null)
    				name = host;
    			else
    				name += "%;" + host;
    		}else{
	    		// Each search starts where the previous extraction ended, so the prefixes must
	    		// appear in the message in column order. A missing prefix or postfix drops the
	    		// whole record.
	    		start = msg.indexOf(statformats[i].prefix, end);
	    		if(start == -1){
	    			return;
	    		}
				start += statformats[i].prefix.length();
				if(statformats[i].postfix.equals("")){
					end = msg.length();
				}else{
					end = msg.indexOf(statformats[i].postfix, start);
				}
				if(end == -1){
					return;
				}
	    		String statvalue = msg.substring(start, end).trim();
	    		if(statformats[i].type == StatFormat.STAT_TYPE_IPADDR && iptype == 2){
						// The address is stored as the decimal string of SyslogUtil.ipToLong's
						// result.
						statvalue = String.valueOf(SyslogUtil.ipToLong(statvalue));
				}
	    		if(statformats[i].type == StatFormat.STAT_TYPE_SUM){
	    			// Text that is not a number throws NumberFormatException out of stat.
	    			statvalues[vcount] = Long.parseLong(statvalue);
	    			vcount++;
				}else{
		    		if(name == null)
		    			name = statvalue;
		    		else
		    			name += "%;" + statvalue;
				}
    		}
    	}
    	StatObject statob = (StatObject)resultMap.get(name);
    	if(statob == null){
    		statob = new StatObject();
    		statob.names = name == null ? new String[0] : name.split("%;");
    		// A new row starts at zero and then receives this record's values in the loop below.
    		statob.values = new long[vcount];
    		resultMap.put(name, statob);
    	}
    	for(int i = 0; i < vcount; i++){
    		statob.values[i] = statob.values[i] + statvalues[i];
    	}
    }

    public ArrayList getStatResult(){
		ArrayList re = new ArrayList(resultMap.values());
		// Clearing the map means a later call returns only the records added since this call.
		resultMap.clear();
		return re;
    }
    
    /**
     * Rebuilds each row's key from its names and adds duplicates into the first row seen, changing
     * that row in place. When count is positive, the merged rows are sorted with sortcomp and only
     * the first count are kept; when count is 0 they are returned unsorted.
     */
    public ArrayList sort(ArrayList list){
    	HashMap sortMap = new HashMap();
    	Iterator ilist = list.iterator();
    	while(ilist.hasNext()){
    		StatObject sob = (StatObject)ilist.next();
    		String name = null;
    		for(int i = 0; i < sob.names.length; i++){
    			if(name == null)
    				name = sob.names[i];
    			else
        			name += "%;" + sob.names[i];
    		}
    		StatObject mapsob = (StatObject)sortMap.get(name);
    		if(mapsob == null){
    			sortMap.put(name, sob);
    		}else{
    	    	for(int i = 0; i < sob.values.length; i++){
    	    		mapsob.values[i] = sob.values[i] + mapsob.values[i];
    	    	}
    		}
    	}
    	ArrayList re = new ArrayList(sortMap.values());
		if(count > 0){
        	Collections.sort(re, sortcomp);
	        if(count < re.size()){
	        	re = new ArrayList(re.subList(0,count));
	        }
		}
    	return re;
    }

    public void save(ArrayList list, long starttime, long endtime) {
		
	}

}
