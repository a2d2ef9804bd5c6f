/*
 * Chooses and shows icons for ImageViews from an integer file type and a path, either by decoding
 * a downscaled bitmap, by reading an APK file's own icon through reflection, or by looking up a
 * drawable by name through ASresourceUtil. The four-argument setImage keeps each decoded bitmap or
 * icon in a static map keyed by file id, so later calls with that id reuse it without looking at
 * the path again. getBitmapBySize and loadThumbnail both decode twice: a bounds-only pass to read
 * the size, then a sampled pass for the pixels.
 */
package com.talletia.share.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.talletia.share.log.ASlog;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

public class ASbitmapFactory {
    private static final String TAG = "ASbitmapFactory";

    /**
     * Values are either Bitmap or Drawable, keyed by file id; only the four-argument setImage
     * writes here, and no code here removes entries.
     */
    private static final HashMap<Integer, Object> thumbnail_map = new HashMap<Integer, Object>();

    /**
     * Returns null if the file is missing or anything throws. The sample size doubles while both
     * halved sides stay at least 50: 400x300 goes to 200x150 (scale 2), then 100x75 (scale 4),
     * then stops because 37 is under 50.
     */
    public static Bitmap loadThumbnail(String path) {
        Bitmap result = null;
        try {
            File thumbnail_file = new File(path);
            if (!thumbnail_file.exists()) {
                return result;
            }
            Options option = new Options();
            // The bounds pass fills outWidth and outHeight without allocating pixels; it consumes
            // the stream, so a second stream is opened for the real decode.
            option.inJustDecodeBounds = true;
            FileInputStream bounds_in = new FileInputStream(thumbnail_file);
            try {
                BitmapFactory.decodeStream(bounds_in, null, option);
            } finally {
                bounds_in.close();
            }
            // If the bounds decode failed the sizes are -1, so the loop stops at once and scale
            // stays 1.
            int width_tmp = option.outWidth, height_tmp = option.outHeight;
            int scale = 1;
            while (true) {
                if ((width_tmp / 2 < 50) || (height_tmp / 2 < 50))
                    break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }
            // A fresh Options leaves inJustDecodeBounds false so this pass returns pixels.
            Options option1 = new Options();
            option1.inSampleSize = scale;
            FileInputStream decode_in = new FileInputStream(thumbnail_file);
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(decode_in, null, option1);
            } finally {
                decode_in.close();
            }
            result = bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Does no caching; an existing file of type 3 is decoded to about 42x42, and any type not
     * matched here, including 5, gets zas_icon_file.
     */
    public static void setImage(ImageView icon, int fileType, String path){
        Context mContext = ASapplication.getAppContext();
        if(fileType == 6){
            icon.setImageResource(ASresourceUtil.getDrawableId(mContext, "zas_icon_app"));
        }else if(fileType == 3){
            File file = new File(path);
            if(file.exists()){
                Bitmap b = getBitmapBySize(path,42,42);
                icon.setImageBitmap(b);
            }else{
                icon.setImageResource(ASresourceUtil.getDrawableId(mContext, "zas_icon_pic"));
            }
        }else if(fileType == 2){
            icon.setImageResource(ASresourceUtil.getDrawableId(mContext, "zas_icon_music"));
        }else if(fileType == 4){
            icon.setImageResource(ASresourceUtil.getDrawableId(mContext, "zas_icon_video"));
        }else {
            icon.setImageResource(ASresourceUtil.getDrawableId(mContext, "zas_icon_file"));
        }
    }

    /**
     * Never reads the file; unlike the three-argument setImage, type 5 maps to zas_icon_calendar.
     */
    public static void setDefaultImage(ImageView icon, int fileMimeType){
        icon.setVisibility(View.VISIBLE);
        Context mContext = ASapplication.getAppContext();
        switch(fileMimeType)
        {
            case 6:
                icon.setImageResource(ASresourceUtil.getDrawableId(mContext, "zas_icon_app"));
                break;
            case 3:
                icon.setImageResource(ASresourceUtil.getDrawableId(mContext, "zas_icon_pic"));
                break;
            case 2:
                icon.setImageResource(ASresourceUtil.getDrawableId(mContext, "zas_icon_music"));
                break;
            case 4:
                icon.setImageResource(ASresourceUtil.getDrawableId(mContext, "zas_icon_video"));
                break;
            case 5:
                icon.setImageResource(ASresourceUtil.getDrawableId(mContext, "zas_icon_calendar"));
                break;
            default:
                icon.setImageResource(ASresourceUtil.getDrawableId(mContext, "zas_icon_file"));
                break;
        }
    }

    public static void setImage(ImageView icon, int fileId, int fileMimeType, String filePath){
        Context mContext = ASapplication.getAppContext();
        icon.setVisibility(View.VISIBLE);
        // A cache hit returns early; a cached value of null falls through to a fresh load.
        if (thumbnail_map.containsKey(fileId)){
            Object drawable = thumbnail_map.get(fileId);
            if (drawable != null) {
                // Bitmaps go to setImageBitmap and every other cached object is cast to Drawable.
                if (drawable.getClass().equals(Bitmap.class)) {
                    icon.setImageBitmap((Bitmap) drawable);
                } else {
                    icon.setImageDrawable((Drawable) drawable);
                }
                return;
            }
        }
        // The APK icon, or the zas_icon_app drawable when none is found, is cached; a missing file
        // caches nothing, so a later call tries again.
        if(fileMimeType == 6){
            File file = new File(filePath);
            if(file.exists()){
                Drawable drawable = getApkIcon(ASapplication.getAppContext(), filePath);
                if(drawable == null){
                    drawable = ASapplication.getAppContext().getResources().getDrawable(ASresourceUtil.getDrawableId(mContext, "zas_icon_app"));
                }
                thumbnail_map.put(fileId, drawable);
                icon.setImageDrawable(drawable);
            }else{
                icon.setImageResource(ASresourceUtil.getDrawableId(mContext, "zas_icon_app"));
            }

        }else if(fileMimeType == 3){
            File file = new File(filePath);
            if(file.exists()){
                // A failed decode caches the zas_icon_pic drawable instead, so this id is not
                // decoded again.
                Bitmap bitmap = getBitmapBySize(filePath, 48, 48);
                if (bitmap != null) {
                    thumbnail_map.put(fileId, bitmap);
                    icon.setImageBitmap(bitmap);
                } else {
                    Drawable drawable = ASapplication.getAppContext().getResources()
                            .getDrawable(ASresourceUtil.getDrawableId(mContext, "zas_icon_pic"));
                    thumbnail_map.put(fileId, drawable);
                    icon.setImageDrawable(drawable);
                }
            }else{
                icon.setImageResource(ASresourceUtil.getDrawableId(mContext, "zas_icon_pic"));
            }
        }else if(fileMimeType == 2){
            // These types only set a named resource and never touch the cache.
            icon.setImageResource(ASresourceUtil.getDrawableId(mContext, "zas_icon_music"));
        }else if(fileMimeType == 4){
            icon.setImageResource(ASresourceUtil.getDrawableId(mContext, "zas_icon_video"));
        }else if(fileMimeType == 5){
            icon.setImageResource(ASresourceUtil.getDrawableId(mContext, "zas_icon_calendar"));
        }else {
            icon.setImageResource(ASresourceUtil.getDrawableId(mContext, "zas_icon_file"));
        }
    }

    // Loads the icon of an uninstalled APK through the hidden PackageParser and AssetManager APIs.
    private static Drawable getApkIcon(Context context, String apk_path) {
        ASlog.i(TAG,"[getApkIcon]");
        String PATH_PackageParser = "android.content.pm.PackageParser";
        String PATH_AssetManager = "android.content.res.AssetManager";

        if (apk_path == null) {
            return null;
        }

        try {
            // fileName keeps the leading slash, so path + fileName rebuilds the input:
            // "/sdcard/a.apk" splits into "/sdcard" and "/a.apk". A path without '/' makes
            // substring throw, which ends in null.
            String path = apk_path.substring(0,apk_path.lastIndexOf("/"));
            String fileName = apk_path.substring(path.length());
            Resources res = context.getResources();
            Object assetMag = null;
            Class<?> pkgParserCls = Class.forName(PATH_PackageParser);
            Class[] typeArgs = new Class[1];
            typeArgs[0] = String.class;

            // Any missing constructor, method or field in the reflective calls throws and is
            // caught, so the method returns null.
            Constructor<?> pkgParserCt = pkgParserCls.getConstructor(typeArgs);
            Object[] valueArgs = new Object[1];
            valueArgs[0] = path + fileName;
            Object pkgParser = pkgParserCt.newInstance(valueArgs);
            DisplayMetrics metrics = new DisplayMetrics();
            metrics.setToDefaults();
            typeArgs = new Class[4];
            typeArgs[0] = File.class;
            typeArgs[1] = String.class;
            typeArgs[2] = DisplayMetrics.class;
            typeArgs[3] = int.class;
            Method pkgParser_parsePackageMtd = pkgParserCls.getDeclaredMethod("parsePackage",
                    typeArgs);

            valueArgs = new Object[4];
            valueArgs[0] = new File(path + fileName);
            valueArgs[1] = path + fileName;
            valueArgs[2] = metrics;
            valueArgs[3] = 0;

            Object pkgParserPkg = pkgParser_parsePackageMtd.invoke(pkgParser, valueArgs);

            // The parsed package's applicationInfo supplies the icon resource id and the package
            // name logged below.
            Field appInfoFld = pkgParserPkg.getClass().getDeclaredField("applicationInfo");
            ApplicationInfo info = (ApplicationInfo) appInfoFld.get(pkgParserPkg);
            ASlog.i(TAG,"pkg:" + info.packageName + " uid=" + info.uid);

            // A new AssetManager loaded with the APK and wrapped in Resources with this app's
            // metrics and configuration makes info.icon resolve against the APK's own resource
            // table.
            Class<?> assetMagCls = Class.forName(PATH_AssetManager);
            Constructor<?> assetMagCt = assetMagCls.getConstructor((Class[]) null);
            assetMag = assetMagCt.newInstance((Object[]) null);

            typeArgs = new Class[1];
            typeArgs[0] = String.class;
            Method assetMag_addAssetPathMtd = assetMagCls.getDeclaredMethod("addAssetPath",
                    typeArgs);
            valueArgs = new Object[1];
            valueArgs[0] = path + fileName;
            assetMag_addAssetPathMtd.invoke(assetMag, valueArgs);

            Resources res1 = null;
            Class<Resources> resourcesCls = Resources.class;
            typeArgs = new Class[3];
            typeArgs[0] = assetMag.getClass();
            typeArgs[1] = res.getDisplayMetrics().getClass();
            typeArgs[2] = res.getConfiguration().getClass();
            Constructor<Resources> resCt = resourcesCls.getConstructor(typeArgs);
            valueArgs = new Object[3];
            valueArgs[0] = assetMag;
            valueArgs[1] = res.getDisplayMetrics();
            valueArgs[2] = res.getConfiguration();
            res1 = resCt.newInstance(valueArgs);

            // An icon id of 0 falls through to null, and the caller substitutes zas_icon_app.
            if (info.icon != 0) {
                Drawable icon = res1.getDrawable(info.icon);
                return icon;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The result is only near the requested size, since the sample size divides both sides by one
     * whole number; a file that cannot be decoded gives null.
     */
    public static Bitmap getBitmapBySize(String filePath, int reqWidth,
                                         int reqHeight) {
        ASlog.i(TAG,"[getBitmapBySize]");
        final Options options = new Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // The same Options object carries the computed inSampleSize into the pixel decode.
        options.inJustDecodeBounds = false;
        try {
            return BitmapFactory.decodeFile(filePath, options);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Starts at 1 and keeps it when the image already fits within the requested size, or when the
     * bounds decode failed and left the sizes at -1. Otherwise the result is the smaller rounded
     * ratio. For 1000x600 against 48x48, the ratios are 21 and 13, so the result is 13. A result
     * of 0 or 1 is decoded at full size by BitmapFactory.
     */
    public static int calculateInSampleSize(Options options, int reqWidth,
                                            int reqHeight) {
        ASlog.i(TAG,"[calculateInSampleSize]");
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // Float division keeps the fraction before rounding: 1000 / 48 is 20.83 and rounds to
            // 21, where integer division would give 20.
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }
}
