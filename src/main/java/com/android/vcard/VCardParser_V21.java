package com.android.vcard;

import com.android.vcard.exception.VCardException;
import com.android.vcard.exception.VCardNestedException;
import com.android.vcard.exception.VCardVersionException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses vCard 2.1 text and reports it to a {@link VCardInterpreter}. Lines outside
 * BEGIN:VCARD/END:VCARD are skipped, and a card cut off by the end of the stream is closed there.
 * Lines starting with a space or tab continue the previous line (2.1 keeps that white space);
 * a quoted-printable value continues while a line ends with "=" (soft line break, removed);
 * a base64 value runs over the following lines up to an empty line or a line holding ":".
 * Values are handed over still encoded (see {@link VCardInterpreter}).
 */
public class VCardParser_V21 implements VCardParser {
    private static final String DEFAULT_CHARSET = "ISO-8859-1";

    private final String mVersion;
    private final boolean mAllowNested;
    private volatile boolean mCanceled;
    private BufferedReader mReader;
    private String mPushedBack;
    private VCardInterpreter mInterpreter;

    /**
     * With a detector (of any state), a BEGIN:VCARD inside a card starts a nested entry;
     * without one, it throws {@link VCardNestedException}.
     */
    public VCardParser_V21(VCardSourceDetector detector) {
        this("2.1", detector != null);
    }

    protected VCardParser_V21(String version, boolean allowNested) {
        mVersion = version;
        mAllowNested = allowNested;
    }

    public void parse(InputStream is, VCardInterpreter builder) throws IOException, VCardException {
        parse(is, null, builder, false);
    }

    /**
     * Reads the stream in the given charset (ISO-8859-1 when null). Throws
     * {@link VCardVersionException} at a VERSION other than this parser's. A true canceled, or a
     * {@link #cancel()} during the run, stops it before the next line; the open entry is then
     * dropped and end() is still reported.
     */
    public void parse(InputStream is, String charset, VCardInterpreter builder, boolean canceled)
            throws IOException, VCardException {
        mCanceled = mCanceled || canceled;
        mReader = new BufferedReader(new InputStreamReader(is, charset != null ? charset : DEFAULT_CHARSET));
        mPushedBack = null;
        mInterpreter = builder;
        builder.start();
        String line = readLine();
        if (line != null) {
            // a byte order mark, read as UTF-8 or as ISO-8859-1
            line = line.replaceFirst("^(\uFEFF|\u00EF\u00BB\u00BF)", "");
        }
        for (; !mCanceled && line != null; line = readLine()) {
            if (isBeginVCard(line)) {
                parseCard();
            }
        }
        builder.end();
    }

    public void cancel() {
        mCanceled = true;
    }

    private boolean isV30() {
        return "3.0".equals(mVersion);
    }

    private String readLine() throws IOException {
        if (mPushedBack != null) {
            String line = mPushedBack;
            mPushedBack = null;
            return line;
        }
        return mReader.readLine();
    }

    private static boolean isBeginVCard(String line) {
        return line.trim().equalsIgnoreCase("BEGIN:VCARD");
    }

    private static boolean isFolded(String line) {
        return line.length() > 0 && (line.charAt(0) == ' ' || line.charAt(0) == '\t');
    }

    /** Called after BEGIN:VCARD; returns after the matching END:VCARD or at the end of the stream. */
    private void parseCard() throws IOException, VCardException {
        mInterpreter.startEntry();
        String line;
        while ((line = readLine()) != null) {
            if (mCanceled) {
                return;
            }
            if (line.trim().length() == 0) {
                continue;
            }
            if (isBeginVCard(line)) {
                if (!mAllowNested) {
                    throw new VCardNestedException("This vCard has nested vCard data in it.");
                }
                parseCard();
                continue;
            }
            if (line.trim().equalsIgnoreCase("END:VCARD")) {
                break;
            }
            parseProperty(line);
        }
        mInterpreter.endEntry();
    }

    private void parseProperty(String line) throws IOException, VCardException {
        int colon = findColon(line);
        while (colon < 0) {
            // the header itself is folded
            String next = readLine();
            if (next == null || !isFolded(next)) {
                mPushedBack = next;
                return;
            }
            line += isV30() ? next.substring(1) : next;
            colon = findColon(line);
        }
        List<String> header = split(line.substring(0, colon), ';');
        String name = header.get(0).trim();
        String group = null;
        int dot = name.indexOf('.');
        if (dot >= 0) {
            group = name.substring(0, dot);
            name = name.substring(dot + 1);
        }
        List<String[]> params = new ArrayList<String[]>();
        String encoding = null;
        for (int i = 1; i < header.size(); i++) {
            String param = header.get(i).trim();
            if (param.length() == 0) {
                continue;
            }
            int eq = param.indexOf('=');
            String type;
            String values;
            if (eq >= 0) {
                type = param.substring(0, eq).trim().toUpperCase();
                values = param.substring(eq + 1);
            } else {
                String upper = param.toUpperCase();
                type = (!isV30() && (upper.equals("QUOTED-PRINTABLE") || upper.equals("BASE64")
                        || upper.equals("7BIT") || upper.equals("8BIT"))) ? "ENCODING" : "TYPE";
                values = param;
            }
            for (String v : split(values, ',')) {
                v = v.trim();
                if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1);
                }
                params.add(new String[] {type, v});
                if (type.equals("ENCODING")) {
                    encoding = v.toUpperCase();
                }
            }
        }

        StringBuilder value = new StringBuilder(line.substring(colon + 1));
        String next;
        if ("QUOTED-PRINTABLE".equals(encoding)) {
            while (value.length() > 0 && value.charAt(value.length() - 1) == '=' && (next = readLine()) != null) {
                value.setLength(value.length() - 1);
                value.append(next);
            }
        } else if ("BASE64".equals(encoding) || "B".equals(encoding)) {
            while ((next = readLine()) != null && next.trim().length() > 0) {
                if (next.indexOf(':') >= 0) {
                    mPushedBack = next;
                    break;
                }
                value.append(next.trim());
            }
        } else {
            while ((next = readLine()) != null && isFolded(next)) {
                value.append(isV30() ? next.substring(1) : next);
            }
            mPushedBack = next;
        }

        if (name.equalsIgnoreCase("VERSION") && !value.toString().trim().equals(mVersion)) {
            throw new VCardVersionException("Incompatible version: " + value.toString().trim()
                    + " (expected " + mVersion + ")");
        }
        if (name.equalsIgnoreCase("BEGIN") || name.equalsIgnoreCase("END")) {
            throw new VCardException("Unknown " + name + " type: " + value);
        }

        mInterpreter.startProperty();
        if (group != null) {
            mInterpreter.propertyGroup(group);
        }
        mInterpreter.propertyName(name);
        for (String[] param : params) {
            mInterpreter.propertyParamType(param[0]);
            mInterpreter.propertyParamValue(param[1]);
        }
        List<String> values = new ArrayList<String>();
        values.add(value.toString());
        mInterpreter.propertyValues(values);
        mInterpreter.endProperty();
    }

    /** Index of the colon that ends the header; in 3.0 a colon inside a quoted parameter does not count. */
    private int findColon(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"' && isV30()) {
                quoted = !quoted;
            } else if (c == ':' && !quoted) {
                return i;
            }
        }
        return -1;
    }

    private List<String> split(String s, char separator) {
        List<String> parts = new ArrayList<String>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' && isV30()) {
                quoted = !quoted;
            } else if (c == separator && !quoted) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts;
    }
}
