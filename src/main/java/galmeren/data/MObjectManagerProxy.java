/*
 * Exposes a configured MObjectManager through an MBean interface, and every method hands its work
 * to that manager. The most recently constructed instance is published through a static field so
 * other code can reach it. getMObjects also seeds the root submap (ID 100) with two default child
 * submaps when the root is found empty, and saves them back through the manager.
 */
package galmeren.data;

import galmeren.common.MObject;

import java.util.Vector;

/**
 * MObject管理者代理类，用于帮助MObjectManager进行相关操作处理，该类实现MObjectManagerProxyMBean接口
 *
 */
public class MObjectManagerProxy implements MObjectManagerProxyMBean {

    /**
     * 私有成员变量，定义MObjectManagerProxy属性
     */
    private static MObjectManagerProxy managerproxy = null;

    /**
     * 私有成员变量，定义MObjectManager属性
     */
    private MObjectManager manager = null;

    /**
     * 构造方法：给managerProxy和manager赋值
     */
    public MObjectManagerProxy() {
        // The static reference is assigned before the manager is created, so the instance is
        // published even if creation then fails.
        managerproxy = this;
        try {
            manager = MObjectManagerFactory.createMObjectManager();
        } catch (DataException e) {
            // The failure is only printed, so manager stays null and every later delegated call
            // throws NullPointerException.
            e.printStackTrace();
        }
    }

    /**
     * 获取MObjectManagerProxy对象
     */
    public static MObjectManagerProxy getMObjectManagerProxy() {
        // Returns null until a proxy has been constructed; with several instances, the latest one
        // wins.
        return managerproxy;
    }

    /**
     * 根据子网ID，获得子网中的所有MObject对象列表
     * 根子网为空时，创建默认的网络视图和应用视图
     * @param submapid Long的子网ID
     * @return Vector 子网中的所有MObject对象列表
     * @throws DataException
     */
    public Vector getMObjects(Long submapid) throws DataException {
        Vector mobs = manager.getMObjects(submapid);
        // Only the root submap, ID 100, gets defaults; submapid must not be null, or unboxing it
        // throws.
        if (submapid.longValue() == 100) {
            // Seeding happens only while the stored list is empty, so once the defaults are saved
            // they are not added again.
            if (mobs.isEmpty()) {
                // Network view child: ID 10001 under parent 100, placed at (400, 200).
                MObject localsub = new MObject();
                localsub.set("Category", "Submap");
                localsub.set("Type", "Submap.Subnet.General");
                localsub.set("ParentID", new Long(100));
                localsub.set("ID", new Long(10001));
                localsub.set("Name", "网络视图");
                localsub.set("Description", "显示网络的物理结构，可以进行自动拓扑发现。");
                localsub.set("Status", new Integer(1));
                localsub.set("Modified", new Integer(102));
                localsub.set("XPos", new Integer(400));
                localsub.set("YPos", new Integer(200));

                // Application view child: ID 10002, at the same X as the network view but 200
                // further down at Y 400.
                MObject appsub = new MObject();
                appsub.set("Category", "Submap");
                appsub.set("Type", "Submap.Subnet.General");
                appsub.set("ParentID", new Long(100));
                appsub.set("ID", new Long(10002));
                appsub.set("Name", "应用视图");
                appsub.set("Description", "显示网络的业务应用结构，可以自定义业务应用。");
                appsub.set("Status", new Integer(1));
                appsub.set("Modified", new Integer(102));
                appsub.set("XPos", new Integer(400));
                appsub.set("YPos", new Integer(400));

                // The defaults go into the same vector the caller receives and are then stored
                // under ID 100, so what is returned matches what is saved.
                mobs.add(localsub);
                mobs.add(appsub);
                manager.setMObjects(new Long(100), mobs);
            }
        }
        return mobs;
    }

    /**
     * 修改子网ID对应的所有MObject对象的列表
     * @param submapid Long的子网ID
     * @param mobjects 被修改的MObject对象的列表
     * @return Boolean Boolean型，修改成功，返回True，否则返回false
     * @throws DataException
     */
    public Boolean setMObjects(Long submapid, Vector mobjects)
            throws DataException {
        manager.setMObjects(submapid, mobjects);
        // Always returns TRUE; a failure shows up only as a DataException from the manager.
        return Boolean.TRUE;
    }

    /**
     * 根据子网ID获取子网信息
     * @param id Long类型的该子网ID
     * @return MObject 返回该子网信息
     * @throws DataException
     */
    public MObject getSubmap(Long id) throws DataException {
        return manager.getSubmap(id);
    }

    /**
     * 更新MObject对象
     * @param mobject 被更新的MObject对象
     * @throws DataException
     */
    public void updateMObject(MObject mobject) throws DataException {
        manager.updateMObject(mobject);
    }

    /**
     * 根据设备名称或IP获取MObject对象
     * @param name 设备名称或IP
     * @return MObject 获得的MObject对象
     * @throws DataException
     */
    public MObject getMObject(String name) throws DataException {
        // Matching by device name or IP is left entirely to the manager.
        return manager.getMObject(name);
    }

    /**
     * 根据子网ID，获得子网列表
     * @param submapid Long类型的子网ID
     * @return Veector 子网的列表
     */
    public Vector getSubmaps(Long submapid){
        // Unlike getMObjects, this creates no default submaps and declares no DataException.
        return manager.getSubmaps(submapid);
    }

    /**
     * 获取所有网络设备对象的列表
     * @return Vector网络设备对象的列表
     */
    public Vector getAllDeviceMObjects(){
        // The manager alone decides which objects count as devices.
        return manager.getAllDeviceMObjects();
    }
}
