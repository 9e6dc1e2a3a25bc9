package se.brarafen.service.commonlogservice.util;

import java.util.Date;

/**
 * Stand-in for the common log service's response time figures: the library's own ResponseTimeInfo,
 * built from the service's counters.
 */
public class ResponseTimeInfo extends se.brarafen.utils.interceptors.ResponseTimeInfo {

	public ResponseTimeInfo(long nrOfCalls, long sumResponseTimes, String method,
			long maxResponseTime, Date timeMaxResponseTime, long timeCreated) {
		super(nrOfCalls, sumResponseTimes, method, maxResponseTime, timeMaxResponseTime, timeCreated);
	}
}
