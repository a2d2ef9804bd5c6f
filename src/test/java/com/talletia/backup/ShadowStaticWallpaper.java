package com.talletia.backup;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The phone's wallpaper service under Robolectric: keeps the static wallpaper set through
 * WallpaperManager.setBitmap and hands it back through getDrawable. It takes the place of
 * Robolectric 4.18.1's own WallpaperManager shadow, which cannot load at SDK 35 (it names
 * android.app.wallpaper.WallpaperDescription, a class of API 36) and leaves getDrawable without a
 * wallpaper service, so null.
 */
@Implements(WallpaperManager.class)
public class ShadowStaticWallpaper {

	private static Bitmap wallpaper;

	@Implementation
	protected int setBitmap(Bitmap bitmap, Rect visibleCropHint, boolean allowBackup, int which) {
		// the service keeps its own copy; the caller may recycle the bitmap it passed
		wallpaper = bitmap.copy(bitmap.getConfig(), false);
		return 1;
	}

	@Implementation
	protected Drawable getDrawable() {
		return wallpaper == null ? null
				: new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), wallpaper);
	}

	/** No live wallpaper is set. */
	@Implementation
	protected WallpaperInfo getWallpaperInfo() {
		return null;
	}

	@Resetter
	public static void reset() {
		wallpaper = null;
	}
}
