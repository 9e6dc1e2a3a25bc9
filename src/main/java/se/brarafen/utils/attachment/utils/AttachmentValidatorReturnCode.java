/*
 * Reasons an attachment fails validation, each mapped to fixed English text that
 * AttachmentValidatorException uses as its default message.
 */
package se.brarafen.utils.attachment.utils;

public enum AttachmentValidatorReturnCode {

	
	TOO_MANY_ATTACHMENTS,
	NO_ATTACHMENT_DATA,
	ILLEGAL_ATTACHMENT_DATA_FORMAT,
	ATTACHMENT_DATA_TOO_LARGE,
	NO_ATTACHMENT_FILENAME,
	NO_FILENAME_EXTENSION,
	ILLEGAL_FILENAME_EXTENSION,
	ATTACHMENT_IS_NULL
	;


	/**
	 * Each of the eight constants has a branch, so the result is never null for them; a constant
	 * added without a branch would give a null message.
	 */
	public String getExplanationString() {
		
		String explanation = null;
		if (this.equals(TOO_MANY_ATTACHMENTS)) {
			explanation = "Too many attachments";
		} else if (this.equals(NO_ATTACHMENT_DATA)) {
			explanation = "No attachment data";			
		} else if (this.equals(ILLEGAL_ATTACHMENT_DATA_FORMAT)) {
			explanation = "Illegal attachment data format";			
		} else if (this.equals(ATTACHMENT_DATA_TOO_LARGE)) {
			explanation = "Attachment data is too large";			
		} else if (this.equals(NO_ATTACHMENT_FILENAME)) {
			explanation = "No attachment file name specified";						
		} else if (this.equals(NO_FILENAME_EXTENSION)) {
			explanation = "No file name extension specified";									
		} else if (this.equals(ILLEGAL_FILENAME_EXTENSION)) {
			explanation = "Illegal file name extension specified";									
		} else if (this.equals(ATTACHMENT_IS_NULL)) {
			explanation = "Attachment cannot be null";
		}
		return explanation;
	}

}
