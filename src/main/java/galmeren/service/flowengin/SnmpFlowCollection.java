/*
 * Polls one SNMP agent on each collect() call, turns the readings into real-time, delta or
 * per-second rate values, appends them to a monthly log file and raises threshold and status
 * alerts. setEnvironment must run first: it parses the config map into the OID list, the per-value
 * arrays, the thresholds and the log path that every later call reads. collect() builds an
 * adaptor, reads every OID through collectMObject, frees the adaptor, and then writes a log line
 * with logFlow and compares it with the previous round in notifyAlert. The isfirst counter skips
 * logging and alerting on the first round, because deltas have no baseline yet, and an SNMP error
 * resets it to 0.
 */
package galmeren.service.flowengin;

import galmeren.common.MEvent;
import galmeren.protocol.snmp.SnmpAdaptor;
import galmeren.protocol.snmp.SnmpException;
import galmeren.protocol.snmp.SnmpFactory;
import galmeren.protocol.snmp.SnmpGlobal;
import galmeren.service.alertengin.AlertNotifyEngin;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import uk.co.westhawk.snmp.stack.SnmpConstants;
import uk.co.westhawk.snmp.stack.varbind;

public class SnmpFlowCollection implements Collection {

	private org.apache.log4j.Logger dlogger = org.apache.log4j.Logger.getLogger(this.getClass().getName());
	private String IP = null;
	private String comm = null;
	private int port = SnmpGlobal.SNMP_PORT;

	/**
	 * Set to 2 only when CollectType contains the substring; logFlow and notifyAlert then use the
	 * speed arrays instead of logvalue.
	 */
	private int collecttype = 0; // 采集服务类型标志，0表示一般服务，2表示接口服务

	private String[] speedoids = null; // 接口带宽OID数组
	private double[] speedvalue = null; // 接口利用率数组；0表示采集时间，其余表示各接口实时接口利用率
	private double[] speedlastvalue = null; // 前一次接口利用率数组；其余表示各接口前一次接口利用率

	private String[] oids = null;
	private double[] logvalue = null; // 0表示采集时间，其余表示各ID实时值
	private double[] collastvalue = null;// 各ID之前一次采集的原始值
	private double[] loglastvalue = null; // 各ID之前一次值
	/**
	 * Minutes between rounds; the rate branch divides each delta by colinterval * 60 to get a
	 * per-second value.
	 */
	private int colinterval = 0;
	private int valuetype = 0; // 取值类型1：实时值 2：累积值 3：比率
	/**
	 * Divisor applied to every collected value, parsed from ValueBase.
	 */
	private double valuebase = 1;
	private String logfile = null;
	private int isfirst = 0; // 初始态：0表示首次，1等待下一次，2表示已经比较过，可以正常采集
	private boolean upalert = false;
	private boolean downalert = false;
	private double upthreshold = 0;
	private double downthreshold = 0;

	private Map config = null;
	private Logger logger = new Logger();
	private SnmpAdaptor snmpadaptor = null;
	private SimpleDateFormat timeformatter = new SimpleDateFormat("yyyyMM");
	/**
	 * Starts at 0, so the first logFlow call always runs checkLogFile.
	 */
	private long checkLogTime;

	private String monitortype = null;
	private boolean[] isalert = null; // 各ID是否已发出异常告警

