/*
 * Identifies one SNMP device and builds an MObject describing it and its IP interfaces. The
 * constructor reads the SNMP timeout from the global "discovery" settings and creates a version 1
 * adaptor. discovery must run first, since it sets the target IP, the community and the sysoid
 * value that getMObject matches against. getMObject picks a device type from the global
 * "devicetype" entries, falling back to identifyNodeType. It then fills the object with name,
 * type, interfaces from getNodeInterface, description and MAC, and close frees the adaptor.
 */
package galmeren.service.discovery;

import galmeren.common.MGlobal;
import galmeren.common.MObject;
import galmeren.protocol.snmp.SnmpAdaptor;
import galmeren.protocol.snmp.SnmpException;
import galmeren.protocol.snmp.SnmpFactory;
import galmeren.protocol.snmp.SnmpGlobal;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;

import uk.co.westhawk.snmp.stack.AsnOctets;
import uk.co.westhawk.snmp.stack.SnmpConstants;
import uk.co.westhawk.snmp.stack.varbind;

public class SnmpMObjectProbe implements MObjectProbe {
	  private Logger logger = Logger.getLogger(getClass().getName());
	  private String deviceip;
	  /**
	   * Lower-cased value of 1.3.6.1.2.1.1.2.0 from the last successful discovery; getMObject
	   * matches device types against it.
	   */
	  private String sysoid;
	  /**
	   * Kept so getMObject can store it on the built object.
	   */
	  private String community = null;
	  private String timeoutstr = null;
	  private SnmpAdaptor snmpadaptor = null;

	  public SnmpMObjectProbe()
	  {
	    Map dismap = (Map)MGlobal.get("discovery");
	    ArrayList protocols = (ArrayList)dismap.get("protocols");
	    Iterator iprotocols = protocols.iterator();
	    while (iprotocols.hasNext())
	    {
	      Map protocol = (Map)iprotocols.next();
	      if ("SNMP".equals(protocol.get("Name")))
	      {
	        this.timeoutstr = ((String)protocol.get("TimeOut"));
	        break;
	      }
	    }
	    this.snmpadaptor = SnmpFactory.createSnmpAdaptor(SnmpConstants.SNMP_VERSION_1);
	  }

	  /**
	   * Returns AVAILABLE when the get yields a varbind, else UNAVAILABLE on a null reply or
	   * SnmpException; on failure sysoid keeps whatever value it held before.
	   */
	  public int discovery(String IP, Map environment)
	  {
	    this.deviceip = IP;
	    try
	    {
	      this.snmpadaptor.initSnmpAdaptor(this.deviceip, SnmpGlobal.SNMP_PORT);
	      this.community = ((String)environment.get(SnmpGlobal.SNMP_COMMUNITY_GET));
	      this.snmpadaptor.setCommunityGet(this.community);
	      if (this.timeoutstr != null)
	        this.snmpadaptor.setTimeOut(Integer.parseInt(this.timeoutstr));
	      varbind obvar = this.snmpadaptor.snmpGet("1.3.6.1.2.1.1.2.0");
	      if (obvar != null)
	      {
	        this.sysoid = obvar.getValue().toString().toLowerCase();
	        return DiscoveryConstants.AVAILABLE;
	      }
	    }
	    catch (SnmpException e)
	    {
	      this.logger.info(e.getMessage());
	    }

	    return DiscoveryConstants.UNAVAILABLE;
	  }

