/*
 * Restores the desktop wallpaper from either a backup folder or a zip archive, and setInPath sets
 * isU960S3 when the path is an existing .zip file. In zip mode, compose extracts
 * desktop/wallpaper.png beside the zip, points path at that directory, runs the wallpaper restore
 * and deletes the extracted file. The restore counts as one item whenever the backup XML lists any
 * favorites.
 */
package com.talletia.backup.composer.favorites;

import com.talletia.backup.common.CommDefine;
import android.content.Context;

import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.common.Logging;
import com.talletia.backup.composer.Composer;
import com.talletia.backup.composer.DataType;
import com.talletia.backup.format.wallpaper.WallpaperBackup;

import java.io.File;

public class FavoritesRestoreComposer extends Composer {
    boolean isU960S3 = false;
    private WallpaperBackup wallpaper;

    public FavoritesRestoreComposer(Context c, String path) {
        super(c);
        setInPath(path);
        type = DataType.FAVORITES;
        // Any nonzero count collapses to one, so 3 listed items give totalNum 1; a count of zero
        // leaves totalNum untouched.
        if (0 != CommonFunctions.getItemCountFromBackupXml(type)) {
            totalNum = 1;
        }
        wallpaper = new WallpaperBackup(this);
    }

    /**
     * Judge is u960s3 wallpaper by zip entry name.
     * @param dbEntryName
     * @return
     */
    public static boolean isU960S3Favorites(String dbEntryName) {
        // Whole entry name compared ignoring case; calling this with null throws.
        if (dbEntryName.equalsIgnoreCase("desktop/wallpaper.png")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean init() {
        return true;
    }

    public int compose() {
        int result;
        if (isU960S3 == true) {
            File temp = new File(path);
            String externalStorage = temp.getParent() + File.separator;
            String tmpPath = externalStorage + "wallpaper.png";
            if (!CommonFunctions.unZipFile(path, "desktop/wallpaper.png", tmpPath)) {
                result = CommDefine.OKB_TASK_FAIL;
            } else {
                // path is switched to the directory holding the extracted wallpaper.png before the
                // restore runs, and it stays there afterwards.
                path = externalStorage;
                result = wallpaper.processWallpapersRestore();
                File f = new File(tmpPath);
                // A failed delete is only logged and does not change the result.
                boolean bDel = f.delete();
                Logging.i("bDel:" + bDel);
            }
        } else {
            result = wallpaper.processWallpapersRestore();
        }
        return result;
    }

    public String getFolderDir() {
        return "Desktop";
    }


    /**
     * A zip file is treated as a U960S3 backup; otherwise the data folder is used.
     * @param path
     */
    public void setInPath(String path) {
        File temp = new File(path);
        if (temp.exists() && temp.isFile() && path.endsWith(".zip")) {
            this.path = path;
            isU960S3 = true;
        } else {
            this.path = path + "/" + getFolderDir() + "/";
        }
    }
}
