/*
 * Popup with two tappable avatar areas and a cancel button. The avatars are images from
 * ASconstant.mUserIcon picked by the "MyIconId" and "YourIconId" intent extras. Tapping layout i
 * finishes with result 10 and layout u with 11. Cancel and the back key both finish with 12, so
 * the launching activity gets one of three codes.
 */
package com.talletia.share.game.gobang;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talletia.share.constant.ASconstant;
import com.talletia.share.util.ASresourceUtil;

/**
 * 弹窗：重新开始
 */
public class Restart extends Activity {

    private LinearLayout i;

    private LinearLayout u;

    private Button btn_cancel;

    private ImageView avatar_i;

    private ImageView avatar_u;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ASresourceUtil.getLayoutId(this, "zas_game_gobang_popup_restart_activity"));
        i = (LinearLayout) findViewById(ASresourceUtil.getId(this,("zas_game_gobang_popup_restart_i")));
        u = (LinearLayout) findViewById(ASresourceUtil.getId(this,"zas_game_gobang_popup_restart_u"));
        btn_cancel = (Button) findViewById(ASresourceUtil.getId(this,"zas_game_gobang_popup_restart_btn_cancel"));
        avatar_i = (ImageView) findViewById(ASresourceUtil.getId(this,"zas_game_gobang_popup_restart_avatar_i"));
        avatar_u = (ImageView) findViewById(ASresourceUtil.getId(this,"zas_game_gobang_popup_restart_avatar_u"));

        Intent intent = getIntent();
        int MyIconId = intent.getIntExtra("MyIconId", 0);
        int YourIconId = intent.getIntExtra("YourIconId", 0);

        // Both extras default to 0 when absent and must be valid indices into
        // ASconstant.mUserIcon, or the lookup throws.
        avatar_i.setImageResource(ASconstant.mUserIcon[MyIconId]);
        avatar_u.setImageResource(ASconstant.mUserIcon[YourIconId]);

        // The whole LinearLayout is the click target, not just its avatar image.
        i.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Restart.this.setResult(10);
                Restart.this.finish();
            }
        });

        u.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Restart.this.setResult(11);
                Restart.this.finish();
            }
        });

        // 12 is shared with the back key in onKeyDown, so the caller cannot tell cancel and back
        // apart.
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Restart.this.setResult(12);
                Restart.this.finish();
            }
        });
    }

    /**
     * Back is consumed and returns 12 rather than the default canceled result; other keys use the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Restart.this.setResult(12);
            Restart.this.finish();
            result = true;
        }
        else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;

    }

}
