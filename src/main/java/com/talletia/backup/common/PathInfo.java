/*
 * Builds absolute paths by adding fixed relative folder fragments to the external-storage root. It
 * exposes ordered search lists for restoring data and apps, and each call of a list method returns
 * a new list. The root is read from Environment on each call, except in the two temp-dir
 * constants, which are fixed at class load. FILESPATH is the one field changed through a setter.
 */
package com.talletia.backup.common;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PathInfo {
    /** file path in sdcard **/
    private static final String FOLDERPATH = "/backup/"; // 本地备份路径
    private static final String APKPATH_G1 = "/ZTE/BackUp/App/";
    private static final String DATAPATH_G1 = "/OneKeyBackup/BackUp/Data/";
    private static final String DATAPATH = "/backup/Data/";
    private static final String APPPATH = "/backup/App/";
    private static final String APPDATA = "/data/data/";
    private static final String APKPATH_G2 = "/.backup/App/";
    public static final String DATAPATH_U960S3 = "/.backup";

    private final static String APP_TD_PATH = "/.backup/";
    /**
     * Evaluated once at class load. BACKUP_ZCLOUD_DISK_TEMP_DIR builds on it and is also fixed;
     * for example, root R gives R/temporary/backup2ZCloudDisk.
     */
    private final static String TEMP_ROOT_DIR = getRootSDPath() + File.separator + "temporary";
    private static final String DATAPATH_G2 = "/ZTE/BackUp/Data/";
    private static final String DATAPATH_G3 = "/OKB/BackUp/Data/";
    /**
     * Starts at this default and is replaced by setFILESPATH, which accepts any value, null
     * included.
     */
    private static String FILESPATH = "/data/data/com.talletia.backup.cdsj/"; //local adb path;
    private static final String DATAPATH_G4 = "/.backup/Data/";

    public static final String BACKUP_ZCLOUD_DISK_TEMP_DIR = TEMP_ROOT_DIR + File.separator + "backup2ZCloudDisk";

    /**
     * Restore search order is DATAPATH, then DATAPATH_G4, G3, G2, G1 and APP_TD_PATH. The list
     * must be declared before the static block that fills it. It is public and mutable, so entries
     * added elsewhere appear in getRestorePathList.
     */
    public static final ArrayList<String> LOCAL_DATA_RESTORE_PATH_LIST = new ArrayList<String>();

    static {
        LOCAL_DATA_RESTORE_PATH_LIST.add(DATAPATH);
        LOCAL_DATA_RESTORE_PATH_LIST.add(DATAPATH_G4);
        LOCAL_DATA_RESTORE_PATH_LIST.add(DATAPATH_G3);
        LOCAL_DATA_RESTORE_PATH_LIST.add(DATAPATH_G2);
        LOCAL_DATA_RESTORE_PATH_LIST.add(DATAPATH_G1);
        LOCAL_DATA_RESTORE_PATH_LIST.add(APP_TD_PATH);
    }

    public static final ArrayList<String> APKPATHLIST = new ArrayList<String>();

    static {
        APKPATHLIST.add(APPPATH);
        APKPATHLIST.add(APKPATH_G1);
        APKPATHLIST.add(APKPATH_G2);
    }

    /**
     * Reads the root on every call, so results follow the current Environment value.
     * getExternalStorageRootPath does the same.
     */
    public static String getRootSDPath() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        return path;
    }

    public static String getTDApkPath() {
        return getRootSDPath() + APP_TD_PATH;
    }

    public static String getFolderPath() {

        return getRootSDPath() + FOLDERPATH;

    }

    /**
     * @return apk sdcard path
     */
    public static String getAppFullPathG1() {

        return getRootSDPath() + APKPATH_G1;

    }

    /**
     * Prefixes each APKPATHLIST entry with the root, keeping list order; for example, root R gives
     * R/backup/App/ first.
     */
    public static List<String> getRestoreApkPathList() {
        List<String> pathList = new ArrayList<String>();
        for (int i = 0; i < APKPATHLIST.size(); i++) {
            String path = getRootSDPath() + APKPATHLIST.get(i);
            pathList.add(path);
        }
        return pathList;
    }

    public static String getDataFullPath() {

        return getRootSDPath() + DATAPATH;

    }

    public static String getAppFullPath() {

        return getRootSDPath() + APPPATH;

    }

    /**
     * Returns a relative fragment without the root, unlike the get*FullPath methods.
     */
    public static String getDataPath() {

        return DATAPATH;

    }

    public static String getAppPath() {

        return APPPATH;

    }

    public static String getAPPDATA() {

        return APPDATA;

    }

    /**
     * adb file dir
     *
     * @param path adb file path
     */
    public static void setFILESPATH(String path) {

        FILESPATH = path;

    }

    /**
     * return adb file dir
     *
     * @return adb file dir
     */
    public static String getFILESPATH() {

        return FILESPATH;

    }

    /**
     * Gives six paths by default, in LOCAL_DATA_RESTORE_PATH_LIST order; for example,
     * R/backup/Data/ comes first and R/.backup/Data/ second.
     */
    public static List<String> getRestorePathList() {
        List<String> pathList = new ArrayList<String>();
        for (int i = 0; i < LOCAL_DATA_RESTORE_PATH_LIST.size(); i++) {
            String path = getExternalStorageRootPath() + LOCAL_DATA_RESTORE_PATH_LIST.get(i);
            pathList.add(path);
        }
        return pathList;
    }

    public static String getExternalStorageRootPath() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        return path;
    }
}
