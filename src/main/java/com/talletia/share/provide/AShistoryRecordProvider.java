package com.talletia.share.provide;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talletia.share.db.ASHistoryDB;
import com.talletia.share.platform.ASTSFileInfo;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.AShistoryRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Static access point for the history table: reads it into shared static lists and writes transfer
 * and chat rows. Talk rows have fileType "talk"; every other fileType counts as a file.
 */
public class AShistoryRecordProvider {
    private static final String TAG = "AShistoryRecordProvider";
    /**
     * These static lists are refilled in place on each query, so a list returned earlier changes
     * on the next call for the same kind.
     */
    private static List<AShistoryRecord> historyRecordInfoList = new ArrayList<AShistoryRecord>();
    private static List<AShistoryRecord> historyRecordInfoListOfFile = new ArrayList<AShistoryRecord>();
    private static List<AShistoryRecord> historyRecordInfoListOfFileCurr = new ArrayList<AShistoryRecord>();
    private static List<AShistoryRecord> historyRecordInfoListOfTalk = new ArrayList<AShistoryRecord>();
    private static List<AShistoryRecord> historyRecordInfoListOfTalkCurr = new ArrayList<AShistoryRecord>();
    private static Context mContext = null;
    private static boolean need_update_history_list = true;

    private AShistoryRecordProvider() {

    }

    private static Context getContext() {

        if (mContext == null) {
            mContext = ASapplication.getAppContext();
        }

        return mContext;
    }

    public static List<AShistoryRecord> getHistoryRecordInfoListOfFile() {

        // Session status 0 selects rows carried over from before the last initHistoryDB call.
        return getHistoryRecordInfoList(historyRecordInfoListOfFile, "file", 0);
    }

    public static List<AShistoryRecord> getHistoryRecordInfoListOfFileCurr() {

        // Session status 1 selects rows inserted since the last initHistoryDB call, because
        // inserts set it to 1 and initHistoryDB resets it to 0.
        return getHistoryRecordInfoList(historyRecordInfoListOfFileCurr, "file", 1);
    }

    public static List<AShistoryRecord> getHistoryRecordInfoListOfTalk() {

        return getHistoryRecordInfoList(historyRecordInfoListOfTalk, "talk", 0);
    }

    public static List<AShistoryRecord> getHistoryRecordInfoListOfTalkCurr() {

        return getHistoryRecordInfoList(historyRecordInfoListOfTalkCurr, "talk", 1);
    }

