/*
 * Implements the MComContainer operations by forwarding every call, with the same arguments and
 * exceptions, to one MBeanServer created in the constructor. The container adds no state, locking
 * or checks of its own. Registration, lookup, attribute access, notifications and class loading
 * therefore behave as the standard JMX MBeanServer defines them. Callers who need something
 * outside the interface can take the server itself from getMBeanServer.
 */
package galmeren.container;

import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.loading.ClassLoaderRepository;

/**
 * JMX容器，所有MBeanServer操作交给由MBeanServerFactory创建的MBeanServer处理
 *
 */
public class JmxMComContainer implements MComContainer {

	/**
	 * 容器持有的MBeanServer
	 */
	private MBeanServer mbeanserver = null;

	/**
	 * 构造方法
	 * @param name 容器的缺省域名
	 */
	public JmxMComContainer(String name) {
		// MBeanServerFactory keeps a reference to the server it creates, so it can later be found
		// through findMBeanServer. The name becomes the server's default domain.
		mbeanserver = MBeanServerFactory.createMBeanServer(name);
	}

	/**
	 * Returns the live server, so anything registered through it is also visible through this
	 * container.
	 */
	public MBeanServer getMBeanServer() {
		return mbeanserver;
	}

	public ObjectInstance createMBean(String className, ObjectName name)
			throws ReflectionException, InstanceAlreadyExistsException,
			MBeanRegistrationException, MBeanException,
			NotCompliantMBeanException {
		// Loads the class through the server's class loader repository, instantiates it with its
		// public no-argument constructor and registers it under the given name.
		return mbeanserver.createMBean(className, name);
	}

	public ObjectInstance createMBean(String className, ObjectName name,
			ObjectName loaderName) throws ReflectionException,
			InstanceAlreadyExistsException, MBeanRegistrationException,
			MBeanException, NotCompliantMBeanException,
			InstanceNotFoundException {
		// Loads the class with the loader registered as loaderName instead; a null loaderName
		// means the loader that loaded the MBean server.
		return mbeanserver.createMBean(className, name, loaderName);
	}

	public ObjectInstance createMBean(String className, ObjectName name,
			Object[] params, String[] signature) throws ReflectionException,
			InstanceAlreadyExistsException, MBeanRegistrationException,
			MBeanException, NotCompliantMBeanException {
		// params and signature must match in length and order; signature holds the fully qualified
		// type names that select the constructor.
		return mbeanserver.createMBean(className, name, params, signature);
	}

	public ObjectInstance createMBean(String className, ObjectName name,
			ObjectName loaderName, Object[] params, String[] signature)
			throws ReflectionException, InstanceAlreadyExistsException,
			MBeanRegistrationException, MBeanException,
			NotCompliantMBeanException, InstanceNotFoundException {
		return mbeanserver.createMBean(className, name, loaderName, params,
				signature);
	}

	public ObjectInstance registerMBean(Object object, ObjectName name)
			throws InstanceAlreadyExistsException, MBeanRegistrationException,
			NotCompliantMBeanException {
		// Registers an existing object; an MBean implementing MBeanRegistration may supply its own
		// name in preRegister when name is null.
		return mbeanserver.registerMBean(object, name);
	}

	public void unregisterMBean(ObjectName name)
			throws InstanceNotFoundException, MBeanRegistrationException {
		mbeanserver.unregisterMBean(name);
	}

	public ObjectInstance getObjectInstance(ObjectName name)
			throws InstanceNotFoundException {
		return mbeanserver.getObjectInstance(name);
	}

	public Set queryMBeans(ObjectName name, QueryExp query) {
		// A null name and a null query match every MBean; a pattern name such as domain:* narrows
		// the set before the query is applied.
		return mbeanserver.queryMBeans(name, query);
	}

	public Set queryNames(ObjectName name, QueryExp query) {
		return mbeanserver.queryNames(name, query);
	}

	public boolean isRegistered(ObjectName name) {
		return mbeanserver.isRegistered(name);
	}

	public Integer getMBeanCount() {
		// The count includes MBeans the server registers itself, such as its delegate.
		return mbeanserver.getMBeanCount();
	}

	public Object getAttribute(ObjectName name, String attribute)
			throws MBeanException, AttributeNotFoundException,
			InstanceNotFoundException, ReflectionException {
		return mbeanserver.getAttribute(name, attribute);
	}

	public AttributeList getAttributes(ObjectName name, String[] attributes)
			throws InstanceNotFoundException, ReflectionException {
		// Attributes that cannot be read are left out of the returned list rather than raising an
		// exception, so compare its size with the request.
		return mbeanserver.getAttributes(name, attributes);
	}

