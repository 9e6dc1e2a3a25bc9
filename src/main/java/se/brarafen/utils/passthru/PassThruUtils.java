/*
 * Turns back-end call failures into unchecked PassThruException errors. Both methods log first
 * (error or warn level) and then always throw, so neither returns normally; callers use them as
 * the last statement of a failure path. Each message starts with "Error: " and a category word, so
 * callers can tell a failed call ("BackendSystem") from an unavailable back end
 * ("BackendSystemNotAvailable").
 */
package se.brarafen.utils.passthru;

import org.apache.log4j.Logger;

import se.brarafen.utils.Utils;

public class PassThruUtils {
	private static Logger log = Logger.getLogger(PassThruUtils.class);
	private static final String INIT_ERROR_INFO = "Error: ";
	private static final String ERROR_FROM_BACK_END_SYSTEM = "BackendSystem";
	private static final String ERROR_BACK_END_SYSTEM_NOT_AVALIABLE = "BackendSystemNotAvailable";

	// NOTE! - this one mast be able to handle a null value for request
	public static void handleThrowablesWhenCallingBackendSystem(Throwable thr,
			final String method, boolean logCollDetails, Object request,
			final String backendAddress) {
		// thr must be non-null because its class name is read here. Only the class name and
		// getMessage() text go into the thrown exception, and a null message prints as "null".
		final String thrClassName = thr.getClass().getName();

		log.error("Got " + thrClassName + ": '" + thr
				+ "' when making '" + method + "' call, with parameter '"
				+ Utils.toString(logCollDetails, request)
				+ "\nAddress to back end system: '" + backendAddress + ".");

		throw new PassThruException(INIT_ERROR_INFO + ERROR_FROM_BACK_END_SYSTEM
			    + ": Communicating with back end system on address: '"
                + backendAddress + "'.  The error type: " + thrClassName + " ("
                + thr.getMessage() + ").");
	}
    
    /**
     * The given message is appended after the "Error: BackendSystemNotAvailable: " prefix, logged
     * at warn level, and thrown unchanged.
     */
    public static void informBackendSystemNotAvailable(final String message) {
        final String msg = INIT_ERROR_INFO + ERROR_BACK_END_SYSTEM_NOT_AVALIABLE + ": " + message;
        log.warn(msg);
        throw new PassThruException(msg);        
    }


}
