package com.talletia.backup.application.jni;

/**
 * JNI client of the root helper's binder service. The natives live in libjniapp6939, which
 * CommonFunctions loads with System.load; while it is not loaded, connect and send give -1.
 */
public class AppsBinderClient {

	private native int nativeConnect();

	private native int nativeSend(String cmd);

	/**
	 * @return below 0 when the binder service cannot be reached
	 */
	public int connect() {
		try {
			return nativeConnect();
		} catch (UnsatisfiedLinkError e) {
			return -1;
		}
	}

	/**
	 * @param cmd command text "src;des;uid;flag"
	 * @return the helper's result code, 0 = ok
	 */
	public int send(String cmd) {
		try {
			return nativeSend(cmd);
		} catch (UnsatisfiedLinkError e) {
			return -1;
		}
	}
}
