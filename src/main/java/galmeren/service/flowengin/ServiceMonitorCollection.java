/*
 * Probes a remote service's ports over TCP or UDP, records each port's response time, raises
 * status, recovery and threshold alerts, and appends each round's results to a monthly log file.
 * setEnvironment must run before collect, because it reads the task map into the target address,
 * probe strings, port list, timeouts and thresholds, and sizes currentValue and isalert by the
 * port count. collect probes each port with retries through tcpMonitor or udpMonitor, which write
 * the elapsed time into currentValue at index+1. It then chooses alerts through sendAlert, stamps
 * slot 0 with the time and calls logMonitor to write the row.
 */
package galmeren.service.flowengin;

import galmeren.common.MEvent;
import galmeren.service.alertengin.AlertNotifyEngin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

public class ServiceMonitorCollection implements Collection {
	private Logger dlog = Logger.getLogger(getClass().getName());
	private Map task = null;
	/**
	 * Slot 0 holds the collection timestamp, and slot i+1 holds the last measured response time in
	 * ms for tcpPort[i]; with ServicePort "80;443" the array has length 3.
	 */
	private double[] currentValue = null;
	private int[] tcpPort = null;
	private String tcpService = null;
	private String ip = null;
	private int timeOut = 5;
	private int interval = 1;
	private SimpleDateFormat timeformatter = new SimpleDateFormat("yyyyMM");
	private String logfile = null;
	private galmeren.service.flowengin.Logger logger = new galmeren.service.flowengin.Logger();
	private long checkLogTime;
	private String sendStr = null;
	private String receiveStr = null;
	private int retry = 3;
	private String protocol = null;
	private int alertTime = 4000;
	private int alertType = 0;
	private String monitortype = null;
	private boolean[] isalert = null; // 各端口是否已发出状态告警
	
	public void collect(){
		for(int i=0;i<tcpPort.length;i++){
			boolean isok = false;
			int j = 0;
			// Each port gets up to retry attempts and stops at the first success; with retry 3 and
			// every attempt failing, three probes run, and with retry 0 no probe runs and the port
			// counts as failed.
			while(!isok && j<retry){
				j++;
				if(protocol.equals("TCP")){
					isok = tcpMonitor(tcpPort[i], i);
				}else{
					isok = udpMonitor(tcpPort[i], i);
				}
			}
			if(!isok){
				// A failed port logs 0 and sets isalert, so the next successful round sends
				// exactly one recovery alert; the status alert itself is sent on every failed
				// round.
				currentValue[i+1] = 0;
				isalert[i] = true;
				sendAlert(1,"状态","应用服务"+task.get("ServiceType")+"状态告警",monitortype+",内容=应用服务"+tcpService+"不能正常响应,端口="+tcpPort[i]);
			}else{
				if(isalert[i]){
					isalert[i] = false;
					sendAlert(4,"状态","应用服务"+task.get("ServiceType")+"恢复响应",monitortype+",内容=应用服务"+tcpService+"恢复响应,端口="+tcpPort[i]);
				}
				// Compares the time from the last successful attempt with alertTime in ms, for
				// example 4500 > 4000 raises an alert at the configured AlertGrade severity.
				if(currentValue[i+1]>alertTime){
					sendAlert(alertType,"阈值","应用服务"+task.get("ServiceType")+"阈值告警",monitortype+",内容=应用服务"+tcpService+"响应时间超过阈值,端口="+tcpPort[i]+",响应时间="+currentValue[i+1]);
				}
			}
		}
		currentValue[0] = System.currentTimeMillis();
		logMonitor();
	}
	
