package galmeren.service.proxy;

import com.sun.jmx.remote.opt.security.JMXPasswordAuthenticator;

import galmeren.common.MConstants;
import galmeren.common.MService;
import galmeren.system.MComServer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

/**
 * Exposes the MCom container through a password-authenticated JMX RMI connector.
 */
public class RmiMComProxy implements MService {

	/**
	 * Holds the most recently constructed instance.
	 */
	private static RmiMComProxy rmiproxy = null;
	/**
	 * Static so that the registry is created once per JVM and reused on restart; a second
	 * createRegistry on the same port in the same JVM would throw.
	 */
	private static Registry registry = null;

	/* for logging */
	private Logger logger = Logger.getLogger(RmiMComProxy.class);

	/* service properties */
	private HashMap properties = new HashMap();

	/* service active flag */
	private boolean isActive = false;

	private JMXConnectorServer server = null;
	private JMXPasswordAuthenticator passAuthenticator = null;

	/* console users */
	private static final String PASSWORD_FILE = "conf/password.properties";

	/*************************************************************************
	 * Create an RmiMComProxy.
	 * 
	 *************************************************************************/
	public RmiMComProxy() {

		rmiproxy = this;
	}

	public static RmiMComProxy getRmiMComProxy() {
		return rmiproxy;
	}

	/*************************************************************************
	 * Start the MComProxy service.
	 * 
	 * @return If startup success,then return true,otherwise,return false
	 *************************************************************************/
	public boolean startService() {
		// The same port is used for the registry and in the connector URL.
		String ip = (String) properties.get("IP");
		String port = (String) properties.get("Port");

		if (ip == null) {
			ip = "127.0.0.1";
		}
		if (port == null) {
			port = String.valueOf(MConstants.MPORT);
		}

		/* start up the MComProxy service */
		try {
			if (registry == null) {
				registry = LocateRegistry.createRegistry(Integer.parseInt(port));
			}

			// 控制台用户和口令（用户名=口令）在conf/password.properties中，refreshUser重读此文件
			passAuthenticator = new JMXPasswordAuthenticator(PASSWORD_FILE);
			// The authenticator is placed in properties, so getEnvironment also returns it.
			properties.put("jmx.remote.authenticator", passAuthenticator);

			properties.put("jmx.invoke.getters", "set");
			properties.put("jmx.invoke.setters", "set");
			// Set both in the connector environment and as JVM-wide system properties.
			System.setProperty("jmx.invoke.getters", "set");
			System.setProperty("jmx.invoke.setters", "set");
			JMXServiceURL url = new JMXServiceURL(new StringBuilder(
					"service:jmx:rmi:///jndi/rmi://").append(ip).append(":")
					.append(port).append("/server").toString());
			server = JMXConnectorServerFactory.newJMXConnectorServer(url,
					properties, MComServer.getKernel().getMComContainer());
			server.start();

			isActive = true;

			if (logger.isInfoEnabled())
				logger.info("Start the rmi connector server");

		} catch (MalformedURLException e) {
			logger.info("Start the rmi server: ", e);
		} catch (IOException e) {
			logger.info("Start the rmi server: ", e);
		}

		// Stays false when the URL or startup fails; those failures are logged only at info level.
		return isActive;
	}

	/*************************************************************************
	 * Stop the MComProxy service.
	 *************************************************************************/
	public void stopService() {
		try {
			if (server != null)
				server.stop();
			// Cleared only when stop succeeds. An IOException from stop leaves the service
			// reported as active.
			isActive = false;

			if (logger.isInfoEnabled())
				logger.info("RMI connector server is stopped!");
		} catch (IOException e) {
			logger.info(e.getMessage());
		}
	}

	/*************************************************************************
	 * Check the MComProxy service is active.
	 * 
	 * @return If this MService Implement is active,then return true,otherwise,
	 *         return false
	 *************************************************************************/
	public boolean isActive() {
		return isActive;
	}

	/**************************************************************************
	 * Get the environment parameters of the MService implement,We can convert
	 * the environment parameters to Map data type,such as IP=127.0.0.1;
	 * Port=5000;the return Map data type is: map.put("IP",127.0.0.1);
	 * map.put("Port",5000);
	 * 
	 * @return a Map data type for store environment parameter
	 *************************************************************************/
	public Map getEnvironment() {
		return properties;
	}

	/**************************************************************************
	 * Set the environment parameters for the MService implement,To configurate
	 * the environment parameters,we can convert a Map data type which include
	 * an MService implement environment parameters to a Map,then send this
	 * Map,We can get the environment parameters from Map data type such as:
	 * IP=127.0.0.1; Port=5000; environment.get("IP") Port=environment.get("Port");
	 * 
	 * @param environment
	 *            a Map data type which include an MService implement
	 *            environment parameters
	 *************************************************************************/
	public void setEnvironment(Map environment) {
		properties.putAll(environment);
	}

	/**
	 * Rereads the password file. passAuthenticator exists only after startService has run.
	 */
	public void refreshUser() {
		try {
			passAuthenticator.refresh();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
