/*
 * Shows a connecting animation while it turns Wi-Fi off and then opens an access point, and ends
 * with result 100 once the access point is up or 102 when the connection timer expires. init
 * registers wifi_connection_handler with the shared Wi-Fi client and calls closeWifi. The
 * onWifiDisabled callback opens the access point, registers WifiAPStateHanlder for its messages
 * and starts the timer. One of two outcomes then finishes the activity: onWifiApEstablished, or
 * onConnectTimeover from timer_handler. processBackEvent removes the timer and both registrations,
 * both on back and in onDestroy.
 */
package com.talletia.share.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.share.constant.ASconstant;
import com.talletia.share.db.ASsharedPre;
import com.talletia.share.handler.ASconnectionTimerHandler;
import com.talletia.share.handler.ASconnectionTimerObserver;
import com.talletia.share.handler.ASwifiConnectionHandler;
import com.talletia.share.handler.ASwifiConnectionObserver;
import com.talletia.share.log.ASlog;
import com.talletia.share.platform.ASap;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

import java.util.List;

public class CreateGroupActivity extends BaseActivity implements ASwifiConnectionObserver,ASconnectionTimerObserver{

    private static final String  TAG = "CreateGroupActivity";
    /**
     * Built with this activity as its observer. It is registered with the shared client in init
     * and unregistered in processBackEvent.
     */
    private ASwifiConnectionHandler wifi_connection_handler;
    private Animation               connecting_animation;
    private ImageView               progress_image_view;
    private ImageView               avatar_image_view;
    private TextView                create_group_tip_text_view;
    /**
     * Started in onWifiDisabled and removed on success or exit. When it expires, it calls
     * onConnectTimeover.
     */
    private ASconnectionTimerHandler timer_handler;
    /**
     * Receives access-point messages after registerAPHandle in onWifiDisabled.
     */
    private WifiAPStateHanlder      wifi_ap_handler;
    @Override
    public void initClass() {
        setClass(CreateGroupActivity.class);
    }
    
    /**
     * The handlers are built in the constructor, so they already exist when onCreate registers
     * them. A Handler built with no arguments binds to the looper of the thread that constructs
     * it.
     */
    public CreateGroupActivity() {
        super();
        wifi_connection_handler = new ASwifiConnectionHandler(this);
        timer_handler           = new ASconnectionTimerHandler(this);
        wifi_ap_handler         = new WifiAPStateHanlder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ASresourceUtil.getLayoutId(this,
                "zas_create_group_activity"));
        init();
    }

    @Override
    protected void onDestroy() {
        // Also runs when the activity finishes after success or timeout, so the timer and
        // registrations do not outlive it.
        processBackEvent();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        ASlog.i(TAG, "onBackPressed enter");
        // Back also closes the access point and reopens Wi-Fi. This undoes closeWifi from init and
        // openAP from onWifiDisabled. The success path leaves the access point open.
        processBackEvent();
        ASapplication.getASWifiDevClient().closeAP();
        ASapplication.getASWifiDevClient().openWifi();
        super.onBackPressed();
    }

    private void processBackEvent() {
        timer_handler.removeConnectionTimeover();
        ASapplication.getASWifiDevClient().
        unRegisterWifiConnectionHandle(wifi_connection_handler);
        ASapplication.getASWifiDevClient().unRegisterAPHandle();
    }
    
    private void init() {
        initViews();   
        ASapplication.getASWifiDevClient().
        registerWifiConnectionHandle(wifi_connection_handler);
        // The access point is opened only in onWifiDisabled, after Wi-Fi is reported off, not
        // here.
        ASapplication.getASWifiDevClient().closeWifi();
    }
    
    private void initViews() {
        connecting_animation = AnimationUtils.loadAnimation(this, 
                ASresourceUtil.getAnimId(this, 
                        "zas_anim_choose_role_connecting_progress"));
        int progress_id = ASresourceUtil.getId(this,"zas_create_group_progress");
        progress_image_view = (ImageView)findViewById(progress_id);
        progress_image_view.startAnimation(connecting_animation);
        
        int avatar_image_view_id = ASresourceUtil.getId(this, "zas_create_group_avatar");
        avatar_image_view = (ImageView)findViewById(avatar_image_view_id);
        // The stored avatar id indexes mUserIcon directly.
        avatar_image_view.setImageResource(ASconstant.mUserIcon[ASsharedPre.getImageID()]);
        
        int create_group_tip_id = ASresourceUtil.getId(this, "zas_create_group_tip");
        create_group_tip_text_view = (TextView)findViewById(create_group_tip_id);
        int tip_string_id = ASresourceUtil.getStringId(this, "zas_group_create_mine");
        String tip = getString(tip_string_id) + "...";
        create_group_tip_text_view.setText(tip);
    }
    
    @Override
    public void onWifiScanResult(List<ASap> wifi_list) {
        
    }

    @Override
    public void onWifiConnectSuccess() {
        
    }

    @Override
    public void onWifiDisconnected() {
        
    }

    @Override
    public void onWifiFindNewAps(List<ASap> wifi_list) {
        
    }

    @Override
    public void onWifiEnabled() {
        
    }

    @Override
    public void onWifiDisabled() {
        // Steps: open the access point, listen for its messages, then start the timer that bounds
        // the wait.
        ASapplication.getASWifiDevClient().openAP(2);
        ASapplication.getASWifiDevClient().registerAPHandle(wifi_ap_handler);
        timer_handler.startConnectionTimeover();
    }
    
    private class WifiAPStateHanlder extends Handler {
        
        @Override
        public void handleMessage(Message msg) {
            // Every message other than MSG_WIFI_AP_ESTABLISHED is ignored.
            switch (msg.what) {
            case ASconstant.MSG_WIFI_AP_ESTABLISHED:
                ASlog.i(TAG, "wifi ap established!");
                onWifiApEstablished();
                break;
            default:
                break;
            }
        }
    }
    
    private void onWifiApEstablished() {
        // The timer is removed first so that onConnectTimeover cannot follow and finish the
        // activity again with 102.
        timer_handler.removeConnectionTimeover();
        ASapplication.getASserviceAgent().
        setMemberMode(21);
        ASapplication.getASserviceAgent().setWifiNetworkEstablished(true);
        ASapplication.getASserviceAgent().setMobileDataSwitch();
        // 100 marks success for the caller, and 102 in onConnectTimeover marks timeout.
        setResult(100);
        finish();
    }

    @Override
    public void onConnectTimeover() {
        setResult(102);
        finish();
    }

    @Override
    public void onSpeakTimeover() {
        
    }
}
