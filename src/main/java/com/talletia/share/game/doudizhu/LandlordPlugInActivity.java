/*
 * Shows the landlord card game's description and a button that installs ddz.apk when it already
 * sits in the storage "app" folder, or otherwise downloads it. The download runs on an
 * UpdateVersion thread that prepares a Looper, builds an UpdateManager bound to it and keeps
 * looping so the manager's timeout messages arrive. The manager reports through mHandler using
 * codes that must match its own: 1 shows the percentage, 2 offers install, 3 restores the button
 * and deletes the partial file. The static isdownload flag tells onDestroy whether a running
 * download still needs cancelling.
 */
package com.talletia.share.game.doudizhu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talletia.share.activity.BaseActivity;
import com.talletia.share.game.UpdateManager;
import com.talletia.share.log.ASlog;
import com.talletia.share.platform.ASlocalInfo;
import com.talletia.share.util.ASresourceUtil;

import java.io.File;

public class LandlordPlugInActivity extends BaseActivity {

    private static final String TAG = "LandlordPlugInActivity";
    private Context mContext;
    private TextView apk_detail;
    private TextView file_size;
    private Button download;
    private RelativeLayout pop_tip;
    private int gametype = 0;
    private UpdateVersion mUpdateVersion = null;

    /**
     * Static, so it outlives the activity instance; cleared when an UpdateVersion is constructed
     * and set only on code 2.
     */
    private static boolean isdownload =false;
    private static final int DOWNLOAD = 1;
    private static final int DOWNLOAD_FINISH = 2;
    private static final int TIME_OVER = 3;
    private static final int SHOW_PROMPT = 4;
    private static final int HIDE_PROMPT = 5;

	@Override
	public void initClass() {
		setClass(LandlordPlugInActivity.class);
	}

    @SuppressLint("HandlerLeak")
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DOWNLOAD:
                // obj is the Integer percentage that UpdateManager put into its progress message.
                Integer progress = (Integer) msg.obj;
                ASlog.d(TAG, "progress =" + progress);
                download.setText(String.format(getResources().getString(
                        ASresourceUtil.getStringId(mContext,
                                "zas_downloading")), progress));
                break;

            case DOWNLOAD_FINISH:
                ASlog.d(TAG, "download finish");
                download.setText(ASresourceUtil.getStringId(mContext,
                        "zas_install"));
                // The button was made unclickable when the download started; codes 2 and 3
                // re-enable it.
                download.setClickable(true);
                isdownload = true;
                break;

