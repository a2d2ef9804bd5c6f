/*
 * Tip screen that reads two optional extras. "nickName" is formatted into the first tip line, and
 * "ip" is stored for later. onDone sends an update request to the stored address and closes the
 * screen, while onClose only closes it.
 */
package com.talletia.share.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.talletia.share.log.ASlog;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

public class UpdateTipAfterConnectedActivity extends BaseActivity {
    private static final String TAG = "UpdateTipAfterConnectedActivity";
    /**
     * An empty value means no address was supplied, and sendUpdateReq then sends nothing.
     */
    private String ip = "";

    @Override
    public void initClass() {
        setClass(UpdateTipAfterConnectedActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ASresourceUtil.getLayoutId(this, "zas_update_tip_after_connected_activity"));
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Without this extra, the tip view keeps the text the layout gives it.
            if (bundle.containsKey("nickName")) {
                String nickName = bundle.getString("nickName");
                StringBuffer message = new StringBuffer();
                message
                        .append(String.format(getString(ASresourceUtil
                                .getStringId(this, "zas_update_tip_after_connected_tip_1")), nickName));
                TextView v = (TextView) findViewById(ASresourceUtil.getId(this, "zas_update_tip_after_connected_tip_1"));
                v.setText(message.toString());
            }
            if (bundle.containsKey("ip")) {
                ip = bundle.getString("ip");
                ASlog.i(TAG, "ip=" + ip);
            }
        }

    }
    

    public void onClose(View view) {
        finish();
    }
    
    public void onDone(View view) {
        ASlog.i(TAG, "send high version req to friend.");
        // The request is sent before finish, while the activity is still running.
        sendUpdateReq();
        finish();
    }
    
    private void sendUpdateReq(){
        ASlog.i(TAG, "sendUpdateReq ip=" + ip);
        // This guard skips the service call when no "ip" extra was given.
        if (!ip.equals("")) {
            ASapplication.getASserviceAgent().sendUpdateReq(ip);
        }
    }
}
