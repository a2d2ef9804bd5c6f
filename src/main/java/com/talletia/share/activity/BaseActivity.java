/*
 * Shows a status-bar notification that brings the app back to its current screen once the screen
 * stops while in the background. Subclasses implement initClass, which onCreate and onResume call.
 * It is expected to record the current screen class through setClass. onCreate builds the
 * notification from that class and onResume clears any posted notification. onStop posts it unless
 * a home exit was flagged or another screen has taken over the class.
 */
package com.talletia.share.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.talletia.mifavor.widget.ActivityZTE;
import com.talletia.share.log.ASlog;
import com.talletia.share.util.ASresourceUtil;

public abstract class BaseActivity extends ActivityZTE {

    private static final String TAG = "BaseActivity";

    protected NotificationManager notificationManager;

    private Notification notification;

    private PendingIntent pendingIntent;

    /**
     * Static, so every subclass instance shares one value and the most recently initialised screen
     * wins.
     */
    protected static Class<?> mClass;

    /**
     * The value of mClass captured at onCreate, later compared in onStop to tell whether this
     * instance is still the current screen.
     */
    protected Class<?> mClassInNotificationManager;

    /**
     * Once set there is no reset, so this instance never posts the notification again.
     */
    private boolean homeExit = false;

    protected void setClass (Class<?> MClass) {
        mClass = MClass;
    }

    protected void setHomeExit() {
        homeExit = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initClass();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // mClass must already be set by initClass here, or the intent has no target.
        Intent notificationIntent = new Intent(this, mClass);
        mClassInNotificationManager = mClass;

        // CLEAR_TOP reuses an existing instance of the target and drops the screens above it
        // rather than stacking a duplicate.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        notification = new NotificationCompat.Builder(
                this)
                .setContentTitle(getString(ASresourceUtil.getStringId(this, "zas_background_tip")))
                .setContentText("")
                .setSmallIcon(ASresourceUtil.getDrawableId(this, "zas_ic_status"))
                .setLargeIcon(
                        ((BitmapDrawable) getResources().getDrawable(ASresourceUtil.getDrawableId(this, "zas_ic_statusbig")))
                                .getBitmap())
                .setContentIntent(pendingIntent).build();
        // Auto-cancel removes the notification when the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
    }


    abstract public void initClass();

    @Override
    protected void onResume() {
        ASlog.i(TAG, "[onResume] enter");
        // Clears the notification posted by onStop, since the app is in the foreground again.
        notificationManager.cancelAll();
        initClass();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        ASlog.i(TAG, "[onDestroy] enter");
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        ASlog.i(TAG, "[onStop] enter");
        // If screen A was created while mClass was A, and screen B's initClass then set it to B,
        // A's onStop finds A not equal to B and posts nothing.
        if(!homeExit && mClassInNotificationManager.equals(mClass))
            notificationManager.notify(ASresourceUtil.getDrawableId(this, "zas_ic_launcher"), notification);
        super.onStop();
    }




    public void onBack(View view) {
        ASlog.i(TAG, "[onBack] enter");
        finish();
    }



}
