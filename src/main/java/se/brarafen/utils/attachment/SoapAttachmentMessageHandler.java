/*
 * SOAP handler that adds attachment parts to any message it handles, outbound or inbound, taking a
 * DataHandler array that addAttachments placed in the message context. Once the parts are added
 * the key is removed, so handling the same context again does not attach them twice.
 */
package se.brarafen.utils.attachment;

import java.util.Collections;
import java.util.Set;

import javax.activation.DataHandler;
import javax.xml.namespace.QName;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.log4j.Logger;

public class SoapAttachmentMessageHandler implements SOAPHandler<SOAPMessageContext> {

	private static final Logger log = Logger.getLogger(SoapAttachmentMessageHandler.class);

	// -------------------------------------------------------------------- //
	// --- ATTRIBUTES ----------------------------------------------------- //
	// -------------------------------------------------------------------- //

	// map key value
	private static final String ATTACHMENTS = "se.brarafen.utils.attachment.Attachments";

	/**
	 * Must be called on the context this handler later receives, before it runs; the array is
	 * stored as given.
	 */
	public static void addAttachments(MessageContext messageContext, DataHandler... attachmentDataHandlers) {
		messageContext.put(ATTACHMENTS, attachmentDataHandlers);
	}

	@Override
	public boolean handleMessage(SOAPMessageContext sOAPMessageContext) {
		// Any error is logged and swallowed, and true is still returned, so the message goes on
		// possibly with only some attachments added.
		try {
			// Attachments
			DataHandler[] dataHandlers = (DataHandler[]) sOAPMessageContext.get(ATTACHMENTS);
			if (dataHandlers != null && dataHandlers.length > 0) {
				SOAPMessage sOAPMessage = sOAPMessageContext.getMessage();
				log.info("-- Sets attachment content.");
				for (DataHandler dataHandler : dataHandlers) {
					AttachmentPart attachmentPart = sOAPMessage.createAttachmentPart(dataHandler);
					sOAPMessage.addAttachmentPart(attachmentPart);
					log.info("Added attachment.");
				}
				// Remove after processing
				sOAPMessageContext.remove(ATTACHMENTS);
			}
		} catch (Throwable thr) {
			log.error("Failed to handle message.", thr);
		}
		return true;
	}

	@Override
	public Set<QName> getHeaders() {
		// Claims no headers, so it understands no mustUnderstand header.
		return Collections.<QName> emptySet();
	}

	@Override
	public boolean handleFault(SOAPMessageContext messageContext) {
		return true;
	}

	@Override
	public void close(MessageContext context) {
	}
}
