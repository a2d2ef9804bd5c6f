package com.talletia.share.pairing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talletia.share.ui.GroupFriendsLayout;
import com.talletia.share.util.ASresourceUtil;

/**
 * Hosts the group bar as the share, chat and game screens do: it includes the bar, keeps it
 * registered while alive, shows it on resume, and leaves the group when the exit screen confirms,
 * as ShareActivity.onActivityResult does.
 */
public class GroupBarHost extends Activity {

	GroupFriendsLayout bar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ASresourceUtil.getLayoutId(this, "zas_home_top_friends"));
		bar = new GroupFriendsLayout(this);
		bar.init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		bar.show();
	}

	@Override
	protected void onDestroy() {
		bar.unInit();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (288576887 == requestCode && 100 == resultCode) {
			bar.onQuitGroup();
			finish();
		}
	}
}
