/*
 * An unchecked exception that carries an optional message and cause, with four constructors that
 * pass their arguments straight to RuntimeException.
 */
package se.brarafen.exceptions;

import java.io.Serializable;

public class BusyException extends RuntimeException implements Serializable {

    public BusyException() {
        super();
    }

    public BusyException(String message, Throwable cause) {
        super(message, cause);
    }

    public BusyException(String message) {
        super(message);
    }

    public BusyException(Throwable cause) {
        super(cause);
    }

}
