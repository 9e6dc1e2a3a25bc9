package se.brarafen.utils.interceptors;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.apache.log4j.Logger;
import org.hibernate.validator.ClassValidator;
import org.hibernate.validator.InvalidValue;

import se.brarafen.utils.annotations.ValidationBean;
import se.brarafen.utils.interceptors.exception.BeanValidationException;

/**
 * Around-invoke interceptor that validates every parameter's object graph with Hibernate
 * validators and throws BeanValidationException, without calling the target, if any value is
 * invalid.
 */
public class BeanValidationInterceptor {

    /**
     * Hard cap on depth regardless of the requested level, so cyclic object graphs cannot overflow
     * the stack.
     */
    private static final int MAX_NR_OF_RECURSIONS = 10;
    private static final int MIN_NR_OF_RECURSIONS = 1;

    private static Logger log = Logger.getLogger(BeanValidationInterceptor.class);
    /**
     * A static, concurrent cache shared by all instances; concurrent first use of the same class
     * may build its validator twice.
     */
    private static Map<Class<?>, ClassValidator< Object >> validatorMap = new ConcurrentHashMap<Class<?>, ClassValidator<Object>>();

    /**
     * Per-instance state set by validate(); this is why validate() resets it before every
     * traversal.
     */
    private int maxNrOfRecursionLevels;

    /**
     * Method to handle interception.
     * @param context
     * @return
     * @throws Exception
     */
    @AroundInvoke
    public Object intercept(InvocationContext context) throws Exception {
        Object [] parameters = context.getParameters();

         // Collects errors from all parameters so the caller gets every violation at once rather
         // than only the first.
         List<InvalidValue> validationMessageList = new ArrayList<InvalidValue>();

        // Start ceateing the ClassValidator (or get from the hashmap)
        // This is highly dependent on the size of the graph of the object to validate
        // and the number of objects to validate within the graph
        for (int index = 0; index < parameters.length; index++) {
            // Each parameter is explored to a depth of 5, within the allowed range of 1 to 10.
            Object ob = parameters[index];
            //Method to iterate of ob
            validate(ob, validationMessageList, 5);
        }


        if (null != validationMessageList && validationMessageList.size() > 0) {
            BeanValidationException e = new BeanValidationException();
            e.setValidationMessages(validationMessageList);
            throw e;
        } else {
            // Reached only when no parameter produced an invalid value.
            return context.proceed();
        }
    }

