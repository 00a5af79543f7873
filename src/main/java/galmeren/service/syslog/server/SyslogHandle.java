package galmeren.service.syslog.server;

import galmeren.service.syslog.data.SyslogObject;

public interface SyslogHandle {
        
    /**
     * 处理Syslog数据
     * @param syslogObject
     * @return
     */
    public int process(SyslogObject syslogObject);
    
    /**
     * 设置参数
     * @param name
     * @param value
     */
    public void setProperty(String name,String value);
    
    /**
     * 获得参数
     * @param name
     * @return
     */
    public String getProperty(String name);
}
