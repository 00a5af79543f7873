package galmeren.service.discovery;

import galmeren.common.MGlobal;
import galmeren.protocol.snmp.SnmpAdaptor;
import galmeren.protocol.snmp.SnmpException;
import galmeren.protocol.snmp.SnmpFactory;
import galmeren.protocol.snmp.SnmpGlobal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import uk.co.westhawk.snmp.stack.AsnOctets;
import uk.co.westhawk.snmp.stack.SnmpConstants;
import uk.co.westhawk.snmp.stack.varbind;

public class SnmpMObjectDiscovery
{

	private Logger logger = Logger.getLogger(getClass().getName());

	

	private String deviceip;

	private SnmpAdaptor snmpadaptor = null;
	
	private String timeoutstr = null;

	public SnmpMObjectDiscovery()
	{
		super();
		Map dismap = (Map)MGlobal.get("discovery");
		ArrayList protocols = (ArrayList)dismap.get("protocols");
		Iterator iprotocols = protocols.iterator();
		while(iprotocols.hasNext())
		{
			Map protocol = (Map)iprotocols.next();
			if("SNMP".equals(protocol.get("Name")))
			{
				this.timeoutstr = (String)protocol.get("TimeOut");
				break;
			}	
		}
		snmpadaptor = SnmpFactory.createSnmpAdaptor(SnmpConstants.SNMP_VERSION_1);
	}

	public int discoveryMObject(String IP, Map environment)
	{
		this.deviceip = IP;
		String syso = null;
		try
		{			
			
			snmpadaptor.initSnmpAdaptor(this.deviceip,SnmpGlobal.SNMP_PORT);
			snmpadaptor.setCommunityGet((String)environment.get(SnmpGlobal.SNMP_COMMUNITY_GET));
			if(this.timeoutstr != null)
				snmpadaptor.setTimeOut(Integer.parseInt(this.timeoutstr));
			varbind sysobjid = snmpadaptor.snmpGet("1.3.6.1.2.1.1.2.0");
			if (sysobjid != null)
			{
				syso = sysobjid.getValue().toString();
				return DiscoveryConstants.AVAILABLE;
			}		
		}
		catch(SnmpException e)
		{
			logger.info("Discovery "+e.getMessage());
		}
		return DiscoveryConstants.UNAVAILABLE;	
	}
	

	/**
	 * 
	 *  Host Address Table 
	 */
	public Map getAddressTable()
	{
		TreeMap addrtablemap = new TreeMap();
			
		try
		{
			
			String interoid = "1.3.6.1.2.1.4.20.1.1"; //IP Address
			String oidindex,IP;
			int index;
			varbind intervar = null;
			AddressEntry interob = null;			
			while((intervar = snmpadaptor.snmpGetNext(interoid)) != null)
			{				
				interob = new AddressEntry();				
				interoid = intervar.getOid().toString();
				if(interoid.indexOf("1.3.6.1.2.1.4.20.1.1") == -1)
					break;
				oidindex = interoid.substring("1.3.6.1.2.1.4.20.1.1".length());
				IP = intervar.getValue().toString();
				if(IP.equals("127.0.0.1") || IP.equals("0.0.0.0"))
					continue;
				interob.ipAddress = IP;
				intervar = snmpadaptor.snmpGet("1.3.6.1.2.1.4.20.1.2"+oidindex); //ifindex
				index = Integer.parseInt(intervar.getValue().toString());				
				interob.ifIndex = index;
				intervar = snmpadaptor.snmpGet("1.3.6.1.2.1.4.20.1.3"+oidindex); //ipMask
				interob.ipMask = intervar.getValue().toString();				
				addrtablemap.put(interob.ipAddress,interob);								
			}				
		}		
		catch(SnmpException e)
		{
			logger.info("Address "+e.getMessage());
		}
		return addrtablemap;
	}

