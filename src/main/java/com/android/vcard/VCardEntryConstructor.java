/*
 * Builds contact entries from parser events. startEntry pushes a new entry onto a stack, and the
 * property events fill per-property fields: the name, the parameters and the first value.
 * endProperty then decodes and splits the value and adds it to the innermost open entry. endEntry
 * pops that entry, consolidates it and passes it to each handler in the order the handlers were
 * added; start and end bracket the run for the same handlers. A nested card uses the same stack,
 * so an inner card is finished and handed out before the card that contains it.
 */
package com.android.vcard;

import android.accounts.Account;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Builds a {@link VCardEntry} per vCard from parser events and hands each finished entry to the
 * registered {@link VCardEntryHandler}s. Values are decoded here: base64 to bytes; quoted-printable
 * to bytes, read in the property's CHARSET (else the target charset); plain text is turned back
 * into the bytes it was read from (source charset) and read in CHARSET or the target charset.
 * Source defaults to ISO-8859-1 and target to UTF-8. N, ADR, ORG, SOUND and X-ANDROID-CUSTOM
 * are split at ";" and CATEGORIES at ","; backslash escapes are undone ("\n" only in 3.0 cards).
 */
public class VCardEntryConstructor implements VCardInterpreter {
    private static final String DEFAULT_SOURCE_CHARSET = "ISO-8859-1";
    private static final String DEFAULT_TARGET_CHARSET = "UTF-8";
    /**
     * Compared against the upper-cased property name. Values of these properties become several
     * values, one per ";"-separated part.
     */
    private static final List<String> SEMICOLON_LISTS = Arrays.asList("N", "ADR", "ORG", "SOUND", "X-ANDROID-CUSTOM");

    private final String mSourceCharset;
    private final String mTargetCharset;
    private final List<VCardEntryHandler> mEntryHandlers = new ArrayList<VCardEntryHandler>();
    /**
     * Holds the open cards, innermost last, so properties always go to the card opened most
     * recently.
     */
    private final LinkedList<VCardEntry> mEntryStack = new LinkedList<VCardEntry>();
    /**
     * Set by a VERSION property and reset only when an outermost card starts. A nested card
     * therefore keeps its outer card's setting until it reports a VERSION of its own.
     */
    private boolean mV30;

    /**
     * These four fields are reset by startProperty and read by endProperty. mParamType is the type
     * last reported, and each following parameter value is filed under it.
     */
    private String mPropertyName;
    private String mParamType;
    private Map<String, List<String>> mParams;
    private String mValue;

    /**
     * strictLineBreaking, vcardType and account are accepted for the callers' sake: line breaks
     * are handled by the parser, and entries neither depend on the type nor use an account.
     */
    public VCardEntryConstructor(String inputCharset, String targetCharset, boolean strictLineBreaking,
            int vcardType, Account account) {
        mSourceCharset = inputCharset != null ? inputCharset : DEFAULT_SOURCE_CHARSET;
        mTargetCharset = targetCharset != null ? targetCharset : DEFAULT_TARGET_CHARSET;
    }

    public void addEntryHandler(VCardEntryHandler entryHandler) {
        mEntryHandlers.add(entryHandler);
    }

    /** Drops the entry being built (e.g. after a parser gave up half-way); handlers stay. */
    public void clear() {
        // With the stack empty, a later endEntry returns at once, so the dropped entry never
        // reaches a handler.
        mEntryStack.clear();
        mPropertyName = null;
        mParams = null;
        mValue = null;
    }

    public void start() {
        for (VCardEntryHandler handler : mEntryHandlers) {
            handler.onStart();
        }
    }

    public void end() {
        for (VCardEntryHandler handler : mEntryHandlers) {
            handler.onEnd();
        }
    }

    public void startEntry() {
        if (mEntryStack.isEmpty()) {
            // Only an outermost card resets the 3.0 flag; a nested card inherits it.
            mV30 = false;
        }
        mEntryStack.addLast(new VCardEntry());
    }

    public void endEntry() {
        // An endEntry with no open card, including one after clear(), is ignored.
        if (mEntryStack.isEmpty()) {
            return;
        }
        VCardEntry entry = mEntryStack.removeLast();
        // Fields are consolidated before any handler sees the entry.
        entry.consolidateFields();
        for (VCardEntryHandler handler : mEntryHandlers) {
            handler.onEntryCreated(entry);
        }
    }

    public void startProperty() {
        mPropertyName = null;
        mParamType = null;
        // A new map for each property, so one property's parameters never carry into the next.
        mParams = new HashMap<String, List<String>>();
        mValue = null;
    }

    public void propertyGroup(String group) {
    }

    public void propertyName(String name) {
        mPropertyName = name;
    }

    public void propertyParamType(String type) {
        // Upper-cased so that "encoding" and "ENCODING" share one key, which first() looks up in
        // upper case.
        mParamType = type.toUpperCase();
    }

    public void propertyParamValue(String value) {
        // A value reported before any type is filed under TYPE. The type is not reset between
        // parameters of the same property.
        if (mParamType == null) {
            mParamType = "TYPE";
        }
        List<String> values = mParams.get(mParamType);
        if (values == null) {
            values = new ArrayList<String>();
            mParams.put(mParamType, values);
        }
        // Only TYPE values are recoded into the target charset. CHARSET and ENCODING values stay
        // exactly as read.
        values.add(mParamType.equals("TYPE") ? recode(value, mTargetCharset) : value);
    }

