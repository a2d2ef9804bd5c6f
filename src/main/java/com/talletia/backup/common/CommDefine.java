/*
 * Shared constants for the backup app: key strings for change logs and item counts, status,
 * result, process and screen codes, file extensions and folder names, one-character socket command
 * flags, and size limits. Most fields are final. COMPLETADECOMPATH is built once at class load
 * from PathInfo's storage root. A static block sets T40 and T41 from the platform SDK string.
 * Several int groups reuse the same small numbers, so a value has meaning only next to the group
 * it came from.
 */
package com.talletia.backup.common;

import android.os.Build;

public class CommDefine {
    /**
     * Key strings that name the change logs for call logs and for sent and received SMS and MMS.
     * CONTACT_MD5 and the *_COUNT keys further down complete the set for contacts and for item
     * counts.
     */
    public final static String CALLLOG_ID = "calllog_id";
    public final static String SMS_SEND_ID_THREADID = "sms_outbox_changelog";
    public final static String SMS_INBOX_ID_THREADID = "sms_inbox_changelog";
    public final static String MMS_SEND_ID_THREADID = "mms_outbox_id_changelog";
    public final static String MMS_INBOX_ID_THREADID = "mms_inbox_id_changelog";
    /**
     * These are declared out of numeric order: 0 is backed up, 1 is not backed up, and 2 needs an
     * update. Compare against the constants, not their position here.
     */
    public final static int APP_BACKUPED = 0; // app backuped
    public final static int APP_UPDATED = 2; // app which need update
    public final static int APP_UNBACKUP = 1; // app unbackup
    /**
     * Local process codes are data backup 0, app backup 1, data restore 2 and app restore 3.
     * PROCESS_DATA_*, PROCESS_BACKUP_APP and PROCESS_RESTORE_APP below reuse 1 and 2, so an int
     * alone does not show which group it came from.
     */
    public final static int PROCESS_BACKUP_APPS_LOCAL = 1;
    public final static int PROCESS_RESTORE_APPS_LOCAL = 3;
    public final static int PROCESS_BACKUP_DATA_LOCAL = 0;
    public final static int PROCESS_RESTORE_DATA_LOCAL = 2;
    public final static int APP_RESTORE_INSTALL = 0; //restore
    public final static int APP_RESTORE_PMINSTALL = 1; //pminstall
    /**
     * Task result codes run consecutively from 0x2001 (8193) to 0x2007 (8199), well above the
     * small ints used by the other groups.
     */
    public final static int OKB_TASK_SUCCESS = 0x2001;
    public final static int OKB_TASK_FAIL = 0x2002;
    public final static int OKB_TASK_CANCEL = 0x2003;
    public final static int OKB_TASK_DBFULL = 0x2004;
    public final static int OKB_TASK_NODATA = 0x2005;
    public final static int OKB_TASK_EXIST = 0x2006;
    public final static int OKB_TASK_APPFULL = 0x2007;
    /**
     * These two are package-private, so only classes in this package can read them.
     */
    static final String KEY_ENDS = "ztebackuptocard";
    static final int KEY_LEN = 16;
    public final static int NOTIFICATION_INFO_TIMES = 5000;
    public final static String STR_ENTER = "\r\n";
    public final static String SIM_ID = "sim_id";                                   // sim card id
    public final static String SIM_INDEX = "sim_index";
    public final static String SUB_ID = "sub_id";
    public final static String PHONE_ID = "phone_id";
    public final static String CONTACT_MD5 = "contact_changelog";
    public final static String COMPRESSEX = "crypt";                                // encrypt file extension
    /**
     * LENTHOFCOMEX is 5, the length of "crypt". ALLEXTENSLENGTH is 10, the length of ".zip.crypt".
     * For example, cutting 10 characters from a 14-character name that ends in ".zip.crypt" leaves
     * its first 4 characters.
     */
    public final static int LENTHOFCOMEX = COMPRESSEX.length();                     // length
    public final static String ALLCOMPRESSEX = ".zip.crypt";
    public final static int ALLEXTENSLENGTH = ALLCOMPRESSEX.length();
    public final static String DECOMPRESSPATH = "hippopotomonstrosesquippedaliophobia";              // temp dir for decrypt file
    /**
     * Built once, when CommDefine is first loaded, from PathInfo's storage root at that moment
     * plus "/Backup/Data/", the temp folder name and a trailing slash. A later change of root is
     * not reflected. Loading this class also loads PathInfo.
     */
    public final static String COMPLETADECOMPATH = PathInfo.getExternalStorageRootPath() + "/Backup/Data/" +
            CommDefine.DECOMPRESSPATH + "/";                                // temp dir of decrypt file full path
    public final static int LENGTHOFDECOMPATH = DECOMPRESSPATH.length();
    /**
     * Not final: the static block below sets them, but any code can write them. Both start false.
     */
    public static boolean T40 = false;
    public static boolean T41 = false;
    public final static int COMMON_BACKUP = 0;
    public final static int CONTACTS_BACKUP = 2;
    public static final int AUTO_BACKUP = 1;
    public final static int WALLPAPER = 4;
    public final static String BACKUP_FILE_ZIP = ".zip";
    public static final int RET_PASSWORD_VALID = 0;
    public static final int RET_PASSWORD_INVALID = 2;
    public static final int RET_PASSWORD_LENGTH_ERROR = 3;
    public static final String BACKUP_FILE_CRYPT_CONTACT = ".contact";
    public final static String BROWSER = "Browser";
    public final static String CALENDAR = "Calendar";
    public final static String CALLHISTORY = "CallHistory";
    public final static String CONTACTS = "Contacts";
    public final static String FAVORITES = "Favorites";
    public final static String MMS = "Mms";
    public final static String SMS = "Sms";
    public final static String SETTINGS = "Settings";
    public final static String NOTEPAD = "NotePad";
    public final static String ALARMS = "Alarms";
    public final static String CALLLOG_COUNT = "calllog_count";
    public static final String CONTACT_COUNT = "contact_count";
    public final static String SMS_SEND_COUNT = "sms_outbox_count";
    public final static String SMS_INBOX_COUNT = "sms_inbox_count";
    public final static String MMS_SEND_COUNT = "mms_outbox_count";
    public final static String MMS_INBOX_COUNT = "mms_inbox_count";
    /**
     * 300 * 1024 = 307200 and 2 * 1024 = 2048.
     */
    public final static int MMS_SIZE = 300 * 1024;
    public final static int ITEM_SIZE = 2 * 1024;
    /**
     * Command flags are one-character strings, and "0" to "9" plus "a" are all distinct, so string
     * equality maps each flag to exactly one constant.
     */
    public final static String SOCKET_FLAG_INSTALL = "0";
    public final static String SOCKET_FLAG_BALETAR = "1";
    public final static String SOCKET_FLAG_RELEASETAR = "2";
    public final static String SOCKET_FLAG_GETSIZE = "3";
    public final static String SOCKET_FLAG_BALETARWITHOUTLIB = "4";
    public final static String SOCKET_FLAG_COPY = "5";
    public final static String SOCKET_FLAG_RMDIR = "6";
    public final static String SOCKET_FLAG_CHUID = "7";
    public final static String SOCKET_FLAG_MOD = "8";
    public final static String TDPATH = ".backup";
    public final static String TDPATHDATA = "/" + TDPATH;
    public final static int TDPATHSTARTINDEX = 8;
    public final static int TDPATHENDINDEX = 15;
    public final static String TDCONTACTDB = "contacts2.db";
    public final static String TDCONTACTVCF = "contact.vcf";
    public final static String SOCKET_FLAG_RELEASEFILEINTAR = "a";
    public final static String SOCKET_FLAG_STOP = "9";
    public final static int DRAWABLE_TOBITMAP_SIZE = 60;
    public final static int DRAWABLE_TOBITMAP_SIZE_XHDPI = 80;
    public final static int DRAWABLE_TOBITMAP_SIZE_XXHDPI = 120;
    public final static int TWO_LINE_CONTAINS_PIC_BACKUP_DATA = 1;
    public final static int TWO_LINE_CONTAINS_PIC_BACKUP_APP = 2;
    public final static int TWO_LINE_CONTAINS_PIC_RESTORE_DATA = 3;
    public final static int TWO_LINE_CONTAINS_PIC_RESTORE_APP = 4;
    /**
     * 512 * 1024 = 524288.
     */
    public final static int ADD_TEMP_SIZE = 512 * 1024; //add extra size
    public final static int NUMBER_MATCH_LEN = 11;
    public final static int NO_FILE_BACKUP = -1;
    public static final String BACKUP_FILE_CRYPT = ".zip.crypt";
    /**
     * Screen and task IDs 0 through 12 form one distinct set across LOCAL_*_ID, CLOUD_*_ID,
     * HISTORY_DATA_ID and CLOUD_DISK_*_ID, although they are declared out of order.
     */
    public final static int LOCAL_BACKUP_DATA_ID = 0;
    public final static int LOCAL_BACKUP_APPS_ID = 1;
    public final static int LOCAL_BACKUP_CONTACT_ID = 2;
    /**
     * These process codes form a second numbering that overlaps the local one above.
     */
    public final static int PROCESS_DATA_BACKUP = 1;
    public final static int PROCESS_DATA_RESTORE = 2;
    public final static int PROCESS_BACKUP_DATA_CLOUD = 4;
    public final static int PROCESS_RESTORE_DATA_CLOUD = 5;
    public final static int PROCESS_BACKUP_APP = 1;
    public final static int PROCESS_RESTORE_APP = 2;
    public final static int PROCESS_BACKUP_ONE_KEY = 6;
    public final static int LOCAL_ONE_KEY_BACKUP = 1;
    public final static int CLOUD_ONE_KEY_BACKUP = 2;
    /**
     * Password check results are valid 0, empty 1, invalid 2 and wrong length 3.
     */
    public final static int RET_PASSWORD_EMPTY = 1;
    /**
     * TCARD_INOUT, RETURN_PROCESS, PROCESS_BACKUP_UPDATE and CLOUD_BACKUP_ONE_KEY_ID all equal 7.
     * A single switch can therefore list only one of them as a case label, since duplicate labels
     * do not compile.
     */
    public static final int TCARD_INOUT = 7;
    public final static int RETURN_PROCESS = 7;
    public final static int PROCESS_BACKUP_UPDATE = 7;
    public final static int PROCESS_RESTORE_UPDATE = 8;
    public final static int CLOUD_BACKUP_DATA_ID = 6;
    public final static int CLOUD_BACKUP_ONE_KEY_ID = 7;
    public final static int CLOUD_RESTORE_DATA_ID = 8;
    public static final int HISTORY_DATA_ID = 9;
    public static final int CLOUD_DISK_BACKUP_DATA_ID = 10;
    public static final int CLOUD_DISK_BACKUP_APPS_ID = 11;
    public static final int CLOUD_DISK_RESTORE_ID = 12;
    public final static int LOCAL_RESTORE_DATA_ID = 4;
    public final static int LOCAL_RESTORE_APPS_ID = 5;
    public final static int LOCAL_BACKUP_ONE_KEY_ID = 3;
    public static final String BACKUP_APK_PREF_NAME = "BACKUPAPP";
    public static final String BACKUP_APK_PREF_TIME_KEY = "BACKUPTIME";
    public final static String CONTACTS_BACKUP_FILE = "contactBackup";
    public static final String UPDATE_FILE_FLAG = "updateFlag";
    public final static int CLOUD_POSITION_DATA = 0;
    /**
     * Derived as CLOUD_POSITION_DATA + 1, which is 1.
     */
    public final static int CLOUD_POSITION_TCARD = CLOUD_POSITION_DATA + 1;
    public static final String AUTO_CHECK_VERTION = "autocheckver";
    /**
     * Not final, so other code can change it at run time.
     */
    public static int TAB_PHOTO_TO_LETTER_PARAM = 90;

    // T41: SDK 16, T40: SDK 14 or 15
    static {
        // Build.VERSION.SDK is the API level as a string, compared as text. "16" sets only T41;
        // "14" or "15" reaches the else branch and sets T40; any other value leaves both false.
        if (Build.VERSION.SDK.equals("16")) {
            T41 = true;
        } else if (!Build.VERSION.SDK.equals("15") && !Build.VERSION.SDK.equals("14")) {
            T40 = false;
        } else {
            T40 = true;
        }
    }

    /**
     * Declaration order fixes ordinal() and the order of values(), and NONE is last.
     */
    public static enum SettingsType {
        AUTO_BACKUP,        //auto backup
        LOCAL_ONE_KEY_BACKPU,//local one key backup
        CLOUD_ONE_KEY_BACKUP,//cloud one key backup
        CLOUD_USER_MGR,     //center user management
        SELECT_CONTACTS_BACKUP,//Select contacts to backup
        SELECT_GROUPS_BACKUP,//Contacts backuped Grouping information
        CHECK_UPDATE,       //Version update
        HISTORY,        //History
        HELP,//Help
        SHARE,//Share apk
        TITLE,
        CLOUD_DISK,
        FEEDBACK,
        NONE
    }
}
