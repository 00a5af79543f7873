/*
 * Delivers an alert by running the "net send" command to the address from the MsgAddress setting,
 * so setEnvironment must be called before sendAlertNotification.
 */
package galmeren.service.alertengin;

import galmeren.common.MEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class NetSendAlertNotify implements AlertNotify
{
	private ArrayList addresses = new ArrayList();
	/**
	 * 获取本告警通知类的名称。
	 * 该名称便于被显示。需要唯一。
	 * @return 名称。
	 */
	public String getName()
	{
		return "MsgNotify";
	}
	
	/**
	 * 设置告警通知类的运行环境。
	 * @param conf 相关配置信息。
	 */
	public void setEnvironment(Map conf)
	{
		// Clearing first keeps exactly one address per call.
		addresses.clear();
		String addr = (String)conf.get("MsgAddress");
		addresses.add(addr);
	}
	
	/**
	 * 发送一个告警通知。
	 * @param alert 告警事件对象。
	 */
	public void sendAlertNotification(MEvent alert)
	{
	    String[] msg;
	    Iterator iaddresses = addresses.iterator();
	    while(iaddresses.hasNext())
	    {
	    	// Passing an array sends a message with spaces as one argument, with no shell quoting.
	    	msg = new String[] { "net", "send", (String)iaddresses.next(), String.valueOf(alert.getMessage()) };
		    try
		    {
				Runtime.getRuntime().exec(msg);
		    } catch (IOException e)
		    {
		        System.out.println(e.getMessage());
		    }	    	
	    }
	}
}
