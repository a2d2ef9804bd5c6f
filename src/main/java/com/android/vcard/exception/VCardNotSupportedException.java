package com.android.vcard.exception;

/**
 * Thrown for vCard data that is well formed but uses a form the parser does not handle.
 */
public class VCardNotSupportedException extends VCardException {
    public VCardNotSupportedException() {
        super();
    }

    public VCardNotSupportedException(String message) {
        super(message);
    }
}
