/*
 * Shows a checking screen with a spinning progress image, starts an update check and reacts to the
 * result codes posted back through mHandler. ASupdateVersion is given this activity and the
 * handler. Code 5 shows a network error toast and closes the screen. Code 6 opens
 * SettingShowVersionInfo with the message's data bundle unless the global cancel flag is set, then
 * closes. Code 7 swaps the checking layout for the result layout and leaves the screen open until
 * onClose.
 */
package com.talletia.share.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talletia.share.log.ASlog;
import com.talletia.share.update.ASupdateVersion;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

/**
 * To perform version update check
 * 
 */
public class SettingVersionUpdate extends BaseActivity {
    private static final String TAG = "SettingVersionUpdate";
    private LinearLayout zas_setting_check_version_update_content;
    private LinearLayout zas_setting_check_version_update_result;
    private ImageView zas_setting_check_version_update_progress;
    private Animation checkUpdateAnimation;
    /**
     * mHandler acts only on these three Message.what values; any other value reaches the default
     * branch and is ignored.
     */
    private final static int NET_ERR_PROMPT = 5;
    private final static int NEW_VERSION_PROMPT = 6;
    private final static int NO_NEW_VERSION_PROMPT = 7;

    @Override
    public void initClass() {
        setClass(SettingVersionUpdate.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The framework requires requestWindowFeature to be called before setContentView,
        // otherwise it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ASresourceUtil.getLayoutId(this, "zas_setting_version_update"));
        zas_setting_check_version_update_content = (LinearLayout) findViewById(ASresourceUtil.getId(this,
                "zas_setting_check_version_update_content"));
        zas_setting_check_version_update_result = (LinearLayout) findViewById(ASresourceUtil.getId(this,
                "zas_setting_check_version_update_result"));
        zas_setting_check_version_update_progress = (ImageView) findViewById(ASresourceUtil.getId(this,
                "zas_setting_check_version_update_progress"));
        checkUpdateAnimation = AnimationUtils
                .loadAnimation(this, ASresourceUtil.getAnimId(this, "zas_check_version_update_progress"));
        zas_setting_check_version_update_progress.setVisibility(View.VISIBLE);
        // The animation is started only when none is already attached, so a running spin is not
        // restarted.
        if (zas_setting_check_version_update_progress.getAnimation() == null) {
            zas_setting_check_version_update_progress.startAnimation(checkUpdateAnimation);
        }
        // The check starts after every view lookup, because the code 7 branch of mHandler changes
        // the content and result layouts.
        checkVersionUpdate();

    }

    @SuppressLint("HandlerLeak")
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case NET_ERR_PROMPT:
                showToast();
                ASlog.i(TAG, "NET_ERR_PROMPT");
                SettingVersionUpdate.this.finish();
                break;

            case NEW_VERSION_PROMPT:
                // When update_version_cancel_flag is true the info screen is skipped, but the
                // activity still finishes below.
                if (false == ASapplication.update_version_cancel_flag) {
                    Bundle messageBundle = msg.getData();
                    // The message's data Bundle is forwarded unchanged under the extra key
                    // "messageBundle".
                    startShowVersionInfoActivity(messageBundle);

                    ASlog.i(TAG, "process NEW_VERSION_PROMPT");
                }
                ASlog.i(TAG, "NEW_VERSION_PROMPT");
                SettingVersionUpdate.this.finish();
                break;

            case NO_NEW_VERSION_PROMPT:
                // Unlike the other two cases, this one does not finish the activity.
                zas_setting_check_version_update_content.setVisibility(View.GONE);
                zas_setting_check_version_update_result.setVisibility(View.VISIBLE);
                ASlog.i(TAG, "NO_NEW_VERSION_PROMPT");
                break;

            default:
                break;
            }
        }
    };

    public void checkVersionUpdate() {
        // Each call builds and starts a new checker, and its results are handled when it posts to
        // mHandler.
        ASupdateVersion updatever = new ASupdateVersion(this, true, mHandler);
        updatever.start();

    }

    public void onClose(View view) {
        SettingVersionUpdate.this.finish();
    }

    public void startShowVersionInfoActivity(Bundle bundle) {
        Intent intent = new Intent(SettingVersionUpdate.this, SettingShowVersionInfo.class);
        intent.putExtra("messageBundle", bundle);
        startActivity(intent);
    }

    public void showToast() {
        String updateError_str = SettingVersionUpdate.this.getResources().getString(
                ASresourceUtil.getStringId(this, "zas_soft_update_netError"));
        NewToast.makeText(this, 0, updateError_str, Toast.LENGTH_SHORT).show();
    }

}
