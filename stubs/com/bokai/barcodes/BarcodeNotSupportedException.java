package com.bokai.barcodes;

/**
 * Stand-in for the barcode library's exception for a barcode type it does not know.
 */
public class BarcodeNotSupportedException extends Exception {
    private static final long serialVersionUID = 1L;

    public BarcodeNotSupportedException(String message) {
        super(message);
    }
}
