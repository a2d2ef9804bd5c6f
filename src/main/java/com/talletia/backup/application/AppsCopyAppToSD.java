package com.talletia.backup.application;

import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.common.Logging;
import com.talletia.backup.composer.Composer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * copy apk to sd,for self-res-app's apk
 */
public class AppsCopyAppToSD {

	/**
	 * if to copy all myself-res-app, the value is true;
	 */
	public static boolean bCopyApkRet = true;

	/**
	 * Both fields are set by createBackedUpDirAndFile and read by the copy that follows it, so one
	 * instance holds one source and target pair at a time.
	 */
	private File readFile = null;
	private File writeFile = null;

	/**
	 * creat the bak path and file according the params
	 * 
	 * @param apkSourceDir
	 * @param desPath
	 * @param desFileName
	 * @return true->if creat successful; false->if creat failure
	 */
	private boolean createBackedUpDirAndFile(String apkSourceDir, String desPath,
			String desFileName) {
		boolean bRet = true;
		String readPath = apkSourceDir;

		readFile = new File(readPath);
		// A missing source fails before anything is created at the target.
		if(!readFile.exists()) {
			bRet = false;
		}else {
			String writePath = desPath;
			String writeName = desFileName;

			File desDir = new File(writePath);
			// The name is appended to desPath with no separator, so desPath must end with one:
			// "/sdcard/bak/" + "a.apk" gives "/sdcard/bak/a.apk".
			writeFile = new File(writePath + writeName);

			try {
				if (!desDir.exists()) {
					boolean bCreat = CommonFunctions.mkSdDir(writePath);
					Logging.d("Create the path:" + writePath + "result is "
							+ bCreat);
				}

				if (!writeFile.exists()) {
					boolean bCreat = writeFile.createNewFile();
					Logging.d("Create the path:" + writePath + "result is "
							+ bCreat);
				}
			} catch (Exception e) {
				e.printStackTrace();
				bRet = false;
			}
		}

		return bRet;
	}

	/**
	 * if the apk of myself mode will be backuped or restored, it should be use
	 * a new thread to read the apk file from somewhere; then write to the
	 * corresponding sdcard
	 * 
	 * @param apkSourceDir
	 * @param desPath
	 * @param desFileName
	 * @param compose
	 *            : cancel flag
	 * @return true->the operation operate successful; false->the operation
	 *         operate failure
	 */
	public boolean copyApkInNewThread(final String apkSourceDir,
			final String desPath, final String desFileName,
			final Composer compose) {
		// The copy runs detached, so this method always returns true. A failure shows only by
		// clearing the static bCopyApkRet, which nothing in this class sets back to true.
		Thread task = new Thread() {
			@Override
			public void run() {
				boolean bRet = copy1App2SD(apkSourceDir, desPath, desFileName,
						compose);
				if (!bRet) {
					bCopyApkRet = false;
				}
			}
		};
		task.start();
		return true;
	}

	/**
	 * copy apk from somewhere to sdcard
	 * 
	 * @param apkSourceDir
	 * @param desPath
	 * @param desFileName
	 * @param compose
	 *            : cancel flag
	 * @return true->the operation operate successful; false->the operation
	 *         operate failure
	 */
	@SuppressWarnings("resource")
	public boolean copy1App2SD(String apkSourceDir, String desPath,
			String desFileName, Composer compose) {
		boolean bRet = false;

		// Null arguments return false before any file is touched.
		if (apkSourceDir == null || desPath == null || desFileName == null) {
			bRet = false;
		} else {

			if(!createBackedUpDirAndFile(apkSourceDir, desPath, desFileName)){
				return false;
			}
			
			FileInputStream fis = null;
			FileOutputStream fos = null;
			try {
				
				fis = new FileInputStream(readFile);
				// Opening the stream truncates the target, so an earlier file of the same name is
				// overwritten.
				fos = new FileOutputStream(writeFile);

				byte[] buff = new byte[5120];
				int len = 0;

				// Cancel is checked once per 5120-byte block, after the read and before the write.
				// A cancelled copy that threw nothing still reaches bRet = true; the file is then
				// deleted below.
				while ((len = fis.read(buff)) > -1) {

					if (compose != null) {

						if (compose.isCancel()) {
							break;
						}
					}

					fos.write(buff, 0, len);
				}

				fos.flush();

				bRet = true;

			} catch (Exception e) {
				e.printStackTrace();
				bRet = false;
			} finally {
				// A failed close turns the result to false even after a complete copy.
				if(fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						bRet = false;
					}
				}

				if(fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						bRet = false;
					}
				}
			}
			
			// a cancelled copy leaves no partial file behind
			if (compose != null) {
				if (compose.isCancel()) {
					bRet = false;
					if (writeFile != null && writeFile.exists()) {
						boolean bDel = writeFile.delete();
						Logging.d("delete file result = " + bDel);
					}
				}
			}
		}

		return bRet;
	}

	/**
	 * copy self res apk to sdcard, only myself res
	 * 
	 * @param apkSourceDir
	 * @param desPath
	 * @param desFileName
	 * @return true: copy successfully, return true; false: failure
	 */
	public boolean copyMmiselfApp2SD(String apkSourceDir, String desPath,
			String desFileName) {
		boolean bRet = false;

		if (apkSourceDir == null || desPath == null || desFileName == null) {
			bRet = false;
		} else {

			if(!createBackedUpDirAndFile(apkSourceDir, desPath, desFileName)){
				return false;
			}
			
			FileInputStream fis = null;
			FileOutputStream fos = null;
			try {
				
				fis = new FileInputStream(readFile);
				fos = new FileOutputStream(writeFile);

				byte[] buff = new byte[1024];
				int len = 0;

				// No cancel check here, so this copy always runs to end of file or to an
				// exception.
				while ((len = fis.read(buff)) > -1) {

					fos.write(buff, 0, len);
				}

				fos.flush();

				bRet = true;

			} catch (Exception e) {
				e.printStackTrace();
				bRet = false;
			} finally {
				if(fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						bRet = false;
					}
				}

				if(fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						bRet = false;
					}
				}
			}
		}

		return bRet;
	}

}
