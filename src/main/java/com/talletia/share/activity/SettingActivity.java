/*
 * Shows the settings screen: the user's name and avatar, the save path, a new-version marker, and
 * sound and receive switches, each backed by ASsharedPre. init binds the views, fills them and
 * attaches listeners that write each toggle straight back to preferences. onResume refreshes the
 * name, avatar, path and marker, so changes made in screens opened from here show on return. The
 * public View-taking handlers open the about, save-path, disclaimer, user-info and version-update
 * screens or start feedback; editing is refused while in certain member modes and updating is
 * refused without a network.
 */
package com.talletia.share.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.feedback.sdk.FeedbackManager;
import com.talletia.share.constant.ASconstant;
import com.talletia.share.db.ASsharedPre;
import com.talletia.share.log.ASlog;
import com.talletia.share.platform.ASlocalInfo;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASnetwork;
import com.talletia.share.util.ASresourceUtil;

public class SettingActivity extends BaseActivity {
	private static final String TAG = "SettingActivity";
	private boolean audio_mode;
	private boolean recieve_mode;
	private boolean fangchengwang_mode;
	private String nickName;
	private int imageID;

	private ImageView zas_setting_user_avatar;
	private TextView zas_setting_user_name;
	private CheckBox zas_setting_sound_switch;
	private CheckBox zas_setting_receive_switch;
	private TextView zas_setting_save_path;
	private ImageView zas_setting_new_version;

	private FeedbackManager feedbackManager = null;

