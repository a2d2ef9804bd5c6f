/*
 * Shows the about screen without a title bar, filling the version label with the localized prefix
 * string followed directly by ASlocalInfo.getAppVersion(), and sets the same indicator colour
 * value the other settings screens use.
 */
package com.talletia.share.activity;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.talletia.share.platform.ASlocalInfo;
import com.talletia.share.util.ASresourceUtil;

/**
 * 
 *  setting about activity
 * 
 */
public class SettingAboutActivity extends BaseActivity {

	@Override
	public void initClass() {
		setClass(SettingAboutActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ASresourceUtil.getLayoutId(this,
				"zas_setting_about_activity"));
		TextView tv = (TextView) findViewById(ASresourceUtil.getId(this,
				"zas_setting_about_app_version"));
		String v = getString(ASresourceUtil.getStringId(this,
				"zas_app_version_info"));
		tv.setText(v + ASlocalInfo.getAppVersion());
		setIndicatorColor(-9258172);

	}
}
