package com.talletia.share;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.nio.file.Files;

/** The host's part of a phone under Robolectric: a mounted internal storage volume with free space. */
public final class HostDevice {

	private HostDevice() {
	}

	/** Mounts a fresh internal volume and returns its root; the app keeps its files under root/AliveShare/. */
	public static File mountStorage() throws Exception {
		File root = Files.createTempDirectory("sdcard").toFile();
		Context context = RuntimeEnvironment.getApplication();
		StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		shadowOf(sm).resetStorageVolumeList();
		shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("internal", root, "internal",
				UserHandle.getUserHandleForUid(0), "mounted").setIsRemovable(false).setIsPrimary(true).build());
		setFreeSpace(root, 1 << 20);
		return root;
	}

	/** Registers the free blocks (4 KiB each) StatFs reports for the volume and its app folder. */
	public static void setFreeSpace(File root, int freeBlocks) {
		for (String path : new String[] { root.getPath(), root.getPath() + "/", root.getPath() + "/AliveShare/",
				root.getPath() + "/AliveShare" }) {
			ShadowStatFs.registerStats(path, 1 << 21, freeBlocks, freeBlocks);
		}
	}
}