	  /**
	   * Returns null when the description get fails or returns null; an SnmpException during the
	   * later gets leaves the object partly filled rather than null.
	   */
	  public MObject getMObject()
	  {
	    MObject obdevice = null;
	    varbind descrvar = null;
	    try
	    {
	      descrvar = this.snmpadaptor.snmpGet("1.3.6.1.2.1.1.1.0");
	    }
	    catch (SnmpException e)
	    {
	      this.logger.info(e.getMessage());
	    }

	    if (descrvar != null)
	    {
	      Map nodetype = null;
	      // Lower-cased so the sysDesrc matching below ignores case.
	      String descrstr = descrvar.getValue().toString().toLowerCase();
	      boolean isFind = false;
	      Map devmap = (Map)MGlobal.get("devicetype");
	      Iterator idevmap = devmap.values().iterator();
	      // Takes the first entry that matches. An entry with privateOid is judged only by whether
	      // the value at that OID contains privateValue, ignoring case. Other entries match by
	      // sysObjectID, sysDesrc or both as substrings of sysoid and the description, and an
	      // entry with neither key is skipped.
	      while (idevmap.hasNext())
	      {
	        nodetype = (Map)idevmap.next();
	        String privateoid = (String)nodetype.get("privateOid");
	        if (privateoid != null)
	        {
	          varbind privatevar = null;
	          try
	          {
	            privatevar = this.snmpadaptor.snmpGet(privateoid);
	          }
	          catch (SnmpException e)
	          {
	            // A failing private get skips this type instead of ending the search.
	            continue;
	          }
	          if (privatevar == null) {
	            continue;
	          }
	          String privatevstr = privatevar.getValue().toString();
	          if (privatevstr == null) {
	            continue;
	          }
	          String privatevalue = (String)nodetype.get("privateValue");
	          if ((privatevalue == null) || (privatevstr.toLowerCase().indexOf(privatevalue.toLowerCase()) == -1))
	            continue;
	          isFind = true;
	        }
	        else if ((nodetype.get("sysObjectID") != null) && (nodetype.get("sysDesrc") == null))
	        {
	          String nodeoid = (String)nodetype.get("sysObjectID");
	          if (this.sysoid.indexOf(nodeoid.toLowerCase()) == -1)
	            continue;
	          isFind = true;
	        }
	        else if ((nodetype.get("sysObjectID") == null) && (nodetype.get("sysDesrc") != null))
	        {
	          String nodedescr = (String)nodetype.get("sysDesrc");
	          if (descrstr.indexOf(nodedescr.toLowerCase()) == -1)
	            continue;
	          isFind = true;
	        }
	        else
	        {
	          if (nodetype.get("sysDesrc") == null)
	            continue;
	          if (nodetype.get("sysObjectID") == null)
	            continue;
	          String nodeoid = (String)nodetype.get("sysObjectID");
	          String nodedescr = (String)nodetype.get("sysDesrc");
	          if (this.sysoid.indexOf(nodeoid.toLowerCase()) == -1)
	            continue;
	          if (descrstr.indexOf(nodedescr.toLowerCase()) == -1) {
	            continue;
	          }
	          isFind = true;
	        }

	        // Reached only after isFind was set, so the loop stops at the first match; with no
	        // match nodetype holds the last entry and is replaced just below.
	        break;
	      }
	      if (!isFind)
	        nodetype = identifyNodeType();
	      try
	      {
	        varbind namevar = this.snmpadaptor.snmpGet("1.3.6.1.2.1.1.5.0");
	        obdevice = new MObject();
	        // ID and IP are set before getNodeInterface, which copies the ID into each interface's
	        // ParentID and compares interface IPs with this IP.
	        obdevice.set("ID", new Long(MGlobal.getID()));
	        if (namevar != null)
	        {
	          String name = namevar.getValue().toString().trim();
	          if (name.equals(""))
	            name = "Dev" + this.deviceip;
	          obdevice.set("Name", name);
	        }
	        else
	        {
	          obdevice.set("Name", "Dev" + this.deviceip);
	        }
	        obdevice.set("IP", this.deviceip);
	        // Default mask, overwritten by getNodeInterface when an interface address equals the
	        // device IP.
	        obdevice.set("Mask", "255.255.255.0");
	        obdevice.set("Type", nodetype.get("Type"));
	        obdevice.set("Category", "Device");
	        obdevice.set("Modified", new Integer(102));
	        obdevice.set("Status", new Integer(1));
	        obdevice.set(SnmpGlobal.SNMP_COMMUNITY_GET, this.community);
	        obdevice.set("Interfaces", getNodeInterface(obdevice));
	        // Descriptions longer than 250 characters are cut, so a 300-character one keeps
	        // characters 0 to 249.
	        if (descrstr.length() > 250) {
	          descrstr = descrstr.substring(0, 250);
	        }
	        obdevice.set("Description", descrstr);
	        // Two-step lookup: the address-table row for the device IP gives its ifIndex, which
	        // then selects the physical address in the interface table; a null at either step
	        // falls back to the all-zero MAC.
	        varbind macvar = this.snmpadaptor.snmpGet("1.3.6.1.2.1.4.20.1.2." + this.deviceip);
	        if (macvar != null)
	        {
	          macvar = this.snmpadaptor.snmpGet("1.3.6.1.2.1.2.2.1.6." + macvar.getValue().toString());
	        }
	        if (macvar != null)
	        {
	          String hex = ((AsnOctets)macvar.getValue()).toHex();
	          obdevice.set("MAC", hex);
	        }
	        else
	        {
	          obdevice.set("MAC", "00:00:00:00:00:00");
	        }
	      }
	      catch (SnmpException e)
	      {
	        this.logger.info(e.getMessage());
	      }
	    }

	    return obdevice;
	  }

