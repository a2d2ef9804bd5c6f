/*
 * Downloads a game's APK over HTTP on a background thread into an "app" folder under the platform
 * storage path. Outcomes go to a caller-supplied Handler as code 1 for progress (percentage in
 * obj), 2 for finished and 3 for failure, stall or no network. An internal Handler acts as a stall
 * watchdog: each progress tick re-arms a five-second timeout, completion disarms it, and expiry
 * cancels and forwards code 3. The volatile cancelUpdate flag is shared by the caller, the
 * watchdog and the read loop, which stops and deletes its partial file once the flag is set.
 */
package com.talletia.share.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.talletia.share.activity.NewToast;
import com.talletia.share.log.ASlog;
import com.talletia.share.platform.ASlocalInfo;
import com.talletia.share.util.ASnetwork;
import com.talletia.share.util.ASresourceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public class UpdateManager {
    private final String TAG = "GameUpdateManager";
    private static final int DOWNLOAD = 1;
    private static final int DOWNLOAD_FINISH = 2;
    private static final int TIME_OVER = 3;
    private String apkDownUrl = null;
    /**
     * Static and assigned only by the download thread, so its value outlives this instance and is
     * shared by every instance.
     */
    private static String mSavePath;
    private int progress;
    private volatile boolean cancelUpdate = false;

    private Context mContext;
    private Handler mOutHandler;
    private String gameName = null;
 // handle status of GUI update.
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
        	ASlog.i(TAG, "msg.what-->"+msg.what);
            switch (msg.what) {
            //donot display the progress of download.
            case DOWNLOAD:
            	// Removing before re-posting keeps at most one pending timeout, so a stall is
            	// declared only after five seconds with no progress tick.
            	removeMessages(TIME_OVER);
            	sendEmptyMessageDelayed(TIME_OVER, 5000);
                break;
            case DOWNLOAD_FINISH:
            	removeMessages(TIME_OVER);
                break;
            case TIME_OVER:
            	// The check blocks a second report after caceldownload or an earlier timeout, and
            	// setting the flag also ends the read loop at its next check.
            	if(!cancelUpdate){
	            	NewToast.makeText(
	    					mContext,
	    					0,
	    					mContext.getResources().getString(ASresourceUtil.getStringId(mContext, "zas_soft_download_netError")),
	    					0).show();
	            	cancelUpdate = true;
	            	mOutHandler.sendEmptyMessage(TIME_OVER);
            	}
            default:
                break;
            }
        }
    };

    public UpdateManager(Context context,Handler handler,String gameName,String downUrl) {
        this.mContext = context;
        this.mOutHandler = handler;
        this.gameName = gameName;
        this.apkDownUrl = downUrl;
    }

    /**
     * Only sets the flag; the read loop notices it after its current read and then deletes the
     * partial file.
     */
    public void caceldownload(){
    	cancelUpdate = true;
    }

    public void downloadGameApk(String gameName) {
    	ASlog.i(TAG, "downloadGameApk");
    	// An existing file with this name is reported as finished at once without downloading;
    	// with no network the user sees a toast and the caller gets code 3 directly.
    	File apkfile = new File(mSavePath, gameName);
        if (apkfile.exists()) {
        	mOutHandler.sendEmptyMessage(DOWNLOAD_FINISH);
        } else {
        	if(ASnetwork.isNetworkAvailable(mContext))
        	{
        		new downloadApkThread().start();
        	}else
        	{
        		NewToast.makeText(
    					mContext,
    					0,
    					mContext.getResources().getString(ASresourceUtil.getStringId(mContext, "zas_soft_download_netError")),
    					0).show();
        		mOutHandler.sendEmptyMessage(TIME_OVER);
        	}
        }
    }

    private class downloadApkThread extends Thread {
        @Override
        public void run() {
            try {
            	ASlog.i(TAG, "downloadApkThread-->run");
                String sdpath = ASlocalInfo.getStoragePath();
                if (sdpath != null) {
                    mSavePath = sdpath + "app";
                    URL url = new URL(apkDownUrl);

                        HttpURLConnection conn = (HttpURLConnection) url
                                .openConnection();
                        InputStream is = null;
                        FileOutputStream fos = null;
                        File apkFile = new File(mSavePath, gameName);
                        boolean finished = false;
                        try {
                        conn.connect();
                        int length = conn.getContentLength();
                        is = conn.getInputStream();

                        File file = new File(mSavePath);
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        fos = new FileOutputStream(apkFile);
                        int count = 0;
                        byte buf[] = new byte[1024];
                        do {
                            int numread = is.read(buf);
                            System.out.println("numread:"+numread);
                            count += numread;
                            // With a 5000-byte content length and 2048 bytes read, progress is
                            // 2048/5000*100 = 40.96, truncated to 40; an unknown length of -1
                            // keeps it at 0.
                            progress = length > 0 ? (int) (((float) count / length) * 100) : 0;
                            ASlog.d(TAG, "progress ="+progress);
                            // update progress bar
                            mHandler.sendEmptyMessage(DOWNLOAD);
                            Message msg = mOutHandler.obtainMessage(DOWNLOAD,progress);
                            msg.sendToTarget();
                            // download finished
                            if (numread <= 0) {
                                finished = true;
                                mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                                mOutHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                                break;
                            }
                            // write to file
                            fos.write(buf, 0, numread);
                        } while (!cancelUpdate); // click cancel to stop download.
                        } finally {
                            if (fos != null) {
                                try { fos.close(); } catch (IOException ignored) { }
                            }
                            if (is != null) {
                                try { is.close(); } catch (IOException ignored) { }
                            }
                            conn.disconnect();
                            if (!finished) {
                                apkFile.delete();
                            }
                        }
            }
            } catch (UnknownHostException e ){
            	e.printStackTrace();
            	ASlog.d(TAG, "UnknownHostException -->"+e.toString());
            	mHandler.sendEmptyMessage(TIME_OVER);
            	mOutHandler.sendEmptyMessage(TIME_OVER);
    		}catch (MalformedURLException e) {
            	ASlog.d(TAG, "MalformedURLException -->"+e.toString());
                e.printStackTrace();
                mHandler.sendEmptyMessage(TIME_OVER);
            }catch (IOException e) {
            	ASlog.d(TAG, "IOException -->"+e.toString());
                e.printStackTrace();
                mHandler.sendEmptyMessage(TIME_OVER);
            }
        }
    }
}
