/*
 * Shows a two-button confirmation popup and finishes it with a result code for the activity that
 * started it: 10 from the yes button and 11 from cancel.
 */
package com.talletia.share.game.eatFruit;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talletia.share.util.ASresourceUtil;

public class FruitExit extends Activity {
	private Button cancelButton;
	private Button yesButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ASresourceUtil.getLayoutId(FruitExit.this,"zas_game_fruit_popup_exit_activity"));

		cancelButton = (Button) findViewById(ASresourceUtil.getId(FruitExit.this,"zas_game_fruit_popup_exit_btn_cancel"));
		yesButton = (Button) findViewById(ASresourceUtil.getId(FruitExit.this,"zas_game_fruit_popup_exit_btn_yes"));

		// Leaving by the back key sets neither code, so the caller gets the default
		// RESULT_CANCELED instead.
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// No data Intent is attached, so the code alone reaches onActivityResult.
				FruitExit.this.setResult(11);
				FruitExit.this.finish();
			}
		});

		yesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FruitExit.this.setResult(10);
				FruitExit.this.finish();
			}
		});
	}
}
