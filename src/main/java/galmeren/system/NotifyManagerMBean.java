package galmeren.system;

/**
 * NotifyManager的MBean接口，控制台订阅其通知
 *
 */
public interface NotifyManagerMBean {
}
