/*
 * Loads the system and managed-object settings from XML into the shared MGlobal store, and writes
 * edited discovery and monitor settings back to the system file. readSystemConf fills MGlobal from
 * conf/system.xml and then conf/mobject.xml, and readExtMObjectConf adds tables from files under
 * the mobject directory. The getters return what those readers stored. The setters rewrite
 * selected attributes in conf/system.xml and replace the in-memory table only after the write
 * succeeds, so a reader must have run first for the getters to return anything.
 */
package galmeren.system;

import galmeren.common.MGlobal;
import galmeren.common.MObjectType;
import galmeren.util.xml.XmlTool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.xml.DOMConfigurator;
import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;

public class Configuration implements ConfigurationMBean {
	/**
	 * Paths are relative to the working directory; sysconfigFile is read by readSystemConf and
	 * also rewritten in place by setDiscoveryConf and setMonitorConf.
	 */
	private static String sysconfigFile = "conf/system.xml";
	private static String mobconfigFile = "conf/mobject.xml";
	private static String logconfig = "conf/log.xml";

	/**
	 * Static so it can run before any instance exists; it hands the log.xml path to log4j's
	 * DOMConfigurator, which applies the appenders and levels defined there.
	 */
	public static void initLoggerConf() {
		File configfile = new File(logconfig);
		DOMConfigurator.configure(configfile.toString());
	}
	/**
	 * Reads both files in one pass and returns FALSE only when a JDOMException is caught; entries
	 * already put into MGlobal before the failure stay there.
	 */
	public Boolean readSystemConf() {
		try {
			XmlTool xmlTool = new XmlTool();
			xmlTool.read(sysconfigFile);
			
			// Each attribute of the system element becomes a top-level MGlobal entry named after
			// the attribute, so an attribute here can replace any other MGlobal entry with the
			// same key.
			Element elementRoot = xmlTool.getRootElement().getChild("system");
			Iterator attributesIt = elementRoot.getAttributes().iterator();
			while (attributesIt.hasNext()) {
				Attribute attribute = (Attribute) attributesIt.next();
				MGlobal.set(attribute.getName(), attribute.getValue());
			}
			
			//自定义的属性
			Element elementPro = elementRoot.getChild("properties");
			// Each child of properties is stored through setProperty as tag name to trimmed text,
			// so a duplicate tag keeps the last value.
			Iterator childrenIt = elementPro.getChildren().iterator();
			while (childrenIt.hasNext()) {
				Element child = (Element) childrenIt.next();
				MGlobal.setProperty(child.getName(),child.getTextTrim());
			}
			
			// discovery conf
			elementRoot = xmlTool.getRootElement().getChild("discovery");
			Hashtable discoveryconf = new Hashtable();
			// The table is published before it is filled; because MGlobal holds this same object,
			// the puts below are visible through it.
			MGlobal.set("discovery", discoveryconf);
			attributesIt = elementRoot.getAttributes().iterator();
			while (attributesIt.hasNext()) {
				Attribute attribute = (Attribute) attributesIt.next();
				discoveryconf.put(attribute.getName(), attribute.getValue());
			}
			// properties and protocols
			Iterator elementsIt = elementRoot.getChildren().iterator();
			// Each child of discovery maps to a list with one attribute map per grandchild, in
			// document order; for example a child holding two entries with Name="a" and Name="b"
			// becomes [{Name=a}, {Name=b}].
			while (elementsIt.hasNext()) {
				Element element = (Element) elementsIt.next();
				ArrayList disproperties = new ArrayList();
				discoveryconf.put(element.getName(), disproperties);
				childrenIt = element.getChildren().iterator();
				while (childrenIt.hasNext()) {
					Element child = (Element) childrenIt.next();
					attributesIt = child.getAttributes().iterator();
					HashMap pros = new HashMap();
					while (attributesIt.hasNext()) {
						Attribute attribute = (Attribute) attributesIt.next();
						pros.put(attribute.getName(), attribute.getValue());
					}
					disproperties.add(pros);
				}
			}
			
			// monitor conf
			elementRoot = xmlTool.getRootElement().getChild("monitor");
			Hashtable monitorconf = new Hashtable();
			// Same shape as discovery; setMonitorConf later reads the "properties" and "protocols"
			// lists from this table by position.
			MGlobal.set("monitor", monitorconf);
			attributesIt = elementRoot.getAttributes().iterator();
			while (attributesIt.hasNext()) {
				Attribute attribute = (Attribute) attributesIt.next();
				monitorconf.put(attribute.getName(), attribute.getValue());
			}
			// properties and protocols
			elementsIt = elementRoot.getChildren().iterator();
			while (elementsIt.hasNext()) {
				Element element = (Element) elementsIt.next();
				ArrayList disproperties = new ArrayList();
				monitorconf.put(element.getName(), disproperties);
				childrenIt = element.getChildren().iterator();
				while (childrenIt.hasNext()) {
					Element child = (Element) childrenIt.next();
					attributesIt = child.getAttributes().iterator();
					HashMap pros = new HashMap();
					while (attributesIt.hasNext()) {
						Attribute attribute = (Attribute) attributesIt.next();
						pros.put(attribute.getName(), attribute.getValue());
					}
					disproperties.add(pros);
				}
			}

			// mobject conf
			xmlTool.read(mobconfigFile);
			elementRoot = xmlTool.getRootElement();
			childrenIt = elementRoot.getChildren().iterator();
			while (childrenIt.hasNext()) {
				Element child = (Element) childrenIt.next();
				Hashtable mobjecttype = new Hashtable();
				// Each top-level child becomes an MGlobal entry under its tag name, holding a
				// table of object types keyed by their Type attribute; a later type with the same
				// Type replaces the earlier one.
				MGlobal.set(child.getName(), mobjecttype);
				Iterator mobTypeIt = child.getChildren().iterator();
				while (mobTypeIt.hasNext()) {
					Element mobTypeElement = (Element) mobTypeIt.next();
					MObjectType mobtype = new MObjectType();
					attributesIt = mobTypeElement.getAttributes().iterator();
					while (attributesIt.hasNext()) {
						Attribute attribute = (Attribute) attributesIt.next();
						mobtype.put(attribute.getName(), attribute.getValue());
					}
					// Stored before properties and modules are added; later puts still show
					// because the table holds this same object.
					mobjecttype.put(mobtype.get("Type"), mobtype);
					// properties
					Element mobProperties = mobTypeElement
							.getChild("properties");
					if (mobProperties != null) {
						Iterator proIt = mobProperties.getChildren().iterator();
						while (proIt.hasNext()) {
							Element proElement = (Element) proIt.next();
							// Property children share the map with the type's attributes, so a
							// property with the same name as an attribute overwrites it.
							mobtype.put(proElement.getName(), proElement
									.getTextTrim());
						}
					}
					// modules
					Element mobModules = mobTypeElement.getChild("modules");
					if (mobModules != null) {
						Vector modules = new Vector();
						// Modules keep document order in a Vector under the key "modules".
						mobtype.put("modules", modules);
						Iterator modulesIt = mobModules.getChildren()
								.iterator();
						while (modulesIt.hasNext()) {
							Element mobmodule = (Element) modulesIt.next();
							Hashtable module = new Hashtable();
							modules.add(module);
							attributesIt = mobmodule.getAttributes()
									.iterator();
							while (attributesIt.hasNext()) {
								Attribute attribute = (Attribute) attributesIt
										.next();
								module.put(attribute.getName(), attribute
										.getValue());
							}
							// functions
							Vector functions = new Vector();
							// The function list is stored under the key "module" in the module's
							// own table, so a module attribute named "module" is replaced by this
							// list.
							module.put("module", functions);
							Iterator funcIt = mobmodule.getChildren()
									.iterator();
							while (funcIt.hasNext()) {
								Element funcElement = (Element) funcIt.next();
								Hashtable function = new Hashtable();
								functions.add(function);
								Iterator funcAttrIt = funcElement
										.getAttributes().iterator();
								while (funcAttrIt.hasNext()) {
									Attribute attribute = (Attribute) funcAttrIt
											.next();
									function.put(attribute.getName(), attribute
											.getValue());
								}
							}
						}
					}

				}

			}

		} catch (JDOMException e) {
			e.printStackTrace();
			// Reports the parse failure and returns FALSE.
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	/**
	 * Same parsing as the mobject part of readSystemConf, but reads mobject/<xmlfile>; a top-level
	 * tag that already exists in MGlobal gets a fresh table, not a merged one.
	 */
	public Boolean readExtMObjectConf(String xmlfile) {
		try {
			XmlTool xmlTool = new XmlTool();

			// mobject conf
			xmlTool.read("mobject" + File.separator + xmlfile);
			Element elementRoot = xmlTool.getRootElement();
			Iterator childrenIt = elementRoot.getChildren().iterator();
			while (childrenIt.hasNext()) {
				Element child = (Element) childrenIt.next();
				Hashtable mobjecttype = new Hashtable();
				MGlobal.set(child.getName(), mobjecttype);
				Iterator mobTypeIt = child.getChildren().iterator();
				while (mobTypeIt.hasNext()) {
					Element mobTypeElement = (Element) mobTypeIt.next();
					MObjectType mobtype = new MObjectType();
					Iterator attributesIt = mobTypeElement.getAttributes()
							.iterator();
					while (attributesIt.hasNext()) {
						Attribute attribute = (Attribute) attributesIt.next();
						mobtype.put(attribute.getName(), attribute.getValue());
					}
					mobjecttype.put(mobtype.get("Type"), mobtype);
					// properties
					Element mobProperties = mobTypeElement
							.getChild("properties");
					if (mobProperties != null) {
						Iterator proIt = mobProperties.getChildren().iterator();
						while (proIt.hasNext()) {
							Element proElement = (Element) proIt.next();
							mobtype.put(proElement.getName(), proElement
									.getTextTrim());
						}
					}
					// modules
					Element mobModules = mobTypeElement.getChild("modules");
					if (mobModules != null) {
						Vector modules = new Vector();
						mobtype.put("modules", modules);
						Iterator modulesIt = mobModules.getChildren().iterator();
						while (modulesIt.hasNext()) {
							Element mobmodule = (Element) modulesIt.next();
							Hashtable module = new Hashtable();
							modules.add(module);
							attributesIt = mobmodule.getAttributes().iterator();
							while (attributesIt.hasNext()) {
								Attribute attribute = (Attribute) attributesIt
										.next();
								module.put(attribute.getName(), attribute.getValue());
							}
							// functions
							Vector functions = new Vector();
							module.put("module", functions);
							Iterator funcIt = mobmodule.getChildren().iterator();
							while (funcIt.hasNext()) {
								Element funcElement = (Element) funcIt.next();
								Hashtable function = new Hashtable();
								functions.add(function);
								Iterator funcAttrIt = funcElement.getAttributes()
										.iterator();
								while (funcAttrIt.hasNext()) {
									Attribute attribute = (Attribute) funcAttrIt
											.next();
									function.put(attribute.getName(), attribute
											.getValue());
								}
							}
						}
					}
				}

			}

		} catch (JDOMException e) {
			e.printStackTrace();
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	public Hashtable getMObjectType(String name) {
		// The name is a top-level tag from a mobject file; the result maps each Type value to its
		// MObjectType.
		return (Hashtable) MGlobal.get(name);
	}


	public Hashtable getDiscoveryConf(){
		return (Hashtable) MGlobal.get("discovery");		
	}
	
	/**
	 * Only StartIP and SnmpCommunityGet are written to the file, and both values must be Strings;
	 * the whole conf table still replaces the in-memory discovery table.
	 */
	public Boolean setDiscoveryConf(Hashtable conf){
		try {
			XmlTool xmlTool = new XmlTool();
			// If the file cannot be read, neither the file nor MGlobal is changed.
			if (!xmlTool.read(sysconfigFile)) {
				return Boolean.FALSE;
			}
			Element root = xmlTool.getRootElement();

			// set discovery
			Element selElement = root.getChild("discovery");
			selElement.setAttribute("StartIP",(String)conf.get("StartIP"));
			selElement.setAttribute("SnmpCommunityGet",(String)conf.get("SnmpCommunityGet"));

			xmlTool.write(sysconfigFile);
		} catch (JDOMException e) {
			e.printStackTrace();
			return Boolean.FALSE;
		} catch (IOException e) {
			e.printStackTrace();
			return Boolean.FALSE;
		}
		// Reached only after a successful write, so memory never runs ahead of the file.
		MGlobal.set("discovery", conf);
		return Boolean.TRUE;		
	}
	
	public Hashtable getMonitorConf(){
		return (Hashtable) MGlobal.get("monitor");		
	}
	
	/**
	 * Writes Enable, PollTime and PollType, then one Community per properties child and one Enable
	 * per protocols child; conf must carry "properties" and "protocols" lists shaped as
	 * readSystemConf builds them.
	 */
	public Boolean setMonitorConf(Hashtable conf){
		try {
			XmlTool xmlTool = new XmlTool();
			if (!xmlTool.read(sysconfigFile)) {
				return Boolean.FALSE;
			}
			Element root = xmlTool.getRootElement();
			// set monitor
			Element selElement = root.getChild("monitor");
			selElement.setAttribute("Enable",(String)conf.get("Enable"));
			selElement.setAttribute("PollTime",(String)conf.get("PollTime"));
			selElement.setAttribute("PollType",(String)conf.get("PollType"));

			List propertiesList = (List) conf.get("properties");
			Element properties = selElement.getChild("properties");
			Iterator propertiesIt = properties.getChildren().iterator();
			// Pairs XML children and list entries by position: the third properties child takes
			// propertiesList.get(2), so each list needs at least as many entries as there are
			// children.
			int count = 0;
			while (propertiesIt.hasNext()) {
				Element propertyElement = (Element) propertiesIt.next();
				Map propertyMap= (Map)propertiesList.get(count);
				propertyElement.setAttribute("Community",(String)propertyMap.get("Community"));
				count++;
			}
			
			List protocolList = (List) conf.get("protocols");
			Element protocolsElement = selElement.getChild("protocols");
			Iterator protocolIt = protocolsElement.getChildren().iterator();
			count = 0;
			while (protocolIt.hasNext()) {
				Element protocolElement = (Element) protocolIt.next();
				Map protocolMap = (Map)protocolList.get(count);
				protocolElement.setAttribute("Enable",(String)protocolMap.get("Enable"));
				count++;
			}				
			
			xmlTool.write(sysconfigFile);
		} catch (JDOMException e) {
			e.printStackTrace();
			return Boolean.FALSE;
		} catch (IOException e) {
			e.printStackTrace();
			return Boolean.FALSE;
		}
		// As in setDiscoveryConf, the given table becomes the in-memory monitor settings only
		// after the file is written.
		MGlobal.set("monitor", conf);
		return Boolean.TRUE;		
		
	}
	
}
