/*
 * Picks the MObjectManager implementation named by the configuration property "mobjectmanager" and
 * loads it by reflection, so the storage back end can change without code changes.
 */
package galmeren.data;

import galmeren.common.MGlobal;

/**
 * MObjectManager的工厂类，用于创建MObjectManager对象，该类不能被实例化。
 *
 */
public abstract class MObjectManagerFactory {

	/**
	 * 根据配置项"mobjectmanager"创建MObjectManager对象，未配置时使用XmlMObjectManager
	 * @return 返回创建的MObjectManager对象
	 * @throws DataException
	 */
	public static MObjectManager createMObjectManager() throws DataException {
		try {
			String classname = MGlobal.getProperty("mobjectmanager");
			// When the property is absent, the XML-based manager is used as the default.
			if (classname == null)
				classname = "galmeren.data.xml.XmlMObjectManager";
			// The named class needs a public no-argument constructor; a class that does not
			// implement MObjectManager fails with a ClassCastException, which is not wrapped.
			MObjectManager manager = (MObjectManager) Class
					.forName(classname).newInstance();
			return manager;
		} catch (ClassNotFoundException e) {
			// Reflection failures become a DataException that keeps only the message and drops the
			// original exception and its stack trace.
			throw new DataException(e.getMessage());
		} catch (InstantiationException e) {
			throw new DataException(e.getMessage());
		} catch (IllegalAccessException e) {
			throw new DataException(e.getMessage());
		}
	}
}
