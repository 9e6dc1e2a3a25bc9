/*
 * Sorts a SOAP fault from the SAP back end into a SAPSOAPFaultException. handleSOAPFaultFromSAP
 * pulls the "text", "context" and "code" values out of the fault detail with the private lookup
 * helper, and logs all three. It then cuts the text at its third colon and matches the leading
 * part against known validation message prefixes. Any text with a colon past its first character
 * becomes an INCONSITENCY_ERROR with a readable explanation; any other text becomes
 * UNKNOWN_ERROR_WHEN_COM_WITH_EXTERNAL_SYSTEM. The exception is returned, not thrown, so the
 * caller decides whether to throw it.
 */
package se.brarafen.utils.sap;

import java.util.Iterator;

import javax.xml.soap.Detail;
import javax.xml.soap.DetailEntry;
import javax.xml.soap.SOAPFault;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class SAPSoapFaultHandler {
	
	private final static String SAP_EXCEPTION_INITIAL_INFO = "Received exception from SAP indicating: ";
	/**
	 * Each prefix ends just before the third colon of a fault text. It equals the technical key
	 * that handleSOAPFaultFromSAP cuts out when the text names this schema validation error.
	 */
	private final static String SAP_EXCEPTION_FIELD_LENGTH_TOO_SMALL = "com.sap.engine.interfaces.messaging.api.exception.MessagingException: com.sap.engine.interfaces.messaging.api.exception.MessageFormatException: cvc-minLength-valid";
	private final static String SAP_EXCEPTION_FIELD_LENGTH_TOO_SMALL_INFO_TEXT = "Empty field (less than the minimum field length)";
	
	private final static String SAP_EXCEPTION_FIELD_LENGTH_TOO_BIG = "com.sap.engine.interfaces.messaging.api.exception.MessagingException: com.sap.engine.interfaces.messaging.api.exception.MessageFormatException: cvc-maxLength-valid";
	private final static String SAP_EXCEPTION_FIELD_LENGTH_TOO_BIG_INFO_TEXT = "Exceeded maximum field length";
	
	private final static String SAP_EXCEPTION_MISSING_FIELD = "com.sap.engine.interfaces.messaging.api.exception.MessagingException: com.sap.engine.interfaces.messaging.api.exception.MessageFormatException: cvc-complex-type.2.4.a";
	private final static String SAP_EXCEPTION_MISSING_FIELD_INFO_TEXT = "Missing field/wrong field name";

	private final static String SAP_EXCEPTION_INCORRECT_DATA_TYPE = "com.sap.engine.interfaces.messaging.api.exception.MessagingException: com.sap.engine.interfaces.messaging.api.exception.MessageFormatException: cvc-datatype-valid.1.2.1";
	private final static String SAP_EXCEPTION_INCORRECT_DATA_TYPE_INFO_TEXT = "Incorrect data type";
	
	private final static String SAP_EXCEPTION_ILLEGAL_ENUM_VALUE = "com.sap.engine.interfaces.messaging.api.exception.MessagingException: com.sap.engine.interfaces.messaging.api.exception.MessageFormatException: cvc-enumeration-valid";
	private final static String SAP_EXCEPTION_ILLEGAL_ENUM_VALUE_INFO_TEXT = "Illegal enumeration value";
	
	
	/**
	 * Fallback explanation for texts that match none of the five known prefixes.
	 */
	private final static String SAP_EXCEPTION_OTHER_ERRORS = "Missing data or incorrect data format";
	
	private static Logger log = Logger.getLogger(SAPSoapFaultHandler.class);
	
	public static SAPSOAPFaultException handleSOAPFaultFromSAP(SOAPFaultException sOAPFaultException) {
		
		SOAPFault sOAPFault = sOAPFaultException.getFault();
		
		log.info("Got SOAPFaultException:" + sOAPFaultException
				+ "\n  SOAPFault:" + sOAPFault);
		
		Detail detail = sOAPFault.getDetail();
		// Only "text" drives the result; context and code are looked up only so they can be
		// logged.
		String text = getTextContentFromDetailForElement(detail, "text");
		String context = getTextContentFromDetailForElement(detail, "context");
		String code = getTextContentFromDetailForElement(detail, "code");

		log.info("Info. in SOAPFault:" + "\ncontext:\n  '"
				+ context + "'" + "\ncode:\n  '" + code + "'" + "\ntext:\n  '"
				+ text + "'");
		
		// get first part of text:
		
		int fromIndex = -1;
		// The loop moves fromIndex forward to each next colon, stopping after three colons or when
		// none is left. For "a.MessagingException: b.MessageFormatException: cvc-maxLength-valid:
		// value too long", fromIndex ends at the third colon.
		int nrOfSearchesDone = 0;
		final int nrOfSearchesToDo = 3;
		int nextFromIndex;
		
		if (text != null) {
			while (nrOfSearchesDone < nrOfSearchesToDo) {
				nextFromIndex = text.indexOf(":", fromIndex + 1);
				// indexOf returns -1 when no further colon exists, which is never greater than
				// fromIndex, so the loop ends early for texts with fewer than three colons.
				if (nextFromIndex > fromIndex) {
					fromIndex = nextFromIndex;
					nrOfSearchesDone++;
				}
				else {
					break;
				}
			}
		}
			
		// fromIndex stays -1 for a null text or a text without colons. A text whose only colon is
		// at index 0 also lands in the else branch.
		if (fromIndex > 0) { // i.e. at least one occurrence of ':' in text
			
			// For the maxLength example above, technicalKey is the text before the third colon,
			// which equals SAP_EXCEPTION_FIELD_LENGTH_TOO_BIG. logText is the rest, " value too
			// long". With fewer than three colons, technicalKey ends at the last colon found.
			String technicalKey = text.substring(0, fromIndex);
			String logText = text.substring(fromIndex + 1);
			log.warn("SOAPFault text:"
					+ "\ntechnicalKey:\n  '" + technicalKey + "'"
					+ "\nlogText:\n  '" + logText + "'");
			
			String info;
			
			// The checks run in a fixed order and the first contained prefix wins. Every branch,
			// the fallback included, returns the same INCONSITENCY_ERROR category and differs only
			// in the message.
			if (technicalKey.indexOf(SAP_EXCEPTION_FIELD_LENGTH_TOO_SMALL) >= 0) {
				info = SAP_EXCEPTION_INITIAL_INFO + SAP_EXCEPTION_FIELD_LENGTH_TOO_SMALL_INFO_TEXT;
				log.warn(info);
				return new SAPSOAPFaultException (info, SAPSoapFaultResponseError.INCONSITENCY_ERROR);
			}
			
			if (technicalKey.indexOf(SAP_EXCEPTION_FIELD_LENGTH_TOO_BIG) >= 0) {
				info = SAP_EXCEPTION_INITIAL_INFO + SAP_EXCEPTION_FIELD_LENGTH_TOO_BIG_INFO_TEXT;
				log.warn(info);
				return new SAPSOAPFaultException (info, SAPSoapFaultResponseError.INCONSITENCY_ERROR);
			}
			
			if (technicalKey.indexOf(SAP_EXCEPTION_MISSING_FIELD) >= 0) {
				info = SAP_EXCEPTION_INITIAL_INFO + SAP_EXCEPTION_MISSING_FIELD_INFO_TEXT;
				log.warn(info);
				return new SAPSOAPFaultException (info, SAPSoapFaultResponseError.INCONSITENCY_ERROR);
			}
			
			if (technicalKey.indexOf(SAP_EXCEPTION_INCORRECT_DATA_TYPE) >= 0) {
				info = SAP_EXCEPTION_INITIAL_INFO + SAP_EXCEPTION_INCORRECT_DATA_TYPE_INFO_TEXT;
				log.warn(info);
				return new SAPSOAPFaultException (info, SAPSoapFaultResponseError.INCONSITENCY_ERROR);
			}
			
			if (technicalKey.indexOf(SAP_EXCEPTION_ILLEGAL_ENUM_VALUE) >= 0) {
				info = SAP_EXCEPTION_INITIAL_INFO + SAP_EXCEPTION_ILLEGAL_ENUM_VALUE_INFO_TEXT;
				log.warn(info);
				return new SAPSOAPFaultException (info, SAPSoapFaultResponseError.INCONSITENCY_ERROR);
			}
			
			info = SAP_EXCEPTION_INITIAL_INFO + SAP_EXCEPTION_OTHER_ERRORS;
			log.warn(info);
			return new SAPSOAPFaultException (info, SAPSoapFaultResponseError.INCONSITENCY_ERROR);	
		}	
		else {
			// No message is set here, so only the category tells the caller that the fault could
			// not be interpreted.
			return new SAPSOAPFaultException (SAPSoapFaultResponseError.UNKNOWN_ERROR_WHEN_COM_WITH_EXTERNAL_SYSTEM);
		}
	}
	
	/**
	 * Returns the value of the first Text child of the first element named elementName in any
	 * detail entry. It searches entries in iterator order and each entry's descendants in document
	 * order. It returns null if detail is null, no such element exists, or none of the matching
	 * elements has a direct Text child.
	 */
	private static String getTextContentFromDetailForElement(Detail detail, String elementName) {
		
		if (detail == null) {
			return null;
		}
		
		Iterator iteratorDetailEntries = detail.getDetailEntries();
		
		while (iteratorDetailEntries.hasNext()) {
			DetailEntry detailEntry = (DetailEntry) iteratorDetailEntries.next();
			NodeList nodeList = detailEntry.getElementsByTagName(elementName);
			if (nodeList != null) {
				final int length = nodeList.getLength();
				for (int index = 0; index < length; index++) {
					Node node = nodeList.item(index);
					// A matching element whose first children are not text, for example nested
					// elements, is skipped, and the search goes on with the next match.
					if (node instanceof Element) {
						NodeList nodeListChildren = node.getChildNodes();
						if (nodeListChildren != null) {
							final int lengthChildren = nodeListChildren.getLength();
							for (int i = 0; i < lengthChildren; i++) {
								Node nodeChild = nodeListChildren.item(i);
								if (nodeChild instanceof Text) {
									return nodeChild.getNodeValue();
								}
							}	
						}
					}
			
				}
			}
		}
		return null;
	}
}
