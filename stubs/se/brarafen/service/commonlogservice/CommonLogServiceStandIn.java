package se.brarafen.service.commonlogservice;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import se.brarafen.service.commonlogservice.business.CommonLogContainerServiceRemoteI;
import se.brarafen.service.commonlogservice.business.CommonLogResponseTimeServiceRemoteI;
import se.brarafen.service.commonlogservice.util.InstanceInfoValueObject;
import se.brarafen.service.commonlogservice.util.ResponseTimeInfo;
import se.brarafen.service.commonlogservice.util.ResponseTimeValueObject;
import se.brarafen.utils.interceptors.ContainerInterceptor;
import se.brarafen.utils.interceptors.InstanceInfo;

/**
 * Small stand-in for the common log service: it gathers, per class name and in total, the
 * ResponseTimeValueObjects that AccessLogInterceptor puts on its queue, and gives the running bean
 * instance figures of ContainerInterceptor for the class of the given name.
 */
public class CommonLogServiceStandIn implements CommonLogResponseTimeServiceRemoteI, CommonLogContainerServiceRemoteI,
		MessageListener {

	/** The figures of one class, or of all, in milliseconds. */
	private static class Figures {
		private final long timeCreated = System.currentTimeMillis();
		private long nrOfCalls;
		private long sumResponseTimes;
		private long maxResponseTime;
		private Date timeMaxResponseTime;
		private String method;

		synchronized void add(ResponseTimeValueObject value) {
			nrOfCalls++;
			sumResponseTimes += value.getResponseTime();
			if (timeMaxResponseTime == null || value.getResponseTime() > maxResponseTime) {
				maxResponseTime = value.getResponseTime();
				timeMaxResponseTime = Calendar.getInstance().getTime();
				method = value.getMethodName();
			}
		}

		synchronized ResponseTimeInfo toResponseTimeInfo() {
			if (nrOfCalls == 0) {
				return null;
			}
			return new ResponseTimeInfo(nrOfCalls, sumResponseTimes, method, maxResponseTime, timeMaxResponseTime, timeCreated);
		}
	}

	private final Figures total = new Figures();
	private final Map<String, Figures> figuresPerClass = new ConcurrentHashMap<String, Figures>();
	private final Connection connection;

	/** Starts listening on the queue, queue/clsQueue in JBoss. */
	public CommonLogServiceStandIn(ConnectionFactory connectionFactory, Destination queue) throws JMSException {
		connection = connectionFactory.createConnection();
		connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(queue).setMessageListener(this);
		connection.start();
	}

	public void close() throws JMSException {
		connection.close();
	}

	public void onMessage(Message message) {
		try {
			ResponseTimeValueObject value = (ResponseTimeValueObject) ((ObjectMessage) message).getObject();
			total.add(value);
			figuresPerClass.computeIfAbsent(value.getClassName(), name -> new Figures()).add(value);
		} catch (JMSException e) {
			throw new IllegalStateException(e);
		}
	}

	public ResponseTimeInfo getTotalResponseTimeInfo() {
		return total.toResponseTimeInfo();
	}

	public ResponseTimeInfo getResponseTimeInfoForCurrentBeanClass(String className) {
		Figures figures = figuresPerClass.get(className);
		return figures == null ? null : figures.toResponseTimeInfo();
	}

	public Long getTotalNrOfRunningBeanInstances() {
		return ContainerInterceptor.getTotalNrOfRunningBeanInstances();
	}

	public InstanceInfoValueObject getMaxTotalConcurrentNrOfRunningBeanInstances() {
		return valueObject(ContainerInterceptor.getMaxTotalConcurrentNrOfRunningBeanInstances());
	}

	public Long getNrOfRunningBeanInstances(String className) {
		Class<?> beanClass = beanClass(className);
		return beanClass == null ? 0L : ContainerInterceptor.getNrOfRunningBeanInstances(beanClass);
	}

	public InstanceInfoValueObject getMaxConcurrentNrOfRunningBeanInstances(String className) {
		Class<?> beanClass = beanClass(className);
		return beanClass == null ? new InstanceInfoValueObject()
				: valueObject(ContainerInterceptor.getMaxConcurrentNrOfRunningBeanInstances(beanClass));
	}

	private static InstanceInfoValueObject valueObject(InstanceInfo instanceInfo) {
		return new InstanceInfoValueObject(instanceInfo.getNrOfInstances(), instanceInfo.getTime());
	}

	/** The class of a canonical name, member classes included; null when there is none. */
	private static Class<?> beanClass(String canonicalName) {
		String name = canonicalName;
		while (true) {
			try {
				return Class.forName(name);
			} catch (ClassNotFoundException e) {
				int dot = name.lastIndexOf('.');
				if (dot < 0) {
					return null;
				}
				name = name.substring(0, dot) + '$' + name.substring(dot + 1);
			}
		}
	}
}
