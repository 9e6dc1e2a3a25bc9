/*
 * Wraps one MBean, fixed by its object name, and forwards info lookups, attribute reads and
 * writes, and operation calls to a single MBeanServer that all instances share. The first
 * constructor call finds that server through MBeanServerFactory and caches it in a static field,
 * and later instances reuse it. Each forwarding method logs any exception and rethrows it wrapped
 * in an MBeanException.
 */
package se.brarafen.utils.jmx;

import java.util.List;

import javax.management.Attribute;
import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * Utility class to hide the array arguments to the MBeanServer, thus providing a simpler way to
 * invoke these operations or alter attributes.
 */
public class JmxInvokerUtil {
	private static final Logger log = Logger.getLogger(JmxInvokerUtil.class);

	/**
	 * Guards the one-time lookup, so concurrent constructors cannot pick the server twice.
	 */
	private static final Object lock = new Object();
	private static MBeanServer mbeanServer;

	private final ObjectName objectName;

	public JmxInvokerUtil(ObjectName objectName) throws JMException {
		synchronized(lock) {
			if (mbeanServer == null) {
				// A null agent id matches every registered server; the first one in the list is
				// taken.
				List<MBeanServer> mbeanServers = MBeanServerFactory.findMBeanServer(null);
				// When no server exists, the field stays null, so the next construction tries the
				// lookup again.
				if (mbeanServers.isEmpty()) {
					log.error("Unable to find MBeanServer");
					throw new JMException("Unable to find MBeanServer");
				}
				else
					mbeanServer = mbeanServers.get(0);
			}
		}

		this.objectName = objectName;
	}

	public JmxInvokerUtil(String objectName) throws JMException {
		// A malformed name throws MalformedObjectNameException, which is a JMException, so it
		// passes straight to the caller.
		this(new ObjectName(objectName));
	}

	public MBeanInfo getMBeanInfo() throws MBeanException {
		try {
			return mbeanServer.getMBeanInfo(objectName);
		}
		catch (Exception e) {
			log.error("Could not fetch MBean (" + objectName + ") info", e);
			throw new MBeanException(e);
		}
	}

	public void setAttribute(String attribute, Object value) throws MBeanException {
		try {
			mbeanServer.setAttribute(objectName, new Attribute(attribute, value));
		}
		catch (Exception e) {
			log.error("Could not alter MBean (" + objectName + ") attribute", e);
			throw new MBeanException(e);
		}
	}

	public Object getAttribute(String attribute) throws MBeanException {
		try {
			return mbeanServer.getAttribute(objectName, attribute);
		}
		catch (Exception e) {
			log.error("Could not fetch MBean (" + objectName + ") attribute", e);
			throw new MBeanException(e);
		}
	}

	public Object invoke(String operation) throws MBeanException {
		// Null params and signature mean an operation with no arguments.
		return invoke(operation, null, null);
	}

	public Object invoke(String operation, Object[] params, String[] signature) throws MBeanException {
		try {
			// Signature holds the fully qualified parameter class names, matched to params by
			// position.
			return mbeanServer.invoke(objectName, operation, params, signature);
		}
		catch (Exception e) {
			log.error("Could not invoke MBean (" + objectName + ") operation", e);
			throw new MBeanException(e);
		}
	}
}
