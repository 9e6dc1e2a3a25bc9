/*
 * Holds one attachment's file name, content type and non-empty bytes, all checked in the
 * constructor, and builds a printable preview of the first ten bytes on first use for toString.
 */
package se.brarafen.utils.attachment;

import java.util.Arrays;

/**
 * Holder class for a webservice attachment
 */
public class AttachmentVO {

	private String fileName = null; 	
	private String contentType = null;	  
	private byte[] contentData = null;	 
	private String contentDataSample = null;

	/**
	 * Null name, null type, null data or zero-length data each throw IllegalArgumentException, so
	 * dataSize and the sample never meet a null array.
	 */
	public AttachmentVO(String fileName, String contentType, byte[] contentData) throws IllegalArgumentException {

		// fileName	
		if (fileName == null) {
			throw new IllegalArgumentException("null fileName not allowed");
		}
		
		// contentType
		if (contentType == null) {
			throw new IllegalArgumentException("null contentType not allowed");
		}
		
		// contentData	
		if (contentData == null) {
			throw new IllegalArgumentException("null contentData not allowed");
		}
		if (contentData.length == 0) {
			throw new IllegalArgumentException("empty contentData not allowed");
		}
		
		this.fileName = fileName;
		this.contentType = contentType;
		// The array is kept by reference, and getContentData hands out that same reference.
		this.contentData = contentData;

	}

	public String getFileName() {
		return fileName;
	}

	public String getContentType() {
		return contentType;
	}

	public byte[] getContentData() {
		return contentData;
	}

	// convenience methods
	
	public int dataSize() {
		return contentData.length;
	}
		
	public String getContentDataSample() {
		
		// Computed once and cached, so later changes to the shared array are not reflected in the
		// sample.
		if (contentDataSample == null) {
			
			if (contentData.length <= 10) {
				// Bytes are decoded with the platform default charset; for 25 bytes only the first
				// 10 are copied and decoded.
				contentDataSample = new String(contentData);
			} else {
				byte[] snippet = Arrays.copyOf(contentData, 10);
				contentDataSample = new String(snippet);
			}

		}
		return contentDataSample;
	}	

	@Override
	public String toString() {
		
		// Produces text like
		// AttachmentVO(fileName=[a.txt],contentType=[text/plain],dataSize=[3],contentDataSample=[abc]).
		StringBuffer sb = new StringBuffer();
		sb.append("AttachmentVO(");
		sb.append("fileName=");
		sb.append("[");
		sb.append(fileName);
		sb.append("]");
		sb.append(",");
		sb.append("contentType=");
		sb.append("[");
		sb.append(contentType);
		sb.append("]");
		sb.append(",");
		sb.append("dataSize=");
		sb.append("[");
		sb.append(contentData.length);
		sb.append("]");
		sb.append(",");
		sb.append("contentDataSample=");
		sb.append("[");
		sb.append(getContentDataSample());
		sb.append("]");
		sb.append(")");
		return sb.toString();
	}

}
