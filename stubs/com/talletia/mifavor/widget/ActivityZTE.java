/*
 * Stands in for com.talletia.mifavor.widget.ActivityZTE of the phone maker's MiFavor UI SDK, which
 * can't be had. Only what the app uses is here: a plain Activity that can colour the status bar.
 */
package com.talletia.mifavor.widget;

import android.app.Activity;
import android.os.Build;

public class ActivityZTE extends Activity {

    /**
     * Colours the status bar (the "indicator") with an ARGB colour, on API 21 and later.
     */
    public void setIndicatorColor(int argb) {
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(argb);
        }
    }
}
