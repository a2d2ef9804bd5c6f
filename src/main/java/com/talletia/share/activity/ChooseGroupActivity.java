/*
 * Lists nearby groups, found by Wi-Fi scan, in a grid and lets the user create a group, use the
 * Wi-Fi network already connected, or join a scanned access point. init closes the local access
 * point, registers scan and connection handlers, and turns Wi-Fi on; when Wi-Fi is enabled a scan
 * starts, and each scan result replaces the list behind the grid. Joining or creating opens a
 * child screen for a result; result 100 closes this screen, and any other result registers the
 * scan handler again and rescans.
 */
package com.talletia.share.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.talletia.share.adapter.GroupAdapter;
import com.talletia.share.handler.ASwifiConnectionHandler;
import com.talletia.share.handler.ASwifiConnectionObserver;
import com.talletia.share.handler.ASwifiScanResultHandler;
import com.talletia.share.log.ASlog;
import com.talletia.share.platform.ASap;
import com.talletia.share.platform.ASlocalInfo;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

import java.util.ArrayList;
import java.util.List;

public class ChooseGroupActivity extends BaseActivity implements
		ASwifiConnectionObserver {
	private static final String TAG = "ChooseGroupActivity";

	/**
	 * Used for both the join and create screens, so onActivityResult handles their results the
	 * same way.
	 */
	private final static int JOIN_GROUP_ACTIVITY_REQUEST_CODE = 1192227;

	/**
	 * Shared with GroupAdapter; updates change this list in place and then notify the adapter, so
	 * the grid and the click handler read the same entries.
	 */
	private ArrayList<ASap> wifi_ap_array = new ArrayList<ASap>();
	private ASwifiScanResultHandler wifi_scan_result_handler = new ASwifiScanResultHandler(
			2, this);
	private ASwifiConnectionHandler wifi_connection_handler = new ASwifiConnectionHandler(
			this);

	private int group_grid_view_id;
	private GridView group_grid_view;
	private GroupAdapter group_adaper;

	private int cancel_button_id;
	private Button cancel_button;

	@Override
	public void initClass() {
		setClass(ChooseGroupActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ASresourceUtil.getLayoutId(this,
				"zas_choose_group_activity"));
		init();
	}

	@Override
	protected void onDestroy() {
		ASapplication.getASWifiDevClient().unRegisterWifiScanResultHandle(
				wifi_scan_result_handler);
		ASapplication.getASWifiDevClient().unRegisterWifiConnectionHandle(
				wifi_connection_handler);
		super.onDestroy();
	}

	private void init() {
		initViews();
		initClickedCallback();
		// Handlers are registered before openWifi so the enable and scan callbacks that follow
		// reach this activity.
		ASapplication.getASWifiDevClient().closeAP();
		ASapplication.getASWifiDevClient().registerWifiScanResultHandle(
				wifi_scan_result_handler);
		ASapplication.getASWifiDevClient().registerWifiConnectionHandle(
				wifi_connection_handler);
		ASapplication.getASWifiDevClient().openWifi();
	}

	private void initViews() {
		group_grid_view_id = ASresourceUtil.getId(this,
				"zas_choose_group_gridview");
		group_grid_view = (GridView) findViewById(group_grid_view_id);
		group_adaper = new GroupAdapter(ChooseGroupActivity.this, wifi_ap_array);
		group_grid_view.setAdapter(group_adaper);
		cancel_button_id = ASresourceUtil
				.getId(this, "zas_choose_group_cancel");
		cancel_button = (Button) findViewById(cancel_button_id);
	}

	private void initClickedCallback() {
		MyOnClickListener mMyOnClickListener = new MyOnClickListener();
		cancel_button.setOnClickListener(mMyOnClickListener);
		group_grid_view.setOnItemClickListener(new GroupItemClickListener());
	}

	private void joinWifi(ASap ap) {
		// Scan updates stop while the join screen is open; onActivityResult registers the handler
		// again when it returns.
		ASapplication.getASWifiDevClient().unRegisterWifiScanResultHandle(
				wifi_scan_result_handler);
		Intent intent = new Intent(this, JoinGroupActivity.class);
		intent.putExtra("ASAP", ap);
        startActivityForResult(intent, JOIN_GROUP_ACTIVITY_REQUEST_CODE);
	}

	private void createGroup() {
		Intent intent = new Intent(this, CreateGroupActivity.class);
		startActivityForResult(intent, JOIN_GROUP_ACTIVITY_REQUEST_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		ASlog.i(TAG, "onActivityResult enter, requestCode = " + requestCode
				+ " resultCode " + resultCode);
		if (JOIN_GROUP_ACTIVITY_REQUEST_CODE != requestCode) {
			ASlog.i(TAG, "onActivityResult is not our's ,return");
			return;
		}
		if (100 == resultCode) { // ShareExit
			finish();
		} else {
			ASapplication.getASWifiDevClient().registerWifiScanResultHandle(
					wifi_scan_result_handler);
			ASapplication.getASWifiDevClient().scanSSID();
			// On a non-100 result the grid is refreshed by a new scan, and the agent is set not to
			// accept network requests.
			ASapplication.getASserviceAgent().canAcceptNetworkRequest(false);
		}
	}

	private class GroupItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			// The grid lays out position 0 as create, position 1 as the current Wi-Fi network when
			// connected, then scanned APs. At position 1 with no connection and no APs there is
			// nothing to join, so a wait tip is shown.
			if (position == 0) {
				createGroup();
			} else if (1 == position && !ASlocalInfo.isWifiConnected()
					&& wifi_ap_array.isEmpty()) {
				ASlog.i(TAG, "no wifi ap and not connect to wifi yet");
				Context context = getApplicationContext();
				int group_wait_string_id = ASresourceUtil.getStringId(context,
						"zas_guide_group_wait");
				String group_wait_tip = context.getString(group_wait_string_id);
				NewToast.makeText(context, Toast.LENGTH_SHORT,
						group_wait_tip, Toast.LENGTH_SHORT).show();
			} else if (1 == position && ASlocalInfo.isWifiConnected()) {
				ASapplication.getASserviceAgent().setMemberMode(23);
				ASapplication.getASserviceAgent()
						.setWifiNetworkEstablished(true);
				ASapplication.getASserviceAgent().getDeviceMonitor().speak();
				finish();
			} else {
				// Number of fixed entries before the APs. Connected: position 3 gives 3 - 2 = 1,
				// the second AP. Not connected: position 1 gives index 0, the first AP. The range
				// check catches positions past the list.
				int additional_item = 1; // create group
				if (ASlocalInfo.isWifiConnected()) {
					additional_item++;
				}
				int index = position - additional_item;
				if (index >= 0 && index < wifi_ap_array.size()) {
					joinWifi(wifi_ap_array.get(position - additional_item));
				} else {
					ASlog.e(TAG,
							"[onItemClick] invalid index, position = "
									+ position + "  additional_item = "
									+ additional_item);
				}
			}
		}
	}

	private class MyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			ASlog.i(TAG, "*** MyOnClickListener --> onClick ***");
			int view_id = view.getId();
			if (cancel_button_id == view_id) {
				finish();
			}
		}
	}

	@Override
	public void onWifiScanResult(List<ASap> wifi_list) {
		// Replaces the contents instead of the list object, since the adapter holds this same
		// list.
		wifi_ap_array.clear();
		wifi_ap_array.addAll(wifi_list);
		group_adaper.notifyDataSetChanged();
	}

	@Override
	public void onWifiConnectSuccess() {
	    ASlog.i(TAG, "[onWifiConnectSuccess] enter");
	    ASapplication.playNewUserNoticeAudio();
		// Redraws so the grid can reflect the new connection state, which decides what position 1
		// means.
		group_adaper.notifyDataSetChanged();
	}

	@Override
	public void onWifiFindNewAps(List<ASap> wifi_list) {
		ASlog.i(TAG, "[onWifiFindNewAps] enter");
		ASapplication.playNewUserNoticeAudio();
	}

	@Override
	public void onWifiDisconnected() {
		group_adaper.notifyDataSetChanged();
	}

	@Override
	public void onWifiEnabled() {
		// Scanning starts only once Wi-Fi is on; openWifi in init leads here.
		ASapplication.getASWifiDevClient().scanSSID();
	}

	@Override
	public void onWifiDisabled() {
		// Do nothing
	}
}
