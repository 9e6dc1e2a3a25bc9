/*
 * Checks request-supplied Attachment objects against configured limits and turns them into
 * DataHandlers queued on a BindingProvider through AttachmentHandler. validateAttachment runs its
 * checks in a fixed order, throwing AttachmentValidatorException with a distinct return code at
 * the first failure, and returns the decoded bytes. addAttachmetsToRequest checks the count,
 * validates each attachment, wraps the bytes with content type and file name, and registers the
 * array only after every attachment passed.
 */
package se.brarafen.utils.attachment.utils;

import java.util.List;

import javax.activation.DataHandler;
import javax.xml.ws.BindingProvider;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;

import se.brarafen.utils.ByteDataSource;
import se.brarafen.utils.Utils;
import se.brarafen.utils.attachment.AttachmentHandler;
import se.brarafen.utils.http.HttpUtils;

public class AttachmentValidator {

	private static Logger log = Logger.getLogger(AttachmentValidator.class);

	/**
	 * Validate an Attachment in a request object. Returns a byte[] with the decoded attachment data.
	 * 
	 * @param attachment
	 *            The attachment passed to us in request object.
	 * @param attachmentMaxKbytes
	 *            Maximum size of valid attachment.
	 * @param attachmentFileExtensions
	 *            Valid file extensions (comma-separated).
	 * @return byte[] The decoded attachment data.
	 * @throws AttachmentValidatorException
	 *             In case any validation part fails.
	 */
	public static byte[] validateAttachment(Attachment attachment, int attachmentMaxKbytes, String attachmentFileExtensions) throws AttachmentValidatorException {
		// *** The Attachment object must not be null ****************************
		if (attachment == null) {
			AttachmentValidatorException attachmentValidatorException = new AttachmentValidatorException(AttachmentValidatorReturnCode.ATTACHMENT_IS_NULL);
			throw attachmentValidatorException;
		}
		// *** Obtain content of attachment **************************************
		byte[] attachmentBytes = null;
		String attachmentAsBase64EncodedString = attachment.getAttachmentAsBase64EncodedString();
		// Null or empty content fails as NO_ATTACHMENT_DATA before any decoding is tried.
		if (StringUtils.isEmpty(attachmentAsBase64EncodedString)) {
			AttachmentValidatorException attachmentValidatorException = new AttachmentValidatorException(AttachmentValidatorReturnCode.NO_ATTACHMENT_DATA);
			throw attachmentValidatorException;
		}
		// *** Check content of attachment ****************************************
		try {
			// Any decoding exception becomes ILLEGAL_ATTACHMENT_DATA_FORMAT; the original
			// exception is not attached as a cause.
			attachmentBytes = HttpUtils.base64DecodeToArray(attachmentAsBase64EncodedString);
		} catch (Exception ex) {
			AttachmentValidatorException attachmentValidatorException = new AttachmentValidatorException(AttachmentValidatorReturnCode.ILLEGAL_ATTACHMENT_DATA_FORMAT);
			throw attachmentValidatorException;
		}
		// *** Check attachment size **********************************************
		int byteSize = attachmentBytes.length;
		// The limit applies to the decoded size in units of 1024 bytes: with 2 as the maximum,
		// 2048 bytes pass and 2049 fail.
		if (byteSize > attachmentMaxKbytes * 1024) {
			AttachmentValidatorException attachmentValidatorException = new AttachmentValidatorException(AttachmentValidatorReturnCode.ATTACHMENT_DATA_TOO_LARGE);
			throw attachmentValidatorException;
		}
		// *** Check filename *****************************************************
		String fileName = attachment.getAttachmentFilename();
		if (StringUtils.isEmpty(fileName)) {
			AttachmentValidatorException attachmentValidatorException = new AttachmentValidatorException(AttachmentValidatorReturnCode.NO_ATTACHMENT_FILENAME);
			throw attachmentValidatorException;
		}
		// *** Check filename for file-extension **********************************
		String extension = null;
		// The extension is everything after the first dot: "report.final.PDF" gives index 6, start
		// 7, "final.PDF", which lowercased as "final.pdf" will not match "pdf". No dot, or a name
		// whose first dot is its last character, leaves it null.
		int extensionPos = fileName.indexOf(".") + 1;
		if (extensionPos > 0 && extensionPos < fileName.length()) {
			extension = fileName.substring(extensionPos);
		}
		if (extension == null) {
			AttachmentValidatorException attachmentValidatorException = new AttachmentValidatorException(AttachmentValidatorReturnCode.NO_FILENAME_EXTENSION);
			throw attachmentValidatorException;
		}
		// *** Compare filename extension to list of valid extensions *************
		// (note: all extensions are compared in lowercase)
		extension = extension.toLowerCase();
		// Entries of the comma-separated list are trimmed and lowercased before comparing, so "
		// PDF, Txt" accepts "pdf" and "txt" extensions.
		String[] validExtensions = attachmentFileExtensions.split(",");
		boolean gotValidExtension = false;
		log.debug("Valid extensions: " + Utils.toString(validExtensions));
		for (int i = 0; i < validExtensions.length; i++) {
			String validExtension = validExtensions[i];
			log.debug("Checking: " + extension + " against: " + validExtension);
			if (extension.equals(validExtension.trim().toLowerCase())) {
				gotValidExtension = true;
				break; // for
			}
		}
		if (!gotValidExtension) {
			AttachmentValidatorException attachmentValidatorException = new AttachmentValidatorException(AttachmentValidatorReturnCode.ILLEGAL_FILENAME_EXTENSION);
			throw attachmentValidatorException;
		}
		return attachmentBytes;
	}

