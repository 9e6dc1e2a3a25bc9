/*
 * Counts, per JVM, how many intercepted bean calls are running in total and per target class, and
 * keeps the peak of each together with the time it was reached. It logs those counts along with
 * the EJB pool's current size, available count and maximum, read from the JBoss container. When
 * four or fewer pool instances are available, the call is refused with a BusyException instead of
 * reaching the target. Counters are raised before the pool check and lowered in a finally block
 * after the call, so they stay balanced whether the target returns, throws or is skipped. The
 * static getters expose the counters and copies of the peaks.
 */
package se.brarafen.utils.interceptors;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.apache.log4j.Logger;
import org.jboss.ejb3.BaseSessionContext;
import org.jboss.ejb3.Container;
import org.jboss.ejb3.Pool;

import se.brarafen.exceptions.BusyException;

/**
 * This interceptor uses internal data from JBoss and fetches pool statistics
 * from JBoss application pool.
 *
 *
 */
public class ContainerInterceptor {
    private final static Logger log = Logger.getLogger(ContainerInterceptor.class);

    //Guards the reading of the pool statistics.
    private static Object semContainer = new Object();
    /**
     * Compared with the pool's available count: at 4 or fewer free instances the call is rejected,
     * while at 5 it proceeds.
     */
    private static final int NR_OF_AVAILABLE_BEANS_WARN_LEVEL = 4;


    /**
     * Injected by the container; intercept casts it to the JBoss BaseSessionContext to reach the
     * bean pool.
     */
    @Resource
    private SessionContext sessionContext;

    /**
     * Static state shared by every interceptor instance in the JVM. The total and its peak are
     * guarded by locking the peak object itself.
     */
    private static long totalNrOfRunningBeanInstances = 0;
    private static InstanceInfo instanceInfoMaxTotalConcurrentNrOfRunningBeanInstances = new InstanceInfo();
    /**
     * Both per-class maps, including the peak map, are guarded by locking
     * mapNrOfRunningBeanInstances.
     */
    private static Map<Class<?>, Long> mapNrOfRunningBeanInstances = new HashMap<Class<?>, Long>();
    private static Map<Class<?>, InstanceInfo> mapMaxConcurrentNrOfRunningBeanInstances = new HashMap<Class<?>, InstanceInfo>();




