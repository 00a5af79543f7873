/*
 * Probes a host over TCP or UDP with an optional payload, and reads SNMP v1 tables by walking
 * columns with repeated GetNext calls. Each SNMP method creates its own adaptor and initialises it
 * with the target address and the read community from the environment map. It frees the adaptor in
 * a finally block, so no SNMP state is kept between calls. Table walks stop at the first returned
 * OID that no longer contains the starting OID, and rows are collected as String arrays in an
 * untyped list. getSnmpIndex can also combine two columns arithmetically, row by row, through
 * getSnmpFunction.
 */
package galmeren.service.flowengin;

import galmeren.protocol.snmp.SnmpAdaptor;
import galmeren.protocol.snmp.SnmpException;
import galmeren.protocol.snmp.SnmpFactory;
import galmeren.protocol.snmp.SnmpGlobal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

import uk.co.westhawk.snmp.stack.SnmpConstants;
import uk.co.westhawk.snmp.stack.varbind;

public class SnmpInterface {

	/**
	 * Column OIDs that getSnmpInterfaces uses as starting cursors for GetNext, so the first call
	 * returns each column's first row.
	 */
	private String ifIndex = "1.3.6.1.2.1.2.2.1.1";
	private String ifDescr = "1.3.6.1.2.1.2.2.1.2";
	private String ifSpeed = "1.3.6.1.2.1.2.2.1.5";
	
	
	/**
	 * Configuration comes from string entries in environment: ServicePort and ServiceTimeOut are
	 * parsed as integers, with the timeout in milliseconds, and Send, Receive and Protocol are
	 * read as strings. Any Protocol other than TCP takes the UDP path. Returns the first reply
	 * line (TCP), the first datagram (UDP), or an empty string when there is nothing to send or
	 * expect. I/O errors, including read timeouts, propagate to the caller.
	 */
	public String testMonitor(String ip,HashMap environment) throws IOException {
		
		int port = Integer.parseInt((String)environment.get("ServicePort"));
		int timeOut = Integer.parseInt((String)environment.get("ServiceTimeOut"));
		String sendstr = (String)environment.get("Send");
		String receiveStr = (String)environment.get("Receive");
		String proto = (String)environment.get("Protocol");
		String restr="";
		
		if(proto.equals("TCP")){
			Socket cs=null; 
			
			try {
				cs= new Socket();
				cs.connect(new InetSocketAddress(ip,port),timeOut);
				cs.setSoTimeout(timeOut);
				// When Send and Receive are both empty, only the connection itself is tested and
				// an empty string is returned without reading.
				if(!cs.isConnected()||(sendstr.equals("")&&receiveStr.equals("")))
				{
					return restr;
				}
				
				if(!sendstr.equals("")) {
					cs.getOutputStream().write(sendstr.getBytes());
				}
				
				BufferedReader rdr = new BufferedReader(
			            new InputStreamReader(cs.getInputStream()));
		        // Only one line is read; readLine blocks until a line terminator, end of stream,
		        // or the socket timeout set above, which surfaces as a SocketTimeoutException.
		        String response = rdr.readLine();
		        if(response!=null){
		        	restr = response;
		        }
			} catch (IOException e) {
				throw e;
			}
			finally{
				if(cs!=null) cs.close();
			}
			
		}else{
			DatagramSocket dc = new DatagramSocket();
			
			try {
				// Connecting a datagram socket only fixes the peer address and exchanges no
				// packet, so an unreachable UDP service shows up only as a receive timeout.
				dc.connect(new InetSocketAddress(ip,port));
				dc.setSoTimeout(timeOut);
				if(!dc.isConnected()||(sendstr.equals("")&&receiveStr.equals("")))
				{
					return restr;
				}
				
				// An empty Send still produces a zero-length datagram here when Receive is set.
				byte[] sdata= sendstr.getBytes();
				DatagramPacket sp= new DatagramPacket(sdata,sdata.length);
				dc.send(sp);
				// Replies longer than 1024 bytes are cut to the buffer size, and the string is
				// built from the received length only.
				byte[] rebyte = new byte[1024];
				DatagramPacket rp = new DatagramPacket(rebyte,1024);
				dc.receive(rp); 
				restr= new String(rp.getData(),0,rp.getLength());
				rp.setLength(1024);
				dc.close();
			} catch (IOException e) {
				throw e;
			}
			finally{
				if(dc!=null)  dc.close();
			}
			
		}
		return restr;
	}
		
	
	/**
	 * Walks the subtree named by SnmpOid and returns rows of {oid, value, description}. If SnmpOid
	 * contains +, -, * or / (checked in that order), it is split into two OIDs whose columns are
	 * walked together and combined by getSnmpFunction; at least two parts must exist, and only the
	 * first two are used. On an SnmpException the stack trace is printed and the rows gathered so
	 * far are returned.
	 */
	public ArrayList getSnmpIndex(String IP,HashMap environment) {
		ArrayList tabledata = new ArrayList();
		SnmpAdaptor snmpadaptor = SnmpFactory.createSnmpAdaptor(SnmpConstants.SNMP_VERSION_1);
		try {

			String port = (String)environment.get("SnmpPort");
			// Without SnmpPort, the library default SNMP port is used.
			if (port == null) {
				snmpadaptor.initSnmpAdaptor(IP,SnmpGlobal.SNMP_PORT);
			} else {
				snmpadaptor.initSnmpAdaptor(IP,Integer.parseInt(port));
			}
			snmpadaptor.setCommunityGet((String)environment.get("SnmpCommunityGet"));
			
			String oid = (String)environment.get("SnmpOid");
			String descroid = (String)environment.get("SnmpDescrOid");
			String[] oids = null;
			int funtype = 0;
			if(oid.indexOf("+") > -1){
				oids = oid.split("\\+");
				funtype = 1;
			}else if(oid.indexOf("-") > -1){
				oids = oid.split("-");
				funtype = 2;
			}else if(oid.indexOf("*") > -1){
				oids = oid.split("\\*");
				funtype = 3;
			}else if(oid.indexOf("/") > -1){
				oids = oid.split("/");
				funtype = 4;
			}
			String nextoid = oid;
			String[] nextoids = null;
			// nextoids holds the two walk cursors; getSnmpFunction overwrites them in place, which
			// is how the combined walk advances.
			if(funtype > 0){
				nextoids = new String[] { oids[0], oids[1] };
			}
			while(true){
				if(funtype == 0){
					varbind revar = snmpadaptor.snmpGetNext(nextoid);
					nextoid = revar.getOid().toString();
					// The walk ends at the first returned OID that does not contain the base OID
					// as a substring.
					if(nextoid.indexOf(oid) != -1){
						String[] re = new String[] { nextoid, revar.getValue().toString(), null };
						if(descroid != null){
							String dOidIndex = nextoid.substring(oid.length(),nextoid.length());
							varbind getvar = snmpadaptor.snmpGet(descroid + dOidIndex);
							re[2] = getvar.getValue().toString();
						}
						tabledata.add(re);
					}else{
						break;
					}
				}else{
					String[] re = getSnmpFunction(snmpadaptor,oids,nextoids,funtype);
					if(re != null){
						if(descroid != null){
							// For combined walks, the description suffix comes from the first
							// cursor only.
							String dOidIndex = nextoids[0].substring(oids[0].length(),nextoids[0].length());
							varbind getvar = snmpadaptor.snmpGet(descroid + dOidIndex);
							re[2] = getvar.getValue().toString();
						}
						tabledata.add(re);
					}else{
						break;
					}
				}
				
			}
			return tabledata;
		} catch (SnmpException e) {
			e.printStackTrace();
		} finally {
			snmpadaptor.free();
		}
		return tabledata;
	}
	