	public static void addAttachmetsToRequest(List<Attachment> attachmentList, BindingProvider bindingProvider, int attachmentMaxNrAttachments, int attachmentMaxKbytes, String attachmentFileExtensions) throws AttachmentValidatorException {
		DataHandler[] dataHandlerArray = null;
		// A null or empty list registers nothing and leaves any array queued earlier in the
		// request context in place.
		if (attachmentList != null && attachmentList.size() > 0) {
			// Check number of attachments before we validate the content.
			if (attachmentList.size() > attachmentMaxNrAttachments) {
				throw new AttachmentValidatorException(AttachmentValidatorReturnCode.TOO_MANY_ATTACHMENTS);
			}
			dataHandlerArray = new DataHandler[attachmentList.size()];
			for (int attachmentIndex = 0; attachmentIndex < attachmentList.size(); attachmentIndex++) {
				Attachment attachment = attachmentList.get(attachmentIndex);
				// Logs every field of the attachment at debug, including its base64 content.
				log.debug(ToStringBuilder.reflectionToString(attachment, ToStringStyle.MULTI_LINE_STYLE));
				byte[] attachmentMessageBytes = null;
				try {
					attachmentMessageBytes = AttachmentValidator.validateAttachment(attachment, attachmentMaxKbytes, attachmentFileExtensions);
				} catch (AttachmentValidatorException avExc) {
					AttachmentValidatorReturnCode attachmentValidatorReturnCode = avExc.getAttachmentValidatorReturnCode();
					String info = "Error in attachment data: '" + attachmentValidatorReturnCode.getExplanationString() + "'.";
					log.warn(info,avExc);
					throw avExc;
				}
				// Add new attachment
				ByteDataSource dataSource = new ByteDataSource(attachmentMessageBytes);
				dataSource.setContentType(attachment.getAttachmentContentType());
				dataSource.setName(attachment.getAttachmentFilename());
				DataHandler handler = new DataHandler(dataSource);
				// The array index matches the list index, so attachments keep their request order.
				dataHandlerArray[attachmentIndex] = handler;
			}
			AttachmentHandler.addAttachmentsToRequest(bindingProvider, dataHandlerArray);
		}
	}
}
