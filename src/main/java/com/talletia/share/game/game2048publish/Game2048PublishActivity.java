/*
 * Shows a screen that offers a game APK and either installs the copy already on storage or
 * downloads it on a background thread. A button click, or an activity result of request 0 with
 * result 1, creates an UpdateVersion thread that runs UpdateManager on its own Looper and hands it
 * mHandler. mHandler reacts to DOWNLOAD, DOWNLOAD_FINISH and TIME_OVER messages by changing the
 * button label and re-enabling it. The static isdownload flag records whether the latest download
 * finished, and onDestroy uses it to decide whether to cancel the thread and delete a partial
 * file. isApkExist, installApk and deleteunfinishAPK all build the same APK path from the storage
 * path.
 */
package com.talletia.share.game.game2048publish;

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

public class Game2048PublishActivity extends BaseActivity {
    private static final String TAG = "Game2048PublishActivity";
    private static final int HIDE_PROMPT = 5;
    private static final int SHOW_PROMPT = 4;

    private static final int DOWNLOAD = 1;
    private static final int DOWNLOAD_FINISH = 2;
    private static final int TIME_OVER = 3;

    private Context mContext;
    private Button download;
    private TextView apk_detail;
    private TextView file_size;
    private RelativeLayout pop_tip;
    /**
     * Static, so it is shared by every instance of this activity. A new UpdateVersion sets it to
     * false and DOWNLOAD_FINISH sets it to true; onDestroy deletes the file only while it is
     * false.
     */
    private static boolean isdownload = false;
    private UpdateVersion mUpdateVersion = null;

    /**
     * Built with the no-argument constructor on the thread that creates the activity, so it is
     * bound to the main Looper and every label change below runs on the UI thread, even when the
     * worker thread posts to it.
     */
    @SuppressLint("HandlerLeak")
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD:
                    // msg.obj must be an Integer; it fills the placeholder of the zas_downloading
                    // string, e.g. 42 is formatted into that text.
                    Integer progress = (Integer) msg.obj;
                    ASlog.d(TAG, "progress =" + progress);
                    download.setText(String.format(getResources().getString(
                            ASresourceUtil.getStringId(mContext, "zas_downloading")), progress));
                    break;
                case DOWNLOAD_FINISH:
                    ASlog.d(TAG, "download finish");
                    download.setText(ASresourceUtil.getStringId(mContext, "zas_install"));
                    // Clicking disables the button before a download starts, so it stays
                    // unclickable until this message or TIME_OVER turns it back on.
                    download.setClickable(true);
                    isdownload = true;
                    break;
                case TIME_OVER:
                    ASlog.d(TAG, "download time over");
                    download.setClickable(true);
                    download.setText(ASresourceUtil.getStringId(mContext, "zas_download"));
                    // isApkExist only checks that the file exists, so a partial file left here
                    // would later be offered for install.
                    deleteunfinishAPK();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void initClass() {
        setClass(Game2048PublishActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ASlog.i(TAG, "onCreate");
        mContext = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ASresourceUtil.getLayoutId(this, "zas_game_game2048publish_activity"));
        init();
        setIndicatorColor(-0x8D44BC);
    }