	/** 监控连接端口连接状态 */
	private boolean tcpMonitor(int port, int index){
		boolean isok = false;
		Socket cs = new Socket();
		try {
			long curr = System.currentTimeMillis();//当前时间
			// timeOut is used as milliseconds for both the connect and the later read.
			cs.connect(new InetSocketAddress(ip,port),timeOut);
			cs.setSoTimeout(timeOut);//超时设置
			if(cs.isConnected()){
				// With Send and Receive both empty, a bare connect counts as success; otherwise
				// success needs the first response line to contain receiveStr, or only no
				// exception when receiveStr is empty.
				if(sendStr.equals("") && receiveStr.equals("")){
					isok = true;
				}else{
					if(!sendStr.equals("")){
						cs.getOutputStream().write(sendStr.getBytes());//发送字符串
					}
					if(!receiveStr.equals("")){
						BufferedReader rdr = new BufferedReader(new InputStreamReader(cs.getInputStream()));
						String response = rdr.readLine();//接收端的响应
						if(response!=null){
							if(response.indexOf(receiveStr)>-1){//应答中找到指定服务指令
								isok = true;
							}
						}
					}else{
						isok = true;
					}
				}
				// Covers the connect plus any exchange and is written only when connected, so a
				// round that throws keeps the previous value in this slot.
				currentValue[index+1] = System.currentTimeMillis()-curr;//响应时间
			}
		} catch (IOException e) {
			dlog.info("TCP monitor: ",e);
		}
		try {
			if(cs!=null)
				cs.close();
		} catch (IOException e) {
		}
		return isok;
	}
	
	/** 使用UDP协议，监控端口连接状态 */
	private boolean udpMonitor(int port, int index){
		boolean isok = false;
		DatagramSocket dc = null;
		try {
			dc = new DatagramSocket();
			long curr = System.currentTimeMillis();//当前系统时间
			// A UDP connect only fixes the peer and sends nothing, so with both strings empty
			// success needs no reply from the service.
			dc.connect(new InetSocketAddress(ip,port));//连接到指定IP和端口，建立套接字
			dc.setSoTimeout(timeOut);//超时设置
			if(dc.isConnected()){
				if(sendStr.equals("") && receiveStr.equals("")){//如果发送字符串和接收字符串都为空，表示不发送字符串，直接返回连接状态
					isok = true;
				}else{
					byte[] sdata = sendStr.getBytes();//发送字符串转为byte[]
					DatagramPacket sp = new DatagramPacket(sdata,sdata.length);//构建数据包
					dc.send(sp);
					byte[] rebyte = new byte[1024];
					DatagramPacket rp = new DatagramPacket(rebyte,1024);
					// Blocks up to timeOut; a timeout throws SocketTimeoutException, an
					// IOException, so isok stays false, and replies longer than 1024 bytes are
					// cut.
					dc.receive(rp);
					String response = new String(rp.getData(),0,rp.getLength());
					if(receiveStr.equals("") || (response.indexOf(receiveStr)>-1)){
						isok = true;
					}
					rp.setLength(1024);
				}
				currentValue[index+1] = System.currentTimeMillis()-curr;//响应时间
			}
		} catch (IOException e) {
			dlog.info("UDP monitor: ", e);
		}
		try {
			if(dc!=null)
				dc.close();
		} catch (Exception e) {}
		return isok;
	}
	
	/** 发送警告信息 */
	private void sendAlert(int alerType, String type, String descr, String msg){
		MEvent alert = new MEvent();
		alert.setSeverity(alerType);//设置事件级别
		alert.setMessage(msg);//设置事件信息
		alert.setDescription(descr);//设置事件描述
		alert.setSourceIP(ip);
		alert.setTime(System.currentTimeMillis());//设置当前系统时间
		alert.setType(type);//设置事件类型
		AlertNotifyEngin.getAlertNotifyEngin().sendAlertNotification(alert);
	}
	
	/** 监控结果数据写入文件 */
	private void logMonitor(){
		// With logfile "dir/7", the row goes to "dir/7-yyyyMM.log" for the collection month,
		// shaped like "T;12.0;0.0" for two ports.
		long currtime = (long)currentValue[0];//本次采集时间
		String log = String.valueOf(currtime);//时间戳
		String file = null;
		String curtimestr = timeformatter.format(new Date(currtime));//获取日期
		file = logfile+"-"+curtimestr+".log";
		for(int i=1;i<currentValue.length;i++){//日志文件格式：时间戳;S1;S2;S3;...;Sn
			log += ";"+String.valueOf(currentValue[i]);
		}
		logger.log(file,log);
		// checkLogTime starts at 0, so the first call always checks the log files, and after that
		// the check runs at most once per 86,400,000 ms.
		if((currtime-checkLogTime)>86400000){//超出一天，检查日志文件
			logger.checkLogFile(curtimestr,(String)task.get("ID"),(String)task.get("SaveTime"));
			checkLogTime = currtime;
		}
	}
	
