/*
 * An Application subclass that holds process-wide static state for sharing: the app context, a
 * lazily created service agent and Wi-Fi client, the pending files and text to send,
 * backup-capability flags and the update cancel flag. onCreate must run before the static helpers,
 * since they read context and fileListToSend. init then sets up services, storage folders, the
 * history database and the self-install receiver, and unInit tears them down. Sound cues and the
 * backup-capability probe each run on a new thread.
 */
package com.talletia.share.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.talletia.backup.common.CommonFunctions;
import com.talletia.share.constant.ASconstant;
import com.talletia.share.control.ASserviceAgent;
import com.talletia.share.db.ASsharedPre;
import com.talletia.share.log.ASlog;
import com.talletia.share.platform.ASlocalInfo;
import com.talletia.share.provide.AShistoryRecordProvider;
import com.talletia.share.service.ASWifiDevClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ASapplication extends Application {
	private static final String TAG = "ASapplication";
	/**
	 * Set in onCreate; the static helpers here read it, so they need onCreate to have run.
	 */
	private static Context context;
	private static ASserviceAgent agent = null;
	private static ASWifiDevClient wifiClient = null; // wifi设备实例
	public static ArrayList<String> sendedPath = new ArrayList<String>();
	public static ArrayList<String> neededBackupApps = new ArrayList<String>();

	private static ArrayList<Uri> fileListToSend = null; // 发送内容列表
	private static String textToSend = null;
	/**
	 * Read by ASupdateManager.checkUpdate to suppress the new-version prompt; ASupdateVersion
	 * resets it to false at the start of each check.
	 */
	public static boolean update_version_cancel_flag = false;

	/**
	 * Stays false until CheckBackupAppCapabilityThread finishes and stores its probe result.
	 */
	private static boolean can_backup_app = false;

	private static boolean remote_can_backup_app = false;

	private static String jifenshangcheng = "";

	/**
	 * A single instance, registered in init and unregistered in unInit. Android's
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
	 * unInit needs a prior init.
	 */
	private static BroadcastReceiver installMyselfReceiver = new InstallMyselfReceiver();

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		ASlog.i(TAG, " onCreate: ");
		ASsharedPre.init(context);
		ASlocalInfo.init(context);
		// Created here so the add, get and clear helpers for pending files have a list to work on.
		fileListToSend = new ArrayList<Uri>();

	}

	public static Context getAppContext() {
		return context;
	}

	/**
	 * Replaces any agent or Wi-Fi client that the getters already created lazily. On SDK 19 and
	 * later, the save-path setting is written before the storage folders are created; the folder
	 * result is ignored.
	 */
	public static void init() {
		// 初始化服务
		agent = new ASserviceAgent(context);
		wifiClient = new ASWifiDevClient(context);
		wifiClient.registerService();
		wifiClient.saveWifiState();
		if(ASlocalInfo.getSdkVersion() >= 19) {
			ASsharedPre.setSavePath(1);
		}
		initStorageFolder(); // receive folders, so the first incoming file has a place
		AShistoryRecordProvider.initHistoryDB(context);
		context.registerReceiver(installMyselfReceiver,
				new IntentFilter(ASconstant.ACTION_INSTALL_MYSELF));
	}

	public static void unInit() {
		unRegisterAllHandler(); // 取消所有消息注册
		getASserviceAgent().clearNodeList(); // 清除节点信息
		getASserviceAgent().unInitService();
		getASWifiDevClient().unRegisterService(); // 取消服务
		getASWifiDevClient().restoreWifiState(); // 还原wifi状态
		context.unregisterReceiver(installMyselfReceiver);
	}

	/** 获取service代理实例 */
	public static ASserviceAgent getASserviceAgent() {
		// Lazy creation covers calls made before init; init later replaces this instance with a
		// new one.
		if (agent == null) {
			agent = new ASserviceAgent(context);
		}
		return agent;
	}

	/** 获取wifi设备服务实例 */
	public static ASWifiDevClient getASWifiDevClient() {
		if (wifiClient == null) {
			wifiClient = new ASWifiDevClient(context);
		}
		return wifiClient;
	}

	/** 取消所有handler注册 */
	public static void unRegisterAllHandler() {
		// 服务消息取消注册
		getASWifiDevClient().unRegisterService();
		// wifi ap的消息通信处理
		getASWifiDevClient().unRegisterAPHandle();

	}

	/**
	 * 判断程序是否在前台显示
	 * 
	 * @param context
	 */
	public static boolean isTopActivity(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the single top task is requested. An empty list, or a top activity from another
		// package, gives false.
		List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
		if (tasksInfo.size() > 0) {
			ASlog.i(TAG, " isTopActivity: "
					+ tasksInfo.get(0).topActivity.getPackageName());
			// 应用程序位于堆栈的顶层
			if ("com.talletia.share.overseas".equals(tasksInfo.get(0).topActivity
					.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns false only when no storage path is known; otherwise returns true whether or not
	 * mkdirs succeeds.
	 */
	public static boolean initStorageFolder() {
		boolean success = true;
		String save_path = ASlocalInfo.getStoragePath();
		if (save_path == null) {
			return false;
		}
		File sd_root = new File(save_path);
		if (!sd_root.exists()) {
			sd_root.mkdirs();
		}

		// Subfolder paths are built by plain concatenation: a save_path of /storage/share/ gives
		// /storage/share/app/, while /storage/share gives /storage/shareapp/.
		String app_path = save_path + "app/";
		String photo_path = save_path + "photo/";
		String music_path = save_path + "music/";
		String video_path = save_path + "video/";
		String other_path = save_path + "other/";
		String backup_path = save_path + "backup/";
		String folder_path = save_path + "folder/";

		File app_folder = new File(app_path);
		if (!app_folder.exists()) {
			app_folder.mkdirs();
		}
		File photo_folder = new File(photo_path);
		if (!photo_folder.exists()) {
			photo_folder.mkdirs();
		}
		File music_floder = new File(music_path);
		if (!music_floder.exists()) {
			music_floder.mkdirs();
		}
		File video_folder = new File(video_path);
		if (!video_folder.exists()) {
			video_folder.mkdirs();
		}
		File other_folder = new File(other_path);
		if (!other_folder.exists()) {
			other_folder.mkdirs();
		}
		File backup_folder = new File(backup_path);
		if (!backup_folder.exists()) {
			backup_folder.mkdirs();
		}
		File folder_folder = new File(folder_path);
		if (!folder_folder.exists()) {
			folder_folder.mkdirs();
		}

		return success;
	}

	// play audio

	public static void playNewUserNoticeAudio() {
		// Each cue plays only when ASsharedPre.getAudioMode() is true; the id names a raw
		// resource.
		if (ASsharedPre.getAudioMode()) {
			playAudio("zas_appear");
		}

	}

	public static void playConnectSuccessAudio() {
		if (ASsharedPre.getAudioMode()) {
			playAudio("zas_success");
		}
	}

	public static void playReceiveFileAudio() {
		if (ASsharedPre.getAudioMode()) {
			playAudio("zas_receive");
		}
	}

	public static void playSendFileAudio() {
		if (ASsharedPre.getAudioMode()) {
			playAudio("zas_speed");
		}
	}

	/**
	 * Starts a fresh thread for each cue, so overlapping calls can play at the same time.
	 */
	private static void playAudio(String id) {
		MyAudio audio = new MyAudio(id);
		audio.start();
	}

	public static void startActivityWithAnim(Activity activity,
			Class<?> activity_class) {
		ASlog.i(TAG, "[startActivityWithAnim] activity = "
				+ activity.toString() + "   activity_class = "
				+ activity_class.toString());
		Intent intent = new Intent(activity, activity_class);
		activity.startActivity(intent);
		// Transition animations are applied only on SDK 5 or later, directly after startActivity
		// as overridePendingTransition requires.
		if (ASlocalInfo.getSdkVersion() >= 5) { // Android 2.0 support
			activity.overridePendingTransition(ASresourceUtil.getAnimId(
					activity, "zas_enter_animation"), ASresourceUtil
					.getAnimId(activity, "zas_static_animation"));
		}
	}

	/**
	 * Plays one raw sound, skipping it when notification volume is 0 or MediaPlayer.create returns
	 * null; the player releases itself on completion.
	 */
	static class MyAudio extends Thread {
		private String id = "";

		public MyAudio(String id) {
			this.id = id;
		}

		@Override
		public void run() {
			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			int volume = audioManager
					.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			if (volume > 0) {
				MediaPlayer notice = MediaPlayer.create(context,
						ASresourceUtil.getRawId(context, id));
				if (notice != null) {
					notice.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
					notice.start();
				}
			}
		}
	}

	/**
	 * Appends to the list created in onCreate; duplicates are kept.
	 */
	public static void addFileListToSend(Uri u) {
		fileListToSend.add(u);
	}

	/**
	 * Replaces any earlier text rather than appending to it.
	 */
	public static void addTextToSend(String text) {
		textToSend = text;
	}

	public static String getTextToSend() {
		return textToSend;
	}

	/**
	 * Returns the live list, so callers see later additions and can change it.
	 */
	public static ArrayList<Uri> getFileListToSend() {
		return fileListToSend;
	}

	/**
	 * Clears both the file list and the text, ending the pending share.
	 */
	public static void clearFileListToSend() {
		fileListToSend.clear();
		textToSend = null;
	}

	public static void setJifenShangcheng(String jifen) {
		jifenshangcheng = jifen;
	}

	public static String getJifenShangcheng() {
		return jifenshangcheng;
	}

	/**
	 * Each call starts a new probe thread; isSupportBackupApp reports false until one finishes.
	 */
	public static void startCheckBackupAppCapabilityThread() {
		CheckBackupAppCapabilityThread thread = new CheckBackupAppCapabilityThread();
		thread.start();
	}

	public static boolean isSupportBackupApp() {
		return can_backup_app;
	}

	public static void setRemoteIsSupportBackupApp(boolean sup) {
		remote_can_backup_app = sup;
	}

	public static boolean getRemoteIsSupportBackupApp() {
		return remote_can_backup_app;
	}

	/** Hands the APK a peer sent for "updateMyself" to the installer once its signature matches this app's. */
	static class InstallMyselfReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			String path = intent.getStringExtra("path");
			// A missing path or a failed ASserviceAgent.isSignedLikeInstalledPackage check ends
			// handling without any action.
			if (path == null || !ASserviceAgent.isSignedLikeInstalledPackage(path)) {
				return;
			}
			Intent install = new Intent(Intent.ACTION_VIEW);
			// A receiver's Context has no activity task, so NEW_TASK is needed to start the
			// installer from here.
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			install.setDataAndType(Uri.parse("file://" + path),
					"application/vnd.android.package-archive");
			ctx.startActivity(install);
		}

	}

	public static class CheckBackupAppCapabilityThread extends Thread {

		@Override
		public void run() {
			// The result of CommonFunctions.isBSocket6939IsListen on the app context becomes the
			// value that isSupportBackupApp returns.
			can_backup_app = CommonFunctions
					.isBSocket6939IsListen(getAppContext());
			ASlog.i(TAG, "isBSocket6939IsListen result = " + can_backup_app);
		}

	}

}
