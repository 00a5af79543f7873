/*
 * Holds one submap's objects in a HashMap keyed by their "ID" value and moves them between that
 * map and an XML file under "mdata/". Attribute names carry a type suffix: build parses the value
 * by the suffix and strips it, and save adds it back from the value's class. Each child element of
 * an object becomes a Vector of MObjects stored under that element's name. build sets the file
 * name, so save and delete rely on it having run first.
 */
package galmeren.data.xml;

import galmeren.common.MObject;
import galmeren.data.DataException;
import galmeren.util.xml.XmlTool;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Xml类的后台数据操作类
 * 
 */
public class XmlMObjectMap {
	/**
	 * 存取对象属性的Map容器
	 */
	private Map mobjectmap = new HashMap();

	/**
	 * 文件名称
	 */
	private String filename = null;

	/**
	 * 存取数据文件的路径
	 */
	private static String dataDir = "mdata" + File.separator;

	/**
	 * 读取数据文件，将文件中的数据存入到Map容器中；文件不存在时创建空文件
	 * 
	 * @param mobfile 数据文件名称
	 * @throws DataException
	 */
	public void build(String mobfile) throws DataException {
		XmlTool xmltool = new XmlTool();

		filename = dataDir + mobfile;

		File mobjectfile = new File(filename);
		// A missing file is written as an empty document with root "mobject", leaving the map
		// empty.
		if (!mobjectfile.exists()) {
			xmltool.createDocument("mobject");
			try {
				xmltool.write(filename);
			}
			catch (IOException e) {
				throw new DataException(e.getMessage());
			}
		}
		else {
			try {
				if (!xmltool.read(filename))
					throw new DataException("Read " + mobfile
							+ ".xml file failure!");
			}
			catch (JDOMException e) {
				throw new DataException(e.getMessage());
			}
		}
		// Each top-level child is one object; its element name is ignored, since save rebuilds it
		// from Category.
		List mobelements = xmltool.getRootElement().getChildren();
		for (Iterator imobelements = mobelements.iterator(); imobelements
				.hasNext();) {
			Element mobelement = (Element) imobelements.next();
			MObject mob = new MObject();
			// 属性名格式为"名称_类型"
			for (Iterator ifield = mobelement.getAttributes().iterator(); ifield
					.hasNext();) {
				Attribute field = (Attribute) ifield.next();
				String[] names = field.getName().split("_");
				// Example: "ID_Long"="101" gives key "ID" and Long 101; "Net_Mask_String" gives
				// key "Net_Mask", because only the text after the last underscore is the type. An
				// attribute whose type segment is none of the six known names is dropped.
				Object value = getAttributeValue(names[names.length - 1], field.getValue());
				if (value == null)
					continue;
				mob.set(field.getName().substring(0, field.getName().lastIndexOf('_')), value);
			}

			// Each child element such as Interfaces becomes a Vector; its entries are built from
			// the attributes of the grandchild elements, whose names are not kept.
			for (Iterator ichildelements = mobelement.getChildren().iterator(); ichildelements
					.hasNext();) {
				Element childelement = (Element) ichildelements.next();
				Vector properties = new Vector();
				for (Iterator iproperty = childelement.getChildren().iterator(); iproperty
						.hasNext();) {
					Element proelement = (Element) iproperty.next();
					MObject property = new MObject();
					properties.add(property);

					for (Iterator ipro = proelement.getAttributes().iterator(); ipro
							.hasNext();) {
						Attribute field = (Attribute) ipro.next();
						String[] names = field.getName().split("_");
						Object value = getAttributeValue(names[names.length - 1], field
								.getValue());
						if (value == null)
							continue;
						property.set(field.getName().substring(0, field.getName().lastIndexOf('_')), value);
					}
				}
				mob.set(childelement.getName(), properties);
			}
			// An object without an ID attribute is keyed under null, and a later object with the
			// same ID replaces an earlier one.
			mobjectmap.put(mob.get("ID"), mob);
		}
	}

