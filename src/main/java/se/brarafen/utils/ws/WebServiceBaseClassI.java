/*
 * Contract for a standalone monitored endpoint: the context accessors together with the version
 * and monitoring operations, typed with commonlogservice value objects, so it shares no supertype
 * with WebServiceBaseI.
 */
package se.brarafen.utils.ws;

import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import se.brarafen.service.commonlogservice.util.InstanceInfoValueObject;
import se.brarafen.service.commonlogservice.util.MaximumResponseTimeValueObject;

public interface WebServiceBaseClassI {
	WebServiceContext getWebServiceContext();
	MessageContext getMessageContext();
	SOAPMessageContext getSOAPMessageContext();
	String getVersion();
	/**
	 * Each figure has a total form across all beans and a per-class form without the Total prefix.
	 */
	Long systemGetTotalNrOfRunningBeanInstances();
	InstanceInfoValueObject systemGetTotalMaxConcurrentNrOfRunningBeanInstances();
	Long systemGetNrOfRunningBeanInstances();
	InstanceInfoValueObject systemGetMaxConcurrentNrOfRunningBeanInstances();
	MaximumResponseTimeValueObject systemGetTotalMaxResponseTime();
	Double systemGetTotalAverageResponseTime();
	MaximumResponseTimeValueObject systemGetMaxResponseTime();
	Double systemGetAverageResponseTime();
	Double systemGetAvgNrOfCallsPerMinute();
	Double systemGetTotalAvgNrOfCallsPerMinute();
}
