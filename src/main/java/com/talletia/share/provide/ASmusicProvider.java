/*
 * Reads audio entries from the device's external media store, newest modified first, into records
 * holding path, display name, artist and size. Each call to getMusicInfoList refills one shared
 * list in place, so lists returned by earlier calls show the new contents. getCount reports that
 * list's size and is zero until the first fill.
 */
package com.talletia.share.provide;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.talletia.share.log.ASlog;

import java.util.ArrayList;
import java.util.List;

public class ASmusicProvider {

    private static final String TAG = "ASmusicProvider";

    private Context mContext = null;
    private List<ASmusicInfo> mMusicInfoList = null;

    public ASmusicProvider(Context con) {
        mContext = con;
    }

    /**
     * When the query fails or yields no cursor, the list comes back emptied rather than null.
     */
    public List<ASmusicInfo> getMusicInfoList() {
        // get all musics
        if (mMusicInfoList == null) {
            mMusicInfoList = new ArrayList<ASmusicInfo>();
        } else {
            mMusicInfoList.clear();
        }
        ContentResolver contentResolver = mContext.getContentResolver();
        String sortOrder = MediaStore.Audio.Media.DATE_MODIFIED + " DESC";
        Cursor cr = null;
        try {
            // A null projection requests every column. If the query throws, the cursor stays null
            // and the loop is skipped.
            cr = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, sortOrder);
        } catch (Exception e) {
            ASlog.e(TAG, "getMusicInfoList error=" + e.toString());
            e.printStackTrace();
        }

        if (cr != null) {
            while (cr.moveToNext()) {
                ASmusicInfo info = new ASmusicInfo();
                // The path lookup throws if its column is absent, while the other columns use
                // getColumnIndex.
                info.path = cr.getString(cr.getColumnIndexOrThrow("_DATA"));
                info.name = cr.getString(cr.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                info.artist = cr.getString(cr.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                info.size = cr.getInt(cr.getColumnIndex(MediaStore.Audio.Media.SIZE));
                mMusicInfoList.add(info);
            }
            cr.close();
            return mMusicInfoList;
        }

        return mMusicInfoList;
    }

    public int getCount() {
        return mMusicInfoList != null ? mMusicInfoList.size() : 0;
    }

    /**
     * This is a non-static inner class, so each record holds a reference to its provider instance.
     */
    public class ASmusicInfo {
        public String path;
        public String name;
        public String artist;
        public int size;
    }

}