	/**
	 * Advances both cursors one step and writes the new OIDs back into oids for the caller.
	 * Returns {joined oids, result, null}, or null once the first cursor leaves oidbase[0]; the
	 * second cursor's position is not checked. Values are parsed as doubles, so non-numeric values
	 * throw NumberFormatException, and division by zero yields Infinity or NaN rather than an
	 * exception. For example, values 100 and 40 with funtype 2 give "60.0".
	 */
	private String[] getSnmpFunction(SnmpAdaptor snmpadaptor,String[] oidbase,String[] oids,int funtype) throws SnmpException {
		varbind revarbind1 = snmpadaptor.snmpGetNext(oids[0]);
		varbind revarbind2 = snmpadaptor.snmpGetNext(oids[1]);
		
		if(revarbind1.getOid().toString().indexOf(oidbase[0]) == -1){
			return null;
		}
		
		String[] revar = new String[3];
		oids[0] = revarbind1.getOid().toString();
		oids[1] = revarbind2.getOid().toString();
		if(funtype == 1){
			revar[0] = revarbind1.getOid().toString()+"+"+revarbind2.getOid().toString();
			double revalue = Double.parseDouble(revarbind1.getValue().toString()) + Double.parseDouble(revarbind2.getValue().toString());
			revar[1] = String.valueOf(revalue);
		}else if(funtype == 2){
			revar[0] = revarbind1.getOid().toString()+"-"+revarbind2.getOid().toString();
			double revalue = Double.parseDouble(revarbind1.getValue().toString()) - Double.parseDouble(revarbind2.getValue().toString());
			revar[1] = String.valueOf(revalue);
		}else if(funtype == 3){
			revar[0] = revarbind1.getOid().toString()+"*"+revarbind2.getOid().toString();
			double revalue = Double.parseDouble(revarbind1.getValue().toString()) * Double.parseDouble(revarbind2.getValue().toString());
			revar[1] = String.valueOf(revalue);
		}else if(funtype == 4){
			revar[0] = revarbind1.getOid().toString()+"/"+revarbind2.getOid().toString();
			double revalue = Double.parseDouble(revarbind1.getValue().toString()) / Double.parseDouble(revarbind2.getValue().toString());
			revar[1] = String.valueOf(revalue);
		}
		return revar;
	}