    /**
     * Null objects are skipped, so null parameters are never reported as invalid.
     */
    public void validate(Object ob, List<InvalidValue> validationMessageList, int recursionLevels) {
        if (ob == null) {
            //We got nothing to do
            return;
        }
        // Clamped into the range 1 to 10; for example, a request of 0 becomes 1 and 15 becomes 10.
        setRecursionLevels(recursionLevels);
        Class<?> clazz = ob.getClass();
        if (clazz != null) {
            recurseAndValidate(clazz, ob, validationMessageList, MIN_NR_OF_RECURSIONS);
        }
    }
    /**
     * Recurive method for validating properties of an object.
     * @param clazz
     * @param ob
     * @param validationMessageList
     */
    private void recurseAndValidate(Class clazz, Object ob, List<InvalidValue> validationMessageList, int level) {
        // Level 1 is the root; with a limit of 5, objects at depth 6 are not visited and a warning
        // is logged.
        int currentLevel = level;

        //prevent stackoverflow
        if (!(currentLevel <= this.getRecursionLevels() && currentLevel <= MAX_NR_OF_RECURSIONS ))  {
            //max recursion count reached, return
            log.warn("Max number of recursions for bean validation exceeded, stopping validation");
            return;
        } else {
            //prepare for next recursion
            currentLevel++;
        }

        //check if object is a collection, if yes, ...
        if (ob instanceof Collection) {
            // Null elements are skipped, and each element is visited one level deeper.
            Collection< ? extends Object> collection = (Collection< ? >) ob;
            Iterator< ? extends Object> iterator = collection.iterator();
            while (iterator.hasNext()) {
                Object collectionObject = iterator.next();
                if (collectionObject != null) {
                    Class collectionClazz = collectionObject.getClass();
                    if (collectionClazz != null) {
                        recurseAndValidate(collectionObject.getClass(),
                                collectionObject, validationMessageList, currentLevel);
                    }
                }
            }
            //check if object is a map, if yes, ...
        } else if (ob instanceof Map) {
            Map< ? extends Object, ? extends Object> map = (Map< ? extends Object, ? extends Object>) ob;
            // Only map values are validated; keys are not visited.
            Collection< ? extends Object> collection = map.values();
            Class mapClazz = collection.getClass();
            recurseAndValidate(mapClazz, collection, validationMessageList, currentLevel);
            //check if object is an array, if yes, ...
        } else if (ob != null && ob.getClass() != null && ob.getClass().isArray()) {
            int arrLength = Array.getLength(ob);
            for (int arrayIndex = 0; arrayIndex < arrLength; arrayIndex++) {
                Object value = Array.get(ob, arrayIndex);
                if (value != null) {
                    Class arrayValueClass = value.getClass();
                    if (arrayValueClass != null) {
                        recurseAndValidate(arrayValueClass, value, validationMessageList, currentLevel);
                    }
                }
            }
        } else {
            //it's not a collection, not a map and not an array, so it's an standard bean...
            //validate it
            InvalidValue[] validationMessages = null;
            if (ob != null) {
                Class<?> objectClass = ob.getClass();
                validationMessages = validateObject(ob, objectClass);
            }
            if (validationMessages != null && validationMessages.length > 0) {
                addValidationMessagesToList(validationMessages, validationMessageList);
            }
        }
        //iterate over it's fields
        if (clazz != null) {
            // Runs for collections, maps and arrays too, so their getters are inspected as well as
            // their elements.
            Field[] fields = clazz.getDeclaredFields();
            Method[] methods = clazz.getMethods();
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                //get the value of that field, use the getXxx methods
                try {
                    Object anObject = null;
                    for (int j = 0; j < methods.length; j++) {
                        Method method = methods[j];
                        if (method != null) {
                            String methodName = method.getName();
                            // Fields are paired with public getters case-insensitively by "get"
                            // plus the field name; fields without a matching getter, and boolean
                            // "is" getters, are not traversed.
                            if (methodName.equalsIgnoreCase("get" + field.getName())) {
                                //we got a hit, invoke this method to get the value of the field
                                anObject = method.invoke(ob, null);
                                // Stops at the first getter whose name matches.
                                break;
                            }
                        }
                    }
                    if (anObject != null) {
                        recurseAndValidate(anObject.getClass(), anObject, validationMessageList, currentLevel);
                    }
                } catch (IllegalArgumentException e) {
                    // A failing getter only skips that field; validation of the remaining fields
                    // continues.
                    log.warn("Got exception when validating: ", e);
                } catch (IllegalAccessException e) {
                    log.warn("Got exception when validating: ", e);
                } catch (InvocationTargetException e) {
                    log.warn("Got exception when validating: ", e);
                }
            }
        }
    }

    private void addValidationMessagesToList(
            InvalidValue[] validationMessages, List<InvalidValue> validationMessageList) {
        for (InvalidValue invalidValue : validationMessages) {
            validationMessageList.add(invalidValue);
        }
    }

    /**
     * Method for invoking Hibernate validation
     * @param ob
     * @param clazz
     * @return the invalid values, or null if the class is not a validation bean
     */
    @SuppressWarnings("unchecked")
    private InvalidValue[] validateObject(Object ob, Class clazz) {
         //Create a correct classValidator

        // Only classes annotated as ValidationBean are validated; the developer
        // identifies whether a class is a validation bean or not.
        if (clazz != null) {
            // Classes without the ValidationBean annotation are traversed but not validated
            // themselves.
            if (clazz.isAnnotationPresent(ValidationBean.class)) {
                ClassValidator<Object> validator = validatorMap.get(clazz);
                if (validator == null) {
                    validator = new ClassValidator(clazz);
                    validatorMap.put(clazz, validator);
                }
                return validator.getInvalidValues(ob);
            }
        }
        // A null result means the object was not checked, not that it was valid.
        return null;
    }

    private int getRecursionLevels() {
        return this.maxNrOfRecursionLevels;
    }

    /**
     * @param recursionLevels the max recursion depth, kept within the allowed bounds
     */
    private void setRecursionLevels(int recursionLevels) {
        // Values above 10 become 10, and values below 1 become 1.
        if (recursionLevels > MAX_NR_OF_RECURSIONS) {
            this.maxNrOfRecursionLevels = MAX_NR_OF_RECURSIONS;
        } else {
            if (recursionLevels < MIN_NR_OF_RECURSIONS) {
                this.maxNrOfRecursionLevels = MIN_NR_OF_RECURSIONS;
            } else {
                this.maxNrOfRecursionLevels = recursionLevels;
            }
        }

    }

}
