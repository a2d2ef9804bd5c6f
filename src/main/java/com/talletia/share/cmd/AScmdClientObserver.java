/*
 * Receives the command client's numeric error codes together with the affected peer address.
 */
package com.talletia.share.cmd;

public interface AScmdClientObserver {	
	void onCMDErrorOccur(int error, String remoteIP);
}
