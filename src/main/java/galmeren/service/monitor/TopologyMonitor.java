/*
 * Polls managed devices on a background daemon thread and reports their status changes. Each cycle
 * re-reads the "monitor" settings from MGlobal and builds the monitor list once through
 * MonitorFactory. It then either polls every device in list order or, in "smart" mode, walks
 * submaps outward from the discovery start IP along links. monitorMObject tries each monitor until
 * one reaches the device. When the status changes, sendEvent stores the object, broadcasts a
 * notification and raises an alert. The monitor list is kept across cycles, dropped when
 * monitoring is disabled, and rebuilt once it is enabled again.
 */
package galmeren.service.monitor;

import galmeren.common.MConstants;
import galmeren.common.MEvent;
import galmeren.common.MGlobal;
import galmeren.common.MObject;
import galmeren.common.MService;
import galmeren.data.DataException;
import galmeren.data.MObjectManagerProxy;
import galmeren.service.alertengin.AlertNotifyEngin;
import galmeren.service.discovery.DiscoveryUtil;
import galmeren.system.NotifyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TopologyMonitor implements Runnable,MService{

	/**
	 * Created on the first enabled cycle and set to null when monitoring is disabled;
	 * monitorMObject iterates it, so it must be non-null before any device is polled.
	 */
	private List monitors = null;

	private Thread monitorthread = null;

	private volatile boolean isActive = false;
	
	/**
	 * Poll interval in minutes, replaced each cycle by PollTime when present; for example "10"
	 * gives a sleep of 10*60*1000 = 600000 ms.
	 */
	private int monitortime = 5;

	/*************************************************************************
	 * Create an empty TopologyMonitor service.
	 * 
	 *************************************************************************/
	public TopologyMonitor() {
	}
	
	/**************************************************************************
	 * Get the the environment parameters of the MService implement,The Map data
	 * type is used to store the environment parameters and it need to convert
	 * the environment parameters to Map,then return,The environment parameters
	 * must be stored as numeric types.
	 * 
	 * @return a Map data type for store environment parameter
	 *************************************************************************/
	public Map getEnvironment() {
		// Returns a new empty map on each call; this service keeps no parameters.
		return new HashMap();
	}

	/**************************************************************************
	 * Set the environment parameters for the MService implement,To configurate
	 * the environment parameters,we can convert a Map data type which include
	 * an MService implement environment parameters,then call this method
	 * 
	 * @param environment
	 *            a Map data type which include an MService implement
	 *            environment parameters
	 *************************************************************************/
	public void setEnvironment(Map environment) {
	}

	/*************************************************************************
	 * Start up the TopologyMonitor service.
	 * 
	 * @return If startup success,then return true,otherwise,return false.
	 *************************************************************************/
	public boolean startService() {
		// The flag is set before the thread starts, so the loop condition in run is already true;
		// the method therefore always returns true.
		isActive = true;

		monitorthread = new Thread(this);
		monitorthread.setPriority(Thread.NORM_PRIORITY - 1);
		// As a daemon thread, the poller does not keep the JVM alive on shutdown.
		monitorthread.setDaemon(true);
		monitorthread.start();

		return isActive;
	}

	/*************************************************************************
	 * Check the TopologyMonitor service is active :[ true:active ,false :not
	 * active ].
	 * 
	 * @return If this MService Implement is active,then return true,otherwise,
	 *         return false.
	 *************************************************************************/
	public boolean isActive() {
		return isActive;
	}

	/*************************************************************************
	 * Stop the TopologyMonitor service.
	 *************************************************************************/
	public void stopService() {

		// Clearing the flag ends the loop, and the interrupt wakes the sleep so the flag is
		// checked at once instead of after the full interval.
		isActive = false;
		if (monitorthread != null)
			monitorthread.interrupt();
	}

	public void run() {
		while (isActive) {

			// The settings are read again each cycle, so changes to Enable, PollTime or PollType
			// apply from the next cycle on.
			Map dismap = (Map) MGlobal.get("monitor");

			// Boolean.valueOf returns false for null or any text other than "true", so a missing
			// Enable turns polling off.
			boolean enable = Boolean.valueOf((String) dismap.get("Enable"))
					.booleanValue();
			String monitortimestr = (String) dismap.get("PollTime");
			if (monitortimestr != null)
				monitortime = Integer.parseInt(monitortimestr);
			try {

				if (enable) {
					if (monitors == null) {
						monitors = MonitorFactory.createMonitors();
					}

					// Any PollType other than "smart", including a missing one, selects the full
					// device walk.
					if ("smart".equals(dismap.get("PollType"))) {
						monitor();
					} else {
						monitorAllDevice();
					}
				} else {
					monitors = null;
				}
				// The sleep runs whether polling is enabled or not, so a disabled monitor still
				// re-checks its settings once per interval.
				Thread.sleep(monitortime * 60 * 1000);
			} catch (InterruptedException e) {
				System.out.println(e.getMessage());
			}
		}
	}

	/**
	 * The object is stored first and the broadcast follows; a failure in either is only printed,
	 * so the alert is still sent afterwards.
	 */
	public void sendEvent(MObject mob, int severity, String description,
			String message) {
		MEvent event = new MEvent();
		event.setType("状态");
		event.setSeverity(severity);
		event.setTime(System.currentTimeMillis());
		event.setSourceIP((String) mob.get("IP"));
		event.setDescription(description);
		event.setMessage(message);

		/* 更新管理对象 */
		try {
			MObjectManagerProxy manager = MObjectManagerProxy
					.getMObjectManagerProxy();
			manager.updateMObject(mob);
		} catch (DataException e) {
			System.out.println(e.getMessage());
		}

		/* 发送状态通知事件 */
		try {
			NotifyManager.invokeBroadcastNotificaton(
					"Service.Monitor.Event", "MObjectStatus", event);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		/* 告警通知 */
		AlertNotifyEngin.getAlertNotifyEngin().sendAlertNotification(event);
	}

	/**
	 * The smart walk starts from submap 10001, using the discovery StartIP as the entry point.
	 */
	public void monitor() {
		// 1、获取开始IP地址
		Map disconf = (Map) MGlobal.get("discovery");
		String startip = (String) disconf.get("StartIP");
		// 2、获取管理对象列表

		try {
			MObjectManagerProxy proxy = MObjectManagerProxy
					.getMObjectManagerProxy();

			MObject mob = proxy.getSubmap(new Long(10001));
			monitorSubmap(startip, mob);
		} catch (DataException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Polls every device the proxy returns, ignoring links and submap nesting.
	 */
	public void monitorAllDevice() {
		// 1、获取管理对象列表
		MObjectManagerProxy proxy = MObjectManagerProxy
				.getMObjectManagerProxy();
		List moblist = proxy.getAllDeviceMObjects();

		// 2、顺序循环各个管理对象，然后用所有的管理对象处理此地址直至所有的监控者返回正确为止
		Iterator idevs = moblist.iterator();
		while (idevs.hasNext()) {
			MObject mob = (MObject) idevs.next();
			monitorMObject(mob);
		}
	}

	private void monitorSubmap(String startip, MObject submap) {
		Integer mstatus = (Integer) submap.get("Status");
		// Status 4 skips the submap and everything inside it; monitorMObject treats the same value
		// as "do not poll".
		if (mstatus.intValue() == 4) {
			return;
		}
		MObjectManagerProxy proxy = MObjectManagerProxy
				.getMObjectManagerProxy();
		try {
			List moblist = proxy.getMObjects((Long) submap.get("ID"));

			if (moblist.isEmpty())
				return;
			// 如果开始IP为空，则按顺序检测所有设备和子地图
			if (startip.equals("")) {
				generalMonitor(moblist);
				return;
			}

			// 将内部连接线的两端设备作为属性加到链接线上
			Iterator ilinks = moblist.iterator();
			while (ilinks.hasNext()) {
				MObject link = (MObject) ilinks.next();
				if (!((String) link.get("Category")).equals("Link"))
					continue;
				Long startid = (Long) link.get("StartMObjectID");
				Long endid = (Long) link.get("EndMObjectID");
				Iterator idevs = moblist.iterator();
				while (idevs.hasNext()) {
					MObject linkmob = (MObject) idevs.next();
					if (((String) linkmob.get("Category")).equals("Link"))
						continue;
					if (startid.equals(linkmob.get("ID"))) {
						link.set("StartMObject", linkmob);
					} else if (endid.equals(linkmob.get("ID"))) {
						link.set("EndMObject", linkmob);
					}
				}
			}

			// 1、查找开始管理对象，如果没有找到，则按顺序检测所有设备和子地图
			MObject startmob = findStartMObject(startip, moblist);
			if (startmob == null) {
				generalMonitor(moblist);
				return;
			}

			// 2、广度优先检测管理对象树
			ArrayList leaflist = new ArrayList(moblist);
			smartMonitor(startmob, leaflist);
		} catch (DataException e) {
			return;
		}

	}

	/**
	 * Claims the unclaimed neighbours of startmob from leaflist, polls startmob, then recurses
	 * into neighbouring devices before entering neighbouring submaps. Removing claimed objects
	 * from the shared leaflist means each object is polled at most once per walk.
	 */
	private void smartMonitor(MObject startmob, ArrayList leaflist) {
		ArrayList treelist = new ArrayList();
		// 开始管理对象不再作为其它对象的相邻对象
		leaflist.remove(startmob);
		ArrayList leaflistbak = (ArrayList) leaflist.clone();
		Iterator ilist = leaflistbak.iterator();
		while (ilist.hasNext()) {
			MObject mob = (MObject) ilist.next();
			// 查找开始管理对象的相邻对象
			long id = ((Long) startmob.get("ID")).longValue();
			Iterator ilinks = leaflistbak.iterator();
			while (ilinks.hasNext()) {
				MObject link = (MObject) ilinks.next();
				if (!((String) link.get("Category")).equals("Link"))
					continue;
				Long starid = (Long) link.get("StartMObjectID");
				Long endid = (Long) link.get("EndMObjectID");
				// A link matches when either end is the start object; the other end is taken only
				// while it is still in leaflist.
				if (endid.longValue() == id) {
					MObject linkmob = (MObject) link.get("StartMObject");
					if (leaflist.contains(linkmob)) {
						treelist.add(linkmob);
						leaflist.remove(linkmob);
					}
				} else if (starid.longValue() == id) {
					MObject linkmob = (MObject) link.get("EndMObject");
					if (leaflist.contains(linkmob)) {
						treelist.add(linkmob);
						leaflist.remove(linkmob);
					}
				}
			}
		}

		// If the start object does not respond (status 0), the walk stops, so objects reachable
		// only through it are not polled this cycle; statuses 1, 4 and 6 continue.
		if (monitorMObject(startmob) == 0)
			return;
		if (treelist.isEmpty())
			return;
		Iterator itreelist = treelist.iterator();
		while (itreelist.hasNext()) {
			MObject mob = (MObject) itreelist.next();
			// Only devices are followed here; links in treelist are skipped, and submaps are
			// handled in the next loop.
			if (!((String) mob.get("Category")).equals("Device"))
				continue;
			smartMonitor(mob, leaflist);
		}

		itreelist = treelist.iterator();
		while (itreelist.hasNext()) {
			MObject mob = (MObject) itreelist.next();
			if (!((String) mob.get("Category")).equals("Submap"))
				continue;
			// 判断子地图与发现者是否在同一个子网
			String startip = (String) startmob.get("IP");
			String mask = (String) mob.get("Mask");
			String submapip = (String) mob.get("IP");
			if (!DiscoveryUtil.isSameSubnet(startip, submapip, mask)) {
				List inters = (List) startmob.get("Interfaces");
				Iterator iinters = inters.iterator();
				while (iinters.hasNext()) {
					MObject intermob = (MObject) iinters.next();
					startip = (String) intermob.get("IP");
					mask = (String) intermob.get("Mask");
					if (DiscoveryUtil.isSameSubnet(startip, submapip, mask))
						break;
				}
			}
			monitorSubmap(startip, mob);
		}
	}

	/**
	 * Submaps are entered with an empty start IP, devices are polled directly, and links are
	 * skipped.
	 */
	private void generalMonitor(List moblist) {
		Iterator ilist = moblist.iterator();
		while (ilist.hasNext()) {
			MObject mob = (MObject) ilist.next();
			if (((String) mob.get("Category")).equals("Submap")) {
				monitorSubmap("", mob);
			} else if (((String) mob.get("Category")).equals("Device")) {
				monitorMObject(mob);
			}
		}
	}

	/**
	 * Returns the new status (0, 1 or 6), or 4 for an object that must not be polled.
	 */
	private int monitorMObject(MObject mob) {
		Integer mstatus = (Integer) mob.get("Status");
		if (mstatus.intValue() == 4) {
			return 4;
		}

		// 状态: 0=不响应, 1=响应, 6=部分接口不响应
		int status = 0;
		// Collects the addresses that failed to respond, joined by ";", for the partial-failure
		// message.
		String ipstr = null;
		// 轮循检测管理设备，如果设备可以连通则跳出
		Iterator imonitors = monitors.iterator();
		while (imonitors.hasNext()) {
			Monitor monitor = (Monitor) imonitors.next();
			// Status 1 means this monitor reached the device's main IP.
			if (monitor.poll((String) mob.get("IP"), mob.getAll()) == MConstants.AVAILABLE) {
				status = 1;
			} else {
				ipstr = (String) mob.get("IP");
			}
			/*
			 * ICMP监控者还要检测其它接口的IP地址是否为可达地址，如果部分可达，则改变状态为接口不可达
			 */
			if (monitor instanceof IcmpMonitor) {
				// Mixed results across interfaces give status 6. For example, a main IP that
				// answers with one silent interface moves from 1 to 6; a silent main IP with one
				// answering interface moves from 0 to 6.
				Iterator iInter = ((List) mob.get("Interfaces")).iterator();
				while (iInter.hasNext()) {
					MObject devInter = (MObject) iInter.next();
					if (devInter.get("IP").equals(mob.get("IP")))
						continue;
					if (monitor.poll((String) devInter.get("IP"), mob.getAll()) == MConstants.AVAILABLE) {
						if (status == 0) {
							status = 6;
						}
					} else {
						if (status == 1) {
							status = 6;
						}
						if (ipstr == null) {
							ipstr = (String) devInter.get("IP");
						} else
							ipstr += ";" + devInter.get("IP");
					}
				}
			}

			// Later monitors are tried only while every check so far has failed; ipstr keeps
			// adding failures across those attempts.
			if (status != 0)
				break;
		}

		// 如果状态没有改变则不进行相关的事件处理
		if (status == mstatus.intValue())
			return status;
		// Event severity follows the status: 0 gives 1, 6 gives 2 and 1 gives 4. Only the status-6
		// message lists the failed addresses from ipstr.
		if (status == 0) {
			mob.set("Status", new Integer(0));
			sendEvent(mob, 1, new StringBuilder("管理设备").append(
					mob.get("Name")).append("不响应").toString(), new StringBuilder(
					"名称=").append(mob.get("Name")).append(",IP=").append(
					mob.get("IP")).append(",状态=不响应,Code=")
					.append(0).toString());
		} else if (status == 6) {
			mob.set("Status", new Integer(6));
			sendEvent(mob, 2, new StringBuilder("管理设备").append(
					mob.get("Name")).append("部分接口不响应").toString(),
					new StringBuilder("名称=").append(mob.get("Name")).append(
							",IP=").append(ipstr).append(
							",状态=不响应,Code=").append(
							6).toString());
		} else if (status == 1) {
			mob.set("Status", new Integer(1));
			sendEvent(mob, 4, new StringBuilder("管理设备").append(
					mob.get("Name")).append("恢复响应").toString(), new StringBuilder(
					"名称=").append(mob.get("Name")).append(",IP=").append(
					mob.get("IP")).append(",状态=恢复响应,Code=")
					.append(1).toString());
		}
		return status;
	}

	/**
	 * Returns the first device in list order whose main IP or any interface IP equals IP, or null
	 * if none matches.
	 */
	private MObject findStartMObject(String IP, List moblist) {
		Iterator irouters = moblist.iterator();
		while (irouters.hasNext()) {
			MObject mob = (MObject) irouters.next();
			if (!((String) mob.get("Category")).equals("Device"))
				continue;
			String mobip = (String) mob.get("IP");
			if (IP.equals(mobip))
				return mob;
			List mobinters = (List) mob.get("Interfaces");
			Iterator ilist = mobinters.iterator();
			while (ilist.hasNext()) {
				MObject intermob = (MObject) ilist.next();
				String interip = (String) intermob.get("IP");
				if (IP.equals(interip))
					return mob;
			}
		}
		return null;
	}

}
