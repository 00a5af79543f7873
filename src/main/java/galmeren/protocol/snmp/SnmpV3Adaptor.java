/*
 * Wraps a westhawk SNMPv3 context so callers can issue GET, GETNEXT and SET requests and send v3
 * traps through the SnmpAdaptor interface. initSnmpAdaptor opens the context for a host and port.
 * The setters only store the user, authentication, privacy and context values in fields. Each
 * request copies all of them onto the context before building a fresh blocking PDU, so a change
 * takes effect on the next request. The last PDU is kept so getErrorString can report its error
 * status, and free destroys the context. Requests need initSnmpAdaptor to have run first; any
 * library failure, including a null context, is rethrown as SnmpException with its message.
 */
package galmeren.protocol.snmp;

import java.io.IOException;

import uk.co.westhawk.snmp.pdu.BlockPdu;
import uk.co.westhawk.snmp.pdu.OneTrapPduv2;
import uk.co.westhawk.snmp.stack.AsnObject;
import uk.co.westhawk.snmp.stack.SnmpContextv3;
import uk.co.westhawk.snmp.stack.varbind;

public class SnmpV3Adaptor implements SnmpAdaptor
{
	/**
	 * Opened by initSnmpAdaptor and shared by every request method; it is replaced on re-init and
	 * set to null by free.
	 */
	private SnmpContextv3 context;
	/**
	 * Holds the PDU of the most recent request, which getErrorString reads; each request
	 * overwrites it.
	 */
	private BlockPdu pdu;

	private String socketType = "Standard";
	private String host = "127.0.0.1";
	/**
	 * The community names are kept only for their getters and setters; none of the v3 requests or
	 * traps here read them.
	 */
	private String getComm = "public";// default
	private String setComm = "private";// default
	private int port = SnmpGlobal.SNMP_PORT;

	/**
	 * Per-attempt wait times in milliseconds, handed to each request PDU; setRetryIntervals
	 * replaces the whole array.
	 */
	private int[] retries = { 500, 500, 1000, 1000, 1000 };
	private int timeout = 1000;
	
	/**
	 * These v3 settings may be set in any order before a request, because they are only applied to
	 * a context when a request or trap is made.
	 */
	private byte[] contextEngineId;
	private String contextName;
	private String userName;
	private boolean useAuthentication;
	private String userAuthPassw;
	private int protocol;
	private boolean usePrivacy;
	private String userPrivPassw;
	
	public SnmpV3Adaptor()
	{
		super();
	}

	/**
	 * Any earlier context is destroyed first so its socket is released before a new one opens. The
	 * host and port fields are recorded only when the open succeeds.
	 */
	public void initSnmpAdaptor(String host, int port) throws SnmpException
	{
		if (context != null)
		{
			context.destroy();
		}
		try
		{
			this.context = new SnmpContextv3(host, port, socketType);
		} catch (IOException exc)
		{
			exc.printStackTrace();
			throw new SnmpException(exc.getMessage());
		}
		this.host = host;
		this.port = port;
	}

