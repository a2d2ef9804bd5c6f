package com.android.vcard;

import java.util.List;

/**
 * Guesses the charset of vCard data from the properties its producer writes. A charset named in
 * X-SD-CHAR_CODE wins; properties only Japanese mobile phones write mean Shift_JIS. For anything
 * else it gives null, and the caller reads the file with its default charset.
 * Given to a {@link VCardParser_V21}, it also makes that parser accept nested vCards.
 */
public class VCardSourceDetector implements VCardInterpreter {
    private static final String[] JAPANESE_MOBILE_PROPERTIES = {
            "X-GNO", "X-GN", "X-REDUCTION", "X-SD-VERN", "X-SD-FORMAT_VER", "X-SD-CATEGORIES",
            "X-SD-CLASS", "X-SD-DCREATED", "X-SD-DESCRIPTION", "X-DCM-HMN-MODE"
    };

    private boolean mJapaneseMobile;
    private boolean mNeedCharset;
    private String mSpecifiedCharset;

    public String getEstimatedCharset() {
        if (mSpecifiedCharset != null) {
            return mSpecifiedCharset;
        }
        return mJapaneseMobile ? "SHIFT_JIS" : null;
    }

    public void start() {
    }

    public void end() {
    }

    public void startEntry() {
    }

    public void endEntry() {
    }

    public void startProperty() {
        mNeedCharset = false;
    }

    public void endProperty() {
    }

    public void propertyGroup(String group) {
    }

    public void propertyName(String name) {
        String upper = name.toUpperCase();
        if (upper.equals("X-SD-CHAR_CODE")) {
            mNeedCharset = true;
        }
        for (String p : JAPANESE_MOBILE_PROPERTIES) {
            if (p.equals(upper)) {
                mJapaneseMobile = true;
            }
        }
    }

    public void propertyParamType(String type) {
    }

    public void propertyParamValue(String value) {
    }

    public void propertyValues(List<String> values) {
        if (mNeedCharset && mSpecifiedCharset == null && values != null && values.size() > 0
                && values.get(0).trim().length() > 0) {
            mSpecifiedCharset = values.get(0).trim();
        }
    }
}
