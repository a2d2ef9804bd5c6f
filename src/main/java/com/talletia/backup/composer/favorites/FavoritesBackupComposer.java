/*
 * Backs up the desktop wallpaper through WallpaperBackup into the Desktop folder. compose checks
 * the wallpaper backup count, calls onStart and runs the backup, then marks one item composed on
 * success or deletes the output folder otherwise. Count and size report one item and the static
 * image size only when static wallpaper info is present.
 */
package com.talletia.backup.composer.favorites;

import com.talletia.backup.common.CommDefine;
import android.content.Context;

import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.composer.Composer;
import com.talletia.backup.composer.DataType;
import com.talletia.backup.format.wallpaper.WallpaperBackup;

import java.io.File;

public class FavoritesBackupComposer extends Composer {
    private WallpaperBackup wallpaper;

    public FavoritesBackupComposer(Context c, String path) {
        super(c);
        setOutPath(path);
        type = DataType.FAVORITES;
        wallpaper = new WallpaperBackup(this);
    }

    public boolean init() {
        return false;
    }

    public int compose() {
        // No-data is decided from the wallpaper's own count, not from getTotalNum, so the two
        // values can differ.
        int totalItem =  wallpaper.getBackupCount();
        int ret = 0;
        if(totalItem == 0) {
            ret = CommDefine.OKB_TASK_NODATA;
        } else {
            onStart();
            ret = wallpaper.processWallpapersBackup();
            if (CommDefine.OKB_TASK_SUCCESS == ret) {
                // One increase covers the whole run, matching the count of 1 reported by
                // getTotalNum.
                increaseComposed();
            } else {
                deleteBackupFilesFailed();
            }
        }
        return ret;
    }

    public String getFolderDir() {
        return "Desktop";
    }
    
    private void deleteBackupFilesFailed() {
        File f = new File(path);
        if (f.exists()) {
            CommonFunctions.deleteDirRecursion(path);
        }
    }

    @Override
    public long getSize() {
        if(wallpaper.isStaticWallpaperInfo()){
            return wallpaper.getStaticImageSize();
        }
        return 0;
    }

    @Override
    public int getTotalNum() {
        if(wallpaper.isStaticWallpaperInfo()){
            return 1;
        }else{
            return 0;
        }
    }
}
