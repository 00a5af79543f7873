/*
 * Deploys MCom components described by commons-modeler XML descriptors into the kernel's
 * MComContainer. initialized walks the mservice directory in sorted order and calls registerMCom
 * for each XML file. registerMCom loads descriptors into a Registry that is kept between calls,
 * instantiates each bean type, registers it under "domain:name=..." and starts any MService.
 * unregisterMCom removes one bean by the same naming rule, and free stops the started services and
 * then the registry.
 */
package galmeren.system;

import galmeren.common.MService;
import galmeren.container.MComContainer;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.modelmbean.ModelMBean;

import org.apache.commons.modeler.ManagedBean;
import org.apache.commons.modeler.Registry;
import org.apache.log4j.Logger;

/**
 * Deployer that Deploy MCom to Container and register to MBeanServer
 * 
 */
public class Deployer implements DeployerMBean {
	static private Logger logger = Logger.getLogger (Deployer.class);
	/**
	 * Descriptors accumulate here across every registerMCom call, so the names it reports cover
	 * all files loaded so far.
	 */
	private Registry registry;
	/**
	 * Holds started services in start order so free can stop them.
	 */
	private ArrayList mserviceList;

	public Deployer()
	{
		registry = new Registry ();
		mserviceList = new ArrayList ();
	}

	/**
	 * Returns FALSE on the first failure; beans registered and services started before it stay in
	 * place.
	 */
	public Boolean registerMCom (String xmlfile)
	{
		if (registry == null)
		{
			logger.info ("Registry is null.");

			return Boolean.FALSE;
		}


		try
		{
			File file = new File (xmlfile);
			InputStream stream = file.toURL ().openStream ();
			try
			{
				registry.loadDescriptors (stream);
			}
			finally
			{
				stream.close ();
			}
		}
		catch (Exception e)
		{
			logger.info (e.getMessage());
			return Boolean.FALSE;
		}

		try
		{
			ClassLoader parentloader = Thread.currentThread (). getContextClassLoader ();
			Loader loader = Loader.getLoader (parentloader);

			// Includes beans from files loaded by earlier calls, not just this file.
			String [] comname = registry.findManagedBeans ();
			if (comname == null)
			{
				logger.info ("MCom is not found!");
				return Boolean.FALSE;
			}

			// Get the container from the kernel
			MComContainer container = MComServer.getKernel ().getMComContainer ();
			for (int i=0; i<comname.length; ++i)
			{
				// Find managed bean
				ManagedBean managed = registry.findManagedBean (comname[i]);

				if (managed != null)
				{
					// register MCom
						// Domain
						String domain = managed.getDomain ();
						if (domain == null)
						{
							// Beans without a domain go under "Local"; for example, a bean named
							// Poller with no domain becomes Local:name=Poller.
							domain = "Local";
						}

						String mbeanName = domain + ":name=" + comname[i];
						ObjectName oname = new ObjectName (mbeanName);
						// Skipping names already in the container keeps beans from earlier files
						// from being registered or started twice.
						if (container.isRegistered(oname))
						{
							continue;
						}

						Object manObject = loader.loadClass (managed.getType()).newInstance ();
						ModelMBean mbean = managed.createMBean (manObject);
						container.registerMBean (mbean, oname);

						// if MCom is an instance of MService, then start it
						if (manObject instanceof MService)
						{
							logger.info ("Start service: " + oname.toString());
							// A service that fails to start stops the whole call; its MBean stays
							// registered but it is not added to mserviceList.
							if (!((MService)manObject).startService ())
							{
								return Boolean.FALSE;
							}

							mserviceList.add (manObject);
						}
				}
			}
		}
		catch (Exception e)
		{
			logger.info ("RegisterMCom: ", e);
			return Boolean.FALSE;
		}

		return Boolean.TRUE;
	}

	/**
	 * An unknown name counts as success, and the ObjectName is built with the same default-domain
	 * rule as registerMCom.
	 */
	public Boolean unregisterMCom (String name)
	{
		if (registry == null)
		{
			logger.info ("Registry is null.");
			return Boolean.FALSE;
		}

		// Find managed bean
		ManagedBean managed = registry.findManagedBean (name);
		if (managed == null)
		{
			return Boolean.TRUE;
		}

		MComContainer container = MComServer.getKernel ().getMComContainer ();
		try
		{
			// Domain, as registerMCom gives it
			String domain = managed.getDomain ();
			if (domain == null)
			{
				domain = "Local";
			}
			ObjectName obName = new ObjectName (domain + ":name=" + name);
			container.unregisterMBean (obName);
			registry.removeManagedBean (managed);
		}
		catch (MalformedObjectNameException e)
		{
			logger.info (e.getMessage ());
		}
		catch (InstanceNotFoundException e)
		{
			logger.info (e.getMessage ());
			// The bean is already gone from the container, so only its descriptor is dropped.
			registry.removeManagedBean (managed);
		}
		catch (MBeanRegistrationException e)
		{
			logger.info (e.getMessage ());
		}

		return Boolean.TRUE;
	}

	/**
	 * Clears the started-service list, then registers every .xml file found one directory below
	 * mservice.
	 */
	public Boolean initialized ()
	{
		mserviceList.clear ();

		// mservice/... is the directory that store MCom description files
		File mbeanDir = new File ("mservice");
		if (!mbeanDir.isDirectory ())
		{
			logger.info (mbeanDir.toString () + " is not directory!");
			return Boolean.FALSE;
		}

		File [] mbeanDirs = mbeanDir.listFiles ();
		if (mbeanDirs != null)
		{
			// Sorting directories and files by path makes the load order repeatable, so a file can
			// rely on beans from files that sort before it.
			java.util.Arrays.sort (mbeanDirs);
			for (int i=0; i<mbeanDirs.length; ++i)
			{
				// Directory
				if (mbeanDirs[i].isDirectory ())
				{
					File [] mbeanFiles = mbeanDirs[i].listFiles ();
					java.util.Arrays.sort (mbeanFiles);
					for (int j=0; j<mbeanFiles.length; ++j)
					{
						// File
						if (mbeanFiles[j].isFile() && mbeanFiles[j].getName().toLowerCase ().endsWith (".xml"))
						{
							if (!registerMCom (mbeanFiles[j].getPath ()))
							{
								return Boolean.FALSE;
							}
						}
					}
				}
			}
		}

		return Boolean.TRUE;
	}

	/**
	 * Stops services in the order they started, then stops the registry.
	 */
	public void free ()
	{
		MService service = null;
		Iterator serviceIt = mserviceList.iterator ();
		while (serviceIt.hasNext ())
		{
			service = ((MService)serviceIt.next());
			service.stopService ();
		}

		registry.stop ();
	}


}