	/**
	 * Port, CollectInterval, ValueType and ValueBase must be numeric strings, or parsing throws
	 * NumberFormatException; Oid must not be null, since it is split in every branch.
	 */
	public void setEnvironment(Map environment) {
		config = environment;

		IP = (String) config.get("IP");
		port = Integer.parseInt((String) config.get("Port"));
		comm = (String) config.get("CommunityGet");

		String oid = (String) config.get("Oid");

		String coltypestr = (String) config.get("CollectType");
		if (coltypestr != null && coltypestr.indexOf("接口利用率") > -1) {
			collecttype = 2;
		}

		monitortype = "类型=" + config.get("Type") + ",项目=" + config.get("OidType")
				+ ",任务=" + config.get("Name");

		String ifIndex = (String) config.get("IfIndex");
		if (ifIndex != null) {
			// OIDs are grouped by interface: IfIndex "3;5" with Oid "a;b" gives a.3, b.3, a.5,
			// b.5, and each slot k pairs with speedoids[k].
			if (!ifIndex.equals("")) { //接口索引不为空时，OID与各接口索引组合
				String[] ifindexs = ifIndex.split(";");
				String[] indexoids = oid.split(";");
				oids = new String[ifindexs.length * indexoids.length];

				speedoids = new String[oids.length];
				// Each value array has one extra slot because slot 0 holds the collection time and
				// OID k-1 lives in slot k.
				speedvalue = new double[oids.length + 1];
				speedlastvalue = new double[oids.length + 1];
				for (int i = 0; i < ifindexs.length; i++) {
					for (int j = 0; j < indexoids.length; j++) {
						oids[i * indexoids.length + j] = indexoids[j] + "."
								+ ifindexs[i];
						// This is the ifSpeed column of the standard IF-MIB ifTable, suffixed with
						// the same interface index as the matching data OID.
						speedoids[i * indexoids.length + j] = "1.3.6.1.2.1.2.2.1.5."
								+ ifindexs[i];
					}
				}
			} else {
						
				oids = oid.split(";");
				
			
			}
		} else {
			oids = oid.split(";");
		
		}

		logvalue = new double[oids.length + 1];
		loglastvalue = new double[oids.length + 1];
		collastvalue = new double[oids.length + 1];
		// The flags are kept across reconfiguration when the size is unchanged, so a pending
		// recovery notice is not lost.
		if (isalert == null || isalert.length != oids.length + 1)
			isalert = new boolean[oids.length + 1];

		String coltimestr = (String) config.get("CollectInterval");
		colinterval = Integer.parseInt(coltimestr);
		valuetype = Integer.parseInt((String) config.get("ValueType"));
		valuebase = Double.parseDouble((String) config.get("ValueBase"));

		// This is only a prefix; logFlow appends "-yyyyMM.log" so that each month gets its own
		// file.
		logfile = CollectionEngin.MONITOR_DATA_DIR + File.separator
				+ config.get("ID");
		
		String upStr = (String) config.get("UpThreshold");
		// A missing or empty threshold leaves that direction disabled.
		if (upStr != null && !upStr.equals("")) {
			upalert = true;
			upthreshold = Double.parseDouble(upStr);
		}
		String downStr = (String) config.get("DownThreshold");
		if (downStr != null && !downStr.equals("")) {
			downalert = true;
			downthreshold = Double.parseDouble(downStr);
		}


	}

	public Map getEnvironment() {
		return config;
	}

	/**
	 * A fresh adaptor is built each round; SNMPv2c is used only for the exact value "snmpv2c", and
	 * anything else falls back to v1. If creation fails, the method returns with isfirst unchanged
	 * and nothing is logged.
	 */
	public void collect() {
		try {

			String snmpver = (String) config.get("SnmpVersion");
			if (snmpver == null) {
				snmpadaptor = SnmpFactory.createSnmpAdaptor(SnmpConstants.SNMP_VERSION_1);
			} else {
				if (snmpver.equals("snmpv2c")) {
					snmpadaptor = SnmpFactory
							.createSnmpAdaptor(SnmpConstants.SNMP_VERSION_2c);
				} else {
					snmpadaptor = SnmpFactory
							.createSnmpAdaptor(SnmpConstants.SNMP_VERSION_1);
				}
			}

			snmpadaptor.initSnmpAdaptor(IP, port);
			snmpadaptor.setCommunityGet(comm);
		} catch (SnmpException e) {
			dlogger.info("Create snmp: ", e);
			return;
		}

		collectMObject();

		// The adaptor is released after every round, so no session is held between rounds.
		if (snmpadaptor != null) {
			snmpadaptor.free();
			snmpadaptor = null;
		}

		// Trace: call 1 moves 0 to 1 and returns, call 2 moves 1 to 2 and logs, and later calls
		// stay at 2. A failed read sets isfirst to 0 inside collectMObject, so that same call
		// moves it to 1 and returns without logging.
		if (isfirst == 0) {
			isfirst = 1;
			return;
		} else if (isfirst == 1) {
			isfirst = 2;
		}

		logFlow();
		notifyAlert();
	}

