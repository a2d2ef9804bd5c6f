/*
 * Checks a remote server for a newer build and reports the outcome to a Handler supplied by the
 * caller. The constructor builds the JSON request once, from the installed version code and the
 * device language. checkUpdate tests connectivity first, then calls update to POST that request
 * and read the reply. It parses the first element of the returned JSON array and posts one of
 * three message codes. update blocks on network I/O, so checkUpdate blocks its calling thread;
 * ASupdateVersion runs it on its own thread.
 */
package com.talletia.share.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.talletia.share.db.ASsharedPre;
import com.talletia.share.log.ASlog;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASnetwork;
import com.talletia.share.util.ASresourceUtil;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ASupdateManager {
	private static final String TAG = "ASupdateManager";
	private static final String UPDATE_URL = "http://update.example:10003/appupgrade/multiupdate";

	/**
	 * Static, so each new instance replaces the context that every instance sees.
	 */
	private static Context mContext = null;
	private static String apkDownloadUrl = null; // 地址

	/**
	 * True for a user-started check. Only then are the network-error and no-update messages
	 * posted; the new-version message is posted either way.
	 */
	private boolean mIsHand = false;
	private Handler mMainHandler = null;

	private String jsonString = null;

	private static final int NET_ERR_PROMPT = 5;
	private static final int NEW_VERSION_PROMPT = 6;
	private static final int NO_NEW_VERSION_PROMPT = 7;

	public ASupdateManager(Context context, boolean isHand, Handler handler) {
		mContext = context;
		mIsHand = isHand;

		mMainHandler = handler;

		// The version code is 0 when the package lookup fails, so the request then reports version
		// 0.
		int versionCode = getVersionCode(mContext);
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("appName", "AliveShare");
			jsonObj.put("versionCode", versionCode);
			jsonObj.put("country", "GENERIC");
			jsonObj.put("operator", "GENERIC");
			jsonObj.put("device", "GENERIC");
			jsonObj.put("customName1", "appType");
			jsonObj.put("customValue1", "CloudService");
			jsonObj.put("client_locale", mContext.getResources()
					.getConfiguration().locale.getLanguage());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		jsonString = jsonObj.toString();
	}

	/**
	 * Looks up a fixed package name rather than the context's own package, and returns 0 if that
	 * package is not installed.
	 */
	public int getVersionCode(Context context) {
		int version = 0;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					"com.talletia.share.overseas", 0);
			version = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	public String update() {
		String result = null;
		ASlog.i(TAG, "UPDATE_URL-->" + UPDATE_URL);
		HttpURLConnection httpURLConnection = null;
		try {
			URL url = new URL(UPDATE_URL);

			httpURLConnection = (HttpURLConnection) url.openConnection();

			httpURLConnection.setDoInput(true);
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setUseCaches(false);
			httpURLConnection.setRequestProperty("Content-type",
					"application/json");
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.connect();

			// The bytes sent are an object stream carrying the Java serialization of the JSON
			// string, not the raw JSON text.
			ObjectOutputStream objOutputStream = new ObjectOutputStream(
					httpURLConnection.getOutputStream());
			objOutputStream.writeObject(jsonString);
			objOutputStream.flush();
			objOutputStream.close();

			// Any status other than 200 leaves result null, which checkUpdate treats as a network
			// error.
			if (httpURLConnection.getResponseCode() == 200) {
				// This stream resolves only java.lang.String descriptors and refuses every proxy
				// class. readObject therefore yields a String or throws InvalidClassException, and
				// the catch below turns that into a null result.
				ObjectInputStream objInputStream = new ObjectInputStream(
						httpURLConnection.getInputStream()) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						if (!String.class.getName().equals(desc.getName())) {
							throw new InvalidClassException(desc.getName(),
									"unexpected class in response");
						}
						return super.resolveClass(desc);
					}

					@Override
					protected Class<?> resolveProxyClass(String[] interfaces)
							throws IOException, ClassNotFoundException {
						throw new InvalidClassException("proxy",
								"unexpected class in response");
					}
				};
				Object object = objInputStream.readObject();
				// A serialized null makes toString throw NullPointerException; like every other
				// failure here, it is caught and null is returned.
				result = object.toString();
			}

		} catch (Exception e) {
			ASlog.e(TAG, "http connection" + e.toString());
			e.printStackTrace();
		} finally {
			if (httpURLConnection != null)
				httpURLConnection.disconnect();
		}

		return result;
	}

	public void checkUpdate() {
		// When offline, returns without a request; only a user-started check is told.
		if (!ASnetwork.isNetworkAvailable(mContext)) {
			if (mIsHand) {
				mMainHandler.sendEmptyMessage(NET_ERR_PROMPT);
			}
			return;
		}

		String result = update();
		ASlog.i(TAG, "return result-->" + result);
		if (null == result) {
			if (mIsHand) {
				mMainHandler.sendEmptyMessage(NET_ERR_PROMPT);
			}
			return;
		}

		try {
			JSONArray jsonArray = new JSONArray(result);
			// Only the first array element is read. An empty array, a non-object entry or a
			// missing field throws JSONException and lands in the catch below.
			JSONObject jsonObj = jsonArray.getJSONObject(0);
			if (jsonObj.getBoolean("hasUpdate")) {
				Bundle messageBundle = new Bundle();
				// 网络下载地址
				apkDownloadUrl = jsonObj.getString("ZTE_AutoUpdate_Url");
				messageBundle.putString("apkDownloadUrl", apkDownloadUrl);
				ASlog.i(TAG, "return apkDownloadUrl-->" + apkDownloadUrl);

				StringBuffer message = new StringBuffer();
				message.append(
						String.format(
								mContext.getString(ASresourceUtil.getStringId(
										mContext, "zas_new_version")),
								jsonObj.getString("versionName")))
						.append("\r\n");
				messageBundle.putString("versionName",
						jsonObj.getString("versionName"));
				ASlog.i(TAG, "return versionName-->"
						+ jsonObj.getString("versionName"));

				// 下载文件的大小
				int size = jsonObj.getInt("size");
				// Converts bytes to megabytes with two decimals; Locale.US symbols keep '.' as the
				// separator so Float.valueOf can parse the text. For example, 1572864 gives 1.5,
				// formatted "1.50". 1000000 gives 0.9537..., formatted ".95" because '#' drops a
				// leading zero, then parsed back to 0.95.
				DecimalFormat decimalFormat = new DecimalFormat("#.00",
						new DecimalFormatSymbols(Locale.US));
				float sizeFloat = Float.valueOf(decimalFormat.format(size
						/ 1024.0f / 1024.0f));
				message.append(
						String.format(
								mContext.getString(ASresourceUtil.getStringId(
										mContext, "zas_app_size")), sizeFloat))
						.append("\r\n");
				messageBundle.putFloat("sizeFloat", sizeFloat);
				ASlog.i(TAG, "return sizeFloat-->" + sizeFloat);

				// 更新内容描述
				message.append(jsonObj.getString("summary")).append("\r\n");
				messageBundle.putString("summary",
						jsonObj.getString("summary"));
				ASlog.i(TAG, "return summary-->"
						+ jsonObj.getString("summary"));

				// A cancel flag set after ASupdateVersion cleared it suppresses the prompt, even
				// for a user-started check.
				if (!ASapplication.update_version_cancel_flag) {
					Message msg = Message.obtain();
					msg.what = NEW_VERSION_PROMPT;
					msg.setData(messageBundle);
					mMainHandler.sendMessage(msg);
				}
			} else {
				if (mIsHand) {
					mMainHandler.sendEmptyMessage(NO_NEW_VERSION_PROMPT);
				}
				// The stored flag is cleared only on a definite no-update reply, not on errors.
				ASsharedPre.setHaveUpdate(false);
			}
		} catch (JSONException e) {
			ASlog.e(TAG, "check update" + e.toString());
			e.printStackTrace();
			if (mIsHand) {
				mMainHandler.sendEmptyMessage(NET_ERR_PROMPT);
			}
		}
	}

}
