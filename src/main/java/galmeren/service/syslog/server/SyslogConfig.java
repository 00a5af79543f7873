/*
 * Loads the syslog server's settings from three XML files through XmlTool and JDOM and keeps them
 * in static state. initSyslogConfig first rebuilds the message types from syslogconf, then refills
 * the system properties and the type, priority, facility, program and handle lists from
 * configfile. The getters return these same list objects, so callers see later reloads and handle
 * updates. setSyslogHandles writes handle maps back to configfile before swapping them into
 * memory, and getSyslogReport rereads its file on every call without caching anything.
 */
package galmeren.service.syslog.server;

import galmeren.service.syslog.data.SyslogField;
import galmeren.service.syslog.data.SyslogType;
import galmeren.util.xml.XmlTool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;

public class SyslogConfig {
    
    /**
     * Read by both initSyslogConfig and setSyslogHandles, and written back by setSyslogHandles.
     */
    public static String configfile="conf/syslogconfig.xml";

    public static String syslogconf="msyslog/syslog.xml";
    
    public static String syslogreport="msyslog/report.xml";

    /**
     * Filled from the children of the system element, keyed by element name, with the trimmed text
     * as the value.
     */
    private static Properties system=new Properties();
    
    /**
     * One map per child of the handles element: each attribute name maps to its trimmed value,
     * plus a Command key holding the element's trimmed text. SyslogHandlePool reads the Type and
     * Command keys.
     */
    private static ArrayList handles = new ArrayList();
        
    /**
     * types, priorities, facilities and programs each hold one attribute-to-trimmed-value map per
     * child of the matching section, in document order; element text is not kept.
     */
    private static ArrayList types = new ArrayList();
    
    private static ArrayList priorities = new ArrayList();
    
    private static ArrayList facilities = new ArrayList();
    
    private static ArrayList programs = new ArrayList();
    
    private static ArrayList syslogtypes=new ArrayList();
       
