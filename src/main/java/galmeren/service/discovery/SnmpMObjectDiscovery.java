/*
 * Walks SNMP tables on one device and turns their rows into maps of entry objects for discovery.
 * The constructor reads the SNMP timeout from the global "discovery" settings and creates one
 * version 1 adaptor. discoveryMObject then points that adaptor at an IP and community and probes
 * one object. The table getters reuse that same adaptor, so they must follow a discoveryMObject
 * call. Each getter walks one column with getNext, reads sibling columns by the row's OID suffix,
 * and returns whatever it gathered before an SnmpException; close frees the adaptor.
 */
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
	
	/**
	 * Stays null when no protocol entry is named SNMP, in which case no timeout is set on the
	 * adaptor.
	 */
	private String timeoutstr = null;

	public SnmpMObjectDiscovery()
	{
		super();
		// Expects the global "discovery" map and its "protocols" list to exist; the loop stops at
		// the first entry named SNMP, so any later entry with that name is ignored.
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

	/**
	 * Returns AVAILABLE only when the get of 1.3.6.1.2.1.1.2.0 yields a non-null varbind; a null
	 * reply or an SnmpException gives UNAVAILABLE. Either way it sets the target IP and community
	 * that every later table walk on this instance uses.
	 */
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
		// Keyed by IP string, so rows come back in string order and a repeated IP keeps only its
		// last row.
		TreeMap addrtablemap = new TreeMap();
			
		try
		{
			
			String interoid = "1.3.6.1.2.1.4.20.1.1"; //IP Address
			String oidindex,IP;
			int index;
			varbind intervar = null;
			AddressEntry interob = null;			
			// Each getNext starts from the last OID returned, so the walk advances one row at a
			// time until the agent returns null, an OID outside this column appears, or an
			// exception ends it.
			while((intervar = snmpadaptor.snmpGetNext(interoid)) != null)
			{				
				interob = new AddressEntry();				
				interoid = intervar.getOid().toString();
				if(interoid.indexOf("1.3.6.1.2.1.4.20.1.1") == -1)
					break;
				// The row suffix addresses the sibling columns: for a returned OID
				// 1.3.6.1.2.1.4.20.1.1.10.0.0.5 the suffix is .10.0.0.5, and the ifIndex and mask
				// are then fetched at 1.3.6.1.2.1.4.20.1.2.10.0.0.5 and
				// 1.3.6.1.2.1.4.20.1.3.10.0.0.5.
				oidindex = interoid.substring("1.3.6.1.2.1.4.20.1.1".length());
				IP = intervar.getValue().toString();
				// Loopback and all-zero addresses are skipped; interoid has already advanced, so
				// continue still moves the walk forward.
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
			// Keeps the column prefix for both the end-of-column test and cutting off the row
			// suffix.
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
				// The physical address is read as octets and stored as hex text; entries are keyed
				// by IP, so only one entry per IP survives.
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
			// The value read from this column becomes ifIndex and also the map key.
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
				// Integer keys make the TreeMap order interfaces numerically by index.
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
		String ifindexoid = "1.3.6.1.2.1.4.21.1.2";
		String destoid = "1.3.6.1.2.1.4.21.1.1";
		String nexthopoid = "1.3.6.1.2.1.4.21.1.7";
		String typeoid = "1.3.6.1.2.1.4.21.1.8";
		String maskoid = "1.3.6.1.2.1.4.21.1.11";
		// Walks five route columns side by side with one getNext per column per step, so the
		// values fetched at each step form one route only if the agent returns every column's rows
		// in the same order.
		try
		{
			
			String lastifindexoid = ifindexoid;
			String lastdestoid = destoid;
			String lastnexthopoid = nexthopoid;
			String lasttypeoid = typeoid;
			String lastmaskoid = maskoid;
			String nextifindexoid,nextdestoid,nextnexthopoid,nexttypeoid,nextmaskoid; 
			//1.3.6.1.2.1.4.21.1.2 ifindex route
			//1.3.6.1.2.1.4.21.1.1 route dest
			//1.3.6.1.2.1.4.21.1.7 nextHop route
			//1.3.6.1.2.1.4.21.1.8 type
			//1.3.6.1.2.1.4.21.1.11 route mask
			varbind ifindexvar = snmpadaptor.snmpGetNext(lastifindexoid); 
			nextifindexoid = ifindexvar.getOid().toString();
			String ifindexstr = ifindexvar.getValue().toString();			
			int ifindex = Integer.parseInt(ifindexstr);
			varbind destvar = snmpadaptor.snmpGetNext(lastdestoid); 
			nextdestoid = destvar.getOid().toString();
			String dest = destvar.getValue().toString();
			varbind nexthopvar = snmpadaptor.snmpGetNext(lastnexthopoid); 
			nextnexthopoid = nexthopvar.getOid().toString();
			String nexthop = nexthopvar.getValue().toString();						

			varbind typevar = snmpadaptor.snmpGetNext(lasttypeoid); 
			nexttypeoid = typevar.getOid().toString();
			String type = typevar.getValue().toString();						

			varbind maskvar = snmpadaptor.snmpGetNext(lastmaskoid); 
			nextmaskoid = maskvar.getOid().toString();
			String mask = maskvar.getValue().toString();						
									
			RouteEntry entry;
			while(ifindexstr != null && dest != null && nexthop != null)				
			{
				// Ends the walk as soon as the index, destination or next-hop column runs past its
				// own prefix.
				if(nextifindexoid.indexOf(ifindexoid) == -1 || nextdestoid.indexOf(destoid) == -1 || nextnexthopoid.indexOf(nexthopoid) == -1)
					break;
                entry = new RouteEntry();
                
                entry.ifIndex = ifindex;
				entry.ipRouteDest = dest;
				entry.ipRouteNextHop = nexthop;
				entry.ipRouteType = Integer.parseInt(type);
				entry.ipRouteMask = mask;
                if(!nexthop.equals("127.0.0.1") && !dest.equals("127.0.0.0") && !dest.equals("255.255.255.255")
                	&& !dest.equals("224.0.0.0") && !entry.ipRouteMask.equals("255.255.255.255"))
                    routetablemap.put(entry.ipRouteDest,entry);                    
				// Each column's next request starts from the OID it just returned, which moves all
				// five walks forward one row together.
				lastifindexoid = nextifindexoid;
				lastdestoid = nextdestoid;		
				lastnexthopoid = nextnexthopoid;
				lasttypeoid = nexttypeoid;
				lastmaskoid = nextmaskoid;
                
				ifindexvar = snmpadaptor.snmpGetNext(lastifindexoid);
				nextifindexoid = ifindexvar.getOid().toString();
				ifindexstr = ifindexvar.getValue().toString();				
				ifindex = Integer.parseInt(ifindexstr);
				destvar = snmpadaptor.snmpGetNext(lastdestoid);
				nextdestoid = destvar.getOid().toString();
				dest = destvar.getValue().toString();                
				nexthopvar = snmpadaptor.snmpGetNext(lastnexthopoid);
				nextnexthopoid = nexthopvar.getOid().toString();
				nexthop = nexthopvar.getValue().toString();                                
                typevar = snmpadaptor.snmpGetNext(lasttypeoid);
                nexttypeoid = typevar.getOid().toString();
                type = typevar.getValue().toString();                                			
                maskvar = snmpadaptor.snmpGetNext(lastmaskoid);
                nextmaskoid = maskvar.getOid().toString();
                mask = maskvar.getValue().toString();                                			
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
			// Matching rows are gathered in a list first and grouped by interface afterwards.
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
				// Only rows whose status reads 3 are kept; the others are dropped after their
				// three requests.
				if(listob.fdbStatus != 3)
					continue;
				if(logger.isDebugEnabled())
					logger.debug("Fdb:"+listob.ifIndex + " "+listob.macAddress);								
				fdbtable.add(listob);
			}
			// Groups entries into lists keyed by Integer ifIndex: entries a, b, c on ifIndex 3, 3
			// and 5 give {3=[a, b], 5=[c]}, each list in walk order.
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

	/**
	 * Call this after the last walk, since every method here uses this one adaptor.
	 */
	public void close()
	{
		if(this.snmpadaptor != null)
			this.snmpadaptor.free();
	}
}