	public void setTimeOut(int msec)
	{
		timeout = msec;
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
	
	public varbind snmpGet(String oid) throws SnmpException
	{
		try
		{
			// All stored security settings are re-applied on every call, so setter changes made
			// since the last request are used.
			context.setContextEngineId(contextEngineId);
			context.setContextName(contextName);
			context.setUserName(userName);
			context.setUseAuthentication(useAuthentication);
			context.setUserAuthenticationPassword(userAuthPassw);
			context.setAuthenticationProtocol(protocol);
			context.setUsePrivacy(usePrivacy);
			context.setUserPrivacyPassword(userPrivPassw);

			pdu = new BlockPdu(context);
			pdu.setPduType(BlockPdu.GET);
			pdu.setRetryIntervals(retries);
			pdu.addOid(oid);
			// getResponseVariableBinding blocks until a reply arrives or the retries run out; a
			// timeout or error reply surfaces as an exception and becomes an SnmpException.
			return pdu.getResponseVariableBinding();
		} catch (Exception exc)
		{
			throw new SnmpException(exc.getMessage());
		}
	}

	public varbind[] snmpGetes(String[] oid) throws SnmpException
	{
		try
		{
			context.setContextEngineId(contextEngineId);
			context.setContextName(contextName);
			context.setUserName(userName);
			context.setUseAuthentication(useAuthentication);
			context.setUserAuthenticationPassword(userAuthPassw);
			context.setAuthenticationProtocol(protocol);
			context.setUsePrivacy(usePrivacy);
			context.setUserPrivacyPassword(userPrivPassw);

			pdu = new BlockPdu(context);
			pdu.setPduType(BlockPdu.GET);
			pdu.setRetryIntervals(retries);
			// All OIDs go into one GET PDU, so the agent answers them in a single response, which
			// is returned as an array.
			pdu.addOid(oid);
			return pdu.getResponseVariableBindings();
		} catch (Exception exc)
		{
			throw new SnmpException(exc.getMessage());
		}
	}

	public varbind snmpGetNext(String oid) throws SnmpException
	{
		try
		{
			context.setContextEngineId(contextEngineId);
			context.setContextName(contextName);
			context.setUserName(userName);
			context.setUseAuthentication(useAuthentication);
			context.setUserAuthenticationPassword(userAuthPassw);
			context.setAuthenticationProtocol(protocol);
			context.setUsePrivacy(usePrivacy);
			context.setUserPrivacyPassword(userPrivPassw);

			pdu = new BlockPdu(context);
			// GETNEXT returns the binding of the first OID after the given one, the step used to
			// walk a table.
			pdu.setPduType(BlockPdu.GETNEXT);
			pdu.setRetryIntervals(retries);
			pdu.addOid(oid);
			return pdu.getResponseVariableBinding();
		} catch (Exception exc)
		{
			throw new SnmpException(exc.getMessage());
		}
	}

	public varbind snmpSet(String oid, AsnObject val) throws SnmpException
	{
		try
		{
			context.setContextEngineId(contextEngineId);
			context.setContextName(contextName);
			context.setUserName(userName);
			context.setUseAuthentication(useAuthentication);
			context.setUserAuthenticationPassword(userAuthPassw);
			context.setAuthenticationProtocol(protocol);
			context.setUsePrivacy(usePrivacy);
			context.setUserPrivacyPassword(userPrivPassw);

			pdu = new BlockPdu(context);
			pdu.setPduType(BlockPdu.SET);
			pdu.setRetryIntervals(retries);
			// The value is paired with the OID in one varbind, and the response binding reflects
			// what the agent reports back.
			pdu.addOid(oid, val);
			return pdu.getResponseVariableBinding();
		} catch (Exception exc)
		{
			throw new SnmpException(exc.getMessage());
		}
	}
	
	public varbind[] snmpSetes(String[] oid, AsnObject[] val) throws SnmpException
	{
		try
		{
			context.setContextEngineId(contextEngineId);
			context.setContextName(contextName);
			context.setUserName(userName);
			context.setUseAuthentication(useAuthentication);
			context.setUserAuthenticationPassword(userAuthPassw);
			context.setAuthenticationProtocol(protocol);
			context.setUsePrivacy(usePrivacy);
			context.setUserPrivacyPassword(userPrivPassw);

			pdu = new BlockPdu(context);
			pdu.setPduType(BlockPdu.SET);
			pdu.setRetryIntervals(retries);
			// Pairs oid[i] with val[i], so val must be at least as long as oid; a shorter val
			// raises an index error that is caught and turned into an SnmpException.
			for(int i = 0; i < oid.length; i++)
				pdu.addOid(oid[i], val[i]);
			return pdu.getResponseVariableBindings();
		} catch (Exception exc)
		{
			throw new SnmpException(exc.getMessage());
		}
	}	

	/**
	 * Opens a separate context for each trap toward the given host and port, independent of the
	 * request context, and applies the same stored v3 settings to it.
	 */
	public void snmpSendTrap(String host, int port, String community, String oid, AsnObject val) throws SnmpException
	{
		SnmpContextv3 contextTrap = null;
		try
		{
			// v3陷阱不用团体名，按用户、认证和加密设置发送
			contextTrap = new SnmpContextv3(host, port, socketType);
			contextTrap.setContextEngineId(contextEngineId);
			contextTrap.setContextName(contextName);
			contextTrap.setUserName(userName);
			contextTrap.setUseAuthentication(useAuthentication);
			contextTrap.setUserAuthenticationPassword(userAuthPassw);
			contextTrap.setAuthenticationProtocol(protocol);
			contextTrap.setUsePrivacy(usePrivacy);
			contextTrap.setUserPrivacyPassword(userPrivPassw);
			// 陷阱由上下文的发送线程发出，发出后释放上下文的套接字和线程
			OneTrapPduv2 pdu = new OneTrapPduv2(contextTrap)
			{
				protected boolean sendme()
				{
					boolean sent = super.sendme();
					context.destroy();
					return sent;
				}
			};
			pdu.addOid(new varbind(oid, val));
			pdu.send();
			return;
		} catch (Exception exc)
		{
			// If anything fails before the send completes, the trap context is destroyed here so
			// its socket is not left open.
			if (contextTrap != null)
				contextTrap.destroy();
			throw new SnmpException(exc.getMessage());
		}
	}

	public void snmpSendTrap(String host, int port, String community, String enterprise, int generic,
			int specific, long timeticks) throws SnmpException
	{
	}

	public String getTargetHost()
	{
		return host;
	}

	public void setTargetHost(String s)
	{
		host = s;
	}

	public int getTargetPort()
	{
		return port;
	}

	public void setTargetPort(int i)
	{
		port = i;
	}

	public String getCommunityGet()
	{
		return getComm;
	}

	public void setCommunityGet(String s)
	{
		this.getComm = s;
	}

	public String getCommunitySet()
	{
		return setComm;
	}

	public void setCommunitySet(String s)
	{
		this.setComm = s;
	}

	/**
	 * The array is kept by reference, so later changes to it affect the requests that follow.
	 */
	public void setRetryIntervals(int[] msec)
	{
		retries = msec;
	}

	public byte getSnmpVersion()
	{
		return SNMP_VERSION_3;
	}

	/**
	 * Returns the error status of the last request's PDU, or a fixed message if no request has
	 * been made yet.
	 */
	public String getErrorString()
	{
		if (pdu != null)
			return pdu.getErrorStatusString();
		else
			return "no create snmp pdu";
	}

	/**
	 * After free, requests fail with SnmpException until initSnmpAdaptor opens a new context.
	 */
	public void free()
	{
		if(context != null)
		{
			context.destroy();
			context = null;
		}
	}
}
