/*
 * Contract for reaching an endpoint's injected web service context, its message context and the
 * SOAP-specific view of that context.
 */
package se.brarafen.utils.ws;

import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPMessageContext;

public interface WSBaseI {
	WebServiceContext getWebServiceContext();
	MessageContext getMessageContext();
	SOAPMessageContext getSOAPMessageContext();
}
