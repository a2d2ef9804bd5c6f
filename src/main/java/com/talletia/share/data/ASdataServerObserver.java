/*
 * Callbacks through which the data server reports progress, each connection's final result code,
 * and chosen local paths.
 */
package com.talletia.share.data;

import com.talletia.share.platform.ASTSFileInfo;

public interface ASdataServerObserver
{
	public void notifyDataServerProgress(ASTSFileInfo fileInfo, long total);
	public void onDataServerOver(ASTSFileInfo fileInfo, int result);
	public void onDataServerPathChange(long id, ASTSFileInfo fileInfo);
}