    private void init() {
        this.download = (Button) findViewById(ASresourceUtil.getId(mContext,
                "zas_game_game2048publish_btn_down"));
        this.apk_detail = (TextView) findViewById(ASresourceUtil.getId(mContext,
                "zas_game_game2048publish_apk_detail"));
        this.file_size = (TextView) findViewById(ASresourceUtil.getId(mContext,
                "zas_game_game2048publish_file_size"));
        this.pop_tip = (RelativeLayout) findViewById(ASresourceUtil.getId(mContext,
                "zas_game_game2048publish_pop_tip"));
        // The size shown is the fixed text "0.3" formatted into the
        // zas_game_game2048publish_file_size string.
        this.file_size.setText(String.format(getResources().getString(
                ASresourceUtil.getStringId(mContext, "zas_game_game2048publish_file_size")), "0.3"));

        if (isApkExist()) {
            download.setText(ASresourceUtil.getStringId(mContext, "zas_install"));
        }

        VisibleControlOnClickListener myControlListener = new VisibleControlOnClickListener();
        this.download.setOnClickListener(myControlListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on resume so the label switches to install if the file appeared while the
        // screen was in the background.
        if (isApkExist()) {
            download.setText(ASresourceUtil.getStringId(mContext, "zas_install"));
        }
    }

    @Override
    protected void onDestroy() {
        ASlog.d(TAG, "onDestroy");
        notificationManager.cancelAll();
        // Only a download thread that is still running and has not finished is cancelled, and its
        // partial file removed; a completed file is kept for a later install.
        if (null != mUpdateVersion && mUpdateVersion.isAlive() && !isdownload) {
            mUpdateVersion.stopThread();
            deleteunfinishAPK();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Starts the same download as a button click, but only for request code 0 with result code
        // 1.
        if (requestCode == 0 && resultCode == 1) {
            download.setClickable(false);
            mUpdateVersion = new UpdateVersion();
            mUpdateVersion.start();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private class VisibleControlOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view == download) {
                pop_tip.setVisibility(View.GONE);
                if (isApkExist()) {
                    installApk();
                    // The screen closes right after the installer intent is sent, so it does not
                    // wait for the install.
                    finish();
                } else {
                    // Disabled so a second click cannot start a second thread while this one runs.
                    download.setClickable(false);
                    mUpdateVersion = new UpdateVersion();
                    mUpdateVersion.start();
                }
            }
        }
    }

    private class UpdateVersion extends Thread {
        UpdateManager manager;

        public UpdateVersion() {
            // Resetting the shared flag here, before start(), makes onDestroy treat the new
            // download as unfinished until DOWNLOAD_FINISH arrives.
            isdownload = false;
        }

        /**
         * If run() has not yet assigned manager, this does nothing and the download is not
         * cancelled.
         */
        public synchronized void stopThread() {
            if (manager != null)
                manager.caceldownload();
        }

        @Override
        public void run() {

            String gameName = "Game2048Publish.apk";
            String downUrl = "http://games.example/downloads/games/Game2048.apk";
            // Gives the worker thread a message queue; Looper.loop() below blocks, which keeps the
            // thread alive, so isAlive() stays true until that loop quits.
            Looper.prepare();
            manager = new UpdateManager(mContext, mHandler, gameName, downUrl);
            manager.downloadGameApk(gameName);
            Looper.loop();
        }
    }

    public void installApk() {
        ASlog.i(TAG, "installApk");
        String sdpath = ASlocalInfo.getStoragePath();
        if (sdpath != null) {
            // The storage path is joined to "app" with no separator, so it must end with one; e.g.
            // "/x/" gives the directory "/x/app".
            String mSavePath = sdpath + "app";
            File apkfile = new File(mSavePath, "Game2048Publish.apk");
            if (apkfile.exists()) {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(
                        Uri.parse("file://" + apkfile.toString()),
                        "application/vnd.android.package-archive");
                mContext.startActivity(intent);
            }
        }
    }

    public boolean isApkExist() {
        ASlog.i(TAG, "isApkExist");
        String sdpath = ASlocalInfo.getStoragePath();
        if (sdpath != null) {
            String mSavePath = sdpath + "app";
            File apkfile = new File(mSavePath, "Game2048Publish.apk");
            if (apkfile.exists()) {
                return true;
            }
        }
        return false;
    }

    public void deleteunfinishAPK() {
        ASlog.i(TAG, "deleteunfinishAPK");
        String sdpath = ASlocalInfo.getStoragePath();
        if (sdpath != null) {
            String mSavePath = sdpath + "app";
            File apkfile = new File(mSavePath, "Game2048Publish.apk");
            if (apkfile.exists()) {
                apkfile.delete();
            }
        }
    }
}
