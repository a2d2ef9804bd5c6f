/*
 * Shows an invite screen of six clickable rows and sends each tap to one way of sharing the app.
 * init() looks up each row's resource id by name, keeps the ids in fields and gives each row an
 * InviteFriendsListener. A tap passes the view id to processShareButtonClicked, which either opens
 * one of four invite screens with an animated transition or runs one of two direct share paths.
 * Both direct paths first check that package com.tencent.mm is installed and otherwise show the
 * uninstall tip toast. The timeline path copies a bundled image asset to storage before sending it
 * as a stream.
 */
package com.talletia.share.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talletia.share.log.ASlog;
import com.talletia.share.platform.ASlocalInfo;
import com.talletia.share.util.ASapkUtils;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InviteActivity extends BaseActivityExt {
	private static final String TAG = "InviteActivity";

	/**
	 * Resource ids looked up by name in init(); processShareButtonClicked compares a clicked
	 * view's id against them, so they must be set before any click can arrive.
	 */
	private int invite_zero_id;
	private int invite_bluetooth_id;
	private int invite_qrcode_id;
	private int invite_weixin_id;
	private int invite_pengyouquan_id;
	private int invite_iphone_id;
	
	/**
	 * Set to this activity in onCreate before init() runs, then used as the context for package
	 * checks, strings and toasts.
	 */
	private Context mContext;
    
    @Override
    public void initClass() {
        setClass(InviteActivity.class);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android only accepts window feature requests
        // before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ASresourceUtil.getLayoutId(this, "zas_invite_activity"));
        
        mContext = this;
        init();
    }
    
    public void onClose(View v) {
        finish();
    }

	private void init() {
		invite_zero_id = ASresourceUtil.getId(this, "zas_invite_zero");
		// The cast assumes each named id resolves to a LinearLayout in zas_invite_activity; a view
		// that isn't found stays null and makes the later setOnClickListener call throw.
		LinearLayout invite_zero_layout = (LinearLayout)findViewById(invite_zero_id);
		
		invite_bluetooth_id = ASresourceUtil.getId(this, "zas_invite_bluetooth");
		LinearLayout invite_bluetooth_layout = (LinearLayout)findViewById(invite_bluetooth_id);

		invite_qrcode_id = ASresourceUtil.getId(this, "zas_invite_qrcode");
		LinearLayout invite_qrcode_layout = (LinearLayout)findViewById(invite_qrcode_id);

		invite_weixin_id = ASresourceUtil.getId(this, "zas_invite_weixin");
		LinearLayout invite_weixin_layout = (LinearLayout)findViewById(invite_weixin_id);

		invite_pengyouquan_id = ASresourceUtil.getId(this, "zas_invite_pengyouquan");
		LinearLayout invite_pengyouquan_layout = (LinearLayout)findViewById(invite_pengyouquan_id);

		invite_iphone_id = ASresourceUtil.getId(this, "zas_invite_iphone");
		LinearLayout invite_iphone_layout = (LinearLayout)findViewById(invite_iphone_id);
		
		// Each row gets its own listener instance, and every one of them forwards the view id to
		// processShareButtonClicked.
		invite_zero_layout.setOnClickListener(new InviteFriendsListener());
		invite_bluetooth_layout.setOnClickListener(new InviteFriendsListener());
		invite_qrcode_layout.setOnClickListener(new InviteFriendsListener());
		invite_weixin_layout.setOnClickListener(new InviteFriendsListener());
		invite_pengyouquan_layout.setOnClickListener(new InviteFriendsListener());
		invite_iphone_layout.setOnClickListener(new InviteFriendsListener());
	}
	
	private void processShareButtonClicked(int view_id) {
	    // Stays null for the two direct share ids and for an unknown id, so only the four screen
	    // ids reach startActivityWithAnim.
	    Class<?> activity_class = null;
	    
        if (view_id == invite_zero_id) {
            activity_class = InviteZeroActivity.class;
        } else if (view_id == invite_bluetooth_id) {
        	activity_class = InviteBluetoothActivity.class;
        } else if (view_id == invite_qrcode_id) {
        	activity_class = InviteQrcodeActivity.class;
        } else if (view_id == invite_weixin_id) {
        	onClickWeixin();
        } else if (view_id == invite_pengyouquan_id) {
        	onClickPengyouquan();
        } else if (view_id == invite_iphone_id) {
        	activity_class = InviteIphoneActivity.class;
        }
        
        if (null != activity_class) {
            ASapplication.startActivityWithAnim(this, activity_class);
        }
	}
	
	private void onClickWeixin() {
		// Targets the package's share screen directly by ComponentName instead of going through a
		// chooser.
		if(ASapkUtils.isApkInstall(mContext, "com.tencent.mm")) {
			ComponentName componetName = new ComponentName(
                "com.tencent.mm",
                "com.tencent.mm.ui.tools.ShareImgUI"); 
			
			try {
				Intent intent = new Intent(); 
			  	intent.setAction(Intent.ACTION_SEND); 
			   	intent.setType("text/*"); 
			   	// The text sent is the localized tip with the fixed link string appended directly,
			   	// with no separator added between them.
			   	String tip = getString(ASresourceUtil.getStringId(this, "zas_invite_friend_weixin_tip_content"));
			   	String url = "link: http://share.example/";
			   	tip += url;
			   	intent.putExtra(Intent.EXTRA_TEXT, tip);
			   	intent.setComponent(componetName); 
			   	// A launch failure is logged and shows the uninstall tip.
			   	startActivity(intent); 
			}catch(Exception e) {
				ASlog.e(TAG, "share failed: " + e.toString());
				NewToast.makeText(mContext,Toast.LENGTH_SHORT, mContext.getString(ASresourceUtil.getStringId(mContext, "zas_invite_friend_weixin_uninstall_tip")), Toast.LENGTH_SHORT).show();
			}
			
		} else {
			// Same tip as the launch-failure path, so the user sees one message whether the
			// package is missing or its share screen can't be started.
			Toast toast = (NewToast.makeText(mContext,Toast.LENGTH_SHORT, mContext.getString(ASresourceUtil.getStringId(mContext, "zas_invite_friend_weixin_uninstall_tip")), Toast.LENGTH_SHORT));
			toast.show();
		}
	}
	
	private void onClickPengyouquan() {
		if(ASapkUtils.isApkInstall(mContext, "com.tencent.mm")) {
			// The storage path and "share.png" are joined with no separator, so the file lands
			// inside the folder only if getStoragePath ends with one.
			String qrPath = ASlocalInfo.getStoragePath() +  "share.png";
			// Becomes true only after the copy loop and both closes finish without an exception;
			// the share is skipped while it is false.
			boolean copied = false;
			InputStream fosfrom = null;
			OutputStream fosto = null;
			try {
				fosfrom = ASapplication.getAppContext().getAssets().open("zas_qr_code.png");
				
				File des = new File(qrPath);
				if (!des.exists()) {
					des.createNewFile();
				}  
				// FileOutputStream truncates an existing file, so a share.png left by an earlier
				// share is overwritten.
				fosto = new FileOutputStream(qrPath);
				byte bt[] = new byte[1024];
				int c;
				// Copies in 1024-byte chunks; read returns -1 at end of stream, which ends the
				// loop.
				while ((c = fosfrom.read(bt)) > 0) {
					fosto.write(bt, 0, c);
				}
				// Closing inside the try means an IOException from closing the output counts as a
				// failed copy and leaves copied false.
				fosfrom.close();
				fosto.close();
				copied = true;
				
			} catch (FileNotFoundException e) {
				ASlog.e(TAG, "[FileNotFoundException] exception: "+e.toString());
				e.printStackTrace();
			} catch (IOException e) {
				ASlog.e(TAG, "[IOException] exception: "+e.toString());
				e.printStackTrace();
			} finally {
				// Runs on every path, including when opening the asset or the file throws before
				// both streams exist, in which case the null stream is skipped.
				closeQuietly(fosfrom);
				closeQuietly(fosto);
			}
			if (!copied) {
				return;
			}
				
			// A failed copy is logged, and no share is sent.
			ComponentName componetName = new ComponentName(
	        		"com.tencent.mm",
                "com.tencent.mm.ui.tools.ShareToTimeLineUI"); 
			
			try {
				Intent intent = new Intent(); 
			  	intent.setAction(Intent.ACTION_SEND); 
			   	intent.setType("image/*"); 
			   	// The copied image goes as a file Uri in EXTRA_STREAM rather than as text.
			   	intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(qrPath)));
			   
			   	intent.setComponent(componetName); 
			   	startActivity(intent); 
			}catch(Exception e) {
				ASlog.e(TAG, "share to timeline failed: " + e.toString());
				NewToast.makeText(mContext,Toast.LENGTH_SHORT, mContext.getString(ASresourceUtil.getStringId(mContext, "zas_invite_friend_weixin_uninstall_tip")), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast toast= (NewToast.makeText(mContext,Toast.LENGTH_SHORT, mContext.getString(ASresourceUtil.getStringId(mContext, "zas_invite_friend_weixin_uninstall_tip")), Toast.LENGTH_SHORT));
			toast.show();
		}
		
	}
	
	/**
	 * Closes c when it is non-null and swallows IOException, so cleanup in finally can't replace
	 * the outcome already reached in the try.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Passes on only the clicked view's id; the outer activity decides what that id means.
	 */
	private class InviteFriendsListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			final int view_id = v.getId();
			processShareButtonClicked(view_id);
		}
	}
}
