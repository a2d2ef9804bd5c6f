package com.android.vcard;

import java.util.List;

/**
 * Receives the events of a {@link VCardParser}. For every property the parser calls
 * startProperty, then propertyGroup (only when the name has a "group." prefix), propertyName,
 * a propertyParamType/propertyParamValue pair per parameter value, propertyValues and
 * endProperty. Bare 2.1 parameters such as "HOME" arrive as type "TYPE", bare "QUOTED-PRINTABLE"
 * or "BASE64" as type "ENCODING". BEGIN and END lines are reported only as startEntry/endEntry.
 * propertyValues gets the value as read: a one-element list whose text still carries its
 * encoding (quoted-printable, base64) and its backslash escapes.
 */
public interface VCardInterpreter {
    void start();

    void end();

    void startEntry();

    void endEntry();

    void startProperty();

    void endProperty();

    void propertyGroup(String group);

    void propertyName(String name);

    void propertyParamType(String type);

    void propertyParamValue(String value);

    void propertyValues(List<String> values);
}
