/*
 * Exports device contacts into a vCard file and estimates how much space a backup needs.
 * WriteVCF_Exp first counts items with getPhoneBookItemNum. It then builds a VCardComposer that
 * writes to a FileOutputStream and initialises it with one of three selections, chosen by the
 * constructor fields: a single phone number, a list of contact IDs, or all contacts. Entries are
 * then written one at a time while progress and cancellation go through the shared Composer.
 * CommDefine status codes are returned, and the vCard composer is terminated in finally whenever
 * it was built.
 */
package com.talletia.backup.format.vxx.vcard;

import com.talletia.backup.common.CommDefine;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.android.vcard.VCardComposer;
import com.talletia.backup.composer.Composer;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

public class PhoneBookExport {
    /**
     * Estimated bytes per contact used by getBackupDataSize (6 * 1024 = 6144).
     */
    private static final int PHONEBOOK_ITEM_SIZE = 6 * 1024;
    /**
     * Fixed extra bytes added once when there is at least one contact.
     */
    private static final int ADD_PHONEBOOK_SIZE = 0x200;
    private static final String LOG_TAG = "PhoneBookExport";
    private Context context;
    private Composer composer = null;
    /**
     * When non-null, the export is limited to the contact owning this phone number, and this takes
     * precedence over contactsID.
     */
    private String contactNumber = null;
    /**
     * When non-null and no number is set, the export is limited to these contact IDs; both fields
     * null means all contacts.
     */
    private List<String> contactsID = null;

    public PhoneBookExport(Composer c, String number, List<String> IDs) {
        this.context = c.getContext();
        this.composer = c;
        this.contactNumber = number;
        this.contactsID = IDs;
    }

