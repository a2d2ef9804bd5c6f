/*
 * Collects one contact from vCard properties that are fed to addProperty one at a time, then
 * consolidateFields derives the display name from what was gathered. Type parameters are turned
 * into ContactsContract type constants through the same PHONE_TYPE_PARAMS and IM_PROPERTIES tables
 * VCardComposer writes with, so a card it writes reads back to the same types. FN, N and BDAY keep
 * their first value, while phones, emails, notes and similar properties are appended. ORG and
 * TITLE fill the last organization when it has room, so the pair the composer writes for one row
 * lands in one OrganizationData.
 */
package com.android.vcard;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One contact as read from a vCard. Every list getter returns null when the card had no such
 * data, and otherwise a mutable list. Empty name parts are null.
 */
public class VCardEntry {
    /**
     * TYPE parameters written for each Phone.TYPE_* (the index); TYPE_CUSTOM (0) is written as
     * "X-" + label. {@link VCardComposer} writes these and {@link #getPhoneType} reads them back.
     */
    static final String[] PHONE_TYPE_PARAMS = {
            null, "HOME", "CELL", "WORK", "WORK;FAX", "HOME;FAX", "PAGER", "VOICE", "X-CALLBACK", "CAR",
            "X-COMPANY-MAIN", "ISDN", "X-MAIN", "FAX", "X-RADIO", "X-TELEX", "X-TTY-TDD", "WORK;CELL",
            "WORK;PAGER", "X-ASSISTANT", "MSG"
    };

    /** Property names of the Im.PROTOCOL_* values 0..8. */
    static final String[] IM_PROPERTIES = {
            "X-AIM", "X-MSN", "X-YAHOO", "X-SKYPE-USERNAME", "X-QQ", "X-GOOGLE-TALK", "X-ICQ", "X-JABBER",
            "X-NETMEETING"
    };

    /**
     * X- names in the phone table, such as X-CALLBACK or X-MAIN, are real phone types, so
     * addProperty does not take them as custom labels.
     */
    private static final Set<String> RESERVED_TYPES = new HashSet<String>(Arrays.asList(PHONE_TYPE_PARAMS));

    public static class PhoneData {
        public final int type;
        public final String data;
        public final String label;
        public final boolean isPrimary;

        /**
         * addProperty sets label only for TYPE_CUSTOM rows.
         */
        public PhoneData(int type, String data, String label, boolean isPrimary) {
            this.type = type;
            this.data = data;
            this.label = label;
            this.isPrimary = isPrimary;
        }
    }

    public static class EmailData {
        public final int type;
        public final String data;
        public final String label;
        public final boolean isPrimary;

        public EmailData(int type, String data, String label, boolean isPrimary) {
            this.type = type;
            this.data = data;
            this.label = label;
            this.isPrimary = isPrimary;
        }
    }

    /**
     * The fields are mutable because a later ORG or TITLE property fills in an organization
     * created earlier.
     */
    public static class OrganizationData {
        public int type;
        public String companyName;
        public String departmentName;
        public String titleName;
        public boolean isPrimary;

        public OrganizationData(int type, String companyName, String departmentName, String titleName,
                boolean isPrimary) {
            this.type = type;
            this.companyName = companyName;
            this.departmentName = departmentName;
            this.titleName = titleName;
            this.isPrimary = isPrimary;
        }
    }

    public static class PostalData {
        public final int type;
        public final String label;
        public final String pobox;
        public final String extendedAddress;
        public final String street;
        public final String localty;
        public final String region;
        public final String postalCode;
        public final String country;
        public final boolean isPrimary;

        /**
         * parts follows the ADR field order. Missing or empty parts become null: ["", "", "1
         * Main", "Town"] gives street "1 Main", localty "Town" and null for the rest.
         */
        public PostalData(int type, List<String> parts, String label, boolean isPrimary) {
            this.type = type;
            this.label = label;
            this.pobox = part(parts, 0);
            this.extendedAddress = part(parts, 1);
            this.street = part(parts, 2);
            this.localty = part(parts, 3);
            this.region = part(parts, 4);
            this.postalCode = part(parts, 5);
            this.country = part(parts, 6);
            this.isPrimary = isPrimary;
        }

        /** The non-empty parts in vCard order (P.O. box first, country last), joined by spaces. */
        public String getFormattedAddress(int vcardType) {
            // For the example above the result is "1 Main Town"; an address with every part null
            // gives "".
            StringBuilder sb = new StringBuilder();
            for (String s : new String[] {pobox, extendedAddress, street, localty, region, postalCode, country}) {
                if (s != null) {
                    sb.append(sb.length() > 0 ? " " : "").append(s);
                }
            }
            return sb.toString();
        }
    }