	/**
	 * 根据类型名将字符串转换为对应类型的属性值
	 * 
	 * @param type
	 *            类型名
	 * @param value
	 *            属性值字符串
	 * @return Object 属性值，类型未知时返回null
	 */
	private Object getAttributeValue(String type, String value) {
		// The numeric constructors throw NumberFormatException on malformed text, while Boolean
		// yields false for anything other than "true" ignoring case.
		if (type.equals("Integer"))
			return new Integer(value);
		else if (type.equals("Long"))
			return new Long(value);
		else if (type.equals("Float"))
			return new Float(value);
		else if (type.equals("Double"))
			return new Double(value);
		else if (type.equals("String"))
			return value;
		else if (type.equals("Boolean"))
			return new Boolean(value);

		return null;
	}

	/**
	 * 根据属性名和属性值的类型生成带类型后缀的属性名
	 * 
	 * @param name
	 *            属性名
	 * @param value
	 *            属性值
	 * @return String 属性名，类型不支持时返回null
	 */
	private String getAttributeName(String name, Object value) {
		// Only these six types can be written; a value of any other class, or null, gives null and
		// the caller skips that property.
		if (value instanceof Integer) {
			return name + "_Integer";
		}
		else if (value instanceof Long) {
			return name + "_Long";
		}
		else if (value instanceof String) {
			return name + "_String";
		}
		else if (value instanceof Boolean) {
			return name + "_Boolean";
		}
		else if (value instanceof Float) {
			return name + "_Float";
		}
		else if (value instanceof Double) {
			return name + "_Double";
		}
		return null;
	}

	/**
	 * 保存数据内容到数据文件中
	 * 
	 * @throws DataException
	 */
	public void save() throws DataException {
		// Rebuilds the whole document from the map and overwrites the file, so the file ends up
		// holding exactly the current map contents.
		XmlTool xmltool = new XmlTool();
		xmltool.createDocument("mobject");

		Iterator imobs = mobjectmap.values().iterator();
		Element mobselement = xmltool.getRootElement();
		while (imobs.hasNext()) {
			MObject mob = (MObject) imobs.next();
			// Each object's element is named after its Category, which must be a String.
			Element mobelement = new Element((String) mob.get("Category"));
			mobselement.addContent(mobelement);
			Map properties = mob.getAll();
			Iterator ikeys = properties.keySet().iterator();
			while (ikeys.hasNext()) {
				String keyname = (String) ikeys.next();
				Object value = properties.get(keyname);
				// List-valued properties become a child element holding one element per item; each
				// item must be an MObject, and lists nested inside items are dropped because they
				// have no type suffix.
				if (value instanceof List) {
					Element proelement = new Element(keyname);
					mobelement.addContent(proelement);
					Iterator iproperties = ((List) value).iterator();
					while (iproperties.hasNext()) {
						MObject promob = (MObject) iproperties.next();
						Element mobchildelement = new Element((String) promob
								.get("Category"));
						Map promobmap = promob.getAll();
						Iterator ipromobkeys = promobmap.keySet().iterator();
						while (ipromobkeys.hasNext()) {
							String prokeyname = (String) ipromobkeys.next();
							Object provalue = promobmap.get(prokeyname);
							String name = getAttributeName(prokeyname, provalue);
							if (name == null)
								continue;
							mobchildelement.setAttribute(name, provalue
									.toString());
						}
						proelement.addContent(mobchildelement);
					}
				}
				else {
					String name = getAttributeName(keyname, value);
					if (name == null)
						continue;
					mobelement.setAttribute(name, value.toString());
				}
			}
		}
		try {
			// The path comes from the last build call.
			xmltool.write(filename);
		}
		catch (IOException e) {
			throw new DataException(e.getMessage());
		}
	}

	/**
	 * 删除数据文件
	 */
	public void delete() {
		// Clears memory and removes the file; removing the map from the manager's index is left to
		// the caller.
		mobjectmap.clear();
		File mobjectfile = new File(filename);
		if (mobjectfile.exists()) {
			mobjectfile.delete();
		}
	}

	/**
	 * 返回Map容器
	 * 
	 * @return Map
	 */
	public Map getMObjectMap() {
		// Returns the live map, which XmlMObjectManager reads and changes directly before calling
		// save.
		return mobjectmap;
	}
}
