/*
 * Static helpers for the backup app, grouped around four jobs: deciding which data types this
 * device can back up, mapping each DataType to its folder, file name and item count, file-system
 * chores (making and deleting directories, sizes, unzip, charset sniffing, file-name checks), and
 * converting SIM card identifiers between message rows and stored values. Support for settings and
 * apps rests on a root-service check that loads a native library once and caches its outcome in
 * static fields. Screen size fields are static too and stay 0 until setAppMetrics runs, so
 * isXhdipPhone and isXXhdipPhone must be called after it.
 */
package com.talletia.backup.common;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.util.DisplayMetrics;
import android.util.Log;

import com.talletia.backup.cloudbackup.utils.FileHelper;
import com.talletia.backup.composer.Composer;
import com.talletia.backup.composer.DataType;
import com.talletia.backup.format.db.AlarmDBBackup;
import com.talletia.backup.format.db.NotepadDBBackup;
import com.talletia.backup.format.vxx.vmsg.MessageMmsInterface;
import com.talletia.backup.format.vxx.vmsg.MessageSmsInterface;
import com.talletia.backup.service.RootRestoreClient;
import com.talletia.backup.utils.ApplicationConfig;
import com.talletia.backup.utils.ResourceUtil;
import com.talletia.backup.utils.VersionInfo3G;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CommonFunctions implements BaseColumns
{
    public static final String EXCHANGE_TYPE = "org.zx.authenticator.ztecloud";
    /**
     * Diagonal threshold in inches used by isPad; a screen must be strictly larger than this to
     * count as a tablet.
     */
    private final static int MINPADSCREENINTCH = 7;
    public static boolean bInitLoaded = false;
    /**
     * Cached by setAppMetrics; both stay 0 until it is called, which makes both density checks
     * return false.
     */
    private static int widthPixels = 0;
    private static int heightPixels = 0;
    
    /**
     * Returns whether the given type can be backed up here: the core types are always supported,
     * and the others depend on ApplicationConfig flags, the alarm provider, the notes provider or
     * the root-service check. Types without a case fall through to true.
     */
    public static boolean isSupportDataType(DataType ty,Context context)
    {
    	switch(ty)
    	{
    	case PHONEBOOK:
    	case SMS:
    	case MMS:
    	case CALLHISTORY:
    	case CALENDAR:
    		return true;
    
    	case BROWSER:
    		return ApplicationConfig.getInstance().isEnableBrowserItem(context);
        case ZTEBROWSER:
            return ApplicationConfig.getInstance().isEnableZTEBrowserItem(context);
    	case ALARM:
    		// Local Composer with no-op methods, built only because AlarmDBBackup needs a Composer
    		// in its constructor; nothing here calls init, compose or getFolderDir.
    		class tempComposer extends Composer{
				public tempComposer(Context context) {
					super(context);
				}
				@Override
				public boolean init() {
					return false;
				}
				@Override
				public int compose() {
					return 0;
				}
				@Override
				public String getFolderDir() {
					return null;
				}
    		}
    		AlarmDBBackup backupper = new AlarmDBBackup(new tempComposer(context));
    		return backupper.isSouport(context);
    	case SETTINGS:
    	case APPS:
    		// Settings and apps need the root service; the result is cached after the first call,
    		// so only the first call pays for loading and connecting.
    		if(!isBSocket6939IsListen(context))
    		{
    			return false;
    		}

			return true;
    	case NOTES:
    		return NotepadDBBackup.isSupport(context);	
    	case GALLERY:
    		if(!ApplicationConfig.getInstance().isGalleryBakEnabled())
    		{
    			return false;
    		}
    		return true;
    	}
    	return true;
    }
    /**
     * Builds the "src;des;uid;flag" command string, first rewriting the /storage/emulated/0/
     * prefix to /storage/emulated/legacy/. For example src "/storage/emulated/0/Backup/a" becomes
     * "/storage/emulated/legacy/Backup/a". Paths without that exact prefix, including one lacking
     * the trailing slash, pass through unchanged.
     */
    public static String socketCommand(String src,String des,String uid,String flag,Context cx)
    {
    	 
    	//处理路径上的符号链接
    	String desTemp =des;
    	String srcTemp = src;
    	String spcPath = "/storage/emulated/0/";
    	String realPath = "/storage/emulated/legacy/";
    	// Length of the prefix, used to cut it off so the rest of the path can be appended to the
    	// replacement root.
    	int index = spcPath.length();
    	if(desTemp.startsWith(spcPath))
    	{
    		desTemp=new StringBuilder(realPath).append(desTemp.substring(index)).toString();
    	}
    	
    	if(srcTemp.startsWith(spcPath))
    	{
    		srcTemp=new StringBuilder(realPath).append(srcTemp.substring(index)).toString();
    	}
    	
    	StringBuilder builder=new StringBuilder(srcTemp);
    	builder.append(";");
    	builder.append(desTemp);
    	builder.append(";");
    	builder.append(uid);
    	builder.append(";");
    	builder.append(flag);
    	String command=builder.toString();
    	
        return command;
    }

	/**
	 * judge the type of device is tablet?
	 * 
	 * @param ac
	 * @return
	 */
	public static boolean isPad(Activity ac)
	{
		DisplayMetrics dm = new DisplayMetrics();
		ac.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenX = dm.widthPixels;
		int screenY = dm.heightPixels;
		int dpi = dm.densityDpi;
		// Converts pixels to inches per axis using the density, then takes the diagonal. Example:
		// 1280x800 at 160 dpi gives 8 by 5 inches, diagonal about 9.43, so true; 480x800 at 240
		// dpi gives 2 by 3.33, about 3.89, so false.
		double x = (double) screenX / dpi;
		double y = (double) screenY / dpi;
		double screenInches = Math.sqrt((x * x) + (y * y));
		return screenInches > MINPADSCREENINTCH;
	}
	
    public static String[] getFolderName()
    {	    
        // The same names getFolderFileByDataType returns, in DataType order, but without the
        // gallery folder and the second browser folder.
        String[] item = {"Contact","Sms","Mms","Calendar","CallHistory","Browser","Setting","Alarm","Note","Desktop"};        
        return item;
    }


    /** 
     * 将raw中的资源拷贝出来
     * @param context   应用的上下文
     * @param DestName  拷贝出来的文件名
     * @param resID     raw中的资源ID
     * @param FileMode  拷贝文件的mode, FileMode can be Context.MODE_PRIVATE, others Context.CONTEXT_something
     */
    public static void copyRawToFiles(Context c, String DestName, int resID, int FileMode) {
        // Copies the raw resource into the app's private files dir, overwriting any file of that
        // name; IO errors are printed and swallowed, so callers cannot tell a failed or partial
        // copy from success.
        InputStream in = c.getResources().openRawResource(resID);
        FileOutputStream out = null;
        try
        {
            out = c.openFileOutput(DestName, FileMode);
            byte[] buffer = new byte[2048];
            int byteread;
            while ((byteread = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, byteread);
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            if (in != null)
            {
                try
                {
                    in.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Creates every missing directory along the path, one level at a time, stopping with false at
     * the first mkdir that fails. Example: "/mnt/sdcard/Backup" checks "/", "/mnt/",
     * "/mnt/sdcard/" and then "/mnt/sdcard/Backup/"; the leading empty segment becomes "/", which
     * already exists.
     */
    public static boolean mkSdDir(String path)
    {
    	String[] fileList=path.split("/");
    	StringBuffer sdPath=new StringBuffer();
    	for(int i=0;i<fileList.length;i++)
    	{
    		sdPath.append(fileList[i]+"/");
    		File file=new File(sdPath.toString());
    		if(!file.exists())
    		{
    			boolean bRet=file.mkdir();
    			Logging.i("mkSdDir ret:"+bRet);
    			if(!bRet)
    			{
    				return false;
    			}
    		}
    	}
    	return true;
    }
    
    /**
     * Deletes a directory tree and returns true when the directory is already absent. The
     * directory is first renamed to dirPath with the yyyyMMddHHmmss stamp appended directly, with
     * no separator, and the renamed copy is deleted. If the rename fails, it deletes in place.
     */
    public static boolean deleteDirRecursion(String dirPath)
    {
    	boolean result = true;
        File dir = new File(dirPath);
        if(!dir.exists())
        {
        	return true;
        }
        
        FileHelper fh = new FileHelper();
        File to = new File(dirPath + getDefaultFileNameTxt());
        
        if (dir.renameTo(to))
        {
            result = fh.delDir(to.getAbsolutePath());
        }
        else
        {
            result = fh.delDir(dirPath);
        }        
        
        return result;
    }
    
    /**
     * Searches the whole tree under the root element, not only its direct children.
     */
    public static NodeList getNodeListByName(Document doc, String name)
    {
        Element root = doc.getDocumentElement(); // root就是根元素
        return root.getElementsByTagName(name);
    }
    
    /**
     * True when the node has any child node at all, text and whitespace nodes included.
     */
    public static boolean nodelistHaveChildren(Node node)
    {
        int leng = node.getChildNodes().getLength();
        return ((leng != 0) ? true : false);
    }

    /**
     * Reads the file line by line and joins the lines with no line breaks between them, so the
     * result is one long string. Returns null for a null path, a missing file or any read error.
     */
    public static String readXmlFile(String xmlPath)
    {
        if (xmlPath == null)
        {
            Log.v("client", "backupInfoParser is null");
            return null;
        }

        StringBuffer strBuff = new StringBuffer();

        FileReader reader = null;
        BufferedReader buffered = null;
        try
        {
            File readFile = new File(xmlPath);
            reader = new FileReader(readFile);
            buffered = new BufferedReader(reader);
            String line = null;
            do
            {
                line =buffered.readLine();
                if (line == null)
                    break;
                else
                    strBuff.append(line);
            } while (line != null);
        } catch (FileNotFoundException e_)
        {
            e_.printStackTrace();
            return null;
        } catch (IOException e_)
        {
            e_.printStackTrace();
            return null;
        } finally
        {
            try
            {
                if (reader != null)
                    reader.close();
                if (buffered != null)
                    buffered.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return strBuff.toString();
    }

    /**
     * Doubles each single quote so the text can sit inside a quoted SQL literal: "O'Neil" becomes
     * "O''Neil". A null argument throws.
     */
    public static String transformString(String str)
    {
        if (str.contains("'"))
        {
            str = str.replace("'", "''");
        }
        return str;
    }
    
    /**
     * Sums file lengths recursively through subdirectories. listFiles returns null for a
     * non-directory or an unreadable one, and that counts as 0.
     */
    public static long dirSize(File dir) 
    { 
        long result = 0; 
        File[] fileList = dir.listFiles(); 
        if (fileList == null)
        {
            return result;
        }
        for (int i = 0; i < fileList.length; i++) 
        { 
            // Recursive call if it's a directory 
            if (fileList[i].isDirectory())
            {
                result += dirSize(fileList[i]); 
            } else
            {
                // Sum the file size in bytes
                result += fileList[i].length(); 
            }
        } 
        return result; // return the file size 
    } 
    
    /**
     * False when the connectivity service is missing, when there is no active network, or when the
     * active network reports itself unavailable.
     */
    public static boolean networkIsAvailable(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
        {
            return false;
        }
        NetworkInfo networkinfo = manager.getActiveNetworkInfo();
        if (networkinfo == null || !networkinfo.isAvailable())
        {
            return false;
        }
        return true;
    }
    

    public static String getCurrentDate()
    {
        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        StringBuffer strDate = new StringBuffer();

        // Four spaces separate the date from the time in the displayed string.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd    HH:mm:ss");
        strDate.append(formatter.format(date));
        return strDate.toString();
    }
    
    /**
     * Formats a byte count as MiB with two decimals and a trailing space but no unit, always
     * rounding up to the next hundredth. Adding 10485.76 minus 1 before scaling acts as a ceiling.
     * Example: 1 byte gives (1+10484.76)*100/1048576 = 1.0, so "0.01 "; 0 gives 0.9999, so "0.00
     * "; 1572864 gives 150.99, so "1.50 ".
     */
    public static String getSizelongStr(long size)
    {
        StringBuilder str = new StringBuilder();

        double tempsize = 1048576 * 0.01;
        long total = (long) ((size + tempsize - 1) * 100D / 1048576D);
        long a = total % 100;

        // Pads one-digit hundredths with a zero so that 5 shows as ".05" and not ".5".
        if (a < 10)
        {
            str.append(total / 100).append(".").append(0).append(a).append(" ");
        } else
        {
            str.append(total / 100).append(".").append(a).append(" ");
        }

        return str.toString();
    }
    
    /**
     * @brief 根据数据类型返回备份子文件夹的名称
     * 
     */
    public static String getFolderFileByDataType(DataType dataType)
    {
        // Stays empty for any type without a case below, such as APPS.
        String folder = "";
        switch (dataType)
        {
        case PHONEBOOK:
        {
            folder = "Contact";
        }
            break;
        case SMS:
        {
            folder = "Sms";
        }
            break;
        case MMS:
        {
            folder = "Mms";
        }
            break;
        case CALENDAR:
        {
            folder = "Calendar";
        }
            break;
        case CALLHISTORY:
        {
            folder = "CallHistory";
        }
            break;
        case BROWSER:
        {
            folder = "Browser";
        }
            break;
        case SETTINGS:
        {
            folder = "Setting";
        }
            break;
        case ALARM:
        {
            folder = "Alarm";
        }
            break;
        case NOTES:
        {
            folder = "Note";
        }
            break;
        case FAVORITES:
        {
            folder = "Desktop";
        }
            break;
        case GALLERY:
        {
        	folder = "Pictures";
        }
        break;
        case ZTEBROWSER:
        {
            folder = "ZTEBrowser";
        }
            break;
        default:
            break;

        }

        return folder;
    }
    
    /**
     * @brief 根据数据类型返回备份文件的名称
     * 
     */
    public static String getFileNameByDataType(DataType dataType)
    {
        // Settings and any type without a case, gallery included, yield an empty name; both
        // browser types share bookmark.db.
        String fileName = "";
        switch (dataType)
        {
        case PHONEBOOK:
        {
            fileName = "contact.vcf";
        }
            break;
        case SMS:
        {
            fileName = "sms.vmsg";
        }
            break;
        case MMS:
        {
            fileName = "mms.vmsg";
        }
            break;
        case CALENDAR:
        {
            fileName = "calendar.vcs";
        }
            break;
        case CALLHISTORY:
        {
            fileName = "CallHistory.db";
        }
            break;
        case BROWSER:
        {
            fileName = "bookmark.db";
        }
            break;
        case SETTINGS:
        {
            fileName = "";
        }
            break;
        case ALARM:
        {
            fileName = "alarm.db";
        }
            break;
        case NOTES:
        {
            fileName = "note.db";
        }
            break;
        case FAVORITES:
        {
            fileName = "wallpaper";
        }
            break;
        case ZTEBROWSER:
        {
            fileName = "bookmark.db";
        }
            break;
        default:
            break;

        }

        return fileName;
    }

    /**
     * @brief 返回备份xml中对应数据类型的item数目
     * 
     */
    public static int getItemCountFromBackupXml(DataType dataType)
    {
        // Counts come from the VersionInfo3G singleton, so they reflect whatever that object last
        // loaded; types without a case give 0.
        int count = 0;
        switch (dataType)
        {
        case PHONEBOOK:
        {
            count = VersionInfo3G.getInstance3G().getContactsNum();
        }
        break;
        case SMS:
        {
            count = VersionInfo3G.getInstance3G().getSmsCount();
        }
        break;
        case MMS:
        {
            count = VersionInfo3G.getInstance3G().getMmsCount();
        }
        break;
        case CALENDAR:
        {
            count = VersionInfo3G.getInstance3G().getCalendarNum();
        }
        break;
        case CALLHISTORY:
        {
            count = VersionInfo3G.getInstance3G().getCallHistryNum();
        }
        break;
        case BROWSER:
        {
            count = VersionInfo3G.getInstance3G().getBrowseNum();
        }
        break;
        case SETTINGS:
        {
            count = VersionInfo3G.getInstance3G().getSettingsSize();
        }
        break;
        case ALARM:
        {
            count = VersionInfo3G.getInstance3G().getAlarmsNum();
        }
        break;
        case NOTES:
        {
            count = VersionInfo3G.getInstance3G().getNotesNum();
        }
        break;
        case FAVORITES:
        {
            count = VersionInfo3G.getInstance3G().getFavoritesSize(); 
        }
        break;
        case GALLERY:
        {
        	count = VersionInfo3G.getInstance3G().getGalleryNum();
        }
        break;
        case ZTEBROWSER:
        {
            count = VersionInfo3G.getInstance3G().getZTEBrowseNum();
        }
            break;
        default:
            break;

        }

        return count;
    }
	
	/**
	 * @return the filename without path
	 */
	public static String getFileNameFromPath(String path)
	{
		// Returns the last segment after either '/' or '\'. Returns "" when the trimmed path ends
		// with a separator, and the whole trimmed string when it has no separator. Example:
		// "C:\\a\\b.txt" gives "b.txt", and "/a/b/" gives "". A null path throws.
		path = path.trim();
		String resultFileName = "";
		if(!path.endsWith("/") && !path.endsWith("\\"))
		{
			int start = 0;
			int index = -1;
			index = path.length() - 1;
			while (index >= 0)
			{
				if (path.charAt(index) == '/' || path.charAt(index) == '\\')
				{
					start = index + 1;
					break;
				}
				index--;
			}

			resultFileName = path.substring(start, path.length());
		}
		return resultFileName;
	}
	
    /**
     * @Description:判断apk是否已存在
     * @param: packageName-apk包名
     * @return true:存在,false:不存在
     */
    public static boolean checkApkExist(Context context, String packageName)
    {
        // GET_UNINSTALLED_PACKAGES also finds packages that were removed but kept their data, so
        // those count as existing.
        if (packageName == null || "".equals(packageName))
            return false;
        try
        {
            context.getPackageManager().getApplicationInfo(packageName, 
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }
    
    /**
     * 
     * @brief unZipFile
     * @param zipFileName zip文件名 全路径
     * @param srcFile 压缩文件路径，例如 Contacts.db
     * @param desFile 目标文件路径(包括文件名)
     *          
     * 
     */
    public static boolean unZipFile(String zipFileName,String srcFile, String desFile)
    {
    	// True only after the named entry has been copied completely to desFile. A missing entry
    	// or a directory entry returns false without creating the file, and any exception is
    	// printed and gives false.
    	boolean bResult = false;
    	ZipFile zipFile = null;
    	InputStream in = null;
    	FileOutputStream out = null;
    	try 
		{
	    	zipFile = new ZipFile(zipFileName);
	    	ZipEntry zipEntry =zipFile.getEntry(srcFile);
	    	
	    	if(zipEntry!=null && !zipEntry.isDirectory())
	    	{
	    		File f = new File(desFile);
	    		// The createNewFile result is only logged; FileOutputStream below truncates an
	    		// existing file anyway.
	    		boolean bCreat = f.createNewFile();
	    		Logging.i("bCreat:"+bCreat);
	            in = zipFile.getInputStream(zipEntry);
	            out = new FileOutputStream(f);
	            byte[] by = new byte[1024];
	            int c;
	            while ((c = in.read(by)) != -1) 
	            {
	               out.write(by, 0, c);
	            }
	            out.close();
	            in.close();
	            bResult = true;
	    	}
	    	
	    	zipFile.close();
		} 
    	catch ( Exception e) 
    	{
			e.printStackTrace();
		}
		
    	finally
    	{
    		try
    		{
    			if (out != null) out.close();
    		} catch (IOException e)
    		{
    			e.printStackTrace();
    		}
    		try
    		{
    			if (in != null) in.close();
    		} catch (IOException e)
    		{
    			e.printStackTrace();
    		}
    		try
    		{
    			if (zipFile != null) zipFile.close();
    		} catch (IOException e)
    		{
    			e.printStackTrace();
    		}
    	}
		return bResult;
    }


	/**
	 * False only when the updateBackup folder exists but holds no entries or cannot be listed; a
	 * missing folder counts as true.
	 */
	public static boolean checkBackupDataForSettingsUpdate()
	{
		boolean result = true;
		String path = PathInfo.getRootSDPath() + "/updateBackup/";
		File file = new File(path);
		if(file.exists())
		{
			File[] files = file.listFiles();
			if(files == null || files.length < 1)
			{
				result = false;
			}
		}
		return result;
	}
    
    /**
     * 
     *@brief  for pwd.check input length
     */
    public static int checkInputPwd(String pwd)
    {
    	if(pwd==null || pwd.length()==0)
    	{
    		return 1;
    	}
    	else if(pwd.length()<4 || pwd.length()>8)
    	{
    		return 3;
    	}
    	else
    	{
    		return 0;
    	}
    }
    
    /**
     * 
     *@brief  for pwd.check not equal
     */
    public static int checkPassWord(String pwd,String pwdConfim)
    {
        int ret = checkInputPwd(pwd);
        if (ret != 0)
        {
            return ret;
        }

        ret = checkInputPwd(pwdConfim);

        if (ret != 0)
        {
            return ret;
        }
        else
        {
            if (pwd.equals(pwdConfim))
            {
                return 0;
            }
            else
            {
                return 2;
            }
        }
    }
    
    /**
     * True means the name contains at least one rejected character; the list also rejects '.',
     * parentheses and a space. A null name throws.
     */
    public static boolean fileNameInputJudge(String strFileName)
    {
    	int i;
    	boolean bRet = false;   

       
        String[] tmp = { "/", "\\", ":", "*", "?", "\"", "<", ">", "(", ")", "|", ".", " " } ;
        for(i = 0; i < tmp.length; i++)
        {       
            if (strFileName.indexOf(tmp[i]) != -1)
            {
            	bRet = true;
            	break;
            }	
        }
        return bRet;
    }
    
    /**
     * @Description:判断文件名是否有效
     * @param:fileName , 文件名
     */
    public static boolean fileNameJudge(String strFileName)
    {
    	//若文件名已存在或SD卡不可用则bRet 返回true;
        boolean bRet = judgeFileNameExist(strFileName);
        return bRet;
    }
    
    /**
     * @Description:得到文件存储地址
     */
    private static String setFilePath()
    {
        String mFullPath = null;

        String status = Environment.getExternalStorageState(); // 获取SDCard状态
        if (status.equals(Environment.MEDIA_MOUNTED)) // 判断SDCard是否存在并且是可用的
        {
            mFullPath = PathInfo.getDataFullPath();
            
            Logging.d(mFullPath);
            
        }
        return mFullPath;
    }
    
    /**
     * @Description:检测文件名是否已存在
     */
	public static boolean judgeFileNameExist(String strFileName)
    {
    	boolean bFind = false;
        if(strFileName == null)
        {
            strFileName = "";
        }
        
        String mFullPath=setFilePath();
        if(mFullPath==null)// SD卡不存在
        {
            return true;
        }
        
        StringBuffer tmp = new StringBuffer();
        tmp.append(mFullPath).append("/").append(strFileName);
        File sdPath = new File(tmp.toString());          
        bFind = sdPath.exists();

        if (!bFind)
        {
            //check加密的文件夹和加密文件
            bFind =  judgeCryptFile(strFileName,mFullPath);
        }
       
        return bFind;
    }
    
    /**
     * @Description:检测所命文件夹下是否有加密文件
     */
    static boolean judgeCryptFile(String strFileName,String mFullPath)
    {
    	// The path is mFullPath followed directly by the name and ".zip.crypt"; no separator is
    	// added between them.
    	String cryptPath=new StringBuilder(mFullPath).append(strFileName).append(".zip.crypt").toString();
	    File cryptFile=new File(cryptPath.toString());
         
	    return cryptFile.exists();
    }
    
    /**
     * @brief detects the charset of a file from its BOM or UTF-8 byte patterns, GBK by default
     * 
     */
    public static String getCharset(String filePath)
    {
    	File file = new File(filePath);
    	BufferedInputStream bufIn = null;
    	String charset = "GBK"; 
        // 初始化为GBK  
    	byte[] first3Bytes = new byte[3];
    	try 
    	{  
    		bufIn = new BufferedInputStream(new FileInputStream(file));
    		// mark and reset rewind to the start, so the scan below reads the file from byte 0 and
    		// includes the first three bytes.
    		bufIn.mark(3);  
    		int read = bufIn.read(first3Bytes, 0, 3);  
    		bufIn.reset();  
    		// 初始化,好像不能省略......。  
    		if (read == -1) 
    		{  
    			return charset;  
    		}
    		if (first3Bytes[0] == (byte) 0xFF && first3Bytes[1] == (byte) 0xFE) 
    		{  
    			charset = "UTF-16LE";  
    		}
    		else if (first3Bytes[0] == (byte) 0xFE && first3Bytes[1] == (byte) 0xFF) 
    		{  
    			charset = "UTF-16BE";  
    		}
    		else if (first3Bytes[0] == (byte) 0xEF && first3Bytes[1] == (byte) 0xBB 
    				&& first3Bytes[2] == (byte) 0xBF) 
    		{  
    			charset = "UTF-8";  
    		}
    		else
    		{  
    			while ((read = bufIn.read()) != -1) 
    			{  
                      // A byte of 0xF0 or above, or a continuation byte with no lead byte, stops
                      // the scan and keeps GBK.
                      if (read >= 0xF0 || (0x80 <= read && read <= 0xBF))
                      {
                    	  break; 
                      }
                      else if (0xC0 <= read && read <= 0xDF) 
                      {
                    	  // A -1 from end of file is outside the continuation range, so a
                    	  // truncated sequence also ends the scan.
                    	  read = bufIn.read();  
                    	  if (0x80 <= read && read <= 0xBF)
                    	  {// 双字节 (0xC0 - 0xDF)  
                    		  continue;  
                    	  }
                    	  else
                    	  {  
                    		  break;  
                    	  }
                      }
                      else if (0xE0 <= read && read <= 0xEF)
                      {// 也有可能出错，但是几率较小  
                    	  read = bufIn.read();  
                    	  if (0x80 <= read && read <= 0xBF)
                    	  {  
                    		  read = bufIn.read();  
                    		  if (0x80 <= read && read <= 0xBF)
                    		  {  
                    			  // Example: the bytes E4 B8 AD form a lead byte plus two
                    			  // continuation bytes, so the charset becomes UTF-8 right away.
                    			  charset = "UTF-8";  
                    			  break;  
                    		  }
                    		  else
                    		  {
                    			  break;  
                    		  }
                    	  }
                    	  else
                    	  {
                    		  break;  
                    	  }
                      }
    			}
    		}
    	}
    	catch (Exception e)
    	{  
            e.printStackTrace();  
    	}finally
    	{
    		closeBufInputStream(bufIn);
    	}
    	return charset;
    }
    
    private static void closeBufInputStream(BufferedInputStream bis )
    {
		if (bis != null)
		{
			try
			{
				bis.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
    }
    
    /**
     * @brief 获取sms或mms中卡ID的方法
     * 
     */
    public static String getCardID(Cursor cur, Context mContext)
    {
        if (cur == null)
        {
            return null;
        }

        // The column flags are read from freshly built interface objects on every call, so each
        // call pays for building both.
        MessageSmsInterface sms = new MessageSmsInterface(mContext);
        MessageMmsInterface mms = new MessageMmsInterface(mContext);

        long cardID = 0;

        // With double-card support, the sub_id column is read only when one of the first two
        // multi-SIM platform flags is set; otherwise cardID stays 0 here.
        if (sms.bDoubleCard || mms.bDoubleCard)
        {
            if (ApplicationConfig.getInstance().getIsMsimQualcomm() 
                    || ApplicationConfig.getInstance().getIsMsimMarvell())
            {
                cardID = cur.getLong(cur.getColumnIndex("sub_id")) + 1;
            }
            else
            {
            	//双卡：mtk：sim1,sim2:没有卡：cardID == 0 
            }
        }

        if (sms.bHasPhoneId || mms.bHasPhoneId)
        {
            cardID = cur.getLong(cur.getColumnIndex("phone_id")) + 1;
        }

        if (sms.bHasSimId || mms.bHasSimId)
        {
            long simId = cur.getLong(cur.getColumnIndex("sim_id"));
            if(simId>0)
            {
                // Maps the stored sim_id to a slot through siminfo; an unknown id yields -1, which
                // makes cardID 0.
                int mtkCardId = getMtkCardIdById(mContext, simId);
                cardID = mtkCardId + 1;
            }
        }
        
        if (sms.bHasSimIndex || mms.bHasSimIndex)
        {
            cardID = cur.getLong(cur.getColumnIndex("sim_index")) + 1;
        }
        
        //msim = MTK的，在短信和彩信中没有卡ID列的情况下
        if(ApplicationConfig.getInstance().getIsMsimMTK() && cardID==0)
        {
            cardID = 1;
        }

        return String.valueOf(cardID);
    }
    
    /**
     * @brief 获取sim卡ID的方法
     * @param messageId 短信和彩信中的sim_id值
     * @param mContext
     * 
     */
    public static String getSimID(String messageId, Context mContext)
    {
        MessageSmsInterface sms = new MessageSmsInterface(mContext);
        MessageMmsInterface mms = new MessageMmsInterface(mContext);
        long simID = 0;
        
        if(messageId==null)
        {
            simID = 0;
        }
        else
        {
            simID = Long.parseLong(messageId);
        }
        
        //sms.bDoubleCard表示是否有Sim卡ID 这一列
        //对于qualcomm  marvell
        if (sms.bDoubleCard || mms.bDoubleCard)
        {
            if ((ApplicationConfig.getInstance().getIsMsimQualcomm() || ApplicationConfig.getInstance().getIsMsimMarvell())  
                && (simID == 1 || simID==2))
            {
                // Only 1 and 2 are shifted down to 0 and 1; any other value is kept as is.
                simID = simID - 1;
            }
            else
            {//双卡：mtk：sim1,sim2
            }
        }
        
        if (sms.bHasSimIndex || mms.bHasSimIndex)
        {
            if (simID == 1 || simID==2)
            {
                simID = simID - 1;
            }
        }
        
        if(VersionInfo3G.getInstance3G().isMTKPlatform())
        {
            // Slot index is one less than the card number, so card 0 gives slot -1, meaning no
            // card.
            long soltid = simID -1;
            if(soltid<0)
            {//表示无卡
                simID = -1;
            }
            
            if(ApplicationConfig.getInstance().getIsMsimMTK())
            {
                if(soltid<0)
                {//表示无卡
                    simID = 1;
                }
                else
                {
                    simID = getMtkSimId(mContext, soltid);
                }
            }

        }        
        
        return String.valueOf(simID);
    }
    /**
     * Provider queried by getMtkSimId and getMtkCardIdById to convert between slots and SIM row
     * ids.
     */
    private static final Uri SIMINFO_CONTENT_URI =Uri.parse("content://telephony/siminfo");
    /**
     * Returns the _id of the first siminfo row whose slot equals cardSlot. A negative slot, a null
     * cursor or no matching row gives the default 1.
     */
    public static Long getMtkSimId(Context ctx, long cardSlot)
    {
    	long mSimId = 1L;
    	if(cardSlot < 0)
    	{
    		return mSimId;
    	}
    	
    	Cursor cursor=ctx.getContentResolver().query(SIMINFO_CONTENT_URI, null, "slot=?", 
    	        new String[] {String.valueOf(cardSlot)}, null);
    	try
        {
    		if(cursor != null)
    		{
    			if(cursor.moveToFirst())
        		{
    				mSimId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        		}
    		}
        }
        finally
        {
	        if (cursor != null)
	        {
	        	cursor.close();
	        }
        }
    	
        return mSimId;
    }
    
    
    //卡ID向sim槽转换，0is sim1,1is sim2 
    //if no card return -1
    public static int getMtkCardIdById(Context ctx, long simId)
    {
        if(simId<=0)
        {
            return -1;
        }
        
        Cursor cursor=ctx.getContentResolver().query(ContentUris.withAppendedId(SIMINFO_CONTENT_URI,simId),new String[]{"slot"},null,null,null);
        try
        {
            if(cursor != null)
            {
                if(cursor.moveToFirst())
                {
                    int slot = cursor.getInt(0);
                    return slot;
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        
        return -1;
    }
    
    /**
     * Must run before isXhdipPhone or isXXhdipPhone; it caches the two pixel sizes in the static
     * fields.
     */
    public static void setAppMetrics(DisplayMetrics outMetrics)
    {
        widthPixels = outMetrics.widthPixels;
        heightPixels = outMetrics.heightPixels;
    }
    
    /*
     * If it is xhdip
     */
    public static boolean isXhdipPhone()
    {
        // Both bounds are strict: 720x1280 gives true, while 480x800 and 1080x1920 give false.
        // Orientation matters because width and height are compared separately.
        if ((widthPixels > 480 && widthPixels < 1080 ) && (heightPixels > 800 && heightPixels < 1920))
        {
            return true;
        }
        
        return false;
    }
    
    /*
     * If it is more than xhdip
     */
    public static boolean isXXhdipPhone()
    {
        // True from 1080x1920 up; a landscape 1920x1080 fails because the height is below 1920.
        if ((widthPixels >= 1080 ) && (heightPixels >= 1920))
        {
            return true;
        }
        
        return false;
    }
    
    /*
     * if path starts with the ZCloud disk temp dir, then delete the dir recursion
     */
    public static void deleteZCloudDiskTempData(String path)
    {
        // Deletes only paths under the temp directory constant in PathInfo; null and other paths
        // are ignored.
        if(path != null)
        {
            if(path.startsWith(PathInfo.BACKUP_ZCLOUD_DISK_TEMP_DIR))
            {
                deleteDirRecursion(path);
            }
        }
    }
    // 缓存root服务(6939)的检测结果，检测失败后不再重复检测
    static final int ROOT_NOT_CHECK=0;
    /**
     * Cache states for isBSocket6939IsListen; once set to OK or ERROR, the check is never repeated
     * in this process.
     */
    static final int ROOT_6939_OK=1;
    static final int ROOT_6939_ERROR=2;
    static int haveRoot=ROOT_NOT_CHECK;
    
    
    //高与4.0
    public static boolean isBSocket6939IsListen(Context cx)
    {
    	// The first call runs the full check and stores either outcome; later calls return the
    	// cached result with no new connection attempt.
    	switch(haveRoot)
    	{
    	case ROOT_NOT_CHECK:
    		if(!socket6939IsListen(cx))
    		{
    			haveRoot=ROOT_6939_ERROR;
    			return false;
    		}
    		haveRoot=ROOT_6939_OK;
    		
    		return true;
    	case ROOT_6939_OK:
    		return true;
    	case ROOT_6939_ERROR:
    		return false;
    	}
    	return false;
    }    
    
    public static boolean isAndroid14()
    {
    	// Parses the legacy string SDK field; API 14 and later count as true.
    	int currentapiVersion = Integer.parseInt(Build.VERSION.SDK);
    	return (currentapiVersion >= 14)?true:false;
    }
    
    static boolean isbInitLoaded = false;
    
    /**
     * Sends the init broadcast, then copies the native library from raw resources into the files
     * dir and loads it. The flag is set only after a successful load, so when the resource id is
     * -1, each call sends the broadcast and looks up the resource again.
     */
    private  static void loadBusyBox(Context cx)
    {
    	if(!isbInitLoaded)
    	{
    		Intent intent = new Intent("com.talletia.backup.InitRawFiles");
        	cx.sendBroadcast(intent);
        	int id = ResourceUtil.getResID(cx, "R.raw.libjniapp6939");
			if (id != -1)
			{
			
				copyRawToFiles(cx, "libjniapp6939.so", id, Context.MODE_PRIVATE);
				String soPath = cx.getFilesDir()+"/libjniapp6939.so" ;
				System.load(soPath);
				isbInitLoaded = true;
				}
    	}
    }
    
    static boolean socket6939IsListen(Context cx)
	{
		// Below API 14 the service is never reported as available.
		if(!isAndroid14())
		{
			return false;
		}
		else
		{//大于4.0
			loadBusyBox(cx);
			RootRestoreClient rc=new RootRestoreClient();
			// A failed binder connection falls back to whether the socket is open.
			if(!rc.tryConnectBinder())
			{
				return rc.isSocketOpen();
			}
			return true;
		}
	}

    /**
     * Fourteen digits, yyyyMMddHHmmss; deleteDirRecursion uses it as the rename suffix.
     */
    public static String getDefaultFileNameTxt() 
    {
        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        StringBuffer strDate = new StringBuffer();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        strDate.append(formatter.format(date));

        return strDate.toString();
    }
    
    /**
     * @brief 测试数据库是否有特定的列
     * 
     */
    public static boolean isHasSpecificColumn(Context context, String msgCardId, String url)
    {
        // Projects only the one column. A provider that rejects the column throws, and that gives
        // false, as does a null cursor. The cursor is always closed.
        boolean bFind = false;
        Cursor cur = null;
        try
        {
            cur = context.getContentResolver().query(Uri.parse(url), new String[]
            { msgCardId }, null, null, null);
            bFind = (cur != null);
            return bFind;
        } catch (Exception e)
        {
            return false;
        } finally
        {
            if (cur != null)
            {
                cur.close();
            }
        }

    }
    
    /**
     * @brief 设置sms的DB中是否含有sub_id等卡ID列的标记
     * 
     */
    public static void setSmsIsHasSpecificColumn(Context context)
    {
        // Four provider queries, one per card-ID column, with each result stored on the
        // ApplicationConfig singleton.
        ApplicationConfig.getInstance().setIsSmsHasSubId(isHasSpecificColumn(context, "sub_id", "content://sms/"));
        ApplicationConfig.getInstance().setIsSmsHasSimId(isHasSpecificColumn(context, "sim_id", "content://sms/"));
        ApplicationConfig.getInstance().setIsSmsHasSimIndex(isHasSpecificColumn(context, "sim_index", "content://sms/"));
        ApplicationConfig.getInstance().setIsSmsHasPhoneId(isHasSpecificColumn(context, "phone_id", "content://sms/"));
    }
    
    /**
     * @brief 设置mms的DB中是否含有sub_id等卡ID列的标记
     * 
     */
    public static void setMmsIsHasSpecificColumn(Context context)
    {
        // Same four probes as for sms, run against the mms provider.
        ApplicationConfig.getInstance().setIsMmsHasSubId(isHasSpecificColumn(context, "sub_id", "content://mms/"));
        ApplicationConfig.getInstance().setIsMmsHasSimId(isHasSpecificColumn(context, "sim_id", "content://mms/"));
        ApplicationConfig.getInstance().setIsMmsHasSimIndex(isHasSpecificColumn(context, "sim_index", "content://mms/"));
        ApplicationConfig.getInstance().setIsMmsHasPhoneId(isHasSpecificColumn(context, "phone_id", "content://mms/"));
    }
    
    /**
     * @brief builds the tail of an IN(...) selection matching a number with and without +86 and spacing
     * 
     */
    public static String createQuerySelectionByNumString(String num)
    {
        // Returns the tail of an IN list: the caller must supply the opening "IN ('" because the
        // result starts with the first value and ends with "')". Example: "123 4567 8901" gives
        // "12345678901','+8612345678901','+86 123 4567 8901','123 4567 8901')".
        StringBuilder selection = new StringBuilder("");
        String redundantNO = "";
        
        String fullNO = num.replace(" ", ""); 
        String number = fullNO;
        int sum = number.length();
        
        // Keeps only the last 11 characters; the +86 entry still uses the full space-free number.
        if(sum>11)
        {
            number = number.substring(sum-11);
        }
        
        int len = number.length();
        // Only an 11-character number gets the 3-4-4 spaced form; shorter ones leave redundantNO
        // empty, so the last two values become "+86 " and "".
        if(len==11)
        {
            redundantNO = number.substring(0,3) + " " + number.substring(3, 7) + " " + number.substring(7, len);
        }
        selection.append(transformString(number));
        selection.append("','");
        selection.append(transformString("+86" + fullNO));
        selection.append("','");
        selection.append(transformString("+86 " + redundantNO));
        selection.append("','");
        selection.append(transformString(redundantNO));
        selection.append("')");
        
        return selection.toString();
    }
}
