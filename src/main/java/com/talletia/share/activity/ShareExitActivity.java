/*
 * Confirmation screen shown before leaving a share session. Each time it resumes, it reads the
 * service agent's member mode and picks a name source and a warning string for that mode, then
 * formats the name into the string. Cancel returns result 101. Confirm sets the share mode to 0
 * and returns 100. Both buttons finish the activity. If the name comes back null, a fixed warning
 * is shown and the cancel button is hidden, so confirm is the only choice.
 */
package com.talletia.share.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.talletia.share.db.ASsharedPre;
import com.talletia.share.platform.ASlinkNodeInfo;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

import java.util.ArrayList;

public class ShareExitActivity extends BaseActivity {
    private static final String TAG = ShareExitActivity.class.getSimpleName();
    private Button zas_share_exit_cancel;
    private Button zas_share_exit_confirm;
    private TextView zas_share_exit_notice_info;

    @Override
    public void initClass() {
        setClass(ShareExitActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ASresourceUtil.getLayoutId(this, "zas_share_exit_activity"));

        zas_share_exit_notice_info = (TextView) findViewById(ASresourceUtil.getId(this, "zas_share_exit_notice_info"));
        zas_share_exit_cancel = (Button) findViewById(ASresourceUtil.getId(this, "zas_share_exit_cancel"));
        zas_share_exit_confirm = (Button) findViewById(ASresourceUtil.getId(this, "zas_share_exit_confirm"));

        MyOnClickListener mMyOnClickListener = new MyOnClickListener();
        zas_share_exit_cancel.setOnClickListener(mMyOnClickListener);
        zas_share_exit_confirm.setOnClickListener(mMyOnClickListener);
    }

    /**
     * One listener serves both buttons, and any view other than the cancel button is treated as
     * confirm.
     */
    private class MyOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == zas_share_exit_cancel) {
                ShareExitActivity.this.setResult(101);
            } else {
                ShareExitActivity.this.setResult(100);
                // The share mode is reset only on confirm, before the activity finishes.
                ASapplication.getASserviceAgent().setShareMode(0);
            }
            ShareExitActivity.this.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tip is rebuilt on every resume, so it follows the member mode as it stands when the
        // screen returns to the foreground.
        showQuitGroupTip();
    }

    private void showQuitGroupTip() {
        int member_mode = ASapplication.getASserviceAgent().getMemberMode();
        // A null name marks the fallback case. It stays null only if the mode's source returns
        // null.
        String memberName = null;
        int id = -1;
        switch (member_mode) {
        case 21:
            memberName = ASsharedPre.getNickname();
            id = ASresourceUtil.getStringId(this, "zas_close_group_warning");
            break;
        case 22:
            memberName = ASapplication.getASWifiDevClient().getConnectedGroupMasterNickName();
            id = ASresourceUtil.getStringId(this, "zas_quit_someone_group_warning");
            break;
        case 23:
            memberName = ASapplication.getASWifiDevClient().getConnectedWifiSSID();
            id = ASresourceUtil.getStringId(this, "zas_quit_someone_group_warning");
            break;
        case 12:
            ArrayList<ASlinkNodeInfo> linkeds = ASapplication.getASserviceAgent().getNodeList();
            // An empty node list gives an empty name, so the format call below still receives an
            // argument.
            if (linkeds.isEmpty()) {
                memberName = "";
                id = ASresourceUtil.getStringId(this, "zas_warn_disconnect");
            } else {
                memberName = linkeds.get(0).getNickName();
                id = ASresourceUtil.getStringId(this, "zas_warn_disconnect");
            }
            break;
        case 11:
            ArrayList<ASlinkNodeInfo> linkedMaster = ASapplication.getASserviceAgent().getNodeList();
            // In mode 11, an empty list uses the close-group warning and a non-empty list uses the
            // disconnect warning, so the string depends on the list as well as the mode.
            if (linkedMaster.isEmpty()) {
                memberName = "";
                id = ASresourceUtil.getStringId(this, "zas_close_group_warning");
            } else {
                memberName = linkedMaster.get(0).getNickName();
                id = ASresourceUtil.getStringId(this, "zas_warn_disconnect");
            }
            break;
        default:
            // other modes show no tip
            return;
        }
        if (memberName == null) {
            // This is the resource-id overload of setText, so no formatting is done and no name is
            // shown.
            zas_share_exit_notice_info.setText(ASresourceUtil.getStringId(this, "zas_have_quit_someone_group_warning"));
            zas_share_exit_cancel.setVisibility(View.GONE);
        } else {
            // For example, in mode 22 with master nickname "Kim", "Kim" is substituted into the
            // format placeholder of zas_quit_someone_group_warning.
            zas_share_exit_notice_info.setText(String.format(getString(id), memberName));
        }
    }
}
