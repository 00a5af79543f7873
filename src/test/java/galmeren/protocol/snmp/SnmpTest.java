package galmeren.protocol.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import galmeren.TestEnv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import uk.co.westhawk.snmp.event.TrapEvent;
import uk.co.westhawk.snmp.stack.AsnInteger;
import uk.co.westhawk.snmp.stack.AsnOctets;
import uk.co.westhawk.snmp.stack.SnmpContextv3Face;
import uk.co.westhawk.snmp.stack.TrapPduv1;
import uk.co.westhawk.snmp.stack.varbind;

/**
 * SNMP适配器对测试网络中的snmpd：v1、v2c和v3的get、getes、getnext、set，以及发送陷阱
 */
public class SnmpTest {

	private static final String SYSNAME = "1.3.6.1.2.1.1.5.0";

	private SnmpAdaptor adaptor(int version) throws SnmpException {
		SnmpAdaptor adaptor = SnmpFactory.createSnmpAdaptor((byte) version);
		adaptor.initSnmpAdaptor(TestEnv.AGENT, SnmpGlobal.SNMP_PORT);
		return adaptor;
	}

	@Test
	public void v1AndV2cGetAndSet() throws Exception {
		for (int version = 0; version <= 1; version++) {
			SnmpAdaptor adaptor = adaptor(version);
			assertEquals(version, adaptor.getSnmpVersion());
			assertEquals("galmeren-agent", adaptor.snmpGet(SYSNAME).getValue().toString());
			varbind[] values = adaptor.snmpGetes(new String[] { SYSNAME, "1.3.6.1.2.1.1.2.0" });
			assertTrue(values[1].getValue().toString().startsWith("1.3.6.1.4.1.8072"));
			assertEquals(SYSNAME, adaptor.snmpGetNext("1.3.6.1.2.1.1.5").getOid().toString());
			String contact = "ops" + version + "@galmeren";
			adaptor.snmpSet("1.3.6.1.2.1.1.4.0", new AsnOctets(contact));
			assertEquals(contact, adaptor.snmpGet("1.3.6.1.2.1.1.4.0").getValue().toString());
			adaptor.free();
		}
	}

	@Test
	public void errorsBecomeSnmpExceptions() throws Exception {
		SnmpAdaptor adaptor = adaptor(0);
		try {
			adaptor.snmpGet("1.3.6.1.2.1.1.99.0");
			fail("no such name");
		} catch (SnmpException e) {
			assertEquals("No such name error", e.getMessage());
		}
		try {
			adaptor.snmpSet("1.3.6.1.2.1.1.5.0", new AsnInteger(1));
			fail("wrong type set");
		} catch (SnmpException e) {
		}
		adaptor.setCommunityGet("wrong");
		try {
			adaptor.snmpGet(SYSNAME);
			fail("wrong community");
		} catch (SnmpException e) {
			assertEquals("Timed out", e.getMessage());
		}
	}

	@Test
	public void v3WithAuthentication() throws Exception {
		SnmpAdaptor adaptor = adaptor(3);
		adaptor.setUserName("galmeren");
		adaptor.setUseAuthentication(true);
		adaptor.setUserAuthenticationPassword("galmerenauth");
		adaptor.setAuthenticationProtocol(SnmpContextv3Face.MD5_PROTOCOL);
		adaptor.setContextEngineId(new byte[0]);
		adaptor.setContextName("");
		assertEquals("galmeren-agent", adaptor.snmpGet(SYSNAME).getValue().toString());
		adaptor.snmpSet("1.3.6.1.2.1.1.6.0", new AsnOctets("机房"));
		assertEquals(SYSNAME, adaptor.snmpGetNext("1.3.6.1.2.1.1.5").getOid().toString());
		adaptor.setUserAuthenticationPassword("wrongpassword");
		try {
			adaptor.snmpGet(SYSNAME);
			fail("wrong password");
		} catch (SnmpException e) {
		}
	}

	@Test
	public void sentTrapsAreDecodedOnLoopback() throws Exception {
		final List traps = Collections.synchronizedList(new ArrayList());
		SnmpTrapListener listener = SnmpFactory.createSnmpTrapListener((byte) 0);
		listener.setPort(SnmpGlobal.SNMP_TRAP_PORT);
		listener.setCommunity("public");
		listener.processTrapEvent(new SnmpTrapHandler() {
			public void handleTrapEvent(TrapEvent evt) {
				traps.add(evt.getPdu());
			}
		});
		listener.start();
		SnmpFactory.createSnmpAdaptor((byte) 0).snmpSendTrap("127.0.0.1", SnmpGlobal.SNMP_TRAP_PORT, "public", "1.3.6.1.4.1.8072", 6, 7, 99);
		SnmpFactory.createSnmpAdaptor((byte) 1).snmpSendTrap("127.0.0.1", SnmpGlobal.SNMP_TRAP_PORT, "public", "1.3.6.1.6.3.1.1.5.3",
				new AsnOctets("gmr1"));
		for (int i = 0; i < 50 && traps.size() < 2; i++)
			TestEnv.sleep(100);
		listener.stop();
		assertEquals(2, traps.size());
		TrapPduv1 v1 = (TrapPduv1) traps.get(0);
		assertEquals(6, v1.getGenericTrap());
		assertEquals(7, v1.getSpecificTrap());
		assertTrue(traps.get(1).toString().indexOf("1.3.6.1.6.3.1.1.5.3") >= 0);
	}
}
