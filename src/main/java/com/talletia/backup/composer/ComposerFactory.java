/*
 * Maps a `DataType` to the matching concrete backup or restore composer, passing on the context
 * and the base path, from which each composer builds its own folder path. A type with no case in
 * the switch yields null, so callers must check the result. Both factory methods share one static
 * counter. On every twentieth creation they start a short background thread that records a usage
 * statistic through `UserStatistics`, without waiting for it.
 */
package com.talletia.backup.composer;

import android.content.Context;

import com.talletia.backup.composer.alarm.AlarmBackupComposer;
import com.talletia.backup.composer.alarm.AlarmRestoreComposer;
import com.talletia.backup.composer.app.AppBackupComposer;
import com.talletia.backup.composer.app.AppRestoreComposer;
import com.talletia.backup.composer.browser.BrowserBackupComposer;
import com.talletia.backup.composer.browser.BrowserRestoreComposer;
import com.talletia.backup.composer.browser.ZTEBrowserBackupComposer;
import com.talletia.backup.composer.browser.ZTEBrowserRestoreComposer;
import com.talletia.backup.composer.calendar.CalendarBackupComposer;
import com.talletia.backup.composer.calendar.CalendarRestoreCpmposer;
import com.talletia.backup.composer.callhistory.CallHistoryBackupComposer;
import com.talletia.backup.composer.callhistory.CallHistoryRestoreComposer;
import com.talletia.backup.composer.contact.ContactBakcupComposer;
import com.talletia.backup.composer.contact.ContactRestoreComposer;
import com.talletia.backup.composer.favorites.FavoritesBackupComposer;
import com.talletia.backup.composer.favorites.FavoritesRestoreComposer;
import com.talletia.backup.composer.mms.MmsBackupComposer;
import com.talletia.backup.composer.mms.MmsRestoreComposer;
import com.talletia.backup.composer.notepad.NotepadBackupComposer;
import com.talletia.backup.composer.notepad.NotepadRestoreComposer;
import com.talletia.backup.composer.settings.SettingsBackupComposer;
import com.talletia.backup.composer.settings.SettingsRestoreComposer;
import com.talletia.backup.composer.sms.SmsBackupComposer;
import com.talletia.backup.composer.sms.SmsRestoreComposer;
import com.talletia.backup.utils.UserStatistics;

public class ComposerFactory {
    /**
     * Shared by both factory methods and not synchronized. It counts every composer created, so
     * the statistics are sent for the 1st, 21st, 41st... composer.
     */
    static int sendCount = 0;

    /**
     * Builds the composer for a backup; because composer constructors may read data right away
     * (the alarm one counts items and size), calling this can take time before it returns.
     */
    public static Composer createBackupComposerEntity(DataType dataType,
            Context ct, String path) {

        // The check comes before the increment, so the very first call, with a counter of 0,
        // sends; the thread is started and not joined, so creation never waits for it.
        if((sendCount % 20) == 0) {
            new SendTask(ct).start();
        }
        ++sendCount;

        // Stays null when the switch falls to `default`, which is the only way this method returns
        // null.
        Composer entity = null;

        switch (dataType) {
            case PHONEBOOK :
                entity = new ContactBakcupComposer(ct, path);
                break;

            case    SMS :
                entity = new SmsBackupComposer(ct, path);
                break;

            case    MMS :
                entity = new MmsBackupComposer(ct, path);
                break;

            case    CALENDAR:
                entity = new CalendarBackupComposer(ct, path);
                break;

            case CALLHISTORY :
                entity = new CallHistoryBackupComposer(ct, path);
                break;

            case BROWSER :
                entity = new BrowserBackupComposer(ct, path);
                break;

            case    SETTINGS :
                entity = new SettingsBackupComposer(ct, path);
                break;

            case ALARM :
                entity = new AlarmBackupComposer(ct, path);
                break;

            case NOTES :
                entity = new NotepadBackupComposer(ct, path);
                break;

            case FAVORITES :
                entity = new FavoritesBackupComposer(ct, path);
                break;

            case ZTEBROWSER :
                entity = new ZTEBrowserBackupComposer(ct, path);
                break;

            case APPS :
                entity = new AppBackupComposer(ct, path);
                break;

            default :
                break;
        }

        return entity;

    }

    /**
     * Mirrors `createBackupComposerEntity` for restores; since `sendCount` is shared, backup and
     * restore creations count toward the same interval of twenty.
     */
    public static Composer createRestoreComposerEntity(DataType dataType,
            Context ct, String path) {

        if((sendCount % 20) == 0) {
            new SendTask(ct).start();
        }
        ++sendCount;

        // Null is returned for any data type without a restore case below.
        Composer entity = null;

        switch (dataType) {
            case PHONEBOOK :
                entity = new ContactRestoreComposer(ct, path);
                break;

            case    SMS :
                entity = new SmsRestoreComposer(ct, path);
                break;

            case    MMS :
                entity = new MmsRestoreComposer(ct, path);
                break;

            case    CALENDAR:
                entity = new CalendarRestoreCpmposer(ct, path);
                break;

            case CALLHISTORY :
                entity = new CallHistoryRestoreComposer(ct, path);
                break;

            case BROWSER :
                entity = new BrowserRestoreComposer(ct, path);
                break;

            case    SETTINGS :
                entity = new SettingsRestoreComposer(ct, path);
                break;

            case ALARM :
                entity = new AlarmRestoreComposer(ct, path);
                break;

            case NOTES :
                entity = new NotepadRestoreComposer(ct, path);
                break;

            case FAVORITES :
                entity = new FavoritesRestoreComposer(ct, path);
                break;

            case ZTEBROWSER :
                entity = new ZTEBrowserRestoreComposer(ct, path);
                break;
            case APPS :
                entity = new AppRestoreComposer(ct, path);
                break;

            default :
                break;
        }

        return entity;

    }
    /**
     * Initialises the statistics helper with the context, then records one open; any exception is
     * caught and printed, so a statistics failure ends only this background thread.
     */
    private static void sendInfo(Context ct) {
        try {
            UserStatistics.init(ct);
            UserStatistics.addOpenCount();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Carries the creator's context into a separate thread, so the statistics call does not run on
     * the caller's thread.
     */
    private static class SendTask extends Thread {
        Context cx;
        public SendTask(Context ct) {
            cx = ct;
        }

        @Override
        public void run() {
            sendInfo(cx);
        }
    }

}
