package galmeren.data;

import galmeren.common.MObject;

import java.util.Vector;

/**
 * MObject对象管理者接口
 *
 */
public interface MObjectManager {

	/**
	 * 根据子网ID，获得子网中的所有MObject对象列表
	 * @param submapid Long子网ID 
	 * @return Vector 返回子网中的所有MObject对象的列表
	 * @throws DataException
	 */
	public Vector getMObjects(Long submapid) throws DataException;

	/**
	 * 根据子网ID，修改子网中的所有MObject对象的列表
	 * 可能包括相关修改和删除
	 *
	 * @param submapid Long类型的子网ID
	 * @param mobjects 子网中需修改的MObject对象的列表
	 * @return Boolean Boolean型，假设修改成功，返回True，否则返回false
	 * @throws DataException
	 */
	public Boolean setMObjects(Long submapid, Vector mobjects)
			throws DataException;

	/**
	 * 根据MObject子网的ID，获取MObject子网的相关信息
	 * @param id Long类型的子网ID
	 * @return MObject 返回Long型子网ID对应的子网信息
	 * @throws DataException
	 */
	public MObject getSubmap(Long id) throws DataException;

	/**
	 * 更新MObject对象
	 * @param mobject 需要更新的MObject对象
	 * @throws DataException
	 */
	public void updateMObject(MObject mobject) throws DataException;

	/**
	 * 根据设备名称或IP获取MObject对象
	 * @param name 设备名称或IP
	 * @return MObject 返回对应的设备对象
	 * @throws DataException
	 */
	public MObject getMObject(String name) throws DataException;

	/**
	 * 获取所有的子网列表
	 * @param submapid Long的子网ID
	 * @return Vector 返回所有子网信息的列表
	 */
	public Vector getSubmaps(Long submapid);

	/**
	 * 获取网络中所有的设备对象
	 * @return Vector 返回网络有关所有设备对象的列表
	 */
	public Vector getAllDeviceMObjects();
}
