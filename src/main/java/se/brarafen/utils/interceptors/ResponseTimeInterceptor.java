package se.brarafen.utils.interceptors;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.apache.log4j.Logger;

public class ResponseTimeInterceptor {

    private static final Logger log = Logger.getLogger(ResponseTimeInterceptor.class);

    // simple object that retrieves statistics about the number of calls and maximum response time for all intercepted methods.
    private static final ResponseTimeInfo responseTimeInfo = new ResponseTimeInfo();
    /**
     * One statistics object per target class, created on first call to that class.
     */
    private static final ConcurrentHashMap<Class<?>, ResponseTimeInfo> concurrentMapResponseTimeInfo = new ConcurrentHashMap<Class<?>, ResponseTimeInfo>();


    @AroundInvoke
    public Object intercept(InvocationContext ctx) throws Exception {
        Object target = ctx.getTarget();
        Class<?> targetClass = target.getClass();
        Object contextReplyObject = null;

        // time before some business call is made
        long startTime = System.currentTimeMillis();

        // The timing runs in finally, so calls that throw are counted too.
        try {

            // the business call
            contextReplyObject = ctx.proceed();

            return contextReplyObject;

        } finally {

            // time after some business call is made.
            long endTime = System.currentTimeMillis();
            // Wall clock difference in milliseconds; it can be off or negative if the system clock
            // is changed during the call.
            long currentResponseTime = endTime - startTime;

            // The global totals are updated first, and the Date they return is reused for the per
            // class record.
            Date dateForMaxResponseTime = responseTimeInfo.addResponseTime(currentResponseTime, ctx.getMethod());

            // putIfAbsent keeps only the first instance if two threads race; the get below then
            // always finds that shared instance.
            if (!concurrentMapResponseTimeInfo.containsKey(targetClass)) {
                concurrentMapResponseTimeInfo.putIfAbsent(targetClass, new ResponseTimeInfo());
            }
            concurrentMapResponseTimeInfo.get(targetClass).addResponseTime(currentResponseTime, dateForMaxResponseTime, ctx.getMethod());

        }
    }


    /**
     * 
     * @return The total response time info of all method invocations
     */
    public static ResponseTimeInfo getTotalResponseTimeInfo() {
        // Cloning under the same lock that addResponseTime uses gives a snapshot that is not in
        // the middle of an update.
        synchronized (responseTimeInfo) {
            try {
                // we don't want a caller to update this object concurrently with the current class.
                return (ResponseTimeInfo)responseTimeInfo.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }

    /**
     * retrieve a reference to the current response time info for a certain bean class. Don't change values!
     * If a client wants to make changes he/she should clone the object below so that it don't affect the current
     * running system.
     * @param targetClass
     * @return
     */
    public static ResponseTimeInfo getResponseTimeInfoForCurrentBeanClass(Class<?> targetClass) {
        // Returns the live shared instance, or null if no call to that class has been intercepted
        // yet.
        return concurrentMapResponseTimeInfo.get(targetClass);
    }
}
