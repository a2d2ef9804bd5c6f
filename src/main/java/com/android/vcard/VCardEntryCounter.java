/*
 * Counts finished vCards by adding one at each endEntry and ignoring every other event. The parser
 * reports endEntry for each nested card and for a card cut off by the end of the stream, so both
 * are counted.
 */
package com.android.vcard;

import java.util.List;

/**
 * Counts the vCards a parse reports (nested ones included).
 */
public class VCardEntryCounter implements VCardInterpreter {
    /**
     * Never reset, so the count builds up across parses that use the same instance.
     */
    private int mCount;

    public int getCount() {
        return mCount;
    }

    public void start() {
    }

    public void end() {
    }

    public void startEntry() {
    }

    public void endEntry() {
        mCount++;
    }

    public void startProperty() {
    }

    public void endProperty() {
    }

    public void propertyGroup(String group) {
    }

    public void propertyName(String name) {
    }

    public void propertyParamType(String type) {
    }

    public void propertyParamValue(String value) {
    }

    public void propertyValues(List<String> values) {
    }
}
