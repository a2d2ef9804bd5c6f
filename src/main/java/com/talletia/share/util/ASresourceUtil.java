/*
 * Resolves resource ids from a name and a type through Resources.getIdentifier, always against one
 * fixed package, so each public getter only supplies its type string.
 */
package com.talletia.share.util;

import android.content.Context;

/**
 * Looks up resource ids of the app package by name, e.g. getLayoutId(ctx, "zas_home_activity").
 * Returns 0 when no resource of that name and type exists.
 */
public class ASresourceUtil
{
    /**
     * Passed to every lookup in place of the context's own package name, so names resolve only for
     * resources declared under this package.
     */
    private static final String PACKAGE_NAME = "com.talletia.share.overseas";

    public static int getLayoutId(Context context, String name)
    {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name)
    {
        return getIdentifier(context, name, "id");
    }

    public static int getStringId(Context context, String name)
    {
        return getIdentifier(context, name, "string");
    }

    public static int getDrawableId(Context context, String name)
    {
        return getIdentifier(context, name, "drawable");
    }

    public static int getAnimId(Context context, String name)
    {
        return getIdentifier(context, name, "anim");
    }

    public static int getRawId(Context context, String name)
    {
        return getIdentifier(context, name, "raw");
    }

    public static int getColorId(Context context, String name)
    {
        return getIdentifier(context, name, "color");
    }

    /**
     * A result of 0 is never a valid resource id, so callers must check for it before inflating or
     * loading.
     */
    private static int getIdentifier(Context context, String name, String type)
    {
        return context.getResources().getIdentifier(name, type, PACKAGE_NAME);
    }
}
