package se.brarafen.utils.soap;

public enum SAPHeaderField {
	/**
	 * Each constant's toString() is also the request-context key used by SAPHeadersHandler, so
	 * renaming a constant changes that key.
	 */
	XHEADERNAME1("XHeaderName1"), // Consumer on in header
	XHEADERNAME2("XHeaderName2"),
	XHEADERNAME3("XHeaderName3"), // ApplicationUser on in header
	CONSUMER("Consumer"),
	USER("User");
	
	private String sapHeaderName;
	
	private SAPHeaderField(String sapName) {
		this.sapHeaderName = sapName;
	}
	
	public String getSapHeaderName() {
		return sapHeaderName;
	}
}
