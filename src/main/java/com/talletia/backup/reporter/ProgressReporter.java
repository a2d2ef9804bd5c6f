/*
 * Turns backup and restore progress callbacks into android.os.Message objects posted to one
 * Handler, so the receiver handles them on that Handler's thread. Each callback uses a fixed what
 * code from 0 to 10 and puts counts, types or status values in arg1 and arg2; progress updates
 * also carry the composer's attached object in obj. The receiver must decode messages by these
 * codes.
 */
package com.talletia.backup.reporter;

import android.os.Handler;
import android.os.Message;

import com.talletia.backup.composer.Composer;

import junit.framework.Assert;

public class ProgressReporter implements IProgressReporter {

	private Handler handler = null;

	public ProgressReporter(Handler handler) {
		this.handler = handler;
		// junit Assert throws at construction on a null handler, so every later sendMessage has a
		// target.
		Assert.assertNotNull(this.handler);

	}

	@Override
	public void updateStartStauts(Composer composer) {
		Message msg = new Message();
		msg.what = 0;
		// The type is sent as its enum ordinal, so reordering that enum changes the values
		// receivers see.
		msg.arg1 = composer.getType().ordinal();
		msg.arg2 = composer.getTotalNum();
		handler.sendMessage(msg);
	}

	@Override
	public void updateProcessStatus(Composer composer) {
		Message msg = new Message();
		msg.what = 1;
		msg.arg1 = composer.getType().ordinal();
		// The current count goes in arg2 next to the type in arg1, so a receiver can compare it
		// with the total sent by updateStartStauts for the same type.
		msg.arg2 = composer.getCurNum();
		msg.obj = composer.getAttached();
		handler.sendMessage(msg);
	}

	@Override
	public void updateEndStatus(int type, int result) {
		Message msg = new Message();
		msg.what = 2;
		msg.arg1 = type;
		msg.arg2 = result;
		handler.sendMessage(msg);
	}

	@Override
	public void postMsgAllComposerDataCount(int msg_arg) {
		Message msg = new Message();
		msg.what = 3;
		msg.arg1 = msg_arg;
		handler.sendMessage(msg);
	}

	@Override
	public void postMsgAllComposerCompleted() {
		Message msg = new Message();
		msg.what = 4;
		handler.sendMessage(msg);
	}

	@Override
	public void postMsgComposerZipedCompleted(int status) {
		Message msg = new Message();
		msg.what = 5;
		msg.arg1 = status;
		handler.sendMessage(msg);
	}

	@Override
	public void updateCloudBackupFinish(int status) {
		Message msg = new Message();
		msg.what = 6;
		msg.arg1 = status;
		handler.sendMessage(msg);
	}

	@Override
	public void updateCloudRestoreFinish(int status) {
		Message msg = new Message();
		msg.what = 7;
		msg.arg1 = status;
		handler.sendMessage(msg);
	}

	@Override
	public void updateCloudDownloadStatus(int downloadStatus) {

		Message msg = new Message();
		msg.what = 8;
		msg.arg1 = downloadStatus;
		handler.sendMessage(msg);

	}

	@Override
	public void cloudRestoreStart() {
		Message msg = new Message();
		msg.what = 9;
		handler.sendMessage(msg);

	}

	@Override
	public void cryptStatus(int cryptStatus) {
		Message msg = new Message();
		msg.what = 10;
		msg.arg1 = cryptStatus;
		handler.sendMessage(msg);
	}

}
