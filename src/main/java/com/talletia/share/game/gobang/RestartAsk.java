/*
 * Popup asking whether to agree to a restart. It copies the "temp" and "wParam" extras into public
 * static fields, and wParam picks the message text. Yes finishes with result 10, while cancel and
 * the back key finish with 11.
 */
package com.talletia.share.game.gobang;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talletia.share.util.ASresourceUtil;

/**
 * 弹窗：是否同意重新开始
 */
public class RestartAsk extends Activity {
    /**
     * Static, so the value copied from the last intent stays readable by other classes after this
     * popup closes. It is 1 until the first onCreate, and again whenever the extra is missing.
     */
    public static int temp = 1;

    public static int wParam = 1;

    private Button btn_cancel;

    private Button btn_yes;

    private TextView content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ASresourceUtil.getLayoutId(this, "zas_game_gobang_popup_restart_ask_activity"));
        btn_cancel = (Button) findViewById(ASresourceUtil.getId(this,"zas_game_gobang_popup_restart_ask_btn_cancel"));
        btn_yes = (Button) findViewById(ASresourceUtil.getId(this,"zas_game_gobang_popup_restart_ask_btn_yes"));
        content = (TextView) findViewById(ASresourceUtil.getId(this,"zas_game_gobang_popup_restart_ask_content"));
        Intent intent = getIntent();
        temp = intent.getIntExtra("temp", 1);
        wParam = intent.getIntExtra("wParam", 1);
        // Only wParam 1 selects zas_guide_restart02; any other value, e.g. 0 or 2, selects
        // zas_guide_restart01.
        if (wParam==1) {
            content.setText(ASresourceUtil.getStringId(this,"zas_guide_restart02"));
        }
        else {
            content.setText(ASresourceUtil.getStringId(this,"zas_guide_restart01"));
        }
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                RestartAsk.this.setResult(11);
                RestartAsk.this.finish();
            }
        });

        btn_yes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                RestartAsk.this.setResult(10);
                RestartAsk.this.finish();
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back counts as a refusal and returns the same 11 as the cancel button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            RestartAsk.this.setResult(11);
            RestartAsk.this.finish();
            result = true;
        }
        else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;

    }

}
