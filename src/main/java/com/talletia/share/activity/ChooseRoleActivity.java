/*
 * Runs the role-choice screen of a Wi-Fi share flow, where the user picks receiving or sending and
 * the code then drives the Wi-Fi client toward a link with a peer. Choosing receive closes Wi-Fi,
 * and the later Wi-Fi-disabled callback opens an access point. Choosing send closes the access
 * point and opens Wi-Fi, and the later Wi-Fi-enabled callback starts a scan whose results fill up
 * to six peer slots. Tapping a slot joins that peer's SSID, starts the connection timer and
 * animates the slot; the Wi-Fi-connected callback then speaks and starts the speaker timer. When
 * the user comes online, ShareActivity is started and this screen finishes. The shared
 * current_mode field decides which of these asynchronous callbacks act.
 */
package com.talletia.share.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talletia.share.constant.ASconstant;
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
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

import java.util.ArrayList;
import java.util.List;

public class ChooseRoleActivity extends BaseActivity implements
	ASwifiConnectionObserver,
	ASuserConnectionObserver,
	ASconnectionTimerObserver
{
	private static final String TAG = "ChooseRoleActivity";
	
	/**
	 * View and flow states for current_mode; setCurrentMode accepts only the range DEFAULT_MODE to
	 * CONNECTING_MODE, so any new state must sit inside that range.
	 */
	private static final int DEFAULT_MODE = 0;
	private static final int RECEIVE_MODE = 1;
	private static final int SEND_MODE = 2;
	private static final int CONNECTING_MODE = 3;
	
	private TextView choose_role_guide_text_view;
	private TextView operation_guide_text_view;
	
	private Button receive_button;
	/**
	 * Resource ids are kept in fields because ChooseRoleOnClickListener dispatches by comparing
	 * the clicked view's id against them.
	 */
	private int receive_button_id;
	private LinearLayout choose_role_receive_layout;
	private ImageView choose_role_receiver_image_view;
	private TextView choose_role_receiver_name_text_view;
	
	private Button send_button;
	private int send_button_id;
	private LinearLayout choose_role_send_layout;
	private ImageView choose_role_sender_image_view;
	private TextView choose_role_sender_name_text_view;
	
	private CheckBox open_invite_checkbox;
	private int open_invite_checkbox_id;
	private ImageView progress_image_view;
	
	private RelativeLayout cancel_layout;
	
	private Button cancel_button;
	private int cancel_button_id;
	
	private Animation connecting_animation;
	
	/**
	 * Three parallel lists of six peer slots: the entry at index i in each list belongs to the
	 * same slot, and slot i shows wifi_ap_array entry i.
	 */
	private ArrayList<LinearLayout> user_layout_array = new ArrayList<LinearLayout>();
	private ArrayList<ImageView> user_avatar_array = new ArrayList<ImageView>();
	private ArrayList<TextView> user_name_array = new ArrayList<TextView>();
	
	/**
	 * Shared state read by every Wi-Fi and user callback to decide whether to act; it starts at
	 * DEFAULT_MODE, so a fresh screen shows the role buttons.
	 */
	private int current_mode = DEFAULT_MODE;
	
	/**
	 * Latest scan result, replaced wholesale in SEND_MODE; slot indexes returned by
	 * getSelectUserIndex are used directly as indexes into this list.
	 */
	private ArrayList<ASap> wifi_ap_array;
	
	//处理wifi handler
	private ASwifiScanResultHandler wifi_scan_handler;//处理查找WIFI广播
	private ASwifiConnectionHandler wifi_connection_handler;//监听wifi连接
    private ASuserConnectionHandler user_connection_handler;//监听传送服务连接消息
    private ASconnectionTimerHandler connectionTimerHandler;
    
	/**
	 * The handlers are built at construction, so they already exist when init registers them and
	 * still exist when onDestroy unregisters them.
	 */
	public ChooseRoleActivity() 
	{
		wifi_scan_handler = new ASwifiScanResultHandler(
			1,
			ChooseRoleActivity.this);
		
		wifi_connection_handler = new ASwifiConnectionHandler(
			ChooseRoleActivity.this);
		
		user_connection_handler = new ASuserConnectionHandler(
			ChooseRoleActivity.this);
		
		connectionTimerHandler = new ASconnectionTimerHandler(
			ChooseRoleActivity.this);
	}
	
	@Override
	public void initClass() 
	{
		setClass(ChooseRoleActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
		setContentView(ASresourceUtil.getLayoutId(this, "zas_choose_role_activity"));
		
		// init must run after setContentView because initViews looks the widgets up in the
		// inflated layout.
		init();
		
		setIndicatorColor(0xFF72BB44);
	}
	
	@Override
	protected void onResume() 
	{		
		super.onResume();
		// Re-applies the layout for the current mode each time the screen returns to the
		// foreground; in CONNECTING_MODE nothing is changed, so the connecting animation state is
		// left as it is.
		showActivityView();
	}
	
	@Override
	protected void onDestroy() 
	{
		// Handlers are unregistered and both timers removed before super.onDestroy, so no Wi-Fi,
		// user-state or timer callback reaches this activity after it is gone.
		unRegisterHandlers();
		connectionTimerHandler.removeConnectionTimeover();
		connectionTimerHandler.removeSpeakerTimeover();
		
		super.onDestroy();
	}
	
	//分享结束后删除WIFI handle
	private void unRegisterHandlers()
	{
		ASapplication.getASWifiDevClient().unRegisterWifiScanResultHandle(wifi_scan_handler);
		ASapplication.getASWifiDevClient().unRegisterWifiConnectionHandle(wifi_connection_handler);
		ASapplication.getASserviceAgent().unRegisterUserStateChangeHandler(user_connection_handler);
	}
	//初始化
	private void init()
	{
		// The list is created here, so it exists before the scan handler is registered a few lines
		// below and can deliver results.
		wifi_ap_array = new ArrayList<ASap>();
		
		initViews();
		initClickedCallback();
		
		ASapplication.getASWifiDevClient().registerWifiConnectionHandle(wifi_connection_handler);/*注册连接UI刷新handler*/
		ASapplication.getASWifiDevClient().registerWifiScanResultHandle(wifi_scan_handler);/*注册扫描到的WIFI列表*/
		ASapplication.getASserviceAgent().registerUserStateChangeHandler(user_connection_handler);
	}

	private void initViews() 
	{
		// Every view id is looked up by resource name at run time instead of through generated R
		// constants; a name missing from the layout leaves the field null.
		int choose_role_guide_text_view_id = ASresourceUtil.getId(this, "zas_choose_role_tip");
		choose_role_guide_text_view = (TextView) this.findViewById(choose_role_guide_text_view_id);
		
		int operation_guide_text_view_id = ASresourceUtil.getId(this, "zas_choose_role_guide");
		operation_guide_text_view = (TextView) this.findViewById(operation_guide_text_view_id);
		
		receive_button_id = ASresourceUtil.getId(this, "zas_choose_role_btn_receive");
		receive_button = (Button) this.findViewById(receive_button_id);
		
		int choose_role_receive_layout_id = ASresourceUtil.getId(this, "zas_choose_role_user_receive");
		choose_role_receive_layout = (LinearLayout) this.findViewById(choose_role_receive_layout_id);
		
		int choose_role_receiver_image_view_id = ASresourceUtil.getId(this, "zas_choose_role_user_avatar_receive");
		choose_role_receiver_image_view = (ImageView) this.findViewById(choose_role_receiver_image_view_id);
		
		int choose_role_receiver_name_text_view_id = ASresourceUtil.getId(this, "zas_choose_role_user_name_receive");
		choose_role_receiver_name_text_view = (TextView) this.findViewById(choose_role_receiver_name_text_view_id);
		
		send_button_id = ASresourceUtil.getId(this, "zas_choose_role_btn_send");
		send_button = (Button) this.findViewById(send_button_id);
		
		int choose_role_send_layout_id = ASresourceUtil.getId(this, "zas_choose_role_user_send");
		choose_role_send_layout = (LinearLayout) this.findViewById(choose_role_send_layout_id);
		
		int choose_role_sender_image_view_id = ASresourceUtil.getId(this, "zas_choose_role_user_avatar_send");
		choose_role_sender_image_view = (ImageView) this.findViewById(choose_role_sender_image_view_id);
		
		int choose_role_sender_name_text_view_id = ASresourceUtil.getId(this, "zas_choose_role_user_name_send");
		choose_role_sender_name_text_view = (TextView) this.findViewById(choose_role_sender_name_text_view_id);
		
		open_invite_checkbox_id = ASresourceUtil.getId(this, "zas_choose_role_open_invite");
		open_invite_checkbox = (CheckBox) this.findViewById(open_invite_checkbox_id);
		
		int progress_image_view_id = ASresourceUtil.getId(this, "zas_choose_role_progress");
		progress_image_view = (ImageView) this.findViewById(progress_image_view_id);
		
		int cancel_layout_id = ASresourceUtil.getId(this, "zas_choose_role_bottom_cancel");
		cancel_layout = (RelativeLayout) this.findViewById(cancel_layout_id);
		
		cancel_button_id = ASresourceUtil.getId(this, "zas_choose_role_bottom_cancel_btn");
		cancel_button = (Button) this.findViewById(cancel_button_id);
		
		connecting_animation = AnimationUtils.loadAnimation(
			ChooseRoleActivity.this, 
			ASresourceUtil.getAnimId(ChooseRoleActivity.this, "zas_anim_choose_role_connecting_progress"));
		
		String[] user_layout_id_string = {
			"zas_choose_role_user01",
			"zas_choose_role_user02",
			"zas_choose_role_user03",
			"zas_choose_role_user04",
			"zas_choose_role_user05",
			"zas_choose_role_user06"
		};
		String[] user_avatar_id_string = {
			"zas_choose_role_user_avatar01",
			"zas_choose_role_user_avatar02",
			"zas_choose_role_user_avatar03",
			"zas_choose_role_user_avatar04",
			"zas_choose_role_user_avatar05",
			"zas_choose_role_user_avatar06"
		};
		String[] user_name_id_string = {
			"zas_choose_role_user_name01",
			"zas_choose_role_user_name02",
			"zas_choose_role_user_name03",
			"zas_choose_role_user_name04",
			"zas_choose_role_user_name05",
			"zas_choose_role_user_name06"
		};
		
		// The loop length comes from the layout-name array, so the avatar and name arrays must
		// hold at least as many entries, in the same order.
		for(int index = 0; index < user_layout_id_string.length; index++)
		{
			int user_layout_id = ASresourceUtil.getId(this, user_layout_id_string[index]);
			LinearLayout user_layout = (LinearLayout) this.findViewById(user_layout_id);
			user_layout_array.add(user_layout);
			
			int user_avatar_id = ASresourceUtil.getId(this, user_avatar_id_string[index]);
			ImageView user_avatar = (ImageView) this.findViewById(user_avatar_id);
			user_avatar_array.add(user_avatar);
			
			int user_name_id = ASresourceUtil.getId(this, user_name_id_string[index]);
			TextView user_name = (TextView) this.findViewById(user_name_id);
			user_name_array.add(user_name);
		}
	}
	
	private void initClickedCallback()
	{
		// A single listener instance serves all four controls and tells them apart by view id.
		ChooseRoleOnClickListener mMyOnClickListener = new ChooseRoleOnClickListener();
		open_invite_checkbox.setOnClickListener(mMyOnClickListener);
		receive_button.setOnClickListener(mMyOnClickListener);
		send_button.setOnClickListener(mMyOnClickListener);
		cancel_button.setOnClickListener(mMyOnClickListener);
	}
	
	private void showActivityView() 
	{
		//默认没有选中任何模式
		switch(current_mode)
		{
			case RECEIVE_MODE:
				showReceiveView();
				break;
				
			case SEND_MODE:
				showSendView();
				break;
			
			case CONNECTING_MODE:
				//显示连接的view
				
				break;
				
			case DEFAULT_MODE:
			default:
				showDefaultView();
				break;
		}
	}
	//最初的主界面
	private void showDefaultView()
	{
		ASlog.i(TAG, "[showDefaultView] enter");
		
		choose_role_guide_text_view.setVisibility(View.VISIBLE);
		operation_guide_text_view.setVisibility(View.GONE);
		choose_role_receive_layout.setVisibility(View.INVISIBLE);
		choose_role_send_layout.setVisibility(View.INVISIBLE);
		
		receive_button.setVisibility(View.VISIBLE);
		send_button.setVisibility(View.VISIBLE);
		
		cancel_layout.setVisibility(View.GONE);
		open_invite_checkbox.setVisibility(View.VISIBLE);
		
		for(LinearLayout user_layout : user_layout_array)
		{
			user_layout.setVisibility(View.INVISIBLE);
		}
		
		//停止连接动画
		connecting_animation.cancel();
		progress_image_view.setVisibility(View.GONE);
		progress_image_view.setAnimation(null);
	}
	//选择接收的主界面
	private void showReceiveView()
	{
		ASlog.i(TAG, "[showReceiveView] enter");
		
		for(LinearLayout user_layout : user_layout_array)
		{
			user_layout.setVisibility(View.INVISIBLE);
		}
		
		choose_role_guide_text_view.setVisibility(View.GONE);
		
		operation_guide_text_view.setText(
			ASresourceUtil.getStringId(this, "zas_guide_search_send"));
		operation_guide_text_view.setVisibility(View.VISIBLE);
		
		//根据自己选择的图像ID配置图像
		choose_role_receiver_image_view.setImageResource(
				ASconstant.mUserIcon[ASsharedPre.getImageID()]);
        
		choose_role_receiver_name_text_view.setText(
			ASsharedPre.getNickname());
		
		choose_role_receive_layout.setVisibility(View.VISIBLE);
		choose_role_send_layout.setVisibility(View.INVISIBLE);
		
		receive_button.setVisibility(View.INVISIBLE);
		send_button.setVisibility(View.INVISIBLE);
		
		cancel_layout.setVisibility(View.VISIBLE);
		open_invite_checkbox.setVisibility(View.INVISIBLE);
		
		//启动连接动画
		progress_image_view.setVisibility(View.VISIBLE);
		progress_image_view.startAnimation(connecting_animation);
	}
	//点击开始分享的界面
	private void showSendView()
	{
		ASlog.i(TAG, "[showSendView] enter");
		
		choose_role_guide_text_view.setVisibility(View.GONE);
		
		operation_guide_text_view.setText(
			ASresourceUtil.getStringId(this, "zas_guide_search_receive"));
		operation_guide_text_view.setVisibility(View.VISIBLE);
		
		//根据自己选择的图像ID配置图像
		choose_role_sender_image_view.setImageResource(
			ASconstant.mUserIcon[ASsharedPre.getImageID()]);
        
		choose_role_sender_name_text_view.setText(
			ASsharedPre.getNickname());
		
		choose_role_send_layout.setVisibility(View.VISIBLE);
		choose_role_receive_layout.setVisibility(View.INVISIBLE);
		
		receive_button.setVisibility(View.INVISIBLE);
		send_button.setVisibility(View.INVISIBLE);
		
		cancel_layout.setVisibility(View.VISIBLE);
		open_invite_checkbox.setVisibility(View.INVISIBLE);
		
		//启动连接动画
		progress_image_view.setVisibility(View.VISIBLE);
		progress_image_view.startAnimation(connecting_animation);
	}
	
	//选择完成后，可以返回选用界面，并消除其它的图标
	private void showConnectingView(int select_user_index)
	{
		ASlog.i(TAG, "[showConnectingView] enter");
		
		operation_guide_text_view.setVisibility(View.INVISIBLE);
		
		// The index comes from getSelectUserIndex, which returns the slot count when no slot
		// matches, so this check skips the animation in that case.
		if(select_user_index < user_layout_array.size())
		{
			LinearLayout select_user_layout = user_layout_array.get(select_user_index);
			
			// The slot's travel is the offset between two centres: the receiver avatar's centre
			// and the chosen slot's centre, both in screen coordinates. For example, an avatar at
			// (100,200) sized 80x80 has its centre at (140,240). A slot at (300,600) sized 120x100
			// has its centre at (360,650). The slot therefore moves by (-220,-410).
			int[] locationReceive = new int[2];
			choose_role_receiver_image_view.getLocationOnScreen(locationReceive);
			int xSend = locationReceive[0] + choose_role_receiver_image_view.getWidth() / 2;
			int ySend = locationReceive[1] + choose_role_receiver_image_view.getHeight() / 2;
			
			int[] location_view = new int[2];
			select_user_layout.getLocationOnScreen(location_view);
			int xView = location_view[0] + select_user_layout.getWidth() / 2;
			int yView = location_view[1] + select_user_layout.getHeight() / 2;
			
			ASlog.i(TAG, "xSend:" + xSend + "ySend:" + ySend + "xView:" + xView + "yView:" + yView);
			
			TranslateAnimation translate_animation = new TranslateAnimation(
					0, xSend - xView, 0, ySend - yView);
			translate_animation.setDuration(1000);
			// With fill-before off, the translation is not applied before the animation begins.
			translate_animation.setFillBefore(false);
			// The listener hides the real slot when the animation starts and, when it ends, copies
			// the chosen peer's avatar and name into the receive layout.
			translate_animation.setAnimationListener(new UserTranslateAnimationListener(select_user_layout, select_user_index));
			select_user_layout.setAnimation(translate_animation);
			
			// Only populated slots (index below the scan list size) are faded out; slots beyond
			// the list are already invisible.
			for(int index = 0; index < user_layout_array.size()
								&& index < wifi_ap_array.size(); index++)
			{
				if(index != select_user_index)
				{
					AlphaAnimation alpha_animation = new AlphaAnimation(1, 0);
					alpha_animation.setDuration(1000);
					alpha_animation.setAnimationListener(new UserAlphaAnimationListener(user_layout_array.get(index)));
					user_layout_array.get(index).setAnimation(alpha_animation);
				}
			}
		}
	}
	
	private void onReceive()
	{
		// Only the mode is set here; the access point is opened later, when closeWifi leads to
		// onWifiDisabled while the mode is RECEIVE_MODE.
		setCurrentMode(RECEIVE_MODE);
		ASapplication.getASserviceAgent().setShareMode(1); /*用户模式*/
    	ASapplication.getASserviceAgent().canAcceptNetworkRequest(true);
    	ASapplication.getASWifiDevClient().closeWifi();
    	
		showActivityView();
	}
	
	private void onSend()
	{
		// Setting SEND_MODE first matters: onWifiEnabled scans only in SEND_MODE, and
		// onWifiScanResult fills slots only in SEND_MODE. onConnectTimeover also calls this to go
		// back to the peer list.
		setCurrentMode(SEND_MODE);
		ASapplication.getASserviceAgent().setShareMode(1); /*用户模式*/
		ASapplication.getASWifiDevClient().closeAP();
		ASapplication.getASWifiDevClient().openWifi();
		showActivityView();
	}
	
	private void onInvite()
	{
		ASapplication.startActivityWithAnim(this, InviteActivity.class);
	}
	
	private void onCancel()
	{
		// Returns to the role buttons, stops accepting network requests and clears both timers, so
		// a pending timeout does not call onSend after the user has cancelled.
		setCurrentMode(DEFAULT_MODE);
		ASapplication.getASserviceAgent().setShareMode(0); /*初始化状态*/
    	ASapplication.getASserviceAgent().canAcceptNetworkRequest(false);
		ASapplication.getASWifiDevClient().closeAP();
		
		connectionTimerHandler.removeConnectionTimeover();
		connectionTimerHandler.removeSpeakerTimeover();
		
		showActivityView();
	}
	
	@Override
	public void onBack(View view)
	{
		// Leaving through the back control resets the share mode and closes the access point
		// before the base class handles navigation.
		ASapplication.getASserviceAgent().setShareMode(0); /*初始化状态*/
		ASapplication.getASWifiDevClient().closeAP();
		
		super.onBack(view);
	}
	
	@Override 	
	public void onBackPressed() 
	{
		// Same reset as onBack, for the hardware back key.
		ASapplication.getASserviceAgent().setShareMode(0); /*初始化状态*/
		ASapplication.getASWifiDevClient().closeAP();
		    
		super.onBackPressed();
	}
	
	private void onConnect(View view)
	{
		//设置状态为CONNECTING_MODE
		setCurrentMode(CONNECTING_MODE);
		ASapplication.getASserviceAgent().canAcceptNetworkRequest(true);
		//取得选用者的WIFI SSID
		int select_user_index = getSelectUserIndex(view);
		if(select_user_index >= wifi_ap_array.size())
		{
			ASlog.e(TAG, "[onConnect] select user index is invalid(bigger than wifi ap list size), index = "
					+ select_user_index);
		}
		else
		{
			String select_user_ssid = wifi_ap_array.get(select_user_index).getSsid();
			if(select_user_ssid == null)
			{
				ASlog.e(TAG, "[onConnect] select ssid is null!");
			}
			else
			{
				//根据选用的WIFI SSID开始连接
				String current_ssid = ASapplication.getASWifiDevClient().getConnectedWifiSSID();
				ASlog.i(TAG, "current ssid = " + current_ssid);
				ASlog.i(TAG, "select ssid = " + select_user_ssid);
				// If the device is already on the chosen SSID, no join is issued and the success
				// path runs at once.
				if(current_ssid != null && current_ssid.equals(select_user_ssid))
				{
					onWifiConnectSuccess();
				}
				else
				{
					ASapplication.getASWifiDevClient().join(select_user_ssid);
				}
				
				// The connection timer is started on both paths; on expiry onConnectTimeover
				// returns to send mode, and onUserOnline removes the timer on success.
				connectionTimerHandler.startConnectionTimeover();
				//并显示路由器主动选用动画
				showConnectingView(select_user_index);
			}
		}
	}
	
	
	/**
	 * Values outside 0 to 3 are logged and leave current_mode unchanged.
	 */
	private void setCurrentMode(int mode)
	{
		if(mode >= DEFAULT_MODE && mode <= CONNECTING_MODE)
		{
			current_mode = mode;
		}
		else
		{
			ASlog.e(TAG, "[setCurrentMode] invalid mode = " + mode);
		}
	}

	private void startShareActivity()
	{
		Intent share = new Intent(ChooseRoleActivity.this, ShareActivity.class);
		// ShareActivity receives the extra "ChooseRole" set to "yes".
		share.putExtra("ChooseRole", "yes");
		startActivity(share);
	}
	
	/**
	 * Matches the clicked view to a slot by comparing view ids. It returns the slot count, which
	 * is 6, as the no-match value, and callers treat any index at or above a list size as invalid.
	 */
	private int getSelectUserIndex(View view)
	{
		int index = 0;
		
		for(index = 0; index < user_layout_array.size(); index++)
		{
			LinearLayout layout = user_layout_array.get(index);
			if(layout.getId() == view.getId())
			{
				return index;
			}
		}
		
		return user_layout_array.size();
	}
	
	private class ChooseRoleOnClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View view) 
		{
			ASlog.i(TAG, "ChooseRoleOnClickListener --> onClick");
			
			int id = view.getId();
			// The checkbox id only opens InviteActivity; its checked state is never read.
			if(id == receive_button_id)
			{
				onReceive();
			}
			else if(id == send_button_id)
			{
				onSend();
			}
			else if(id == open_invite_checkbox_id)
			{
				onInvite();
			}
			else if(id == cancel_button_id)
			{
				onCancel();
			}
		}
		
	}

	/**
	 * Called when the peer link's user comes online; it ends the connection flow on either side of
	 * the link.
	 */
	@Override
	public void onUserOnline()
	{
		// Both timers are removed first, so neither timeout fires after the connection has
		// succeeded.
		connectionTimerHandler.removeConnectionTimeover();//关闭连接超时计时器
		connectionTimerHandler.removeSpeakerTimeover();
		ASapplication.playConnectSuccessAudio();
		// Only the receiving side gets member mode 11 and the mobile data switch; a sender, whose
		// mode is CONNECTING_MODE at this point, gets 12.
		if (current_mode == RECEIVE_MODE)
		{
			ASapplication.getASserviceAgent().setMemberMode(11);
			ASapplication.getASserviceAgent().setMobileDataSwitch();
		}
		else
		{
			ASapplication.getASserviceAgent().setMemberMode(12);
		}
		/*处理用户连接状态*/
		/*设置邀请已经连接的用户*/
		ASapplication.getASserviceAgent().setWifiNetworkEstablished(true);
		// The mode is reset before ShareActivity starts and this screen finishes.
		setCurrentMode(DEFAULT_MODE);
		startShareActivity();
		finish();	
	}
	@Override
	public void onUserOffline()
	{
	}
	@Override
	public void onUserConnectionFail(int reason) 
	{
		ASlog.i(TAG, "[onUserConnectionFail] reason = " + reason);
	}
	@Override
	public void onUserKick() 
	{
		
	}
	@Override
	public void onUserInfoChanged()
	{	
	}
	
	/**
	 * Scan results are used only while the sender is browsing; once CONNECTING_MODE is set, later
	 * scans are ignored, so wifi_ap_array stays stable for the index held by the translate
	 * animation listener.
	 */
	@Override
	public void onWifiScanResult(List<ASap> wifi_list) 
	{
		if(SEND_MODE == current_mode)
		{
			wifi_ap_array.clear();
			wifi_ap_array.addAll(wifi_list);
			
			int wifi_list_size = wifi_ap_array.size();
			int max_user_size = user_layout_array.size();
			
			// All slots are hidden first, so slots left over from a longer previous scan
			// disappear. For example, 8 results fill slots 0 to 5, and a following scan of 3
			// results shows only slots 0 to 2.
			for(LinearLayout layout : user_layout_array)
			{
				layout.setVisibility(View.INVISIBLE);
			}
			
			for(int index = 0; index < wifi_list_size
								&& index < max_user_size; index++)
			{
				ASap ap = wifi_ap_array.get(index);
				
				user_avatar_array.get(index).setImageResource(
						ASconstant.mUserIcon[ap.getHeadIconIndex()]);
				
				user_name_array.get(index).setText(ap.getNickName());
				
				// A new click listener is attached to each shown slot on every scan; hidden slots
				// keep any earlier listener.
				user_layout_array.get(index).setOnClickListener(
					new OnConnectClickListener());
				
				user_layout_array.get(index).setVisibility(View.VISIBLE);
			}
		}
		else
		{
			//EMPTY
		}
	}
	@Override
	public void onWifiConnectSuccess() 
	{
		// Wi-Fi connection events outside CONNECTING_MODE are ignored.
		if(CONNECTING_MODE == current_mode)
		{
			// After joining the peer's network, the user information is sent and the speaker timer
			// is started.
			ASapplication.getASserviceAgent().getDeviceMonitor().speak();/*发送用户信息*/
			connectionTimerHandler.startSpeakerTimeover();//开始说话超时计时器
		}
		else
		{
			//此处无需再判断SEND_MODE，因为非CONNECT_MODE，没有连接成功的消息
			//EMPTY
		}
	}
	@Override
	public void onWifiDisconnected() 
	{
		
	}
	@Override
	public void onWifiFindNewAps(List<ASap> wifi_list)
	{
		// A sound plays for every reported batch of new access points, whatever the current mode.
		ASapplication.playNewUserNoticeAudio();
	}
	@Override
	public void onWifiEnabled() 
	{
		// This scan is the second half of onSend: opening Wi-Fi leads here, and the scan results
		// go to onWifiScanResult.
		if(SEND_MODE == current_mode)
		{
			ASapplication.getASWifiDevClient().scanSSID();
		}
		else
		{
			//EMPTY
		}
	}
	@Override
	public void onWifiDisabled() 
	{
		ASlog.i(TAG, "[onWifiDisabled] enter");
		// This is the second half of onReceive: once Wi-Fi is off, the access point is opened, but
		// only in receive mode.
		if(RECEIVE_MODE == current_mode)
		{
			ASapplication.getASWifiDevClient().openAP(1);
		}
		else
		{
			//EMPTY
		}
	}
	
	@Override
	public void onConnectTimeover() 
	{
		// On connection timeout the speaker timer is removed and the flow returns to send mode,
		// which reopens Wi-Fi and shows the peer list again.
		connectionTimerHandler.removeSpeakerTimeover();
		
		onSend();
	}
	
	@Override
	public void onSpeakTimeover() 
	{
	}
	
	
	/**
	 * Attached to each populated peer slot by onWifiScanResult; it passes the tapped slot view to
	 * onConnect.
	 */
	private class OnConnectClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			onConnect(v);
		}
		
	}
	
	/**
	 * Animation listener for the chosen slot's move toward the receiver avatar. The stored index
	 * is a wifi_ap_array position, read again when the animation ends.
	 */
	private class UserTranslateAnimationListener implements Animation.AnimationListener
	{
		private View view;
		private int select_index;
		
		public UserTranslateAnimationListener(View v, int index)
		{
			view = v;
			select_index = index;
		}
		
		@Override
		public void onAnimationEnd(Animation animation) 
		{
			// The chosen peer's identity replaces the receiver avatar and name, so the moved slot
			// appears to land in the receive layout.
			ASap select_ap = wifi_ap_array.get(select_index);
			
			choose_role_receiver_image_view.setImageResource(
					ASconstant.mUserIcon[select_ap.getHeadIconIndex()]);
			choose_role_receiver_name_text_view.setText(
					select_ap.getNickName());
			
			choose_role_receive_layout.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) 
		{
			
		}

		@Override
		public void onAnimationStart(Animation animation) 
		{
			// The real slot is hidden while the animation is drawn, so it does not also remain
			// visible at its old position.
			view.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Animation listener for the unchosen slots, which hides each slot when its fade-out animation
	 * starts.
	 */
	private class UserAlphaAnimationListener implements Animation.AnimationListener
	{
		private View view;
		
		public UserAlphaAnimationListener(View v)
		{
			view = v;
		}
		
		@Override
		public void onAnimationEnd(Animation animation) 
		{
			//EMPTY
		}

		@Override
		public void onAnimationRepeat(Animation animation) 
		{
			//EMPTY
		}

		@Override
		public void onAnimationStart(Animation animation) 
		{
			view.setVisibility(View.INVISIBLE);
		}
	}
}
