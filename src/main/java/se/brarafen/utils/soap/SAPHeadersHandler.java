/*
 * A JAX-WS handler plus static helpers that send SAP dynamic-configuration headers. Callers first
 * store header values in a BindingProvider's request context with the static add methods, keyed by
 * SAPHeaderField constant names. When an outbound message is sent, handleMessage reads those keys
 * back from the message context. It builds one DynamicConfiguration element with a Record per
 * non-null value, in enum declaration order, and appends it to the SOAP header.
 */
package se.brarafen.utils.soap;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPHeader;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.log4j.Logger;

import se.brarafen.utils.http.SOAPUtils;

public class SAPHeadersHandler implements SOAPHandler<SOAPMessageContext> {
    private static final Logger log = Logger.getLogger(SAPHeadersHandler.class);
    private static final String SAP_NAMESPACE = "http://sap.com/xi/XI/System/SOAP";

    public static void addSAPHeaderToRequest (BindingProvider bindingProvider, SAPHeaderField headerField, String headerValue) {
	Map<String, Object> requestContext = bindingProvider.getRequestContext();
	// The key is the enum constant name, such as "CONSUMER", and handleMessage looks it up with
	// the same toString() call. A null value is stored but later produces no Record.
	requestContext.put(headerField.toString(), headerValue);
    }
    
    /**
     * Each value goes under two fields, consumer as CONSUMER and XHEADERNAME1, user as USER and
     * XHEADERNAME3. XHEADERNAME2 is never set here.
     */
    public static void addSapHeadersToRequest (BindingProvider bindingProvider, String sapUsername, String sapConsumer) {
	addSAPHeaderToRequest(bindingProvider, SAPHeaderField.CONSUMER, sapConsumer);
	addSAPHeaderToRequest(bindingProvider, SAPHeaderField.XHEADERNAME1, sapConsumer);
	addSAPHeaderToRequest(bindingProvider, SAPHeaderField.USER, sapUsername);
	addSAPHeaderToRequest(bindingProvider, SAPHeaderField.XHEADERNAME3, sapUsername);
    }

    @Override
    public boolean handleMessage(SOAPMessageContext mc) {
	try {
	    boolean outbound = (Boolean) mc.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);
	    // Inbound messages pass through untouched.
	    if (!outbound) {
	    	return true;
	    }
	    SOAPEnvelope se = mc.getMessage().getSOAPPart().getEnvelope();
	    se.addNamespaceDeclaration("SAP", "http://sap.com/xi/XI/Message/30");
	    
	    SOAPFactory sFactory = SOAPFactory.newInstance();
	    SOAPElement dynConfig = sFactory.createElement("DynamicConfiguration", "SAP", "http://sap.com/xi/XI/Message/30");
	    dynConfig.addNamespaceDeclaration("SOAP", SAP_NAMESPACE);
	    for(SAPHeaderField headerField: SAPHeaderField.values()) {
		String value = (String) mc.get(headerField.toString());
		if(value != null) {
		    // Add SOAP header
		    SOAPElement childElement = sFactory.createElement("Record", "SAP", SAP_NAMESPACE);
		    childElement.addAttribute(sFactory.createName("namespace"), SAP_NAMESPACE);
		    // The Record's name attribute carries the field's SAP header name, for example
		    // "Consumer", while its text node holds the value.
		    childElement.addAttribute(sFactory.createName("name"), headerField.getSapHeaderName());
		    childElement.addTextNode(value);
		    dynConfig.addChildElement(childElement);
		}
	    }
	    SOAPHeader sh = se.getHeader();
	    // A message may arrive without a header element, so one is created before the
	    // DynamicConfiguration block is attached.
	    if (sh == null) {
		sh = se.addHeader();
	    }
	    sh.addChildElement(dynConfig);
	    
	    if (log.isTraceEnabled()) {
		log.trace(SOAPUtils.getMsgAsString(mc.getMessage()));
	    }
	    return true;
	} catch (Exception ex) {
	    log.warn(ex);
	    return false;
	}
    }

    @Override
    public Set<QName> getHeaders() {
	// Declares the SAP Record element as a header this handler understands.
	QName q1 = new QName(SAP_NAMESPACE, "Record", "SAP");
	HashSet<QName> headers = new HashSet<QName>();
	headers.add(q1);
	return headers;

    }

    @Override
    public boolean handleFault(SOAPMessageContext messageContext) {
	return true;
    }

    @Override
    public void close(MessageContext context) {
    }

}