	  /**
	   * Walks the address column, skipping loopback and all-zero addresses, and builds one
	   * Interface MObject per IP. A TreeMap keyed by IP drops duplicates and orders the Vector by
	   * IP string. An SnmpException mid-walk returns an empty Vector, since addAll runs only after
	   * the loop.
	   */
	  private Vector getNodeInterface(MObject obdevice)
	  {
	    Vector inters = new Vector();
	    try
	    {
	      TreeMap intermap = new TreeMap();
	      String interoid = "1.3.6.1.2.1.4.20.1.1";
	      String oidbak = interoid;
	      while (true)
	      {
	        varbind intervar = this.snmpadaptor.snmpGetNext(interoid);
	        if (intervar == null)
	          break;
	        interoid = intervar.getOid().toString();

	        if (interoid.indexOf(oidbak) == -1)
	          break;
	        String oidindex = interoid.substring(oidbak.length());
	        String IP = intervar.getValue().toString();
	        if ((IP.equals("127.0.0.1")) || (IP.equals("0.0.0.0"))) {
	          continue;
	        }
	        MObject interob = new MObject();
	        interob.set("Category", "Interface");
	        interob.set("IP", IP);
	        intervar = this.snmpadaptor.snmpGet("1.3.6.1.2.1.4.20.1.2" + oidindex);
	        int index = Integer.parseInt(intervar.getValue().toString());

	        intervar = this.snmpadaptor.snmpGet("1.3.6.1.2.1.4.20.1.3" + oidindex);
	        interob.set("Mask", intervar.getValue().toString());
	        if (IP.equals(obdevice.get("IP")))
	          obdevice.set("Mask", intervar.getValue().toString());
	        // Name is the ifIndex as text, so index 2 gives "2"; type and MAC are fixed values,
	        // not read from the device.
	        interob.set("Name", String.valueOf(index));
	        interob.set("Index", new Integer(index));
	        interob.set("Type", "Interface.Ethernet");
	        interob.set("MAC", "00:00:00:00:00:00");
	        interob.set("ParentID", obdevice.get("ID"));
	        intermap.put(IP, interob);
	      }

	      inters.addAll(intermap.values());
	    }
	    catch (SnmpException e)
	    {
	      this.logger.info(e.getMessage());
	    }

	    return inters;
	  }

	  /**
	   * Classifies from the values read into ipforward and sysservices, which stay 0 when a reply
	   * is null. For example, 1 and 6 give L3Switch, 1 and 0 give Router, 2 and 4 give Switch, and
	   * 2 and 72 give SnmpDevice. An SnmpException on either get also yields SnmpDevice.
	   */
	  private Map identifyNodeType()
	  {
	    Map nodetype = new Hashtable();
	    varbind routervar = null;
	    varbind switchvar = null;
	    try
	    {
	      routervar = this.snmpadaptor.snmpGet("1.3.6.1.2.1.4.1.0");
	      switchvar = this.snmpadaptor.snmpGet("1.3.6.1.2.1.1.7.0");
	    }
	    catch (SnmpException e)
	    {
	      nodetype.put("Type", "Device.SnmpDevice.General");
	      return nodetype;
	    }
	    int ipforward = 0;
	    int sysservices = 0;
	    if (routervar != null)
	    {
	      String routerstr = routervar.getValue().toString();
	      if (routerstr != null)
	        ipforward = Integer.parseInt(routerstr);
	    }
	    if (switchvar != null)
	    {
	      String switchstr = switchvar.getValue().toString();
	      if (switchstr != null)
	        sysservices = Integer.parseInt(switchstr);
	    }
	    if ((ipforward == 1) && (sysservices >= 1) && (sysservices <= 11))
	      nodetype.put("Type", "Device.L3Switch.General");
	    else if (ipforward == 1)
	      nodetype.put("Type", "Device.Router.General");
	    else if ((sysservices >= 1) && (sysservices <= 11))
	      nodetype.put("Type", "Device.Switch.General");
	    else
	      nodetype.put("Type", "Device.SnmpDevice.General");
	    return nodetype;
	  }
	  /**
	   * Call this last, since discovery and getMObject both use this one adaptor.
	   */
	  public void close() {
	    if (this.snmpadaptor != null)
	      this.snmpadaptor.free();
	  }
	}
