package galmeren.data;

import galmeren.common.MObject;

import java.util.Vector;

/**
 * MObjectManagerProxy代理类的MBean
 * 此接口分别定义了该代理类的MBean操作方法
 *
 */
public interface MObjectManagerProxyMBean {

	/**
	 * 根据子网ID，获得子网中的所有MObject对象列表
	 * @param submapid 子网ID
	 * @return Vector 子网中的MObject对象列表
	 * @throws DataException
	 */
	public Vector getMObjects(Long submapid) throws DataException;

	/**
	 * 根据子网ID，修改获得子网中的所有MObject对象列表
	 * 可以包括删除
	 * @param submapid 子网ID
	 * @param mobjects 子网中被修改的MObject对象列表
	 * @return Boolean 修改成功，返回True
	 * @throws DataException
	 */
	public Boolean setMObjects(Long submapid, Vector mobjects)
	throws DataException;

	/**
	 * 根据子网ID，获得MObject对象子网相关信息
	 * @param id 子网ID
	 * @return MObject 子网相关信息
	 * @throws DataException
	 */
	public MObject getSubmap(Long id) throws DataException;

	/**
	 * 根据设备名称或IP，获得MOject对象
	 * @param name 设备名称或IP
	 * @return MObject MObject对象
	 * @throws DataException
	 */
	public MObject getMObject(String name) throws DataException;

	/**
	 * 根据子网ID，获得子网列表
	 * @param submapid Long的子网ID
	 * @return Vector 子网列表对象
	 */
	public Vector getSubmaps(Long submapid);

	/**
	 * 获取网络设备对象列表
	 * @return Vector 网络设备对象
	 */
	public Vector getAllDeviceMObjects();
}
