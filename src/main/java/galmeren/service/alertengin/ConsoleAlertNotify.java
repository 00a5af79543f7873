package galmeren.service.alertengin;

import galmeren.common.MEvent;
import galmeren.system.NotifyManager;

import java.util.Map;

public class ConsoleAlertNotify implements AlertNotify
{
	/**
	 * 获取本告警通知类的名称。
	 * 该名称便于被显示。需要唯一。
	 * @return 名称。
	 */
	public String getName()
	{
		return "ConsoleNotify";
	}
	
	/**
	 * 设置告警通知类的运行环境。
	 * @param conf 相关配置信息。
	 */
	public void setEnvironment(Map conf){}
	
	/**
	 * 发送一个告警通知。
	 * @param alert 告警事件对象。
	 */
	public void sendAlertNotification(MEvent alert)
	{
		NotifyManager.invokeBroadcastNotificaton("Service.Monitor.Event", "MAlert", alert);
	}
}
