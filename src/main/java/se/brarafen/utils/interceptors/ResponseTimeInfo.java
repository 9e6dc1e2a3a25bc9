package se.brarafen.utils.interceptors;

import java.lang.reflect.Method;
import java.util.Date;

/**
 * Extends MaxResponseTimeInfo, not MaximumResponseTimeInfo above, so the maximum tracking and the
 * addResponseTime overloads come from that class.
 */
public class ResponseTimeInfo extends MaxResponseTimeInfo implements Cloneable {
    
    private long nrOfCalls;
    private long sumResponseTimes;
    private long timeCreated;
    
    public ResponseTimeInfo() {
        nrOfCalls = 0;
        sumResponseTimes = 0;
        // The creation time is the start of the window that getAvgNrOfCallsPerMinute divides by.
        timeCreated = System.currentTimeMillis();
    }
    
    /**
     * Lets a copy be built with given counters and creation time instead of starting a new window
     * at the current time.
     */
    protected ResponseTimeInfo(long nrOfCalls, long sumResponseTimes, String method, 
            long maxResponseTime, Date timeMaxResponseTime, long timeCreated) {
        super(maxResponseTime, timeMaxResponseTime, method);
        this.nrOfCalls = nrOfCalls;
        this.sumResponseTimes = sumResponseTimes;
        this.timeCreated = timeCreated;
    }

    /**
     * the number of times this bean class has been invoked.
     * @return
     */
    public synchronized long getNrOfCalls() {
        return nrOfCalls;
    }
    
    /**
     * the total time spend inside this bean class's methods.
     * @return
     */
    public synchronized long getSumResponseTimes() {
        return sumResponseTimes;
    }
    
    /**
     * gives the average nr of method invocations per minute for this bean class.
     * @return
     */
    public synchronized Double getAvgNrOfCallsPerMinute() {
        long timeNow = System.currentTimeMillis();
        // Converts elapsed milliseconds to minutes, for example 90000 ms gives 1.5 minutes.
        double aliveTime = (timeNow - timeCreated) / (60 * 1000.0);
        // Called within the same millisecond as creation the window is zero, so null is returned
        // instead of dividing by zero.
        if ( aliveTime == 0 ) {
            return null;
        }
        double avgNrOfCallsPerMinute = nrOfCalls / aliveTime;
        return avgNrOfCallsPerMinute;
    }
    
    /**
     * update counters and response times with the response time for the current method invocation.
     * @param responseTime The current response time
     * @param method current method executed
     * @return the date given back by the super class for this response time.
     */
    @Override
    public synchronized Date addResponseTime(long responseTime, Method method) {
        // Counter updates and the superclass update run under this object's lock, so readers never
        // see a call counted without its time.
        nrOfCalls++;
        sumResponseTimes += responseTime;
        return super.addResponseTime(responseTime, method);
    }
    
    /**
     * update counters and response times with the response time for the current method invocation.
     * This is a variant of the above method, but with a given time object, instead of creating a new one
     * for each response time.
     * This method is suitable for updating the current object from another object, without having to create new objects.
     * @param responseTime The current response time
     * @param timeForResponseTime time to record for the response time
     * @param method current method executed
     */
    @Override
    public synchronized void addResponseTime(long responseTime, Date timeForResponseTime, Method method) {
        // Same counting as the other overload; the caller supplies the time so one Date can be
        // shared across several infos.
        nrOfCalls++;
        sumResponseTimes += responseTime;
        super.addResponseTime(responseTime, timeForResponseTime, method);
    }
  
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy: the Date and method references are shared with the original.
        return super.clone();
    }
}
