/*
 * Stands alone rather than extending WSBase, so it repeats the context accessors and null handling
 * found there. Instance counts and response times are fetched on each call from two remote beans
 * the container injects by mapped name, and the per-class calls pass the concrete subclass's
 * canonical name as a string key. Results are that service's value objects; millisecond times
 * leave in seconds, and missing data yields a zero-valued object or null. Logging uses a logger
 * that takes a category per entry.
 */
package se.brarafen.utils.ws;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.interceptor.ExcludeClassInterceptors;
import javax.jws.WebMethod;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import se.brarafen.service.commonlogservice.Logger;
import se.brarafen.service.commonlogservice.business.CommonLogContainerServiceRemoteI;
import se.brarafen.service.commonlogservice.business.CommonLogResponseTimeServiceRemoteI;
import se.brarafen.service.commonlogservice.util.InstanceInfoValueObject;
import se.brarafen.service.commonlogservice.util.MaximumResponseTimeValueObject;
import se.brarafen.service.commonlogservice.util.ResponseTimeInfo;
import se.brarafen.utils.Utils;

/**
 * Motsvarar <a href="WebServiceBase.html">WebServiceBase</a> men hämtar statistiken från commonlogservice.
 */
public abstract class WebServiceBaseClass implements WebServiceBaseClassI {
	private static final String version = "2009-10-08, kl 11:00";

	// Logger
	protected Logger log = null;
	
	public static final boolean LOG_COLLECTION_DETAILS_DEFAULT = false;
	public static final String LOG_COLLECTION_DETAILS = "log_collection_details";
	
	// Context
	@Resource
	protected WebServiceContext webServiceContext;

	/**
	 * Remote bean behind every response-time method; it is set by container injection, not by the
	 * constructor, so it is only usable after injection.
	 */
	@EJB(mappedName="commonlogservice/CommonLogResponseTimeService/remote")
	private CommonLogResponseTimeServiceRemoteI responsetimeService;
	
	/**
	 * Remote bean behind the four instance-count methods.
	 */
	@EJB(mappedName="commonlogservice/CommonLogContainerService/remote")
	private CommonLogContainerServiceRemoteI containerService;
	
	/**
	 * Logger.getLogger with getClass() names the logger after the concrete subclass.
	 */
	public  WebServiceBaseClass() {		
		// Init logger
		log = Logger.getLogger(getClass());

	}

	@Override
	public WebServiceContext getWebServiceContext() {
		return  webServiceContext;
	}

	@Override
	public MessageContext getMessageContext() {
		// Without an injected context the accessor returns null rather than throwing.
		if (webServiceContext == null) {
			return null;
		}
		
		return  webServiceContext.getMessageContext();
	}

	@Override
	public SOAPMessageContext getSOAPMessageContext() {
		MessageContext context = getMessageContext();
		if (context == null) {
			return null;
		}
		
		// A message context that is not a SOAP one, such as under a non-SOAP binding, yields null
		// instead of a ClassCastException.
		if (!(context instanceof SOAPMessageContext)) {
			return null;
		}
		
		return (SOAPMessageContext)context;
	}
	
	// --- Intern ---
	@Override
	@ExcludeClassInterceptors
	@WebMethod
	public String getVersion() {
		final String method = "getVersion";	

		String msg;
		msg = getHeaderMessage()+"\n"
		+method+": output:"+version+".";
		// Logged under the SYSTEM category; getHeaderMessage needs an injected context.
		log.info(Logger.LogCategory.SYSTEM, msg);
		
		return version;
	}

	@Override
	@ExcludeClassInterceptors
	@WebMethod
	public Long systemGetTotalNrOfRunningBeanInstances() {
		return containerService.getTotalNrOfRunningBeanInstances();
	}

	@Override
	@ExcludeClassInterceptors
	@WebMethod
	public InstanceInfoValueObject systemGetTotalMaxConcurrentNrOfRunningBeanInstances() {
		return containerService.getMaxTotalConcurrentNrOfRunningBeanInstances();
	}


	@Override
	@ExcludeClassInterceptors
	@WebMethod
	public Long systemGetNrOfRunningBeanInstances() {
		// The canonical name of the runtime class is the key the remote service uses, so each
		// concrete subclass gets its own count.
		return containerService.getNrOfRunningBeanInstances(getClass().getCanonicalName());
	}

