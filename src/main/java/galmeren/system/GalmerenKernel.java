/*
 * Kernel that, on start, creates a container for the configured domain, then registers, creates or
 * unregisters MBeans in it under string object names. start must run before the register methods,
 * because they use the container field that start sets. stop releases that container through the
 * factory and clears the started flag. The JMX exceptions caught here are rethrown as
 * ContainerException, carrying only the original message.
 */
package galmeren.system;

import galmeren.common.MGlobal;
import galmeren.container.ContainerException;
import galmeren.container.MComContainer;
import galmeren.container.MComContainerFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class GalmerenKernel implements Kernel {
	
    // Indicate is Started
	private boolean isStarted = false;
	
	// The container of MCom
	private MComContainer mcomcontainer = null;

	private String domainname = null;

	public boolean start () {
		isStarted = true;
		
		// If the DomainName property is missing, the domain defaults to "Local".
		domainname = MGlobal.getProperty ("DomainName");
		if (domainname == null)
		{
			domainname = "Local";
		}
		
		mcomcontainer = MComContainerFactory.createMComContainer (domainname);

		return isStarted;
	}

	public void stop () {
		// The field is not cleared, so getMComContainer still returns the released container after
		// stop.
		MComContainerFactory.releaseMComContainer (mcomcontainer);
		isStarted = false;
    }

	public boolean isStarted () {
		return isStarted;
	}

	public MComContainer getMComContainer () {
		return mcomcontainer;
	}

	public void registerMCom (String name, Object mcomobject) throws ContainerException
	{

		try
		{
			// The name must follow JMX ObjectName syntax, such as "domain:key=value"; otherwise
			// the MalformedObjectNameException is rethrown as ContainerException.
			ObjectName obname = new ObjectName(name);

			// Register MCom to Container (MBeanServer)
			mcomcontainer.registerMBean (mcomobject, obname);
		}
		catch (MalformedObjectNameException e)
		{
			// Only the message is kept; the cause and its stack trace are not passed on.
			throw new ContainerException (e.getMessage ());
		}
		catch (InstanceAlreadyExistsException e)
		{
			throw new ContainerException (e.getMessage ());
		}
		catch (MBeanException e)
		{
			throw new ContainerException (e.getMessage ());
		}
		catch (NotCompliantMBeanException e)
		{
			throw new ContainerException (e.getMessage ());
		}


	}

	/**
	 * Unlike the overload above, this one has the container instantiate classname itself, so a
	 * ReflectionException from loading or constructing the class can also surface as
	 * ContainerException.
	 */
	public void registerMCom (String name, String classname) throws ContainerException {

		try
		{
			ObjectName obname = new ObjectName(name);

			// Create and register MCom to Container (MBeanServer)
			mcomcontainer.createMBean (classname, obname);
		}
		catch (MalformedObjectNameException e)
		{
			throw new ContainerException (e.getMessage ());
		}
		catch (InstanceAlreadyExistsException e)
		{
			throw new ContainerException (e.getMessage ());
		}
		catch (MBeanException e)
		{
			throw new ContainerException (e.getMessage ());
		}
		catch (NotCompliantMBeanException e)
		{
			throw new ContainerException (e.getMessage ());
		}
		catch (ReflectionException e)
		{
			throw new ContainerException (e.getMessage ());
		}
	}

	/**
	 * Removes the MBean registered under name; an unregistered name reaches the caller as a
	 * ContainerException wrapping InstanceNotFoundException.
	 */
	public void unregisterMCom (String name) throws ContainerException {
		try
		{
			ObjectName obname = new ObjectName(name);

			mcomcontainer.unregisterMBean (obname);
		}
		catch (MalformedObjectNameException e)
		{
			throw new ContainerException (e.getMessage ());
		}
		catch (MBeanException e)
		{
			throw new ContainerException (e.getMessage ());
		}
		catch (InstanceNotFoundException e)
		{
			throw new ContainerException (e.getMessage ());
		}

	}

}
