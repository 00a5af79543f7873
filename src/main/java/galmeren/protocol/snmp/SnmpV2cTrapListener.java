/*
 * Registers with the westhawk trap context on the configured port and forwards each incoming trap
 * event unchanged to the handler from processTrapEvent, but only after the message decodes under
 * the configured community. v1 traps use a throwaway context per trap. v2c traps reuse one
 * context, created on first use and released by stop.
 */
package galmeren.protocol.snmp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Observable;

import org.apache.log4j.Logger;

import uk.co.westhawk.snmp.event.TrapEvent;
import uk.co.westhawk.snmp.event.TrapListener;
import uk.co.westhawk.snmp.stack.DecodingException;
import uk.co.westhawk.snmp.stack.DefaultTrapContext;
import uk.co.westhawk.snmp.stack.SnmpConstants;
import uk.co.westhawk.snmp.stack.SnmpContext;
import uk.co.westhawk.snmp.stack.SnmpContextv2c;

public class SnmpV2cTrapListener extends Observable implements TrapListener,SnmpTrapListener {
	
	private Logger logger = Logger.getLogger(this.getClass().getName());
	
	private SnmpContextv2c context;
	
	private DefaultTrapContext defTrap;
	
	private String socketType = "Standard";
	
	private String host = "127.0.0.1";
	
	private int port = SnmpGlobal.SNMP_TRAP_PORT;
	
	private String community = "public";
	
	private SnmpTrapHandler handler;
	
	public void setPort(int port) {
		this.port = port;
		
	}
	

	public void setCommunity(String community) {
		this.community = community;
		
	}

	public void start() {
		try {
			// The receiving host name is looked up before the trap context is obtained; if either
			// step fails, start returns without registering.
			host = InetAddress.getLocalHost().getHostName();
			defTrap = DefaultTrapContext.getInstance(port, socketType);
			defTrap.addTrapListener(this);
		} catch (IOException exc) {
			exc.printStackTrace();
			return;
		}
		logger.info("SnmpV2cTrapListener start.");
	}

	public void stop() {
		if (defTrap != null) {
			defTrap.removeTrapListener(this);
		}
		defTrap = null;
		if (context != null) {
			// Stopping and destroying the cached context means a v2c trap after a restart builds a
			// fresh one with the current community.
			context.stop();
			context.destroy();
		}
		context = null;
	}

	public void trapReceived(TrapEvent evt) {
		try {
			// Only decoding errors are caught and logged; the handler call below sits outside the
			// try, so a handler must be set before traps arrive.
			if (!matchesCommunity(evt))
				return;
		} catch (Exception e) {
			logger.info(e.getMessage());
			return;
		}
		handler.handleTrapEvent(evt);
	}

	// v1 and v2c traps are decoded against the configured community
	private boolean matchesCommunity(TrapEvent evt) throws DecodingException, IOException {
		if (evt.getVersion() == SnmpConstants.SNMP_VERSION_1) {
			SnmpContext v1context = new SnmpContext(host, port, socketType);
			v1context.setCommunity(community);
			try {
				v1context.processIncomingTrap(evt.getMessage());
			} finally {
				v1context.destroy();
			}
			// The decoded PDU is discarded; reaching this line only shows that the message
			// decoded.
			return true;
		} else if (evt.getVersion() == SnmpConstants.SNMP_VERSION_2c) {
			if (context == null) {
				context = new SnmpContextv2c(host, port, socketType);
				// The community is applied only when the cached context is created, so a later
				// setCommunity takes effect only after stop clears it.
				context.setCommunity(community);
			}
			context.processIncomingTrap(evt.getMessage());
			return true;
		}
		// Versions other than 1 and 2c are dropped without reaching the handler.
		return false;
	}

	public void processTrapEvent(SnmpTrapHandler handler) {
		this.handler = handler;
		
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
