/*
 * Groups file helpers for backup data: writing a string to a file, creating and deleting files and
 * directories, opening a reader, and copying a file, a directory tree or an input stream to a
 * destination path. Each instance holds two base paths: the external-storage root, read when the
 * instance is created, and an application path that the chosen constructor takes from PathInfo.
 * The static helpers need no instance. Most methods report failure through a boolean and print or
 * log the exception, while writeStrToFile and creatFile let IOException reach the caller.
 */
package com.talletia.backup.cloudbackup.utils;

import android.content.Context;
import android.os.Environment;

import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.common.Logging;
import com.talletia.backup.common.PathInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileHelper {
    private static final String DEFAULT_FILEPATH = "/data/data/com.talletia.backup.cdsj/";
    /**
     * Read from Environment each time an instance is created, with a trailing slash added so that
     * file names can be appended directly.
     */
    private String SDPATH = Environment.getExternalStorageDirectory().getPath() + "/";
    private String FILESPATH;

    public static String getDefaultFilepath() {
        return DEFAULT_FILEPATH;
    }

    public String getSDPATH() {
        return SDPATH;
    }

    public String getAppPath() {
        return FILESPATH;
    }

    /**
     * The two constructors differ only in which PathInfo path becomes the application path
     * returned by getAppPath.
     */
    public FileHelper() {
        FILESPATH = PathInfo.getFILESPATH();
    }

    /**
     * Takes the application path from getDataFullPath, not from getFILESPATH.
     */
    public FileHelper(Context context) {
        FILESPATH = PathInfo.getDataFullPath();
    }

    /**
     * Writes a string to a file.
     * 
     * @param file
     * @param strcontent
     * @param isAppend
     * @return false if the content or the file is null
     * @throws IOException
     * @throws FileNotFoundException
     */
    public boolean writeStrToFile(File file, String strcontent, boolean isAppend)
            throws FileNotFoundException, IOException {
        boolean bRet = false;

        FileOutputStream fos = null;
        OutputStreamWriter osw = null;

        try {
            // This check sits inside the try, so the finally block still runs with both streams
            // null and nothing is closed.
            if (strcontent == null || file == null) {
                bRet = false;
                return bRet;
            }

            // With isAppend true the text goes after the existing content; with false the file is
            // truncated first. Encoding uses the platform default charset of OutputStreamWriter.
            fos = new FileOutputStream(file, isAppend);
            osw = new OutputStreamWriter(fos);

            // 将一个字符串写入到输出流
            osw.write(strcontent);
            osw.flush();
            bRet = true;
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } finally {
            // Closing the writer also closes the underlying stream, so the second close has no
            // further effect. An IOException thrown while closing propagates to the caller.
            if (osw != null) {
                osw.close();
            }

            if (fos != null) {
                fos.close();
            }
        }
        return bRet;
    }

    /**
     * Creates a file.
     */
    public File creatFile(String filePathAndName) throws IOException {
        File file = new File(filePathAndName);
        // createNewFile returns false when the file already exists, and the File is returned in
        // either case. It throws IOException when the parent directory is missing.
        boolean bRet = file.createNewFile();
        Logging.i("createNewFile result =" + bRet);

        return file;
    }

    /**
     * Deletes a file.
     * 
     * @param filePathAndName
     *            including the path
     * @return true if the file existed and was not a directory
     */
    public boolean delFile(String filePathAndName) {
        boolean bRet = false;

        if (null == filePathAndName) {
            return bRet;
        }

        File file = new File(filePathAndName);

        if (file == null) {
            return bRet;
        }

        // Directories are never removed here; use delDir for them.
        if (file.exists() && !file.isDirectory()) {
            boolean bDel = file.delete();
            Logging.i("bDel:" + bDel);
            bRet = true;
        }

        return bRet;
    }

    /**
     * Creates a directory.
     */
    public File creatDir(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            // mkdirs also creates any missing parent directories. The directory is returned
            // whether or not creation succeeded.
            boolean bCreat = dir.mkdirs();
            Logging.i("bMkdirs:" + bCreat);
        }
        return dir;
    }

    /**
     * Deletes a directory.
     * 
     * @param dirPath
     */
    public boolean delDir(String dirPath) {
        File dir = new File(dirPath);
        return delDir(dir);
    }

    /**
     * Deletes depth-first: files are removed, each subdirectory is emptied and removed through
     * recursion, and then dir itself is deleted, because a directory must be empty before delete
     * can succeed.
     */
    private boolean delDir(File dir) {
        boolean bRet = false;
        // Returns false for null, for a path that does not exist, and for a plain file.
        if (dir == null || !dir.exists() || dir.isFile()) {
            return bRet;
        }
        {
            File[] files = dir.listFiles();
            // listFiles returns null on an I/O error. Its children are then skipped and only the
            // directory delete is attempted.
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        boolean bRetTemp = file.delete();
                        Logging.i("delete result =" + bRetTemp);
                    } else if (file.isDirectory()) {
                        delDir(file); // recursively delete the subdirectory
                    }
                }
            }
            boolean bRetDel = dir.delete();
            Logging.i("dir.delete result =" + bRetDel);
            // True means the directory existed and a delete was attempted. The individual delete
            // results are only logged.
            bRet = true;
        }
        return bRet;
    }

    /**
     * Gets a BufferedReader for the file.
     * 
     * @param fileNmae
     *            file name
     * @return null if the file doesn't exist or can't be opened
     */

    public static BufferedReader getFileReader(String fileNmae) {
        // Returns null for a missing file. Otherwise the caller owns the reader and must close it,
        // and text is decoded with the platform default charset.
        File f = new File(fileNmae);
        if (f.exists() == false) {
            return null;
        }
        FileInputStream fis = null;
        BufferedReader mBufferReader = null;
        try {
            fis = new FileInputStream(f);
            mBufferReader = new BufferedReader(new InputStreamReader(fis));
        } catch (IOException e) {
            Logging.e(e.getMessage());
            mBufferReader = null;
        }
        return mBufferReader;

    }

    /**
     * copy an entire dir, including files' content
     * 
     * @param strSourcePath
     * @param strDesPath
     * @return
     */
    public static boolean copyDirToDir(String strSourcePath, String strDesPath) {
        boolean bRet = false;

        // 得到源目录
        File in = new File(strSourcePath);
        

        // A source that is missing or is not a directory gives false, and nothing is copied.
        if (in.exists() && in.isDirectory()) {
        	File[] fileList = in.listFiles();

             for( File file : fileList) {
                 // Each child maps to a destination path built from its name, e.g. /sdcard/bak
                 // plus a.txt gives /sdcard/bak/a.txt. strDesPath itself is never created here, so
                 // it must already exist.
                 String strcurrPath = strDesPath + File.separator + file.getName();

                 if(file.isDirectory()) {
                     // The subdirectory is created before recursing into it. The first failure
                     // returns false at once and leaves the entries already copied in place.
                     if(CommonFunctions.mkSdDir(strcurrPath) == false) {
                         return bRet;
                     }

                     if(copyDirToDir(file.getAbsolutePath(), strcurrPath) == false) {
                         return bRet;
                     }
                 }else if(file.isFile()) {
                     if(copyFileToFile(file.getAbsolutePath(), strcurrPath) == false) {
                         return bRet;
                     }
                 }
             }	
        	
        	
            bRet = true;
        }


        return bRet;
    }

    /**
     * copy an entire file
     * 
     * @param strSourceFileNamePath
     * @param strDesFileNamePath
     * @return
     */
    public static boolean copyFileToFile(String strSourceFileNamePath,
            String strDesFileNamePath) {
        boolean bRet = false;

        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            // 得到源文件
            File in = new File(strSourceFileNamePath);
            File out = new File(strDesFileNamePath);

            // A source that is missing or is not a regular file returns false without opening
            // either stream.
            if (in.exists() && in.isFile()) {
                fis = new FileInputStream(in);
                // Creates the destination or truncates an existing one. Its parent directory must
                // already exist.
                fos = new FileOutputStream(out);

                byte[] b = new byte[1024];
                int len = 0;

                while ((len = fis.read(b)) != -1) {
                    fos.write(b, 0, len);
                }

                fos.flush();
                bRet = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            bRet = false;
        } finally {
            // Close errors are only printed and do not change the result.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bRet;
    }

    /**
     * write the data in InputStream to destination path
     * 
     * @param in
     * @param strDesFilePath
     * @return
     */
    public static boolean writeInputStreamToFile(InputStream in,
            String strDesFilePath) {

        boolean bRet = false;

        FileOutputStream fos = null;

        try {
            File out = new File(strDesFilePath);
            // The input stream is only read here and never closed, so it stays owned by the
            // caller.
            fos = new FileOutputStream(out);

            byte[] b = new byte[1024];
            int len = 0;

            // Copies in chunks of up to 1024 bytes until read returns -1 at the end of the stream.
            while ((len = in.read(b)) != -1) {
                fos.write(b, 0, len);
            }

            fos.flush();
            bRet = true;

        } catch (Exception e) {
            e.printStackTrace();
            bRet = false;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bRet;
    }
}