	/**
	 * Returns {0} until warm-up ends; after that it returns the live array rather than a copy, so
	 * the caller sees later rounds overwrite it.
	 */
	public double[] getCurrentValue() {
		if (isfirst < 2)
			return new double[] { 0 };

		if (collecttype == 2) {
			speedvalue[0] = logvalue[0];
			return speedvalue;
		} else {
			return logvalue;
		}
	}

	/**
	 * Only resets the warm-up, so the next collect discards one round again.
	 */
	public void free() {
		isfirst = 0;
	}

	/**
	 * Only the first two operands are read; funtype 1 to 4 means +, -, * and /, and any other
	 * value gives 0.
	 */
	private double getSnmpFunction(SnmpAdaptor snmpadaptor, String[] oids,
			int funtype) throws SnmpException {

		varbind revarbind1 = snmpadaptor.snmpGet(oids[0]);
		varbind revarbind2 = snmpadaptor.snmpGet(oids[1]);

		if (funtype == 1) {
			return Double.parseDouble(revarbind1.getValue().toString())
					+ Double.parseDouble(revarbind2.getValue().toString());
		} else if (funtype == 2) {
			return Double.parseDouble(revarbind1.getValue().toString())
					- Double.parseDouble(revarbind2.getValue().toString());
		} else if (funtype == 3) {
			return Double.parseDouble(revarbind1.getValue().toString())
					* Double.parseDouble(revarbind2.getValue().toString());
		} else if (funtype == 4) {
			return Double.parseDouble(revarbind1.getValue().toString())
					/ Double.parseDouble(revarbind2.getValue().toString());
		} else {
			return 0;
		}
	}

