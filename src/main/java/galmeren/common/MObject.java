package galmeren.common;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 管理对象，以属性名到属性值的Map保存对象的所有属性。
 * 新建的对象已带有一个新的唯一ID（Long类型的"ID"属性）。
 *
 */
public class MObject implements Serializable, Cloneable {

	/**
	 * 对象属性
	 */
	private HashMap attributes = new HashMap();

	/**
	 * 构造方法，分配新的ID
	 */
	public MObject() {
		attributes.put("ID", new Long(MGlobal.getID()));
	}

	/**
	 * 获取属性值
	 * @param name 属性名
	 * @return Object 属性值，没有时返回null
	 */
	public Object get(String name) {
		return attributes.get(name);
	}

	/**
	 * 设置属性值
	 * @param name 属性名
	 * @param value 属性值
	 */
	public void set(String name, Object value) {
		attributes.put(name, value);
	}

	/**
	 * 获取所有属性
	 * @return Map 属性Map本身
	 */
	public Map getAll() {
		return attributes;
	}

	/**
	 * 复制对象，复制属性Map，ID相同
	 */
	public Object clone() {
		try {
			MObject mob = (MObject) super.clone();
			mob.attributes = new HashMap(attributes);
			return mob;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.getMessage());
		}
	}
}
