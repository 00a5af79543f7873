package galmeren.system;

import galmeren.container.ContainerException;
import galmeren.container.MComContainer;

/**
 * Kernel provide the operations on Container and MCom, such as add/remove MCom
 * 
 */
public interface Kernel {
	
	/**
     * Start the Kernel (Container)
     */
	public boolean start ();

	/**
     * Stop the Kernel (Container)
     */
	public void stop ();

	/**
     * Check if the Kernel is started
     */
	public boolean isStarted ();
	
	/**
     * Return the MCom container
     */
    public MComContainer getMComContainer ();
    
	/**
	 * Register an MBean (MCom) to Kernel.
	 * 
	 * @param name Name of the MBean
	 * @param object The MBean
	 */
	public void registerMCom (String name, Object object) throws ContainerException;

    /**
	 * Create an MBean (MCom) and register it to Kernel.
	 * 
	 * @param name Name of the MBean
	 * @param classname Class Name of the MBean
	 */
	public void registerMCom (String name, String classname) throws ContainerException;

    /**
	 * Unregister a registered MBean.
	 * 
	 * @param name name of the MBean
	 */
	public void unregisterMCom (String name) throws ContainerException;

}