    /**
     * 初始化syslog配置。
     * @return
     */
    public static boolean initSyslogConfig(){
        // Message types are rebuilt separately, and a failure there is only printed and does not
        // affect this method's result.
        initSyslogType();
        
        // Everything is emptied before the read, so an unreadable file returns false with empty
        // lists rather than stale ones.
        system.clear();
        handles.clear();
        types.clear();
        priorities.clear();
        facilities.clear();
        programs.clear();

        try {
            XmlTool xmlmanage=new XmlTool();
            if(!xmlmanage.read(configfile))return false;
            
            Element syselement=xmlmanage.getRootElement().getChild("system");
            for(Iterator isyselement=syselement.getChildren().iterator();isyselement.hasNext();){
                Element element=(Element)isyselement.next();
                // A repeated element name overwrites the earlier value, so the last one wins.
                system.setProperty(element.getName(), element.getTextTrim());
            }
            
            Element typeselement=xmlmanage.getRootElement().getChild("types");
            for(Iterator itypeselement=typeselement.getChildren().iterator();itypeselement.hasNext();){
                Element element=(Element)itypeselement.next();
                HashMap typemap=new HashMap();
                for(Iterator iattribute=element.getAttributes().iterator();iattribute.hasNext();){                    
                    Attribute attribute=(Attribute)iattribute.next();
                    typemap.put(attribute.getName(), attribute.getValue().trim());
                }
                types.add(typemap);
            }
            
            Element prioritieselement=xmlmanage.getRootElement().getChild("priorities");
            for(Iterator iprioritieselement=prioritieselement.getChildren().iterator();iprioritieselement.hasNext();){
                Element element=(Element)iprioritieselement.next();
                HashMap typemap=new HashMap();
                for(Iterator iattribute=element.getAttributes().iterator();iattribute.hasNext();){                    
                    Attribute attribute=(Attribute)iattribute.next();
                    typemap.put(attribute.getName(), attribute.getValue().trim());
                }
                priorities.add(typemap);
            }
            
            Element facilitieselement=xmlmanage.getRootElement().getChild("facilities");
            for(Iterator ifacilitieselement=facilitieselement.getChildren().iterator();ifacilitieselement.hasNext();){
                Element element=(Element)ifacilitieselement.next();
                HashMap typemap=new HashMap();
                for(Iterator iattribute=element.getAttributes().iterator();iattribute.hasNext();){                    
                    Attribute attribute=(Attribute)iattribute.next();
                    typemap.put(attribute.getName(), attribute.getValue().trim());
                }
                facilities.add(typemap);
            }            
            
            Element programselement=xmlmanage.getRootElement().getChild("programs");
            for(Iterator iprogramselement=programselement.getChildren().iterator();iprogramselement.hasNext();){
                Element element=(Element)iprogramselement.next();
                HashMap typemap=new HashMap();
                for(Iterator iattribute=element.getAttributes().iterator();iattribute.hasNext();){                    
                    Attribute attribute=(Attribute)iattribute.next();
                    typemap.put(attribute.getName(), attribute.getValue().trim());
                }
                programs.add(typemap);
            }
            
            
            Element handleelement=xmlmanage.getRootElement().getChild("handles");
            for(Iterator ihandleelement=handleelement.getChildren().iterator();ihandleelement.hasNext();){
                Element element=(Element)ihandleelement.next();
                HashMap handlemap=new HashMap();
                for(Iterator iattribute=element.getAttributes().iterator();iattribute.hasNext();){                    
                    Attribute attribute=(Attribute)iattribute.next();
                    handlemap.put(attribute.getName(), attribute.getValue().trim());
                }
                // Put after the attributes, so it overrides an attribute also named Command; a
                // handle with attribute Type=logger and text a;b gives {Type=logger, Command=a;b}.
                handlemap.put("Command", element.getTextTrim());
                handles.add(handlemap);
            }
        } catch (JDOMException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * One map per child of the report root, mapping each grandchild's name to its untrimmed text;
     * an unreadable file gives an empty list, and a JDOMException returns the maps collected up to
     * that point.
     */
    public static ArrayList getSyslogReport(){
        ArrayList re=new ArrayList();

        try {
            XmlTool xmlmanage=new XmlTool();
            if(!xmlmanage.read(syslogreport))return re;
            
            Element syselement=xmlmanage.getRootElement();
            for(Iterator isyselement=syselement.getChildren().iterator();isyselement.hasNext();){
                Element  element=(Element)isyselement.next();
                HashMap reporttype=new HashMap();
                for(Iterator ichild=element.getChildren().iterator();ichild.hasNext();){
                    Element  child=(Element)ichild.next();
                    reporttype.put(child.getName(), child.getText());
                }
                re.add(reporttype);
            }
        } catch (JDOMException e) {
            e.printStackTrace();
        }
        return re;
    }
    
    public static ArrayList getSyslogType(){
        // The returned list is a copy, so changing it leaves syslogtypes alone, but the SyslogType
        // objects in it are shared.
        return new ArrayList(syslogtypes);
    }
    
    /**
     * Each root child becomes a SyslogType with its Name, Text and Format attributes (null when
     * absent) and fields from parseFormat; an unreadable file leaves no types.
     */
    public static void initSyslogType(){
        syslogtypes.clear();
        
        try {
            XmlTool xmlmanage=new XmlTool();
            if(!xmlmanage.read(syslogconf))return ;
            
            Element syselement=xmlmanage.getRootElement();
            for(Iterator isyselement=syselement.getChildren().iterator();isyselement.hasNext();){
                Element  element=(Element)isyselement.next();
                SyslogType systype=new SyslogType();
                systype.setName(element.getAttributeValue("Name"));
                systype.setText(element.getAttributeValue("Text"));
                systype.setFormat(element.getAttributeValue("Format"));
                SyslogConfig.parseFormat(systype, element);
                syslogtypes.add(systype);
            }
        } catch (JDOMException e) {
            e.printStackTrace();
        }
    }
    
    private static void parseFormat(SyslogType systype,Element elment){
        // One SyslogField per child, built from its raw text in document order; a type with no
        // children gets an empty array.
        SyslogField[] fields=new SyslogField[elment.getChildren().size()];
        List fieldlist=elment.getChildren();
        for(int i=0;i<fields.length;i++){
            Element fieldelment=(Element)fieldlist.get(i);
            fields[i]=new SyslogField(fieldelment.getText());
        }
        systype.setField(fields);
    }
    
    /**
     * 获得系统运行参数
     * @return
     */
    public static String getSystemProperty(String name){
        // Null when the key was neither in the system section nor set since.
        return system.getProperty(name);
    }
    
    /**
     * Changes memory only; the next initSyslogConfig clears it and reloads from the file.
     */
    public static void setSystemProperty(String name,String value){
        system.setProperty(name, value);
    }
    
    /**
     * 获得syslog处理者
     * @return
     */
    public synchronized static ArrayList getSyslogHandles(){
        // Returns the live list, which setSyslogHandles clears and refills in place.
        return handles;
    }
    
    public synchronized static void setSyslogHandles(ArrayList newhandles){
        try {
            XmlTool xmlmanage=new XmlTool();
            if(!xmlmanage.read(SyslogConfig.configfile))return;
            
            Element handleelement=xmlmanage.getRootElement().getChild("handles");
            // Only children named handle are replaced; any other children of the section stay in
            // the file.
            handleelement.removeChildren("handle");
            
            Iterator ihandles=newhandles.iterator();
            while(ihandles.hasNext()){
                Map handle=(Map)ihandles.next();
                Element child=new Element("handle");
                Iterator ikeys=handle.keySet().iterator();
                while(ikeys.hasNext()){
                    String key=(String)ikeys.next();
                    String value=(String)handle.get(key);
                    // Command, matched regardless of case, becomes the element text, the reverse
                    // of how initSyslogConfig reads it; every other key becomes an attribute.
                    if(key.equalsIgnoreCase("Command")){
                        child.setText(value);
                        continue;
                    }
                    child.setAttribute(key, value);
                }
                handleelement.addContent(child);
            }
            
            xmlmanage.write(SyslogConfig.configfile);
            
            // Memory changes only after write returns, so an IOException leaves the old handles;
            // refilling the same object updates anyone holding getSyslogHandles.
            SyslogConfig.handles.clear();
            SyslogConfig.handles.addAll(newhandles);
        } catch (JDOMException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return;
    }
    
    public static ArrayList getSyslogHandleTypes(){
        return types;
    }
    
    public static Map getSyslogHandleType(String name){
        // Compares the Name value case-insensitively; the first match wins and null means none
        // matched.
        for(Iterator itypes=types.iterator();itypes.hasNext();){
            Map type=(Map)itypes.next();
            if(name.equalsIgnoreCase((String)type.get("Name")))return type;
        }
        return null;
    }
    
    public static ArrayList getSyslogPriorityType(){
        return priorities;
    }
    
    public static ArrayList getSyslogFacilityType(){
        return facilities;
    }
    
    public static ArrayList getSyslogProgramType(){
        return programs;
    }
}
