/*
 * Passes each parser event to all wrapped interpreters in the collection's iteration order. One
 * parse can then feed, for example, a VCardSourceDetector and a VCardEntryConstructor together. An
 * event reaches every interpreter before the parser's next event, so each interpreter sees the
 * same sequence it would see on its own. An exception from one interpreter ends the loop, and the
 * interpreters after it do not receive that event.
 */
package com.android.vcard;

import java.util.Collection;
import java.util.List;

/**
 * Hands every parser event to each interpreter of the collection, in order.
 */
public class VCardInterpreterCollection implements VCardInterpreter {
    /**
     * Kept by reference, so interpreters later added to this collection also receive events. It
     * must not be null, since every event iterates over it.
     */
    private final Collection<? extends VCardInterpreter> mInterpreters;

    public VCardInterpreterCollection(Collection<? extends VCardInterpreter> interpreters) {
        mInterpreters = interpreters;
    }

    public void start() {
        for (VCardInterpreter i : mInterpreters) {
            i.start();
        }
    }

    public void end() {
        for (VCardInterpreter i : mInterpreters) {
            i.end();
        }
    }

    public void startEntry() {
        for (VCardInterpreter i : mInterpreters) {
            i.startEntry();
        }
    }

    public void endEntry() {
        for (VCardInterpreter i : mInterpreters) {
            i.endEntry();
        }
    }

    public void startProperty() {
        for (VCardInterpreter i : mInterpreters) {
            i.startProperty();
        }
    }

    public void endProperty() {
        for (VCardInterpreter i : mInterpreters) {
            i.endProperty();
        }
    }

    public void propertyGroup(String group) {
        for (VCardInterpreter i : mInterpreters) {
            i.propertyGroup(group);
        }
    }

    public void propertyName(String name) {
        for (VCardInterpreter i : mInterpreters) {
            i.propertyName(name);
        }
    }

    public void propertyParamType(String type) {
        for (VCardInterpreter i : mInterpreters) {
            i.propertyParamType(type);
        }
    }

    public void propertyParamValue(String value) {
        for (VCardInterpreter i : mInterpreters) {
            i.propertyParamValue(value);
        }
    }

    /**
     * Every interpreter receives the same list object.
     */
    public void propertyValues(List<String> values) {
        for (VCardInterpreter i : mInterpreters) {
            i.propertyValues(values);
        }
    }
}
