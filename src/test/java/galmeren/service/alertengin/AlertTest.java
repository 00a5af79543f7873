/*
 * Checks how an alert is delivered depending on its grade. Each test builds an MEvent and hands it
 * directly to AlertNotifyEngin. It then looks for the alert in the console notifications, the
 * event log queried over JMX, the net send log file and a local SMTP server. startServer turns on
 * net send and authenticated mail for grade 1 in alert.xml before the server starts. It also
 * stores a router MObject at the agent's address, so alerts from that address name the router. All
 * tests share one server, one mailbox and one notification list.
 */
package galmeren.service.alertengin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import galmeren.TestEnv;
import galmeren.common.MEvent;
import galmeren.common.MObject;
import galmeren.data.MObjectManagerProxy;
import galmeren.system.MComServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.mail.internet.MimeMessage;
import javax.management.MBeanServerConnection;
import javax.management.Notification;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * 告警通知：控制台通知、事件日志、net send和邮件，以及告警配置
 */
public class AlertTest {

	private static MComServer server;

	private static MBeanServerConnection console;

	private static GreenMail smtp;

	private static final List alerts = Collections.synchronizedList(new ArrayList());

	@BeforeClass
	public static void startServer() throws Exception {
		TestEnv.prepare();
		// A GreenMail SMTP server on port 3025 with one user whose name and password match the
		// mail settings written into alert.xml below.
		smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", "smtp"));
		smtp.setUser("galmeren@localhost", "galmeren", "secret");
		smtp.start();
		// The JavaMail port property is set before TestEnv.start, so it is already in place when
		// the server sends its first mail.
		System.setProperty("mail.smtp.port", "3025");
		// This runs before TestEnv.start, so the server reads the new grade-1 settings. The whole
		// attribute text must match exactly, or replace fails the test.
		TestEnv.replace("conf/alert.xml", "Grade=\"1\" ConsoleNotify=\"true\" MsgNotify=\"false\" MailNotify=\"false\" MsgAddress=\"127.0.0.1\" UserMail=\"galmeren@localhost\" SmtpAddress=\"127.0.0.1\" UserName=\"\" UserPassword=\"\" IsAuth=\"false\"",
				"Grade=\"1\" ConsoleNotify=\"true\" MsgNotify=\"true\" MailNotify=\"true\" MsgAddress=\"127.0.0.1\" UserMail=\"galmeren@localhost\" SmtpAddress=\"127.0.0.1\" UserName=\"galmeren\" UserPassword=\"secret\" IsAuth=\"true\"");
		server = TestEnv.start();
		console = TestEnv.connect();
		TestEnv.subscribe(console, alerts);
		MObject router = new MObject();
		router.set("Category", "Device");
		router.set("Name", "router");
		router.set("IP", TestEnv.AGENT);
		router.set("Interfaces", new Vector());
		// Stores the router in map 10001. That is the mapping the tests rely on when they expect
		// router as the source name and device name of alerts from the agent address.
		MObjectManagerProxy.getMObjectManagerProxy().setMObjects(new Long(10001), new Vector(Collections.singletonList(router)));
	}

	@AfterClass
	public static void stopServer() {
		server.shutDown();
		smtp.stop();
	}

	private static MEvent alert(int severity, String ip, String message) {
		MEvent event = new MEvent();
		event.setType("状态");
		event.setSeverity(severity);
		event.setTime(System.currentTimeMillis());
		event.setSourceIP(ip);
		event.setDescription("测试告警" + severity);
		event.setMessage(message);
		// TestEnv.start runs the server in the test JVM, so the test can call the engine singleton
		// directly.
		AlertNotifyEngin.getAlertNotifyEngin().sendAlertNotification(event);
		return event;
	}

	private static MEvent received(String message) {
		synchronized (alerts) {
			for (Iterator it = alerts.iterator(); it.hasNext();) {
				Notification notification = (Notification) it.next();
				MEvent event = (MEvent) notification.getUserData();
				// Only notifications whose message is MAlert count. They are matched by the
				// event's message text, and each test uses its own texts.
				if ("MAlert".equals(notification.getMessage()) && message.equals(event.getMessage()))
					return event;
			}
		}
		return null;
	}

	private static MEvent consoleAlert(String message) {
		// Polls up to 100 times at 100 ms, about 10 seconds. Returns null if the alert never
		// arrives.
		for (int i = 0; i < 100 && received(message) == null; i++)
			TestEnv.sleep(100);
		return received(message);
	}

	private static List loggedMessages() throws Exception {
		List messages = new ArrayList();
		List events = TestEnv.events(console, "0.0.0.0", -1, "");
		for (Iterator it = events.iterator(); it.hasNext();)
			messages.add(((MEvent) it.next()).getMessage());
		return messages;
	}

