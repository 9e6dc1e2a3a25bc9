package se.brarafen.utils.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Describes that a class only has the responsibility of being a bean used in validation.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidationBean {

}
