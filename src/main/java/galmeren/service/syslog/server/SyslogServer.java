/*
 * Runs a UDP syslog receiver as a service. startService loads SyslogConfig, may override the port
 * from the syslogport property, builds a SyslogHandlePool, then starts a thread running run. That
 * thread binds the socket and hands each datagram's text and sender address to the pool until
 * isstarted is cleared. stopService clears the flag, closes the socket and frees the pool.
 */
package galmeren.service.syslog.server;

import galmeren.common.MService;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class SyslogServer implements Runnable,MService{

    private Logger logger =Logger.getLogger(getClass().getName());
    
    /**
     * Receive buffer size in bytes; the socket truncates longer datagrams to this length.
     */
    public static int SYSLOG_MAX_DATA=8192; 
    
	public static int SYSLOG_PORT=514; //系统端口

	private static SyslogServer server=null;
	
    private DatagramSocket socket=null;
    
    private boolean isstarted=false;
    
    private Thread serviceThread=null;
    
    private SyslogHandlePool handlepool=null;
    
    public SyslogServer(){
        super();
        // Each new instance replaces the one returned by getSyslogServer.
        SyslogServer.server=this;
    }
    
    public static SyslogServer getSyslogServer(){
    	return SyslogServer.server;
    }
    
    public Map getEnvironment() {
        return null;
    }

    public void setEnvironment(Map environment) {
    }

    public String getName() {
        return "SyslogServer";
    }

    public boolean startService() {
        SyslogConfig.initSyslogConfig();
        
        String portstr=SyslogConfig.getSystemProperty("syslogport");
        // A non-numeric syslogport throws NumberFormatException here, before the pool or thread
        // exists.
        if(portstr!=null)SyslogServer.SYSLOG_PORT=Integer.parseInt(portstr);
        
        handlepool=new SyslogHandlePool();
        handlepool.creatHandlePool();
        
        // The flag is set before the thread starts so that the loop in run sees it true.
        isstarted=true;
        serviceThread=new Thread(this);
        serviceThread.start();
        logger.info("Syslog service has started.");
        return true;
    }

    public boolean isActive() {
        return isstarted;
    }

    public void stopService() {
        isstarted=false;
        // Closing the socket makes a blocked receive throw, which the loop ignores before it
        // rechecks the cleared flag.
        if(socket!=null)socket.close();
        if(handlepool!=null)handlepool.freeHandlePool();
        handlepool=null;
        socket=null;
        logger.info("Syslog service has stopped.");
    }

    public void run(){
        try{
            socket=new DatagramSocket(SYSLOG_PORT);
        }catch(SocketException e){
            logger.info("Bind the syslog port : "+SYSLOG_PORT,e);
            // A failed bind, such as a port already in use, ends the thread and reports the
            // service as inactive.
            isstarted=false;
            return;
        }   
        byte[] rebyte=new byte[SyslogServer.SYSLOG_MAX_DATA];
        DatagramPacket redata=new DatagramPacket(rebyte,SyslogServer.SYSLOG_MAX_DATA);
        
        while(isstarted){            
            try{
                socket.receive(redata);
                // The payload is decoded with the platform default charset over only the received
                // length.
                handlepool.processSyslog(new String(redata.getData(),0,redata.getLength()),redata.getAddress().getHostAddress());
            }catch(IOException e ){
            }
            // receive shrinks the packet length to each datagram's size, so the length is reset to
            // the full buffer before the next receive.
            redata.setLength(SyslogServer.SYSLOG_MAX_DATA);
        }  
    }

    public static void main(String[] args) {
        File configfile=new File("conf/log.xml");
        DOMConfigurator.configure(configfile.toString());
        
        SyslogServer server=new SyslogServer();
        server.startService();
    }
}