	public void setAttribute(ObjectName name, Attribute attribute)
			throws InstanceNotFoundException, AttributeNotFoundException,
			InvalidAttributeValueException, MBeanException,
			ReflectionException {
		mbeanserver.setAttribute(name, attribute);
	}

	public AttributeList setAttributes(ObjectName name,
			AttributeList attributes) throws InstanceNotFoundException,
			ReflectionException {
		// The returned list holds only the attributes actually set, with their new values.
		return mbeanserver.setAttributes(name, attributes);
	}

	public Object invoke(ObjectName name, String operationName,
			Object[] params, String[] signature)
			throws InstanceNotFoundException, MBeanException,
			ReflectionException {
		// signature names the parameter types and must match params element by element.
		return mbeanserver.invoke(name, operationName, params, signature);
	}

	public String getDefaultDomain() {
		return mbeanserver.getDefaultDomain();
	}

	public String[] getDomains() {
		return mbeanserver.getDomains();
	}

	public void addNotificationListener(ObjectName name,
			NotificationListener listener, NotificationFilter filter,
			Object handback) throws InstanceNotFoundException {
		// The listener receives notifications emitted by the named MBean, and handback is passed
		// back unchanged with each one.
		mbeanserver.addNotificationListener(name, listener, filter, handback);
	}

	public void addNotificationListener(ObjectName name, ObjectName listener,
			NotificationFilter filter, Object handback)
			throws InstanceNotFoundException {
		// Here the listener is another registered MBean, identified by name.
		mbeanserver.addNotificationListener(name, listener, filter, handback);
	}

	public void removeNotificationListener(ObjectName name,
			ObjectName listener) throws InstanceNotFoundException,
			ListenerNotFoundException {
		// Removes every registration of this listener on the MBean, whatever filter and handback
		// were used.
		mbeanserver.removeNotificationListener(name, listener);
	}

	public void removeNotificationListener(ObjectName name,
			ObjectName listener, NotificationFilter filter, Object handback)
			throws InstanceNotFoundException, ListenerNotFoundException {
		// Removes only the registration made with exactly this filter and handback.
		mbeanserver.removeNotificationListener(name, listener, filter,
				handback);
	}

	public void removeNotificationListener(ObjectName name,
			NotificationListener listener) throws InstanceNotFoundException,
			ListenerNotFoundException {
		mbeanserver.removeNotificationListener(name, listener);
	}

	public void removeNotificationListener(ObjectName name,
			NotificationListener listener, NotificationFilter filter,
			Object handback) throws InstanceNotFoundException,
			ListenerNotFoundException {
		mbeanserver.removeNotificationListener(name, listener, filter,
				handback);
	}

	public MBeanInfo getMBeanInfo(ObjectName name)
			throws InstanceNotFoundException, IntrospectionException,
			ReflectionException {
		return mbeanserver.getMBeanInfo(name);
	}

	public boolean isInstanceOf(ObjectName name, String className)
			throws InstanceNotFoundException {
		return mbeanserver.isInstanceOf(name, className);
	}

	public Object instantiate(String className) throws ReflectionException,
			MBeanException {
		// Creates the object through the class loader repository without registering it, so the
		// container cannot reach it until it is passed to registerMBean.
		return mbeanserver.instantiate(className);
	}

	public Object instantiate(String className, ObjectName loaderName)
			throws ReflectionException, MBeanException,
			InstanceNotFoundException {
		return mbeanserver.instantiate(className, loaderName);
	}

	public Object instantiate(String className, Object[] params,
			String[] signature) throws ReflectionException, MBeanException {
		return mbeanserver.instantiate(className, params, signature);
	}

	public Object instantiate(String className, ObjectName loaderName,
			Object[] params, String[] signature) throws ReflectionException,
			MBeanException, InstanceNotFoundException {
		return mbeanserver.instantiate(className, loaderName, params,
				signature);
	}

	public ClassLoader getClassLoaderFor(ObjectName mbeanName)
			throws InstanceNotFoundException {
		// Returns the class loader that loaded the named MBean's class.
		return mbeanserver.getClassLoaderFor(mbeanName);
	}

	public ClassLoader getClassLoader(ObjectName loaderName)
			throws InstanceNotFoundException {
		// Looks up a registered MBean that is itself a ClassLoader.
		return mbeanserver.getClassLoader(loaderName);
	}

	public ClassLoaderRepository getClassLoaderRepository() {
		// The repository is the ordered list of loaders the server searches when no loader name is
		// given.
		return mbeanserver.getClassLoaderRepository();
	}
}
