/*
 * Runs one update check on its own thread, first clearing the shared cancel flag so a cancel from
 * an earlier check does not suppress this check's prompt.
 */
package com.talletia.share.update;

import android.content.Context;
import android.os.Handler;

import com.talletia.share.util.ASapplication;

public class ASupdateVersion extends Thread {

	Context mContext = null;
	public boolean mHand = false;
	Handler mHandler = null;

	public ASupdateVersion(Context context, boolean hand, Handler handler) {
		mContext = context;
		mHand = hand;
		mHandler = handler;
	}

	@Override
	public void run() {
		ASapplication.update_version_cancel_flag = false;
		ASupdateManager manager = new ASupdateManager(mContext, mHand, mHandler);
		manager.checkUpdate();
	}

}
