/*
 * Tells whether a package is installed by asking the PackageManager for its info; the lookup's
 * not-found exception is turned into false, any other outcome into true.
 */
package com.talletia.share.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class ASapkUtils
{
    /**
     * True when a package of that name is installed.
     */
    public static boolean isApkInstall(Context context, String packageName)
    {
        try
        {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }
}
