/*
 * Shows the game's result popup with the winner's name and avatar, both taken from the launching
 * Intent's name and iconId extras. It finishes with result code 10 from the again button or 11
 * from the exit button. While it is alive, the instance is published in the static fruitResult
 * field. That field is set in onCreate, cleared in onDestroy, and null before the first onCreate
 * and after each onDestroy.
 */
package com.talletia.share.game.eatFruit;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.share.constant.ASconstant;
import com.talletia.share.log.ASlog;
import com.talletia.share.util.ASresourceUtil;

public class FruitResult extends Activity {
    private static final String TAG = "FruitResult";

    private Button btn_agian;
    private Button btn_exit;
    private TextView winner;
    private ImageView avatar_win;

    /**
     * Holds only the most recently created instance; if two overlap, destroying either one sets it
     * to null.
     */
    public static Activity fruitResult = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ASresourceUtil.getLayoutId(this,
                "zas_game_fruit_popup_result_activity"));
        fruitResult = this;
        btn_agian = (Button) findViewById(ASresourceUtil.getId(this,
                "zas_game_fruit_popup_result_btn_agian"));
        btn_exit = (Button) findViewById(ASresourceUtil.getId(this,
                "zas_game_fruit_popup_result_btn_exit"));
        winner = (TextView) findViewById(ASresourceUtil.getId(this,
                "zas_game_fruit_popup_result_winner"));
        avatar_win = (ImageView) findViewById(ASresourceUtil.getId(this,
                "zas_game_fruit_popup_result_avatar_win"));
        // Both values come from the launching Intent. A missing name leaves it null. A missing
        // iconId falls back to 0 on the next line, and an iconId outside mUserIcon's bounds
        // throws.
        String name = getIntent().getStringExtra("name");
        // The winner's avatar, as an index into mUserIcon.
        avatar_win.setImageResource(ASconstant.mUserIcon[getIntent().getIntExtra("iconId", 0)]);
        // The zas_winner string is used as a format pattern, with the name as its single argument.
        winner.setText(String.format(this.getResources().getString(ASresourceUtil.getStringId(this,"zas_winner")), name));
        // One listener serves both buttons and tells them apart by comparing the clicked view's
        // identity.
        VisibleControlOnClickListener myControlListener = new VisibleControlOnClickListener();
        btn_agian.setOnClickListener(myControlListener);
        btn_exit.setOnClickListener(myControlListener);
    }

    private class VisibleControlOnClickListener implements
            View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Clicks from any other view match neither branch and do nothing.
            if (v == btn_agian) {
                ASlog.i(TAG,"view == btn_agian");
                FruitResult.this.setResult(10);
                FruitResult.this.finish();
            } else if(v == btn_exit){
                ASlog.i(TAG, "view == btn_exit");
                FruitResult.this.setResult(11);
                FruitResult.this.finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the static field first stops it from keeping a destroyed activity reachable.
        FruitResult.fruitResult = null;
        finish();
        super.onDestroy();
    }

}
