/*
 * Callbacks through which composers report the start, progress and end of each composer, totals
 * and completion of the whole run, zipping, cloud backup, restore and download, and crypt status.
 */
package com.talletia.backup.reporter;

import com.talletia.backup.composer.Composer;

/**
 * Receives the progress events of the composers.
 */
public interface IProgressReporter {

	void updateStartStauts(Composer composer);

	void updateProcessStatus(Composer composer);

	void updateEndStatus(int type, int result);

	void postMsgAllComposerDataCount(int msg_arg);

	void postMsgAllComposerCompleted();

	void postMsgComposerZipedCompleted(int status);

	void updateCloudBackupFinish(int status);

	void updateCloudRestoreFinish(int status);

	void updateCloudDownloadStatus(int downloadStatus);

	void cloudRestoreStart();

	void cryptStatus(int cryptStatus);
}
