/*
 * Loads and edits the SNMP trap list kept as attributes on the child elements of
 * conf/snmptrap.xml. Every method builds its own XmlTool and rereads the file, so no state is held
 * between calls and each call sees the file as the last write left it. getSnmpTraps turns each
 * entry into a typed SnmpTrap, while the instance methods work on attribute-name maps. Those maps
 * are what addSnmpTrap and updateSnmpTrap take back. The three editing methods change the
 * in-memory tree and then write the whole document back to the same path.
 */
package galmeren.service.monitor;

import galmeren.util.xml.XmlTool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Reads and edits the SNMP trap configuration file.
 */
public class SnmpTrapConfig {
    public static final String SNMP_VERSION1 = "v1";
    public static final String SNMP_VERSION2C = "v2c";
    public static final String SNMP_VERSION3 = "v3";

    /**
     * Path shared by every read and write in this class.
     */
    private static final String TRAP_CONFIG = "conf/snmptrap.xml";

    /**
     * Returns the configured SNMP trap types.
     *
     * @return ArrayList
     */
    public static ArrayList getSnmpTraps() {
        ArrayList traps = new ArrayList();
        XmlTool xmlTool = new XmlTool();
        try {
            // A false read and a parse error both yield an empty list, so callers cannot tell a
            // missing file from one with no traps.
            if (!xmlTool.read(TRAP_CONFIG)) {
                return traps;
            }
        } catch (JDOMException e) {
            e.printStackTrace();
            return traps;
        }

        Element root = xmlTool.getRootElement();
        // Every child of the root is taken as a trap, whatever its element name.
        for (Iterator i = root.getChildren().iterator(); i.hasNext();) {
            Element element = (Element) i.next();
            SnmpTrap trap = new SnmpTrap();
            trap.type = element.getAttributeValue("Type");
            trap.name = element.getAttributeValue("Name");
            trap.description = element.getAttributeValue("Description");
            trap.oid = element.getAttributeValue("Oid");
            // Integer.parseInt throws NumberFormatException on a missing or non-numeric attribute,
            // and it is not caught here, so one bad entry ends the whole call.
            trap.generic = Integer.parseInt(element.getAttributeValue("Generic"));
            trap.specific = Integer.parseInt(element.getAttributeValue("Specific"));
            trap.version = element.getAttributeValue("Version");
            trap.severity = Integer.parseInt(element.getAttributeValue("Severity"));

            traps.add(trap);
        }
        return traps;
    }

    /**
     * Returns each configured trap as a map of its attributes.
     *
     * @return ArrayList
     */
    public ArrayList getSnmpTrapConfig(){
        ArrayList monitors = new ArrayList();
        XmlTool xmlTool = new XmlTool();
        try {
            if (!xmlTool.read(TRAP_CONFIG)) {
                return monitors;
            }
        } catch (JDOMException e) {
            e.printStackTrace();
            return monitors;
        }
        Element root = xmlTool.getRootElement();
        for (Iterator i = root.getChildren().iterator(); i.hasNext(); ) {
            Element element = (Element) i.next();
            HashMap monitor = new HashMap();
            // Keys keep the attribute names exactly as written in the file, for example "Name" or
            // "Oid", which are the same keys addSnmpTrap and updateSnmpTrap expect.
            for (Iterator j = element.getAttributes().iterator(); j.hasNext(); ) {
                Attribute attribute = (Attribute) j.next();
                monitor.put(attribute.getName(), attribute.getValue());
            }
            monitors.add(monitor);
        }
        return monitors;
    }

    /**
     * Adds a trap whose attributes are the entries of the given map.
     *
     * @param monitor trap attributes
     * @return boolean
     */
    public boolean addSnmpTrap(HashMap monitor){
        XmlTool xmlTool = new XmlTool();
        try {
            if (!xmlTool.read(TRAP_CONFIG)) {
                return false;
            }
        } catch (JDOMException e) {
            e.printStackTrace();
            return false;
        }

        Element root = xmlTool.getRootElement();

        Element element = new Element("trap");

        // Each key and value is cast to String, so a map holding other types throws
        // ClassCastException before anything is written.
        for (Iterator i = monitor.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            String value = (String) monitor.get(key);
            element.setAttribute(key, value);
        }
        // Appended after the existing entries with no check for an existing Name; a duplicate
        // would leave delete and update acting on the first match only.
        root.addContent(element);

        try {
            // Rewrites the whole file; on IOException the added element exists only in memory and
            // false is returned.
            xmlTool.write(TRAP_CONFIG);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Removes the first trap with the given Name.
     *
     * @param name trap name
     * @return boolean
     */
    public boolean deleteSnmpTrap(String name){
        XmlTool xmlTool = new XmlTool();
        try {
            if (!xmlTool.read(TRAP_CONFIG)) {
                return false;
            }
        } catch (JDOMException e) {
            e.printStackTrace();
            return false;
        }

        Element root = xmlTool.getRootElement();

        for (Iterator i = root.getChildren().iterator(); i.hasNext(); ) {
            Element element = (Element) i.next();
            // name must not be null, since equals is called on it.
            if (name.equals(element.getAttributeValue("Name"))) {
                // Breaking right after removal stops at the first match and avoids advancing an
                // iterator over the child list just changed.
                root.removeContent(element);
                break;
            }
        }
        // The file is rewritten and true returned even when no entry matched.
        try {
            xmlTool.write(TRAP_CONFIG);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Updates the trap whose Name matches the map's Name entry,
     * setting every attribute in the map.
     *
     * @param monitor HashMap
     * @return boolean
     */
    public boolean updateSnmpTrap(HashMap monitor){
        XmlTool xmlTool = new XmlTool();
        try {
            if (!xmlTool.read(TRAP_CONFIG)) {
                return false;
            }
        } catch (JDOMException e) {
            e.printStackTrace();
            return false;
        }

        Element root = xmlTool.getRootElement();
        for (Iterator i = root.getChildren().iterator(); i.hasNext(); ) {
            Element element = (Element) i.next();
            // The map must hold a "Name" entry or this throws NullPointerException; because Name
            // is the match key, it cannot be renamed through this method.
            if (monitor.get("Name").equals(element.getAttributeValue("Name"))) {
                for (Iterator j = monitor.keySet().iterator(); j.hasNext(); ) {
                    String key = (String) j.next();
                    String value = (String) monitor.get(key);
                    // Attributes in the map overwrite or extend the element's own; attributes
                    // absent from the map are left as they were.
                    element.setAttribute(key, value);
                }
                break;
            }
        }

        try {
            xmlTool.write(TRAP_CONFIG);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