	/**
	 * 
	 *  Address Resolution Protocol Table 
	 */
	public Map getArpTable()
	{
		TreeMap tablemap = new TreeMap();
		try
		{
			String listoid = "1.3.6.1.2.1.4.22.1.3"; //nettoMedia
			String oidbak = listoid;
			String oidindex;
			int index;
			varbind listvar = null;
			ArpEntry listob = null;			
			while((listvar = snmpadaptor.snmpGetNext(listoid)) != null)
			{				
				listob = new ArpEntry();				
				listoid = listvar.getOid().toString();
				if(listoid.indexOf(oidbak) == -1)
					break;
				oidindex = listoid.substring(oidbak.length());
				listob.ipAddress = listvar.getValue().toString();
				listvar = snmpadaptor.snmpGet("1.3.6.1.2.1.4.22.1.1"+oidindex); //ifindex
				index = Integer.parseInt(listvar.getValue().toString());				
				listob.ifIndex = index;
				listvar = snmpadaptor.snmpGet("1.3.6.1.2.1.4.22.1.2"+oidindex); //physaddress
				listob.macAddress = ((AsnOctets)listvar.getValue()).toHex();
				if(logger.isDebugEnabled())
					logger.debug("Arp:"+listob.ipAddress + " "+listob.macAddress);	
				tablemap.put(listob.ipAddress,listob);								
			}				
		}		
		catch(SnmpException e)
		{
			logger.info("Arp "+e.getMessage());
		}
		return tablemap;

	}
	/**
	 * 
	 *  Interface table 
	 */
	public Map getInterfaceTable()
	{
		TreeMap tablemap = new TreeMap();
		try
		{
			String listoid = "1.3.6.1.2.1.2.2.1.1"; //ifIndex
			String oidbak = listoid;
			String oidindex;
			int index;
			int type;
			varbind listvar = null;
			InterfaceEntry listob = null;
			
			while((listvar = snmpadaptor.snmpGetNext(listoid)) != null)
			{				
				listob = new InterfaceEntry();				
				listoid = listvar.getOid().toString();
				if(listoid.indexOf(oidbak) == -1)
					break;				
				oidindex = listoid.substring(oidbak.length());
				index = Integer.parseInt(listvar.getValue().toString());				
				listob.ifIndex = index;
				listvar = snmpadaptor.snmpGet("1.3.6.1.2.1.2.2.1.3"+oidindex); //ifType
				type = Integer.parseInt(listvar.getValue().toString());				
				listob.ifType = type;
				listvar = snmpadaptor.snmpGet("1.3.6.1.2.1.2.2.1.6"+oidindex); //physaddress
				listob.macAddress = ((AsnOctets)listvar.getValue()).toHex();
				if(logger.isDebugEnabled())
					logger.debug(this.deviceip+":Interface:"+listob.ifIndex + " "+listob.macAddress);	
				tablemap.put(new Integer(listob.ifIndex),listob);								
			}				
		}		
		catch(SnmpException e)
		{
			e.printStackTrace();
			logger.info("Interface "+e.getMessage());
		}
		return tablemap;

	}
	/**
	 * 
	 *  Router Table
	 */
	public Map getRouteTable()
	{
		TreeMap routetablemap = new TreeMap();
		String oid1 = "1.3.6.1.2.1.4.21.1.2";
		String oid2 = "1.3.6.1.2.1.4.21.1.1";
		String oid3 = "1.3.6.1.2.1.4.21.1.7";
		String oid4 = "1.3.6.1.2.1.4.21.1.8";
		String oid5 = "1.3.6.1.2.1.4.21.1.11";
		try
		{
			
			String noid1 = oid1;
			String noid2 = oid2;
			String noid3 = oid3;
			String noid4 = oid4;
			String noid5 = oid5;
			String nnoid1,nnoid2,nnoid3,nnoid4,nnoid5; 
			//1.3.6.1.2.1.4.21.1.2 ifindex route
			//1.3.6.1.2.1.4.21.1.1 route dest
			//1.3.6.1.2.1.4.21.1.7 nextHop route
			//1.3.6.1.2.1.4.21.1.8 type
			//1.3.6.1.2.1.4.21.1.11 route mask
			varbind val11 = snmpadaptor.snmpGetNext(noid1); 
			nnoid1 = val11.getOid().toString();
			String nns1 = val11.getValue().toString();			
			int nns1int = Integer.parseInt(nns1);
			varbind val22 = snmpadaptor.snmpGetNext(noid2); 
			nnoid2 = val22.getOid().toString();
			String nns2 = val22.getValue().toString();
			varbind val33 = snmpadaptor.snmpGetNext(noid3); 
			nnoid3 = val33.getOid().toString();
			String nns3 = val33.getValue().toString();						

			varbind val44 = snmpadaptor.snmpGetNext(noid4); 
			nnoid4 = val44.getOid().toString();
			String nns4 = val44.getValue().toString();						

			varbind val55 = snmpadaptor.snmpGetNext(noid5); 
			nnoid5 = val55.getOid().toString();
			String nns5 = val55.getValue().toString();						
									
			RouteEntry routetable;
			while(nns1 != null && nns2 != null && nns3 != null)				
			{
				if(nnoid1.indexOf(oid1) == -1 || nnoid2.indexOf(oid2) == -1 || nnoid3.indexOf(oid3) == -1)
					break;
                routetable = new RouteEntry();
                
                routetable.ifIndex = nns1int;
				routetable.ipRouteDest = nns2;
				routetable.ipRouteNextHop = nns3;
				routetable.ipRouteType = Integer.parseInt(nns4);
				routetable.ipRouteMask = nns5;
                String dest = nns2;
                String nexthop = nns3;
                if(!nexthop.equals("127.0.0.1") && !dest.equals("127.0.0.0") && !dest.equals("255.255.255.255")
                	&& !dest.equals("224.0.0.0") && !routetable.ipRouteMask.equals("255.255.255.255"))
                    routetablemap.put(routetable.ipRouteDest,routetable);                    
				noid1 = nnoid1;
				noid2 = nnoid2;		
				noid3 = nnoid3;
				noid4 = nnoid4;
				noid5 = nnoid5;
                
				val11 = snmpadaptor.snmpGetNext(noid1);
				nnoid1 = val11.getOid().toString();
				nns1 = val11.getValue().toString();				
				nns1int = Integer.parseInt(nns1);
				val22 = snmpadaptor.snmpGetNext(noid2);
				nnoid2 = val22.getOid().toString();
				nns2 = val22.getValue().toString();                
				val33 = snmpadaptor.snmpGetNext(noid3);
				nnoid3 = val33.getOid().toString();
				nns3 = val33.getValue().toString();                                
                val44 = snmpadaptor.snmpGetNext(noid4);
                nnoid4 = val44.getOid().toString();
                nns4 = val44.getValue().toString();                                			
                val55 = snmpadaptor.snmpGetNext(noid5);
                nnoid5 = val55.getOid().toString();
                nns5 = val55.getValue().toString();                                			
			}			
		}		
		catch(Exception e)
		{
			logger.info("Router "+e.getMessage());
		}		
		return routetablemap;
	}
		
