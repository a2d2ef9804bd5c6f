/*
 * Offers one game package for download and, once it is on storage, passes it to the system
 * installer. The button's listener looks for the file: if found, it starts the installer and
 * finishes the page; if not, an UpdateVersion thread runs an UpdateManager download. mHandler
 * receives that download's progress, finish and timeout messages and updates the button label and
 * clickability. A static isdownload flag tells onDestroy whether a download is unfinished and must
 * be cancelled and deleted.
 */
package com.talletia.share.game.netblackwhite;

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

/**
 * @Brief NetBlackWhite game activity
 */
public class NetBlackWhiteActivity extends BaseActivity {
    private static final String TAG = "NetBlackWhiteActivity";
    /**
     * mHandler switches on these Message.what codes. Only DOWNLOAD's obj is read, as an Integer
     * progress value.
     */
    private static final int DOWNLOAD = 1;
    private static final int DOWNLOAD_FINISH = 2;
    private static final int TIME_OVER = 3;
    private static final int SHOW_PROMPT = 4;
    private static final int HIDE_PROMPT = 5;
    private Context mContext;
    private RelativeLayout pop_tip;
    private Button download;
    private TextView apk_detail;
    private TextView file_size;

    private UpdateVersion mUpdateVersion = null;
    /**
     * As a static field, it is shared across all instances and survives this activity. It turns
     * true only on DOWNLOAD_FINISH and false again at each new download start.
     */
    private static boolean isdownload = false;

    @Override
    public void initClass() {
        setClass(NetBlackWhiteActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ASlog.i(TAG, "onCreate");
        // The inner listener, the handler and the worker thread reach resources and start
        // activities through this context.
        mContext = this;
        // 去除标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置显示
        setContentView(ASresourceUtil.getLayoutId(this, "zas_game_netblackwhite_activity"));
        // 初始化资源
        init();
        // 设置ActionBar颜色
        setIndicatorColor(-9258172);
    }

    /**
     * Views are found by name through ASresourceUtil. This must follow setContentView, or the
     * lookups return null.
     */
    private void init() {

        download = (Button) findViewById(ASresourceUtil.getId(mContext, "zas_game_netblackwhite_btn_down"));
        apk_detail = (TextView) findViewById(ASresourceUtil.getId(mContext, "zas_game_netblackwhite_apk_detail"));
        file_size = (TextView) findViewById(ASresourceUtil.getId(mContext, "zas_game_netblackwhite_file_size"));
        pop_tip = (RelativeLayout) findViewById(ASresourceUtil.getId(mContext, "zas_game_netblackwhite_pop_tip"));
        // 初始化文本信息
        file_size.setText(String.format(getResources().
                getString(ASresourceUtil.getStringId(mContext, "zas_game_netblackwhite_file_size")), "1.39"));
        // The size text is the fixed value "1.39" in the format string. If the package file is
        // already stored, the label becomes install.
        if (isApkExist()) {
            download.setText(ASresourceUtil.getStringId(mContext, "zas_install"));
        }
        // 设置监听
        VisibleControlOnClickListener myControlListener = new VisibleControlOnClickListener();
        download.setOnClickListener(myControlListener);

    }

    /**
     * The file check is repeated on every resume, so a file created while the page was in the
     * background updates the label.
     */
    protected void onResume() {
        super.onResume();
        if (isApkExist()) {
            download.setText(ASresourceUtil.getStringId(mContext, "zas_install"));
        }
    }

    protected void onDestroy() {
        ASlog.d(TAG, "onDestroy");
        notificationManager.cancelAll();
        // Cancelling and deleting happen only when the thread is alive and no finish was recorded.
        // A partial file left behind would otherwise look like a complete package to isApkExist.
        if (mUpdateVersion != null && mUpdateVersion.isAlive() && !isdownload) {
            mUpdateVersion.stopThread();
            deleteunfinishAPK();
        }
        super.onDestroy();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The pair 0 and 1 starts a fresh download in the same way as the button's else branch.
        // Every result still reaches the superclass.
        if (requestCode == 0 && resultCode == 1) {
            download.setClickable(false);
            isdownload = false;
            mUpdateVersion = new UpdateVersion();
            mUpdateVersion.start();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("HandlerLeak")
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD:
                    // 设置进度条

                    Integer progress = (Integer) msg.obj;
                    // For example, obj holding 70 shows the zas_downloading text with 70 in its
                    // placeholder.
                    ASlog.d(TAG, "progress =" + progress);
                    download.setText(String.format(getResources()
                                    .getString(ASresourceUtil.getStringId(mContext, "zas_downloading")),
                            progress));

                    break;
                // The label switches to install and clicking is re-enabled, so the next click runs
                // installApk.
                case DOWNLOAD_FINISH:
                    ASlog.d(TAG, "download finish");
                    download.setText(ASresourceUtil.getStringId(mContext, "zas_install"));
                    download.setClickable(true);
                    // This mark keeps onDestroy from deleting the completed file.
                    isdownload = true;
                    break;
                // A timeout restores the download label and deletes the partial file.
                case TIME_OVER:
                    ASlog.d(TAG, "download time over");
                    download.setClickable(true);
                    download.setText(ASresourceUtil.getStringId(mContext, "zas_download"));
                    deleteunfinishAPK();
                    break;
            }
        }
    };


