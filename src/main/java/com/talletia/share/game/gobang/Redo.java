/*
 * Yes/no popup that finishes with result code 10 when the yes button is pressed and 11 when cancel
 * is pressed. The back key is mapped to the same code as cancel.
 */
package com.talletia.share.game.gobang;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.talletia.share.util.ASresourceUtil;

/**
 * 弹窗：悔棋请求是否允许
 */
public class Redo extends Activity{

    private Button btn_cancel;

    private Button btn_yes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ASresourceUtil.getLayoutId(this, "zas_game_gobang_popup_redo_activity"));
        btn_cancel = (Button) findViewById(ASresourceUtil.getId(this,"zas_game_gobang_popup_redo_btn_cancel"));
        btn_yes = (Button) findViewById(ASresourceUtil.getId(this,"zas_game_gobang_popup_redo_btn_yes"));

        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Redo.this.setResult(11);
                Redo.this.finish();
            }
        });

        btn_yes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Redo.this.setResult(10);
                Redo.this.finish();
            }
        });

    }

    /**
     * Back is caught so it returns result 11 like the cancel button instead of the default
     * canceled result. Any other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Redo.this.setResult(11);
            Redo.this.finish();
            result = true;
        }
        else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}
