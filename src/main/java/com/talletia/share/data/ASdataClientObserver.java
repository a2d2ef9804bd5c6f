/*
 * Receives byte progress and one final result code per sent item.
 */
package com.talletia.share.data;

import com.talletia.share.platform.ASTSFileInfo;

public interface ASdataClientObserver {
	public void notifyDataClientProgress(ASTSFileInfo info, long offset);
	public void onDataClientOver(ASTSFileInfo info, int resultCode);
}
