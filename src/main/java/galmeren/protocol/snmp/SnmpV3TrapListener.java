/*
 * Receives SNMP traps through the library's shared default trap context. v3 traps are decoded with
 * the configured user, authentication and privacy settings, and the result is passed to a handler.
 * start registers this object on the trap port and stop removes it, while processTrapEvent sets
 * the handler that trapReceived calls. The setters only store settings, which are read each time a
 * trap arrives.
 */
package galmeren.protocol.snmp;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Observable;

import org.apache.log4j.Logger;

import uk.co.westhawk.snmp.event.TrapEvent;
import uk.co.westhawk.snmp.event.TrapListener;
import uk.co.westhawk.snmp.stack.DefaultTrapContext;
import uk.co.westhawk.snmp.stack.Pdu;
import uk.co.westhawk.snmp.stack.SnmpConstants;
import uk.co.westhawk.snmp.stack.SnmpContextv3;

public class SnmpV3TrapListener extends Observable implements TrapListener, SnmpTrapListener
{
	private Logger logger = Logger.getLogger(this.getClass().getName());

	private SnmpContextv3 context;
	private DefaultTrapContext defTrap;

	private String socketType = "Standard";
	private String host = "127.0.0.1";
	private int port = SnmpGlobal.SNMP_TRAP_PORT;

	/**
	 * Set by processTrapEvent. Until then, each decoded trap ends in the catch block of
	 * trapReceived and is only logged.
	 */
	private SnmpTrapHandler handler;
	
	private byte[] contextEngineId;
	private String contextName;
	private String userName;
	private boolean useAuthentication;
	private String userAuthPassw;
	private int protocol;
	private boolean usePrivacy;
	private String userPrivPassw;

	public SnmpV3TrapListener()
	{
		super();
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	/**
	 * A community name plays no part in v3 decoding, so the value is ignored.
	 */
	public void setCommunity(String community)
	{
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}
	
	public void setUseAuthentication(boolean useAuthentication)
	{
		this.useAuthentication = useAuthentication;
	}
	
	public void setUserAuthenticationPassword(String userAuthPassw)
	{
		this.userAuthPassw = userAuthPassw;
	}
	
	public void setAuthenticationProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	public void setUsePrivacy(boolean usePrivacy)
	{
		this.usePrivacy = usePrivacy;
	}
	
	public void setUserPrivacyPassword(String userPrivPassw)
	{
		this.userPrivPassw = userPrivPassw;
	}
	
	public void setContextEngineId(byte[] contextEngineId)
	{
		this.contextEngineId = contextEngineId;
	}
	
	public void setContextName(String contextName)
	{
		this.contextName = contextName;
	}

	public void start()
	{
		try
		{
			host = InetAddress.getLocalHost().getHostName();
			// getInstance gives the shared listener for this port and socket type. On an
			// IOException, start returns without registering or logging the start.
			defTrap = DefaultTrapContext.getInstance(port, socketType);
			defTrap.addTrapListener(this);
		} catch (IOException exc)
		{
			exc.printStackTrace();
			return;
		}
		
		logger.info("SnmpV2cTrapListener start.");
	}

	public void stop()
	{
		if (defTrap != null)
		{
			// Unregistering stops further trapReceived calls; the shared trap context itself is
			// not destroyed here.
			defTrap.removeTrapListener(this);
			defTrap = null;
		}
		if (context != null)
		{
			context.destroy();
			context = null;
		}
	}

	public void trapReceived(TrapEvent evt)
	{
		// 只接受按配置的用户、认证和加密设置解码成功的v3陷阱
		if (evt.getVersion() != SnmpConstants.SNMP_VERSION_3)
			return;
		SnmpContextv3 trapContext = null;
		try
		{
			// A short-lived context for each trap carries the settings needed to authenticate and
			// decrypt the message. It targets the sender's address and the listening port.
			trapContext = new SnmpContextv3(evt.getHostAddress(), port, socketType);
			trapContext.setUserName(userName);
			trapContext.setUseAuthentication(useAuthentication);
			trapContext.setUserAuthenticationPassword(userAuthPassw);
			trapContext.setAuthenticationProtocol(protocol);
			trapContext.setUsePrivacy(usePrivacy);
			trapContext.setUserPrivacyPassword(userPrivPassw);
			// processIncomingTrap decodes the raw bytes. A wrong user or password makes it throw,
			// and the trap is then dropped with only a log line.
			Pdu trapPdu = trapContext.processIncomingTrap(evt.getMessage());
			handler.handleTrapEvent(new TrapEvent(evt.getHostAddress(), trapPdu));
		} catch (Exception e)
		{
			logger.info(e.getMessage());
		} finally
		{
			if (trapContext != null)
				trapContext.destroy();
		}
	}

	public void processTrapEvent(SnmpTrapHandler handler)
	{
		this.handler = handler;
	}
}
