/*
 * Helpers for JAX-WS code: registering a handler on a port's binding, dumping a SOAP message to
 * text, and reading named values from an incoming message. Header lookups try SOAP header elements
 * first and then transport MIME headers, matching names without regard to case.
 */
package se.brarafen.utils.http;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.MimeHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPMessageContext;
import javax.xml.ws.soap.SOAPBinding;

public class SOAPUtils {
    private static final String CLIENT_NAME_SOAP_HEADER = "ClientName";
    private static final String USER_NAME_SOAP_HEADER = "UserName";
    private static final String ORGANIZATION_NAME_SOAP_HEADER = "OrganizationName";

    /**
     * Binding.getHandlerChain returns a copy, so the handler is added to that copy and written
     * back with setHandlerChain. If a handler of exactly the same class is already present, even
     * as a different instance, nothing changes; subclasses do not count as the same class.
     */
    public static void addHandlerToChain(BindingProvider bindingProvider, Handler handler) {
        SOAPBinding soapBinding = (SOAPBinding) bindingProvider.getBinding();
        List<Handler> handlerChain = soapBinding.getHandlerChain();
        if (handlerChain == null) {
            handlerChain = new ArrayList<Handler>();
        }
        Iterator<Handler> iteratorHandler = handlerChain.iterator();
        while (iteratorHandler.hasNext()) {
            Handler h = iteratorHandler.next();
            if (h.getClass() == handler.getClass()) {
                return;	// Already added!
            }
        }
        handlerChain.add(handler);
        soapBinding.setHandlerChain(handlerChain);
    }

    public static String getMsgAsString(SOAPMessage message) {
        String msg = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            message.writeTo(baos);
            // toString decodes with the platform default charset. On any failure the stack trace
            // is printed and null is returned.
            msg = baos.toString();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    public static String getClientNameFromHeader(MessageContext context) {
        return getHeaderValue(context, CLIENT_NAME_SOAP_HEADER);
    }

    public static String getUserNameFromHeader(MessageContext context) {
        return getHeaderValue(context, USER_NAME_SOAP_HEADER);
    }

    public static String getOrganizationNameFromHeader(MessageContext context) {
        return getHeaderValue(context, ORGANIZATION_NAME_SOAP_HEADER);
    }

    /**
     * The SOAP header value wins: if both a UserName element and a UserName MIME header exist, the
     * element's text is returned.
     */
    public static String getHeaderValue(MessageContext context, String name) {
        String value;
        value = getSOAPHeaderValue(context, name);
        if (value != null)
            return value;
        return getMIMEHeaderValue(context, name);
    }

    public static String getSOAPHeaderValue(MessageContext context, String headerName) {
        try {
            // Needs a SOAPMessageContext. Any exception, such as a failed cast or a message
            // without a SOAP header, is swallowed and gives null.
            Iterator<SOAPHeaderElement> it = ((SOAPMessageContext)context).getMessage().getSOAPHeader().examineAllHeaderElements();
            while (it.hasNext()) {
                SOAPHeaderElement header =  it.next();
                String qName = header.getElementName().getQualifiedName();
                String lName = header.getElementName().getLocalName();
                String value = header.getValue();
                // Matches either the prefixed name such as "ns:UserName" or the bare local name
                // "UserName", ignoring case, and the first matching element wins.
                if (headerName.equalsIgnoreCase(qName) || headerName.equalsIgnoreCase(lName)) {
                    return value;
                }
            }
        } catch(Exception e) { }
        return null;
    }

    public static String getMIMEHeaderValue(MessageContext context, String headerName) {
        try {
            Iterator<MimeHeader> it = ((SOAPMessageContext)context).getMessage().getMimeHeaders().getAllHeaders();
            while (it.hasNext()) {
                MimeHeader header =  it.next();
                String name = header.getName();
                String value = header.getValue();
                // The first MIME header whose name matches, ignoring case, supplies the value.
                if (name.equalsIgnoreCase(headerName)) {
                    return value;
                }
            }
        } catch(Exception e) { }
        return null;
    }

}