    /**
     * Returns a fixed list that does not touch the database: five records added four times, 20
     * entries in all. The same five instances repeat, so a change to one entry shows in all four
     * of its copies.
     */
    public static List<AShistoryRecord> getHistoryRecordInfoListOfFileAll() {

        List<AShistoryRecord> tt = new ArrayList<AShistoryRecord>();
        AShistoryRecord historyRecordInfo = new AShistoryRecord();
        historyRecordInfo.setDate("1980-12-13");
        historyRecordInfo.setNickImage(1);
        historyRecordInfo.setNickName("U988");
        historyRecordInfo.setNewDay(true);
        historyRecordInfo.setFilename("DCIM_1999-8-12.jpg");
        historyRecordInfo.setDirection("out");
        historyRecordInfo.setStatus(2);
        historyRecordInfo.setCurrentBytes(123400);
        historyRecordInfo.setTotalBytes(1234000);

        AShistoryRecord historyRecordInfo2 = new AShistoryRecord();
        historyRecordInfo2.setDate("1980-12-14");
        historyRecordInfo2.setNickImage(1);
        historyRecordInfo2.setNickName("U988");
        historyRecordInfo2.setNewDay(true);
        historyRecordInfo2.setFilename("2DCIM_1999-8-12.jpg");
        historyRecordInfo2.setDirection("in");
        historyRecordInfo2.setStatus(0);
        historyRecordInfo2.setCurrentBytes(123400);
        historyRecordInfo2.setTotalBytes(1234000);

        AShistoryRecord historyRecordInfo22 = new AShistoryRecord();
        historyRecordInfo22.setDate("1980-12-14");
        historyRecordInfo22.setNickImage(1);
        historyRecordInfo22.setNickName("3636");
        historyRecordInfo22.setNewDay(false);
        historyRecordInfo22.setFilename("3DCIM_1999-8-12.jpg");
        historyRecordInfo22.setDirection("in");
        historyRecordInfo22.setStatus(3);
        historyRecordInfo22.setCurrentBytes(123400);
        historyRecordInfo22.setTotalBytes(1234000);

        AShistoryRecord historyRecordInfo222 = new AShistoryRecord();
        historyRecordInfo222.setDate("1980-12-14");
        historyRecordInfo222.setNickImage(1);
        historyRecordInfo222.setNickName("3636");
        historyRecordInfo222.setNewDay(false);
        historyRecordInfo222.setFilename("3DCIM_1999-8-12.jpg");
        historyRecordInfo222.setDirection("out");
        historyRecordInfo222.setStatus(1);
        historyRecordInfo222.setCurrentBytes(123400);
        historyRecordInfo222.setTotalBytes(1234000);

        AShistoryRecord historyRecordInfo2222 = new AShistoryRecord();
        historyRecordInfo2222.setDate("1980-12-14");
        historyRecordInfo2222.setNickImage(1);
        historyRecordInfo2222.setNickName("3636");
        historyRecordInfo2222.setNewDay(false);
        historyRecordInfo2222.setFilename("3DCIM_1999-8-12.jpg");
        historyRecordInfo2222.setDirection("in");
        historyRecordInfo2222.setStatus(1);
        historyRecordInfo2222.setCurrentBytes(123400);
        historyRecordInfo2222.setTotalBytes(1234000);

        tt.add(historyRecordInfo);
        tt.add(historyRecordInfo2);
        tt.add(historyRecordInfo22);
        tt.add(historyRecordInfo222);
        tt.add(historyRecordInfo2222);

        tt.add(historyRecordInfo);
        tt.add(historyRecordInfo2);
        tt.add(historyRecordInfo22);
        tt.add(historyRecordInfo222);
        tt.add(historyRecordInfo2222);

        tt.add(historyRecordInfo);
        tt.add(historyRecordInfo2);
        tt.add(historyRecordInfo22);
        tt.add(historyRecordInfo222);
        tt.add(historyRecordInfo2222);

        tt.add(historyRecordInfo);
        tt.add(historyRecordInfo2);
        tt.add(historyRecordInfo22);
        tt.add(historyRecordInfo222);
        tt.add(historyRecordInfo2222);

        return tt;
    }

    /**
     * Fixed list that does not touch the database: three talk records added four times (12
     * entries), sharing instances as in the file variant.
     */
    public static List<AShistoryRecord> getHistoryRecordInfoListOfTalkAll() {

        List<AShistoryRecord> tt = new ArrayList<AShistoryRecord>();
        AShistoryRecord historyRecordInfo = new AShistoryRecord();
        historyRecordInfo.setDate("1980-12-13");
        historyRecordInfo.setNickImage(1);
        historyRecordInfo.setNickName("U988");
        historyRecordInfo.setNewDay(true);
        historyRecordInfo.setFilename("hello nihao");
        historyRecordInfo.setDirection("out");

        AShistoryRecord historyRecordInfo2 = new AShistoryRecord();
        historyRecordInfo2.setDate("1980-12-14");
        historyRecordInfo2.setNickImage(1);
        historyRecordInfo2.setNickName("U988");
        historyRecordInfo2.setNewDay(true);
        historyRecordInfo2.setFilename("hello nihao 22");
        historyRecordInfo2.setDirection("out");

        AShistoryRecord historyRecordInfo22 = new AShistoryRecord();
        historyRecordInfo22.setDate("1980-12-14");
        historyRecordInfo22.setNickImage(1);
        historyRecordInfo22.setNickName("3636");
        historyRecordInfo22.setNewDay(false);
        historyRecordInfo22.setFilename("hello nihao 333");
        historyRecordInfo22.setDirection("in");

        tt.add(historyRecordInfo);
        tt.add(historyRecordInfo2);
        tt.add(historyRecordInfo22);

        tt.add(historyRecordInfo);
        tt.add(historyRecordInfo2);
        tt.add(historyRecordInfo22);

        tt.add(historyRecordInfo);
        tt.add(historyRecordInfo2);
        tt.add(historyRecordInfo22);

        tt.add(historyRecordInfo);
        tt.add(historyRecordInfo2);
        tt.add(historyRecordInfo22);
        return tt;
    }

