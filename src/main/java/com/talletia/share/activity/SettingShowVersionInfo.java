/*
 * Shows the details of an available update, read from the launching intent's "messageBundle"
 * extra: version name, size in megabytes, summary and download URL. If the application-wide cancel
 * flag is set, or the bundle is missing, the screen closes before any view is looked up. One
 * shared listener handles both buttons and tells them apart by resource id. "Later" leaves the
 * stored pending-update flag set to true. "Now" passes the URL to
 * SettingSoftUpdateProgressActivity, and either choice closes this screen.
 */
package com.talletia.share.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.talletia.share.db.ASsharedPre;
import com.talletia.share.log.ASlog;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

/** 
 * shared升级版本信息展示
 */
public class SettingShowVersionInfo extends BaseActivity{
  private final static String TAG = "SettingShowVersionInfo"; //输出log标志
  
  //控件
  private TextView zas_setting_show_version_info_version_name; //版本号
  private TextView zas_setting_show_version_info_size_info;    //apk大小
  private TextView zas_setting_show_version_info_summary;      //版本说明
  /**
   * These resource ids are kept in fields so that the shared click listener can compare them
   * against v.getId() to find out which button was tapped.
   */
  private int later_update_id;  //稍后更新
  private int now_update_id;    //立即更新
  private Button zas_setting_show_version_info_now_update;
  private Button zas_setting_show_version_info_later_update;
  
  /**
   * These four fields are filled only in init from the bundle; apkDownloadUrl is later handed on
   * when the now-update button is tapped.
   */
  private String apkDownloadUrl = null;    //下载地址
  private String versionName = null;      //版本号
  private float sizeFloat = 0.0f;        //大小
  private String summary = null;          //版本说明
  
  @Override
  public void initClass(){
    setClass(SettingShowVersionInfo.class);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // requestWindowFeature must run before setContentView, otherwise Android throws when the
    // feature is requested after content is added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);  
    this.setContentView(ASresourceUtil.getLayoutId(this, "zas_setting_show_version_info"));
    
    init();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
  }
  
  public void init(){
    //软件自动升级已取消
    if(ASapplication.update_version_cancel_flag){
      ASlog.i(TAG, "update version is canceld!");
      finish();
    } else{
      Bundle messageBundle = new Bundle();
      // getBundleExtra returns null when the starting intent carried no "messageBundle" extra, and
      // that case is handled just below.
      messageBundle = this.getIntent().getBundleExtra("messageBundle");
      if (messageBundle == null) {
        ASlog.i(TAG, "messageBundle is err");
        // finish() only schedules the close; the else branch is what keeps the view lookups and
        // setText calls from running on this path.
        finish();
      }else {
        apkDownloadUrl = messageBundle.getString("apkDownloadUrl");   
        versionName = messageBundle.getString("versionName");      
        sizeFloat = messageBundle.getFloat("sizeFloat");       
        summary = messageBundle.getString("summary");       
        
        zas_setting_show_version_info_version_name = (TextView) findViewById(ASresourceUtil.getId(this, 
            "zas_setting_show_version_info_version_name"));
        
        zas_setting_show_version_info_size_info = (TextView) findViewById(ASresourceUtil.getId(this, 
            "zas_setting_show_version_info_size_info"));
        
        zas_setting_show_version_info_summary = (TextView) findViewById(ASresourceUtil.getId(this, 
            "zas_setting_show_version_info_summary"));
        
        later_update_id = ASresourceUtil.getId(this, "zas_setting_show_version_info_later_update");    
        now_update_id = ASresourceUtil.getId(this, "zas_setting_show_version_info_now_update");     
        
        zas_setting_show_version_info_later_update = (Button) findViewById(later_update_id);
        zas_setting_show_version_info_now_update = (Button) findViewById(now_update_id);
        
        zas_setting_show_version_info_version_name.setText(versionName);
        // The size is shown as the float followed by "M", so 12.5 becomes "12.5M"; a missing key
        // reads as 0.0f and shows "0.0M".
        zas_setting_show_version_info_size_info.setText(sizeFloat+"M");
        zas_setting_show_version_info_summary.setText(summary);
        
        MyOnClickListener mMyOnClickListener = new MyOnClickListener();
        zas_setting_show_version_info_later_update.setOnClickListener(mMyOnClickListener);
        zas_setting_show_version_info_now_update.setOnClickListener(mMyOnClickListener);   
      }
    }
  }
 
  private class MyOnClickListener implements OnClickListener {

    @Override
    public void onClick(View v) {
      
      ASlog.i(TAG, "MyOnClickListener --> onClick");
      int id = v.getId();
      //选择稍后升级情况下需更改sharedPreferences中保存的状态
      if(id == later_update_id){
        // The flag stays true here; only SettingSoftUpdateProgressActivity sets it back to false,
        // right after launching the installer.
        ASsharedPre.setHaveUpdate(true);
        SettingShowVersionInfo.this.finish();
      }else if(id == now_update_id){
        startSoftUpdateProgressActivity(apkDownloadUrl);
        SettingShowVersionInfo.this.finish(); 
      }
    }
  }
  
  /**
   * The URL goes out under the "apkDownloadUrl" string extra, which is the key
   * SettingSoftUpdateProgressActivity reads in onCreate.
   */
  public void startSoftUpdateProgressActivity(String apkDownloadUrl) {
    Intent intent = new Intent(SettingShowVersionInfo.this,
        SettingSoftUpdateProgressActivity.class);
    intent.putExtra("apkDownloadUrl", apkDownloadUrl);
    startActivity(intent);
  }
}
