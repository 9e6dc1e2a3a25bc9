/*
 * Gives tests a message context built on a real SAAJ message carrying chosen SOAP headers;
 * extending HashMap supplies the property methods of the context interface.
 */
package se.brarafen.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.soap.SOAPMessageContext;

/**
 * A SOAPMessageContext over a SAAJ request, as JBoss hands an endpoint; its properties are a map.
 */
public class TestSoapContext extends HashMap<String, Object> implements SOAPMessageContext {
    private static final long serialVersionUID = 1L;
    private SOAPMessage message;

    /** A request with a SOAP header element for each name and value pair, in namespace urn:test. */
    public static TestSoapContext request(String... soapHeaderNamesAndValues) throws SOAPException {
        TestSoapContext context = new TestSoapContext();
        context.message = MessageFactory.newInstance().createMessage();
        SOAPHeader header = context.message.getSOAPHeader();
        // Arguments come in name and value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last name; every header gets prefix h.
        for (int i = 0; i < soapHeaderNamesAndValues.length; i += 2) {
            header.addChildElement(soapHeaderNamesAndValues[i], "h", "urn:test").addTextNode(soapHeaderNamesAndValues[i + 1]);
        }
        return context;
    }

    public SOAPMessage getMessage() {
        return message;
    }

    public void setMessage(SOAPMessage message) {
        this.message = message;
    }

    public Object[] getHeaders(QName header, JAXBContext context, boolean allRoles) {
        // Header lookup through JAXB is not supported and throws; only the message from getMessage
        // carries the headers.
        throw new UnsupportedOperationException();
    }

    public Set<String> getRoles() {
        return Collections.emptySet();
    }

    /**
     * Scopes are not tracked: setting one does nothing and every property reports APPLICATION
     * scope.
     */
    public void setScope(String name, Scope scope) {
    }

    public Scope getScope(String name) {
        return Scope.APPLICATION;
    }
}
