/*
 * Turns the device into a hotspot and serves the app for download to nearby phones. onCreate
 * registers for Wi-Fi connection events, closes any existing hotspot, starts the NF share server
 * and then turns Wi-Fi off; onWifiDisabled answers by opening the hotspot and registering the AP
 * handler. When the hotspot is reported up, a worker thread waits up to about five seconds for a
 * local address and then posts to the handler. The handler's updateInfo shows the network name and
 * URL, builds the SMS text and draws a QR code. onDestroy undoes the registrations, closes the
 * hotspot and stops the server.
 */
package com.talletia.share.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.talletia.share.constant.ASconstant;
import com.talletia.share.db.ASsharedPre;
import com.talletia.share.handler.ASwifiConnectionHandler;
import com.talletia.share.handler.ASwifiConnectionObserver;
import com.talletia.share.log.ASlog;
import com.talletia.share.platform.ASap;
import com.talletia.share.platform.ASlocalInfo;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASnfShareServer;
import com.talletia.share.util.ASqrcodeUtils;
import com.talletia.share.util.ASresourceUtil;

import java.util.List;

public class InviteZeroActivity extends BaseActivity implements ASwifiConnectionObserver{
	private static final String TAG = "InviteZeroActivity";
	
	/**
	 * Posted by CheckWifiApIPThread to wifi_ap_handler, which answers it with updateInfo.
	 */
	private static final int MSG_WIFI_AP_IP_GOT = 2241297;
	
    /**
     * Registered in init and removed in unInit during onDestroy, with this activity as the
     * observer of its events.
     */
    private ASwifiConnectionHandler wifi_connection_handler = new ASwifiConnectionHandler(this);
    /**
     * A no-argument Handler binds to the looper of the thread that builds this activity, which is
     * the main thread, so updateInfo runs on the UI thread even though the message comes from a
     * worker thread.
     */
    private ASwifiAPHandler wifi_ap_handler = new ASwifiAPHandler();
    
    private ImageView zas_invite_zero_qr_code;
    private TextView zas_invite_zero_wlan_name;
    private TextView zas_invite_zero_url;

    /**
     * haveUpdateUrl, apkDownloadUrl and smsContent are filled by updateInfo; onSendSMS does
     * nothing until then.
     */
    private boolean haveUpdateUrl = false;
    private String apkDownloadUrl = "";
    private StringBuffer smsContent = new StringBuffer();
    private String smsDownloadTip1 = "";
	private String smsDownloadTip2 = "";
	private String wlanInfo = "";
	
	@Override
	public void initClass() {
		setClass(InviteZeroActivity.class);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ASresourceUtil.getLayoutId(this, "zas_invite_zero_activity"));

        init();
        ASapplication.getASWifiDevClient().closeAP();
        startNFShareServer();
        
        zas_invite_zero_wlan_name = (TextView)findViewById(ASresourceUtil.getId(this, "zas_invite_zero_wlan_name"));
        zas_invite_zero_url = (TextView)findViewById(ASresourceUtil.getId(this, "zas_invite_zero_url"));
        zas_invite_zero_qr_code = (ImageView)findViewById(ASresourceUtil.getId(this, "zas_invite_zero_qr_code"));

        // init already registered the connection handler, so the disabled event from this call can
        // reach onWifiDisabled, which opens the hotspot.
        ASapplication.getASWifiDevClient().closeWifi();
        
        setIndicatorColor(0xFF72BB44);
        
