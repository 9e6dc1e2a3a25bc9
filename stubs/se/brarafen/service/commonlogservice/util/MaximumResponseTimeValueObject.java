package se.brarafen.service.commonlogservice.util;

import java.util.Date;

import se.brarafen.utils.interceptors.MaximumResponseTimeInfo;

/**
 * Stand-in for the common log service's value object: a maximum response time in seconds, with its
 * time and method.
 */
public class MaximumResponseTimeValueObject extends MaximumResponseTimeInfo {

	private static final long serialVersionUID = 1L;

	public MaximumResponseTimeValueObject() {
		super();
	}

	public MaximumResponseTimeValueObject(double maxResponseTime, Date timeMaxResponseTime, String method) {
		super(maxResponseTime, timeMaxResponseTime, method);
	}
}