    public static class ImData {
        public final int protocol;
        public final String customProtocol;
        public final int type;
        public final String data;
        public final boolean isPrimary;

        public ImData(int protocol, String customProtocol, int type, String data, boolean isPrimary) {
            this.protocol = protocol;
            this.customProtocol = customProtocol;
            this.type = type;
            this.data = data;
            this.isPrimary = isPrimary;
        }
    }

    public static class PhotoData {
        public final byte[] photoBytes;
        public final boolean isPrimary;

        public PhotoData(byte[] photoBytes, boolean isPrimary) {
            this.photoBytes = photoBytes;
            this.isPrimary = isPrimary;
        }
    }

    private String mFamilyName;
    private String mGivenName;
    private String mMiddleName;
    private String mPrefix;
    private String mSuffix;
    private String mFullName;
    private String mPhoneticFamilyName;
    private String mPhoneticGivenName;
    private String mPhoneticMiddleName;
    private String mPhoneticFullName;
    private String mDisplayName;
    private String mBirthday;
    private List<String> mNickNameList;
    private List<PhoneData> mPhoneList;
    private List<EmailData> mEmailList;
    private List<PostalData> mPostalList;
    private List<OrganizationData> mOrganizationList;
    private List<ImData> mImList;
    private List<PhotoData> mPhotoList;
    private List<String> mNoteList;
    private List<String> mWebsiteList;
    private List<String> mContactGroupsList;
    private List<List<String>> mAndroidCustomPropertyList;

    private static String part(List<String> parts, int i) {
        // An index past the end gives null, so "N:Lee;Ann" leaves middle, prefix and suffix null.
        return i < parts.size() ? emptyToNull(parts.get(i)) : null;
    }

    private static String emptyToNull(String s) {
        return (s == null || s.length() == 0) ? null : s;
    }

    private static <T> List<T> add(List<T> list, T item) {
        // The list is created on the first item, which is why getters return null until then;
        // callers must store the returned list.
        if (list == null) {
            list = new ArrayList<T>();
        }
        list.add(item);
        return list;
    }

