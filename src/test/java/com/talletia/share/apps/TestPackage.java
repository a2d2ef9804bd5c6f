package com.talletia.share.apps;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** A small third-party app for the app move: a real APK built with aapt, installed with a data folder. */
final class TestPackage {

	static final String NAME = "org.example.notes";

	private static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

	private TestPackage() {
	}

	/** Builds the APK (label and icon as resources, as the APK reader needs) into a new folder. */
	static File buildApk() throws Exception {
		File dir = Files.createTempDirectory("notes-apk").toFile();
		new File(dir, "res/drawable").mkdirs();
		new File(dir, "res/values").mkdirs();
		Files.copy(new File("src/main/res/drawable/zas_icon_app.png").toPath(), new File(dir, "res/drawable/icon.png").toPath());
		Files.writeString(new File(dir, "res/values/strings.xml").toPath(),
				"<resources><string name=\"app_name\">Notes</string></resources>");
		Files.writeString(new File(dir, "AndroidManifest.xml").toPath(),
				"<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + NAME
						+ "\" android:versionCode=\"3\" android:versionName=\"1.2\">"
						+ "<application android:label=\"@string/app_name\" android:icon=\"@drawable/icon\"/></manifest>");
		File apk = new File(dir, "notes.apk");
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", dir + "/AndroidManifest.xml", "-S",
				dir + "/res", "-I", FRAMEWORK_RES, "-F", apk.getPath()).redirectErrorStream(true).start();
		if (!aapt.waitFor(30, TimeUnit.SECONDS) || aapt.exitValue() != 0) {
			throw new IllegalStateException("aapt failed: " + new String(aapt.getInputStream().readAllBytes()));
		}
		return apk;
	}

	/** Installs the APK as the package manager would, with its code at the APK and its data in dataDir. */
	static void install(Context context, File apk, File dataDir) {
		PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.publicSourceDir = apk.getPath();
		info.applicationInfo.dataDir = dataDir.getPath();
		info.applicationInfo.uid = 10077;
		dataDir.mkdirs();
		shadowOf(context.getPackageManager()).installPackage(info);
	}
}
