/*
 * Saves the current static wallpaper as a PNG into the composer's working directory and restores
 * it from there, reporting outcomes as CommDefine task codes. Backup runs only when the system
 * reports no live wallpaper, and it checks the composer's cancel flag between steps. Restore finds
 * the saved image, decodes it and hands it to WallpaperManager. Both directions share the
 * composer, which supplies the directory, the cancel state and the progress count, and both use
 * the context taken from it at construction.
 */
package com.talletia.backup.format.wallpaper;

import com.talletia.backup.common.CommDefine;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.talletia.backup.composer.Composer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class WallpaperBackup {
	public static final String LOG_TAG = "WallpaperBackup";
	public static final String wallPaperInfo = "wallpaper_info.xml";
	private static final String wallPaperFile = "wallpaper";

	private static final String WallpaperSuffix = ".png";
	/**
	 * Fallback extension accepted on restore when no .png file is present; backup writes only
	 * .png.
	 */
	private static final String OldVersionWallpaperSuffix = ".jpg";

	private Context context;
	private Composer composer = null;

	public WallpaperBackup(Composer composer) {
		this.composer = composer;
		context = composer.getContext();
	}

	/************ backup **************/

	public int processWallpapersBackup() {
		// Opened only for a static wallpaper; the finally block closes it on every exit, including
		// the early FAIL return.
		FileOutputStream bos = null;
		int result = CommDefine.OKB_TASK_SUCCESS;

		// The path is concatenated without a separator, so composer.getPath() must already end
		// with one; for example, "/x/bk/" yields "/x/bk/wallpaper.png".
		String desStaticImage = composer.getPath() + wallPaperFile
				+ WallpaperSuffix;
		if (!composer.isCancel()) {
			try {
				boolean bStaticImage = isStaticWallpaperInfo();
				// When a live wallpaper is set, nothing is written and result stays
				// OKB_TASK_SUCCESS.
				if (bStaticImage) {
					Bitmap bitmap;
					WallpaperManager wallpaperManager = WallpaperManager
							.getInstance(context);
					Drawable wallpaperDrawable = wallpaperManager.getDrawable();
					// The cast throws ClassCastException if the drawable is not a BitmapDrawable,
					// and the catch below turns that into OKB_TASK_FAIL.
					bitmap = ((BitmapDrawable) wallpaperDrawable).getBitmap();
					File f = new File(desStaticImage);
					bos = new FileOutputStream(f);
					if (!composer.isCancel()) {
						// PNG is lossless, so the quality value 100 has no effect on the output.
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

						if (!composer.isCancel()) {
							bos.flush();
						} else {
							result = CommDefine.OKB_TASK_CANCEL;
						}
					} else {
						result = CommDefine.OKB_TASK_CANCEL;
					}

				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "backupWallpapers copy Image failed " + e.getMessage());

				return CommDefine.OKB_TASK_FAIL;
			} finally {
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else if (composer.isCancel()) {
			return CommDefine.OKB_TASK_CANCEL;
		}
		return result;
	}

	/**
	 * True only when getWallpaperInfo() returns null, which WallpaperManager does when the current
	 * wallpaper is not a live one; a null context yields false.
	 */
	public boolean isStaticWallpaperInfo() {
		if (context == null) {
			return false;
		}

		boolean result = false;
		WallpaperManager wallpaperManager = WallpaperManager
				.getInstance(context);
		WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
		if (wallpaperInfo == null) {
			result = true;
		}

		return result;
	}

	public long getStaticImageSize() {

		WallpaperManager mgr = WallpaperManager.getInstance(context);
		BitmapDrawable wallpaperDrawable = (BitmapDrawable) mgr.getDrawable();
		Bitmap bitMap = wallpaperDrawable.getBitmap();
		// This is a pixel count, not bytes: a 1080×1920 bitmap gives 2,073,600. The product is
		// computed in int before it is widened to long.
		int size = bitMap.getHeight() * bitMap.getWidth();
		return size;
	}

	/**
	 * Returns null for a null or missing file, when decoding fails, or when decoding runs out of
	 * memory, so callers need only one null check.
	 */
	public Bitmap getBitmapFromFile(File dst) {
		if (!(dst == null || !dst.exists())) {
			try {

				return BitmapFactory.decodeFile(dst.getPath());
			} catch (OutOfMemoryError outOfMemoryError) {
				outOfMemoryError.printStackTrace();
			}

		}
		return null;
	}

	public int processWallpapersRestore() {
		String srcWallpaperPartPath = composer.getPath() + wallPaperFile;
		File pathFile = new File(composer.getPath());
		// listFiles returns null when the directory is missing or is not a directory, which is
		// reported as NODATA; an empty directory instead continues and ends as FAIL because no
		// image is found.
		File[] files = pathFile.listFiles();
		if (files == null) {
			return CommDefine.OKB_TASK_NODATA;
		}

		Bitmap bitMap = null;
		try {

			String srcStaticImage = "";
			srcStaticImage = getWallpaperImageSuffixPath(srcWallpaperPartPath);

			if (composer.isCancel()) {
				return CommDefine.OKB_TASK_CANCEL;
			}

			if (srcStaticImage == null) {
				return CommDefine.OKB_TASK_FAIL;
			}

			File file = new File(srcStaticImage);

			WallpaperManager wallpaperManager = WallpaperManager
					.getInstance(context);
			bitMap = getBitmapFromFile(file);
			if (bitMap == null) {
				return CommDefine.OKB_TASK_FAIL;
			}
			if (composer.isCancel()) {
				return CommDefine.OKB_TASK_CANCEL;
			}
			// The progress count is increased before setBitmap, so it advances even if setting the
			// wallpaper then throws.
			composer.increaseComposed();
			wallpaperManager.setBitmap(bitMap);

		} catch (Exception e) {
			Log.d(LOG_TAG, "backupWallpapers failed " + e.getMessage());
			return CommDefine.OKB_TASK_FAIL;
		} finally {
			// Recycled on every exit after a successful decode, including after setBitmap returns,
			// which frees its pixel memory.
			if (bitMap != null) {
				distoryBitmap(bitMap);
			}
		}
		return CommDefine.OKB_TASK_SUCCESS;
	}

	public void distoryBitmap(Bitmap bitMap) {
		if (null != bitMap && !bitMap.isRecycled()) {
			bitMap.recycle();
		}
	}

	/**
	 * Prefers wallpaper.png, then wallpaper.jpg; returns null when neither exists, which restore
	 * maps to OKB_TASK_FAIL.
	 */
	private String getWallpaperImageSuffixPath(String wallpaperPath) {

		String srcImage = wallpaperPath + WallpaperSuffix;
		String oldVersionsrcImage = wallpaperPath + OldVersionWallpaperSuffix;

		String wallpaperfullPath = null;

		if (new File(srcImage).exists()) {
			wallpaperfullPath = srcImage;
		} else {

			if (new File(oldVersionsrcImage).exists()) {
				wallpaperfullPath = oldVersionsrcImage;
			}
		}
		return wallpaperfullPath;

	}

	/**
	 * 1 when a static wallpaper would be backed up, otherwise 0, matching the single file that
	 * processWallpapersBackup writes.
	 */
	public int getBackupCount() {
		int back = 0;
		if (isStaticWallpaperInfo()) {
			back = 1;
		}
		return back;
	}

}
