/*
 * Runs the SNMP adaptor and trap listener against a live agent and over the local loopback. The
 * adaptor tests check that the v1 and v2c passes and the v3 test read the same system name, that
 * errors become SnmpException, and that freeing an adaptor ends its receive thread. The trap tests
 * send traps to listeners on the local trap port and count what arrives. Thread counts from
 * TestEnv.snmpContexts show whether contexts were released.
 */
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
import uk.co.westhawk.snmp.stack.DefaultUsmAgent;
import uk.co.westhawk.snmp.stack.SnmpContextv3;
import uk.co.westhawk.snmp.stack.SnmpContextv3Face;
import uk.co.westhawk.snmp.stack.TrapPduv1;
import uk.co.westhawk.snmp.stack.varbind;

/**
 * SNMP适配器对测试网络中的snmpd：v1、v2c和v3的get、getes、getnext、set，以及发送陷阱
 */
public class SnmpTest {

	/**
	 * The OID of the agent's system name, which the agent reports as galmeren-agent.
	 */
	private static final String SYSNAME = "1.3.6.1.2.1.1.5.0";

	/**
	 * The version is passed as a byte. These tests use 0 and 1 for the v1 and v2c passes and 3 for
	 * v3, as the getSnmpVersion asserts and the v3 settings show.
	 */
	private SnmpAdaptor adaptor(int version) throws SnmpException {
		SnmpAdaptor adaptor = SnmpFactory.createSnmpAdaptor((byte) version);
		adaptor.initSnmpAdaptor(TestEnv.AGENT, SnmpGlobal.SNMP_PORT);
		return adaptor;
	}

