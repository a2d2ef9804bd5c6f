package com.android.vcard;

/**
 * vCard type flags. Bit 0 holds the version (0 = 2.1, 1 = 3.0); the high bits ask for the
 * Android-specific (X-ANDROID-CUSTOM, X-PHONETIC-*) and de-facto (X-AIM etc.) properties.
 */
public class VCardConfig {
    public static final int FLAG_V21 = 0;
    public static final int FLAG_V30 = 1;
    public static final int FLAG_USE_ANDROID_PROPERTY = 0x80000000;
    public static final int FLAG_USE_DEFACT_PROPERTY = 0x40000000;

    /** vCard 2.1, UTF-8 text, Android and de-facto properties: 0xC0000000. */
    public static final int VCARD_TYPE_V21_GENERIC_UTF8 =
            FLAG_V21 | FLAG_USE_ANDROID_PROPERTY | FLAG_USE_DEFACT_PROPERTY;
    public static final int VCARD_TYPE_V30_GENERIC_UTF8 =
            FLAG_V30 | FLAG_USE_ANDROID_PROPERTY | FLAG_USE_DEFACT_PROPERTY;
    public static final int VCARD_TYPE_DEFAULT = VCARD_TYPE_V21_GENERIC_UTF8;

    /**
     * "v21_generic" and "v30_generic" name their types; any other string, "default" included,
     * gives {@link #VCARD_TYPE_DEFAULT}.
     */
    public static int getVCardTypeFromString(String vcardTypeString) {
        if ("v30_generic".equalsIgnoreCase(vcardTypeString)) {
            return VCARD_TYPE_V30_GENERIC_UTF8;
        }
        return VCARD_TYPE_DEFAULT;
    }

    public static boolean showPerformanceLog() {
        return false;
    }

    private VCardConfig() {
    }
}
