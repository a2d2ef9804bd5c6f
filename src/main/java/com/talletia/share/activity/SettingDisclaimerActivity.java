/*
 * Shows the static disclaimer layout without a title bar and sets the same indicator colour as the
 * other settings screens; it keeps no state.
 */
package com.talletia.share.activity;

import android.os.Bundle;
import android.view.Window;

import com.talletia.share.util.ASresourceUtil;

public class SettingDisclaimerActivity extends BaseActivity {

	@Override
	public void initClass() {
		setClass(SettingDisclaimerActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ASresourceUtil.getLayoutId(this,
				"zas_setting_disclaimer_activity"));
		setIndicatorColor(-9258172);
	}
}
