/*
 * Adds monitoring web methods to WSBase-based endpoints: a version string plus bean-instance
 * counts and response-time figures read from the static tallies of ContainerInterceptor and
 * ResponseTimeInterceptor. Each figure comes in a total form across all beans and a per-class form
 * keyed by the runtime class of the concrete subclass. Response times arrive in milliseconds and
 * leave in seconds, and missing data yields a zero-valued info object or null. The monitoring
 * methods exclude class interceptors, so the class's own interceptors do not run around them.
 */
package se.brarafen.utils.ws;

import javax.interceptor.ExcludeClassInterceptors;
import javax.jws.WebMethod;

import org.apache.log4j.Logger;

import se.brarafen.utils.interceptors.ContainerInterceptor;
import se.brarafen.utils.interceptors.InstanceInfo;
import se.brarafen.utils.interceptors.MaximumResponseTimeInfo;
import se.brarafen.utils.interceptors.ResponseTimeInfo;
import se.brarafen.utils.interceptors.ResponseTimeInterceptor;

public abstract class WebServiceBase extends WSBase implements WebServiceBaseI  {

	private static final String version = "2009-12-18, kl 15:00";

	// Logger
	protected Logger log = null;

	public static final boolean LOG_COLLECTION_DETAILS_DEFAULT = false;
	public static final String LOG_COLLECTION_DETAILS = "log_collection_details";

	/**
	 * Sets this class's own log field, which hides the one in WSBase; both end up with a logger
	 * for the same runtime class.
	 */
	public WebServiceBase() {
		// Init logger
		log = Logger.getLogger(getClass());
	}


	// --- Intern ---
	@Override
	@ExcludeClassInterceptors
	@WebMethod
	public String getVersion() {
		// The method name only labels the log line; getHeaderMessage dereferences the injected
		// context unchecked, so that context must be present.
		final String method = "getVersion";

		String msg;
		msg = getHeaderMessage()+"\n"
		+method+": output:"+version+".";
		log.info(msg);
		
		return version;
	}

	@Override
	@ExcludeClassInterceptors
	@WebMethod
	public Long systemGetTotalNrOfRunningBeanInstances() {
		// Count over every bean class, read from ContainerInterceptor's static state rather than
		// from this instance.
		return ContainerInterceptor.getTotalNrOfRunningBeanInstances();
	}

	@Override
	@ExcludeClassInterceptors
	@WebMethod
	public InstanceInfo systemGetTotalMaxConcurrentNrOfRunningBeanInstances() {
		return ContainerInterceptor.getMaxTotalConcurrentNrOfRunningBeanInstances();
	}


	@Override
	@ExcludeClassInterceptors
	@WebMethod
	public Long systemGetNrOfRunningBeanInstances() {
		// getClass() is the concrete subclass, so two services extending this class report
		// separate counts.
		return ContainerInterceptor.getNrOfRunningBeanInstances(getClass());
	}

	@Override
	@ExcludeClassInterceptors
	@WebMethod
	public InstanceInfo systemGetMaxConcurrentNrOfRunningBeanInstances() {
		return ContainerInterceptor.getMaxConcurrentNrOfRunningBeanInstances(getClass());
	}

	/* *** Response time *** */
	@Override
	@ExcludeClassInterceptors
	@WebMethod
	public MaximumResponseTimeInfo systemGetTotalMaxResponseTime() {
		MaximumResponseTimeInfo maximumResponseTimeInfo;
		// No recorded data gives a zero-valued object; otherwise the maximum is divided by 1000.0,
		// e.g. 2500 ms becomes 2.5 s, keeping the time it occurred and the method name.
		ResponseTimeInfo responseTimeInfo = ResponseTimeInterceptor.getTotalResponseTimeInfo();
		if (responseTimeInfo == null) {
			// Skapa ett nytt objekt med nollvärden
			maximumResponseTimeInfo =  new MaximumResponseTimeInfo();
		}
		else {
			// Skapa returobjekt. Omvandla response time till sekunder.
			maximumResponseTimeInfo = new MaximumResponseTimeInfo(
					(responseTimeInfo.getMaxResponseTime()/1000.0),
					responseTimeInfo.getTimeMaxResponseTime(),
					responseTimeInfo.getMethod());
		}
		return maximumResponseTimeInfo;
	}

