package com.android.vcard.exception;

/**
 * Thrown when a vCard holds another BEGIN:VCARD before its own END:VCARD.
 */
public class VCardNestedException extends VCardNotSupportedException {
    public VCardNestedException() {
        super();
    }

    public VCardNestedException(String message) {
        super(message);
    }
}
