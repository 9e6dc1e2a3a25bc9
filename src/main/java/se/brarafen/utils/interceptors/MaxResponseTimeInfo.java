/*
 * Keeps the largest response time seen, the name of the method that produced it and when it was
 * recorded. Both addResponseTime variants replace all three only when a larger time arrives or
 * nothing has been recorded yet.
 */
package se.brarafen.utils.interceptors;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

public class MaxResponseTimeInfo {
	protected long maxResponseTime;
	protected Date timeMaxResponseTime;
    protected String method;

	public MaxResponseTimeInfo() {
		this.maxResponseTime = 0;
		this.timeMaxResponseTime = null;
		this.method = null;
	}

	public MaxResponseTimeInfo(long maxResponseTime, Date timeMaxResponseTime, String method) {
		this.maxResponseTime = maxResponseTime;
		this.timeMaxResponseTime = timeMaxResponseTime;
		this.method = method;

	}

	/**
	 * Records the response time if it is a new maximum.
	 * @param responseTime
	 * @param method
	 * @return the time of the new maximum, or null if it was not a new maximum
	 */
	protected Date addResponseTime(long responseTime, Method method) {
		// A null time means nothing is recorded yet, so the first call always stores its value,
		// even 0. Example: with a maximum of 120, a time of 150 is stored and the current time
		// returned, while 100 returns null and changes nothing.
		if (responseTime > maxResponseTime || timeMaxResponseTime == null) {
			maxResponseTime = responseTime;
			this.method = method.getName();
			timeMaxResponseTime = Calendar.getInstance().getTime();
			return timeMaxResponseTime;
		}
		return null;
	}

	protected synchronized void addResponseTime(long responseTime, Date timeForResponseTime, Method method) {
		if (responseTime > maxResponseTime || timeMaxResponseTime == null) {
			maxResponseTime = responseTime;
			this.method = method.getName();
			// When no time is given, the current time is stored instead.
			if (timeForResponseTime == null) {
				timeMaxResponseTime = Calendar.getInstance().getTime();
			} else {
				timeMaxResponseTime = timeForResponseTime;
			}
		}
	}

	/**
	 * Synchronized like the update method, so a read never sees a half-finished update.
	 */
	public synchronized long getMaxResponseTime() {
		return maxResponseTime;
	}


	public synchronized Date getTimeMaxResponseTime() {
		return timeMaxResponseTime;
	}

	public synchronized String getMethod() {
		return method;
	}



}
