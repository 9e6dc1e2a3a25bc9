package se.brarafen.utils.interceptors;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * 
 * Contains statistics about the maximum response times for a certain bean class.
 *
 * Fields are bound by JAXB, as the class has no setters, so the figures reach a SOAP client.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MaximumResponseTimeInfo implements Serializable {
    
    private double maxResponseTime;
    private Date timeMaxResponseTime;
    private String method;
    
    
    /**
     * An instance made with this constructor has a zero maximum and null time and method until
     * values are set.
     */
    public MaximumResponseTimeInfo() {
        maxResponseTime = 0;
        timeMaxResponseTime = null;
        method = null;
    }
    
    /**
     * Takes the given Date reference as it is; a later change to that Date object shows up here.
     */
    public MaximumResponseTimeInfo(double maxResponseTime, Date timeMaxResponseTime, String method) {
        this.maxResponseTime = maxResponseTime;
        this.timeMaxResponseTime = timeMaxResponseTime;
        this.method = method;
    }
    
    
    /**
     * the maximum response time for this bean class.
     * @return
     */
    public double getMaxResponseTime() {
        return maxResponseTime;
    }
    
    /**
     * the time for the above maximum response time.
     * @return
     */
    public Date getTimeMaxResponseTime() {
        return timeMaxResponseTime;
    }
    
    /**
     * the method name for the above maximum response time.
     * @return
     */
    public String getMethod() {
        return method;
    }

}