	private void collectMObject() {

		// The timestamp in milliseconds is stored as a double; logFlow casts it back to long.
		logvalue[0] = System.currentTimeMillis();

		for (int i = 1; i < logvalue.length; i++) {

			try {

				// The previous value is saved before it is overwritten so that notifyAlert can
				// detect a threshold crossing.
				loglastvalue[i] = logvalue[i];

				String[] oidbases = null;
				int funtype = 0;
				// The operator is tested in the order + - * /, so "x+y" becomes {x, y} with
				// funtype 1; an entry with no operator is read as a single OID.
				if (oids[i - 1].indexOf("+") > -1) {
					oidbases = oids[i - 1].split("\\+");
					funtype = 1;
				} else if (oids[i - 1].indexOf("-") > -1) {
					oidbases = oids[i - 1].split("-");
					funtype = 2;
				} else if (oids[i - 1].indexOf("*") > -1) {
					oidbases = oids[i - 1].split("\\*");
					funtype = 3;
				} else if (oids[i - 1].indexOf("/") > -1) {
					oidbases = oids[i - 1].split("/");
					funtype = 4;
				}

				if (funtype > 0) {
					// Expression results are only divided by valuebase: the valuetype handling and
					// the recovery notice below apply only to single-OID reads.
					logvalue[i] = getSnmpFunction(snmpadaptor, oidbases,
							funtype) / valuebase;

				} else {
					varbind re = snmpadaptor.snmpGet(oids[i - 1]);

					if (re != null) {
						double colvalue = Double.parseDouble(re.getValue()
								.toString());
						// Counter wrap example: last 4294967000, now 200 gives 200 - 4294967000 +
						// 4294967295 = 495. On the first round collastvalue is 0, so the delta is
						// the raw counter, which is why that round is discarded.
						if (valuetype == CollectionEngin.RELATIVE_VALUE) {//累积值
							if (colvalue < collastvalue[i]) {
								logvalue[i] = (colvalue - collastvalue[i] + 4294967295.0)
										/ valuebase;
							} else {
								logvalue[i] = (colvalue - collastvalue[i])
										/ valuebase;
							}
							collastvalue[i] = colvalue;

						} else if (valuetype == CollectionEngin.RATE_VALUE) {//比率
							if (colvalue < collastvalue[i]) {
								logvalue[i] = (colvalue - collastvalue[i] + 4294967295.0)
										/ valuebase;
							} else {
								logvalue[i] = (colvalue - collastvalue[i])
										/ valuebase;
							}
							collastvalue[i] = colvalue;

							// Example: a delta of 6000 with colinterval 5 gives 6000 / 300 = 20
							// per second.
							logvalue[i] = logvalue[i]
									/ (colinterval * 60.0);
							
							if (collecttype == 2) {
								// Speed values are only refreshed in rate mode; with any other
								// valuetype they stay at 0.
								speedlastvalue[i] = speedvalue[i];

								varbind speedre = snmpadaptor
										.snmpGet(speedoids[i - 1]);
								if (speedre != null) {
									double speedrevalue = Double
											.parseDouble(speedre.getValue()
													.toString());
									// Example: rate 125000 and speed 100000000 give 125000 * 800 /
									// 100000000 = 1.0.
									speedvalue[i] = (logvalue[i] * 800) / speedrevalue;
								}
							}
						} else {
							logvalue[i] = colvalue / valuebase;
						}
						
						// After a failure, the first successful read sends one severity-4 recovery
						// notice and clears the flag.
						if (isalert[i]) {
							isalert[i] = false;
							
							MEvent alert = new MEvent();
							alert.setSeverity(4);
							String msg = monitortype + ",内容=恢复响应";
							alert.setMessage(msg);
							alert.setDescription("监控任务" + config.get("Name")
									+ "恢复响应");
							alert.setSourceIP(IP);
							alert.setTime(System.currentTimeMillis());
							alert.setType("状态");

							AlertNotifyEngin.getAlertNotifyEngin()
									.sendAlertNotification(alert);
						}
					}
				}


			} catch (SnmpException e) {
				// The value is zeroed and the warm-up is reset, so this round is not logged. The
				// loop still goes on with the remaining OIDs, and a failing OID sends a new
				// severity-2 alert every round it fails.
				logvalue[i] = 0;

				isfirst = 0;

				MEvent alert = new MEvent();
				alert.setSeverity(2);
				String msg = monitortype + ",内容=Snmp oid " + oids[i-1] + " error: "
						+ e.getMessage();
				alert.setMessage(msg);
				alert.setDescription("监控任务" + config.get("Name")
						+ "异常：SNMP get error.");
				alert.setSourceIP(IP);
				alert.setTime(System.currentTimeMillis());
				alert.setType("状态");

				AlertNotifyEngin.getAlertNotifyEngin().sendAlertNotification(
						alert);
				isalert[i] = true;
				
				dlogger.info("Snmp get error: ", e);
			}
		}
	}

	private void logFlow() {

		// Because the file name comes from this timestamp's month, output rolls over to a new file
		// monthly; each line reads "time;v1;v2;…".
		long currtime = (long) logvalue[0];

		String log = String.valueOf(currtime);

		String curtimestr = timeformatter.format(new Date(currtime));

		String file = logfile + "-" + curtimestr + ".log";

		if (collecttype == 2) {
			for (int i = 1; i < speedvalue.length; i++) {
				log = log + ";" + speedvalue[i];
			}
		} else {
			for (int i = 1; i < logvalue.length; i++) {
				log = log + ";" + logvalue[i];
			}
		}

		logger.log(file, log);
		
		// Cleanup runs at most once per 86400000 ms of collection time, and it gets the current
		// month, the task ID and SaveTime.
		if (currtime - checkLogTime > 86400000) {//24 hours
			logger.checkLogFile(curtimestr, (String)config.get("ID"), (String)config.get("SaveTime"));
			
			checkLogTime = currtime;
		}
	}