	@Test
	public void v1AndV2cGetAndSet() throws Exception {
		// Records how many receive threads to the agent exist before the test, so the final check
		// compares against this baseline rather than zero.
		int contexts = TestEnv.snmpContexts(TestEnv.AGENT, SnmpGlobal.SNMP_PORT, 0);
		for (int version = 0; version <= 1; version++) {
			SnmpAdaptor adaptor = adaptor(version);
			assertEquals(version, adaptor.getSnmpVersion());
			assertEquals("galmeren-agent", adaptor.snmpGet(SYSNAME).getValue().toString());
			varbind[] values = adaptor.snmpGetes(new String[] { SYSNAME, "1.3.6.1.2.1.1.2.0" });
			assertTrue(values[1].getValue().toString().startsWith("1.3.6.1.4.1.8072"));
			// getNext on the prefix without the trailing .0 returns its first instance, which is
			// the system name OID itself.
			assertEquals(SYSNAME, adaptor.snmpGetNext("1.3.6.1.2.1.1.5").getOid().toString());
			// The contact value differs for each version, so reading it back proves that this
			// pass's set took effect.
			String contact = "ops" + version + "@galmeren";
			adaptor.snmpSet("1.3.6.1.2.1.1.4.0", new AsnOctets(contact));
			assertEquals(contact, adaptor.snmpGet("1.3.6.1.2.1.1.4.0").getValue().toString());
			// Initialising a second time before free must leave no extra context behind, because
			// the thread count after the loop has to return to the baseline.
			adaptor.initSnmpAdaptor(TestEnv.AGENT, SnmpGlobal.SNMP_PORT);
			adaptor.free();
		}
		assertEquals(contexts, TestEnv.snmpContexts(TestEnv.AGENT, SnmpGlobal.SNMP_PORT, contexts));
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
			// Setting an integer where the agent holds a string must fail; only the exception type
			// is checked.
			adaptor.snmpSet("1.3.6.1.2.1.1.5.0", new AsnInteger(1));
			fail("wrong type set");
		} catch (SnmpException e) {
		}
		// The agent sends no reply to a wrong community, so the failure shows up as a timeout
		// rather than as an error reported by the agent.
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
		// The value set here is non-ASCII, so the v3 path also carries multibyte octets.
		adaptor.snmpSet("1.3.6.1.2.1.1.6.0", new AsnOctets("机房"));
		assertEquals(SYSNAME, adaptor.snmpGetNext("1.3.6.1.2.1.1.5").getOid().toString());
		// Changing only the password on the same adaptor must make the next get fail; the
		// exception message is not checked.
		adaptor.setUserAuthenticationPassword("wrongpassword");
		try {
			adaptor.snmpGet(SYSNAME);
			fail("wrong password");
		} catch (SnmpException e) {
		}
	}

	/**
	 * The handler is registered before start, and each trap it receives adds its PDU to traps.
	 * Both callers pass a synchronized list because the test thread reads it while traps arrive.
	 */
	private static SnmpTrapListener listener(int version, final List traps) {
		SnmpTrapListener listener = SnmpFactory.createSnmpTrapListener((byte) version);
		listener.setPort(SnmpGlobal.SNMP_TRAP_PORT);
		listener.setCommunity("public");
		listener.processTrapEvent(new SnmpTrapHandler() {
			public void handleTrapEvent(TrapEvent evt) {
				traps.add(evt.getPdu());
			}
		});
		listener.start();
		return listener;
	}

	/**
	 * Sends one MD5-authenticated v3 trap to the local trap port. The trap carries value so the
	 * receiver can tell which send got through.
	 */
	private static void v3Trap(String password, String value) throws Exception {
		SnmpAdaptor adaptor = SnmpFactory.createSnmpAdaptor((byte) 3);
		adaptor.setUserName("galmeren");
		adaptor.setUseAuthentication(true);
		adaptor.setUserAuthenticationPassword(password);
		adaptor.setAuthenticationProtocol(SnmpContextv3Face.MD5_PROTOCOL);
		adaptor.setContextEngineId(new byte[0]);
		adaptor.setContextName("");
		adaptor.snmpSendTrap("127.0.0.1", SnmpGlobal.SNMP_TRAP_PORT, "", "1.3.6.1.6.3.1.1.5.3", new AsnOctets(value));
	}

	@Test
	public void sentTrapsAreDecodedOnLoopback() throws Exception {
		final List traps = Collections.synchronizedList(new ArrayList());
		SnmpTrapListener listener = listener(0, traps);
		// Sends a v1 trap with generic type 6 and specific type 7, then a v2c trap. The listener
		// was created for version 0, and the test expects it to receive both.
		SnmpFactory.createSnmpAdaptor((byte) 0).snmpSendTrap("127.0.0.1", SnmpGlobal.SNMP_TRAP_PORT, "public", "1.3.6.1.4.1.8072", 6, 7, 99);
		SnmpFactory.createSnmpAdaptor((byte) 1).snmpSendTrap("127.0.0.1", SnmpGlobal.SNMP_TRAP_PORT, "public", "1.3.6.1.6.3.1.1.5.3",
				new AsnOctets("gmr1"));
		// Waits up to 50 times 100 ms, about 5 seconds, for both traps to arrive.
		for (int i = 0; i < 50 && traps.size() < 2; i++)
			TestEnv.sleep(100);
		listener.stop();
		assertEquals(2, traps.size());
		// After stop, no receive thread may be left on the trap port.
		assertEquals(0, TestEnv.snmpContexts("127.0.0.1", SnmpGlobal.SNMP_TRAP_PORT, 0));
		TrapPduv1 v1 = (TrapPduv1) traps.get(0);
		assertEquals(6, v1.getGenericTrap());
		assertEquals(7, v1.getSpecificTrap());
		assertTrue(traps.get(1).toString().indexOf("1.3.6.1.6.3.1.1.5.3") >= 0);
	}

	@Test
	public void v3TrapsNeedTheUserAndListenersStopReceiving() throws Exception {
		List v2ctraps = Collections.synchronizedList(new ArrayList());
		List v3traps = Collections.synchronizedList(new ArrayList());
		SnmpTrapListener v2c = listener(1, v2ctraps);
		SnmpTrapListener v3 = listener(3, v3traps);
		v3.setUserName("galmeren");
		v3.setUseAuthentication(true);
		v3.setUserAuthenticationPassword("galmerenauth");
		v3.setAuthenticationProtocol(SnmpContextv3Face.MD5_PROTOCOL);
		// 发送v3陷阱的本机SNMP引擎：测试网络中的代理
		DefaultUsmAgent engine = new DefaultUsmAgent();
		engine.setAgentName(TestEnv.AGENT);
		// setUsmAgent is called on the class, so the engine is a shared setting used by the v3
		// sends that follow.
		SnmpContextv3.setUsmAgent(engine);
		v3Trap("galmerenauth", "right");
		// This trap uses a password the listener does not know. Only the trap sent with the right
		// password may arrive.
		v3Trap("wrongpassword", "wrong");
		SnmpFactory.createSnmpAdaptor((byte) 1).snmpSendTrap("127.0.0.1", SnmpGlobal.SNMP_TRAP_PORT, "public", "1.3.6.1.6.3.1.1.5.3",
				new AsnOctets("gmr1"));
		for (int i = 0; i < 50 && (v3traps.isEmpty() || v2ctraps.isEmpty()); i++)
			TestEnv.sleep(100);
		// An extra half second after both lists have filled gives a late or duplicate trap time to
		// arrive before the counts are checked.
		TestEnv.sleep(500);
		assertEquals(1, v3traps.size());
		assertTrue(v3traps.get(0).toString().indexOf("right") > 0);
		assertEquals(1, v2ctraps.size());
		// 发送陷阱的上下文已释放
		assertEquals(0, TestEnv.snmpContexts("127.0.0.1", SnmpGlobal.SNMP_TRAP_PORT, 0));

		v2c.stop();
		v3.stop();
		// These are sent after both listeners stopped. The counts, unchanged after a one-second
		// wait, show that nothing more was received.
		v3Trap("galmerenauth", "stopped");
		SnmpFactory.createSnmpAdaptor((byte) 1).snmpSendTrap("127.0.0.1", SnmpGlobal.SNMP_TRAP_PORT, "public", "1.3.6.1.6.3.1.1.5.3",
				new AsnOctets("gmr1"));
		TestEnv.sleep(1000);
		assertEquals(1, v3traps.size());
		assertEquals(1, v2ctraps.size());
	}
}