    public void propertyValues(List<String> values) {
        if (values != null && values.size() > 0) {
            // Only the first value is kept. A null or empty list leaves mValue null, and
            // endProperty then drops the property.
            mValue = values.get(0);
        }
    }

    public void endProperty() {
        // Drops a property that is outside any card, has no name, or has no value.
        if (mEntryStack.isEmpty() || mPropertyName == null || mValue == null) {
            return;
        }
        String name = mPropertyName.toUpperCase();
        if (name.equals("VERSION")) {
            // VERSION is consumed here and never added to the entry. For example, " 3.0 " sets the
            // flag and "2.1" clears it.
            mV30 = mValue.trim().equals("3.0");
            return;
        }
        String encoding = first("ENCODING");
        String charset = first("CHARSET");
        if (charset == null) {
            // With no CHARSET parameter the target charset is used. If it matches the source
            // charset, recode returns the text unchanged.
            charset = mTargetCharset;
        }
        byte[] bytes = null;
        String text;
        if (encoding != null && (encoding.equalsIgnoreCase("BASE64") || encoding.equalsIgnoreCase("B"))) {
            try {
                // White space left between base64 lines is stripped before decoding. A malformed
                // payload drops the whole property. The raw text stays as the value, and the bytes
                // carry the decoded data.
                bytes = Base64.decode(mValue.replaceAll("\\s", ""), Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                return;
            }
            text = mValue;
        } else if (encoding != null && encoding.equalsIgnoreCase("QUOTED-PRINTABLE")) {
            // The characters are turned back into bytes in the source charset, then "=XX" escapes
            // are decoded, and the result is read in charset. For example, "=C3=A9" with
            // CHARSET=UTF-8 gives bytes C3 A9, which read as "é".
            text = decode(decodeQuotedPrintable(getBytes(mValue)), charset);
        } else {
            // Undoes a read in the wrong charset. With source ISO-8859-1 and charset UTF-8, the
            // two characters read from bytes C3 A9 become "é".
            text = recode(mValue, charset);
        }
        List<String> values;
        // For example, ADR text "a;b\;c" gives ["a", "b;c"].
        if (SEMICOLON_LISTS.contains(name)) {
            values = splitAndUnescape(text, ';');
        } else if (name.equals("CATEGORIES")) {
            values = splitAndUnescape(text, ',');
        } else {
            values = new ArrayList<String>();
            values.add(unescape(text));
        }
        // The name is passed as it arrived, not upper-cased.
        mEntryStack.getLast().addProperty(mPropertyName, mParams, values, bytes);
    }

    private String first(String paramType) {
        List<String> values = mParams.get(paramType);
        // Returns the first value under the upper-cased parameter type, or null when there is
        // none.
        return (values == null || values.isEmpty()) ? null : values.get(0);
    }

    private byte[] getBytes(String s) {
        try {
            return s.getBytes(mSourceCharset);
        } catch (UnsupportedEncodingException e) {
            // For an unsupported source charset, falls back to the platform default charset.
            return s.getBytes();
        }
    }

    private static String decode(byte[] bytes, String charset) {
        try {
            return new String(bytes, charset);
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }

    private String recode(String s, String charset) {
        // Identical charsets, compared case-insensitively, need no byte round trip.
        if (mSourceCharset.equalsIgnoreCase(charset)) {
            return s;
        }
        return decode(getBytes(s), charset);
    }

    private static byte[] decodeQuotedPrintable(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i++) {
            // Decodes only when two hex digits follow within bounds; otherwise "=" is copied
            // literally. For example, a trailing "=4" stays as it is.
            if (in[i] == '=' && i + 2 < in.length && Character.digit(in[i + 1], 16) >= 0
                    && Character.digit(in[i + 2], 16) >= 0) {
                // For example, "=3D" gives 3*16+13 = 61, the byte for "=".
                out.write(Character.digit(in[i + 1], 16) * 16 + Character.digit(in[i + 2], 16));
                i += 2;
            } else {
                out.write(in[i]);
            }
        }
        return out.toByteArray();
    }

    private List<String> splitAndUnescape(String s, char separator) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                // Skips the escaped character so that "\;" does not split; unescape removes the
                // backslash afterwards.
                i++;
            } else if (c == separator) {
                parts.add(unescape(s.substring(start, i)));
                start = i + 1;
            }
        }
        // The last part is always added: "" gives [""] and "a;" gives ["a", ""].
        parts.add(unescape(s.substring(start)));
        return parts;
    }

    /** "\\", "\;", "\," and "\:" lose the backslash; in 3.0 "\n"/"\N" become a line break. */
    private String unescape(String s) {
        if (s.indexOf('\\') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // 0 marks "no next character", so a trailing backslash is kept as written.
            char next = i + 1 < s.length() ? s.charAt(i + 1) : 0;
            if (c == '\\' && (next == '\\' || next == ';' || next == ',' || next == ':')) {
                sb.append(next);
                i++;
            } else if (c == '\\' && mV30 && (next == 'n' || next == 'N')) {
                sb.append('\n');
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
