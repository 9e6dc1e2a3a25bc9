/*
 * Static helpers that each send one JMS text or object message. The overloads taking JNDI names
 * resolve the connection factory and destination through ServiceLocator, then delegate to the
 * overloads taking instances. Those open a connection, session and producer, copy the caller's
 * properties onto the message, send it, and close everything in the finally block. Lookup failures
 * and JMSExceptions reach the caller only as JmsProducerException. Object messages are sent
 * PERSISTENT unless a delivery mode is passed; text messages keep the producer's default mode.
 */
package se.brarafen.utils.jms;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * Helper class for creating Jms Producers and sending messages.
 * 
 */
public class JmsProducer {

	// make class not creatable.
	private JmsProducer() {
		
	}
	
	/**
	 * Sends with no message properties, so addProperties gets null and sets none.
	 */
	public static void sendTextMessage(String textMessage, String connectionFactoryJndiName, String destinationJndiName) throws JmsProducerException {
		sendTextMessage(textMessage, connectionFactoryJndiName, destinationJndiName, null);
	}
	
	public static void sendTextMessage(String textMessage, String connectionFactoryJndiName, String destinationJndiName,
			Map<String,Object> properties) throws JmsProducerException {
		// Both JNDI lookups happen on every call; nothing is cached between sends.
		try {
			ConnectionFactory connectionFactory = ServiceLocator.getJmsConnectionFactory(connectionFactoryJndiName);
			Destination destination = ServiceLocator.getJmsDestination(destinationJndiName);
			sendTextMessage(textMessage, connectionFactory, destination, properties);
		} catch ( ServiceLocatorException slExc ) {
			// A ServiceLocatorException is kept as the cause, so the failed lookup name and reason
			// stay in the stack trace.
			throw new JmsProducerException(slExc);
		}
	}
	
	
	public static void sendTextMessage(String textMessage, ConnectionFactory connectionFactory, Destination destination,
			Map<String,Object> properties) throws JmsProducerException {
		// Kept null until created, so the finally block closes only what was actually opened
		// before a failure.
		Connection connection = null;
		Session session = null;
		MessageProducer messageProducer = null;
		try {
			// A new connection is opened and closed for each message sent.
			connection = connectionFactory.createConnection();
			// The session is not transacted, so the send takes effect without a commit and
			// acknowledgement is automatic.
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			messageProducer = session.createProducer(destination);
			TextMessage message = session.createTextMessage(textMessage);
			addProperties(message, properties);
			messageProducer.send(message);
		} catch ( JMSException je ) {
			throw new JmsProducerException(je);
		} finally {
			// Runs after success and after a JMSException alike; a failure while closing never
			// replaces the exception already being thrown.
			close(messageProducer,session,connection);
		}
	}
	

	
	/**
	 * close JMS resources.
	 * @param messageProducer
	 * @param session
	 * @param connection
	 */
	private static void close(MessageProducer messageProducer, Session session, Connection connection ) {
		// Each resource is closed in its own try, so a failure closing the producer still lets the
		// session and connection be closed; any Throwable is swallowed.
		try {
			if ( messageProducer != null ) {
				messageProducer.close();
			}
		} catch ( Throwable thr ) {
			
		}
		try {
			if ( session != null ) {
				session.close();
			}
		} catch ( Throwable thr ) {
			
		}
		try {
			if ( connection != null ) {
				connection.close();
			}
		} catch ( Throwable thr ) {
			
		}
	}
	
	
	/**
	 * Copies each map entry onto the message using the typed setter that matches the value's
	 * runtime class; a null map sets nothing.
	 */
	private static void addProperties(Message message, Map<String,Object> properties) throws JMSException {
		
		if ( properties != null ) {
			Iterator<Map.Entry<String,Object>> it = properties.entrySet().iterator();
			while ( it.hasNext() ) {
				Map.Entry<String,Object> entry = it.next();
				String key = entry.getKey();
				Object value = entry.getValue();
				
				// For example, an entry "count" with value Integer 5 goes to setIntProperty, while
				// a value of any other class falls through to setObjectProperty.
				if ( value instanceof String ) {
					message.setStringProperty(key,(String)value);
				} else if ( value instanceof Long ) {
					message.setLongProperty(key,(Long)value);
				} else if ( value instanceof Integer ) {
					message.setIntProperty(key,(Integer)value);
				} else if ( value instanceof Double ) {
					message.setDoubleProperty(key,(Double)value);
				} else if ( value instanceof Float ) {
					message.setFloatProperty(key,(Float)value);
				} else if ( value instanceof Boolean ) {
					message.setBooleanProperty(key,(Boolean)value);
				} else if ( value instanceof Byte ) {
					message.setByteProperty(key,(Byte)value);
				} else if ( value instanceof Short ) {
					message.setShortProperty(key,(Short)value);
				} else {
					// A null value fails every instanceof test and so also ends up here.
					message.setObjectProperty(key, value);
				}
					
			}
		}
		
		
	}
	
	
	public static void sendMessage(Serializable payload, String connectionFactoryJndiName, String destinationJndiName) throws JmsProducerException {
		sendMessage(payload, connectionFactoryJndiName, destinationJndiName, null);
	}
	
