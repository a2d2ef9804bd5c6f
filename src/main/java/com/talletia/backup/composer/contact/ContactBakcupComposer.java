/*
 * Exports contacts to a single vCard file through PhoneBookExport, whose item count and data size
 * are read in the constructor. compose returns the no-data code when the count is zero; otherwise
 * it writes path/contact.vcf and deletes the output folder if the export does not succeed.
 */
package com.talletia.backup.composer.contact;

import com.talletia.backup.common.CommDefine;
import android.content.Context;
import android.util.Log;

import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.composer.Composer;
import com.talletia.backup.composer.DataType;
import com.talletia.backup.format.vxx.vcard.PhoneBookExport;

import java.io.File;

public class ContactBakcupComposer extends Composer {
    private static String LOG_TAG = "ContactBakcupComposer";
    private PhoneBookExport pbExport = null;

    public ContactBakcupComposer(Context c, String path) {
        super(c);
        setOutPath(path);
        type = DataType.PHONEBOOK;
        pbExport = new PhoneBookExport(this, null, null);
        totalNum = pbExport.getPhoneBookItemNum();
        size = pbExport.getBackupDataSize();
    }

    public boolean init() {
        return false;
    }

    public int compose() {
        Log.d(LOG_TAG, "backup compose begin");
        int errCode;

        // The returned false is ignored; init has no side effects here.
        init();

        if (totalNum == 0) {
            errCode = CommDefine.OKB_TASK_NODATA;
            return errCode;
        }

        // The file name is fixed, but ContactRestoreComposer accepts any .vcf in its folder, so
        // restore does not depend on this name.
        String filePath = path + "/" + "contact.vcf";
        errCode = pbExport.WriteVCF_Exp(filePath);

        // Every code other than success, not only failure, removes the whole folder.
        if (errCode != CommDefine.OKB_TASK_SUCCESS) {
            File f = new File(path);
            if (f.exists()) {
                CommonFunctions.deleteDirRecursion(path);
            }
        }

        return errCode;
    }

    public static String encodeContactGroupWithQP(String groupTitle) {

        return null;
    }

    public String getFolderDir() {
        return "Contact";
    }

    @Override
    public int getTotalNum() {
        return totalNum;
    }

    @Override
    public long getSize() {
        return size;
    }

}
