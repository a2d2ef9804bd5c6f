package com.talletia.share.activity;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.share.util.ASdipPxSwitch;
import com.talletia.share.util.ASresourceUtil;

/**
 * Toast with a custom layout, shown near the bottom of the screen.
 */
public class NewToast extends Toast {
	/**
	 * constructor method
	 * 
	 * @param context
	 *            Context
	 */
	public NewToast(Context context) {
		super(context);
	}

	/**
	 * make a new toast
	 * 
	 * @param context
	 *            Context
	 * @param resId
	 *            int, unused
	 * @param text
	 *            CharSequence
	 * @param duration
	 *            int
	 * @return new toast
	 */
	public static Toast makeText(Context context, int resId, CharSequence text,
			int duration) {
		// Returns a plain Toast, not a NewToast. resId is ignored and only text is shown, in the
		// custom layout.
		Toast result = new Toast(context);

		LayoutInflater inflate = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflate.inflate(
				ASresourceUtil.getLayoutId(context, "zas_newtoast_activity"),
				null);
		TextView tv = (TextView) v.findViewById(ASresourceUtil.getId(context,
				"zas_newtoast_textview"));
		tv.setText(text);

		result.setView(v);
		// Bottom-centred, raised 100dp from the bottom edge and converted to pixels so the gap is
		// the same at any screen density.
		result.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
				ASdipPxSwitch.dip2px(context, 100.0F));
		// Passed through unchanged. Callers here pass 0, which is Toast.LENGTH_SHORT.
		result.setDuration(duration);
		return result;
	}

}
