/*
 * Runs the phone-switch screen, where the user marks this device as the new or the old phone and
 * the two devices then pair over Wi-Fi. Clicks go through ChangePhoneOnClickListener to
 * onNewPhoneClicked, onOldPhoneClicked, onInvite or onCancel, and each of these sets current_mode
 * and redraws the screen with one of the show*View methods. As the new phone, the device closes
 * Wi-Fi and opens an access point once onWifiDisabled arrives. As the old phone, it opens Wi-Fi,
 * counts backup items on a worker thread, scans into wifi_ap_array, and joins the first access
 * point found when the user taps the new-phone part. The Wi-Fi, user-connection and timer
 * callbacks all read current_mode, and onUserOnline sets the member mode and starts
 * ChangePhoneShareActivity.
 */
package com.talletia.share.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.composer.Composer;
import com.talletia.backup.composer.ComposerFactory;
import com.talletia.share.adapter.PhoneChangeAdapter;
import com.talletia.share.db.ASsharedPre;
import com.talletia.share.handler.ASconnectionTimerHandler;
import com.talletia.share.handler.ASconnectionTimerObserver;
import com.talletia.share.handler.ASuserConnectionHandler;
import com.talletia.share.handler.ASuserConnectionObserver;
import com.talletia.share.handler.ASwifiConnectionHandler;
import com.talletia.share.handler.ASwifiConnectionObserver;
import com.talletia.share.handler.ASwifiScanResultHandler;
import com.talletia.share.log.ASlog;
import com.talletia.share.platform.ASap;
import com.talletia.share.platform.ASlocalInfo;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Gets Wi-Fi, user-connection and timer callbacks through the three observer interfaces, because
 * each handler field below is built with this activity as its observer.
 */
