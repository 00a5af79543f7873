/*
 * Management interface for loading system and extension XML configuration, looking up object types
 * by name, and reading or replacing discovery and monitor settings.
 */
package galmeren.system;

import java.util.Hashtable;

public interface ConfigurationMBean {

	public Boolean readSystemConf();

	public Boolean readExtMObjectConf(String xmlfile);

	public Hashtable getMObjectType(String name);
	
	// 获得发现配置
	public Hashtable getDiscoveryConf();
	// 设置发现配置
	public Boolean setDiscoveryConf(Hashtable conf);
	// 获得监控配置
	public Hashtable getMonitorConf();
	// 设置监控配置
	public Boolean setMonitorConf(Hashtable conf);	
	
}