    private static List<AShistoryRecord> getHistoryRecordInfoList(List<AShistoryRecord> historyRecordInfoList, String type,
                                                                  int sessionStatus) {
        // The default condition is "fileType != talk", so every non-talk type shares one result
        // set.
        String con = " !=? and ";

        if (type.equals("talk")) {
            con = " =? and ";
        } else {
            // any non-talk type selects every record whose type is not "talk"
            type = "talk";
        }

        // Rows come back ordered by _id, so the list is in insertion order.
        ASHistoryDB db = new ASHistoryDB(getContext());
        Cursor cursor =
                db.query(null, "fileType" + con + "session_status=?",
                        new String[] {String.valueOf(type), String.valueOf(sessionStatus)}, "_id");
        return getHistoryRecordInfoList(historyRecordInfoList, cursor);
    }

    /**
     * Same type filter as the overload above, but it ignores session status.
     */
    @SuppressWarnings("unused")
    private static List<AShistoryRecord> getHistoryRecordInfoList(List<AShistoryRecord> historyRecordInfoList, String type) {
        String con = " !=? ";

        if (type.equals("talk")) {
            con = " =? ";
        } else {
            type = "talk";
        }

        ASHistoryDB db = new ASHistoryDB(getContext());
        Cursor cursor = db.query(null, "fileType" + con, new String[] {String.valueOf(type)},
                "_id");
        return getHistoryRecordInfoList(historyRecordInfoList, cursor);
    }

    public static List<AShistoryRecord> getHistoryRecordInfoList() {

        ASHistoryDB db = new ASHistoryDB(getContext());
        Cursor cursor = db.query(null, null, null, "_id");
        return getHistoryRecordInfoList(historyRecordInfoList, cursor);
    }

    /**
     * Fills the caller's list from the cursor and closes the cursor. On a null cursor, the list is
     * returned unchanged and not cleared.
     */
    public static List<AShistoryRecord> getHistoryRecordInfoList(List<AShistoryRecord> historyRecordInfoList, Cursor cursor) {

        if (cursor != null) {
            // Rows dropped by the function filter below are still read, so clearing first is what
            // keeps the list from carrying entries from a previous query.
            historyRecordInfoList.clear();
            String da = "";

            while (cursor.moveToNext()) {
                AShistoryRecord historyRecordInfo = new AShistoryRecord();
                historyRecordInfo.setDate(cursor.getString(cursor.getColumnIndex("date")));
                // The first row always starts a new day. A later row starts one only when its date
                // differs from the row before it. Dates that are not contiguous in _id order
                // therefore start several day groups.
                if (da.equals("")) {
                    da = historyRecordInfo.getDate();
                    historyRecordInfo.setNewDay(true);
                } else if (da.equals(historyRecordInfo.getDate())) {
                    historyRecordInfo.setNewDay(false);
                } else {
                    da = historyRecordInfo.getDate();
                    historyRecordInfo.setNewDay(true);
                }

                historyRecordInfo.setNickName(cursor.getString(cursor.getColumnIndex("nickName")));
                historyRecordInfo.setNickImage(cursor.getInt(cursor.getColumnIndex("nickImage")));
                historyRecordInfo.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                historyRecordInfo.setDirection(cursor.getString(cursor.getColumnIndex("direction")));
                historyRecordInfo.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                historyRecordInfo.setTime(cursor.getLong(cursor.getColumnIndex("time")));

                historyRecordInfo.setFileID(cursor.getLong(cursor.getColumnIndex("fileID")));
                historyRecordInfo.setFileType(cursor.getString(cursor.getColumnIndex("fileType")));
                historyRecordInfo.setFilename(cursor.getString(cursor.getColumnIndex("fileName")));
                historyRecordInfo.setFilePath(cursor.getString(cursor.getColumnIndex("filePath")));
                historyRecordInfo.setMimeType(cursor.getInt(cursor.getColumnIndex("mimeType")));

                historyRecordInfo.setCurrentBytes(cursor.getLong(cursor.getColumnIndex("current_bytes")));
                historyRecordInfo.setTotalBytes(cursor.getLong(cursor.getColumnIndex("total_bytes")));

                historyRecordInfo.setIp(cursor.getString(cursor.getColumnIndex("ip")));

                // Rows with function "changePhone" are left out of the list, though they still
                // take part in the day grouping above. insertOneNewTalk stores a function value so
                // talk rows have one here.
                String func = cursor.getString(cursor.getColumnIndex("function"));
                historyRecordInfo.setFunction(func);
                if (!func.equals("changePhone")) {
                    historyRecordInfoList.add(historyRecordInfo);
                }
            }
            cursor.close();

            need_update_history_list = false;
            return historyRecordInfoList;
        }

        return historyRecordInfoList;
    }

