/*
 * Confirmation popup for leaving a gobang game: the yes button finishes with result code 10 and
 * the cancel button with 11, so an activity that launched it for a result can tell the two answers
 * apart.
 */
package com.talletia.share.game.gobang;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talletia.share.util.ASresourceUtil;

/**
 * 弹窗：退出确定
 */
public class Exit extends Activity {

    private Button btn_cancel;

    private Button btn_yes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ASresourceUtil.getLayoutId(this, "zas_game_gobang_popup_exit_activity"));
        btn_cancel = (Button) findViewById(ASresourceUtil.getId(this,"zas_game_gobang_popup_exit_btn_cancel"));
        btn_yes = (Button) findViewById(ASresourceUtil.getId(this,"zas_game_gobang_popup_exit_btn_yes"));

        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // 11 means cancel; 10, set by the yes button below, means confirm.
                Exit.this.setResult(11);
                Exit.this.finish();
            }
        });

        btn_yes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Exit.this.setResult(10);
                Exit.this.finish();
            }
        });

    }

}
