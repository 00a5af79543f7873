/*
 * Receives traps from the westhawk trap context on the configured port and decodes each v1 or v2c
 * message with a throwaway context that carries the configured community. It then passes a rebuilt
 * TrapEvent to the handler set by processTrapEvent. The handler should be set before start,
 * because traps can arrive as soon as the listener registers.
 */
package galmeren.protocol.snmp;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

import uk.co.westhawk.snmp.event.TrapEvent;
import uk.co.westhawk.snmp.event.TrapListener;
import uk.co.westhawk.snmp.pdu.OneTrapPduv1;
import uk.co.westhawk.snmp.pdu.OneTrapPduv2;
import uk.co.westhawk.snmp.stack.AsnObject;
import uk.co.westhawk.snmp.stack.DecodingException;
import uk.co.westhawk.snmp.stack.DefaultTrapContext;
import uk.co.westhawk.snmp.stack.Pdu;
import uk.co.westhawk.snmp.stack.SnmpConstants;
import uk.co.westhawk.snmp.stack.SnmpContext;
import uk.co.westhawk.snmp.stack.SnmpContextv2c;
import uk.co.westhawk.snmp.stack.TrapPduv1;
import uk.co.westhawk.snmp.stack.TrapPduv2;

public class SnmpV1TrapListener implements SnmpTrapListener,TrapListener {
	
	private Logger logger = Logger.getLogger(this.getClass().getName());

	private DefaultTrapContext defTrap;
	
	
	private String socketType = "Standard";
	
	private String host = "127.0.0.1";
	
	private int port = SnmpGlobal.SNMP_TRAP_PORT;
	
	private String community = "public";
	
	private SnmpTrapHandler handler;

	public SnmpV1TrapListener(){
		// The debug level is static in AsnObject, so this raises it for every context in the
		// process until SnmpFactory.createSnmpAdaptor resets it.
		AsnObject.setDebug(6);
	}
	
	public void setPort(int port) {
		this.port = port;
		
	}
	
	public void setCommunity(String community) {
		this.community = community;
		
	}
	
	public void start() {
		try {
			// On IOException start returns without registering and without logging the start
			// message.
			defTrap = DefaultTrapContext.getInstance(port, socketType);
			defTrap.addTrapListener(this);
		} catch (IOException exc) {
			exc.printStackTrace();
			return;
		}
		logger.info("SnmpTrapListener start.");
	}

	public void stop() {
		if (defTrap != null) {
			defTrap.removeTrapListener(this);
		}
		// Clearing the field makes a repeated stop do nothing.
		defTrap = null;
	}

	public void trapReceived(TrapEvent evt) {
		try {
			Pdu trapPdu = processIncomingTrap(evt);
			if(trapPdu == null)
				return;
			// The decoded PDU is wrapped with the sender's address, so the handler gets a parsed
			// trap rather than raw bytes.
			TrapEvent trap = new TrapEvent (evt.getHostAddress(),trapPdu);
			handler.handleTrapEvent(trap);
		} catch (Exception e) {
			// Decoding errors and handler exceptions alike are only logged here and never reach
			// the trap context.
			logger.info(e.getMessage());
		}
	}

	public void processTrapEvent(SnmpTrapHandler handler) {
		this.handler = handler;
	}
	// decodes v1 and v2c traps; other versions give null
	public Pdu processIncomingTrap(TrapEvent evt)throws DecodingException, IOException {
		SnmpContext context = null;
		if(evt.getVersion() == SnmpConstants.SNMP_VERSION_1){
			context = new SnmpContext(host, port, socketType);
		}else if(evt.getVersion() == SnmpConstants.SNMP_VERSION_2c){
			context = new SnmpContextv2c(host, port, socketType);
		}else
			return null;
		// The context is destroyed in finally, so it never outlives the call, even when decoding
		// throws.
		try{
			context.setCommunity(community);
			return context.processIncomingTrap(evt.getMessage());
		}finally{
			context.destroy();
		}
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

}