    /**
     * Takes one decoded property. params maps upper-case parameter names to their values;
     * values holds the unescaped value, split for structured properties; bytes is set for
     * base64 values.
     */
    void addProperty(String propertyName, Map<String, List<String>> params, List<String> values, byte[] bytes) {
        // Upper-casing the name makes every comparison below case-insensitive.
        String name = propertyName.toUpperCase();
        Set<String> types = new HashSet<String>();
        String label = null;
        if (params.get("TYPE") != null) {
            for (String t : params.get("TYPE")) {
                String upper = t.toUpperCase();
                types.add(upper);
                // The label is the first X- type that is not in the phone table, in its original
                // case and without "X-": TYPE=X-Boat gives label "Boat", while TYPE=X-CALLBACK
                // gives no label. This mirrors labelParam in VCardComposer.
                if (label == null && upper.startsWith("X-") && upper.length() > 2 && !RESERVED_TYPES.contains(upper)) {
                    label = t.substring(2);
                }
            }
        }
        boolean isPrimary = types.contains("PREF");
        // values must hold at least one element; the trimmed first one is what most single-value
        // properties store.
        String value = values.get(0).trim();

        if (name.equals("FN")) {
            if (mFullName == null) {
                mFullName = emptyToNull(value);
            }
        } else if (name.equals("N")) {
            // Filled only while every part is still null. An earlier N whose parts were all empty
            // leaves them null, so a later N can still fill them.
            if (mFamilyName == null && mGivenName == null && mMiddleName == null && mPrefix == null && mSuffix == null) {
                mFamilyName = part(values, 0);
                mGivenName = part(values, 1);
                mMiddleName = part(values, 2);
                mPrefix = part(values, 3);
                mSuffix = part(values, 4);
            }
        } else if (name.equals("SOUND")) {
            // Only SOUND with TYPE X-IRMC-N is used, as the phonetic full name, its parts joined
            // by spaces.
            if (types.contains("X-IRMC-N") && mPhoneticFullName == null) {
                mPhoneticFullName = join(values);
            }
        } else if (name.equals("X-PHONETIC-FIRST-NAME")) {
            mPhoneticGivenName = emptyToNull(value);
        } else if (name.equals("X-PHONETIC-MIDDLE-NAME")) {
            mPhoneticMiddleName = emptyToNull(value);
        } else if (name.equals("X-PHONETIC-LAST-NAME")) {
            mPhoneticFamilyName = emptyToNull(value);
        } else if (name.equals("NICKNAME")) {
            if (value.length() > 0) {
                mNickNameList = add(mNickNameList, value);
            }
        } else if (name.equals("TEL")) {
            if (value.length() > 0) {
                int type = getPhoneType(types);
                if (type < 0) {
                    // With no known type a label makes it custom, otherwise TYPE_OTHER.
                    // "TEL;CELL;WORK" gives TYPE_WORK_MOBILE, "TEL;X-Boat" gives TYPE_CUSTOM
                    // labelled "Boat", and plain "TEL" gives TYPE_OTHER.
                    type = label != null ? Phone.TYPE_CUSTOM : Phone.TYPE_OTHER;
                }
                mPhoneList = add(mPhoneList, new PhoneData(type, value, type == Phone.TYPE_CUSTOM ? label : null, isPrimary));
            }
        } else if (name.equals("EMAIL")) {
            if (value.length() > 0) {
                // When several types are present HOME wins over WORK and WORK over CELL.
                int type = types.contains("HOME") ? Email.TYPE_HOME : types.contains("WORK") ? Email.TYPE_WORK
                        : types.contains("CELL") ? Email.TYPE_MOBILE : label != null ? Email.TYPE_CUSTOM : Email.TYPE_OTHER;
                mEmailList = add(mEmailList, new EmailData(type, value, type == Email.TYPE_CUSTOM ? label : null, isPrimary));
            }
        } else if (name.equals("ADR")) {
            // An ADR whose parts are all blank is skipped.
            if (join(values) != null) {
                int type = types.contains("HOME") ? StructuredPostal.TYPE_HOME : types.contains("WORK")
                        ? StructuredPostal.TYPE_WORK : label != null ? StructuredPostal.TYPE_CUSTOM : StructuredPostal.TYPE_OTHER;
                mPostalList = add(mPostalList, new PostalData(type, values, type == StructuredPostal.TYPE_CUSTOM ? label : null, isPrimary));
            }
        } else if (name.equals("ORG")) {
            String company = part(values, 0);
            // Parts after the first are joined with spaces: "ORG:Acme;Sales;East" gives company
            // "Acme" and department "Sales East".
            String department = values.size() > 1 ? join(values.subList(1, values.size())) : null;
            OrganizationData last = mOrganizationList == null ? null : mOrganizationList.get(mOrganizationList.size() - 1);
            // An organization with no company or department can only have come from an earlier
            // TITLE, so that one is filled instead of adding a new one. ORG A, TITLE T1, ORG B,
            // TITLE T2 therefore give two organizations, A with T1 and B with T2.
            if (last != null && last.companyName == null && last.departmentName == null) {
                last.companyName = company;
                last.departmentName = department;
            } else if (company != null || department != null) {
                mOrganizationList = add(mOrganizationList,
                        new OrganizationData(Organization.TYPE_WORK, company, department, null, isPrimary));
            }
        } else if (name.equals("TITLE")) {
            OrganizationData last = mOrganizationList == null ? null : mOrganizationList.get(mOrganizationList.size() - 1);
            // A TITLE goes to the last organization when its title is still empty; otherwise a new
            // organization holding only the title is added.
            if (last != null && last.titleName == null) {
                last.titleName = emptyToNull(value);
            } else if (value.length() > 0) {
                mOrganizationList = add(mOrganizationList,
                        new OrganizationData(Organization.TYPE_WORK, null, null, value, isPrimary));
            }
        } else if (name.equals("PHOTO")) {
            if (bytes != null && bytes.length > 0) {
                mPhotoList = add(mPhotoList, new PhotoData(bytes, isPrimary));
            }
        } else if (name.equals("NOTE")) {
            if (value.length() > 0) {
                // The untrimmed first value is stored; the trimmed value only decides whether the
                // note is empty.
                mNoteList = add(mNoteList, values.get(0));
            }
        } else if (name.equals("URL")) {
            if (value.length() > 0) {
                mWebsiteList = add(mWebsiteList, value);
            }
        } else if (name.equals("BDAY")) {
            if (mBirthday == null) {
                mBirthday = emptyToNull(value);
            }
        } else if (name.equals("CATEGORIES")) {
            // Each element of values is one group title; blank ones are skipped.
            for (String group : values) {
                if (group.trim().length() > 0) {
                    mContactGroupsList = add(mContactGroupsList, group.trim());
                }
            }
        } else if (name.equals("X-ANDROID-CUSTOM")) {
            // The fields are copied as they came, mimetype first, matching the 16 fields
            // VCardComposer writes.
            mAndroidCustomPropertyList = add(mAndroidCustomPropertyList, new ArrayList<String>(values));
        } else if (value.length() > 0) {
            // The index in IM_PROPERTIES is the protocol number, so "X-SKYPE-USERNAME" gives 3.
            int protocol = Arrays.asList(IM_PROPERTIES).indexOf(name);
            boolean imTyped = types.contains("HOME") || types.contains("WORK") || types.contains("OTHER");
            // "X-<protocol>" with a HOME/WORK/OTHER type is an IM of a custom protocol
            if (protocol >= 0 || (name.startsWith("X-") && name.length() > 2 && imTyped)) {
                int type = types.contains("HOME") ? Im.TYPE_HOME : types.contains("WORK") ? Im.TYPE_WORK : Im.TYPE_OTHER;
                mImList = add(mImList, new ImData(protocol >= 0 ? protocol : Im.PROTOCOL_CUSTOM,
                        protocol >= 0 ? null : propertyName.trim().substring(2), type, value, isPrimary));
            }
        }
    }

