/*
 * Loads per-severity alert settings from an XML file into a map keyed by each element's integer
 * Grade attribute, and passes each incoming alert to the notifiers enabled for its severity. The
 * constructor registers the instance as the shared one, reads the file, then builds the console,
 * net send and mail notifiers. sendAlertNotification resolves the source name, logs the event,
 * then gives each enabled notifier the grade's settings before it sends. setAlertConf merges new
 * settings, writes them all back and rebuilds the notifiers.
 */
package galmeren.service.alertengin;

import galmeren.common.MEvent;
import galmeren.common.MObject;
import galmeren.data.DataException;
import galmeren.data.MObjectManagerProxy;
import galmeren.service.event.EventLogger;
import galmeren.util.xml.XmlTool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;

public class AlertNotifyEngin
{
	/**
	 * The relative path is resolved against the process working directory.
	 */
	private static String configfile = "conf" + File.separator + "alert.xml";

	/**
	 * Set by the constructor, so getAlertNotifyEngin returns null until an instance exists, and
	 * the latest one after that.
	 */
	private static AlertNotifyEngin notifyEngin = null;
	
	private ArrayList alertnotifies = new ArrayList();
	/**
	 * Maps an Integer grade to that element's attribute names and string values, including Grade
	 * and one flag per notifier name.
	 */
	private HashMap alertconf = new HashMap();
	
	public AlertNotifyEngin()
	{
		notifyEngin = this;
		initAlertNotifies();
		initAlertNotifyEngin();
	}
	
	public static AlertNotifyEngin getAlertNotifyEngin()
	{
		return notifyEngin;
	}
	
	/**
	 * 发送一个告警通知。
	 * @param alert 告警事件。
	 */
	public void sendAlertNotification(MEvent alert)
	{
		int grade = alert.getSeverity();
		// A severity with no configured element gets null here, and the alert is dropped without
		// being logged.
		Map conf = (Map)alertconf.get(new Integer(grade));
		if(conf == null)
			return;
		
		try
		{
			MObject mob = MObjectManagerProxy.getMObjectManagerProxy().getMObject(alert.getSourceIP());
			// An ID of -1 marks an address the object manager does not know, so the IP is used as
			// the name, as it is on a DataException.
			if(((Long)mob.get("ID")).longValue() == -1)
			{
				alert.setSourceName(alert.getSourceIP());
			}
			else
			{
				alert.setSourceName((String)mob.get("Name"));
			}
		} catch (DataException e)
		{
			alert.setSourceName(alert.getSourceIP());
		}
		
		EventLogger log = EventLogger.getEventLogger();
		log.writeLog(alert);
		
		Iterator inotifies = alertnotifies.iterator();
		while(inotifies.hasNext())
		{
			AlertNotify notify = (AlertNotify)inotifies.next();
			// Only the exact string "true" enables a notifier.
			if(((String)conf.get(notify.getName())).equals("true"))
			{
				notify.setEnvironment(conf);
				notify.sendAlertNotification(alert);
			}
		}
	}
	
	public Map getAlertConf()
	{
		return alertconf;
	}
	
	public void setAlertConf(Map conf)
	{
		// putAll replaces whole grade entries by key and keeps grades that conf does not contain.
		alertconf.putAll(conf);
		saveAlertNotifies();
		initAlertNotifyEngin();
	}
	
    public void initAlertNotifies()
    {
        // Cleared first, so an unreadable file leaves no grades configured.
        alertconf.clear();
        try
		{
        	XmlTool xmlTool = new XmlTool();
        	if(!xmlTool.read(configfile))
        		return;
        	Element root = xmlTool.getRootElement();
        	Iterator taskelements = root.getChildren().iterator();
            while (taskelements.hasNext())
            {
                Element taskelement = (Element)taskelements.next();
                Map task = new HashMap();
                Iterator itasks = taskelement.getAttributes().iterator();
                while(itasks.hasNext())
                {
                	Attribute taskpro = (Attribute)itasks.next();
                	task.put(taskpro.getName(), taskpro.getValue());
                }
                // Each Grade must parse as an integer, and a later element with the same grade
                // replaces an earlier one.
                alertconf.put(Integer.valueOf((String)task.get("Grade")), task);
            }
		} catch (JDOMException e)
		{
			e.printStackTrace();
		}
    }
    
    private void saveAlertNotifies()
    {
    	try
		{
        	XmlTool xmlTool = new XmlTool();
        	if(!xmlTool.read(configfile))
        		return;
        	Element root = xmlTool.getRootElement();
        	// Only alert children are removed, and every grade in alertconf is then appended
        	// again.
        	root.removeChildren("alert");
        	Iterator itasks = alertconf.values().iterator();
        	while(itasks.hasNext())
        	{
        		Map task = (Map)itasks.next();
        		Element taskelement = new Element("alert");
                Iterator iattributes = task.keySet().iterator();
                while (iattributes.hasNext())
                {
                    String key = (String)iattributes.next();
                    String value = (String)task.get(key);
                    taskelement.setAttribute(key, value);
                }
                root.addContent(taskelement);
        	}
        	xmlTool.write(configfile);
		} catch (JDOMException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
    }
    
	public void initAlertNotifyEngin()
	{
		ConsoleAlertNotify cnotify = new ConsoleAlertNotify();
		NetSendAlertNotify nnotify = new NetSendAlertNotify();
		MailAlertNotify mnotify = new MailAlertNotify();
		// Fresh instances are built on each call, so settings given to the old ones are discarded.
		alertnotifies.clear();
		alertnotifies.add(cnotify);
		alertnotifies.add(nnotify);
		alertnotifies.add(mnotify);
	}
}