    /**
     * Run at startup to normalise rows left by an earlier run. Status 0 and 2 become 4, unread
     * rows become read, and every row leaves the current session.
     */
    public static void initHistoryDB(Context context) {

        ASHistoryDB db = new ASHistoryDB(context);
        Cursor cursor = db.query(null, null, null, "_id");

        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            int read_status = cursor.getInt(cursor.getColumnIndex("read_status"));
            int session_status = cursor.getInt(cursor.getColumnIndex("session_status"));

            if (status == 2 || status == 0) {
                ContentValues values = new ContentValues();
                values.put("status", 4);
                // Each change is a separate single-row update, so a row can receive up to three
                // updates.
                db.update(values, "_id = ?", new String[] {String.valueOf(id)});
            }

            if (read_status == 1) {
                ContentValues values = new ContentValues();
                values.put("read_status", 0);
                db.update(values, "_id = ?", new String[] {String.valueOf(id)});
            }

            if (session_status == 1) {
                ContentValues values = new ContentValues();
                values.put("session_status", 0);
                db.update(values, "_id = ?", new String[] {String.valueOf(id)});
            }

        }
        cursor.close();
    }

    /**
     * Scans every row and deletes the one whose _id matches. No match leaves the table unchanged.
     */
    public static void deleteOneRecord(int id) {

        ASHistoryDB asHistoryDB = new ASHistoryDB(mContext);
        Cursor cursor = asHistoryDB.query(null, null, null, "_id");

        while (cursor.moveToNext()) {
            int _id = cursor.getInt(cursor.getColumnIndex("_id"));
            if (_id == id) {
                asHistoryDB.delete("_id = ?", new String[] {String.valueOf(_id)});
            }
        }
        cursor.close();
    }

    /**
     * Returns the transfer's file id, not the new row's _id. Later status and path updates key on
     * fileID, so they hit every row sharing that id.
     */
    public static long insertOneNewRecord(ASTSFileInfo info, String ip, String direction, String nickName, int nickImage) {

        ASHistoryDB asHistoryDB = new ASHistoryDB(ASapplication.getAppContext());

        ContentValues values = new ContentValues();
        long ti = System.currentTimeMillis();
        Date date = new Date();
        date.setTime(ti);

        String da = "";
        // Date.getYear() counts from 1900 and getMonth() from 0, and nothing is zero-padded.
        // January 5 of year 2024 is stored as "124-0-5". Only equality of these strings is used,
        // for day grouping.
        da = da + date.getYear() + "-" + date.getMonth() + "-" + date.getDate();

        values.put("date", da);
        values.put("nickImage", nickImage);
        values.put("nickName", nickName);
        values.put("direction", direction);
        values.put("function", info.getFunction());

        // A new transfer starts at status 0 with 0 bytes done. total_bytes comes from the file
        // size.
        values.put("status", 0);
        values.put("time", ti);

        values.put("fileID", info.getId());
        values.put("fileType", info.getFileType());
        values.put("fileName", info.getFilename());
        values.put("filePath", info.getFilePath());
        values.put("mimeType", info.getMimeType());

        values.put("total_bytes", info.getSize());
        values.put("current_bytes", 0);
        values.put("ip", ip);
        // Marks the row as part of the current session, so the Curr lists include it.
        values.put("session_status", 1);

        // Only incoming rows start unread, so outgoing transfers never raise the unread count.
        if (direction.equals("in")) {
            values.put("read_status", 1);
        } else {
            values.put("read_status", 0);
        }

        asHistoryDB.insert(values);

        need_update_history_list = true;

        return info.getId();
    }

    /**
     * Chat lines reuse the file table: the text goes into fileName and fileType is "talk". No
     * status or byte columns are set.
     */
    public static void insertOneNewTalk(String text, String direction, String nickName, int nickImage) {

        ASHistoryDB asHistoryDB = new ASHistoryDB(ASapplication.getAppContext());
        ContentValues values = new ContentValues();

        long ti = System.currentTimeMillis();
        Date date = new Date();
        date.setTime(ti);
        String da = "";
        da = da + date.getYear() + "-" + date.getMonth() + "-" + date.getDate();

        values.put("date", da);
        values.put("time", ti);

        values.put("nickImage", nickImage);
        values.put("nickName", nickName);
        values.put("direction", direction);

        values.put("fileType", "talk");
        values.put("fileName", text);
        values.put("session_status", 1);
        values.put("function", "");

        if (direction.equals("in")) {
            values.put("read_status", 1);
        } else {
            values.put("read_status", 0);
        }

        asHistoryDB.insert(values);
    }

    /**
     * Status becomes 3 only when currSize equals total exactly. 500 of 1000 bytes gives 2, and so
     * does 1000 of 1000 if total passed in differs from 1000.
     */
    public static void updateOneRecordStatus(long fileID, long total, long currSize) {

        ASHistoryDB asHistoryDB = new ASHistoryDB(ASapplication.getAppContext());
        ContentValues values = new ContentValues();

        values.put("current_bytes", currSize);

        if (currSize == total) {
            values.put("status", 3);
        } else {
            values.put("status", 2);
        }

        // Updates every row with this fileID. total itself is not stored.
        asHistoryDB.update(values, "fileID = ?", new String[] {String.valueOf(fileID)});

        need_update_history_list = true;
    }

    public static void updateOneRecordStatus(long fileID, int status) {

        ASHistoryDB asHistoryDB = new ASHistoryDB(ASapplication.getAppContext());

        ContentValues values = new ContentValues();

        values.put("status", status);

        asHistoryDB.update(values, "fileID = ?", new String[] {String.valueOf(fileID)});

        need_update_history_list = true;
    }

    /**
     * Called when the stored name or path changes. Both columns are overwritten, even if only one
     * changed.
     */
    public static void updateOneRecordPath(long fileID, ASTSFileInfo info) {

        ASHistoryDB asHistoryDB = new ASHistoryDB(ASapplication.getAppContext());
        ContentValues values = new ContentValues();

        values.put("fileName", info.getFilename());
        values.put("filePath", info.getFilePath());

        asHistoryDB.update(values, "fileID = ?", new String[] {String.valueOf(fileID)});

        need_update_history_list = true;
    }

    /**
     * Counts rows with read_status 1 whose fileType is not "talk". It matches what
     * clearUnreadFileCount resets.
     */
    public static int getUnreadFileCount() {

        ASHistoryDB db = new ASHistoryDB(getContext());
        Cursor cursor =
                db.query(null, "read_status = ? AND fileType !=?",
                        new String[] {String.valueOf(1), "talk"},
                        "_id desc");
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Resets read_status only on unread non-talk rows, one update per row. Unread talk rows are
     * left for clearUnreadTalkCount.
     */
    public static void clearUnreadFileCount() {

        ASHistoryDB db = new ASHistoryDB(getContext());
        Cursor cursor = db.query(null, null, null, "_id desc");

        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            int read_status = cursor.getInt(cursor.getColumnIndex("read_status"));
            String read_file_type = cursor.getString(cursor.getColumnIndex("fileType"));
            if (read_status == 1 && !read_file_type.equals("talk")) {
                ContentValues values = new ContentValues();
                values.put("read_status", 0);
                db.update(values, "_id = ?", new String[] {String.valueOf(id)});
            }
        }

        cursor.close();
    }

    /**
     * Counts rows with read_status 1 and fileType "talk". It is the counterpart of
     * getUnreadFileCount.
     */
    public static int getUnreadTalkCount() {

        ASHistoryDB db = new ASHistoryDB(getContext());
        Cursor cursor =
                db.query(null, "read_status = ? AND fileType =?",
                        new String[] {String.valueOf(1), "talk"},
                        "_id desc");
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Resets read_status only on unread talk rows, leaving unread file rows counted.
     */
    public static void clearUnreadTalkCount() {

        ASHistoryDB db = new ASHistoryDB(getContext());
        Cursor cursor = db.query(null, null, null, "_id desc");

        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            int read_status = cursor.getInt(cursor.getColumnIndex("read_status"));
            String read_file_type = cursor.getString(cursor.getColumnIndex("fileType"));
            if (read_status == 1 && read_file_type.equals("talk")) {
                ContentValues values = new ContentValues();
                values.put("read_status", 0);
                db.update(values, "_id = ?", new String[] {String.valueOf(id)});
            }
        }

        cursor.close();
    }

}