	@Override
	@ExcludeClassInterceptors
	@WebMethod
	public InstanceInfoValueObject systemGetMaxConcurrentNrOfRunningBeanInstances() {
		return containerService.getMaxConcurrentNrOfRunningBeanInstances(getClass().getCanonicalName());
	}

	/* *** Response time *** */
	@Override
	@ExcludeClassInterceptors
	@WebMethod
	public MaximumResponseTimeValueObject systemGetTotalMaxResponseTime() {
		MaximumResponseTimeValueObject maximumResponseTimeInfo;
		// A null reply from the remote service yields a zero-valued object; otherwise the maximum
		// becomes seconds, e.g. 1200 ms gives 1.2.
		ResponseTimeInfo responseTimeInfo = responsetimeService.getTotalResponseTimeInfo();
		if (responseTimeInfo == null) {
			// Skapa ett nytt objekt med nollvärden
			maximumResponseTimeInfo =  new MaximumResponseTimeValueObject();
		}
		else {
			// Skapa returobjekt. Omvandla response time till sekunder.
			maximumResponseTimeInfo = new MaximumResponseTimeValueObject(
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
		// Seconds per call as sum/(1000*calls): 900 ms over 3 calls gives 0.3; null when there is
		// no info or no calls, avoiding a division by zero.
		ResponseTimeInfo responseTimeInfo = responsetimeService.getTotalResponseTimeInfo();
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
	 * Metod för att följa upp hur lange en metod använder för att utföra operationerna.
	 *
	 * @return
	 *      Informationsobjekt. Mätvärden anges i sekunder.
	 */
	@Override
	@ExcludeClassInterceptors
	@WebMethod
	public MaximumResponseTimeValueObject systemGetMaxResponseTime() {
		MaximumResponseTimeValueObject maximumResponseTimeValueObject;
		// Same shape as the total variant, restricted to the concrete subclass by its canonical
		// name.
		ResponseTimeInfo responseTimeInfo = responsetimeService.getResponseTimeInfoForCurrentBeanClass(getClass().getCanonicalName());
		if (responseTimeInfo == null) {
			// Skapa ett nytt objekt med nollvärden
			maximumResponseTimeValueObject =  new MaximumResponseTimeValueObject();
		}
		else {
			// Skapa returobjekt. Omvandla response time till sekunder.
			maximumResponseTimeValueObject = new MaximumResponseTimeValueObject(
					(responseTimeInfo.getMaxResponseTime()/1000.0),
					responseTimeInfo.getTimeMaxResponseTime(),
					responseTimeInfo.getMethod());
		}
		return maximumResponseTimeValueObject;
	}
	
	@Override
	@ExcludeClassInterceptors
	@WebMethod
	public Double systemGetAverageResponseTime() {
		ResponseTimeInfo responseTimeInfo = responsetimeService.getResponseTimeInfoForCurrentBeanClass(getClass().getCanonicalName());
		if  ((responseTimeInfo == null)||
				(responseTimeInfo.getNrOfCalls()<1)) {
			return null;
		}
		else {
			// Omvandla till sekunder
			return  responseTimeInfo.getSumResponseTimes()/(1000.0* responseTimeInfo.getNrOfCalls());
		}
	}
	
	@Override
	@ExcludeClassInterceptors
	@WebMethod
	public Double systemGetAvgNrOfCallsPerMinute()
	{
		// Passes the remote service's own per-minute figure through, or null when it holds nothing
		// for this class.
		ResponseTimeInfo responseTimeInfo = responsetimeService.getResponseTimeInfoForCurrentBeanClass(getClass().getCanonicalName());
		if (responseTimeInfo == null) {
			return null;
		}
		return responseTimeInfo.getAvgNrOfCallsPerMinute();
	}

	@Override
	@ExcludeClassInterceptors
	@WebMethod
	public Double systemGetTotalAvgNrOfCallsPerMinute()
	{
		// Total over all classes; null only when the service returns no info.
		ResponseTimeInfo responseTimeInfo = responsetimeService.getTotalResponseTimeInfo();
		if (responseTimeInfo == null) {
			return null;
		}

		return responseTimeInfo.getAvgNrOfCallsPerMinute();
	}

	/**
	 * Private here, so subclasses cannot reuse it as they can with WSBase's protected version; it
	 * dereferences the context unchecked.
	 */
	private String getHeaderMessage() {
		MessageContext messageContext = webServiceContext.getMessageContext();
		
        return Utils.toString(messageContext);
	}          
}
