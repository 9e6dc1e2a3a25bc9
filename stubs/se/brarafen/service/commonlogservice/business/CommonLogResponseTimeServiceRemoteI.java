package se.brarafen.service.commonlogservice.business;

import se.brarafen.service.commonlogservice.util.ResponseTimeInfo;

/**
 * Stand-in for the common log service's remote interface of response time figures, in
 * milliseconds, keyed by the bean's canonical class name.
 */
public interface CommonLogResponseTimeServiceRemoteI {
	ResponseTimeInfo getTotalResponseTimeInfo();
	ResponseTimeInfo getResponseTimeInfoForCurrentBeanClass(String className);
}
