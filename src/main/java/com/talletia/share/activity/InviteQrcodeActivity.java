/*
 * Shows a static invite screen from the zas_invite_qrcode_activity layout without a title bar and
 * registers its class through initClass; onClose takes a View so it can act as a click handler,
 * and simply finishes.
 */
package com.talletia.share.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.talletia.share.util.ASresourceUtil;

public class InviteQrcodeActivity extends BaseActivity {
	@Override
	public void initClass() {
		setClass(InviteQrcodeActivity.class);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ASresourceUtil.getLayoutId(this, "zas_invite_qrcode_activity"));
    }

    public void onClose(View v) {
        finish();
    }
}
