/*
 * Static helpers that pair creating a JMX-backed container with releasing the MBeanServer it
 * holds. Each container made here should be released through this class once it is no longer
 * needed.
 */
package galmeren.container;

import javax.management.MBeanServerFactory;

/**
 * 容器工厂类，用于生成有关JMX,AXIS的构件及释放，该类是不能被实例化的
 * 
 */
public abstract class MComContainerFactory {
    
    /**
     * 创建容器
     * @param name 传入一个String名称
     * @return 返回一个MComContainer对象
     */    
    public static MComContainer createMComContainer(String name) {
        // Each call builds a new JmxMComContainer; no instance is cached or shared between
        // callers.
        return new JmxMComContainer(name);
    }
    
    
    /**
     * 释放容器所持有的MBeanServer
     * @param mbeanserver 传入一个MComContainer对象
     */
    public static void releaseMComContainer(MComContainer mbeanserver) {
        // This drops MBeanServerFactory's reference to the server; the container object itself is
        // not changed.
        MBeanServerFactory.releaseMBeanServer(mbeanserver
                .getMBeanServer());
    }



}
