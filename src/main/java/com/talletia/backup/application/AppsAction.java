/*
 * Backs up and restores installed Android apps and their private data on external storage, and
 * reads the label, icon, package and version of apk files found there. Backup copies an apk into
 * the composer's directory. When CommonFunctions.isBSocket6939IsListen reports true, it then asks
 * RootRestoreClient to pack the app's data directory into a sibling .tar. Restore asks the same
 * client to install the apk and, when a matching .tar exists, unpacks it and changes ownership,
 * setting the installed lib directory aside and putting it back around that unpack. Apk metadata
 * comes from hidden framework classes reached by reflection, with separate call shapes for SDK 21
 * and later. Shared state is a static cancel flag, an eagerly created singleton used by the
 * restore helpers, and the appResult field written by each backup.
 */
package com.talletia.backup.application;

import com.talletia.backup.common.CommDefine;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import com.talletia.backup.cloudbackup.utils.FileHelper;
import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.common.Logging;
import com.talletia.backup.common.PathInfo;
import com.talletia.backup.composer.Composer;
import com.talletia.backup.data.ApkInfo;
import com.talletia.backup.service.RootRestoreClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class AppsAction
{
    private int taskResult = 0;
    /**
     * Outcome of the most recent applicationsBackup call on this instance, as a CommDefine task
     * code.
     */
    private int appResult = 0;
    
    public int getTaskResult()
    {
        return taskResult;
    }
    
    public int getAppResult()
    {
        return appResult;
    }
    
    /**
     * Static, so a cancel request set through any instance is seen through all of them.
     */
    private static boolean bCancelOperation = false;
    
    public static boolean isBCancelOperation()
    {
        return bCancelOperation;
    }
    
    public static void setBCancelOperation(boolean bCancelOperation)
    {
        AppsAction.bCancelOperation = bCancelOperation;
    }

    /**
     * Lists the parseable apks in every restore directory, keeping those that yield an icon, a
     * label and a package name. The same package found in two directories appears twice;
     * getApkInfoListFromPath, by contrast, drops duplicates.
     */
    public List<ApkInfo> getBackupedAppInfoList(Context cx)
    {
    	ArrayList<ApkInfo>  apkList = new ArrayList<ApkInfo>();
        
        List<String> apkPath = PathInfo.getRestoreApkPathList();
        for (String s : apkPath)
        {
	        String desPath = s;
	        File sdPath = new File(desPath);
	        // listFiles returns null for a missing or unreadable directory, so such a path is
	        // skipped instead of failing.
	        File[] files = sdPath.listFiles();
	        if (null != files && files.length > 0)
	        {
	            for (File file : files)
	            {
	                String filePath = file.getPath();
	                // Matches ".apk" anywhere in the path, not only as the suffix.
	                if (filePath.contains(".apk"))
	                {
	                	ApkInfo apk = new ApkInfo();
                        boolean bRet = getApkInfoFromAPKEx(cx, filePath, apk);
                        if (bRet)
                        {
                            // 防止apk解析错误，过滤错误apk
                            String filename = apk.getPackageName();
                            if (null != filename)
                            {
                                apkList.add(apk);
                            }
                        }
	                }
	            }
	        }
        }
        return apkList;
    }
    /**
     * Backs up one app into compose.getPath(): the apk is copied as <package>.apk and, when the
     * socket check passes, the data directory is packed into <package>.tar beside it. desPath is
     * joined directly to file names, so it must end with a separator. Exactly one result is
     * attached and counted per call, whatever the outcome.
     */
    public void applicationsBackup(BackupAppInfo appInfo, Composer compose)
    {
    	String desPath = compose.getPath();
    	String appname = appInfo.getPackageName() + ".apk";
        String apkSourceDir = appInfo.getApkResourceDir();
        boolean ret = false;
        // Deletes an apk already in the destination that parses to the same package, so the copy
        // below does not leave a stale file for that package beside it.
        apkIsNeedToBackup(appInfo, compose);
        String uid = String.valueOf(appInfo.getUid());
        {
            //复制Apk包到Sdcard
            AppsCopyAppToSD cpts = new AppsCopyAppToSD();
            ret = cpts.copy1App2SD(apkSourceDir, desPath, appname, compose);
            if (ret)
            {
            	// The older-location apk and tar for this package are removed only after a
            	// successful copy, so a failed copy leaves the earlier backup in place.
            	updateG1ApkAndTar(appInfo, appname);
            	
                //复制/data/data/com.x.x.xx/目录下的数据到备份目录下
                boolean isRootEnableResult = CommonFunctions.isBSocket6939IsListen(compose.getContext());
                // When this check fails, the data directory is not packed and the backup counts as
                // successful with the apk alone.
                if (isRootEnableResult)
                {
                    String src = appInfo.getDataDir() + "/";
                    String des = desPath + appInfo.getPackageName() + ".tar";
                    
                    // For one hard-coded package, its directory under Android/data on external
                    // storage is first sent to the client with command code "5", before the data
                    // directory is packed; that result is only printed and does not affect
                    // appResult.
                    if(appInfo.getPackageName().equals("com.imangi.templerun2"))
                    {
                        String extSD = Environment.getExternalStorageDirectory().getAbsolutePath();
                        File dataFileInSD = new File(extSD + "/Android/data/" + appInfo.getPackageName());
                        if(dataFileInSD.exists())
                        {
                            String cmd = CommonFunctions.socketCommand(dataFileInSD.getAbsolutePath(), "/data/data/", uid, "5", compose.getContext());
                        	RootRestoreClient rc = new RootRestoreClient(compose.getContext(), cmd);
                        	System.out.println(rc.getOperateResult());
                        }
                    }
                    
                    
                    // Any non-zero result from the client is treated as failure; 0 is the only
                    // success value used in this file.
                    String data = CommonFunctions.socketCommand(src, des, uid,
                            "4", compose.getContext());
                    RootRestoreClient rc = new RootRestoreClient(compose.getContext(), data);
                    int copyResult = rc.getOperateResult();
                    System.out.println("ZY:backup app data ret:" + copyResult);
                    appResult = (copyResult != 0)
                            ?CommDefine.OKB_TASK_FAIL:CommDefine.OKB_TASK_SUCCESS;
                    
                }
                else
                {
                    appResult = CommDefine.OKB_TASK_SUCCESS;
                }
            }
            else
            {
                appResult = CommDefine.OKB_TASK_FAIL;
            }
        }
        // Attaching and counting even on failure keeps the composer's progress advancing once per
        // app.
        compose.setAttached(appResult);
        compose.increaseComposed();
    }

    /**
     * Removes <package>.apk and <package>.tar from PathInfo.getAppFullPathG1() if they exist;
     * delete results are only logged.
     */
    private void updateG1ApkAndTar(BackupAppInfo appInfo, String appname)
    {
    	String updatePath = PathInfo.getAppFullPathG1();
        updatePath += appname;
        File apkFile = new File(updatePath);
        if (apkFile.exists())
        {
            boolean bDel = apkFile.delete();
            Logging.i("bDel"+ bDel);
        }
        
        updatePath = PathInfo.getAppFullPathG1();
        updatePath += appInfo.getPackageName() + ".tar";
        File tarFile = new File(updatePath);
        if (tarFile.exists())
        {
        	boolean bDelTar= tarFile.delete();
        	Logging.i("bDelTar = " + bDelTar);
        }
    	
	}
    
    /**
     * Parses each apk in the destination directory and deletes the first one whose package equals
     * appInfo's; the loop stops after that single deletion.
     */
    private boolean apkIsNeedToBackup(BackupAppInfo appInfo,
            Composer compose)
    {
        boolean bResult = false;
        boolean bFound = false;
        
        String desPath = compose.getPath();
        File sdPath = new File(desPath);
        File[] files = sdPath.listFiles();
        if (null != files && files.length > 0)
        {
            for (File file : files)
            {
                String filePath = file.getPath();
                if (filePath.contains(".apk"))
                {
                	ApkInfo apk = new ApkInfo();
                    boolean bRet = getApkInfoFromAPKEx(compose.getContext(), filePath, apk);
                    if (bRet)
                    {
                        String filename = apk.getPackageName();
                        String srcname = appInfo.getPackageName();
                        if (null != filename && filename.equals(srcname))
                        {
                            boolean bDel = file.delete();
                            Logging.i("bDel"+bDel);
                            break;
                        }
                    }
                }
            }
        }
        if (!bFound)
        {
            bResult = true;
        }
        
        return bResult;
    }
    
	/**
	 * Appends apkInfo unless an entry with the same package name exists. When the append happens
	 * at the last index, the list grows by one, so the loop runs once more, reaches the new
	 * element, matches its own package and breaks. With entries A and B and new C, t=1 appends C
	 * and t=2 finds C and stops.
	 */
	public void updateFileList(List<ApkInfo> fileList, ApkInfo apkInfo)
    {
        if (fileList.size() == 0)
        {
            fileList.add(apkInfo);
            return;
        }
        
        int t = 0;
        for(t = 0; t < fileList.size(); t ++)
        {
            if(fileList.get(t).getPackageName().equals(apkInfo.getPackageName()))
            {
                break;
            }
            
            // 列表中没有同包名的应用时才添加
            if(t + 1 == fileList.size())
            {
                fileList.add(apkInfo);
            }
        }
    }
	
	/**
	 * Returns null rather than an empty list when storage is not mounted or no file qualifies, so
	 * callers must check for null. An exception while scanning is logged, and the entries
	 * collected so far are still returned.
	 */
	public List<ApkInfo> getApkInfoListFromPath(Context cx)
	{
		List<ApkInfo> fileList = new ArrayList<ApkInfo>();

		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
		{
			try
			{
                List<String> apkPath = PathInfo.getRestoreApkPathList();
                for (String s : apkPath)
                {
    	            String strPath = s;
    	            File sdPath = new File(strPath);
    	            File[] files = sdPath.listFiles();
    	            if (null != files && files.length > 0)
    	            {
    	                for (File file : files)
    	                {
    	                	ApkInfo apkInfo = new ApkInfo();
    	                    // Every file is passed in; getApkInfoFromSDCard itself rejects non-apk
    	                    // and empty files.
    	                    boolean bRet = getApkInfoFromSDCard(cx, file, apkInfo);
    	                    if (bRet)
    	                    {
                                sortAllGenerationApsList(fileList,
                                        apkInfo);
    	                    }
    	                }
    	            }
                }
			}
			catch (Exception e)
			{
				Logging.e(e.getMessage());
			}
		}
		return fileList.size() == 0 ? null : sortAppFileList(fileList);
	}

	private List<ApkInfo> sortAppFileList(List<ApkInfo> fileList)
    {
        return fileList;
    }

    /**
     * Marks the entry as generation one when its path lies outside PathInfo.getAppPath(), then
     * appends it unless an entry with the same apk name and package name is already present.
     */
    private void sortAllGenerationApsList(List<ApkInfo> fileList,
                                          	ApkInfo apkInfo)
    {
    	if(!apkInfo.getApkDir().contains(PathInfo.getAppPath()))
    	{
    		apkInfo.setGenerationOne(true);
    	}
        if (fileList.size() == 0)
        {
            fileList.add(apkInfo);
        }
        else
        {
            int index = 0;
            for (ApkInfo preApkInfo : fileList)
            {
                if (preApkInfo.getApkName().equals(apkInfo.getApkName())
                        && preApkInfo.getPackageName().equals(apkInfo.getPackageName()))
                {
                    break;
                }
                index ++;
                // The break right after the add is required: after adding while the for-each
                // iterator is live, the iterator's next step would throw
                // ConcurrentModificationException.
                if(index == fileList.size())
                {
                    fileList.add(apkInfo);
                    break;
                }
            }
        }
    }
    
    /**
     * Fills apkInfo and returns true only when the path contains ".apk", the file is non-empty and
     * a non-empty label was read. The parse result itself is ignored, so an icon is not required
     * here. apkDir is set whenever parsing was attempted, even when false is returned.
     */
    public boolean getApkInfoFromSDCard(Context cx, File file,  ApkInfo apkInfo)
    {
        boolean bRet = false;
        String strpath = file.getPath();
        if (strpath.contains(".apk"))
        {
            long appSize = file.length();
            if (appSize > 0)
            {
                getInstance().getApkInfoFromAPKEx(cx, file.getPath(),
                        apkInfo);
                apkInfo.setApkDir(file.getPath());
                
                if (null != apkInfo.getApkName()
                        && apkInfo.getApkName().length() != 0)
                {
                    // 字节数换算为MB
                    float size = appSize / 1048576f;
                    apkInfo.setApkSize(size);
                    bRet = true;
                }
            }
        }
        return bRet;
        
    }
    /**
     * Converts pixels to density-independent pixels, rounding to nearest by adding 0.5 before
     * truncation. At density 1.5, 100 px gives 66.67 + 0.5, truncated to 67. Returns 0 if the
     * density cannot be read.
     */
    @SuppressWarnings("unused")
	public static int px2dip(Context context, float pxValue)
    {
        int dip = 0;
        try
        {
            final float scale = context.getResources().getDisplayMetrics().density;
            dip = (int) (pxValue / scale + 0.5f);
        }
        catch (Exception e)
        {
            Log.e("App error", e.toString());
        }
        return dip;
    }
    
    /**
     * Inverse of px2dip with the same rounding: at density 1.5, 7 dip gives 10.5 + 0.5 = 11 px.
     */
    public static int dip2px(Context context, float dipValue)
    {
        int px = 0;
        try
        {
            final float scale = context.getResources().getDisplayMetrics().density;
            px = (int) (dipValue * scale + 0.5f);
        }
        catch (Exception e)
        {
            Log.e("App error", e.toString());
        }
        return px;
    }
    
    /**
     * Renders the drawable into a square bitmap of 60, 80 or 120 dip, chosen by the
     * CommonFunctions density checks and converted to pixels by dip2px. Drawables that are not
     * opaque get ARGB_8888 to keep transparency; opaque ones use the smaller RGB_565. A failure
     * before creation yields null; a failure while drawing returns the bitmap as far as it was
     * drawn.
     */
    public Bitmap drawableToBitmap(Context cx, Drawable drawable)
    {
        Bitmap bitmap = null;
        try
        {
        	int bitmapDip = 60;
            if (CommonFunctions.isXhdipPhone())
            {
            	bitmapDip = 80;
            }
            else if (CommonFunctions.isXXhdipPhone())
            {
            	bitmapDip = 120;
            }
        	
            int bimapDx = dip2px(cx , bitmapDip);
            bitmap = Bitmap
                    .createBitmap(
                                bimapDx, bimapDx,  
                                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                                        : Bitmap.Config.RGB_565);
        // canvas 画布
        Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, bimapDx,
                    bimapDx);
        drawable.draw(canvas);
        }
        catch (Exception e)
        {
            Log.e("App error", e.toString());
        }
        return bitmap;
    }

    /**
     * Encodes the bitmap as PNG. If compression throws, for example on a null bitmap, the error is
     * logged and an empty array is returned, which bytes2Bitmap maps back to null.
     */
    public byte[] bitmap2Bytes(Bitmap bm)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        }
        catch (Exception e)
        {
            Log.e("App error", e.toString());
        }

        return baos.toByteArray();
    }

    /**
     * An empty array yields null without calling the decoder; otherwise the decoder's result is
     * returned, which is null for undecodable data.
     */
    public Bitmap bytes2Bitmap(byte[] b)
    {
        return b.length != 0 ? BitmapFactory.decodeByteArray(b, 0, b.length) : null;
    }
    
    /**
     * Eagerly created shared instance; restoreAppsInOriginCase and getApkInfoFromSDCard reach the
     * parsing and uid helpers through it.
     */
    private static final AppsAction mInstance = new AppsAction();
	public static AppsAction getInstance()
	{
    	return mInstance;
	}
	
    /**
     * Divides a byte count by 1024 at most twice using integer division, so fractions are dropped:
     * 5,000,000 gives 4882 KB, then 4 MB, returned as {"4", "MB"}. Below 1024 the unit string is
     * empty. The number is formatted by a default-locale DecimalFormat with groups of three
     * digits.
     */
    public String[] filesize(long size)
    {
        String str = "";
        if (size >= 1024)
        {
            str = "KB";
            size /= 1024;
            if (size >= 1024)
            {
                str = "MB";
                size /= 1024;
            }
        }
        DecimalFormat formatter = new DecimalFormat();
        formatter.setGroupingSize(3);
        String[] result =
        {
                formatter.format(size), str
        };
        return result;
    }
    
    /**
     * Returns true only when both an icon and a label were set. Any exception from the reflective
     * parsing, including a hidden class or method absent on the running platform, is swallowed and
     * reported as false. AI may be partly filled even when false is returned.
     */
    public boolean getApkInfoFromAPKEx(Context context, String apkPath,
    		ApkInfo AI)
    {
        try
        {
            getApkInfo(context,apkPath,AI);
            return AI.getApkIcon()!=null && AI.getApkName() != null ?true:false;
        }
        catch (Exception e)
        {

        }

        return false;
    }

    /**
     * Parses the apk's manifest into an ApplicationInfo, builds a Resources object backed by the
     * apk's own assets, then reads icon, label, package and version through both. The separate
     * Resources is needed because the icon and label ids refer to the apk's resource table, not to
     * the running app's.
     */
    private void getApkInfo(Context context, String apkPath, ApkInfo AI) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchFieldException
    {
        ApplicationInfo info = getAppInfo(apkPath);
        Method assetMag_addAssetPathMtd = getAddAssetPath();
        Resources res = getResource(context, apkPath, assetMag_addAssetPathMtd);
        setAI(context, apkPath, AI, info, res);
    }

    /**
     * The icon is looked up only for a non-zero resource id. The label comes from the apk's
     * resources when labelRes is set, otherwise from PackageManager.getApplicationLabel.
     * versionCode comes from a separate getPackageArchiveInfo parse and is left unchanged when
     * that returns null.
     */
    private void setAI(Context context, String apkPath, ApkInfo aI, ApplicationInfo info, Resources res)
    {
        PackageManager pm=context.getPackageManager();
        if (info.icon != 0)
        {
			Drawable icon = res.getDrawable(info.icon);
            aI.setApkIcon(icon);
        }
        if (info.labelRes != 0)
        {
            String temp = res.getText(
                    info.labelRes).toString();
            aI.setApkName(temp);
        }
        else
        {
            String temp1 = pm.getApplicationLabel(info).toString();
            aI.setApkName(temp1);
        }
        if (info.packageName != null)
        {
            String temp = info.packageName;
            aI.setPackageName(temp);
        }
		PackageInfo infoEx = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_UNINSTALLED_PACKAGES);
		if (infoEx != null)
		{
			aI.setVersionCode(infoEx.versionCode);//取得版本号
		}
    }

    /**
     * Creates a fresh AssetManager through its no-argument constructor and adds the apk path to
     * it. It then calls the Resources constructor taking an AssetManager, DisplayMetrics and
     * Configuration, reusing the current context's metrics and configuration so resources resolve
     * for this device.
     */
    private Resources getResource(Context context, String apkPath, Method assetMag_addAssetPathMtd) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException
    {
        String PATH_AssetManager1 = "android.content.res.AssetManager";
        Class<?> assetMagCls = Class.forName(PATH_AssetManager1);

        Constructor<?> assetMagCt = assetMagCls.getConstructor((Class<?>[]) null);
        
        Object assetMag = assetMagCt.newInstance((Object[]) null);
        
        Object[] valueArgs = {apkPath};
        
        assetMag_addAssetPathMtd.invoke(assetMag, valueArgs);

		Class<Resources> c = Resources.class;
        Resources res = context.getResources();
        
        // getConstructor matches parameter types exactly, so the runtime classes of these three
        // objects must equal the declared parameter types.
        Class<?>[] typeArgs = {assetMag.getClass(), res.getDisplayMetrics().getClass(),
					res.getConfiguration().getClass()};
        Constructor<Resources> resCt = c.getConstructor(typeArgs);
        valueArgs = new Object[]{assetMag, res.getDisplayMetrics(), res.getConfiguration()};
        Resources res1 = resCt.newInstance(valueArgs);

        return res1;
    }

    /**
     * Looks up AssetManager.addAssetPath(String) with getDeclaredMethod, which finds a method
     * declared on that class whatever its access modifier.
     */
    private Method getAddAssetPath() throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException
    {
        String PATH_AssetManager = "android.content.res.AssetManager";
        Class<?> assetMagCls = Class.forName(PATH_AssetManager);
        Class<?>[] typeArgs = {String.class};
        Method assetMag_addAssetPathMtd = assetMagCls.getDeclaredMethod("addAssetPath", typeArgs);
        return assetMag_addAssetPathMtd;
    }

    /**
     * Resolves the PackageParser constructor and parsePackage method for the running SDK level,
     * then uses them to parse the apk.
     */
    private ApplicationInfo getAppInfo(String apkPath) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchFieldException
    {
		Method pkgParser_parsePackageMtd = parsePackageMtd();

		Constructor<?> pkgParserCt  = parserConstructor();
        
        ApplicationInfo info = parseAppInfo(apkPath, pkgParser_parsePackageMtd, pkgParserCt);
        
        return info;
    }

    /**
     * On SDK 21 and later the parser is built with no arguments, and parsePackage takes (File,
     * int). Before that, the constructor takes the apk path, and parsePackage takes (File, String,
     * DisplayMetrics, int) with default display metrics. Either way, the returned package object's
     * applicationInfo field is read by reflection, and the flags are 0.
     */
    private ApplicationInfo parseAppInfo(String apkPath,
			Method pkgParser_parsePackageMtd, Constructor<?> pkgParserCt)
			throws InstantiationException, IllegalAccessException,
			InvocationTargetException, NoSuchFieldException
	{
        Object[] valueArgs = {apkPath};
        Object pkgParser;
        if (Build.VERSION.SDK_INT >= 21)
        {
        	pkgParser = pkgParserCt.newInstance();
        }
        else
        {
        	pkgParser = pkgParserCt.newInstance((Object[]) valueArgs);
        }
		Object pkgParserPkg;
		
        DisplayMetrics metrics = new DisplayMetrics();  
        metrics.setToDefaults();
		
        // This four-argument array is used only by the pre-21 branch.
        valueArgs = new Object[]{new File(apkPath), apkPath, metrics, 0};
        
        if(Build.VERSION.SDK_INT >= 21)
        {
        	 pkgParserPkg = pkgParser_parsePackageMtd.invoke(pkgParser, new File(apkPath), 0);
        }
        else
        {
        	 pkgParserPkg = pkgParser_parsePackageMtd.invoke(pkgParser, valueArgs);
        }
        // getDeclaredField finds only fields declared on the runtime class itself, not inherited
        // ones.
        Field appInfoFld = pkgParserPkg.getClass().getDeclaredField("applicationInfo");
        ApplicationInfo info = (ApplicationInfo) appInfoFld.get(pkgParserPkg);
        return info;
	}

	/**
	 * Must use the same SDK 21 split as parsePackageMtd and parseAppInfo, because the constructor
	 * and method shapes change together.
	 */
	private Constructor<?> parserConstructor() throws ClassNotFoundException,
			NoSuchMethodException
	{
		Class<?> pkgParserCls = Class.forName("android.content.pm.PackageParser");
		Class<?>[] typeArgs = {String.class};
		Constructor<?> pkgParserCt;
		if(Build.VERSION.SDK_INT >= 21)
		{
			pkgParserCt = pkgParserCls.getConstructor();
		}
		else
		{
			pkgParserCt = pkgParserCls.getConstructor(typeArgs);
		}
		return pkgParserCt;
	}

	/**
	 * Uses getMethod for the public two-argument form on SDK 21 and later, and getDeclaredMethod
	 * for the older four-argument form.
	 */
	private Method parsePackageMtd() throws ClassNotFoundException,
			NoSuchMethodException
	{
		Class<?> pkgParserCls = Class.forName("android.content.pm.PackageParser");
		Class<?>[] typeArgs;
		Method pkgParser_parsePackageMtd;
		if(Build.VERSION.SDK_INT >= 21)
		{
			typeArgs = new Class<?>[]{File.class,  int.class};
			pkgParser_parsePackageMtd = pkgParserCls.getMethod("parsePackage", typeArgs);
		}
		else
		{
			typeArgs = new Class<?>[]{File.class,  String.class, DisplayMetrics.class, int.class};
			pkgParser_parsePackageMtd = pkgParserCls.getDeclaredMethod("parsePackage", typeArgs);
		}
		return pkgParser_parsePackageMtd;
	}
		
    
    /**
     * Finds the uid of an installed package by scanning the full list from AppsGetAppsInfo, which
     * is rebuilt on each call; returns 0 when the package is not installed.
     */
    public int getApkUid(String apkPackage, Context cx)
    {
    		int iUid = 0;
    		AppsGetAppsInfo gai = new AppsGetAppsInfo(cx, false);
    		ArrayList<BackupAppInfo> apkinfo = gai.getAppsDetailInfo();
    		for (int i = 0; i < apkinfo.size(); i++)
    		{
    			if(apkinfo.get(i).getPackageName().equals(apkPackage))
    			{
    				iUid = apkinfo.get(i).getUid();
    				break;
    			}
    		}
    	
    		return iUid;
    }
    
    /**
     * Installs one backed-up apk through the socket client and then restores its data;
     * getApkName() serves as the apk's file path here and in restoreAppsInOriginCase. The attached
     * result is success only when install returned 0 and the data step did not fail. Otherwise the
     * data step's code is kept, such as the full-storage code for install result 1.
     */
    public void applicationsRestore(BackupAppInfo appInfo, Composer compose)
    {
    	String data = CommonFunctions.socketCommand(appInfo.getApkName(), "ZTE",
    			"install", "0", compose.getContext());
        RootRestoreClient install = new RootRestoreClient(compose.getContext(), data);
        int copyResult = install.getOperateResult();
        System.out.println("ZY:install app ret:" + copyResult);
        int result = restoreAppsInOriginCase(appInfo.getApkName(), 
        		copyResult, compose.getContext());
        System.out.println("ZY:restore app data ret:" + result);
        
        if (copyResult == 0 && result != CommDefine.OKB_TASK_FAIL)
        {
	        result = CommDefine.OKB_TASK_SUCCESS;
        }
    	compose.setAttached(result);
    	compose.increaseComposed();
    }
    
    /**
     * Restores each app in order, attaching one result per app. The loop stops, leaving later apps
     * without results, as soon as the composer is cancelled or external storage is no longer
     * "mounted", the value of Environment.MEDIA_MOUNTED. Unlike applicationsRestore, the data
     * step's code is attached unchanged.
     */
    public void restoreApps(List<BackupAppInfo> appList, Composer compose)
    {
        int k = 0;
        if (!appList.isEmpty())
        {
		    for (k = 0; k < appList.size(); k++)
	        {
		        if (compose.isCancel())
		        {
		        	break;
		        }
		        String sDStateString = Environment.getExternalStorageState();
		        if (!sDStateString.equals("mounted"))
		        {
		        	break;
		        }
		        String data = CommonFunctions.socketCommand(appList.get(k).getApkName(), "ZTE",
		        		"install", "0", compose.getContext());
		        RootRestoreClient install = new RootRestoreClient(compose.getContext(), data);
		        int copyResult = install.getOperateResult();
		        
		        compose.setAttached(restoreAppsInOriginCase(appList.get(k).getApkName(),
		                copyResult, compose.getContext()));

		        compose.increaseComposed();
		    }
        }
    }
    
    /**
     * Substring match of the tar path against seven fixed package names; a match makes restore
     * skip the data tar and report success with the apk installed alone.
     */
    private boolean excludeApk(String path)
    {
    	boolean result = false;
    	String[] list = 
    	{
  			"com.cootek.smartinput",
  			"com.sohu.inputmethod.sogou",
  			"org.android.seeker.reader.hgzhz",
    		"com.moji.mjweather",
    		"com.nd.android.pandahome2",
    		"com.outfit7.talkingtom",
    		"com.outfatmob.rthunder2play"
    	};
    	for (String sub : list)
		{
			if (path.contains(sub))
			{
				result = true;
				break;
			}
		}
    	return result;
    }
    
    /**
     * Maps the install result to a task code: 1 becomes CommDefine.OKB_TASK_APPFULL, any other
     * non-zero value becomes failure, and only 0 goes on to restore data. The tar path replaces
     * the apk path's last three characters, so /x/com.a.b.apk becomes /x/com.a.b.tar; this assumes
     * the path ends in apk. A missing tar or an excluded package counts as success with no data
     * step.
     */
    private int restoreAppsInOriginCase(String apkPath, int copyResult, Context cx)
    {
    	int appDataResult;
    	
    	if (copyResult == 1)
    	{
    		appDataResult = CommDefine.OKB_TASK_APPFULL;
    	}
    	else if (copyResult != 0)
    	{
    		appDataResult = CommDefine.OKB_TASK_FAIL;
    	}
    	else
    	{
        	ApkInfo apk = new ApkInfo();
            boolean bRet = getInstance().getApkInfoFromAPKEx(cx, apkPath, apk);
            if (!bRet)
            {
            	appDataResult = CommDefine.OKB_TASK_FAIL;
            }
            else
            {
                String filename = apk.getPackageName();
                String pathT = apkPath.substring(0, apkPath.length() - 3);
                String path = pathT + "tar";
                
                File file = new File(path);
    	        if (!file.exists() || excludeApk(path))
    	        {
	        		appDataResult = CommDefine.OKB_TASK_SUCCESS;
    	        }
            	else
            	{
	                // The uid is that of the package as now installed, so this runs only after a
	                // successful install; 0 is passed if the lookup finds nothing.
	                String uid = Integer.toString(getInstance().getApkUid(filename, cx));
                        // Order matters: the installed lib directory is packed to <tar path>lib
                        // before the data tar is unpacked, then unpacked back and deleted
                        // afterwards. Only the unpack and ownership steps set appDataResult; the
                        // lib steps are only logged.
                        int tarLibDir = tarAppLibDir(filename, path, uid, cx);
	                appDataResult = releaseAppTar(filename, path, uid, cx); 
	                
	                if (appDataResult == CommDefine.OKB_TASK_SUCCESS)
	                {
	                    // Ownership is changed to the new uid only after a successful unpack; a
	                    // failed unpack skips this step and the result stays failed.
	                    appDataResult = chAppDataOwn(filename, path, uid, cx);
	                }
                    // lib打包成功后，解包到应用目录并删除lib tar包
                    if (tarLibDir == CommDefine.OKB_TASK_SUCCESS)
                    {
                        tarLibDir = releaseAndDelLibTar(filename, path, uid, cx);
                        Logging.i("releaseAndDelLibTar:" + tarLibDir);
                    }
                        // For one hard-coded package, once the lib step has succeeded, its files
                        // directory is copied to Android/data on external storage with command
                        // code "5"; the result is only printed.
                        if (apk.getPackageName().equals("com.imangi.templerun2")
                                && tarLibDir == CommDefine.OKB_TASK_SUCCESS)
                        {
                            String extSD = Environment.getExternalStorageDirectory().getAbsolutePath();
                            String desInSD = extSD + "/Android/data/" + apk.getPackageName();
                            new FileHelper().creatDir(desInSD);
                            String cmd = CommonFunctions.socketCommand(
                                    "/data/data/" + apk.getPackageName() + "/files", desInSD, uid,
                                    "5", cx);
                            RootRestoreClient rc = new RootRestoreClient(cx, cmd);
                            System.out.println(rc.getOperateResult());
                        }
	                }
	        	}
        }
    	return appDataResult;
    }
    
	/**
	 * Unpacks <tar path>lib into the app's lib directory under PathInfo.getAPPDATA(), using the
	 * same command code "2" as releaseAppTar. It then deletes that local lib tar whether or not
	 * the unpack succeeded.
	 */
	private int releaseAndDelLibTar(String filename, String path, String uid,
			Context cx)
    {
    	String s = path + "lib";
    	String des = PathInfo.getAPPDATA() + filename + "/lib";
        String socketCommand = CommonFunctions.socketCommand(s,
				des, uid, "2", cx);
		RootRestoreClient copyData = new RootRestoreClient(cx, socketCommand);
		int dataCopy = copyData.getOperateResult();
        // 删除lib tar包
        File libTar = new File(s);
        if (libTar.exists())
        {
            boolean bDel = libTar.delete();
            Logging.i("bDel:" + bDel);
        }
		return (dataCopy!= 0)
				?CommDefine.OKB_TASK_FAIL:CommDefine.OKB_TASK_SUCCESS;
	}

    /**
     * Packs the installed app's lib directory into <tar path>lib with command code "1"; for
     * /x/com.a.b.tar that file is /x/com.a.b.tarlib.
     */
    private int tarAppLibDir(String filename, String path, String uid, Context cx)
    {
        String src = PathInfo.getAPPDATA() + filename + "/lib";
        String des = path + "lib";
        String socketCommand = CommonFunctions.socketCommand(src, des, uid,
                "1", cx);
        RootRestoreClient rc = new RootRestoreClient(cx, socketCommand);
        int copyResult = rc.getOperateResult();
        
        if (copyResult == 0)
        {
        	copyResult = CommDefine.OKB_TASK_SUCCESS;
        }
        else
        {
        	copyResult = CommDefine.OKB_TASK_FAIL;
        }
        return copyResult;
    }

    /**
     * Sends command code "7" with the tar path, the app's data directory and the new uid; any
     * non-zero result means failure.
     */
    private int chAppDataOwn(String filename, String path, String uid,
			Context cx)
    {
		String socketCommand = CommonFunctions.socketCommand(path, PathInfo.getAPPDATA()
				+ filename, 
				uid, "7", cx);
		RootRestoreClient copyData = new RootRestoreClient(cx, socketCommand);
		int dataCopy = copyData.getOperateResult();
		return (dataCopy!= 0)
				?CommDefine.OKB_TASK_FAIL:CommDefine.OKB_TASK_SUCCESS;
	}

	/**
	 * Unpacks the data tar into PathInfo.getAPPDATA() followed by the package name, so
	 * PathInfo.getAPPDATA() must end with a separator.
	 */
	private int releaseAppTar(String filename, String path, String uid,
			Context cx)
    {
		String socketCommand = CommonFunctions.socketCommand(path, 
				PathInfo.getAPPDATA()+ filename, 
				uid, "2", cx);
		RootRestoreClient copyData = new RootRestoreClient(cx, socketCommand);
		int dataCopy = copyData.getOperateResult();

		return (dataCopy!= 0)
				?CommDefine.OKB_TASK_FAIL:CommDefine.OKB_TASK_SUCCESS;
	}

	/**
	 * Returns 1 when no entry in apkList has the package, 2 when the given version is higher than
	 * the first matching entry's, and 0 otherwise. With a listed version of 5, passing 7 gives 2,
	 * and passing 5 or 3 gives 0.
	 */
	public int apkIsUpdated(String packageName, int visionCode, List<ApkInfo> apkList)
    {
        int iResult = 0;
        for (ApkInfo apk : apkList)
        {
            String filename = apk.getPackageName();
            String srcname = packageName;
            if (filename.equals(srcname))
            {
                if (visionCode > apk.getVersionCode())
                {
                    iResult = 2;
                }
                return iResult;
            }
        }
        // 列表中没有该包名
        iResult = 1;
        return iResult;
    }
    /**
     * Returns true as soon as any entry in a restore directory has ".apk" in its path, and false
     * when none does, when storage is not mounted or when listing throws.
     */
    public boolean isExistApkFile(Context cx)
    {
        List<ApkInfo> fileList = new ArrayList<ApkInfo>();
        if (Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED))
        {
            try
            {
                List<String> apkPath = PathInfo.getRestoreApkPathList();
                for (String s : apkPath)
                {
                    String strPath = s;
                    File sdPath = new File(strPath);
                    File[] files = sdPath.listFiles();
                    if (null != files && files.length > 0)
                    {
                        for (File file : files)
                        {
                            if (file.getPath().contains(".apk"))
                            {
                                return true;
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Log.e("App origin null", e.toString());
            }
        }
        return fileList.size() != 0;
    }
    /**
     * Formats, as yyyy.MM.dd, the newest apk modification time across the first three restore
     * directories. Fewer than three directories throw inside the try and yield null, as does
     * unmounted storage. A directory without apks contributes the epoch, so if none has an apk the
     * epoch itself is formatted.
     */
    public String getLastBackupApkDate()
    {
        String res = null;
        String sDStateString = Environment.getExternalStorageState();
        if (sDStateString.equals("mounted"))
        {
            try
            {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");
                List<String> apkPath = PathInfo.getRestoreApkPathList();
                Date date1 = getLastAPKDateFromPath(apkPath.get(0));
                Date date2 = getLastAPKDateFromPath(apkPath.get(1));
                Date date3 = getLastAPKDateFromPath(apkPath.get(2));
                long dataInt1 = date1.getTime();
                long dataInt2 = date2.getTime();
                long dataInt3 = date3.getTime();
                long temp = dataInt1;
                if (temp < dataInt2)
                {
                    temp = dataInt2;
                }
                if (temp < dataInt3)
                {
                    temp = dataInt3;
                }
                res = formatter.format(temp);
            }
            catch (Exception e)
            {
                Log.e("App origin null", e.toString());
            }
            
        }
        return res;
    }
    
    /**
     * Sorts the directory newest first and returns the first apk's time, which is the latest apk
     * modification there. A missing directory, or one without apks, gives new Date(0).
     */
    private Date getLastAPKDateFromPath(String strPath)
    {
        File sdPath = new File(strPath);
        File[] files1 = sdPath.listFiles();
        Date date = new Date(0);
        if(files1 != null)
        {
            Arrays.sort(files1, new CompratorByLastModified());
            if (files1.length > 0)
            {
                for (File file : files1)
                {
                    if (file.getPath().contains(".apk"))
                    {
                        date = new Date(file.lastModified());
                        break;
                    }
                }
            }
        }
        return date;
    }

    // 按修改时间从新到旧排序
    static class CompratorByLastModified implements Comparator<File>
    {
        @Override
        public int compare(File o1, File o2)
        {
            // Returns the sign rather than the long difference cast to int, which could overflow
            // and flip the order; a newer o1 sorts first.
            long diff = o1.lastModified() - o2.lastModified();
            return diff > 0 ? -1 : diff == 0 ? 0 : 1;
        }
    }
}
