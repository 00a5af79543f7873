/*
 * Keeps an in-memory index from submap ID to the XmlMObjectMap read from that submap's file
 * "mob<id>.xml". The constructor fills the index by starting at submap 100 and following every
 * object of category "Submap" down the tree. Lookups scan this shared index. setMObjects replaces
 * one submap's contents, recursively removes child submaps dropped from the new list, and writes
 * the file. updateMObject copies only Status into every map holding the same ID and saves each of
 * those maps.
 */
package galmeren.data.xml;

import galmeren.common.MObject;
import galmeren.data.DataException;
import galmeren.data.MObjectManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Xml文件MObject的管理者类
 * 
 */
public class XmlMObjectManager implements MObjectManager {

	/**
	 * 该类私有成员变量，子网ID到XmlMObjectMap的Map
	 */
	private Map msubmapproxys = Collections.synchronizedMap(new HashMap());
	
	/**
	 * 构造方法，从根子网开始递归读取所有子网
	 *
	 */
	public XmlMObjectManager() {
		try {
			// readSubmap stores children before their parent, so if it fails partway the exception
			// is only printed and the index keeps whatever submaps finished reading before the
			// failure.
			readSubmap(100);
		}
		catch (DataException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据子网ID，获取MObject对象子网对象
	 * @param id 子网ID
	 * @return MObject
	 * @throws DataException
	 */
	public MObject getSubmap(Long id) throws DataException {
		// Scans every object in every loaded submap, not only index keys, and returns the first
		// whose ID matches; a submap's own entry lives in its parent's map, so that entry is what
		// comes back.
		for (Iterator iallmobs = msubmapproxys.values().iterator(); iallmobs
				.hasNext();) {
			XmlMObjectMap allmob = (XmlMObjectMap) iallmobs.next();
			Map submobs = allmob.getMObjectMap();
			for (Iterator isubmobs = submobs.values().iterator(); isubmobs
					.hasNext();) {
				MObject mob = (MObject) isubmobs.next();
				Long mobid = (Long) mob.get("ID");
				if (mobid.longValue() == id.longValue()) {
					return mob;
				}
			}
		}
		// Reached only when no object in any loaded submap carries this ID.
		throw new DataException("Not find submap!");

	}

	/**
	 * 根据子网ID，获取该子网下MObject对象
	 * 
	 * @param submapid 子网ID
	 * @return Vector 子网下MObject对象列表形成的Vector
	 * @throws DataException
	 */
	public Vector getMObjects(Long submapid) throws DataException {
		// An unknown submap yields an empty Vector instead of an exception; a known one yields a
		// new Vector over the stored objects.
		XmlMObjectMap mobmap = (XmlMObjectMap) msubmapproxys.get(submapid);
		if (mobmap == null)
			return new Vector();
		return new Vector(mobmap.getMObjectMap().values());
	}

	/**
	 * 根据子网ID，修改子网下MObject对象列表
	 * @param submapid 子网ID
	 * @param mobjects 子网包含的MObject对象列表
	 * @return Boolean
	 * @throws DataException
	 */
	public Boolean setMObjects(Long submapid, Vector mobjects)
			throws DataException {
		XmlMObjectMap mobmap = (XmlMObjectMap) msubmapproxys.get(submapid);
		// A submap not yet in the index gets a map built from its file; build creates that file
		// empty if it is missing.
		if (mobmap == null) {
			mobmap = new XmlMObjectMap();
			mobmap.build("mob" + String.valueOf(submapid) + ".xml");
		}
		// Indexes the new list by ID; if two entries share an ID, the later one replaces the
		// earlier.
		Map newmobmap = new HashMap();
		for (Iterator inewmobs = mobjects.iterator(); inewmobs.hasNext();) {
			MObject newmob = (MObject) inewmobs.next();
			newmobmap.put(newmob.get("ID"), newmob);
		}
		// 删除新列表中已不存在的子网
		for (Iterator ioldmobs = mobmap.getMObjectMap().values().iterator(); ioldmobs
				.hasNext();) {
			MObject mob = (MObject) ioldmobs.next();
			Long mobid = (Long) mob.get("ID");
			String category = (String) mob.get("Category");
			// Only Submap entries absent from the new list are deleted, taking their whole subtree
			// out of the index and off disk; dropped devices simply vanish with the clear below.
			// New Submap entries are not read into the index here.
			if (category.equals("Submap") && !newmobmap.containsKey(mobid)) {
				deleteSubmap(mobid);
			}
		}
		// Stale submaps must be deleted before this clear, because that loop walks the old
		// contents.
		mobmap.getMObjectMap().clear();
		mobmap.getMObjectMap().putAll(newmobmap);
		// Registers a freshly built map for a new submap ID, then writes the replaced contents to
		// its file.
		msubmapproxys.put(submapid, mobmap);
		mobmap.save();
		return Boolean.TRUE;

	}

	/**
	 * 根据子网ID，获取子网
	 * @param submapid 子网ID
	 * @return Vector 子网形成的Vector
	 */
	public Vector getSubmaps(Long submapid) {

		Vector submaps = new Vector();

		// Recursively sets "Children" on the stored MObjects themselves, so the returned tree
		// shares objects with the index. Example: 100 holds submap 101, which holds 102; the
		// result is [101] with 101.Children=[102] and 102.Children empty. Because Children is a
		// List, a later save of the parent map writes it out as a child element.
		XmlMObjectMap mobmap = (XmlMObjectMap) msubmapproxys.get(submapid);
		if (mobmap == null)
			return submaps;
		for (Iterator imobs = mobmap.getMObjectMap().values().iterator(); imobs
				.hasNext();) {
			MObject mob = (MObject) imobs.next();
			Long mobid = (Long) mob.get("ID");
			String category = (String) mob.get("Category");
			if (category.equals("Submap")) {
				mob.set("Children", getSubmaps(mobid));
				submaps.add(mob);
			}
		}
		return submaps;
	}

	/**
	 * 获取所有子网中的设备MObject对象
	 * @return Vector 所有设备MObject对象形成的Vector
	 */
	public Vector getAllDeviceMObjects() {
		// Keyed by ID so a device listed in several submaps is returned once, keeping the first
		// copy met.
		Map devices = new HashMap();
		for (Iterator iallmobs = msubmapproxys.values().iterator(); iallmobs
				.hasNext();) {
			XmlMObjectMap allmob = (XmlMObjectMap) iallmobs.next();
			Map submobs = allmob.getMObjectMap();
			for (Iterator isubmobs = submobs.values().iterator(); isubmobs
					.hasNext();) {
				MObject mob = (MObject) isubmobs.next();
				Long mobid = (Long) mob.get("ID");
				String category = (String) mob.get("Category");
				if (category.equals("Device")) {
					if (!devices.containsKey(mobid))
						devices.put(mobid, mob);
				}
			}
		}
		return new Vector(devices.values());
	}

	/**
	 * 根据设备名称、设备IP或接口IP，获取设备对象
	 * @param name 设备名称或IP
	 * @return MObject 对应的设备对象，找不到时返回ID为-1的MObject对象
	 * @throws DataException
	 */
	public MObject getMObject(String name) throws DataException {
		MObject remob = null;
		for (Iterator iallmobs = msubmapproxys.values().iterator(); iallmobs
				.hasNext();) {
			XmlMObjectMap allmob = (XmlMObjectMap) iallmobs.next();
			Map submobs = allmob.getMObjectMap();

			for (Iterator imobs = submobs.values().iterator(); imobs.hasNext();) {
				MObject mob = (MObject) imobs.next();
				// Only Device objects match. Name and IP are compared case-insensitively, then
				// each interface IP; the first hit in map iteration order wins. Every device
				// reaching the interface loop must carry an Interfaces list.
				if(!"Device".equals(mob.get("Category")))continue;
				String mobname = (String) mob.get("Name");
				String mobip = (String) mob.get("IP");
				if (name.equalsIgnoreCase(mobname)
						|| name.equalsIgnoreCase(mobip)) {
					return mob;
				}
				else {
					List inters = (List) mob.get("Interfaces");
					for (Iterator iinters = inters.iterator(); iinters
							.hasNext();) {
						MObject inter = (MObject) iinters.next();
						if (name.equalsIgnoreCase((String) inter.get("IP")))
							return mob;
					}
				}
			}
		}
		// Not found gives a stub whose only field is ID -1 instead of an exception, so callers
		// must test the ID.
		remob = new MObject();
		remob.set("ID", new Long(-1));
		return remob;
	}

	/**
	 * 根据MObject对象的ID，更新所有子网中对应对象的状态
	 * @param mobject MObject对象
	 * @throws DataException
	 */
	public void updateMObject(MObject mobject) throws DataException {
		Long mobid = (Long) mobject.get("ID");
		for (Iterator iallmobs = msubmapproxys.values().iterator(); iallmobs
				.hasNext();) {
			XmlMObjectMap allmob = (XmlMObjectMap) iallmobs.next();
			Map submobs = allmob.getMObjectMap();

			// Only Status is copied; each map holding this ID is saved on its own, so an ID
			// present in three submaps writes three files.
			MObject oldmob = (MObject) submobs.get(mobid);
			if (oldmob != null) {
				oldmob.set("Status", mobject.get("Status"));
				allmob.save();
			}
		}
	}

	/**
	 * 根据子网ID，递归删除子网
	 * @param submapid 子网ID
	 */
	private void deleteSubmap(Long submapid) {
		// Depth-first: child submaps are removed first, then this one leaves the index and its
		// file is deleted; an unknown ID does nothing.
		XmlMObjectMap mobmap = (XmlMObjectMap) msubmapproxys.get(submapid);
		if (mobmap == null)
			return;

		for (Iterator ioldmobs = mobmap.getMObjectMap().values().iterator(); ioldmobs
				.hasNext();) {
			MObject mob = (MObject) ioldmobs.next();
			Long mobid = (Long) mob.get("ID");
			String category = (String) mob.get("Category");
			if (category.equals("Submap")) {
				deleteSubmap(mobid);
			}
		}
		msubmapproxys.remove(submapid);
		mobmap.delete();
	}

	/**
	 * 根据子网ID，递归读取子网
	 * @param submapid 子网ID
	 * @throws DataException
	 */
	private void readSubmap(long submapid) throws DataException {

		// Children are read and indexed before the parent is put, so the whole subtree is loaded
		// when this returns.
		XmlMObjectMap mobjectmap = new XmlMObjectMap();
		mobjectmap.build("mob" + String.valueOf(submapid) + ".xml");
		for (Iterator imobs = mobjectmap.getMObjectMap().values().iterator(); imobs
				.hasNext();) {
			MObject mob = (MObject) imobs.next();
			String category = (String) mob.get("Category");
			Long mobid = (Long) mob.get("ID");
			if (category.equals("Submap")) {
				readSubmap(mobid.longValue());
			}
		}
		msubmapproxys.put(new Long(submapid), mobjectmap);
	}

}
