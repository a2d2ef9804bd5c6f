package com.android.vcard.exception;

/**
 * Thrown when vCard data cannot be parsed.
 */
public class VCardException extends Exception {
    public VCardException() {
        super();
    }

    public VCardException(String message) {
        super(message);
    }
}