    /**
     * Method to handle interception.
     * @param ctx
     * @return
     * @throws Exception
     */
    @AroundInvoke
    public Object intercept(InvocationContext ctx) throws Exception {


        // Fetch classname from context.
        Object target = ctx.getTarget();

        Class<?> targetClass = target.getClass();


        long nrOfRunningBeanInstancesForThisWsClass = 0;

    	long totNrOfRunningBeanInstances = 0;
        try {
        	Date date_now = null;
        	// The increment and the peak check happen under one lock so that no concurrent value
        	// escapes the peak. The count is also copied into a local so it can be logged outside
        	// the lock.
        	synchronized (instanceInfoMaxTotalConcurrentNrOfRunningBeanInstances) {
                totalNrOfRunningBeanInstances++;
                // Example: with a recorded peak of 2, a third concurrent call raises the total to
                // 3, so the peak becomes 3, stamped with the current time.
                if (totalNrOfRunningBeanInstances > instanceInfoMaxTotalConcurrentNrOfRunningBeanInstances.getNrOfInstances()) {
                    instanceInfoMaxTotalConcurrentNrOfRunningBeanInstances.setNrOfInstances(totalNrOfRunningBeanInstances);
                    if (date_now == null) {
                    	date_now = Calendar.getInstance().getTime();
                    }
                    instanceInfoMaxTotalConcurrentNrOfRunningBeanInstances.setTime(date_now);
                }

                totNrOfRunningBeanInstances = totalNrOfRunningBeanInstances;
			}

            synchronized (mapNrOfRunningBeanInstances) {
                Long nrOfRunningBeanInstances = mapNrOfRunningBeanInstances.get(targetClass);

                // The first call for a class starts its count at 1. The Long is unboxed,
                // incremented and reboxed, so the new object must be put back into the map.
                if (nrOfRunningBeanInstances == null) {
                    nrOfRunningBeanInstances = new Long(1);
                } else {
                    nrOfRunningBeanInstances++;
                }

                mapNrOfRunningBeanInstances.put(targetClass, nrOfRunningBeanInstances);

                nrOfRunningBeanInstancesForThisWsClass = nrOfRunningBeanInstances;

                InstanceInfo instanceInfoMaxNrOfRunningBeanInstances = mapMaxConcurrentNrOfRunningBeanInstances.get(targetClass);
                boolean doPut = false;
                // A new InstanceInfo starts at 0, so the first call always beats it and doPut
                // stores it; later peaks update the stored object in place.
                if (instanceInfoMaxNrOfRunningBeanInstances == null) {
                    doPut = true;
                    instanceInfoMaxNrOfRunningBeanInstances = new InstanceInfo();
                }
                long maxNrOfRunningBeanInstances = instanceInfoMaxNrOfRunningBeanInstances.getNrOfInstances();
                if (nrOfRunningBeanInstances > maxNrOfRunningBeanInstances) {
                    instanceInfoMaxNrOfRunningBeanInstances.setNrOfInstances(nrOfRunningBeanInstances);
                    if (date_now == null) {
                    	date_now = Calendar.getInstance().getTime();
                    }
                    instanceInfoMaxNrOfRunningBeanInstances.setTime(date_now);
                    if (doPut) {
                        mapMaxConcurrentNrOfRunningBeanInstances.put(targetClass, instanceInfoMaxNrOfRunningBeanInstances);
                    }
				}
            }

        } catch (Throwable thr) {
            // We should never get here. Still calling the target service is the correct thing to do.
        	log.fatal("Fatal Error accessing internal data (should never happen).", thr);
        }

        // Holds any failure from the pool check, so the counters can be decreased before it is
        // rethrown or logged.
        Throwable throwable = null;
        try {

            // A context that is not a BaseSessionContext throws ClassCastException here; it is
            // kept in throwable and the target is still called.
            BaseSessionContext baseSessionContext = ( BaseSessionContext ) sessionContext;
            Container container = baseSessionContext.getContainer();

            Pool pool = container.getPool();
            String ejbName = container.getEjbName();


            int poolSize;
            int poolAvailableCount;
            int poolMaxSize;

            // The three pool values are read together under one lock shared by all instances, so
            // interceptor threads do not interleave their reads.
            synchronized (semContainer) {
                poolSize = pool.getCurrentSize();
                poolAvailableCount = pool.getAvailableCount();
                poolMaxSize = pool.getMaxSize();
			}

            StringBuffer msgBuffer = new StringBuffer("\n  ejbName = '" + ejbName + "'.");
        	msgBuffer.append("\n  Nr. of running ws-bean instances (in this JVM) = " + nrOfRunningBeanInstancesForThisWsClass + ".");
        	msgBuffer.append("\n  Total nr. of running ws-bean instances (in this JVM) = " + totNrOfRunningBeanInstances + ".");

            msgBuffer.append("\n  pool Size = " + poolSize + "." +
                                      "\n  pool available count = " + poolAvailableCount + "." +
                                      "\n  pool maxSize = " + poolMaxSize + "."

            );
			log.info(msgBuffer.toString());


            //Check how many available instances are left, and if very few are left, throw BusyException.
            if (poolAvailableCount <= NR_OF_AVAILABLE_BEANS_WARN_LEVEL) {

                // Fetch Method name
                String className = targetClass.getCanonicalName();
                Method currentMethod = ctx.getMethod();
                String currentMethodName = className + "." + currentMethod.getName();


                // The message names the qualified method and the available count; for example, 3
                // available gives "nr. of beans available = 3)".
                String msg = currentMethodName + ": The server is busy (since almost all beans - " + ejbName + " - in the pool are occupied, nr. of beans available = " + poolAvailableCount + ").";
                BusyException busyException = new BusyException(msg);
                log.error("Time to increase the pool size!?", busyException);

                //Caught below; the target is then not called, the counters are decreased and the exception is rethrown.
                throw busyException;


            }


        } catch (Throwable thr) {
            // Kept for handling after the counters have been decreased.
            throwable = thr;
        }


        // Time to call the method we are a interceptor for...
        Object contextReplyObject = null;
        try {
            // Only a BusyException skips the target. Any other failure while reading the pool
            // still lets the call through, and a skipped call leaves the reply null.
            if (throwable == null || !(throwable instanceof BusyException)) {
                contextReplyObject = ctx.proceed();
            }
            return contextReplyObject;
        } finally {
        	//Decrease the concurrent nr of running instances.
    		synchronized (instanceInfoMaxTotalConcurrentNrOfRunningBeanInstances) {
                // These decrements run in finally, so every call, whether successful, failing or
                // refused, undoes the increments made at the start.
                totalNrOfRunningBeanInstances--;
			}
            //Decrease the concurrent nr of running instances.
            synchronized (mapNrOfRunningBeanInstances) {
                Long nrOfRunningBeanInstances = mapNrOfRunningBeanInstances.get(targetClass);
                // Unboxes the count stored at the start of this call, subtracts one and puts it
                // back, so the map holds only calls still in progress.
                nrOfRunningBeanInstances--;
                mapNrOfRunningBeanInstances.put(targetClass, nrOfRunningBeanInstances);
            }

            // A BusyException thrown here replaces the null return, so a refused caller sees the
            // exception. Other stored errors are only logged, and the target's reply is still
            // returned.
            if (throwable != null) {
            	if (throwable instanceof BusyException) {
                    throw (BusyException)throwable;
                } else {
                    log.error("Error when accessing session pool.", throwable);
                }
            }
        }

    }