	private static String netSent() throws Exception {
		// A fixed half-second wait gives net send time to reach log/netsend.log. A missing file
		// reads as an empty string.
		TestEnv.sleep(500);
		return new File("log/netsend.log").exists() ? TestEnv.read("log/netsend.log") : "";
	}

	@Test
	public void alertGoesToLogConsoleNetSendAndMail() throws Exception {
		alert(1, TestEnv.AGENT, "接口=gmr1,状态=断开");
		MEvent received = consoleAlert("接口=gmr1,状态=断开");
		assertEquals("router", received.getSourceName());
		assertTrue(loggedMessages().contains("接口=gmr1,状态=断开"));
		// Each net send line holds the target address, a tab and the alert message.
		assertTrue(netSent().contains("127.0.0.1\t接口=gmr1,状态=断开"));
		assertTrue(smtp.waitForIncomingEmail(10000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("告警事件:测试告警1", mail.getSubject());
		assertEquals("galmeren@localhost", mail.getAllRecipients()[0].toString());
		// The subject carries the event description, and the body begins with the stored router's
		// name followed by the message.
		assertTrue(mail.getContent().toString().startsWith("设备名称:router, 事件内容:接口=gmr1,状态=断开"));
	}

	private static String recipientOf(String message) throws Exception {
		MimeMessage[] mails = smtp.getReceivedMessages();
		for (int i = 0; i < mails.length; i++)
			if (mails[i].getContent().toString().contains(message))
				return mails[i].getAllRecipients()[0].toString();
		return null;
	}

	@Test
	public void eachMailGoesWithTheSettingsOfItsGrade() throws Exception {
		// Grade 4 is changed in the map that getAlertConf returned, and the whole map is then sent
		// back through setAlertConf.
		Map conf = (Map) TestEnv.invoke(console, "AlertNotifyEngin", "getAlertConf", new Object[0], new String[0]);
		Map grade4 = (Map) conf.get(new Integer(4));
		grade4.put("MailNotify", "true");
		grade4.put("UserMail", "grade4@localhost");
		grade4.put("UserName", "galmeren");
		grade4.put("UserPassword", "secret");
		grade4.put("IsAuth", "true");
		TestEnv.invoke(console, "AlertNotifyEngin", "setAlertConf", new Object[] { conf }, new String[] { "java.util.Map" });
		int before = smtp.getReceivedMessages().length;
		alert(1, TestEnv.AGENT, "一级邮件");
		alert(4, TestEnv.AGENT, "四级邮件");
		// Counting from before tolerates mail left by earlier tests. The purge below empties the
		// mailbox for the tests that follow.
		assertTrue(smtp.waitForIncomingEmail(10000, before + 2));
		assertEquals("galmeren@localhost", recipientOf("一级邮件"));
		assertEquals("grade4@localhost", recipientOf("四级邮件"));
		smtp.purgeEmailFromAllMailboxes();
	}

	@Test
	public void gradesAndFlagsDecideWhatIsSent() throws Exception {
		// An address with no stored device is reported with its IP as the source name, and with
		// grade 3 nothing goes to net send.
		alert(3, "10.231.0.5", "无名设备");
		assertEquals("10.231.0.5", consoleAlert("无名设备").getSourceName());
		assertFalse(netSent().contains("无名设备"));

		// Grade 7 is not configured, so that alert must appear neither on the console nor in the
		// log. Waiting for the grade-3 alert sent after it shows the grade-7 alert is missing
		// rather than merely late.
		alert(7, "10.231.0.5", "未配置的级别");
		alert(3, "10.231.0.5", "之后的告警");
		consoleAlert("之后的告警");
		assertEquals(null, received("未配置的级别"));
		assertFalse(loggedMessages().contains("未配置的级别"));
	}

	@Test
	public void changedConfigurationAppliesToNextAlert() throws Exception {
		Map conf = (Map) TestEnv.invoke(console, "AlertNotifyEngin", "getAlertConf", new Object[0], new String[0]);
		// getAlertConf returns exactly four grades.
		assertEquals(4, conf.size());
		Map grade2 = (Map) conf.get(new Integer(2));
		grade2.put("ConsoleNotify", "false");
		grade2.put("MsgNotify", "true");
		grade2.put("MsgAddress", "10.231.0.1");
		TestEnv.invoke(console, "AlertNotifyEngin", "setAlertConf", new Object[] { conf }, new String[] { "java.util.Map" });
		// setAlertConf also writes the change back into conf/alert.xml.
		assertTrue(TestEnv.read("conf/alert.xml").contains("MsgAddress=\"10.231.0.1\""));

		alert(2, TestEnv.AGENT, "配置改变后");
		assertTrue(netSent().contains("10.231.0.1\t配置改变后"));
		alert(3, TestEnv.AGENT, "配置改变后的告警");
		consoleAlert("配置改变后的告警");
		// The grade-2 alert was sent before the grade-3 one and is still absent after the later
		// one arrived, so turning ConsoleNotify off took effect.
		assertEquals(null, received("配置改变后"));
	}
}
