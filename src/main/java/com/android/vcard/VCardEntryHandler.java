package com.android.vcard;

/**
 * Receives the entries a {@link VCardEntryConstructor} builds. onStart and onEnd frame each
 * parse run.
 */
public interface VCardEntryHandler {
    void onStart();

    void onEntryCreated(VCardEntry entry);

    void onEnd();
}