    /**
     * Return the nr of running instances of session beans in this JVM.
     * @return
     */
    public static long getTotalNrOfRunningBeanInstances() {
    	long totNrOfRunningBeanInstances;
    	// Read under the same lock as the increments, so the returned value is one a writer has
    	// finished with.
    	synchronized (instanceInfoMaxTotalConcurrentNrOfRunningBeanInstances) {
			totNrOfRunningBeanInstances = totalNrOfRunningBeanInstances;
		}
    	return totNrOfRunningBeanInstances;
    }


    /**
     * Return the max number of concurrent (total) running instances of session beans in this JVM.
     * @return
     */
    public static InstanceInfo getMaxTotalConcurrentNrOfRunningBeanInstances() {

    	InstanceInfo instanceInfo;

        synchronized (instanceInfoMaxTotalConcurrentNrOfRunningBeanInstances) {
    		// Returns a copy made under the lock, so callers cannot alter the shared peak and
    		// always see a count and time from the same update.
    		instanceInfo = instanceInfoMaxTotalConcurrentNrOfRunningBeanInstances.clone();
		}

        return instanceInfo;
    }



    /**
     * Return the nr of running instances of session bean for the specified class.
     * @param targetClass
     * @return
     */

    public static long getNrOfRunningBeanInstances(Class<?> targetClass) {
    	long nrOfRunningBeanInstancesForThisWsClass;

        synchronized (mapNrOfRunningBeanInstances) {
            Long nrOfRunningBeanInstances = mapNrOfRunningBeanInstances.get(targetClass);
            // A class that has never been intercepted reports 0.
            if (nrOfRunningBeanInstances == null) {
            	nrOfRunningBeanInstances = new Long(0);
            }
            nrOfRunningBeanInstancesForThisWsClass = nrOfRunningBeanInstances;
        }

        return nrOfRunningBeanInstancesForThisWsClass;
    }




    /**
     * Return the max number of concurrent running instances of session bean, for the specified class.
     * @param targetClass
     * @return
     */
    public static InstanceInfo getMaxConcurrentNrOfRunningBeanInstances(Class<?> targetClass) {

    	InstanceInfo instanceInfoMaxNrOfRunningBeanInstances;


        synchronized (mapNrOfRunningBeanInstances) {
            instanceInfoMaxNrOfRunningBeanInstances = mapMaxConcurrentNrOfRunningBeanInstances.get(targetClass);

            // Asking for an unseen class stores an empty record with count 0 and the current time.
            // Because the stored record exists, the next call for that class updates it in place
            // as its first peak.
            if (instanceInfoMaxNrOfRunningBeanInstances == null) {
            	instanceInfoMaxNrOfRunningBeanInstances = new InstanceInfo();
            	mapMaxConcurrentNrOfRunningBeanInstances.put(targetClass, instanceInfoMaxNrOfRunningBeanInstances);
            }
            // A copy is returned for the same reason as for the total peak.
            instanceInfoMaxNrOfRunningBeanInstances = instanceInfoMaxNrOfRunningBeanInstances.clone();
        }

        return instanceInfoMaxNrOfRunningBeanInstances;
    }


}
