package se.brarafen.utils.jms;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class ServiceLocator {

	/**
	 * Retrieves the given jms connection factory using jndi lookup.
	 * @param jmsConnectionFactoryJndiName jms connection factory name
	 * @return found connection factory
	 * @throws ServiceLocatorException thrown if connection factory could not be found in the jndi registry, or problems with jndi lookup.
	 */
	public static ConnectionFactory getJmsConnectionFactory(String jmsConnectionFactoryJndiName) throws ServiceLocatorException {
		ConnectionFactory jmsConnectionFactory = null;
		try {
			// A new InitialContext is created for every lookup, and closed after it, also when it fails.
			Context context = new InitialContext();
			try {
				jmsConnectionFactory = (ConnectionFactory)context.lookup(jmsConnectionFactoryJndiName);
			} finally {
				context.close();
			}
		} catch ( ClassCastException ccExc ) {
			throw new ServiceLocatorException(ccExc);
		} catch ( NamingException nExc ) {
			throw new ServiceLocatorException(nExc);
		}
		return jmsConnectionFactory;
	}
	
	/**
	 * Retrieves the given jms destination using jndi lookup.
	 * @param destinationName jms destination name
	 * @return found destination
	 * @throws ServiceLocatorException thrown if destination could not be found in the jndi registry, or problems with jndi lookup.
	 */
	public static Destination getJmsDestination(String destinationName) throws ServiceLocatorException {
		Destination destination = null;
		try {
			Context context = new InitialContext();
			// The cast fails for an object that is not a Destination, and that is reported as
			// ServiceLocatorException.
			try {
				destination = (Destination)context.lookup(destinationName);
			} finally {
				context.close();
			}
		} catch ( ClassCastException ccExc ) {
			throw new ServiceLocatorException(ccExc);
		} catch ( NamingException nExc ) {
			throw new ServiceLocatorException(nExc);
		}
		return destination;
	}


}
