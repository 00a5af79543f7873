/*
 * Parses one format token of the form prefix%T(n)name%postfix into public fields, where T is a
 * single letter matching one of the STAT_TYPE_* codes.
 */
package galmeren.service.syslog.data;

public class StatFormat {
	public static final char STAT_TYPE_COUNT = 'C';

	public static final char STAT_TYPE_SUM = 'M';

	public static final char STAT_TYPE_STRING = 'S';

	public static final char STAT_TYPE_INT = 'I';

	public static final char STAT_TYPE_LONG = 'L';

	public static final char STAT_TYPE_IPADDR = 'A';

	public static final char STAT_TYPE_FLOAT = 'F';

	public static final char STAT_TYPE_PRIORITY = 'P';

	public static final char STAT_TYPE_FACILITY = 'Y';

	public static final char STAT_TYPE_PROGRAM = 'G';
	
	public static final char STAT_TYPE_HOSTNAME = 'N';
	
	public static final char STAT_TYPE_HOST = 'H';

	public static final char STAT_TYPE_EVENTTYPE = 'T';

	public static final char STAT_TYPE_EVENTDESCR = 'D';

	public int type;

	public int length;

	public String name;

	public String prefix;

	public String postfix;

	/**
	 * Example: "[%I(5)count%]" gives prefix "[", type 'I', length 5, name "count" and postfix "]".
	 * Without a '%', every field keeps its default: type 0, length 0, strings null.
	 */
	public StatFormat(String formatstr) {
		int start = formatstr.indexOf("%");
		if (start == -1) {
			return;
		}
		prefix = formatstr.substring(0, start);
		type = formatstr.charAt(start + 1);
		// The '(' is searched from the start of the string, so a '(' in the prefix changes where
		// the length is read. A missing ')' makes substring throw.
		start = formatstr.indexOf("(");
		int end = formatstr.indexOf(")", start + 1);
		String lengthstr = formatstr.substring(start + 1, end);
		length = Integer.parseInt(lengthstr);
		start = end + 1;
		end = formatstr.indexOf("%", start);
		name = formatstr.substring(start, end);
		postfix = formatstr.substring(end + 1, formatstr.length());
	}

}