public class ChangePhoneActivity extends BaseActivity 
                        implements ASwifiConnectionObserver,ASuserConnectionObserver ,ASconnectionTimerObserver {
	private static final String				TAG	= "ChangePhoneActivity";

	/**
	 * Screen states kept in current_mode. MODE_CONNECTING is entered only through onConnect, from
	 * MODE_OLD_PHONE, and onCancel and onUserOnline both set it back to MODE_DEFAULT.
	 */
	private static final int				MODE_DEFAULT = 0;			
	private static final int				MODE_NEW_PHONE = 1;
	private static final int				MODE_OLD_PHONE = 2;
	private static final int				MODE_CONNECTING = 3;
	
	/** 开启邀请朋友功能 */
	private CheckBox	open_invite_checkbox;
	/** 当前采用哪种方式邀请朋友 */
	private LinearLayout	invite_ways_layout;
	
	private TextView top_tip_text_view;
	private ImageView tip_tap_select_new_phone_image_view;
	
	private RelativeLayout	new_phone_part_layout;
	private ImageView new_phone_searching_progress_image_view;
	private TextView	new_phone_text_view;
	private TextView new_phone_searching_text_view;
	private TextView	new_phone_nick_name_text_view;

	private RelativeLayout	old_phone_part_layout;
	private ImageView old_phone_searching_progress_image_view;
	private TextView	old_phone_text_view;
	private TextView	old_phone_searching_text_view;
	private TextView	old_phone_nick_name_text_view;
	
	private ImageView connecting_phone_anim_view;
	private TextView operation_guide_text_view;
	/** 取消按钮 */
	private Button	cancel_button;

	/** 取消按钮所在的布局 */
	private RelativeLayout	cancel_layout;
	
	/** ui 动画效果 */
	private Animation		searching_animation;
	
	/** 邀请朋友按钮 */
	private int				open_invite_id;
	/**
	 * Runtime resource ids that the click listener compares with View.getId(). They stay 0 until
	 * initViews fills them.
	 */
	private int				new_phone_part_id;
	private int				old_phone_part_id;
	/** 取消按钮 */
	private int				cancel_button_id;

	/**
	 * The chosen role. The click paths, the Wi-Fi callbacks and showActivityView all read it, so
	 * each callback acts only in the mode it expects.
	 */
	private int current_mode = MODE_DEFAULT;
		
	/**
	 * The latest non-empty scan result, set only in old-phone mode. onConnect and
	 * showFindNewPhoneView read only element 0.
	 */
	private ArrayList <ASap> wifi_ap_array = new ArrayList<ASap>();
	
	/**
	 * Each handler is created when the field is initialized, registered in initHandlers and
	 * unregistered in onDestroy. The scan handler is also unregistered early in onUserOnline and
	 * registered again in onWifiEnabled.
	 */
	private ASwifiScanResultHandler wifi_scan_handler = new ASwifiScanResultHandler(4, this);
	private ASwifiConnectionHandler wifi_connection_handler = new ASwifiConnectionHandler(this);
	private ASuserConnectionHandler user_connection_handler = new ASuserConnectionHandler(this);
	private ASconnectionTimerHandler connectionTimerHandler = new ASconnectionTimerHandler(this);
	@Override
	public void initClass() {
		setClass(ChangePhoneActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ASresourceUtil.getLayoutId(this, "zas_change_phone_activity"));
		// init has to run after setContentView, because initViews looks up views in the inflated
		// layout.
		init();
		setIndicatorColor(0xFF72BB44);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the screen from current_mode, so coming back to the activity shows the view for
		// the state it was left in.
		showActivityView();
	}

	@Override
	protected void onDestroy() {
		// Unregisters the handlers from the shared clients and removes both pending timeouts
		// before the activity is torn down.
		unInitHandlers();
		connectionTimerHandler.removeConnectionTimeover();
		connectionTimerHandler.removeSpeakerTimeover();
		super.onDestroy();
	}

	private void init() {		
		initViews();
		initClickedCallback();
		// Handlers are registered last, after the views and listeners exist, because their
		// callbacks change those views.
		initHandlers();
	}

	private void initHandlers() {
		ASapplication.getASWifiDevClient().registerWifiScanResultHandle(wifi_scan_handler);
		ASapplication.getASWifiDevClient().registerWifiConnectionHandle(wifi_connection_handler);
		ASapplication.getASserviceAgent().registerUserStateChangeHandler(user_connection_handler);
	}

	private void unInitHandlers() {
		ASapplication.getASWifiDevClient().unRegisterWifiScanResultHandle(wifi_scan_handler);
		ASapplication.getASWifiDevClient().unRegisterWifiConnectionHandle(wifi_connection_handler);
		ASapplication.getASserviceAgent().unRegisterUserStateChangeHandler(user_connection_handler);
	}
	
	/**
	 * Looks up every view by resource name through ASresourceUtil. The ids of the clickable parts
	 * are stored in fields so the click listener can compare them.
	 */
	private void initViews() {
		open_invite_id = ASresourceUtil.getId(this, "zas_change_phone_open_invite");
		open_invite_checkbox = (CheckBox)findViewById(open_invite_id);
		
		int invite_ways_layout_id = ASresourceUtil.getId(this, "zas_change_phone_invite_friend");
		invite_ways_layout = (LinearLayout)findViewById(invite_ways_layout_id);

		new_phone_part_id = ASresourceUtil.getId(this, "zas_change_phone_new_phone_part");
		new_phone_part_layout = (RelativeLayout)findViewById(new_phone_part_id);

		old_phone_part_id = ASresourceUtil.getId(this, "zas_change_phone_old_phone_part");
		old_phone_part_layout = (RelativeLayout)findViewById(old_phone_part_id);

		int new_phone_searching_progress_id = ASresourceUtil.getId(this, "zas_change_phone_progressing_new");
		new_phone_searching_progress_image_view = (ImageView)findViewById(new_phone_searching_progress_id);
		
		int old_phone_searching_progress_id = ASresourceUtil.getId(this, "zas_change_phone_progressing_old");
		old_phone_searching_progress_image_view = (ImageView)findViewById(old_phone_searching_progress_id);
		
		int new_phone_text_view_id = ASresourceUtil.getId(this, "zas_change_phone_txt_new_phone");
		new_phone_text_view = (TextView)findViewById(new_phone_text_view_id);
		
		int new_phone_searching_text_view_id = ASresourceUtil.getId(this, "zas_change_phone_searching_new_phone");
		new_phone_searching_text_view = (TextView)findViewById(new_phone_searching_text_view_id);
		
		int new_phone_nick_name_id = ASresourceUtil.getId(this, "zas_change_phone_new_phone");
		new_phone_nick_name_text_view = (TextView)findViewById(new_phone_nick_name_id);

		int old_phone_text_view_id = ASresourceUtil.getId(this, "zas_change_phone_txt_old_phone");
		old_phone_text_view = (TextView)findViewById(old_phone_text_view_id);
		
		int old_phone_searching_text_view_id = ASresourceUtil.getId(this, "zas_change_phone_searching_old_phone");
		old_phone_searching_text_view = (TextView)findViewById(old_phone_searching_text_view_id);
		
		int old_phone_nick_name_id = ASresourceUtil.getId(this, "zas_change_phone_old_phone");
		old_phone_nick_name_text_view = (TextView)findViewById(old_phone_nick_name_id);
		
		cancel_button_id = ASresourceUtil.getId(this, "zas_change_phone_btn_cancel_connect");
		cancel_button = (Button)findViewById(cancel_button_id);

		int cancel_layout_id = ASresourceUtil.getId(this, "zas_change_phone_btm_cancel");
		cancel_layout = (RelativeLayout)findViewById(cancel_layout_id);
		
		int top_tip_view_id = ASresourceUtil.getId(this, "zas_change_phone_tip");
		top_tip_text_view = (TextView)findViewById(top_tip_view_id);
		
		int operation_guide_view_id = ASresourceUtil.getId(this, "zas_change_phone_guide");
		operation_guide_text_view = (TextView)findViewById(operation_guide_view_id);
		
		int tip_tap_view_id = ASresourceUtil.getId(this, "zas_change_phone_tip_tap_new_phone");
		tip_tap_select_new_phone_image_view = (ImageView)findViewById(tip_tap_view_id);
		
		int connecting_phone_anim_view_id = ASresourceUtil.getId(this, "zas_change_phone_connecting");
		connecting_phone_anim_view = (ImageView)findViewById(connecting_phone_anim_view_id);
		
		/** 设置寻找手机的动画效果 */
		int animation_id = ASresourceUtil.getAnimId(this, "zas_anim_choose_role_connecting_progress");
		// A single Animation object drives both the new-phone and the old-phone searching progress
		// images.
		searching_animation = AnimationUtils.loadAnimation(this, animation_id);
	}

	private void initClickedCallback() {
		ChangePhoneOnClickListener change_phone_listener = new ChangePhoneOnClickListener();
		open_invite_checkbox.setOnClickListener(change_phone_listener);
		new_phone_part_layout.setOnClickListener(change_phone_listener);
		old_phone_part_layout.setOnClickListener(change_phone_listener);
		cancel_button.setOnClickListener(change_phone_listener);
	}

	/**
	 * One listener instance serves all four clickable views and picks the action by the clicked
	 * view's id.
	 */
	private class ChangePhoneOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			ASlog.i(TAG, "*** ChangePhoneOnClickListener --> onClick ***");
			final int id = view.getId();
			
			if (new_phone_part_id == id) {
				onNewPhoneClicked();
			} else if (old_phone_part_id == id) {
				onOldPhoneClicked();
			} else if (open_invite_id == id) {
				onInvite();
			} else if (cancel_button_id == id) {
				onCancel();
			}
		}

	}
		
	/**
	 * A tap on the new-phone part is ignored while connecting. In old-phone mode it is the tap on
	 * the found new phone and starts onConnect. In any other mode it makes this device the new
	 * phone.
	 */
	private void onNewPhoneClicked() {
		if (MODE_CONNECTING != current_mode) {
			if (MODE_OLD_PHONE == current_mode) {
				onConnect();
			} else {
				/**@设置模式为新手机*/
				setCurrentMode(MODE_NEW_PHONE);
				/**@设置wifi网络未建立 */
				ASapplication.getASserviceAgent().setWifiNetworkEstablished(false);
				// Accepts network requests so the old phone can connect. Closing the access point
				// and then Wi-Fi leads on to onWifiDisabled, which opens an access point while the
				// mode is MODE_NEW_PHONE.
				ASapplication.getASserviceAgent().canAcceptNetworkRequest(true);
				ASapplication.getASWifiDevClient().closeAP();
				ASapplication.getASWifiDevClient().closeWifi();
				/**@显示新手机操作视图*/
				showNewPhoneView();
			}
		}
	}


	/**
	 * The guard skips re-entry only in MODE_OLD_PHONE. Every other mode switches this device to
	 * the old-phone role.
	 */
	private void onOldPhoneClicked() {
		if (MODE_OLD_PHONE != current_mode) {
			/**@设置模式为旧手机*/
			setCurrentMode(MODE_OLD_PHONE);
			/**@设置wifi网络未建立 */
			ASapplication.getASserviceAgent().setWifiNetworkEstablished(false);
			/**@关热点*/
			ASapplication.getASWifiDevClient().closeAP();
			/**@开wifi*/
			ASapplication.getASWifiDevClient().openWifi();
			// Backup items are counted on a worker thread while the Wi-Fi steps go on, and the
			// view is shown without waiting for that thread.
			new InitBackupItems(ChangePhoneActivity.this).start();
			/**@显示旧手机操作视图*/
			showOldPhoneView();
		}
	}
	
	/**
	 * Worker thread that deletes the ".change" folder under the storage path, then fills data_num
	 * and check for each entry of PhoneChangeAdapter.ChangeItem.
	 */
	private class InitBackupItems extends Thread {  
        private String backup_folder = null;
        private Context context;
        
        public InitBackupItems(Context con) {  
        	// ".change" is appended straight to the storage path, so any path separator has to
        	// come from getStoragePath.
        	backup_folder = ASlocalInfo.getStoragePath() + ".change";
        	ASlog.i(TAG, "backup_folder = " + backup_folder);
        	context = con;
        }

        @Override  
        public void run() {  
			// Builds one Composer per ChangeItem entry in the same order, so index i in
			// startBackupTask maps back to the same entry.
			List<Composer> task_list = new ArrayList<Composer>();  
			// 删除数据文件备份目录  
			deleteDataBackupFile(backup_folder);
			
            for (PhoneChangeAdapter.ChangeEntity entity : PhoneChangeAdapter.ChangeItem) {
            	task_list.add(ComposerFactory.createBackupComposerEntity(entity.data_type, context, backup_folder));
            }

			startBackupTask(task_list);  
        }  
        
        /**  
    	 * 启动备份Task,此地方只获取一下每个备份类型的count
    	 * */   
    	private void startBackupTask(List<Composer> task_list) {  
    		// Stores each entry's count and sets check to true when the count is positive. An
    		// entry with count 0 keeps whatever check value it had; for example, counts 5 and 0
    		// make the first entry checked and leave the second as it was.
    		for (int i=0; i<task_list.size(); i++) {
    			Composer task = task_list.get(i);
    			int count = task.getTotalNum();
    			PhoneChangeAdapter.ChangeItem.get(i).data_num = count;
    			//有数据才需要勾选
    			if (count > 0) {
    				PhoneChangeAdapter.ChangeItem.get(i).check = true;
    			}
    		}
    	}
    	
    	/** 
    	 * 删除数据备份文件目录
    	 *   
    	 * @param path 文件夹路径 
    	 */
    	private void deleteDataBackupFile(String path) {
    		
    		if (path == null) return;
    		
    		// The folder is renamed to the same path with the millisecond clock value appended,
    		// and the renamed copy is deleted. If the folder does not exist or the rename fails,
    		// the original path is deleted instead.
    		File oldDatafile = new File(path);
    		File dstDataFile = new File(path+System.currentTimeMillis());
    		
    		if (oldDatafile.exists() && oldDatafile.renameTo(dstDataFile)) {
    			CommonFunctions.deleteDirRecursion(dstDataFile.getAbsolutePath());
    		} else {
    			CommonFunctions.deleteDirRecursion(path);
    		}
    	}
    }
	
	private void onConnect() {
		ASlog.i(TAG, "[onConnect] enter");
		
		// Stops a second connect from starting while one is already running.
		if (MODE_CONNECTING != current_mode) {
			setCurrentMode(MODE_CONNECTING);
			showConnectingView();
			
			ASapplication.getASserviceAgent().canAcceptNetworkRequest(true);
			
			// Always targets the first scanned access point. If the device is already on that
			// SSID, it skips join and calls onWifiConnectSuccess directly, which acts because the
			// mode was set to MODE_CONNECTING above.
			String select_user_ssid = wifi_ap_array.get(0).getSsid();
			
			String ssid = ASapplication.getASWifiDevClient().getConnectedWifiSSID();
			ASlog.i(TAG, "current ssid = " + ssid);
			ASlog.i(TAG, "select ssid = " + select_user_ssid);
			if (null != ssid && ssid.equals(select_user_ssid)) {
				onWifiConnectSuccess();
			}else {
				ASapplication.getASWifiDevClient().join(select_user_ssid);
			}
			
			// The connection timer is armed in both branches. If the user does not come online
			// first, onConnectTimeover cancels the whole flow.
			connectionTimerHandler.startConnectionTimeover();
		}
	}
		
	/**
	 * Returns to the default state from any mode: stops the access point, refuses further network
	 * requests, clears the node list and drops both timers.
	 */
	private void onCancel() {
		ASlog.i(TAG, "[onCancel enter");
		
		setCurrentMode(MODE_DEFAULT);
		
		ASapplication.getASWifiDevClient().closeAP();
		
		ASapplication.getASserviceAgent().canAcceptNetworkRequest(false);
		ASapplication.getASserviceAgent().clearNodeList();
		
		connectionTimerHandler.removeConnectionTimeover();
		connectionTimerHandler.removeSpeakerTimeover();
		
		showDefaultView();
	}
	
	private void onInvite()
	{
		ASapplication.startActivityWithAnim(this,InviteActivity.class);
	}
	
	/**
	 * Any mode value not listed falls through to the default view.
	 */
	private void showActivityView()
	{
		switch (current_mode) {
			case MODE_NEW_PHONE:
				showNewPhoneView();
				break;
			case MODE_OLD_PHONE:
				showOldPhoneView();
				break;
			case MODE_CONNECTING:
				showConnectingView();
				break;
			default:
				showDefaultView();
				break;
		}
	}
	
	/**
	 * Resets the visibility and clickability of the views that the other show methods change, so
	 * it can follow any of them.
	 */
	private void showDefaultView()
	{
		new_phone_searching_progress_image_view.setVisibility(View.GONE);
		new_phone_searching_progress_image_view.setAnimation(null);
		
		old_phone_searching_progress_image_view.setVisibility(View.GONE);
		old_phone_searching_progress_image_view.setAnimation(null);
		
		new_phone_part_layout.setClickable(true);
		old_phone_part_layout.setClickable(true);
		
		new_phone_nick_name_text_view.setVisibility(View.INVISIBLE);
		old_phone_nick_name_text_view.setVisibility(View.INVISIBLE);
		
		new_phone_text_view.setVisibility(View.VISIBLE);
		old_phone_text_view.setVisibility(View.VISIBLE);
		
		connecting_phone_anim_view.setVisibility(View.INVISIBLE);
		new_phone_searching_text_view.setVisibility(View.INVISIBLE);
		old_phone_searching_text_view.setVisibility(View.INVISIBLE);
		cancel_layout.setVisibility(View.GONE);
		
		top_tip_text_view.setVisibility(View.VISIBLE);
		operation_guide_text_view.setVisibility(View.GONE);
		tip_tap_select_new_phone_image_view.setVisibility(View.GONE);
		invite_ways_layout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * In the new-phone role, the spinner and searching text appear on the old-phone side because
	 * this device is waiting for the old phone, and its own nickname appears on the new-phone
	 * side. Both parts become unclickable, which leaves cancel as the only action.
	 */
	private void showNewPhoneView()
	{
		old_phone_searching_progress_image_view.setVisibility(View.VISIBLE);
		old_phone_searching_progress_image_view.startAnimation(searching_animation);
		invite_ways_layout.setVisibility(View.GONE);
		
		new_phone_part_layout.setClickable(false);
		old_phone_part_layout.setClickable(false);
		old_phone_searching_text_view.setVisibility(View.VISIBLE);

		new_phone_nick_name_text_view.setText(ASsharedPre.getNickname());
		new_phone_nick_name_text_view.setVisibility(View.VISIBLE);
		
		new_phone_text_view.setVisibility(View.GONE);
		old_phone_text_view.setVisibility(View.GONE);
		
		cancel_layout.setVisibility(View.VISIBLE);
		tip_tap_select_new_phone_image_view.setVisibility(View.GONE);
		
		top_tip_text_view.setVisibility(View.GONE);
		operation_guide_text_view.setText(ASresourceUtil.getStringId(this, "zas_guide_search_old_phone"));
		operation_guide_text_view.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Mirror of showNewPhoneView for the old-phone role: the spinner shows on the new-phone side
	 * and this device's nickname on the old-phone side.
	 */
	private void showOldPhoneView()
	{
		invite_ways_layout.setVisibility(View.GONE);
		new_phone_searching_progress_image_view.startAnimation(searching_animation);
		new_phone_searching_progress_image_view.setVisibility(View.VISIBLE);
		
		new_phone_searching_text_view.setVisibility(View.VISIBLE);
		new_phone_part_layout.setClickable(false);
		old_phone_part_layout.setClickable(false);
		
		old_phone_nick_name_text_view.setText(ASsharedPre.getNickname());
		old_phone_nick_name_text_view.setVisibility(View.VISIBLE);
		
		old_phone_text_view.setVisibility(View.GONE);
		new_phone_text_view.setVisibility(View.GONE);
		top_tip_text_view.setVisibility(View.GONE);
		
		operation_guide_text_view.setText(ASresourceUtil.getStringId(this, "zas_guide_search_new_phone"));
		operation_guide_text_view.setVisibility(View.VISIBLE);
		
		cancel_layout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Changes only three views, laying the connecting animation over the layout already on screen.
	 */
	private void showConnectingView()
	{
		connecting_phone_anim_view.setVisibility(View.VISIBLE);
		tip_tap_select_new_phone_image_view.setVisibility(View.INVISIBLE);
		operation_guide_text_view.setVisibility(View.GONE);
	}
	
	/**
	 * Replaces the spinner with the nickname of the first scanned access point and makes the
	 * new-phone part clickable again. The next tap then reaches onNewPhoneClicked in
	 * MODE_OLD_PHONE and calls onConnect.
	 */
	private void showFindNewPhoneView()
	{
		new_phone_searching_text_view.setVisibility(View.INVISIBLE);
		new_phone_searching_progress_image_view.setVisibility(View.INVISIBLE);
		new_phone_searching_progress_image_view.setAnimation(null);
		new_phone_nick_name_text_view.setText(wifi_ap_array.get(0).getNickName());
		new_phone_nick_name_text_view.setVisibility(View.VISIBLE);
		tip_tap_select_new_phone_image_view.setVisibility(View.VISIBLE);
		
		new_phone_part_layout.setClickable(true);
		operation_guide_text_view.setVisibility(View.GONE);
	}
		
	private void setCurrentMode(int mode) {
		current_mode = mode;
	}
			
	private void startChangePhoneShareActivity()
	{
		Intent share = new Intent(ChangePhoneActivity.this, ChangePhoneShareActivity.class);
		share.putExtras(getIntent()); // an outside caller's "type" preselects one kind
		startActivity(share);
	}

	@Override
	public void onConnectTimeover() {
		// A connection timeout ends the attempt the same way as the cancel button.
		connectionTimerHandler.removeSpeakerTimeover();
		onCancel();
	}

	@Override
	public void onSpeakTimeover() {
	}

	/**
	 * The peer is online, so both timers are dropped and further network requests are refused. The
	 * member mode depends on the role: MODE_NEW_PHONE sets 21, and any other mode sets 22, which
	 * covers the old phone since it reaches here in MODE_CONNECTING. The mode is reset before the
	 * share screen starts.
	 */
	@Override
	public void onUserOnline() {
		ASapplication.playConnectSuccessAudio();
		
		connectionTimerHandler.removeSpeakerTimeover();
		connectionTimerHandler.removeConnectionTimeover();
		ASapplication.getASserviceAgent().canAcceptNetworkRequest(false);
		
		if (current_mode == MODE_NEW_PHONE) {
			ASapplication.getASserviceAgent().setMemberMode(21);
			ASapplication.getASserviceAgent().setMobileDataSwitch();
		}else {
			ASapplication.getASserviceAgent().setMemberMode(22);	
		}
		setCurrentMode(MODE_DEFAULT);
		startChangePhoneShareActivity();
		ASapplication.neededBackupApps.clear();
		
		// Only the scan handler is unregistered here. The other handlers stay registered until
		// onDestroy.
		ASapplication.getASWifiDevClient().unRegisterWifiScanResultHandle(wifi_scan_handler);
	}

	@Override
	public void onUserOffline() {}

	@Override
	public void onUserConnectionFail(int reason) {}

	@Override
	public void onUserKick() {}

	/**
	 * Scan results are used only in old-phone mode. An empty list is logged and leaves
	 * wifi_ap_array and the view unchanged.
	 */
	@Override
	public void onWifiScanResult(List<ASap> wifi_list) {
		ASlog.i(TAG, "[onWifiScanResult] enter");		
		if (MODE_OLD_PHONE == current_mode) {
			if(wifi_list.isEmpty()) {
				ASlog.i(TAG, "[onWifiScanResult] wifi list is empty");
			} else {			
				wifi_ap_array.clear();
				wifi_ap_array.addAll(wifi_list);
				showFindNewPhoneView();
			}
		}
	}

	@Override
	public void onWifiConnectSuccess() {
		// Acts only in MODE_CONNECTING: asks the device monitor to speak and arms the speaker
		// timer, which onUserOnline removes.
		if (MODE_CONNECTING == current_mode) {
			ASapplication.getASserviceAgent().getDeviceMonitor().speak();
			connectionTimerHandler.startSpeakerTimeover();
		}
	}

	@Override
	public void onWifiDisconnected() {}

	@Override
	public void onWifiFindNewAps(List<ASap> wifi_list) {
		// Plays the new-user notice sound on every report of new access points, whatever the mode.
		ASapplication.playNewUserNoticeAudio();
	}

	@Override
	public void onWifiEnabled() {
		// Starts a scan only when Wi-Fi comes up in old-phone mode. Registering the scan handler
		// here restores it after onUserOnline has removed it.
		if (MODE_OLD_PHONE == current_mode) {
			ASapplication.getASWifiDevClient().registerWifiScanResultHandle(wifi_scan_handler);
			ASapplication.getASWifiDevClient().scanSSID();
		}
	}

	@Override
	public void onWifiDisabled() {
		ASlog.i(TAG, "[onWifiDisabled]");
		// Counterpart of closeWifi in onNewPhoneClicked: in new-phone mode, Wi-Fi going off is the
		// cue to open the access point.
		if (current_mode == MODE_NEW_PHONE) {
			ASapplication.getASWifiDevClient().openAP(4);
		}
	}

	@Override
	public void onUserInfoChanged() {}
	
}