    /** Phone.TYPE_* for the TYPE parameters, or -1 when they name none. */
    static int getPhoneType(Set<String> types) {
        // CELL, PAGER and FAX are tested before plain HOME or WORK so that the combined types win:
        // CELL with WORK gives TYPE_WORK_MOBILE, and FAX alone gives TYPE_OTHER_FAX.
        boolean home = types.contains("HOME");
        boolean work = types.contains("WORK");
        if (types.contains("CELL")) {
            return work ? Phone.TYPE_WORK_MOBILE : Phone.TYPE_MOBILE;
        }
        if (types.contains("PAGER")) {
            return work ? Phone.TYPE_WORK_PAGER : Phone.TYPE_PAGER;
        }
        if (types.contains("FAX")) {
            return home ? Phone.TYPE_FAX_HOME : work ? Phone.TYPE_FAX_WORK : Phone.TYPE_OTHER_FAX;
        }
        if (home) {
            return Phone.TYPE_HOME;
        }
        if (work) {
            return Phone.TYPE_WORK;
        }
        // After that the table is searched by index, skipping TYPE_OTHER ("VOICE"), so "TEL;VOICE"
        // gives -1 and addProperty then picks TYPE_OTHER or custom. "TEL;X-MAIN" gives 12.
        for (int i = 1; i < PHONE_TYPE_PARAMS.length; i++) {
            if (i != Phone.TYPE_OTHER && types.contains(PHONE_TYPE_PARAMS[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Null and blank parts are skipped and the rest trimmed and joined by single spaces; when
     * nothing is left the result is null rather than "".
     */
    private static String join(List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (String s : parts) {
            if (s != null && s.trim().length() > 0) {
                sb.append(sb.length() > 0 ? " " : "").append(s.trim());
            }
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    /** Works out the display name: FN, else the N parts, else the phonetic name. */
    void consolidateFields() {
        // Must run after the last addProperty call, since until then getDisplayName returns null.
        // With no FN, N "Lee;Ann;;Dr;" gives "Dr Ann Lee", the same order VCardComposer uses to
        // build FN.
        mDisplayName = mFullName;
        if (mDisplayName == null) {
            mDisplayName = join(Arrays.asList(mPrefix, mGivenName, mMiddleName, mFamilyName, mSuffix));
        }
        if (mDisplayName == null) {
            mDisplayName = mPhoneticFullName != null ? mPhoneticFullName
                    : join(Arrays.asList(mPhoneticGivenName, mPhoneticMiddleName, mPhoneticFamilyName));
        }
    }

    public String getFamilyName() {
        return mFamilyName;
    }

    public String getGivenName() {
        return mGivenName;
    }

    public String getMiddleName() {
        return mMiddleName;
    }

    public String getPrefix() {
        return mPrefix;
    }

    public String getSuffix() {
        return mSuffix;
    }

    public String getFullName() {
        return mFullName;
    }

    public String getPhoneticFamilyName() {
        return mPhoneticFamilyName;
    }

    public String getPhoneticGivenName() {
        return mPhoneticGivenName;
    }

    public String getPhoneticMiddleName() {
        return mPhoneticMiddleName;
    }

    public String getPhoneticFullName() {
        return mPhoneticFullName;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getBirthday() {
        return mBirthday;
    }

    public List<String> getNickNameList() {
        return mNickNameList;
    }

    public List<PhoneData> getPhoneList() {
        return mPhoneList;
    }

    public List<EmailData> getEmailList() {
        return mEmailList;
    }

    public List<PostalData> getPostalList() {
        return mPostalList;
    }

    public List<OrganizationData> getOrganizationList() {
        return mOrganizationList;
    }

    public List<ImData> getImList() {
        return mImList;
    }

    public List<PhotoData> getPhotoList() {
        return mPhotoList;
    }

    public List<String> getNotes() {
        return mNoteList;
    }

    public List<String> getWebsiteList() {
        return mWebsiteList;
    }

    /** Titles of the groups the contact belongs to (CATEGORIES). */
    public List<String> getContactGroupsList() {
        return mContactGroupsList;
    }

    /** One list per X-ANDROID-CUSTOM property: mimetype, then data1, data2, ... */
    public List<List<String>> getmAndroidCustomPropertyList() {
        return mAndroidCustomPropertyList;
    }
}
