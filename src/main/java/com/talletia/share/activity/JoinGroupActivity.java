/*
 * Joins a group's Wi-Fi network and waits until the group sees this user. onCreate reads the
 * target access point from the launching intent, shows its avatar, name and a connecting
 * animation, starts a connection timer and asks the Wi-Fi client to join that SSID. Once Wi-Fi
 * connects, the activity registers for user-state events, opens the service agent to network
 * requests, makes the device monitor speak and starts a speaker timer. onUserOnline records
 * membership and finishes with result 100, while the connection timeout or a back press leaves the
 * SSID and finishes with result 102. onDestroy cancels both timers and unregisters both handlers.
 */
package com.talletia.share.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.share.constant.ASconstant;
import com.talletia.share.handler.ASconnectionTimerHandler;
import com.talletia.share.handler.ASconnectionTimerObserver;
import com.talletia.share.handler.ASuserConnectionHandler;
import com.talletia.share.handler.ASuserConnectionObserver;
import com.talletia.share.handler.ASwifiConnectionHandler;
import com.talletia.share.handler.ASwifiConnectionObserver;
import com.talletia.share.log.ASlog;
import com.talletia.share.platform.ASap;
import com.talletia.share.platform.ASlinkNodeInfo;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

import java.util.List;

public class JoinGroupActivity extends BaseActivity implements
		ASwifiConnectionObserver, ASuserConnectionObserver,
		ASconnectionTimerObserver {
	private static final String TAG = "JoinGroupActivity";

	/**
	 * Each handler is built with this activity as its observer, so Wi-Fi, user-state and timer
	 * events reach the callbacks below; the user handler is only registered after Wi-Fi connects.
	 */
	private ASuserConnectionHandler user_connection_handler = new ASuserConnectionHandler(
			this);
	private ASwifiConnectionHandler wifi_connection_handler = new ASwifiConnectionHandler(
			this);
	private ASconnectionTimerHandler connectionTimerHandler = new ASconnectionTimerHandler(
			this);

	private ImageView progress_image_view = null;
	private ImageView avatar_image_view = null;
	private Animation connecting_animation = null;
	private TextView tip_text_view = null;

	/**
	 * These defaults stay in place when the intent has no "ASAP" extra: avatar index 0 and a null
	 * group name and SSID.
	 */
	private int avatar_index = 0;
	private String group_name = null;
	private String ssid = null;

	@Override
	public void initClass() {
		setClass(JoinGroupActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ASresourceUtil.getLayoutId(this,
				"zas_join_group_activity"));
		init();
	}

	@Override
	protected void onDestroy() {
		// Undoes what init and onWifiConnectSuccess set up; the user handler is unregistered here
		// even if Wi-Fi never connected and it was never registered.
		connectionTimerHandler.removeSpeakerTimeover();
		connectionTimerHandler.removeConnectionTimeover();
		ASapplication.getASserviceAgent().unRegisterUserStateChangeHandler(
				user_connection_handler);
		ASapplication.getASWifiDevClient()
				.unRegisterWifiConnectionHandle(wifi_connection_handler);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Leaves the network being joined and returns 102, the same result the timeout path gives,
		// so the caller sees both exits alike.
		ASapplication.getASWifiDevClient().leaveWifi(ssid);
		setResult(102);
		super.onBackPressed();
	}

	/**
	 * Extras must be read before initViews, which uses group_name and avatar_index; the connection
	 * timer starts before join() so it covers the whole attempt.
	 */
	private void init() {
		initInputExtras();
		initViews();
		connectionTimerHandler.startConnectionTimeover();
		ASapplication.getASWifiDevClient().join(ssid);
		ASapplication.getASWifiDevClient().registerWifiConnectionHandle(
				wifi_connection_handler);
	}

	private void initInputExtras() {
		Intent intent = getIntent();
		if (intent != null) {
			// The access point arrives as a serialized extra under "ASAP"; if it is absent, the
			// field defaults are kept.
			ASap sapInfo = (ASap) intent.getExtras().getSerializable(
					"ASAP");
			if (sapInfo != null) {
				group_name = sapInfo.getNickName();
				ssid = sapInfo.getSsid();
				avatar_index = sapInfo.getHeadIconIndex();
			}
		}
	}

	private void initViews() {
		connecting_animation = AnimationUtils.loadAnimation(this,
				ASresourceUtil.getAnimId(this,
						"zas_anim_choose_role_connecting_progress"));
		int progress_id = ASresourceUtil.getId(this, "zas_join_group_progress");
		progress_image_view = (ImageView) this.findViewById(progress_id);
		progress_image_view.startAnimation(connecting_animation);

		int avatar_image_view_id = ASresourceUtil.getId(this, "zas_join_group_avatar");
		avatar_image_view = (ImageView) this.findViewById(avatar_image_view_id);
		// avatar_index picks an entry of ASconstant.mUserIcon, the same table SettingActivity uses
		// for the user's own avatar.
		avatar_image_view.setImageResource(ASconstant.mUserIcon[avatar_index]);

		int tip_text_view_id = ASresourceUtil.getId(this, "zas_join_group_tip");
		tip_text_view = (TextView) this.findViewById(tip_text_view_id);
		int tip_string_id = ASresourceUtil.getStringId(this, "zas_group_join_someone");
		// The group name fills the tip's format string, and "..." is appended to the formatted
		// result.
		String tip = String.format(getString(tip_string_id), group_name)
				+ "...";
		tip_text_view.setText(tip);
		
	}

	@Override
	public void onWifiConnectSuccess() {
		// The user-state handler is registered only now, so onUserOnline can fire only after a
		// successful Wi-Fi connection.
		ASapplication.getASserviceAgent().registerUserStateChangeHandler(
				user_connection_handler);
		ASapplication.getASserviceAgent().canAcceptNetworkRequest(true);
		ASapplication.getASserviceAgent().getDeviceMonitor().speak();
		connectionTimerHandler.startSpeakerTimeover();
	}

	@Override
	public void onWifiDisconnected() {

	}

	@Override
	public void onWifiFindNewAps(List<ASap> wifi_list) {
	}

	@Override
	public void onWifiScanResult(List<ASap> wifi_list) {

	}

	@Override
	public void onWifiEnabled() {

	}

	@Override
	public void onWifiDisabled() {

	}

	@Override
	public void onUserOnline() {
		ASlog.i(TAG, "[onUserOnline] enter");
		// Mode 22 and the established-network flag are what SettingActivity.onEditUserInfo later
		// reads through getMemberMode and isWifiNetworkEstablished.
		ASapplication.getASserviceAgent().setMemberMode(22);
		ASapplication.getASserviceAgent().setWifiNetworkEstablished(true);
		ASapplication.playConnectSuccessAudio();
		connectionTimerHandler.removeSpeakerTimeover();
		connectionTimerHandler.removeConnectionTimeover();

		// The result is set before the optional update-tip screen is started, so the caller
		// receives 100 whether or not that screen opens.
		setResult(100);
		ASlinkNodeInfo nodeInfo = ASapplication.getASserviceAgent()
				.CheckHighVersionNode();
		// A non-null node supplies the nick name and IP passed as extras to
		// UpdateTipAfterConnectedActivity.
		if (nodeInfo != null) {
			Intent intent = new Intent(this,
					UpdateTipAfterConnectedActivity.class);
			intent.putExtra("nickName", nodeInfo.getNickName());
			intent.putExtra("ip", nodeInfo.getIP());
			startActivity(intent);
		}
		finish();
	}

	@Override
	public void onUserOffline() {

	}

	@Override
	public void onUserInfoChanged() {
	
	}

	@Override
	public void onUserConnectionFail(int state) {

	}

	@Override
	public void onUserKick() {

	}

	@Override
	public void onConnectTimeover() {
		// This is the only place the attempt is abandoned automatically: timers cancelled, SSID
		// left, result 102.
		connectionTimerHandler.removeSpeakerTimeover();
		connectionTimerHandler.removeConnectionTimeover();
		ASapplication.getASWifiDevClient().leaveWifi(ssid);
		setResult(102);
		finish();
	}

	@Override
	public void onSpeakTimeover() {

	}
}
