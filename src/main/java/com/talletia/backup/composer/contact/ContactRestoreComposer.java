/*
 * Restores contacts from a vCard file in the contact backup folder. compose creates a
 * PhoneBookImport, looks up the .vcf name in the folder and imports that file through a file URI.
 * The importer is kept in a field so onEnd can stop it on cancel, and the expected count comes
 * from the backup XML.
 */
package com.talletia.backup.composer.contact;

import com.talletia.backup.common.CommDefine;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.composer.Composer;
import com.talletia.backup.composer.DataType;
import com.talletia.backup.format.vxx.vcard.PhoneBookImport;

import java.io.File;

public class ContactRestoreComposer extends Composer {
    private static String LOG_TAG = "ContactRestoreComposer";
    PhoneBookImport pbImport = null;
    private String contactFileName = "contact.vcf";

    public ContactRestoreComposer(Context c, String path) {
        super(c);
        type = DataType.PHONEBOOK;
        totalNum = CommonFunctions.getItemCountFromBackupXml(type);
        setInPath(path);
    }

    public boolean init() {
        return true;
    }

    public int compose() {
        Log.d(LOG_TAG, "restore compose begin");
        int ret;

        // A new importer is made on each call and stored in the field before the import starts, so
        // onEnd can reach it.
        pbImport = new PhoneBookImport(this);
        boolean checkFileName = getContactFileName();
        if (!checkFileName) {
            ret = CommDefine.OKB_TASK_NODATA;
            return ret;
        }
        Uri uri = Uri.parse("file://" + path + contactFileName);
        ret = pbImport.ReadVCF_Impr(uri, 0);
        return ret;
    }

    public String getFolderDir() {
        return "Contact";
    }

    public void onEnd(int error) {
        if (error == CommDefine.OKB_TASK_CANCEL) {
            if (pbImport != null) {
                pbImport.stopImport();
            }
        }
        super.onEnd(error);
    }
    
    // Picks the first .vcf file in the folder; fails only if the folder can't be listed
    private boolean getContactFileName()
    {
        File path1 = new File(path);
        File[] file = path1.listFiles();
        if (null == file) {
            return false;
        }
        for(File filef : file)
        {
            String name = filef.getPath();
            // The test runs on the full path, so a directory or a name like x.vcf.old also
            // matches. When nothing matches, contactFileName keeps its default contact.vcf.
            // listFiles gives no defined order, so when there are several files the one chosen may
            // vary.
            if (name.contains(".vcf")) {
                contactFileName = CommonFunctions.getFileNameFromPath(name);
                break;
            }
            
        }
        return true;
    }
}
