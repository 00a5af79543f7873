/*
 * Drives SNMP v1 polling through the westhawk stack: initSnmpAdaptor opens one SnmpContext to the
 * agent, then each get, get-next or set call builds a fresh BlockPdu on it, sets the read or write
 * community and blocks for the reply. The last PDU is kept for getErrorString. Traps go out on a
 * separate context made per call, and free releases the polling context.
 */
package galmeren.protocol.snmp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import uk.co.westhawk.snmp.pdu.BlockPdu;
import uk.co.westhawk.snmp.pdu.OneTrapPduv1;
import uk.co.westhawk.snmp.stack.AsnObject;
import uk.co.westhawk.snmp.stack.SnmpContext;
import uk.co.westhawk.snmp.stack.varbind;

public class SnmpV1Adaptor  implements SnmpAdaptor{
	
	/**
	 * Null until initSnmpAdaptor succeeds; a request made before then hits a NullPointerException
	 * inside the try and comes back as an SnmpException.
	 */
	private SnmpContext context = null;
	
	private BlockPdu pdu ; 
	
	private String socketType = "Standard";
	
	private String host = "127.0.0.1";
	
	private String getComm = "public";
	
	private String setComm = "private";
	
	private int port = SnmpGlobal.SNMP_PORT;
	
	/**
	 * One entry per attempt, in milliseconds, so the defaults give four attempts and wait at most
	 * 3500 ms in total before the request fails.
	 */
	private int[] retries = {500, 1000, 1000 ,1000};
	
	private int timeout = 1000;
	
	public void initSnmpAdaptor(String host, int port) throws SnmpException {
		// Destroying the old context first releases its socket when the adaptor is pointed at a
		// new agent.
		if(context != null)
			context.destroy();
		
		try{
			context = new SnmpContext(host,port,socketType);
		}catch(IOException exc){
			exc.printStackTrace();
			throw new SnmpException(exc.getMessage());
		}
		// Recorded only after the context opens, so a failed call leaves the reported target
		// unchanged.
		this.host = host;
		this.port = port;
	}
	public varbind snmpGet(String oid) throws SnmpException {
		try{
			// Reads and writes share this context, so the community is set before every PDU rather
			// than once at init.
			context.setCommunity(getComm);
			pdu = new BlockPdu(context);
			pdu.setPduType(BlockPdu.GET);
			pdu.setRetryIntervals(retries);
			pdu.addOid(oid);
			// Blocks until the agent replies or every retry interval has elapsed; any failure,
			// including a timeout, becomes an SnmpException.
			return pdu.getResponseVariableBinding();
		}catch(Exception exc){
			throw new SnmpException(exc.getMessage());
		}
	}
	public varbind[] snmpGetes(String[] oid) throws SnmpException {
		try{
			context.setCommunity(getComm);
			pdu = new BlockPdu(context);
			pdu.setPduType(BlockPdu.GET);
			pdu.setRetryIntervals(retries);
			pdu.addOid(oid);
			return pdu.getResponseVariableBindings();
		}catch(Exception exc){
			throw new SnmpException(exc.getMessage());
		}
	}
	public varbind snmpGetNext(String oid) throws SnmpException {
		try{
			context.setCommunity(getComm);
			pdu = new BlockPdu(context);
			pdu.setPduType(BlockPdu.GETNEXT);
			pdu.setRetryIntervals(retries);
			pdu.addOid(oid);
			return pdu.getResponseVariableBinding();
		}catch(Exception exc){
			throw new SnmpException(exc.getMessage());
		}
	}
	public varbind snmpSet(String oid, AsnObject val) throws SnmpException {
		try{
			context.setCommunity(setComm);
			pdu = new BlockPdu(context);
			pdu.setPduType(BlockPdu.SET);
			pdu.setRetryIntervals(retries);
			pdu.addOid(oid,val);
			return pdu.getResponseVariableBinding();
		}catch(Exception exc){
			throw new SnmpException(exc.getMessage());
		}
	}
	
	public varbind[] snmpSetes(String[] oid, AsnObject[] val)throws SnmpException {
		try{
			context.setCommunity(setComm);
			pdu = new BlockPdu(context);
			pdu.setPduType(BlockPdu.SET);
			pdu.setRetryIntervals(retries);
			// oid and val pair by index; a shorter val array raises an index error that is
			// rethrown as SnmpException, and extra values are ignored.
			for(int i = 0;i< oid.length;i ++){
				pdu.addOid(oid[i],val[i]);
			}
			return pdu.getResponseVariableBindings();
		}catch(Exception exc){
			throw new SnmpException(exc.getMessage());
		}
	}
	public void snmpSendTrap(String host, int port,String community, String enterprise, 
			   int generic, int specific, long timeticks) throws SnmpException {
		// Placeholder agent address, overwritten by the local host's address; if that lookup
		// fails, no trap is sent.
		byte[] address = {1,1,1,1};
		  
		try {
			address = InetAddress.getLocalHost().getAddress();
		} catch (UnknownHostException exc) {
			throw new SnmpException(exc.getMessage());
		}
		      
		SnmpContext contextTrap = null;
		try {
			contextTrap = new SnmpContext(host, port ,socketType);
			contextTrap.setCommunity(community);
		          
			// 陷阱由上下文的发送线程发出，发出后释放上下文的套接字和线程
		    OneTrapPduv1 pdu = new OneTrapPduv1(contextTrap) {
				protected boolean sendme() {
					boolean sent = super.sendme();
					context.destroy();
					// The send result is returned only after the release, so callers of sendme
					// still learn whether the trap went out.
					return sent;
				}
			};
		    pdu.setIpAddress(address);
		    pdu.setEnterprise(enterprise);
		    pdu.setGenericTrap(generic);
		          
		    pdu.setRetryIntervals(retries);
		          
		    pdu.setSpecificTrap(specific);
		    pdu.setTimeTicks(timeticks);
		          
			pdu.send();
		} catch (Exception exc) {
			// Setup or send failed, so the trap context is released here before the error is
			// rethrown with its message only.
			if (contextTrap != null)
				contextTrap.destroy();
			throw new SnmpException(exc.getMessage());
		}
	}
	public void snmpSendTrap(String host, int port,String community, String oid, AsnObject val) throws SnmpException {
	}
	
	public String getTargetHost() {
		return host;
	}
	
	public int getTargetPort() {
		return port;
	}
	
	public void setTimeOut(int msec) {
		this.timeout = msec;
	}
	
	public String getCommunityGet() {
		return getComm;
	}
	
	public void setCommunityGet(String s) {
		getComm = s;
	}
	
	public String getCommunitySet() {
		return setComm;
	}
	
	public void setCommunitySet(String s) {
		setComm = s;
	}
	public void setRetryIntervals(int[] msec) {
		this.retries = msec;
	}
	
	public byte getSnmpVersion() {
		return SNMP_VERSION_1;
	}
	
	public String getErrorString() {
		if(pdu != null)
			return pdu.getErrorStatusString();
		else
			return "no create snmp pdu";
	}
	
	public void setUserName(String userName){
	}
	public void setUseAuthentication(boolean useAuthentication){
	}
	public void setUserAuthenticationPassword(String userAuthPassw){
	}
	
	public void setAuthenticationProtocol(int protocol){
	}
	public void setUsePrivacy(boolean usePrivacy){
	}
	public void setUserPrivacyPassword(String userPrivPassw){
	}
	
	public void setContextEngineId(byte[] contextEngineId){
	}
	
	public void setContextName(String contextName){
	}
	

	public void free() {
		if(context!= null){
			context.destroy();
			context = null;
		}
	}
}