    public int WriteVCF_Exp(String BackUpPathAndName) {
        int ret = CommDefine.OKB_TASK_FAIL;
        VCardComposer vcardComposer = null;
        // A count of zero returns NODATA before buildVcardComposer opens the output file, so no
        // file is created in that case.
        int itemNums = getPhoneBookItemNum();
        if (0 == itemNums) {
            return CommDefine.OKB_TASK_NODATA;
        }
        try {
            vcardComposer = buildVcardComposer(BackUpPathAndName);
            boolean init = true;
            // The selection precedence (number, then ID list, then everything) matches
            // getPhoneBookItemNum, so the count and the exported rows use the same filter.
            if (contactNumber != null) {
                String id = this.getContactRawID();
                init = vcardComposer.init("_id= " + id, null);
            } else if (contactsID != null) {
                String selection = getSelectionByContactsID();
                init = vcardComposer.init(selection, null);
            } else {
                init = vcardComposer.init();
            }
            if (!init) {
                Log.e(LOG_TAG, "initialization of vCard composer failed: " + vcardComposer.getErrorReason());
                return ret;
            }

            // A second emptiness check on the composer's own query, which can return zero rows
            // even when the earlier count was not zero.
            ret = setTotalCount(vcardComposer);
            if (CommDefine.OKB_TASK_SUCCESS != ret) {
                return ret;
            }

            ret = parseEntrybyComposer(vcardComposer);
            if (CommDefine.OKB_TASK_SUCCESS != ret) {
                return ret;
            }
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "could_not_open_file");
            return CommDefine.OKB_TASK_FAIL;
        } catch (Exception e) {
            Log.d(LOG_TAG, e.getMessage() + "");
            return CommDefine.OKB_TASK_FAIL;
        } finally {
            if (vcardComposer != null) {
                vcardComposer.terminate();
            }
        }
        return CommDefine.OKB_TASK_SUCCESS;
    }

    private String getSelectionByContactsID() {
        String selection;
        // Builds an SQL IN clause in which the leading 0 lets the loop prefix every ID with a
        // comma: IDs [5, 9] give "_id IN ( 0,5,9)", and an empty list gives "_id IN ( 0)".
        StringBuilder inSelectionBff = new StringBuilder("_id").append(" IN ( 0");
        for (String id : contactsID) {
            inSelectionBff.append(',').append(id);
        }
        inSelectionBff.append(')');
        selection = inSelectionBff.toString();
        return selection;
    }

    private int setTotalCount(VCardComposer vcardComposer) {
        int ret;
        int total = vcardComposer.getCount();
        if (total == 0) {
            ret = CommDefine.OKB_TASK_NODATA;
        } else {
            ret = CommDefine.OKB_TASK_SUCCESS;
        }
        return ret;
    }

    private int parseEntrybyComposer(VCardComposer vcardComposer) {
        // Each pass writes one entry through the output-stream handler and bumps the shared
        // progress count. Cancellation is checked before each entry, so entries already written
        // stay in the file.
        while (!vcardComposer.isAfterLast()) {
            if (composer.isCancel()) {
                return CommDefine.OKB_TASK_CANCEL;
            }
            if (!vcardComposer.createOneEntry()) {
                return CommDefine.OKB_TASK_FAIL;
            }
            composer.increaseComposed();
        }
        return CommDefine.OKB_TASK_SUCCESS;
    }

    private VCardComposer buildVcardComposer(String BackUpPathAndName) throws FileNotFoundException {
        VCardComposer vcardComposer = null;
        // Opening the FileOutputStream creates or truncates the file here; a FileNotFoundException
        // propagates to WriteVCF_Exp, which maps it to FAIL.
        OutputStream outputStream = new FileOutputStream(BackUpPathAndName);

        vcardComposer = new VCardComposer(context, -1073741824, true);

        // The handler is an inner-class instance bound to this composer; it is registered here,
        // before WriteVCF_Exp calls init.
        VCardComposer.HandlerForOutputStream handerForOutputStream = vcardComposer.new HandlerForOutputStream(outputStream);

        vcardComposer.addHandler(handerForOutputStream);
        return vcardComposer;
    }

    public int getPhoneBookItemNum() {
        int result = 0;
        if (contactNumber != null) {
            // For a phone number the count is only 0 or 1, however many phone rows match.
            result = getContactBackupNum();
        } else if (contactsID != null) {
            // Counts the IDs as given, without checking that they exist, so a duplicate ID counts
            // twice.
            result = contactsID.size();
        } else {
            Cursor myCursor = null;
            try {
                myCursor = context.getContentResolver()
                        .query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                if (myCursor != null) {
                    result = myCursor.getCount();
                    myCursor.close();
                }
            } catch (Exception ex) {
                Log.d(LOG_TAG, ex.getMessage() + "");
                result = 0;
            } finally {
                if (myCursor != null) {
                    myCursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Example: 3 contacts give 0x200 + 3 * 6144 = 512 + 18432 = 18944 bytes, and 0 contacts give
     * 0. The sum is computed in int and widened to long on return.
     */
    public long getBackupDataSize() {
        int iBackupSpace = 0;
        int iCntNum = getPhoneBookItemNum();
        Log.d("backup", "GetPhoneBookItemNum " + iCntNum);
        if (iCntNum > 0)
        {
            iBackupSpace += ADD_PHONEBOOK_SIZE;
        }
        iBackupSpace += (iCntNum * PHONEBOOK_ITEM_SIZE);
        return iBackupSpace;
    }

    private int getContactBackupNum() {
        int result = 0;
        Cursor idCur = null;
        // An exact string match against the phone NUMBER column, so a differently formatted number
        // does not match.
        String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?";
        try {
            idCur = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, selection, new String[]{contactNumber}, null);
            // Query errors are only printed and leave the count at 0.
            if (idCur != null && idCur.moveToFirst()) {
                result = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (idCur != null) {
                idCur.close();
            }
        }
        return result;
    }

    /**
     * Returns the contact_id of the first phone row matching the number, or the empty string
     * when nothing matches or the query fails.
     */
    private String getContactRawID() {
        String id = "";
        String columnName = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
        Cursor idCur = null;
        String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?";
        try {
            idCur = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, selection, new String[]{contactNumber}, null);
            if (idCur != null && idCur.moveToFirst()) {
                id = idCur.getString(idCur.getColumnIndex(columnName));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (idCur != null) {
                idCur.close();
            }
        }
        return id;
    }

}