	@Override
	@ExcludeClassInterceptors
	@WebMethod
	public Double systemGetTotalAverageResponseTime() {
		// Average in seconds is sum/(1000*calls): 3000 ms over 4 calls gives 0.75. With no info or
		// fewer than one call it returns null instead of dividing by zero.
		ResponseTimeInfo responseTimeInfo = ResponseTimeInterceptor.getTotalResponseTimeInfo();
		if ((responseTimeInfo == null)||
				(responseTimeInfo.getNrOfCalls()<1)
		) {
			return null;
		}
		else {
			// Omvandla till sekunder
			return  responseTimeInfo.getSumResponseTimes()/(1000.0* responseTimeInfo.getNrOfCalls());
		}
	}

	/**
	 * Metod for att folja upp hur lange en metod anvander for att utfora operationerna.
	 *
	 * @return
	 *      Informationsobjekt. Mätvärden anges i sekunder.
	 */
	@Override
	@ExcludeClassInterceptors
	@WebMethod
	public MaximumResponseTimeInfo systemGetMaxResponseTime() {
		MaximumResponseTimeInfo maximumResponseTimeInfo;
		// Same conversion as the total variant but limited to calls recorded for the concrete
		// subclass.
		ResponseTimeInfo responseTimeInfo = ResponseTimeInterceptor.getResponseTimeInfoForCurrentBeanClass(getClass());
		if (responseTimeInfo == null) {
			// Skapa ett nytt objekt med nollvärden
			maximumResponseTimeInfo =  new MaximumResponseTimeInfo();
		}
		else {
			// Skapa returobjekt. Omvandla response time till sekunder.
			maximumResponseTimeInfo = new MaximumResponseTimeInfo(
					(responseTimeInfo.getMaxResponseTime()/1000.0),
					responseTimeInfo.getTimeMaxResponseTime(),
					responseTimeInfo.getMethod());
		}
		return maximumResponseTimeInfo;
	}

	@Override
	@ExcludeClassInterceptors
	@WebMethod
	public Double systemGetAverageResponseTime() {
		ResponseTimeInfo responseTimeInfo = ResponseTimeInterceptor.getResponseTimeInfoForCurrentBeanClass(getClass());
		if (responseTimeInfo == null) {
			return null;
		}

		// Guards the division below; a class with no calls yet reports null, not zero.
		if  (responseTimeInfo.getNrOfCalls()<1){
			return null;
		}

		// Omvandla till sekunder
		return  responseTimeInfo.getSumResponseTimes()/(1000.0* responseTimeInfo.getNrOfCalls());
	}

	@Override
	@ExcludeClassInterceptors
	@WebMethod
	public Double systemGetAvgNrOfCallsPerMinute()
	{
		ResponseTimeInfo responseTimeInfo = ResponseTimeInterceptor.getResponseTimeInfoForCurrentBeanClass(getClass());
		if (responseTimeInfo == null) {
			return null;
		}
		// Passed through as computed by ResponseTimeInfo; null only when this class has no
		// recorded info.
		return responseTimeInfo.getAvgNrOfCallsPerMinute();
	}

	@Override
	@ExcludeClassInterceptors
	@WebMethod
	public Double systemGetTotalAvgNrOfCallsPerMinute()
	{
		ResponseTimeInfo responseTimeInfo = ResponseTimeInterceptor.getTotalResponseTimeInfo();
		if (responseTimeInfo == null) {
			return null;
		}

		return responseTimeInfo.getAvgNrOfCallsPerMinute();
	}

}
