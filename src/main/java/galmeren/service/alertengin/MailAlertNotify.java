/*
 * Sends each alert as a plain-text email from a background thread, so a slow SMTP server does not
 * block the caller. setEnvironment reads the sender, server and login from a configuration map.
 * sendAlertNotification puts the server into the shared properties and starts a SendMail thread.
 * That thread copies the settings when it is created, then builds, sends and closes the message.
 * setEnvironment must run before the first alert.
 */
package galmeren.service.alertengin;

import galmeren.common.MEvent;

import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailAlertNotify implements AlertNotify
{

	private InternetAddress fromAddress;
	private InternetAddress toAddress;
	/**
	 * Null until the first alert, which takes the JVM system properties object; hostKey is then
	 * written into that object.
	 */
	private Properties props = null;
	private String mailServer;
	private String userName;
	private String userPass;
	private boolean isAuth = false;
	private final String hostKey = "mail.smtp.host";

	/**
	 * 获取本告警通知类的名称。 该名称便于被显示。需要唯一。
	 * 
	 * @return 名称。
	 */
	public String getName()
	{
		return "MailNotify";
	}
	/**
	 * 设置告警通知类的运行环境。
	 * 
	 * @param conf 相关配置信息。
	 */
	public void setEnvironment(Map conf)
	{
		try
		{
			String mail = (String)conf.get("UserMail");
			fromAddress = new InternetAddress(mail);
			// The sender and recipient are the same address, so every alert is mailed to the
			// configured user.
			toAddress = fromAddress;
			mailServer = (String)conf.get("SmtpAddress");
			userName = (String)conf.get("UserName");
			userPass = (String)conf.get("UserPassword");
			// Only a value equal to "true", ignoring case, turns on SMTP authentication; any other
			// string turns it off.
			if(((String)conf.get("IsAuth")).equalsIgnoreCase("true"))
			{
				isAuth = true;
			}
			else
			{
				isAuth = false;
			}
		} catch (AddressException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 实现邮件发送的线程。 由于邮件发送涉及到网络连接问题，而且不定的连接时间，因此可能会阻塞当前线程。
	 */
	private class SendMail extends Thread
	{
		private MEvent alert = null;
		// 创建时复制本级别的设置，发送时不受之后其他级别设置的影响
		private InternetAddress fromAddress = MailAlertNotify.this.fromAddress;
		private InternetAddress toAddress = MailAlertNotify.this.toAddress;
		private String mailServer = MailAlertNotify.this.mailServer;
		private String userName = MailAlertNotify.this.userName;
		private String userPass = MailAlertNotify.this.userPass;
		private boolean isAuth = MailAlertNotify.this.isAuth;
		/**
		 * The outer properties become defaults of a new object, so the auth key set in run stays
		 * local to this thread.
		 */
		private Properties props = new Properties(MailAlertNotify.this.props);

		public SendMail(MEvent alert)
		{
			this.alert = alert;
		}

		public void run()
		{
			try
			{
				if (isAuth)
				{
					props.put("mail.smtp.auth", "true");
				} else
				{
					props.put("mail.smtp.auth", "false");
				}

				Session mailSession = Session.getInstance(props, null);

				MimeMessage message = new MimeMessage(mailSession);
				message.setFrom(fromAddress);
				message.addRecipient(Message.RecipientType.TO, toAddress);
				message.setSentDate(new Date());
				message.setSubject("告警事件:" + alert.getDescription());
				message.setContent("设备名称:" + alert.getSourceName()
						+ ", 事件内容:" + alert.getMessage()
						+ "\n - 来自falconet网络管理软件的告警事件",
						"text/plain;charset=GB2312");

				Transport transport = mailSession.getTransport("smtp");
				// The server, user and password are passed explicitly here; the host property set
				// by sendAlertNotification is also visible through the defaults.
				transport.connect(mailServer, userName, userPass);
				try
				{
					transport.sendMessage(message, message
							.getRecipients(Message.RecipientType.TO));
				} finally
				{
					// close runs even when sending throws, so the connection is not left open.
					transport.close();
				}
			} catch (MessagingException e)
			{
				e.printStackTrace();
			}

		}
	}
	/**
	 * 以线程的形式，发送一个邮件通知。
	 * 
	 * @param alert 告警事件对象。
	 */
	public void sendAlertNotification(MEvent alert)
	{
		if (props == null)
		{
			props = System.getProperties();
		}
		// Written on every alert, so a server changed through setEnvironment is used by the next
		// thread.
		props.put(hostKey, mailServer);

		SendMail mail = new SendMail(alert);
		mail.start();
	}
}
