/*
 * Restores contacts from a vCard file at a Uri. ReadVCF_Impr can first delete all existing
 * contacts. It then reads the file once with an entry counter and a charset detector, and a second
 * time with an entry constructor whose handlers commit each entry to the contacts provider and
 * drive progress through the shared Composer. Each read tries the 2.1 parser first, then reopens
 * the stream for the 3.0 parser on a version mismatch. stopImport cancels whichever parsers have
 * been created and sets mCanceled, which ReadVCF_Impr turns into a CANCEL result and then clears.
 */
package com.talletia.backup.format.vxx.vcard;

import com.talletia.backup.common.CommDefine;
import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.android.vcard.VCardConfig;
import com.android.vcard.VCardEntryConstructor;
import com.android.vcard.VCardEntryCounter;
import com.android.vcard.VCardInterpreter;
import com.android.vcard.VCardInterpreterCollection;
import com.android.vcard.VCardParser_V21;
import com.android.vcard.VCardParser_V30;
import com.android.vcard.VCardSourceDetector;
import com.android.vcard.exception.VCardException;
import com.android.vcard.exception.VCardNestedException;
import com.android.vcard.exception.VCardNotSupportedException;
import com.android.vcard.exception.VCardVersionException;
import com.talletia.backup.composer.Composer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class PhoneBookImport {
    String LOG_TAG = "ImportVCardActivity";
    List<String> mErrorFileNameList;
    private boolean mCanceled;
    private int vcardType = 0;
    private Account mAccount;
    /**
     * The parsers are kept in fields so stopImport can reach them; each parse replaces them with
     * new instances.
     */
    private VCardParser_V21 mVCardParser_V21;
    private VCardParser_V30 mVCardParser_V30;
    private ContentResolver mResolver;

    private Composer composer = null;
    private Context context;

    public PhoneBookImport(Composer c) {
        this.composer = c;
        this.context = c.getContext();
        mResolver = context.getContentResolver();
    }

    /**
     * Read VCFile and save them into contact database
     *
     * @param isDelete If the application deletes all contacts
     * @return Return backup error code
     */
    public int ReadVCF_Impr(Uri mUri, int isDelete) {
        int ret = CommDefine.OKB_TASK_FAIL;
        if (null == mUri) {
            return ret;
        }
        try {
            // Clear the existing contacts before restoring
            if (isDelete == 1) {
                // Only a FAIL or CANCEL result from the deletion stops the restore; on success
                // parsing continues.
                ret = deleteAllContact();
                if (ret == CommDefine.OKB_TASK_FAIL
                        || ret == CommDefine.OKB_TASK_CANCEL) {
                    return ret;
                }
            }

            final VCardEntryCounter counter = new VCardEntryCounter();
            final VCardSourceDetector detector = new VCardSourceDetector();
            // The collection feeds both interpreters in one read, giving the entry count and the
            // charset estimate together.
            final List<VCardInterpreter> builderList = Arrays.asList((VCardInterpreter) counter, detector);
            VCardInterpreterCollection builder = new VCardInterpreterCollection(builderList);
            boolean successful = false;
            try {
                // The first attempt asks for nested-vCard exceptions to be rethrown. On one, the
                // file is re-read with the counter alone, and the detector is passed to the parser
                // rather than used as a builder.
                successful = readOneVCardFile(mUri, "iso-8859-1", builder, null, true, null);
            } catch (final VCardNestedException e) {
                successful = readOneVCardFile(mUri, "iso-8859-1", counter, detector, false, null);
            }

            if (!successful) {
                return CommDefine.OKB_TASK_FAIL;
            }

            // A file without entries returns NODATA, after any requested deletion has already run.
            if (counter.getCount() <= 0) {
                ret = CommDefine.OKB_TASK_NODATA;
                return ret;
            }

            final String estimatedCharset = detector.getEstimatedCharset();
            // Second read. The detector's charset may be null, in which case
            // doActuallyReadOneVCard reads as iso-8859-1.
            boolean bRet = doActuallyReadOneVCard(mUri, null, estimatedCharset, true, detector, mErrorFileNameList);
            // Cancellation is checked before the parse result, so a cancelled import reports
            // CANCEL even when the parse returned true; the flag is reset for the next call.
            if (mCanceled) {
                ret = CommDefine.OKB_TASK_CANCEL;
                mCanceled = false;
            } else if (!bRet) {
                return CommDefine.OKB_TASK_FAIL;
            } else {
                ret = CommDefine.OKB_TASK_SUCCESS;
            }
        } catch (SQLiteFullException ex) {
            Log.d(LOG_TAG, ex.getMessage() + "");
            ret = CommDefine.OKB_TASK_DBFULL;

        } catch (Exception ex) {
            Log.d(LOG_TAG, ex.getMessage() + "");
            ret = CommDefine.OKB_TASK_FAIL;
        }
        return ret;
    }

    private boolean readOneVCardFile(final Uri uri, final String charset, final VCardInterpreter builder,
                                     final VCardSourceDetector detector, final boolean throwNestedException,
                                     final List<String> errorFileNameList) throws VCardNestedException,
            SQLiteFullException {
        boolean successful = false;
        InputStream is = null;
        try {
            is = mResolver.openInputStream(uri);
            successful = parseVCard(uri, charset, builder, detector, is);
        } catch (SQLiteFullException eq) {
            throw eq;
        } catch (final IOException e) {
            successful = false;
            Log.e(LOG_TAG, "IOException was emitted: " + e.getMessage());
            addErrorFileNameToList(uri, errorFileNameList);
        } catch (final VCardNotSupportedException e) {
            successful = false;
            // Nested-vCard errors propagate only when the caller asked for them, which lets the
            // first read retry; otherwise they count as a failed file.
            if ((e instanceof VCardNestedException) && throwNestedException) {
                throw (VCardNestedException) e;
            } else {
                addErrorFileNameToList(uri, errorFileNameList);
            }
        } catch (final VCardException e) {
            successful = false;
            addErrorFileNameToList(uri, errorFileNameList);
        }
        return successful;
    }

    private boolean parseVCard(Uri uri, String charset, VCardInterpreter builder, VCardSourceDetector detector, InputStream is) throws IOException, VCardException {
        // mCanceled is passed by value, so the parser sees its state at the start of this parse.
        mVCardParser_V21 = new VCardParser_V21(detector);
        try {
            mVCardParser_V21.parse(is, charset, builder, mCanceled);
            return true;
        } catch (VCardVersionException e1) {
            // Not a 2.1 vCard: reopen the file and parse it as 3.0
            try {
                // The 2.1 attempt may have consumed part of the stream, so the 3.0 parse opens a
                // fresh one from the Uri.
                is.close();
            } catch (IOException e2) {
            }

            InputStream nextIs = this.parseVCard_V30(uri, charset, builder);
            if (nextIs != null) {
                try {
                    nextIs.close();
                } catch (IOException e) {
                    return false;
                }
            }
            // Reaching here means the 3.0 parse completed; closing the stream it returns is this
            // method's job.
            return true;
        } finally {
            // Closes the 2.1 stream on every exit. A return inside finally means a close failure
            // replaces any result or pending exception with false.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                return false;
            }
        }
    }

    private InputStream parseVCard_V30(Uri uri, String charset, VCardInterpreter builder) throws IOException, VCardException {
        // The constructor is cleared before the 3.0 parse re-reads the file from the start.
        if (builder instanceof VCardEntryConstructor) {
            ((VCardEntryConstructor) builder).clear();
        }
        InputStream is = mResolver.openInputStream(uri);
        try {
            mVCardParser_V30 = new VCardParser_V30();
            mVCardParser_V30.parse(is, charset, builder, mCanceled);
        } catch (final VCardVersionException e) {
            closeQuietly(is);
            // A version mismatch under 3.0 as well means neither parser applies; it surfaces as a
            // plain VCardException, which readOneVCardFile records as a failed file.
            throw new VCardException("vCard with unspported version.");
        } catch (final IOException | VCardException | RuntimeException e) {
            closeQuietly(is);
            throw e;
        }
        // The stream is returned so that the caller closes it; it is closed here if parsing throws.
        return is;
    }

    private static void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * A null list means the caller does not collect failed Uris.
     */
    private void addErrorFileNameToList(Uri uri, List<String> errorFileNameList) {
        if (errorFileNameList != null) {
            errorFileNameList.add(uri.toString());
        }
    }

    private boolean doActuallyReadOneVCard(Uri uri, Account account, String charset,
                                           boolean showEntryParseProgress, final VCardSourceDetector detector,
                                           final List<String> errorFileNameList) throws Exception {
        // The vCard type is taken from the library's "default" name and stored in the field before
        // the constructor and committer use it.
        vcardType = VCardConfig.getVCardTypeFromString("default");
        VCardEntryConstructor constructor;
        final String readingCharset;
        // A detected charset is used as both charsets of the constructor and for reading. Without
        // one, the constructor gets null charsets while the parser reads as iso-8859-1.
        if (charset != null) {
            readingCharset = charset;
            constructor = new VCardEntryConstructor(charset, charset, false, vcardType, mAccount);
        } else {
            readingCharset = "iso-8859-1";
            constructor = new VCardEntryConstructor(null, null, false, vcardType, mAccount);
        }

        // Entry handlers run for each parsed entry: the committer writes it through the resolver,
        // and a ProgressShower built from the Composer is added when progress is requested.
        final VCardEntryCommitterZte committer = new VCardEntryCommitterZte(mResolver, mAccount, vcardType);
        constructor.addEntryHandler(committer);
        if (showEntryParseProgress) {
            constructor.addEntryHandler(new ProgressShower(composer));
        }
        boolean bRet = false;
        try {
            // Nested exceptions are not rethrown here, so this read has no nested retry; any
            // exception goes back to ReadVCF_Impr.
            bRet = readOneVCardFile(uri, readingCharset, constructor, detector, false, null);
            return bRet;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Only parsers that already exist are cancelled; if neither has been created, mCanceled stays
     * false.
     */
    public void stopImport() {
        if (mVCardParser_V21 != null) {
            mVCardParser_V21.cancel();
            mCanceled = true;
        }
        if (mVCardParser_V30 != null) {
            mVCardParser_V30.cancel();
            mCanceled = true;
        }
    }

    /**
     * Delete all contact
     */
    public int deleteAllContact() {
        int iRet = CommDefine.OKB_TASK_FAIL;
        Cursor c = null;
        try {
            // Only contact IDs are queried. For each contact, its raw contacts are deleted by
            // CONTACT_ID, one delete call per contact.
            c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts._ID}, null, null, null);
            if (c != null && c.moveToFirst()) {
                do {
                    // Cancellation is checked before each delete, so contacts already deleted stay
                    // deleted.
                    if (composer.isCancel()) {
                        if (c != null) {
                            c.close();
                        }
                        Log.d(LOG_TAG, "DeleteAllContact  cancle");
                        return CommDefine.OKB_TASK_CANCEL;
                    }
                    String Id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                    context.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI,
                            ContactsContract.RawContacts.CONTACT_ID + " = " + Id, null);
                } while (c.moveToNext());
                iRet = CommDefine.OKB_TASK_SUCCESS;
            } else {
                // Having no contacts counts as success.
                iRet = CommDefine.OKB_TASK_SUCCESS;
            }
        } catch (Exception ex) {
            // Any exception leaves the result at FAIL, which makes ReadVCF_Impr stop before
            // parsing.
            Log.d(LOG_TAG, ex.getMessage() + "");
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return iRet;
    }
}
