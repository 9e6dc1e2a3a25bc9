package se.brarafen.utils.jms;

/**
 * Wraps JNDI lookup failures from ServiceLocator.
 */
public class ServiceLocatorException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a cause is taken, so the message is the cause's toString.
	 */
	public ServiceLocatorException(Throwable cause) {
		super(cause);
	}

}
