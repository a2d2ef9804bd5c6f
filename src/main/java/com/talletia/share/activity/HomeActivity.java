package com.talletia.share.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.talletia.share.db.ASsharedPre;
import com.talletia.share.log.ASlog;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

/**
 * Main hub after the user is set up. Starts the sharing engine once per process, shows the first-use
 * explanation until the user asks not to be reminded, and opens every feature screen.
 */
public class HomeActivity extends BaseActivity {

	private static final String TAG = "HomeActivity";

	private static final int REQUEST_FIRST_EXPLAIN = 1;

	private static boolean engineStarted = false;

	public void initClass() {
		setClass(HomeActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ASresourceUtil.getLayoutId(this, "zas_home_activity"));

		if (!engineStarted) {
			ASapplication.init();
			ASapplication.getASserviceAgent().initService();
			ASapplication.startCheckBackupAppCapabilityThread();
			engineStarted = true;
		}

		openOnClick("zas_home_transfer_file", ChooseRoleActivity.class);
		openOnClick("zas_home_change_phone", ChangePhoneActivity.class);
		openOnClick("zas_home_group_chat", ChatGuideActivity.class);
		openOnClick("zas_home_versus_game", GameGuideActivity.class);
		openOnClick("zas_home_history", HistoryActivity.class);
		openOnClick("zas_home_invite_friends", InviteActivity.class);
		openOnClick("zas_home_setting", SettingActivity.class);

		if (!ASsharedPre.getNeverRemind()) {
			startActivityForResult(new Intent(this, FirstExplainActivity.class), REQUEST_FIRST_EXPLAIN);
		}
		setIndicatorColor(0xFF72BB44);
	}

	private void openOnClick(String id, final Class<?> screen) {
		findViewById(ASresourceUtil.getId(this, id)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HomeActivity.this, screen));
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelling the explanation (result 0) leaves the app.
		if (requestCode == REQUEST_FIRST_EXPLAIN && resultCode == 0) {
			ASlog.i(TAG, "first explain cancelled, leaving");
			finish();
		}
	}

	@Override
	protected void onStop() {
		// Leaving the hub leaves the app, so BaseActivity posts no "running in the background" notice.
		if (isFinishing()) {
			setHomeExit();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (isFinishing() && engineStarted) {
			ASapplication.unInit();
			engineStarted = false;
		}
		super.onDestroy();
	}
}
