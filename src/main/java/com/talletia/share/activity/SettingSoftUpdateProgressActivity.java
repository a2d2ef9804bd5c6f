/*
 * Downloads the update package from the "apkDownloadUrl" extra on a background thread, shows
 * percentage progress and launches the system installer at the end. The worker thread writes
 * share.apk under the storage path plus "app" and posts messages to mHandler, which touches the
 * views on the main thread. The two threads share progress, save path and cancel flag through
 * static fields. Every progress message re-arms a 5-second TIME_OVER message, so a stalled stream
 * or a caught exception ends with an error toast and the screen closing. The cancel button sets
 * the flag that the copy loop checks after each chunk.
 */
package com.talletia.share.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talletia.share.control.ASserviceAgent;
import com.talletia.share.db.ASsharedPre;
import com.talletia.share.log.ASlog;
import com.talletia.share.platform.ASlocalInfo;
import com.talletia.share.util.ASresourceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/** 
 * 软件版本升级 下载提示页面
 */
public class SettingSoftUpdateProgressActivity extends BaseActivity{
  private final static String TAG = "SettingSoftUpdateProgressActivity";

  /**
   * These are the message codes for mHandler: progress advanced, end of stream reached, and no
   * progress for 5 s or a caught exception.
   */
  private static final int DOWNLOAD = 1;
  private static final int DOWNLOAD_FINISH = 2;
  private static final int TIME_OVER = 3;
  
  private static final String APK_NAME = "share.apk";
  
  /**
   * This flag is shared by the main thread and the download thread. onCreate resets it to false
   * before each download, so a cancel left over from an earlier instance does not stop the new
   * one.
   */
  private static boolean cancelUpdate = false;
  /**
   * The download thread writes this value (0–100) and the handler reads it, so a DOWNLOAD message
   * shows the value current when it is handled.
   */
  private static int mProgress = 0;  //当前下载进度
  private static String apkDownloadUrl = null;     //下载地址
  /**
   * The download thread sets this path and installApk reads it, so installing depends on run()
   * having reached its storagePath branch.
   */
  private static String mSavePath = null; //下载apk本地保存地址
 
  //控件
  private ProgressBar zas_setting_softupdate_progress_progressbar;
  private TextView zas_setting_softupdate_progress_value;   //百分比显示
  private Button zas_setting_softupdate_progress_cancel;
  
  @Override
  public void initClass(){
    setClass(SettingSoftUpdateProgressActivity.class);
  }
 
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
 
    //设置不用漂亮的标题栏
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(ASresourceUtil.getLayoutId(this, "zas_setting_softupdate_progress_activity"));
    
    //获取下载地址
    apkDownloadUrl = getIntent().getStringExtra("apkDownloadUrl");    
    
    //绑定控件
    zas_setting_softupdate_progress_progressbar = (ProgressBar) findViewById(
        ASresourceUtil.getId(this, "zas_setting_softupdate_progress_progressbar"));
    zas_setting_softupdate_progress_value = (TextView) findViewById(ASresourceUtil.getId(this, "zas_update_progress_value"));
    
    //取消自动升级
    zas_setting_softupdate_progress_cancel = (Button) findViewById(ASresourceUtil.getId(this, "zas_setting_softupdate_progress_cancel"));
    zas_setting_softupdate_progress_cancel.setOnClickListener(new OnClickListener() {      
      @Override
      public void onClick(View arg0) {
        // Setting the flag stops the copy loop after its current chunk. Removing TIME_OVER
        // prevents a pending timeout from showing the network-error toast after a deliberate
        // cancel.
        cancelUpdate = true;
        //取消时间到的消息
        mHandler.removeMessages(TIME_OVER);
        // The pending-update flag stays true, as it does for the "later" choice on the previous
        // screen.
        ASsharedPre.setHaveUpdate(true);
        ASlog.i(TAG, "cancelUpdate = true");
        SettingSoftUpdateProgressActivity.this.finish();
      }
    });
    