            case TIME_OVER:
                ASlog.d(TAG, "download time over");
                download.setClickable(true);
                download.setText(ASresourceUtil.getStringId(mContext,
                        "zas_download"));
                // Deletes ddz.apk whatever its state, so a partial download is not later offered
                // for install.
                deleteunfinishAPK();
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ASlog.i(TAG, "onCreate");
        mContext = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ASresourceUtil.getLayoutId(mContext,
                "zas_game_landlord_activity"));
        download = (Button) findViewById(ASresourceUtil.getId(mContext,
                "zas_game_landlord_btn_down"));
        apk_detail = (TextView) findViewById(ASresourceUtil.getId(mContext,
                "zas_game_landlord_apk_detail"));
        file_size = (TextView) findViewById(ASresourceUtil.getId(mContext,
                "zas_game_landlord_file_size"));
        pop_tip = (RelativeLayout) findViewById(ASresourceUtil.getId(mContext,
                "zas_game_landlord_pop_tip"));
        setupViews();
        VisibleControlOnClickListener myControlListener = new VisibleControlOnClickListener();
        download.setOnClickListener(myControlListener);

        // set the indicator color
        setIndicatorColor(0xFF72BB44);
    }

    // to set the DesView
    private void setupViews() {
        Intent intent = getIntent();
        // getExtras() returns null when the launching intent has no extras, so callers must supply
        // "which"; the value is only logged here.
        gametype = intent.getExtras().getInt("which");
        ASlog.d(TAG, "gametype is" + gametype);
        apk_detail.setText(ASresourceUtil.getStringId(mContext,
                "zas_game_about_doudizhu"));
        file_size.setText(String.format(getResources().getString(
                ASresourceUtil.getStringId(mContext,
                        "zas_game_doudizhu_file_size")), "5"));
        if (isApkExist())
            download.setText(ASresourceUtil.getStringId(mContext,
                    "zas_install"));
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Rechecked on every resume so a file that appeared while the activity was in the
		// background switches the button to install.
		if (isApkExist())
			download.setText(ASresourceUtil.getStringId(mContext,
					"zas_install"));
	}
    @Override
    protected void onDestroy() {
        ASlog.d(TAG, "onDestroy");
        notificationManager.cancelAll();
        // Cancels only a thread still alive whose download has not reached code 2, then removes
        // the partial file; a finished APK is kept.
        if (mUpdateVersion != null && mUpdateVersion.isAlive()
                && !isdownload) {
            mUpdateVersion.stopThread();
            deleteunfinishAPK();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Request 0 with result 1 starts the same download as clicking the button when no APK
        // exists.
        if (requestCode == 0) {
            if (resultCode == 1) {
                download.setClickable(false);
                mUpdateVersion = new UpdateVersion();
                mUpdateVersion.start();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * handle the logic when clicking the download button
     */
    private class VisibleControlOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view == download) {
                pop_tip.setVisibility(View.GONE);
                // Finishes this activity right after handing the file to the system installer.
                if (isApkExist()) {
                    installApk();
                    finish();
                } else {
                    download.setClickable(false);
                    mUpdateVersion = new UpdateVersion();
                    mUpdateVersion.start();
                }
            }
        }
    }

    private class UpdateVersion extends Thread {

        UpdateManager manager;
        private boolean stopped = false;

        public UpdateVersion() {
            isdownload = false;
        }

        /**
         * Synchronised with the block in run, so either the stop lands before the manager exists
         * and run returns without downloading, or the manager is already set and gets cancelled
         * here.
         */
        public synchronized void stopThread() {
            stopped = true;
            if (manager != null)
                manager.caceldownload();
        }

        public void run() {
            String gameName = "ddz.apk";
            String downUrl = "http://games.example/downloads/games/ddz_wifi.apk";
            // Must come before UpdateManager is created, since its internal Handler binds to this
            // thread's Looper; Looper.loop below then keeps the thread alive to deliver timeouts,
            // and nothing here quits it.
            Looper.prepare();
            synchronized (this) {
                if (stopped)
                    return;
                manager = new UpdateManager(mContext,mHandler,gameName,downUrl);
            }
            // Returns after starting the manager's own download thread, or after reporting code 2
            // or 3 directly.
            manager.downloadGameApk(gameName);
            Looper.loop();
        }
    }

    /**
     * install the apk
     */
    public void installApk() {
        ASlog.i(TAG, "installApk");
        String sdpath=ASlocalInfo.getStoragePath();
        if(sdpath !=null){
            // Folder and file name must match where UpdateManager writes: the storage path plus
            // "app", and the name "ddz.apk" passed by UpdateVersion.
            String mSavePath = sdpath + "app";
            File apkfile = new File(mSavePath, "ddz.apk");
        if (apkfile.exists()) {
            Intent intent = new Intent();
            // The package-archive MIME type on a file URI hands the APK to the system installer;
            // nothing happens when there is no storage path or no file.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(
                    Uri.parse("file://" + apkfile.toString()),
                    "application/vnd.android.package-archive");
            mContext.startActivity(intent);
        }
        }
    }

    /**
     * judge the apk file whether exist
     */
    public boolean isApkExist() {
        ASlog.i(TAG, "isApkExist");
        String sdpath=ASlocalInfo.getStoragePath();
        if(sdpath !=null){
            String mSavePath = sdpath + "app";
            File apkfile = new File(mSavePath, "ddz.apk");
        if (apkfile.exists())
            return true;
        }
        return false;
    }

    public void deleteunfinishAPK() {
        ASlog.i(TAG, "deleteunfinishAPK");
        String sdpath=ASlocalInfo.getStoragePath();
        if(sdpath !=null){
            String mSavePath = sdpath + "app";
            File apkfile = new File(mSavePath, "ddz.apk");
        if (apkfile.exists())
            apkfile.delete();
        }
    }
}
