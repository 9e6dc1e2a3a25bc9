package se.brarafen.utils;

/**
 * The status of a parameter.
 */
public enum ParameterStatus {

    /**
     * Order matters to any code using ordinal() or compareTo on these values.
     */
    NOT_OK,
    MISSING,
    INFO,
    ADDED

}
