/*
 * Carries one file across a JAXB-bound web service interface as Base64 text, a file name and a
 * content type, with a no-argument constructor for the binder and a three-value constructor for
 * callers; it is also Serializable.
 */
package se.brarafen.utils.attachment.utils;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * An attachment element of a web service request: the data as a Base64 string, the file name and
 * the content type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Attachment implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * FIELD access binds these private fields directly, so the getters and setters play no part in
	 * the XML; required marks each element as mandatory in the schema JAXB derives.
	 */
	@XmlElement(required = true)
	private String attachmentAsBase64EncodedString;

	@XmlElement(required = true)
	private String attachmentFilename;

	@XmlElement(required = true)
	private String attachmentContentType;

	public Attachment() {
		// JAXB needs this no-argument constructor to create instances when unmarshalling.
		super();
	}

	public Attachment(String attachmentAsBase64EncodedString, String attachmentFilename, String attachmentContentType) {
		this.attachmentAsBase64EncodedString = attachmentAsBase64EncodedString;
		this.attachmentFilename = attachmentFilename;
		this.attachmentContentType = attachmentContentType;
	}

	public String getAttachmentAsBase64EncodedString() {
		return attachmentAsBase64EncodedString;
	}

	public void setAttachmentAsBase64EncodedString(String attachmentAsBase64EncodedString) {
		this.attachmentAsBase64EncodedString = attachmentAsBase64EncodedString;
	}

	public String getAttachmentFilename() {
		return attachmentFilename;
	}

	public void setAttachmentFilename(String attachmentFilename) {
		this.attachmentFilename = attachmentFilename;
	}

	public String getAttachmentContentType() {
		return attachmentContentType;
	}

	public void setAttachmentContentType(String attachmentContentType) {
		this.attachmentContentType = attachmentContentType;
	}
}