	@Override
	public double[] getCurrentValue() {
		return currentValue;
	}

	@Override
	public void free() {
		
	}

	@Override
	public void setEnvironment(Map environment) {
		this.task = environment;
		this.logfile = CollectionEngin.MONITOR_DATA_DIR+File.separator+environment.get("ID");
		this.ip = (String)environment.get("IP");
		this.sendStr = (String)environment.get("Send");
		// A literal %r%n in Send becomes CRLF, and %URL becomes the URL value or "/" when it is
		// empty; with no URL entry the placeholder stays.
		sendStr = sendStr.replaceAll("%r%n", "\r\n");
		String urlstr = (String)environment.get("URL");
		if(urlstr!=null){
			if(!urlstr.equals("")){
				sendStr = sendStr.replaceAll("%URL", urlstr);
			}else{
				sendStr = sendStr.replaceAll("%URL", "/");
			}
		}
		this.receiveStr = (String)environment.get("Receive");
		// ServicePort is split on semicolons; a non-numeric entry makes parseInt throw and leaves
		// the fields only partly set.
		String[] portstr = ((String)environment.get("ServicePort")).split(";");
		this.tcpService = (String)environment.get("ServiceType");
		this.protocol = (String)environment.get("Protocol");
		this.tcpPort = new int[portstr.length];
		for(int i=0;i<tcpPort.length;i++){
			this.tcpPort[i] = Integer.parseInt(portstr[i]);
		}
		this.currentValue = new double[portstr.length+1];
		this.isalert = new boolean[portstr.length];
		this.timeOut = Integer.parseInt((String)environment.get("ServiceTimeOut"));
		this.retry = Integer.parseInt((String)environment.get("ServiceRetry"));
		this.alertTime = Integer.parseInt((String)environment.get("AlertTime"));
		this.alertType = Integer.parseInt((String)environment.get("AlertGrade"));
		this.monitortype = "类型="+environment.get("Type")+",项目="+environment.get("ServiceType")+",任务="+environment.get("Name");
	}

	@Override
	public Map getEnvironment() {
		return task;
	}
	
	/**
	 * Makes a one-off TCP connection, sends a fixed HTTP GET and prints the first response line;
	 * it returns 1 when nothing throws, 0 otherwise, and its read timeout comes from the field,
	 * not the parameter.
	 */
	public int testMonitor(String ip, int port, int timeOut){
		try {
			Socket cs = new Socket();
			cs.connect(new InetSocketAddress(ip,port),timeOut);
			cs.setSoTimeout(this.timeOut);
			System.out.println("TCP open.");
			if(cs.isConnected()){
				System.out.println("TCP connected.");
				String getStr = "GET http://10.50.10.1:8080/ HTTP/1.0\r\naccept:www/source;" +
						"text/html;image/gif;image/jpeg;*/*\r\nUser_Agent:myAgent\r\n\r\n";
				cs.getOutputStream().write(getStr.getBytes());//发送字符串
				
				BufferedReader rdr = new BufferedReader(new InputStreamReader(cs.getInputStream()));
				String response = rdr.readLine();//接收端的响应
				if(response!=null){
					System.out.println("TCP return: "+response);
				}
				
				cs.close();
			}
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Runs testMonitor once against a fixed host and port with a 5000 ms connect timeout.
	 */
	public static void main(String[] args) {
		ServiceMonitorCollection monitor = new ServiceMonitorCollection();
		monitor.testMonitor("10.50.10.7", 8080, 5000);
	}

}
