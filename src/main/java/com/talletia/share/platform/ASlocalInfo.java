/*
 * Gathers device and app facts through static methods, most of them caching their result in static
 * fields on first success: model, IMEI, OS and app version, Wi-Fi MAC, system path, storage volume
 * paths, network state and local IPv4 addresses. init must store a Context first, because the
 * IMEI, MAC, storage and network lookups read it; before that, getImei and getWifiMacAddress
 * return null and isWifiConnected returns false. getStoragePath picks internal or removable
 * storage from a saved preference, and the volume scan goes through reflection helpers that return
 * null instead of throwing. App version lookups use ASapplication's context rather than the one
 * given to init.
 */
package com.talletia.share.platform;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.telephony.TelephonyManager;

import com.talletia.share.db.ASsharedPre;
import com.talletia.share.log.ASlog;
import com.talletia.share.util.ASapplication;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class ASlocalInfo {
	private final static String TAG = "ASlocalInfo";

	/**
	 * model, imei, osVersion, phonePath and mac_address_wifi act as lazy caches keyed on null, so
	 * a lookup that produced null is retried on the next call. sdcardPath and internalSdcardPath
	 * are reassigned on every call and only hold the last result.
	 */
	private static String model = null;
	private static String imei = null;
	private static String osVersion = null;
	private static String sdcardPath = null;
	private static String phonePath = null;
	private static String internalSdcardPath = null;
	private static String mac_address_wifi = null;
	private static Context mContext = null;

	/**
	 * A pair filled together by either version getter. Null text and code 0 mean the version has
	 * not been loaded, and both stay unset when the package lookup fails.
	 */
	private static String app_version_text = null;
	private static int app_version_code = 0;

	/**
	 * The context is stored before getImei runs, because that method returns null without it.
	 * Calling getModel and getImei here fills their caches up front.
	 */
	public static void init(Context con) {
		mContext = con;
		ASlocalInfo.getModel();
		ASlocalInfo.getImei();
	}

	/**
	 * Queries the package manager for the hard-coded package name and sets both text and code
	 * together. A later getAppVersionCode therefore finds the code already non-zero and skips its
	 * own lookup. On NameNotFoundException it only prints the trace and returns null, so the next
	 * call tries again.
	 */
	public static String getAppVersion() {
		if (null == app_version_text) {
			PackageManager pm = ASapplication.getAppContext()
					.getPackageManager();

			PackageInfo packInfo = null;

			String pkg_name = "com.talletia.share.overseas";
			try {
				packInfo = pm.getPackageInfo(pkg_name,
						PackageManager.GET_UNINSTALLED_PACKAGES);
				app_version_text = packInfo.versionName;
				app_version_code = packInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return app_version_text;
	}

	/**
	 * Mirrors getAppVersion but keys on the code: 0 triggers the lookup, so a package whose
	 * versionCode really is 0 is queried on every call.
	 */
	public static int getAppVersionCode() {
		if (app_version_code == 0) {
			PackageManager pm = ASapplication.getAppContext()
					.getPackageManager();

			PackageInfo packInfo = null;
			String pkg_name = "com.talletia.share.overseas";
			try {
				packInfo = pm.getPackageInfo(pkg_name,
						PackageManager.GET_UNINSTALLED_PACKAGES);
				app_version_text = packInfo.versionName;
				app_version_code = packInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		return app_version_code;
	}

	public static String getModel() {
		if (null == model) {
			model = android.os.Build.MODEL;
			ASlog.i(TAG, "[getModel] model = " + model);
		}
		return model;
	}

	/**
	 * Asks TelephonyManager for the device ID once. Any exception from the call is logged and
	 * leaves imei null, so a later call queries again.
	 */
	public static String getImei() {
		if (null == mContext) {
			return null;
		}

		if (null != imei) {
			return imei;
		}
		try {
			TelephonyManager tm = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				imei = tm.getDeviceId();
				ASlog.i(TAG, "[getImei] imei = " + imei);
			}
		} catch (final Exception ex) {
			ASlog.i(TAG, "[getImei] occur exception : " + ex.toString());
			ex.printStackTrace();
		}

		return imei;
	}

	public static String getOsVersion() {
		if (osVersion == null) {
			osVersion = android.os.Build.VERSION.RELEASE;
			ASlog.i(TAG, "[getOsVersion] osVersion = " + osVersion);
		}
		return osVersion;
	}

	/**
	 * Unlike the other build values this is not cached: it reads SDK_INT and logs on each call.
	 */
	public static int getSdkVersion() {
		int sdkVersion = android.os.Build.VERSION.SDK_INT;
		ASlog.i(TAG, "[getSdkVersion] sdkVersion = " + sdkVersion);
		return sdkVersion;
	}

	/**
	 * Same pattern as getImei. A connection info with a null MAC leaves the cache null, so the
	 * next call asks WifiManager again.
	 */
	public static String getWifiMacAddress() {
		if (null == mContext) {
			return null;
		}

		if (null != mac_address_wifi) {
			return mac_address_wifi;
		}

		try {
			WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			if (wifiMgr != null) {
				WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
				if (wifiInfo != null) {
					mac_address_wifi = wifiInfo.getMacAddress();
					ASlog.i(TAG, "[getWifiMacAddress] wifi mac address = "
							+ mac_address_wifi);
				}
			}
		} catch (final Exception exception) {
			ASlog.i(TAG,"[getWifiMacAddress] exception of get wifi mac address : "	+ exception.toString());
			exception.printStackTrace();
		}

		return mac_address_wifi;
	}

	public static String getPhonePath() {
		if (null == phonePath) {
			// Caches the absolute path of the system root directory that Environment reports.
			phonePath = Environment.getRootDirectory().getAbsolutePath();
			ASlog.i(TAG, "[getPhonePath] phone path = " + phonePath);
		}
		return phonePath;
	}

	/**
	 * Recomputed on each call by scanning for the first mounted non-removable volume, so the
	 * result can change as volumes mount and can be null.
	 */
	public static String getInternalSdcardPath() {
		internalSdcardPath = getSdcardPath(false);
		ASlog.i(TAG, "[getInternalSdcardPath] internal sdcard path = "
				+ internalSdcardPath);
		return internalSdcardPath;
	}

	/**
	 * Same scan for removable volumes. It returns null when none is mounted, which getStoragePath
	 * treats as its cue to fall back to internal storage.
	 */
	public static String getExternalSdcardPath() {
		sdcardPath = getSdcardPath(true);
		ASlog.i(TAG, "[getExternalSdcardPath] external sdcard path = "
				+ sdcardPath);
		return sdcardPath;
	}

	// Finds the first mounted storage volume whose removability matches, via hidden StorageManager APIs.
	private static String getSdcardPath(boolean isRemovable) {
		String return_string = null;
		// Compared as text, because the reflected isRemovable result is a boxed Boolean whose
		// toString is "true" or "false".
		String isRemovable_string = Boolean.toString(isRemovable);
		StorageManager sm = (StorageManager) mContext
				.getSystemService(Context.STORAGE_SERVICE);
		// A null from the reflection helper (the method is absent or it threw) ends the search
		// with null.
		Object storageVolumes = callDeprecatedMethodWithOutArguement(sm,
				"getVolumeList");

		if (storageVolumes == null) {
			return_string = null;
		} else {
			int nVolumes = arrayLength(storageVolumes);
			if (nVolumes == 0) {
				return_string = null;
			} else {
				// Volumes are checked in list order and the loop breaks on the first match. For
				// example, with isRemovable true and volumes [internal (false), card (true,
				// mounted)], i=0 is skipped and i=1 returns the card path.
				for (int i = 0; i < nVolumes; ++i) {
					Object volumeI = getObjFromArray(storageVolumes, i);
					Object isRemovableReturnValueObj = callDeprecatedMethodWithOutArguement(
							volumeI, "isRemovable");

					String isRemovableReturnValue = isRemovableReturnValueObj
							.toString();
					if (isRemovableReturnValue.equals(isRemovable_string)) {
						Object pathObj = callDeprecatedMethodWithOutArguement(
								volumeI, "getPath");

						if (null != pathObj) {
							// getVolumeState is resolved with a String parameter and is passed the
							// object returned by getPath. A null state skips the volume.
							Object stateObj = callDeprecatedMethodWithOneArgumentAndReturnObject(
									sm, String.class, "getVolumeState", pathObj);
							if (stateObj != null) {
								String state = (String) stateObj;
								// Read-only mounts count as usable, so a read-only volume can
								// still be chosen.
								if (state.equals(Environment.MEDIA_MOUNTED)
										|| state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
									return_string = pathObj.toString();
									ASlog.i(TAG,"[getSdcardPath] return Array(" + Integer.toString(i)+") "+ return_string);
									break;
								}
							}
						}
					}
				}
			}
		}
		return return_string;
	}

	/**
	 * A preference value of 1 selects internal storage only. Any other value tries removable
	 * storage first and falls back to internal when no removable volume is mounted. A found path
	 * gets a fixed subfolder ending in a slash, so a file name can be appended directly; null
	 * passes through unchanged.
	 */
	public static String getStoragePath() {
		int save_path_type = ASsharedPre.getSavePath();
		String storage_path = null;
		// 1 means saving on the phone
		if (1 == save_path_type) {
			ASlog.i(TAG, "SAVE_ON_PHONE");
			storage_path = getInternalSdcardPath();
		} else {
			ASlog.i(TAG, "SAVE_SD");
			storage_path = getExternalSdcardPath();
			if (null == storage_path) {
				storage_path = getInternalSdcardPath();
			}
		}
		if (storage_path != null) {
			storage_path += "/AliveShare/";
		}
		ASlog.i(TAG, "[getStoragePath] save path = " + storage_path);
		return storage_path;
	}

	/**
	 * Reports only the TYPE_WIFI network's connected flag; other network types do not count here.
	 */
	public static boolean isWifiConnected() {
		if (null == mContext) {
			return false;
		}

		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifiNetworkInfo.isConnected();
	}

	/**
	 * Walks every interface and every address, keeping non-loopback IPv4 strings in enumeration
	 * order; IPv6 addresses fail the InetAddressUtils check. Any exception is printed and whatever
	 * was gathered so far is returned, so the list may be empty but is never null.
	 */
	public static ArrayList<String> getLocalIp() {
		ArrayList<String> vec_ip_address = new ArrayList<String>();
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					String ipAddress = inetAddress.getHostAddress();
					if (!inetAddress.isLoopbackAddress()
							&& InetAddressUtils.isIPv4Address(ipAddress)) {
						vec_ip_address.add(ipAddress);
					}

				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return vec_ip_address;
	}
	
	public static ArrayList<String> getLocalIp(String strIntfName) {
		ArrayList<String> vec_ip_address = new ArrayList<String>();
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				// The name match is exact and case-sensitive, and interfaces with a null name are
				// skipped. A null strIntfName therefore matches nothing and yields an empty list.
				if(intf.getName()==null||!intf.getName().equals(strIntfName))
					continue;
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					String ipAddress = inetAddress.getHostAddress();
					if (!inetAddress.isLoopbackAddress()
							&& InetAddressUtils.isIPv4Address(ipAddress)) {
						vec_ip_address.add(ipAddress);
					}

				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return vec_ip_address;
	}

	/**
	 * Returns 0 for a non-array object, which getSdcardPath treats like an empty volume list.
	 */
	private static int arrayLength(Object array) {
		int ret_val = 0;
		Class<? extends Object> cls = array.getClass();
		if (cls.isArray()) {
			ret_val = Array.getLength(array);
		}
		return ret_val;
	}

	/**
	 * Returns null for a non-array. Array.get throws for an index out of range, so callers keep i
	 * below arrayLength.
	 */
	private static Object getObjFromArray(Object array, int i) {
		Object return_obj = null;
		Class<? extends Object> cls = array.getClass();
		if (cls.isArray()) {
			return_obj = Array.get(array, i);
		}
		return return_obj;
	}

	/**
	 * Invokes a public no-argument method by name through reflection. A missing method, an access
	 * failure or an exception thrown by the target is logged and yields null.
	 */
	private static Object callDeprecatedMethodWithOutArguement(Object target,
			String methodName) {
		Object return_obj = null;
		try {
			Method method = target.getClass().getMethod(methodName);
			if (null != method) {
				return_obj = method.invoke(target);
			} else {
				ASlog.e(TAG, methodName + "is unavailable!");
			}

		} catch (Exception e) {
			ASlog.e(TAG,
					"[callDeprecatedMethodNoArguement] occur exception: "
							+ e.toString());
			e.printStackTrace();
		}
		return return_obj;
	}

	/**
	 * Resolves a public method taking one parameter of type class1 and invokes it with argument.
	 * If argument is not assignable to class1, invoke throws IllegalArgumentException, which is
	 * caught, logged and turned into null like any other failure.
	 */
	@SuppressWarnings("unchecked")
	private static Object callDeprecatedMethodWithOneArgumentAndReturnObject(
			Object target, @SuppressWarnings("rawtypes") Class class1,
			String methodName, Object argument) {
		Object ret = null;
		try {
			ASlog.i(TAG, "callDeprecatedMethodWithOneArgumentAndReturnObject obj = "
					+ target+" ;methodName = "+methodName);
			Method method = target.getClass().getMethod(methodName, class1);
			if (null != method) {
				ret = method.invoke(target, argument);
			} else {
				ASlog.e(TAG, methodName + "is unavailable!");
			}
		} catch (Exception ex) {
			ASlog.e(TAG,"callDeprecatedMethodWithOneArgumentAndReturnObject Exception " + ex.toString());
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns true as soon as any network listed by getAllNetworkInfo is CONNECTED, whatever its
	 * type. It returns false when the manager or the array is null or nothing is connected.
	 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (mConnectivityManager != null) {
			NetworkInfo[] mNetworkInfo = mConnectivityManager
					.getAllNetworkInfo();
			if (mNetworkInfo != null) {
				for (int i = 0; i < mNetworkInfo.length; i++) {
					if (mNetworkInfo[i].getState() == NetworkInfo.State.CONNECTED)
						return true;
				}
			}
		}
		return false;
	}
}
