/*
 * Checked exception by which JmsProducer reports failures, wrapping the underlying JMSException or
 * ServiceLocatorException as its cause.
 */
package se.brarafen.utils.jms;

public class JmsProducerException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	
	public JmsProducerException() {
		
	}
	
	public JmsProducerException(String message, Throwable cause) {
		super(message,cause);
	}

	public JmsProducerException(String message) {
		super(message);
	}
	
	public JmsProducerException(Throwable cause) {
		super(cause);
	}

	
}
