/*
 * A checked exception that carries a SAPSoapFaultResponseError category next to its message, so
 * callers can branch on the kind of back-end fault.
 */
package se.brarafen.utils.sap;

public class SAPSOAPFaultException extends Exception {
	
	private SAPSoapFaultResponseError sAPSoapFaultResponseError = null;
	
	public SAPSOAPFaultException (String errorMsg, SAPSoapFaultResponseError sapSoapFaultResponseError) {
		super (errorMsg);
		setSAPSoapFaultResponseError(sapSoapFaultResponseError);
	}
	
	/**
	 * With this constructor the exception message stays null and only the category is set.
	 */
	public SAPSOAPFaultException (SAPSoapFaultResponseError sapSoapFaultResponseError) {
		setSAPSoapFaultResponseError(sapSoapFaultResponseError);
	}
	
	public SAPSoapFaultResponseError getSAPSoapFaultResponseError() {
		return sAPSoapFaultResponseError;
	}
	public void setSAPSoapFaultResponseError(SAPSoapFaultResponseError soapFaultResponseError) {
		sAPSoapFaultResponseError = soapFaultResponseError;
	}
}
