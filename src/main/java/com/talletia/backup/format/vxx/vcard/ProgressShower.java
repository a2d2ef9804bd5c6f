package com.talletia.backup.format.vxx.vcard;

import com.android.vcard.VCardEntry;
import com.android.vcard.VCardEntryHandler;
import com.talletia.backup.composer.Composer;

/**
 * Counts every vCard entry built during a contacts restore as one composed item of the composer,
 * which reports the progress.
 */
public class ProgressShower implements VCardEntryHandler {
    private Composer composer;

    public ProgressShower(Composer c) {
        this.composer = c;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onEntryCreated(VCardEntry entry) {
        composer.increaseComposed();
    }

    @Override
    public void onEnd() {
    }
}
