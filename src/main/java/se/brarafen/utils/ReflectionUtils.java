/*
 * Reflection helpers that walk a target object's class chain upward, stopping before Object. One
 * finds the first field whose value is a WebServiceContext. The others locate a static field by
 * name and add one to, or subtract one from, its long value. incrementStaticField returns the
 * field it changed, and that field can later be passed to decrementStaticField to reverse the
 * change.
 */
package se.brarafen.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.xml.ws.WebServiceContext;

import org.apache.log4j.Logger;

public class ReflectionUtils {
    
    private final static Logger log = Logger.getLogger(ReflectionUtils.class);
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static WebServiceContext findWebServiceContext(Object targetInstance) {
        Class oClass = targetInstance.getClass();
        Field[] fields;
        Field field;
        Object fieldValue;
        WebServiceContext webServiceContext = null;
        do {
            fields = oClass.getDeclaredFields();
            // The loop condition ends the scan as soon as a match has been found.
            for (int index=0; (index < fields.length) && (webServiceContext==null); ++index) {
                field = fields[index];
                try {
                    // setAccessible lets the loop read private and protected fields as well.
                    field.setAccessible(true);
                    fieldValue = field.get(targetInstance);
                    if (fieldValue instanceof WebServiceContext) {
                        webServiceContext = (WebServiceContext) fieldValue;
                    }
                }
                catch(Throwable thr) {
                    log.warn("Failed accessing field: '" + field + "'.", thr); 
                }
            }
            oClass = oClass.getSuperclass();
        } while ((!oClass.equals(Object.class)) && (webServiceContext==null));
        return webServiceContext;
    }
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Field getStaticField(String name, Object targetInstance) {
        Class oClass;
        Field field;
        try {
            oClass = targetInstance.getClass();
            do {
                try {
                    field = oClass.getDeclaredField(name);
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers)) {
                        field = null;
                    }
                }
                catch(Throwable thr) {
                    // getDeclaredField throws NoSuchFieldException when this class does not
                    // declare the name, and that case is treated as not found.
                    field = null; 
                }
                oClass = oClass.getSuperclass();
            } while ((!oClass.equals(Object.class)) && (field==null)); 
            if (field==null) {
                return null;
            }
            else {
                return field;
            }
        }
        catch(Throwable thr) {
            field = null;
        }
        return field;
    }
    /**
     * Finds the static field, then adds one to its value under a lock. It returns the field on
     * success, or null if the field is missing or its value cannot be read or written as a long.
     */
    public static Field incrementStaticField(String name, Object targetInstance) {
        Field field;
        field = getStaticField(name, targetInstance);
        if (field != null) {          
            try {
                // Field is a final class, so field.getClass() is the same Field class object for
                // every field. All increments and decrements made through these methods therefore
                // share one lock, and the read, add and write happen as one step.
                synchronized(field.getClass()) {
                    field.setAccessible(true);
                    long value = field.getLong(null);
                    ++value;
                    field.setLong(null, value);
                }
            }
            catch(Throwable thr) {
                field = null;
            }
        }
        return field;
    }
    /**
     * Subtracts one from a static field's long value, such as the field returned by
     * incrementStaticField. It returns the field, or null if the update fails. A null field also
     * returns null, because the resulting NullPointerException is caught.
     */
    public static Field decrementStaticField(Field field) {
        try {
            synchronized(field.getClass()) {
                field.setAccessible(true);
                long value = field.getLong(null);
                --value;
                field.setLong(null, value);
            } 
        }
        catch(Throwable thr) {
            field = null;
        }
        return field;
    }    
}
