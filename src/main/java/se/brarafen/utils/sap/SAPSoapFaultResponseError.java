/*
 * Fault categories that SAPSoapFaultHandler puts into a SAPSOAPFaultException.
 */
package se.brarafen.utils.sap;

public enum SAPSoapFaultResponseError {
	UNKNOWN_ERROR_WHEN_COM_WITH_EXTERNAL_SYSTEM,
	INCONSITENCY_ERROR;
}
