package com.bokai.barcodes;

/**
 * Stand-in for the barcode library's exception for data the barcode type cannot encode.
 */
public class InvalidDataException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