	public static void sendMessage(Serializable payload, String connectionFactoryJndiName, String destinationJndiName,
			Map<String,Object> properties) throws JmsProducerException {
		// PERSISTENT is the default delivery mode when the caller does not choose one.
		sendMessage(payload, connectionFactoryJndiName, destinationJndiName, properties, DeliveryMode.PERSISTENT);
	}
	
	
	/**
	 * Sends an object message
	 * @param payload the object
	 * @param connectionFactoryJndiName connectionfactory name
	 * @param destinationJndiName destination name.
	 * @param properties properties to set on the message.
	 * @throws JmsProducerException
	 */
	public static void sendMessage(Serializable payload, String connectionFactoryJndiName, String destinationJndiName,
			Map<String,Object> properties, int deliveryMode) throws JmsProducerException {
		try {
			ConnectionFactory connectionFactory = ServiceLocator.getJmsConnectionFactory(connectionFactoryJndiName);
			Destination destination = ServiceLocator.getJmsDestination(destinationJndiName);
			// Lookup failures are wrapped here; JMS failures are already wrapped by the overload
			// called.
			sendMessage(payload, connectionFactory, destination, properties, deliveryMode);
		} catch ( ServiceLocatorException slExc ) {
			throw new JmsProducerException(slExc);
		}
	}
	
	
	/**
	 * Sends an object message
	 * @param payload the object
	 * @param connectionFactory jms connection factory instance
	 * @param destination jms destination instance
	 * @param properties properties to set on the message.
	 * @throws JmsProducerException
	 */
	public static void sendMessage(Serializable payload, ConnectionFactory connectionFactory, Destination destination,
			Map<String,Object> properties) throws JmsProducerException {
		// Same default as the name-based overloads: PERSISTENT delivery.
		sendMessage(payload, connectionFactory, destination, properties, DeliveryMode.PERSISTENT);
	}
	
	
	/**
	 * Sends an object message
	 * @param payload the object
	 * @param connectionFactory jms connection factory instance
	 * @param destination jms destination instance
	 * @param properties properties to set on the message.
	 * @throws JmsProducerException
	 */
	public static void sendMessage(Serializable payload, ConnectionFactory connectionFactory, Destination destination,
			Map<String,Object> properties, int deliveryMode) throws JmsProducerException {
		Connection connection = null;
		Session session = null;
		MessageProducer messageProducer = null;
		try {
			connection = connectionFactory.createConnection();
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			messageProducer = session.createProducer(destination);
			// Delivery mode is set on the producer, so it applies to this send only, as the
			// producer is discarded afterwards.
			ObjectMessage message = session.createObjectMessage(payload);
			
			// Set up a delivery mode given by the caller, persistent unless specified otherwise.
			messageProducer.setDeliveryMode(deliveryMode);

			addProperties(message, properties);
			messageProducer.send(message);
			messageProducer.close();
			session.close();
			connection.close();
		} catch ( JMSException je ) {
			throw new JmsProducerException(je);
		} finally {
			close(messageProducer,session,connection);
		}
	}
	
	
}