	/**
	 * Returns one row per interface as {index, description, speed}. The index column is walked
	 * first to fix the row count. The description and speed columns are then advanced once per
	 * row, which pairs values by position and relies on all three columns listing rows in the same
	 * order and number.
	 */
	public ArrayList getSnmpInterfaces(String IP,HashMap environment) {
		ArrayList tabledata = new ArrayList();
		SnmpAdaptor snmpadaptor = SnmpFactory.createSnmpAdaptor(SnmpConstants.SNMP_VERSION_1);
		try {

			String port = (String)environment.get("SnmpPort");
			if (port == null) {
				snmpadaptor.initSnmpAdaptor(IP,SnmpGlobal.SNMP_PORT);
			} else {
				snmpadaptor.initSnmpAdaptor(IP,Integer.parseInt(port));
			}
			snmpadaptor.setCommunityGet((String)environment.get("SnmpCommunityGet"));
			
			String oid = ifIndex;
			while(true){
				varbind revar = snmpadaptor.snmpGetNext(oid);
				oid = revar.getOid().toString();
				if(oid.indexOf(ifIndex) != -1){
					String[] re = new String[3];
					re[0] = revar.getValue().toString();					
					tabledata.add(re);
				}else{
					break;
				}
			}
			String descroid = ifDescr;
			String speedoid = ifSpeed;
			for(int i=0;i<tabledata.size();i++){
				String[] re = (String[])tabledata.get(i);
				// Values are taken in walk order without checking that the returned OID still
				// belongs to the column.
				varbind revar = snmpadaptor.snmpGetNext(descroid);
				descroid = revar.getOid().toString();
				re[1] = revar.getValue().toString();
				
				revar = snmpadaptor.snmpGetNext(speedoid);
				speedoid = revar.getOid().toString();
				re[2] = revar.getValue().toString();
			}
			return tabledata;
		} catch (SnmpException e) {
			e.printStackTrace();
		} finally {
			snmpadaptor.free();
		}
		return tabledata;
	}
	
	/**
	 * Sends a plain HTTP request over TCP with a 5 ms timeout and prints the first response line.
	 */
	public static void main(String[] args) {
		HashMap en = new HashMap();
		en.put("ServicePort", "8080");
		en.put("Send","GET / HTTP/1.0\r\naccept:www/source;text/html;image/gif;image/jpeg;*/*\r\nUser_Agent:myAgent\r\n\r\n");
		en.put("ServiceTimeOut", "5");
		en.put("Protocol", "TCP");
		en.put("Receive", "");
		SnmpInterface test = new SnmpInterface();
		try {	
			System.out.println(test.testMonitor("10.50.10.7", en));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}	
}
