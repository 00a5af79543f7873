/*
 * Reads and edits monitor definitions stored in conf/<type>.xml, where each child of the root
 * element is one monitor and its attributes form a String map. Each method resolves the path
 * through configFile, which rejects types that land outside conf, then loads the document with
 * XmlTool. The edit methods change the tree in memory and rewrite the whole file.
 */
package galmeren.service.monitor;

import galmeren.util.xml.XmlTool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;

public class MonitorTypeConfig {
	private static final String CONFIG_DIR = "conf/";
	
	public MonitorTypeConfig(){
	
	}
	
	private static String configFile(String monitortype) {
		try {
			// Canonical forms resolve ".." and links, so "../x" falls outside base and returns
			// null. The trailing separator stops "../conf2/x" from matching conf as a prefix.
			File base = new File(CONFIG_DIR).getCanonicalFile();
			File file = new File(base, monitortype + ".xml").getCanonicalFile();
			if (!file.getPath().startsWith(base.getPath() + File.separator)) {
				return null;
			}
			return CONFIG_DIR + monitortype + ".xml";
		} catch (IOException e) {
			// An I/O failure while resolving is treated like a rejected type.
			return null;
		}
	}
	
	public ArrayList getMonitorConfig(String monitortype){
		ArrayList monitors = new ArrayList();
		XmlTool xmlTool = new XmlTool();		
		try {
			String path = configFile(monitortype);
			// A rejected type or a failed read yields an empty list, not null.
			if(path == null || !xmlTool.read(path)){
				return monitors;
			}
		} catch (JDOMException e) {
			e.printStackTrace();
			return monitors;
		}
		Element root = xmlTool.getRootElement();
		Iterator ielements = root.getChildren().iterator();
		while(ielements.hasNext()){
			Element element = (Element)ielements.next();
			HashMap monitor = new HashMap();
			// Every child is taken whatever its tag name, and one with no attributes still adds an
			// empty map.
			Iterator iattributes = element.getAttributes().iterator();
			while(iattributes.hasNext()){
				Attribute attribute = (Attribute)iattributes.next();
				monitor.put(attribute.getName(),attribute.getValue());
			}
			monitors.add(monitor);
		}
		return monitors;
	}

	public boolean addMonitorType(String monitortype, HashMap monitor) {
		String path = configFile(monitortype);
		if(path == null){
			return false;
		}
		XmlTool xmlTool = new XmlTool();		
		try {
			if(!xmlTool.read(path)){
				return false;
			}
		} catch (JDOMException e) {
			e.printStackTrace();
			return false;
		}
		Element root = xmlTool.getRootElement();
		Element element = new Element("monitor");
		Iterator imonitor = monitor.keySet().iterator();
		while(imonitor.hasNext()){
			String key = (String)imonitor.next();
			String value = (String)monitor.get(key);
			element.setAttribute(key, value);
		}
		// The new element is appended without checking for an existing monitor with the same Name.
		root.addContent(element);
		try {
			xmlTool.write(path);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean deleteMonitorType(String monitortype,String name) {
		String path = configFile(monitortype);
		if(path == null){
			return false;
		}
		XmlTool xmlTool = new XmlTool();		
		try {
			if(!xmlTool.read(path)){
				return false;
			}
		} catch (JDOMException e) {
			e.printStackTrace();
			return false;
		}
		Element root = xmlTool.getRootElement();
		Iterator imonitor = root.getChildren().iterator();
		while(imonitor.hasNext()){
			Element monitor = (Element)imonitor.next();
			// Only the first match is removed, and the loop breaks at once so the live iterator is
			// not advanced after the change.
			if(name.equals(monitor.getAttributeValue("Name"))){
				root.removeContent(monitor);
				break;
			}
		}
		// The file is rewritten and true is returned even when nothing matched.
		try {
			xmlTool.write(path);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean updateMonitorType(String monitortype,HashMap monitor) {
		String path = configFile(monitortype);
		if(path == null){
			return false;
		}
		XmlTool xmlTool = new XmlTool();		
		try {
			if(!xmlTool.read(path)){
				return false;
			}
		} catch (JDOMException e) {
			e.printStackTrace();
			return false;
		}
		Element root = xmlTool.getRootElement();
		Iterator imonitor = root.getChildren().iterator();
		while(imonitor.hasNext()){
			Element element = (Element)imonitor.next();
			// The map needs a Name entry, since a null there throws NullPointerException.
			if(monitor.get("Name").equals(element.getAttributeValue("Name"))){
				Iterator iattributes = monitor.keySet().iterator();
				while(iattributes.hasNext()){
					String key = (String)iattributes.next();
					String value = (String)monitor.get(key);
					// Keys in the map overwrite or add attributes, and attributes not in the map
					// are kept.
					element.setAttribute(key,value);
				}
				break;
			}
		}
		try {
			xmlTool.write(path);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
}
