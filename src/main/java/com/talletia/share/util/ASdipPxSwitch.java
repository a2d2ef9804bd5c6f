package com.talletia.share.util;

import android.content.Context;

import com.talletia.backup.application.AppsAction;

public class ASdipPxSwitch
{
    /**
     * Converts dp to px with the display density, rounded to the nearest pixel.
     */
    public static int dip2px(Context context, float dipValue)
    {
        return AppsAction.dip2px(context, dipValue);
    }
}
