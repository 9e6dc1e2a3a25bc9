package se.brarafen.utils.passthru;

import java.io.Serializable;

/**
 * Exception class used in pass thru services when there was no interest to wrap
 * an error coming from a back end system (e.g. External systems);
 */
public class PassThruException extends RuntimeException implements
		Serializable {

	/**
	 * Carries no message and no cause; callers that need the back end error text use the other
	 * constructors.
	 */
	public PassThruException() {

	}

	public PassThruException(String message) {
		super(message);
	}

	public PassThruException(String message, Throwable cause) {
		super(message, cause);
	}

}