        // Put into the first SMS tip; it is read only later, when updateInfo runs after the
        // hotspot is up.
        wlanInfo = "aliveshare_"+ASsharedPre.getNickname();
    }
    
    @Override
    protected void onDestroy() {
        ASlog.i(TAG, "onDestroy");
        unInit();
        ASapplication.getASWifiDevClient().closeAP();
        ASapplication.getASWifiDevClient().unRegisterAPHandle();
        ASnfShareServer.stopNFShareServer();
        haveUpdateUrl = false;
        super.onDestroy();
    }
    
    private void init() {
        ASapplication.getASserviceAgent().setWifiNetworkEstablished(false);
        ASapplication.getASWifiDevClient().registerWifiConnectionHandle(wifi_connection_handler);
    }
    
    private void unInit() {
        ASapplication.getASWifiDevClient().unRegisterWifiConnectionHandle(wifi_connection_handler);
    }

    public void onSendSMS(View v){
    	// Sends nothing until updateInfo has set a non-empty download URL; a failed launch, such
    	// as no app handling the intent, is only logged.
    	if(haveUpdateUrl) {
    		if(!"".equals(apkDownloadUrl)){
    			ASlog.i(TAG, "apkDownloadUrl=="+apkDownloadUrl);
    			try {
    				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
    				sendIntent.putExtra("sms_body", smsContent.toString()); 
    				sendIntent.setType("vnd.android-dir/mms-sms");
    				startActivity(sendIntent);
    			} catch (Exception e) {
    				ASlog.e(TAG, e.toString());
    			} 
    		}
    	}
    }

    @Override
    public void onWifiEnabled() {
    }
	
    @Override
    public void onWifiDisabled() {
        // Opens the hotspot, then registers wifi_ap_handler so that MSG_WIFI_AP_ESTABLISHED
        // reaches onWifiAPEstablished.
        ASapplication.getASWifiDevClient().openAP(5);
        ASapplication.getASWifiDevClient().registerAPHandle(wifi_ap_handler);
    }

    @Override
    public void onWifiConnectSuccess() {
    	
    }

    @Override
    public void onWifiDisconnected() {
    }

    @Override
    public void onWifiScanResult(List<ASap> wifi_list) {
    }
    
    @Override
    public void onWifiFindNewAps(List<ASap> wifi_list) {
    }
    
    @SuppressLint("HandlerLeak")
	private class ASwifiAPHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // ap established...
            case ASconstant.MSG_WIFI_AP_ESTABLISHED:
                ASlog.i(TAG, "ASwifiAPHandler AP established!");
                onWifiAPEstablished();
                break;
                
            case MSG_WIFI_AP_IP_GOT:
                ASlog.i(TAG, "ASwifiAPHandler AP ip got!");
                updateInfo();
                break;

            default:
                break;
            }
            
            super.handleMessage(msg);
        }
    };
    
    private void onWifiAPEstablished() {
        // The address polling runs on a new thread so its sleep loop doesn't block the UI thread.
        new CheckWifiApIPThread().start();
    }
    
    private class CheckWifiApIPThread extends Thread {
        public void run() {
            int try_count = 0;
            // Checks for an address up to six times with one-second sleeps between them, about
            // five seconds at most; for example, an address that appears after 2 s ends the loop
            // on the third check. The message is sent either way, and updateInfo copes with a
            // still-missing address.
            while ((null == getLocalIP()) && (try_count++ < 5)) {
                ASlog.i(TAG, "[run] local ip is null");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            
            wifi_ap_handler.sendEmptyMessage(MSG_WIFI_AP_IP_GOT);
        }
    }
    
    private String getLocalIP() {
        // Prefers the first address on wlan0 and falls back to ap0; returns null only when both
        // lists are empty.
        List<String> ip_list = ASlocalInfo.getLocalIp("wlan0");
        if (ip_list.isEmpty()) {
            ip_list = ASlocalInfo.getLocalIp("ap0");
            if (ip_list.isEmpty()) {
                return null;
            }
        }
        
        ASlog.i(TAG, "ip = " + ip_list.get(0));
        return ip_list.get(0);
    }

    private void updateInfo() {
        ASlog.i(TAG, "updateInfo");
        // Reads the hotspot SSID from the Wi-Fi device client's AP admin so the screen can show
        // it.
        WifiConfiguration ap_config = ASapplication.getASWifiDevClient().mWifiAPAdmin.getWifiApConfiguration();
        String ap_name = ap_config.SSID;
        ASlog.i(TAG, "[updateInfo] current ap = " + ap_name);
        zas_invite_zero_wlan_name.setText(ap_name);
        
        String ip = getLocalIP();
        // Falls back to a fixed address so the URL, SMS text and QR code are still shown when no
        // interface address is found.
        if (null == ip) {
            ip = "192.168.43.1";
        }

        // The displayed URL is the server root, while the QR code in showQrcode points at
        // /share.apk on the same host and port.
        zas_invite_zero_url.setText("http://"+ip+":"+ASconstant.NFSHARE_PORT);
        
        haveUpdateUrl = true;
		apkDownloadUrl = "http://"+ip+":"+ASconstant.NFSHARE_PORT;

		// Tip 1 gets the hotspot label from wlanInfo and tip 2 gets the download URL, each filled
		// into its string resource by String.format.
		smsDownloadTip1 = String.format(this.getString(ASresourceUtil.getStringId(this, "zas_invite_zero_sms_download_tip1")), wlanInfo);
		smsDownloadTip2 = String.format(this.getString(ASresourceUtil.getStringId(this, "zas_invite_zero_sms_download_tip2")), apkDownloadUrl);
		
		// Cleared first because updateInfo can run again on a later AP-established event, and
		// appending alone would repeat the text.
		smsContent.setLength(0);
		smsContent.append(smsDownloadTip1).append(smsDownloadTip2);
		
		ASlog.i(TAG, smsContent.toString());
		
		showQrcode(ip);
    }
    
    private void startNFShareServer() {
        ASlog.i(TAG, "startNFShareServer --> ASnfShareServer.startNFShareServer()");
        ASnfShareServer.startNFShareServer();
    }
    
    private void showQrcode(String zas_invite_zero_url2) {
        if (null != zas_invite_zero_url2) {
            String apk_download_url = "http://"+zas_invite_zero_url2+":"+ASconstant.NFSHARE_PORT+"/share.apk";
            try {
                Bitmap bitmap = ASqrcodeUtils.Create2DCode(apk_download_url, 200, 200);
                if (null != zas_invite_zero_qr_code) {
                    zas_invite_zero_qr_code.setImageBitmap(bitmap);
                }
            } catch (WriterException e) {
                e.printStackTrace();
                ASlog.e(TAG, "WriterException --> "+e);
            }
        }
    }
}
