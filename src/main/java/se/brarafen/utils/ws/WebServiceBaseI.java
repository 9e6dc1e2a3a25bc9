/*
 * Extends WSBaseI with the version and monitoring operations; results use the interceptor
 * package's info classes rather than commonlogservice value objects, so WebServiceBase and
 * WebServiceBaseClass are not interchangeable behind one interface.
 */
package se.brarafen.utils.ws;

import se.brarafen.utils.interceptors.InstanceInfo;
import se.brarafen.utils.interceptors.MaximumResponseTimeInfo;

public interface WebServiceBaseI extends WSBaseI {
	String getVersion();
	Long systemGetTotalNrOfRunningBeanInstances();
	InstanceInfo systemGetTotalMaxConcurrentNrOfRunningBeanInstances();
	Long systemGetNrOfRunningBeanInstances();
	InstanceInfo systemGetMaxConcurrentNrOfRunningBeanInstances();
	MaximumResponseTimeInfo systemGetTotalMaxResponseTime();
	Double systemGetTotalAverageResponseTime();
	MaximumResponseTimeInfo systemGetMaxResponseTime();
	Double systemGetAverageResponseTime();
	Double systemGetAvgNrOfCallsPerMinute();
	Double systemGetTotalAvgNrOfCallsPerMinute();
}