    //下载软件
    cancelUpdate = false;
    startDownLoad(apkDownloadUrl);
  }
  
  /**
   * A Handler built without arguments binds to the looper of the thread creating the activity, so
   * messages posted by the download thread run where views may be touched.
   */
  @SuppressLint("HandlerLeak")
  private Handler mHandler = new Handler(){
 
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        //正在下载
        case DOWNLOAD:
          //设置进度条
          removeMessages(TIME_OVER);
          zas_setting_softupdate_progress_progressbar.setProgress(mProgress);
          zas_setting_softupdate_progress_value.setText(mProgress+"%");
          //5s后如果没有接收到新的下载进度消息，则判定为网络超时
          sendEmptyMessageDelayed(TIME_OVER, 1000 * 5);
          ASlog.i(TAG, "DOWNLOAD");
          break;
        case DOWNLOAD_FINISH: 
          ASlog.i(TAG, "DOWNLOAD_FINISH");
          //取消网络超时的消息
          mHandler.removeMessages(TIME_OVER);
          installApk();
          break;
        case TIME_OVER:
          // After a cancel or a first timeout the flag is already true, so any later TIME_OVER
          // does nothing. Setting it here also makes the copy loop stop.
          if(cancelUpdate == false){
            showToast();
            cancelUpdate = true;
            ASlog.i(TAG, "TIME_OVER");
            SettingSoftUpdateProgressActivity.this.finish();
          }
          break;
        default:
          break;
      }
    };
  };
  
  //apk下载失败，提示信息
  private void showToast(){
    String errStr = getResources().getString(ASresourceUtil.getStringId(this, "zas_soft_update_netError"));
    NewToast.makeText(this, 0, errStr, 0).show();
  }
 

  //开始下载
  private void startDownLoad(String apkDownloadUrl) {
    DownloadASThread downloadASThread = new DownloadASThread(apkDownloadUrl);
    downloadASThread.start();
  }
 
  //下载更新apk
  public class DownloadASThread extends Thread {    
    private String downloadUrl = null;      
    
    public DownloadASThread(String apkDownloadUrl) {
      ASlog.i(TAG, "DownloadASThread");
      downloadUrl = apkDownloadUrl;
    }
 
    @Override
    public void run() {
      HttpURLConnection conn = null;
      InputStream is = null;
      FileOutputStream fos = null;
      try {
        String storagePath = ASlocalInfo.getStoragePath();
        if(storagePath != null){
          // "app" is appended straight to the storage path with no separator added here.
          mSavePath = storagePath + "app";
          URL url = new URL(downloadUrl);
          //创建连接
          conn = (HttpURLConnection) url.openConnection();
          conn.connect();      
          // getContentLength returns -1 when the server sends no length; the progress formula then
          // reports 0 throughout.
          int length = conn.getContentLength();
          //创建输入流
          is = conn.getInputStream();
  
          File file = new File(mSavePath);
          //判断文件目录是否存在
          if (!file.exists()) {
            file.mkdirs();
          }
  
          //联网apk文件名使用"share.apk"
          File apkFile = new File(mSavePath, APK_NAME);
          
          // Opening the stream truncates any share.apk left from an earlier download.
          fos = new FileOutputStream(apkFile);
          int count = 0;
          //缓存
          byte buf[] = new byte[1024];
          ASlog.i(TAG, "DownloadASThread-->run");
          // Progress example: with length 2048000 and count 1024000, (1024000/2048000)*100 gives
          // 50, shown as "50%".
          do {
           int numread = is.read(buf);
           count += numread;
           //计算进度条位置
           mProgress = length > 0 ? (int) (((float) count / length) * 100) : 0;
           //更新进度
           mHandler.sendEmptyMessage(DOWNLOAD);
           // read returns -1 at end of stream, which ends the loop and asks the main thread to
           // install.
           if (numread <= 0) {
             //下载完成通知安装
             mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
             break;
           }
           //写入文件
           fos.write(buf, 0, numread);
         } while (!cancelUpdate);
       }
      } catch (MalformedURLException e) {
        ASlog.e(TAG, "downloadASThread MalformedURL" + e.toString());
        e.printStackTrace();
        // Both kinds of failure reuse TIME_OVER, so the user gets the same network-error toast and
        // the screen closes.
        mHandler.sendEmptyMessage(TIME_OVER);
      } catch (IOException e) {
        ASlog.e(TAG, "downloadASThread" + e.toString());
        e.printStackTrace();
        mHandler.sendEmptyMessage(TIME_OVER);
      } finally {
        // The streams and the connection are released on every exit: completion, cancel or
        // exception.
        if (fos != null) {
          try {
            fos.close();
          } catch (IOException e) {
            ASlog.e(TAG, "downloadASThread fos close" + e.toString());
          }
        }
        if (is != null) {
          try {
            is.close();
          } catch (IOException e) {
            ASlog.e(TAG, "downloadASThread is close" + e.toString());
          }
        }
        if (conn != null) {
          conn.disconnect();
        }
      }
    }
  }
 
  //安装APK
  private void installApk() { 
    // installApk runs on the main thread through DOWNLOAD_FINISH and rebuilds the same path the
    // download thread wrote.
    File apkFile = new File(mSavePath, APK_NAME);
    if (!apkFile.exists()){
      return;
    }
    //The file comes over plain HTTP and may have been swapped: only a package signed like this app is installed
    if (!ASserviceAgent.isSignedLikeInstalledPackage(apkFile.getPath())){
      // On a signature mismatch the pending-update flag is left untouched, so the update stays
      // outstanding.
      showToast();
      finish();
      return;
    }
  
    ASlog.i(TAG, "installApk");
    //通过Intent安装APK文件
    Intent i = new Intent();
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    i.setAction(Intent.ACTION_VIEW);
    i.setDataAndType(Uri.parse("file://"+apkFile.toString()), "application/vnd.android.package-archive");
    SettingSoftUpdateProgressActivity.this.startActivity(i);

    //升级包安装后清除状态标志位
    ASsharedPre.setHaveUpdate(false);
    finish();
  }
}