	/**
	 * 
	 *  FDB table 
	 */
	public Map getFdbTable()
	{
		TreeMap tablemap = new TreeMap();
		try
		{
			String listoid = "1.3.6.1.2.1.17.4.3.1.1";
			String oidbak = listoid;
			String oidindex;
			int index;
			varbind listvar = null;
			FdbEntry listob = null;			
			ArrayList fdbtable = new ArrayList();
			while(true)
			{
				listob = new FdbEntry();
				listvar = snmpadaptor.snmpGetNext(listoid);
				if(listvar == null)
					break;
				listoid = listvar.getOid().toString();
				if(listoid.indexOf(oidbak) == -1)
					break;
				listob.macAddress = ((AsnOctets)listvar.getValue()).toHex();
				oidindex = listoid.substring(oidbak.length());
				listvar = snmpadaptor.snmpGet("1.3.6.1.2.1.17.4.3.1.2"+oidindex); //ifindex
				index = Integer.parseInt(listvar.getValue().toString());
				listob.ifIndex = index;
				listvar = snmpadaptor.snmpGet("1.3.6.1.2.1.17.4.3.1.3"+oidindex); //status
				listob.fdbStatus = Integer.parseInt(listvar.getValue().toString());
				if(listob.fdbStatus != 3)
					continue;
				if(logger.isDebugEnabled())
					logger.debug("Fdb:"+listob.ifIndex + " "+listob.macAddress);								
				fdbtable.add(listob);
			}
			Iterator itable = fdbtable.iterator();
			while(itable.hasNext())
			{
				FdbEntry ob = (FdbEntry)itable.next();
				ArrayList obList = (ArrayList)tablemap.get(new Integer(ob.ifIndex));
				if(obList != null)
					obList.add(ob);
				else
				{
					obList = new ArrayList();
					obList.add(ob);
					tablemap.put(new Integer(ob.ifIndex),obList);
				}
			}
			
		}		
		catch(SnmpException e)
		{
			logger.info("Fdb "+e.getMessage());
		}
		return tablemap;

	}

	public void close()
	{
		if(this.snmpadaptor != null)
			this.snmpadaptor.free();
	}
}
