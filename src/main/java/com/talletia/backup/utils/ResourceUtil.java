package com.talletia.backup.utils;

import android.content.Context;

/**
 * Looks up a resource id of the app package by its R name.
 */
public class ResourceUtil {

	/**
	 * @param name resource name in the form "R.&lt;type&gt;.&lt;name&gt;", e.g. "R.raw.libjniapp6939"
	 * @return the resource id, or -1 when the package has no such resource
	 */
	public static int getResID(Context ctx, String name) {
		String[] parts = name.split("\\.");
		int id = ctx.getResources().getIdentifier(parts[2], parts[1], ctx.getPackageName());
		if (id == 0) {
			return -1;
		}
		return id;
	}
}
