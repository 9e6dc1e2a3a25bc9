/*
 * Lets tests play the EJB container. call runs a bean method by name behind a chain of interceptor
 * objects, and inject fills annotated fields by type. One instance serves a whole call, and its
 * iterator is the chain's position: each proceed from an interceptor moves one step inward, and
 * the last proceed calls the bean. Parameters and context data live on that instance, so every
 * interceptor in the call sees the others' changes.
 */
package se.brarafen.utils.interceptors;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

/**
 * The EJB container's part: a bean call through interceptors, each called at its @AroundInvoke
 * method, and the injection of @Resource and @EJB fields.
 */
public class TestInvocation implements InvocationContext {
    /**
     * Consumed as the chain runs; an iterator is one-pass, so an instance cannot be replayed once
     * proceed has reached the bean.
     */
    private final Iterator<Object> interceptors;
    private final Object target;
    private final Method method;
    private Object[] parameters;
    /**
     * Fresh for each call, so nothing carries over between calls.
     */
    private final Map<String, Object> contextData = new HashMap<String, Object>();

    private TestInvocation(Object target, String methodName, Object[] parameters, Object... interceptors) {
        this.target = target;
        this.parameters = parameters;
        this.interceptors = Arrays.asList(interceptors).iterator();
        Method found = null;
        // Matches on name only. Of several overloads, the last one getMethods returns is kept,
        // whatever its parameters, and with no match method stays null. getMethods lists only
        // public methods, inherited ones included.
        for (Method candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(methodName)) {
                found = candidate;
            }
        }
        method = found;
    }

    /** Calls the bean's method of that name through the interceptors, the first outermost. */
    public static Object call(Object target, String methodName, Object[] parameters, Object... interceptors) throws Exception {
        return new TestInvocation(target, methodName, parameters, interceptors).proceed();
    }

    /** Sets each @Resource or @EJB field, of the instance's class and superclasses, that takes one of the resources. */
    public static <T> T inject(T instance, Object... resources) throws IllegalAccessException {
        // Walks up to Object so that annotated fields declared in superclasses, which
        // getDeclaredFields of the subclass does not list, are set too.
        for (Class<?> type = instance.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(Resource.class) || field.isAnnotationPresent(EJB.class)) {
                    // Every matching resource is assigned in turn, so when two resources fit one
                    // field the later argument wins; a field with no match keeps its value.
                    for (Object resource : resources) {
                        if (field.getType().isInstance(resource)) {
                            // Needed for private and package-private fields.
                            field.setAccessible(true);
                            field.set(instance, resource);
                        }
                    }
                }
            }
        }
        return instance;
    }

    public Object proceed() throws Exception {
        try {
            // Example: with interceptors a and b, the first proceed runs a's @AroundInvoke. When a
            // calls proceed on this context, b's runs, and b's proceed finds the iterator empty
            // and invokes the bean.
            if (interceptors.hasNext()) {
                Object interceptor = interceptors.next();
                // Only public methods are searched, and the first one found annotated
                // @AroundInvoke is taken.
                for (Method around : interceptor.getClass().getMethods()) {
                    if (around.isAnnotationPresent(AroundInvoke.class)) {
                        return around.invoke(interceptor, this);
                    }
                }
                throw new IllegalArgumentException(interceptor + " has no @AroundInvoke method");
            }
            // Uses the current parameters, so an interceptor that calls setParameters before
            // proceeding changes what the bean receives.
            return method.invoke(target, parameters);
        } catch (InvocationTargetException e) {
            // Strips the reflection wrapper from both bean and interceptor methods, so callers and
            // outer interceptors catch the exception that was actually thrown.
            throw (Exception) e.getCause();
        }
    }

    public Object getTarget() {
        return target;
    }

    public Method getMethod() {
        return method;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public void setParameters(Object[] parameters) {
        this.parameters = parameters;
    }

    public Map<String, Object> getContextData() {
        return contextData;
    }

    public Object getTimer() {
        return null;
    }

    public Constructor<?> getConstructor() {
        return null;
    }
}
