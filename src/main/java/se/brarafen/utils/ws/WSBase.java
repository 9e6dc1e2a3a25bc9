/*
 * Keeps the container-injected WebServiceContext of an endpoint and hands out it, its message
 * context and, for SOAP messages, the SOAP view of it, returning null rather than failing when
 * nothing was injected; getHeaderMessage renders the message context as text for log lines.
 */
package se.brarafen.utils.ws;

import javax.annotation.Resource;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.log4j.Logger;

import se.brarafen.utils.Utils;

public abstract class WSBase implements WSBaseI {

	// Logger
	protected Logger log = null;

	public static final boolean LOG_COLLECTION_DETAILS_DEFAULT = false;
	public static final String LOG_COLLECTION_DETAILS = "log_collection_details";

	// Context
	@Resource
	protected WebServiceContext webServiceContext;

	public WSBase() {
		// Init logger
		log = Logger.getLogger(getClass());
	}

	@Override
	public WebServiceContext getWebServiceContext() {
		return  webServiceContext;
	}

	@Override
	public MessageContext getMessageContext() {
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

		if (!(context instanceof SOAPMessageContext)) {
			return null;
		}

		return (SOAPMessageContext)context;
	}

	/**
	 * Unlike getMessageContext it skips the null check, so it requires the context to have been
	 * injected.
	 */
	protected String getHeaderMessage() {
		MessageContext messageContext = webServiceContext.getMessageContext();

		return Utils.toString(messageContext);
	}


}
