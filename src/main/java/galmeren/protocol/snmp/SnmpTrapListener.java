/*
 * Receives incoming SNMP traps on a configurable port, with community and SNMPv3 user, security
 * and context settings. A handler is passed to processTrapEvent, and start and stop control
 * listening.
 */
package galmeren.protocol.snmp;

public interface SnmpTrapListener {
	
	public void setPort(int port);
	public void setCommunity(String community);
	
	public void setUserName(String userName);
	public void setUseAuthentication(boolean useAuthentication);
	public void setUserAuthenticationPassword(String userAuthPassw);
	public void setAuthenticationProtocol(int protocol);
	public void setUsePrivacy(boolean usePrivacy);
	public void setUserPrivacyPassword(String userPrivPassw);
	
	public void setContextEngineId(byte[] contextEngineId);
	public void setContextName(String contextName);

	
	public void processTrapEvent(SnmpTrapHandler handler);
	
	public void start();
	
	public void stop();
}
