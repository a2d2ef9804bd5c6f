/*
 * Popup that shows the outcome of a gobang game from three extras of the launching intent. A
 * "type" of 1 shows the zas_win_both text and hides the avatar. Any other type picks the white or
 * black winner text from "win" and shows the avatar at "iconId". "Play again" finishes with result
 * 10 and "exit" with 11. The static gobangResult holds the live instance from onCreate until
 * onDestroy.
 */
package com.talletia.share.game.gobang;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.share.constant.ASconstant;
import com.talletia.share.util.ASresourceUtil;

/**
 * 弹窗：输赢结果
 */
public class GobangResult extends Activity {
    private TextView winner;

    private Button btn_agian;

    private Button btn_exit;

    private ImageView avatar_win;

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no result popup exists.
     */
    public static Activity gobangResult = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ASresourceUtil.getLayoutId(this, "zas_game_gobang_popup_result_activity"));
        gobangResult = this;

        btn_agian = (Button) findViewById(ASresourceUtil.getId(this,"zas_game_gobang_popup_result_btn_agian"));
        btn_exit = (Button) findViewById(ASresourceUtil.getId(this,"zas_game_gobang_popup_result_btn_exit"));
        winner = (TextView) findViewById(ASresourceUtil.getId(this,"zas_game_gobang_popup_result_winner"));
        avatar_win = (ImageView) findViewById(ASresourceUtil.getId(this,"zas_game_gobang_popup_result_avatar_win"));

        Intent intent = getIntent();
        String win = intent.getStringExtra("win");
        int type = intent.getIntExtra("type", 0);
        int iconId = intent.getIntExtra("iconId", 0);

        // iconId defaults to 0 when the extra is missing and must be a valid index into
        // ASconstant.mUserIcon, or this array access throws.
        avatar_win.setImageResource(ASconstant.mUserIcon[iconId]);
        if (type==1) {
            winner.setText(ASresourceUtil.getStringId(this,"zas_win_both"));
            avatar_win.setVisibility(View.GONE);
        }
        else {
            // The literal is compared first, so a missing "win" extra does not throw; a value
            // other than "white" or "black" leaves the text from the layout unchanged.
            if ("white".equals(win)) {
                winner.setText(ASresourceUtil.getStringId(this,"zas_win_white"));
            }
            if ("black".equals(win)) {
                winner.setText(ASresourceUtil.getStringId(this,"zas_win_black"));
            }
        }

        VisibleControlOnClickListener myControlListener = new VisibleControlOnClickListener();
        btn_agian.setOnClickListener(myControlListener);
        btn_exit.setOnClickListener(myControlListener);
    }

    @Override
    protected void onDestroy() {
        gobangResult = null;
        super.onDestroy();
    }

    /**
     * 响应用户触发的事件
     */
    private class VisibleControlOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // 10 asks for another game, 11 for exit.
            if (view == btn_agian) {
                GobangResult.this.setResult(10);
                GobangResult.this.finish();
            }
            else if (view == btn_exit) {
                GobangResult.this.setResult(11);
                GobangResult.this.finish();
            }
        }
    }

}