    public void installApk() {
        ASlog.i(TAG, "installApk");
        // The path is the storage root followed directly by "app"; for example, "/mnt/sdcard/"
        // becomes "/mnt/sdcard/app". The same path and file name are repeated in isApkExist and
        // deleteunfinishAPK and must match.
        String sdpath = ASlocalInfo.getStoragePath();
        if (sdpath != null) {
            String mSavePath = sdpath + "app";
            File apkfile = new File(mSavePath, "NetBlackWhiteForWdj.apk");
            if (apkfile.exists()) {
                Intent intent = new Intent();
                // NEW_TASK allows starting the installer from a plain Context. The file URI is
                // tagged with the package-archive MIME type so ACTION_VIEW opens the installer.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("file://" + apkfile.toString()),
                        "application/vnd.android.package-archive");
                mContext.startActivity(intent);
            }
        }
    }

    /**
     * Reports false whenever the storage path is null, which keeps the button on download.
     */
    public boolean isApkExist() {
        ASlog.i(TAG, "isApkExist");
        String sdpath = ASlocalInfo.getStoragePath();
        if (sdpath != null) {
            String mSavePath = sdpath + "app";
            File apkfile = new File(mSavePath, "NetBlackWhiteForWdj.apk");
            if (apkfile.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used on timeout and on destroy during a download. With no storage path or no file, it does
     * nothing.
     */
    public void deleteunfinishAPK() {
        ASlog.i(TAG, "deleteunfinishAPK");
        String sdpath = ASlocalInfo.getStoragePath();
        if (sdpath != null) {
            String mSavePath = sdpath + "app";
            File apkfile = new File(mSavePath, "NetBlackWhiteForWdj.apk");
            if (apkfile.exists()) {
                apkfile.delete();
            }
        }
    }


    /**
     * A present file is installed and the page finished. A missing one disables the button before
     * the thread starts, so repeated clicks cannot launch more threads.
     */
    private class VisibleControlOnClickListener implements View.OnClickListener {
        public void onClick(View view) {
            if (view == download) {
                // The tip goes away on the first click and is not shown again here.
                pop_tip.setVisibility(View.GONE);
                if (isApkExist()) {
                    installApk();
                    finish();
                } else {
                    download.setClickable(false);
                    isdownload = false;
                    mUpdateVersion = new UpdateVersion();
                    mUpdateVersion.start();
                }
            }
        }
    }


    /**
     * The thread prepares a Looper for itself before constructing UpdateManager, then Looper.loop
     * keeps it running over its message queue. So isAlive may stay true after downloadGameApk has
     * returned.
     */
    private class UpdateVersion extends Thread {
        UpdateManager manager;

        public UpdateVersion() {
        }

        /**
         * Does nothing while manager is still null, that is, before run has created it.
         */
        public synchronized void stopThread() {
            if (manager != null) {
                manager.caceldownload();
            }
        }

        public void run() {
            // The local file name must equal the one installApk, isApkExist and deleteunfinishAPK
            // look for.
            String gameName = "NetBlackWhiteForWdj.apk";
            String downUrl = "http://apk.mumayi.com/2014/10/17/83/835628/duizhanheibaiqi_V1.0.3_mumayi_6b444.apk";
            // 预先调用Looper的prepare
            Looper.prepare();
            // Passing mHandler routes the manager's progress and result messages to the UI-thread
            // handler.
            manager = new UpdateManager(mContext, mHandler, gameName, downUrl);
            manager.downloadGameApk(gameName);
            // 开始读取消息队列
            Looper.loop();
        }
    }


}//end of class
