/*
 * JAX-WS client handler that carries attachments between a BindingProvider's contexts and SOAP
 * messages. Callers queue a DataHandler array with addAttachmentsToRequest before the call; JAX-WS
 * passes request-context properties to the message context, where handleMessage adds them as
 * attachment parts on outbound messages. On inbound messages it collects the attachment
 * DataHandlers and stores them in the message context with APPLICATION scope, so
 * getAttachmentsFromResponse can read them from the response context afterwards.
 * clearAllAttachments removes both keys so a reused provider starts clean.
 */
package se.brarafen.utils.attachment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.log4j.Logger;

public class AttachmentHandler implements Handler<MessageContext> {

	private static final Logger log = Logger.getLogger(AttachmentHandler.class);

	// -------------------------------------------------------------------- //
	// --- ATTRIBUTES ----------------------------------------------------- //
	// -------------------------------------------------------------------- //

	// map key value
	private static final String ATTACHMENTS_TO_SEND = "se.brarafen.utils.attachment.Attachment.Send";
	/**
	 * Property keys shared by the static helpers and the handler instance; both sides must use the
	 * same string or the data is never found.
	 */
	private static final String RECEIVED_ATTACHMENTS = "se.brarafen.utils.attachment.Attachment.Received";

	/**
	 * Stores the varargs array itself under the send key, replacing any array queued earlier on
	 * this provider; sendAttachments reads it back.
	 */
	public static void addAttachmentsToRequest(BindingProvider bindingProvider, DataHandler... dataHandlersForAttachments) {
		Map<String, Object> requestContext = bindingProvider.getRequestContext();
		requestContext.put(ATTACHMENTS_TO_SEND, dataHandlersForAttachments);
	}

	/**
	 * Call between requests on a reused provider, otherwise the queued array would be sent again
	 * and an earlier response's attachments would still be readable.
	 */
	public static void clearAllAttachments(BindingProvider bindingProvider) {
		// Remove from request context
		Map<String, Object> requestContext = bindingProvider.getRequestContext();
		requestContext.remove(ATTACHMENTS_TO_SEND);
		// Remove from response context
		Map<String, Object> responseContext = bindingProvider.getResponseContext();
		responseContext.remove(RECEIVED_ATTACHMENTS);
	}

	/**
	 * Returns null when the last response had no readable attachments, because receiveAttachments
	 * stores nothing for an empty result.
	 */
	public static DataHandler[] getAttachmentsFromResponse(BindingProvider bindingProvider) {
		Map<String, Object> responseContext = bindingProvider.getResponseContext();
		DataHandler[] vecDataHandlers = (DataHandler[]) responseContext.get(RECEIVED_ATTACHMENTS);
		return vecDataHandlers;
	}

	private void receiveAttachments(SOAPMessageContext sOAPMessageContext) {
		SOAPMessage sOAPMessage = sOAPMessageContext.getMessage();
		// Check for and handle attachments
		@SuppressWarnings("unchecked")
		Iterator<AttachmentPart> iteratorAttachments = sOAPMessage.getAttachments();
		if (iteratorAttachments != null) {
			List<DataHandler> listDataHandlers = new ArrayList<DataHandler>();
			while (iteratorAttachments.hasNext()) {
				AttachmentPart attachmentPart = iteratorAttachments.next();
				// A failing attachment is logged at debug and skipped, so the remaining ones are
				// still collected.
				try {
					// Get DataHandler
					DataHandler dataHandler = attachmentPart.getDataHandler();
					listDataHandlers.add(dataHandler);
				} catch (Throwable thr) {
					log.debug("Failed to access attachment.", thr);
				}
			}
			// With zero collected handlers the key is left unset rather than set to an empty
			// array.
			if (listDataHandlers.size() > 0) {
				DataHandler[] vecDataHandlers = listDataHandlers.toArray(new DataHandler[listDataHandlers.size()]);
				sOAPMessageContext.put(RECEIVED_ATTACHMENTS, vecDataHandlers);
				// APPLICATION scope is what makes the value visible through getResponseContext;
				// with the default HANDLER scope client code could not see it.
				sOAPMessageContext.setScope(RECEIVED_ATTACHMENTS, MessageContext.Scope.APPLICATION);
			}
		}
	}

	private void sendAttachments(SOAPMessageContext sOAPMessageContext) {
		// Attachments
		DataHandler[] dataHandlers = (DataHandler[]) sOAPMessageContext.get(ATTACHMENTS_TO_SEND);
		// A null or empty array leaves the outgoing message unchanged.
		if (dataHandlers != null && dataHandlers.length > 0) {
			SOAPMessage sOAPMessage = sOAPMessageContext.getMessage();
			log.info("-- Sets attachment content.");
			for (DataHandler dataHandler : dataHandlers) {
				AttachmentPart attachmentPart = sOAPMessage.createAttachmentPart(dataHandler);
				sOAPMessage.addAttachmentPart(attachmentPart);
				log.info("Added attachment.");
			}
		}
	}

	@Override
	public boolean handleMessage(MessageContext messageContext) {
		log.info("Enters 'handleMessage', messageContext = '" + messageContext + "'.");
		Boolean outbound = (Boolean) messageContext.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);

		// The cast needs this handler to be installed on a SOAP binding; the direction flag alone
		// decides between sending and receiving.
		SOAPMessageContext sOAPMessageContext = (SOAPMessageContext) messageContext;
		if (outbound.booleanValue()) {
			sendAttachments(sOAPMessageContext);
		} else {
			receiveAttachments(sOAPMessageContext);
		}
		// Returning true lets the handler chain and the message continue.
		return true;
	}

	@Override
	public boolean handleFault(MessageContext context) {
		// Faults pass through without touching attachments.
		return true;
	}

	@Override
	public void close(MessageContext context) {
	}
}