	@Override
	public void initClass() {
		setClass(SettingActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ASresourceUtil.getLayoutId(this,
				"zas_setting_activity"));
		init();
		setIndicatorColor(-9258172);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	/**
	 * 初始化
	 */
	private void init() {
		zas_setting_user_avatar = (ImageView) findViewById(ASresourceUtil.getId(this,
				"zas_setting_user_avatar"));
		zas_setting_user_name = (TextView) findViewById(ASresourceUtil.getId(this,
				"zas_setting_user_name"));
		zas_setting_sound_switch = (CheckBox) findViewById(ASresourceUtil.getId(this,
				"zas_setting_sound_switch"));
		zas_setting_receive_switch = (CheckBox) findViewById(ASresourceUtil.getId(this,
				"zas_setting_receive_switch"));
		zas_setting_save_path = (TextView) findViewById(ASresourceUtil.getId(this,
				"zas_setting_save_path"));
		zas_setting_new_version = (ImageView) findViewById(ASresourceUtil.getId(this,
				"zas_setting_new_version"));
		showUserInformation();
		showStoragePath();
		showNewVersionImg(); // 显示最新版本
		// 取出保存在配置文件中的数据，为checkbox初始化
		audio_mode = ASsharedPre.getAudioMode();
		fangchengwang_mode = ASsharedPre.getFangChengWang();
		recieve_mode = ASsharedPre.getRecieveMode();

		zas_setting_sound_switch.setChecked(audio_mode);
		zas_setting_receive_switch.setChecked(recieve_mode);
		// 监听声音开关
		zas_setting_sound_switch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Every toggle is saved at once, so nothing needs saving in onPause.
						ASsharedPre.setAudioMode(isChecked);

					}
				});
		// 监听接收开关
		zas_setting_receive_switch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean result) {
						ASsharedPre.setRecieveMode(result);
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		ASlog.i(TAG, "onResume");
		// onResume also runs right after onCreate, so these views are filled twice on first show;
		// on later resumes this picks up edits made in SettingUserInfoActivity and
		// SettingSavePathActivity.
		showUserInformation();
		showStoragePath();
		showNewVersionImg(); // 显示最新版本

	}

	/**
	 * 显示用户头像与用户名
	 */
	private void showUserInformation() {
		nickName = ASsharedPre.getNickname();
		imageID = ASsharedPre.getImageID();

		zas_setting_user_name.setText(nickName);
		// imageID indexes ASconstant.mUserIcon, the same table JoinGroupActivity uses for group
		// avatars.
		zas_setting_user_avatar.setImageResource(ASconstant.mUserIcon[imageID]);
	}

	/**
	 * 显示存储路径
	 */
	private void showStoragePath() {
		int path = ASsharedPre.getSavePath();
		String save_path = ASlocalInfo.getStoragePath();
		// When no path resolves while save path 0 is stored, the preference is switched to 1 and
		// the path is asked for again; 0 and 1 are SettingSavePathActivity's SD card and phone
		// codes.
		if (save_path == null && path == 0) {
			ASsharedPre.setSavePath(1);
			save_path = ASlocalInfo.getStoragePath();
		}
		zas_setting_save_path
				.setText(String
						.format(getResources()
								.getString(
										ASresourceUtil.getStringId(this,
												"zas_path_phone_disk")),
								save_path));
	}

	/**
	 * 显示新版本提示图片
	 */
	private void showNewVersionImg() {
		if (ASsharedPre.getHaveUpdate()) {// 有新版本
			zas_setting_new_version.setVisibility(View.VISIBLE);
		} else {
			zas_setting_new_version.setVisibility(View.GONE);
		}
	}

	/**
	 * 关于
	 * 
	 * @param view
	 */
	public void onAbout(View view) {
		Intent aboutIntent = new Intent(this, SettingAboutActivity.class);
		startActivity(aboutIntent);
	}

	/**
	 * 设置存储路径
	 * 
	 * @param view
	 */
	public void onSettingSavePath(View view) {
		Intent settingSavePathIntent = new Intent(this,
				SettingSavePathActivity.class);
		startActivity(settingSavePathIntent);
	}

	/**
	 * 免责声明
	 * 
	 * @param view
	 */
	public void onSafe(View view) {
		Intent safeIntent = new Intent(this, SettingDisclaimerActivity.class);
		startActivity(safeIntent);
	}

	/**
	 * 修改用户信息
	 * 
	 * @param view
	 */
	public void onEditUserInfo(View view) {
		boolean has_network = ASapplication.getASserviceAgent()
				.isWifiNetworkEstablished();
		int member_mode = ASapplication.getASserviceAgent().getMemberMode();
		// Because && binds tighter than ||, editing is refused when the network is established
		// with mode 21, or whenever the mode is 11, whatever the network state; mode 22, set by
		// JoinGroupActivity, leaves editing open.
		if (has_network && 21 == member_mode
				|| 11 == member_mode) {
			// 组主或者组员不能修改昵称了
			ASlog.i(TAG, "disable edit");
			// 0 is the value of Toast.LENGTH_SHORT.
			int duration = 0;
			NewToast.makeText(
					this,
					0,
					getResources().getString(
							ASresourceUtil.getStringId(this, "zas_disable_edit")),
					duration).show();
		} else {
			Intent editUserInfoIntent = new Intent(this,
					SettingUserInfoActivity.class);
			startActivity(editUserInfoIntent);
		}
	}

	/**
	 * 点击反馈按钮
	 * 
	 * @param view
	 */
	public void onFeed(View view) {
		// Each click creates a new FeedbackManager and stores it in the field, replacing any
		// earlier one.
		feedbackManager = new FeedbackManager(SettingActivity.this);
		feedbackManager.feedback();
	}

	/**
	 * 点击版本更新按钮
	 * 
	 * @param view
	 */
	public void onVersionUpdate(View view) {
		// Connectivity is checked before the update screen opens; without a network only a short
		// toast is shown.
		if (ASnetwork.isNetworkAvailable(SettingActivity.this)) {
			ASlog.i(TAG, "isNetworkAvailable == true");
			Intent versionUpdateIntent = new Intent(this,
					SettingVersionUpdate.class);
			startActivity(versionUpdateIntent);
		} else {
			String zas_soft_update_netError = getResources().getString(ASresourceUtil.getStringId(
					SettingActivity.this, "zas_soft_update_netError"));
			NewToast.makeText(SettingActivity.this, 0, zas_soft_update_netError,
					0).show();
		}
	}

	public void onClickLogin(View view) {

	}

	public void onClickExchange(View view) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}
}
