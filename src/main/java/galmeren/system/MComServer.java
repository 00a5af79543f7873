/*
 * Starts the server in a fixed order: the system configuration, then the JMX kernel, then three
 * system MComs under the Local domain, then deployment of the services; if any step fails, start
 * returns false. The kernel is kept in a static field so other code reaches it through getKernel.
 * shutDown frees the deployer before it stops the kernel. main runs start and then waits on a
 * CommandLine thread.
 */
package galmeren.system;

import galmeren.container.ContainerException;

import org.apache.log4j.Logger;

/**
 * 系统服务程序：读取配置，启动内核（JMX容器），注册系统构件并部署mservice下的所有服务
 *
 */
public class MComServer {

	private static Logger logger = Logger.getLogger(MComServer.class);

	/**
	 * 系统内核
	 */
	private static Kernel kernel = null;

	/**
	 * 服务部署者
	 */
	private Deployer deployer = null;

	/**
	 * 获取系统内核
	 * @return Kernel
	 */
	public static Kernel getKernel() {
		return kernel;
	}

	/**
	 * 启动系统：读取conf/system.xml，启动内核，注册Configuration、Deployer和NotifyManager，部署服务
	 * @return boolean 启动成功返回true
	 */
	public boolean start() {
		logger.info("Galmeren server is starting...");
		Configuration configuration = new Configuration();
		// If the system configuration cannot be read, start returns here before any kernel is
		// created.
		if (!configuration.readSystemConf().booleanValue()) {
			return false;
		}

		kernel = KernelFactory.createKernel();
		if (!kernel.start()) {
			return false;
		}

		deployer = new Deployer();
		try {
			kernel.registerMCom("Local:name=Configuration", configuration);
			kernel.registerMCom("Local:name=Deployer", deployer);
			kernel.registerMCom("Local:name=NotifyManager", new NotifyManager());
		} catch (ContainerException e) {
			logger.info("Register system MCom: " + e.getMessage());
			return false;
		}

		// The deployer is asked to deploy only after all three system MComs have been registered
		// with the kernel.
		if (!deployer.initialized().booleanValue()) {
			logger.info("Deploy services failure!");
			return false;
		}
		logger.info("Galmeren server is started.");
		return true;
	}

	/**
	 * 停止所有服务和内核
	 */
	public void shutDown() {
		// The null checks let shutDown run after a start that failed partway through.
		if (deployer != null) {
			deployer.free();
		}
		if (kernel != null) {
			kernel.stop();
		}
		logger.info("Galmeren server is stopped.");
	}

	/**
	 * 退出系统
	 * @param code 退出码
	 */
	public void exit(int code) {
		System.exit(code);
	}

	public static void main(String[] args) throws InterruptedException {
		Configuration.initLoggerConf();
		MComServer app = new MComServer();
		if (!app.start()) {
			app.exit(1);
		}
		CommandLine command = new CommandLine(app);
		// The main thread waits here until the CommandLine thread ends.
		command.start();
		command.join();
	}
}
