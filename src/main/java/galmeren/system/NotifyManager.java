/*
 * Keeps the most recently constructed instance in a static field so that any code can broadcast
 * through it with the static method.
 */
package galmeren.system;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

/**
 * 通知管理者：注册在容器中，向订阅的控制台广播通知
 *
 */
public class NotifyManager extends NotificationBroadcasterSupport implements
		NotifyManagerMBean {

	private static NotifyManager notifymanager = null;

	private static long sequence = 0;

	public NotifyManager() {
		notifymanager = this;
	}

	/**
	 * 广播一个通知
	 * @param type 通知类型
	 * @param message 通知信息
	 * @param data 通知数据
	 */
	public static void invokeBroadcastNotificaton(String type, String message,
			Object data) {
		// Before any instance exists, calls are silently dropped.
		if (notifymanager == null) {
			return;
		}
		Notification notification;
		// The class lock makes sequence numbers unique and increasing, starting at 1; the
		// notification is sent outside the lock.
		synchronized (NotifyManager.class) {
			sequence++;
			notification = new Notification(type, notifymanager, sequence,
					System.currentTimeMillis(), message);
		}
		notification.setUserData(data);
		notifymanager.sendNotification(notification);
	}
}
