/*
 * Guide screen shown before a chat exists: it plays a wave animation and offers two actions,
 * opening the group chooser or opening the invite screen. It registers for network-established
 * events when the service agent is available, and as soon as a network forms it opens ChatActivity
 * and closes itself. The same null check guards registration in init and unregistration in
 * onDestroy.
 */
package com.talletia.share.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talletia.share.handler.ASnetworkEstablishedHandler;
import com.talletia.share.handler.ASnetworkEstablishedObserver;
import com.talletia.share.log.ASlog;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

public class ChatGuideActivity extends BaseActivity implements
		ASnetworkEstablishedObserver {

	private static final String TAG = "ChatGuideActivity";
	private ASnetworkEstablishedHandler network_handler;
	private RelativeLayout zas_chat_guide_top_connect;
	private CheckBox zas_chat_guide_open_invite;

	@Override
	public void initClass() {
		setClass(ChatGuideActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ASresourceUtil.getLayoutId(this,
				"zas_chat_guide_activity"));
		ImageView zas_home_wave = (ImageView) findViewById(ASresourceUtil
				.getId(this, "zas_home_wave"));
		// The cast requires the layout to give this ImageView an animation drawable; start is
		// called only after it has been set.
		AnimationDrawable zas_home_wave_drawable = (AnimationDrawable) zas_home_wave
				.getDrawable();
		zas_home_wave_drawable.start();
		init();
		// 设置title颜色
		setIndicatorColor(0xFF72BB44);
	}
	
	@Override
    protected void onDestroy() {
        // Matches the guarded registration in init, so the call is skipped when no agent exists,
        // just as registration was.
        if (ASapplication.getASserviceAgent() != null) {
            ASapplication.getASserviceAgent().unRegisterNetworkEstablishedHandler(network_handler);          
        }
        super.onDestroy();
    }

	private void init() {
        zas_chat_guide_top_connect = (RelativeLayout)findViewById(ASresourceUtil.getId(this,
                "zas_chat_guide_top_connect"));
        zas_chat_guide_open_invite = (CheckBox)findViewById(ASresourceUtil.getId(this,
                "zas_chat_guide_open_invite"));
        ChatGuideOnClickListener myOnClickListener = new ChatGuideOnClickListener(this);
        zas_chat_guide_top_connect.setOnClickListener(myOnClickListener);
        zas_chat_guide_open_invite.setOnClickListener(myOnClickListener);
        // The handler is created even without an agent; only the registration is skipped.
        network_handler = new ASnetworkEstablishedHandler(
                this);
        if (ASapplication.getASserviceAgent() != null) {
            ASapplication.getASserviceAgent().registerNetworkEstablishedHandler(network_handler);
        }
   
	}
	
	//点击创建或节入群的监听函数
	private class ChatGuideOnClickListener implements View.OnClickListener {

        private Activity activity = null;

        public ChatGuideOnClickListener(Activity act) {
            activity = act;
        }

        @Override
        public void onClick(View view) {
            ASlog.i(TAG, "*** ChatGuideOnClickListener --> onClick ***");
            int view_id = view.getId();
            
            if (ASresourceUtil.getId(activity, "zas_chat_guide_top_connect") == view_id) {
               Intent intent = null;
               intent = new Intent(activity, ChooseGroupActivity.class);
               activity.startActivity(intent);
            }else if (ASresourceUtil.getId(activity,
                    "zas_chat_guide_open_invite") == view_id) {
                ASapplication.startActivityWithAnim(activity, InviteActivity.class);
             } 
        }
    }
	
	@Override
	public void onNetworkEstablished() {
	    Intent intent = new Intent(this, ChatActivity.class);
	    startActivity(intent);
	    finish();
	}

	@Override
	public void onNetworkQuit() {

	}

}
