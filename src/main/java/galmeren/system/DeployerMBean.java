package galmeren.system;

/**
 * DeployerMBean that Deploy MCom to Container and register to MBeanServer
 * 
 */
public interface DeployerMBean {

	public Boolean registerMCom (String xmlfile);
	
	public Boolean unregisterMCom (String name);
	
	public Boolean initialized ();
}
