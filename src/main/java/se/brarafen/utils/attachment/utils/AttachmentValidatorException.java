/*
 * Checked exception carrying an AttachmentValidatorReturnCode so callers can branch on the failure
 * reason, with the code's explanation as default message.
 */
package se.brarafen.utils.attachment.utils;

public class AttachmentValidatorException extends Exception {

	private AttachmentValidatorReturnCode attachmentValidatorReturnCode = null;
	
	public AttachmentValidatorException(AttachmentValidatorReturnCode attachmentValidatorReturnCode) {
		// A null code fails here with NullPointerException because its explanation is read for the
		// message.
		super(attachmentValidatorReturnCode.getExplanationString());
		this.attachmentValidatorReturnCode = attachmentValidatorReturnCode;
	}	

	/**
	 * An explicit message replaces the explanation text, but the code is still stored for
	 * getAttachmentValidatorReturnCode.
	 */
	public AttachmentValidatorException(AttachmentValidatorReturnCode attachmentValidatorReturnCode, String message, Throwable cause) {
		super(message, cause);
		this.attachmentValidatorReturnCode = attachmentValidatorReturnCode;
	}

	public AttachmentValidatorException(AttachmentValidatorReturnCode attachmentValidatorReturnCode, String message) {
		super(message);
		this.attachmentValidatorReturnCode = attachmentValidatorReturnCode;
	}

	public AttachmentValidatorException(AttachmentValidatorReturnCode attachmentValidatorReturnCode, Throwable cause) {
		super(attachmentValidatorReturnCode.getExplanationString(), cause);
		this.attachmentValidatorReturnCode = attachmentValidatorReturnCode;
	}
	
	
	/**
	 * Lets callers recover the reason even when the message was customised.
	 */
	public AttachmentValidatorReturnCode getAttachmentValidatorReturnCode() {
		return this.attachmentValidatorReturnCode;
	}

}
