package com.android.vcard.exception;

/**
 * Thrown when a vCard's VERSION is not the one the parser reads.
 */
public class VCardVersionException extends VCardException {
    public VCardVersionException() {
        super();
    }

    public VCardVersionException(String message) {
        super(message);
    }
}
