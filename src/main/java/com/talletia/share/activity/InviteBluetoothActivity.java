/*
 * Sends this app's own installed package file over Bluetooth once the user confirms. onDone first
 * probes which of three known Bluetooth sending activities resolves on the device.
 * sendSelectedFiles then builds an ACTION_SEND intent for the package file and, if a known
 * activity was found, targets it directly; the screen then closes. With no match the intent has no
 * component and the system picks a handler.
 */
package com.talletia.share.activity;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.talletia.share.log.ASlog;
import com.talletia.share.util.ASresourceUtil;

import java.io.File;

public class InviteBluetoothActivity extends BaseActivity {
	private static final String TAG = "InviteBluetoothActivity";
	
	/**
	 * Codes returned by getBlueToothPlatformType; sendSelectedFiles sets an explicit component
	 * only for the three non-zero codes.
	 */
	private final int BLUETOOTH_PLATFORM_OTHER = 0;
	private final int BLUETOOTH_PLATFORM_GOOGLE = 1;
	private final int BLUETOOTH_PLATFORM_BROADCOM = 2;
	private final int BLUETOOTH_PLATFORM_MTK = 3;

	/**
	 * Written in onDone just before sendSelectedFiles reads it; before that it holds 0, the OTHER
	 * code.
	 */
	private int blueToothPlatformType;
	
	@Override
	public void initClass() {
		setClass(InviteBluetoothActivity.class);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ASresourceUtil.getLayoutId(this, "zas_invite_bluetooth_activity"));
    }

    public void onClose(View v) {
        finish();
    }
	
	public void onDone(View v) {
		// The probe must run before sending, because sendSelectedFiles reads
		// blueToothPlatformType. The screen finishes even when no sender was found, since that
		// exception is caught inside sendSelectedFiles.
		blueToothPlatformType = getBlueToothPlatformType();
		sendSelectedFiles();
		finish();
	}
	
    /**
     * send selected files by blue tooth
     */
    private void sendSelectedFiles() {
		Intent mIntent = new Intent();
		// publicSourceDir is the path of this app's installed package file, so the app sends
		// itself.
		String   targetFileName  = getfasttransAPKpath();
		File targetFile = new File(targetFileName);
		ASlog.i(TAG, "sendSelectedFiles targetFileName="+targetFileName+";targetFile="+targetFile);

    	mIntent.setType("*/*");
    	mIntent.setAction(Intent.ACTION_SEND);
    	mIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(targetFile));
    	mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);    
    	//send by blue-tooth

    	if(BLUETOOTH_PLATFORM_GOOGLE == blueToothPlatformType) {

    		ComponentName cn = new ComponentName("com.android.bluetooth","com.android.bluetooth.opp.BluetoothOppLauncherActivity");

			mIntent.setComponent(cn);
    	}else if(BLUETOOTH_PLATFORM_BROADCOM == blueToothPlatformType){
    		ComponentName cn = new ComponentName("com.android.bluetooth","com.broadcom.bt.app.opp.OppLauncherActivity");
    		mIntent.setComponent(cn);
    	}else if(BLUETOOTH_PLATFORM_MTK == blueToothPlatformType){
    		ComponentName cn = new ComponentName("com.mediatek.bluetooth","com.mediatek.bluetooth.BluetoothShareGatewayActivity");
    		mIntent.setComponent(cn);
		}
        // Only ActivityNotFoundException is caught here; other launch errors propagate to onDone.
        try {
			this.startActivity(mIntent);
		} catch (ActivityNotFoundException e) {
			ASlog.e(TAG, "sendSelectedFiles -- activity not found exception");
		}
    }
	
	private int getBlueToothPlatformType(){
		
		// The checks run in a fixed order and each match overwrites result, so the last matching
		// candidate wins; for example, if the first and third resolve, the result is 3 (MTK).
		int result = 0;
		 	String packageName = "com.android.bluetooth";
		 	String className = "com.android.bluetooth.opp.BluetoothOppLauncherActivity";
		 	boolean test_result = testActivityName(packageName,className);
        	if(test_result){
        		result = BLUETOOTH_PLATFORM_GOOGLE;
        	}
         	packageName = "com.android.bluetooth";
		 	className = "com.broadcom.bt.app.opp.OppLauncherActivity";
		 	test_result = testActivityName(packageName,className);
        	if(test_result){
        		result = BLUETOOTH_PLATFORM_BROADCOM;
        	}
        	
        	packageName = "com.mediatek.bluetooth";
		 	className = "com.mediatek.bluetooth.BluetoothShareGatewayActivity";
		 	test_result = testActivityName(packageName,className);
        	if(test_result){
        		result = BLUETOOTH_PLATFORM_MTK;
        	}
        	ASlog.i(TAG, "getBlueToothPlatformType result="+result);
        	return result;
	}

	/**
	 * Returns true when the package manager resolves an explicit intent for this package and
	 * class, and false when resolveActivity returns null.
	 */
	private boolean testActivityName(String packageName, String className) {
		boolean result = true;
		Intent intent = new Intent();   
		intent.setClassName(packageName,className);    
		if(getPackageManager().resolveActivity(intent, 0) == null) {  
			result = false;
		}   
		return result;
	}
	
	private String getfasttransAPKpath() {
		ApplicationInfo aInfo = getApplicationInfo();
		String path = aInfo.publicSourceDir;
		
		ASlog.i(TAG, "getfasttransAPK: path APK PATH IS = " + path);
		return path;
	}
}
