/*
 * A JAX-WS SOAP handler that writes every inbound and outbound SOAP message to the trace log as a
 * string. It never changes or blocks a message, since both handler methods return true. The
 * message is serialized only when trace logging is on, so nothing is serialized when tracing is
 * off.
 */
package se.brarafen.utils.soap;

import java.util.Collections;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.log4j.Logger;

import se.brarafen.utils.http.SOAPUtils;

public class MessageTraceHandler implements SOAPHandler<SOAPMessageContext> {

	private static final Logger log = Logger
			.getLogger(MessageTraceHandler.class);

	@Override
	public boolean handleMessage(SOAPMessageContext mc) {
		// The direction check and serialization sit inside this guard so that untraced traffic
		// pays no serialization cost.
		if (log.isTraceEnabled()) {

			// Unboxing assumes the runtime always sets MESSAGE_OUTBOUND_PROPERTY; a missing value
			// would throw a NullPointerException here.
			boolean outbound = (Boolean) mc
					.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);

			SOAPMessage msg = mc.getMessage();
			if (msg != null) {
				if (outbound) {
					log.trace("OUT:\n" + SOAPUtils.getMsgAsString(msg));
				} else {
					log.trace("IN:\n" + SOAPUtils.getMsgAsString(msg));
				}
			}
		}
		return true;
	}

	@Override
	public Set<QName> getHeaders() {
		// An empty set means this handler claims no header blocks as understood.
		return Collections.EMPTY_SET;
	}

	@Override
	public boolean handleFault(SOAPMessageContext messageContext) {
		return true;
	}

	@Override
	public void close(MessageContext context) {
	}

}
