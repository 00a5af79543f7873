/*
 * Shared SNMP defaults: the standard agent and trap ports, names for timeout and community
 * settings, and default read and write communities.
 */
package galmeren.protocol.snmp;

public class SnmpGlobal {
	
	public static int SNMP_PORT = 161;
	public static int SNMP_TRAP_PORT = 162;

	public static String SNMP_TIMEOUT = "SnmpTimeOut";
	public static String SNMP_COMMUNITY_GET = "SnmpCommunityGet";
	public static String SNMP_COMMUNITY_SET = "SnmpCommunitySet";
	
	public static String GET_DEFAULT = "public";
	public static String SET_DEFAULT = "private";
	

}
