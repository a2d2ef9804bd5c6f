package com.android.vcard;

/**
 * Parses vCard 3.0 text: folded lines lose the one space or tab that starts the continuation,
 * parameters are NAME=value[,value] with optional double quotes (a bare value counts as TYPE),
 * "ENCODING=b" marks base64, and nested vCards are accepted. Throws
 * {@link com.android.vcard.exception.VCardVersionException} at a VERSION other than 3.0.
 */
public class VCardParser_V30 extends VCardParser_V21 {
    public VCardParser_V30() {
        super("3.0", true);
    }
}
