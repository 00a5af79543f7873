package galmeren.container;

import javax.management.MBeanServer;

/**
 * JMX-AXIS整合的抽象类
 *
 */
public interface MComContainer extends MBeanServer {
    
    /**
     * 获取MBeanServer对象
     * @return MBeanServer返回JMX的MBeanServer
     */
    public MBeanServer getMBeanServer();
    
}
