package se.brarafen.service.commonlogservice.util;

import java.io.Serializable;

/**
 * Stand-in for the common log service's value object: one call's response time, as
 * AccessLogInterceptor puts it on the service's queue.
 */
public class ResponseTimeValueObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String className;
	private final String methodName;
	private final long responseTime;

	public ResponseTimeValueObject(String className, String methodName, long responseTime) {
		this.className = className;
		this.methodName = methodName;
		this.responseTime = responseTime;
	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	public long getResponseTime() {
		return responseTime;
	}
}
