/*
 * Shows a status-bar notification that reopens the app's current screen after that screen stops,
 * for activities built on the plain platform Activity. initClass is abstract and is called from
 * onCreate and onResume, and is expected to record the screen class with setClass. onCreate turns
 * that class into a tap intent and a notification, and onResume cancels all notifications. onStop
 * posts the notification only when no home exit was flagged and this instance is still the
 * recorded screen.
 */
package com.talletia.share.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.talletia.share.log.ASlog;
import com.talletia.share.util.ASresourceUtil;

public abstract class BaseActivityExt extends Activity {

    private static final String TAG = "BaseActivityExt";

    protected NotificationManager notificationManager;

    private Notification notification;

    private PendingIntent pendingIntent;

    /**
     * Static and separate from BaseActivity's field, so it is shared only among subclasses of this
     * class.
     */
    protected static Class<?> mClass;

    protected Class<?> mClassInNotificationManager;

    /**
     * Set by setHomeExit and never cleared, so the notification is suppressed for the rest of this
     * instance's life.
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

        // Needs mClass assigned by initClass above, otherwise the intent has no component.
        Intent notificationIntent = new Intent(this, mClass);
        mClassInNotificationManager = mClass;

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and no flags, so instances targeting the same class end up with matching
        // pending intents.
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
        // The notification is removed once tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
    }


    abstract public void initClass();

    @Override
    protected void onResume() {
        ASlog.i(TAG, "[onResume] enter");
        // Returning to the foreground removes the background notification.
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
        // The snapshot from onCreate must still equal the shared mClass, so a screen whose class
        // was replaced by a later one stays silent.
        if(!homeExit && mClassInNotificationManager.equals(mClass))
            notificationManager.notify(ASresourceUtil.getDrawableId(this, "zas_ic_launcher"), notification);
        super.onStop();
    }




    public void onBack(View view) {
        ASlog.i(TAG, "[onBack] enter");
        finish();
    }



}
