/*
 * Drives the group-members panel shown inside a host activity. The constructor binds eight member
 * slots and the header views by resource name. init registers this object for user and Wi-Fi
 * events, and unInit removes it. show and the event callbacks re-render the slots from the service
 * agent's node list. In member mode 21, a long press on a slot reveals a delete button that sends
 * a kick for that node's IP. has_friend_once is shared by the callbacks and picks which
 * empty-group tip appears.
 */
package com.talletia.share.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talletia.share.activity.NewToast;
import com.talletia.share.activity.ShareExitActivity;
import com.talletia.share.activity.UpdateTipAfterConnectedActivity;
import com.talletia.share.constant.ASconstant;
import com.talletia.share.db.ASsharedPre;
import com.talletia.share.handler.ASuserConnectionHandler;
import com.talletia.share.handler.ASuserConnectionObserver;
import com.talletia.share.handler.ASwifiConnectionHandler;
import com.talletia.share.handler.ASwifiConnectionObserver;
import com.talletia.share.log.ASlog;
import com.talletia.share.platform.ASap;
import com.talletia.share.platform.ASlinkNodeInfo;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

import java.util.ArrayList;
import java.util.List;

public class GroupFriendsLayout extends Activity implements
		ASuserConnectionObserver, ASwifiConnectionObserver {
	private static final String TAG = "GroupFriendsLayout";
	/**
	 * Six parallel lists: index i in each one refers to the same slot. initViews fills them in
	 * order, eight entries each.
	 */
	private ArrayList<RelativeLayout> friends_layout_array = new ArrayList<RelativeLayout>();
	private ArrayList<ImageView> friends_avatar_array = new ArrayList<ImageView>();
	private ArrayList<ImageView> friends_type_array = new ArrayList<ImageView>();
	private ArrayList<ImageView> friends_progress_array = new ArrayList<ImageView>();
	private ArrayList<TextView> friends_name_array = new ArrayList<TextView>();
	private ArrayList<ImageButton> friends_delete_button_array = new ArrayList<ImageButton>();

	private TextView group_info_text_view;
	private ImageView disconnect_group_image_view;
	private TextView group_no_member_tip_text_view;
	private TextView apple_user_tip_text_view;
	private Activity parent_activity;

	private ASuserConnectionHandler user_connection_handler = new ASuserConnectionHandler(
			this);
	private ASwifiConnectionHandler wifi_connection_handler = new ASwifiConnectionHandler(
			this);
	/**
	 * Set by onUserOffline and cleared by onQuitGroup. showNoMemberTip reads it to choose between
	 * the join guide and the no-member text.
	 */
	private boolean has_friend_once = false;

	/**
	 * Views are looked up at once, so the parent activity's content must already contain these ids
	 * or the fields end up null.
	 */
	public GroupFriendsLayout(Activity activity) {
		parent_activity = activity;
		initViews();
		initClickedCallback();
	}

	/**
	 * Must be paired with unInit. onUserOffline and onUserKick call unInit themselves in some
	 * modes.
	 */
	public void init() {
		ASapplication.getASWifiDevClient().registerWifiConnectionHandle(
				wifi_connection_handler);
		ASapplication.getASserviceAgent().registerUserStateChangeHandler(
				user_connection_handler);
	}

	public void unInit() {
		ASapplication.getASWifiDevClient().unRegisterWifiConnectionHandle(
				wifi_connection_handler);
		ASapplication.getASserviceAgent().unRegisterUserStateChangeHandler(
				user_connection_handler);
	}

	// start -->
	public void show() {
		// Modes 11 and 12 hide the group header; every other mode shows it with the group name.
		int member_mode = ASapplication.getASserviceAgent().getMemberMode();
		if ((11 == member_mode) || (12 == member_mode)) {
			group_info_text_view.setVisibility(View.GONE);
		} else {
			group_info_text_view.setVisibility(View.VISIBLE);
			showGroupName();
		}
		showGroupFriends();
		// 如果用户退出节点，需要监听当前屏幕中的item
		kickPersonChanged();
	}

	private void initViews() {
		int res_id = - 1;
		res_id = ASresourceUtil.getId(parent_activity, "zas_home_group_info");
		group_info_text_view = (TextView) parent_activity.findViewById(res_id);
		res_id = ASresourceUtil.getId(parent_activity, "zas_home_ic_disconnect");
		disconnect_group_image_view = (ImageView) parent_activity.findViewById(res_id);
		res_id = ASresourceUtil.getId(parent_activity, "zas_friends_tip");
		group_no_member_tip_text_view = (TextView) parent_activity
				.findViewById(res_id);
		res_id = ASresourceUtil.getId(parent_activity, "zas_apple_user_tip");
		apple_user_tip_text_view = (TextView) parent_activity
				.findViewById(res_id);
		String[] layout_ids_string = { "zas_user01", "zas_user02",
				"zas_user03", "zas_user04", "zas_user05", "zas_user06",
				"zas_user07", "zas_user08" };

		String[] avatar_ids_string = { "zas_user_avatar1", "zas_user_avatar2",
				"zas_user_avatar3", "zas_user_avatar4", "zas_user_avatar5",
				"zas_user_avatar6", "zas_user_avatar7", "zas_user_avatar8" };
		String[] type_ids_string = { "zas_user_type1", "zas_user_type2",
				"zas_user_type3", "zas_user_type4", "zas_user_type5",
				"zas_user_type6", "zas_user_type7", "zas_user_type8" };
		String[] name_ids_string = { "zas_user_name1", "zas_user_name2",
				"zas_user_name3", "zas_user_name4", "zas_user_name5",
				"zas_user_name6", "zas_user_name7", "zas_user_name8" };
		String[] progress_ids_string = { "zas_progress1", "zas_progress2",
				"zas_progress3", "zas_progress4", "zas_progress5",
				"zas_progress6", "zas_progress7", "zas_progress8" };
		String[] delete_button_ids_string = { "zas_delete1", "zas_delete2",
				"zas_delete3", "zas_delete4", "zas_delete5", "zas_delete6",
				"zas_delete7", "zas_delete8" };
		// The layout array's length drives the loop, so all six id arrays must have the same
		// length.
		for (int i = 0; i < layout_ids_string.length; i++) {
			res_id = ASresourceUtil.getId(parent_activity, layout_ids_string[i]);
			RelativeLayout friend_layout = (RelativeLayout) parent_activity.findViewById(res_id);
			friends_layout_array.add(friend_layout);

			res_id = ASresourceUtil.getId(parent_activity, avatar_ids_string[i]);
			ImageView friend_avatar = (ImageView) parent_activity.findViewById(res_id);
			friends_avatar_array.add(friend_avatar);

			res_id = ASresourceUtil.getId(parent_activity, type_ids_string[i]);
			ImageView friend_type = (ImageView) parent_activity.findViewById(res_id);
			friends_type_array.add(friend_type);

			res_id = ASresourceUtil.getId(parent_activity, name_ids_string[i]);
			TextView friend_name = (TextView) parent_activity.findViewById(res_id);
			friends_name_array.add(friend_name);

			res_id = ASresourceUtil.getId(parent_activity, progress_ids_string[i]);
			ImageView friend_progress = (ImageView) parent_activity.findViewById(res_id);
			friends_progress_array.add(friend_progress);

			res_id = ASresourceUtil.getId(parent_activity, delete_button_ids_string[i]);
			ImageButton friend_delete = (ImageButton) parent_activity.findViewById(res_id);
			friends_delete_button_array.add(friend_delete);
		}
	}

	private void initClickedCallback() {
		disconnect_group_image_view
				.setOnClickListener(new GroupFriendsOnClickListner());
	}

	private class GroupFriendsOnClickListner implements android.view.View.OnClickListener {
		public void onClick(View v) {
			ASlog.i(TAG, "[onClick] enter");
			if (v.getId() == disconnect_group_image_view.getId()) {
				startShareExitActivity();
			}
		}
	}

	private void startShareExitActivity() {
		Intent intent = new Intent(parent_activity, ShareExitActivity.class);
		// The result reaches the parent activity's onActivityResult under QUIT_GROUP_REQUEST_CODE.
		parent_activity.startActivityForResult(intent, ASconstant.QUIT_GROUP_REQUEST_CODE);
	}

	/**
	 * Mode 21 uses the stored own nickname, mode 22 the connected master's nickname, and mode 23
	 * the connected SSID. Any other mode yields an empty string.
	 */
	private String getGroupName() {
		String group_name = "";
		String group_master_name;
		int member_mode = ASapplication.getASserviceAgent().getMemberMode();
		switch (member_mode) {
		case 21:
			group_master_name = ASsharedPre.getNickname();
			group_name = group_master_name;
			break;
		case 22:
			group_master_name = ASapplication.getASWifiDevClient()
					.getConnectedGroupMasterNickName();
			group_name = group_master_name;
			break;
		case 23:
			group_name = ASapplication.getASWifiDevClient()
					.getConnectedWifiSSID();
			break;
		default:
			break;
		}
		return group_name;
	}

	/**
	 * Modes 11 and 21 read the SSID from the access-point configuration, which gives an empty
	 * string when it is null. Mode 23 uses the connected SSID, and other modes give an empty
	 * string.
	 */
	private String getGroupSSID() {
		String group_ssid = "";
		int member_mode = ASapplication.getASserviceAgent().getMemberMode();
		switch (member_mode) {
		case 11:
		case 21:
			WifiConfiguration wifiConfiguration = ASapplication.getASWifiDevClient().getCurrNetStatus().getWifiAPcfg();
			if (wifiConfiguration != null) {
				group_ssid = wifiConfiguration.SSID;
			} 
			break;
		case 23:
			group_ssid = ASapplication.getASWifiDevClient().getConnectedWifiSSID();
			break;
 		default:
			break;
		}
		return group_ssid;
	}

	private void showGroupName() {
		if (!ASapplication.getASserviceAgent().isWifiNetworkEstablished()) {
			ASlog.e(TAG, "[showGroupName] wifi network is not established");
			return;
		}
		String group_master_name = getGroupName();
		int res_id = ASresourceUtil.getStringId(parent_activity, "zas_group_name");
		// The group name fills the placeholder in the resource template.
		String group_name_text = String.format(parent_activity.getString(res_id), group_master_name);
		group_info_text_view.setText(group_name_text);
	}

	private void showGroupFriends() {
		ASlog.i(TAG, "showGroupFriends");
		// Every slot is hidden first, so slots from a longer earlier list disappear when the list
		// shrinks.
		for (RelativeLayout relative_layout : friends_layout_array) {
			relative_layout.setVisibility(View.GONE);
		}
		if (!ASapplication.getASserviceAgent().isWifiNetworkEstablished()) {
			ASlog.e(TAG, "[showGroupFriends] wifi network is not established");
			return;
		}
		ArrayList<ASlinkNodeInfo> node_list = ASapplication.getASserviceAgent().getNodeList();
		if (node_list.isEmpty()) {
			showNoMemberTip();
		} else {
			group_no_member_tip_text_view.setVisibility(View.GONE);
			apple_user_tip_text_view.setVisibility(View.GONE);
			int node_size = node_list.size();
			int avatars_num = friends_layout_array.size();
			// The bound of avatars_num - 1 caps the display at seven of the eight slots. For
			// example, with 10 nodes, slots 0 to 6 are filled and slot 7 stays hidden.
			// kickPersonChanged uses the same cap of 7.
			for (int i = 0; (i < node_size) && (i < avatars_num - 1); i++) {
				ASlinkNodeInfo node = node_list.get(i);
				friends_avatar_array.get(i).setImageResource(
						ASconstant.mUserIcon[node.getIconIndex()]);
				// The type is matched after lower-casing, so "iOS" and "ios" both select the iOS
				// icon.
				if (node.getNodeType().toLowerCase().equals("android")) {
					friends_type_array.get(i).setImageResource(ASresourceUtil.getDrawableId(parent_activity, "zas_ic_android"));
				} else if (node.getNodeType().toLowerCase().equals("ios")) {
					friends_type_array.get(i).setImageResource(ASresourceUtil.getDrawableId(parent_activity, "zas_ic_ios"));
				} else if (node.getNodeType().toLowerCase().equals("pc")) {
					friends_type_array.get(i).setImageResource(ASresourceUtil.getDrawableId(parent_activity, "zas_ic_pc"));
				} else {
					// other node types use the Android logo
					friends_type_array.get(i).setImageResource(ASresourceUtil.getDrawableId(parent_activity, "zas_ic_android"));
				}
				friends_name_array.get(i).setText(node.getNickName());
				friends_layout_array.get(i).setVisibility(View.VISIBLE);
			}
		}
	}

	private void showNoMemberTip() {
		group_no_member_tip_text_view.setVisibility(View.VISIBLE);
		apple_user_tip_text_view.setVisibility(View.VISIBLE);
		int res_id;
		String tip;
		// Before any member has left, the tip invites people to join and names the group. After
		// one has left, a plain no-member message appears instead.
		if (!has_friend_once) {
			res_id = ASresourceUtil.getStringId(parent_activity, "zas_guide_join_group");
			tip = String.format(parent_activity.getString(res_id), getGroupName());
		} else {
			res_id = ASresourceUtil.getStringId(parent_activity, "zas_guide_no_member");
			tip = parent_activity.getString(res_id);
		}
		group_no_member_tip_text_view.setText(tip);
		int apple_user_tip_string_id = ASresourceUtil.getStringId(parent_activity, "zas_guide_apple_user");
		// The group SSID fills the placeholder of the second tip.
		String apple_user_tip = String.format(parent_activity.getString(apple_user_tip_string_id),
				getGroupSSID());
		apple_user_tip_text_view.setText(apple_user_tip);
		ASlog.i(TAG, "apple_user_tip = " + apple_user_tip);
	}

	// 监听指定的item
	private void kickPersonChanged() {
		// member_mode is read once here and captured by the listeners, so a long press checks the
		// mode as it was when this method ran, not at press time.
		int member_mode = ASapplication.getASserviceAgent().getMemberMode();
		int node_list_num = ASapplication.getASserviceAgent().getNodeList()
				.size();

		// Only slots that currently hold a node get a long-press listener. The bound matches the
		// seven slots showGroupFriends can fill.
		for (int i = 0; i < 7; i++) {
			final int index = i;
			if (i < node_list_num) {
				friends_layout_array.get(i).setOnLongClickListener(
						new View.OnLongClickListener() {
							public boolean onLongClick(View view) {
								if (21 == member_mode) {
									ASlog.i(TAG,
											"longclick friends_layout_array-->"
													+ index);
									friends_delete_button_array.get(index)
											.setVisibility(View.VISIBLE);
									// The tag carries the slot index so KickClickListener can find
									// the matching node.
									friends_delete_button_array.get(index)
											.setTag(Integer.valueOf(index));
									friends_delete_button_array.get(index).setOnClickListener(
													new KickClickListener());
								}
								return true;
							}
						});
			}
		} // end for
	}

	class KickClickListener implements View.OnClickListener {
		/**
		 * Reads the slot index from the tag and looks up the node at that position in the node
		 * list as it is at click time.
		 */
		public void onClick(View view) {
			ASlog.i(TAG, "delete imagebutton listener");
			// With an empty list the method returns before hiding the button.
			if (ASapplication.getASserviceAgent().getNodeList().isEmpty()) {
				return;
			}
			view.setVisibility(View.GONE);
			if (view.getTag() != null) {
				int index = (Integer) view.getTag();
				ASlog.i(TAG, "delete index-->" + index);
				String tipInfo = String.format(parent_activity.getResources().getString
								(ASresourceUtil.getStringId(parent_activity, "zas_disconnect_someone")),
								ASapplication.getASserviceAgent().getNodeList().get(index).getNickName());
				NewToast.makeText(parent_activity, 0, tipInfo,
						0).show();
				String kick_game_member_ip = ASapplication.getASserviceAgent()
						.getNodeList().get(index).getIP();
				// The kick is addressed by the node's IP.
				ASapplication.getASserviceAgent().sendKickPersonInfo(
						kick_game_member_ip);
				ASlog.i(TAG, "delete ip-->" + kick_game_member_ip);
			}

		}
	}

	// <-- end

	public void onUserOnline() {
		// Re-renders the slots and then rebinds the long-press listeners for the new count. If a
		// node running a newer version is found, an update tip opens with its nickname and IP, and
		// pending files are checked last.
		ASlog.i(TAG, "onUserOnline");
		showGroupFriends();
		// 如果用户上线，需要监听新用户
		kickPersonChanged();
		ASlinkNodeInfo node = ASapplication.getASserviceAgent()
				.CheckHighVersionNode();
		if (node != null) {
			Intent intent = new Intent(parent_activity, UpdateTipAfterConnectedActivity.class);
			intent.putExtra("nickName", node.getNickName());
			intent.putExtra("ip", node.getIP());
			parent_activity.startActivity(intent);
		}
		ASapplication.getASserviceAgent().checkFileListToSend();
	}

	public void onUserOffline() {
		ASlog.i(TAG, "onUserOffline");
		// This is set before rendering, so an empty list from now on shows the no-member text
		// rather than the join guide.
		has_friend_once = true;
		int member_mode = ASapplication.getASserviceAgent().getMemberMode();
		ASlog.i(TAG, "member mode = " + member_mode);
		// Only when the last member leaves in mode 22 or 12 is the network torn down and the
		// handlers unregistered; other modes keep waiting.
		if (ASapplication.getASserviceAgent().getNodeList().isEmpty()) {
			if (22 == member_mode) {
				ASapplication.getASserviceAgent()
						.setWifiNetworkEstablished(false);
				ASapplication.getASWifiDevClient()
						.disconnectAliveShareWifiNetwork();
				unInit();
			}
			if (12 == member_mode) {
				ASapplication.getASserviceAgent()
						.setWifiNetworkEstablished(false);
				ASapplication.getASWifiDevClient()
						.disconnectAliveShareWifiNetwork();
				unInit();
			}
		}
		// For example, in mode 22 with an empty list, established is now false, so this call hides
		// every slot and returns early without showing a tip.
		showGroupFriends();
	}

	public void onUserKick() {
		int member_mode = ASapplication.getASserviceAgent().getMemberMode();
		// Only mode 22 reacts to being kicked by clearing nodes, dropping the network and
		// unregistering; every mode re-renders.
		if (22 == member_mode) {
			ASlog.i(TAG, "onUserKick-->member_mode" + member_mode);
			ASapplication.getASserviceAgent().clearNodeList();
			ASapplication.getASserviceAgent().setWifiNetworkEstablished(false);
			ASapplication.getASWifiDevClient().disconnectAliveShareWifiNetwork();
			unInit();
		}
		showGroupFriends();
	}

	public void onUserConnectionFail(int error_code) {
	}

	public void onWifiEnabled() {

	}

	public void onWifiDisabled() {
		ASlog.i(TAG, "[onWifiDisabled] enter");
	}

	public void onWifiScanResult(List<ASap> wifi_ap_list) {
	}

	public void onWifiConnectSuccess() {
		// Ignored unless the share network is established; otherwise the device monitor is told to
		// speak and the header name is refreshed.
		if (!ASapplication.getASserviceAgent().isWifiNetworkEstablished()) {
			ASlog.i(TAG,
					"[onWifiConnectSuccess] but wifi network is not established!");
			return;
		}
		ASapplication.getASserviceAgent().getDeviceMonitor().speak();
		showGroupName();
	}

	public void onWifiDisconnected() {
	}

	public void onWifiFindNewAps(List<ASap> wifi_ap_list) {

	}

	public void onQuitGroup() {
		// The leave message is sent first, before the network flag is cleared and the Wi-Fi
		// network is dropped.
		ASapplication.getASserviceAgent().sendLeaveMessage();
		ASapplication.getASserviceAgent().setWifiNetworkEstablished(false);
		ASapplication.getASserviceAgent().clearNodeList();
		ASapplication.getASWifiDevClient().disconnectAliveShareWifiNetwork();
		int member_mode = ASapplication.getASserviceAgent().getMemberMode();
		// The access point is closed only in modes 21 and 11.
		if ((21 == member_mode) || (11 == member_mode)) {
			ASapplication.getASWifiDevClient().closeAP();
		}
		// Cleared so that the next empty group shows the join guide again.
		has_friend_once = false;
	}

	public void onUserInfoChanged() {
		// Only re-renders the slots; the long-press listeners are not rebound here.
		showGroupFriends();
	}

}
