/*
 * Stands in for com.talletia.feedback.sdk.FeedbackManager of the phone maker's feedback SDK, which
 * can't be had. This plain version opens the user's mail app (ACTION_SENDTO, mailto:) with the app
 * name as subject; it makes no network access.
 */
package com.talletia.feedback.sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class FeedbackManager {
    private Context mContext;

    public FeedbackManager(Context context) {
        mContext = context;
    }

    /**
     * Opens a new mail about the app. Nothing happens when no mail app is installed.
     */
    public void feedback() {
        CharSequence appName = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager());
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, appName.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no mail app
        }
    }
}