	private void notifyAlert() {

		// Returns at once when neither threshold is configured.
		if (!upalert && !downalert)
			return;

		if (collecttype == 2) {
			for (int i = 1; i < speedvalue.length; i++) {
				if (upalert) {
					// Alerts are edge-triggered: with threshold 80, going from 70 to 85 alerts,
					// but going from 85 to 90 does not. The severity is parsed from UpGrade at
					// alert time.
					if (speedvalue[i] > upthreshold
							&& speedlastvalue[i] <= upthreshold) {

						MEvent alert = new MEvent();
						alert.setSeverity(Integer.parseInt((String) config
								.get("UpGrade")));
						String msg = monitortype + ",上升数值="
								+ String.valueOf(speedvalue[i]) ;
						
						String index = getIfIndex(i);
						if (index != null) {
							msg = msg + ",接口索引=" + index;
						}
						alert.setMessage(msg);
						
						alert.setDescription("监控任务" + config.get("Name")
								+ "上升阈值告警");
						alert.setSourceIP(IP);
						alert.setTime(System.currentTimeMillis());
						alert.setType("阈值");

						AlertNotifyEngin.getAlertNotifyEngin()
								.sendAlertNotification(alert);
					}
				}
				if (downalert) {
					// This mirrors the upward check: it fires only when the value drops below the
					// threshold after being at or above it.
					if (speedvalue[i] < downthreshold
							&& speedlastvalue[i] >= downthreshold) {
						MEvent alert = new MEvent();
						alert.setSeverity(Integer.parseInt((String) config
								.get("DownGrade")));
						String msg = monitortype + ",下降数值="
								+ String.valueOf(speedvalue[i]);
						
						String index = getIfIndex(i);
						if (index != null) {
							msg = msg + ",接口索引=" + index;
						}
						alert.setMessage(msg);
						
						alert.setDescription("监控任务" + config.get("Name")
								+ "下降阈值告警");
						alert.setSourceIP(IP);
						alert.setTime(System.currentTimeMillis());
						alert.setType("阈值");

						AlertNotifyEngin.getAlertNotifyEngin()
								.sendAlertNotification(alert);

					}
				}
			}
		} else {
			// The non-interface path applies the same edge rules to logvalue and loglastvalue.
			for (int i = 1; i < logvalue.length; i++) {
				if (upalert) {
					if (logvalue[i] > upthreshold
							&& loglastvalue[i] <= upthreshold) {
						MEvent alert = new MEvent();
						alert.setSeverity(Integer.parseInt((String) config
								.get("UpGrade")));
						String msg = monitortype + ",上升数值="
								+ String.valueOf(logvalue[i]);

						
						String index = getIfIndex(i);
						if (index != null) {
							msg = msg + ",接口索引=" + index;
						}
						alert.setMessage(msg);
						
						alert.setDescription("监控任务" + config.get("Name")
								+ "上升阈值告警");
						alert.setSourceIP(IP);
						alert.setTime(System.currentTimeMillis());
						alert.setType("阈值");

						AlertNotifyEngin.getAlertNotifyEngin()
								.sendAlertNotification(alert);
					
					}
				}
				if (downalert) {
					if (logvalue[i] < downthreshold
							&& loglastvalue[i] >= downthreshold) {
						MEvent alert = new MEvent();
						alert.setSeverity(Integer.parseInt((String) config
								.get("DownGrade")));
						String msg = monitortype + ",下降数值="
								+ String.valueOf(logvalue[i]);
						
						String index = getIfIndex(i);
						if (index != null) {
							msg = msg + ",接口索引=" + index;
						}
						
						alert.setMessage(msg);
						alert.setDescription("监控任务" + config.get("Name")
								+ "下降阈值告警");
						alert.setSourceIP(IP);
						alert.setTime(System.currentTimeMillis());
						alert.setType("阈值");

						AlertNotifyEngin.getAlertNotifyEngin()
								.sendAlertNotification(alert);

					}
				}
			}
		}

	}
	
	/**
	 * When IfIndex is set, this returns the combined OID for slot i (for example "a.3") rather
	 * than the bare index; otherwise it returns null, and the message omits the part.
	 */
	private String getIfIndex(int i) {
		String ifIndex =(String) config.get("IfIndex");
		if (ifIndex != null && !ifIndex.equals("")) {
			return oids[i - 1];
		}
			
		return null;
	}

}
