/*
 * Orders StatObject rows by the entry at position index of their values array, multiplying by
 * sort; with sort -1, values 9 and 4 give -1, so the 9 row comes first.
 */
package galmeren.service.syslog.report;

import galmeren.common.StatObject;

import java.util.Comparator;

class SortComparator implements Comparator{
	public static final int SORT_ASCEND = 1;
	public static final int SORT_DSCEND = -1;
	
	private int sort = SORT_ASCEND;
	private int index = 1;
	
	public SortComparator(int sort, int index){
		this.sort = sort;
		this.index = index;
	}
	
	public int compare(Object a, Object b){
		StatObject al = (StatObject)a;
		StatObject bl = (StatObject)b;
		if(al.values[index] == bl.values[index])
			return 0;
		if(al.values[index] >= bl.values[index])
			return SORT_ASCEND * sort;
		else
			return SORT_DSCEND * sort;
	}
}
