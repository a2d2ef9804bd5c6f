/*
 * Runs the group chat screen: it shows the chat history list and the member bar, and sends typed
 * text to every node the service agent reports as connected. onCreate calls init, which registers
 * this activity for new-chat and network events and builds the views and adapter; onDestroy undoes
 * this registration and stops the adapter's history timer. A send, from the Enter key or the
 * button, goes to each node and is then stored once as an outgoing history record. Losing the
 * network or quitting the group finishes the screen.
 */
package com.talletia.share.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talletia.share.adapter.ChatAdapter;
import com.talletia.share.constant.ASconstant;
import com.talletia.share.db.ASsharedPre;
import com.talletia.share.handler.ASnetworkEstablishedHandler;
import com.talletia.share.handler.ASnetworkEstablishedObserver;
import com.talletia.share.handler.ASnewChatHandler;
import com.talletia.share.handler.ASnewChatObserver;
import com.talletia.share.log.ASlog;
import com.talletia.share.platform.ASlinkNodeInfo;
import com.talletia.share.provide.AShistoryRecordProvider;
import com.talletia.share.ui.GroupFriendsLayout;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

import java.util.List;

public class ChatActivity extends BaseActivity implements
		ASnewChatObserver,ASnetworkEstablishedObserver {
	private static final String TAG = "ChatActivity" ;
	/**
	 * Message code that newChatHandler acts on; the handler is given to ChatAdapter, so messages
	 * reach it through the adapter.
	 */
	private static final int NEW_CHAT_MSG = 200;
	private Context mContext;
	/**
	 * Both handlers are built with this activity as observer; they must be registered with the
	 * service agent in init and unregistered in onDestroy, or callbacks keep arriving after the
	 * screen is gone.
	 */
	private ASnetworkEstablishedHandler network_established_handler = new ASnetworkEstablishedHandler(
			this);
	private ASnewChatHandler new_chat_handler = new ASnewChatHandler(this);
	private RelativeLayout zas_chat_select_bar;
	
	private EditText talkTextEditText;
	private ChatAdapter mChatAdapter;
	private ListView mChatListView;

	private ImageButton mTalkSendBtn;
	private GroupFriendsLayout group_friends_layout;
	@Override
	public void initClass() {
		setClass(ChatActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ASresourceUtil.getLayoutId(this, "zas_chat_activity"));
		mContext = this;
		init();
		// 设置title颜色
		setIndicatorColor(0xFF72BB44);
		

	}

	/**
	 * Runs each time the screen comes to the front, so the unread count is cleared while the user
	 * is looking at the chat, not only on first open.
	 */
	protected void onResume() {
		super.onResume();
		group_friends_layout.show();
		//清除数据库未读的信息
		AShistoryRecordProvider.clearUnreadTalkCount();
	}

	@Override
	protected void onDestroy() {
		// Teardown mirrors init: the history timer started there is stopped, and both handlers are
		// unregistered before the base class destroys the activity.
		mChatAdapter.stopUpdateHistoryTimer();
		group_friends_layout.unInit();
	    ASapplication.getASserviceAgent().unRegisterNewChatHandler(new_chat_handler);
		ASapplication.getASserviceAgent().unRegisterNetworkEstablishedHandler(
				network_established_handler);
		super.onDestroy();
	}


	/**
	 * Order matters here: initViews creates group_friends_layout, which must exist before its init
	 * call and before onResume calls show.
	 */
	private void init() {
	     ASapplication.getASserviceAgent().registerNewChatHandler(new_chat_handler);
		ASapplication.getASserviceAgent().registerNetworkEstablishedHandler(
				network_established_handler);
		initViews();
		group_friends_layout.init();
		zas_chat_select_bar = (RelativeLayout) findViewById(ASresourceUtil.getId(this,
                "zas_chat_select_bar"));
		talkTextEditText = (EditText) findViewById(ASresourceUtil.getId(this, "zas_chat_input"));
		mTalkSendBtn = (ImageButton) findViewById(ASresourceUtil.getId(this, "zas_chat_send_btn"));
		 // The adapter gets the select bar and newChatHandler, so the handler field must already
		 // be set when init runs; as a field initializer it is.
		 mChatAdapter = new ChatAdapter(this, 1,zas_chat_select_bar,newChatHandler);
		 mChatListView = (ListView)findViewById(ASresourceUtil.getId(this, "zas_chat_send_receive_content_list"));
        mChatListView.setVisibility(View.VISIBLE);
        mChatListView.setAdapter(mChatAdapter);
        // The timer keeps the list updated from history; it runs until onDestroy stops it.
        mChatAdapter.startUpdateHistoryTimer();
		talkTextEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String input = talkTextEditText.getText().toString();
				int input_len = input.length();
				if (input_len > 0) {
					mTalkSendBtn.setImageResource(ASresourceUtil.getDrawableId(mContext, "zas_ic_send_on"));
				} else {
					mTalkSendBtn.setImageResource(ASresourceUtil.getDrawableId(mContext, "zas_ic_send_normal"));
				}
			}
		});
		talkTextEditText.setOnKeyListener(new View.OnKeyListener() {
			// 按下回车键，发送聊天信息
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acts only on the key's release, so one Enter press sends once rather than on
				// both down and up; returning true consumes it so no newline is added.
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP) {
					ASlog.i(TAG, "onKey1");
					sendMessageEvent();
					ASlog.i(TAG, "onKey2");
					return true;
				}
				return false;
			}
		});

		mTalkSendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ASlog.i(TAG, "mTalkSendBtn.setOnClickListener");
				sendMessageEvent();
			}
		});

	}

	private void initViews() {
		group_friends_layout = new GroupFriendsLayout(ChatActivity.this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		ASlog.i(TAG, "[onActivityResult] enter");
		if (ASconstant.QUIT_GROUP_REQUEST_CODE != requestCode) {
			ASlog.e(TAG,
					"[onActivityResult] : it is not come from ShareExitActivity!");
			return;
		}
		if (100 == resultCode) {
			if (group_friends_layout != null) {
				group_friends_layout.onQuitGroup();
			}
			finish();
		}
	}

	/**
	 * Returns true only when the text was sent. For input "  hi " with three nodes, the text
	 * becomes "hi", talk runs three times, one "out" record is stored, and the box is cleared.
	 * Empty text or an empty node list shows a tip and sends nothing.
	 */
	private boolean sendMessageEvent() {
		String text = talkTextEditText.getText().toString().trim();
		int text_length = text.length();
		if (text_length == 0) {
			showEmptyMessageTip();
			ASlog.i(TAG, "sendMessageEvent -->showEmptyMessageTip");
			return false;
		}

		List<ASlinkNodeInfo> node_list = ASapplication.getASserviceAgent()
				.getNodeList();
		if (node_list.isEmpty()) {
			showNoMemberTip();
			ASlog.i(TAG, "sendMessageEvent -->showNoMemberTip");
			return false;
		}
		for (ASlinkNodeInfo node : node_list) {
			ASapplication.getASserviceAgent().talk(text, node);
			ASlog.i(TAG, "sendMessageEvent -->ASapplication.getASserviceAgent().talk(text, node) ;");
		}
		AShistoryRecordProvider.insertOneNewTalk(
				text, "out",
				ASsharedPre.getNickname(), ASsharedPre.getImageID());
		// 清除输入框
		talkTextEditText.setText("");
		return true;
	}

	private void showNoMemberTip() {
		int no_member_string_id = ASresourceUtil
				.getStringId(this, "zas_chat_noPerson");
		String tip = getString(no_member_string_id);
		NewToast.makeText(this, Toast.LENGTH_SHORT, tip, Toast.LENGTH_SHORT)
				.show();

	}

	private void showEmptyMessageTip() {
		int empty_message_string_id = ASresourceUtil.getStringId(this,
				"zas_empty_message_tip");
		String tip = getString(empty_message_string_id);
		NewToast.makeText(this, Toast.LENGTH_SHORT, tip, Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public void onNewChat() {
		//用来清除数据库聊天信息未读标志
		AShistoryRecordProvider.clearUnreadTalkCount();
	}
	
	/**
	 * On NEW_CHAT_MSG it scrolls to the last row; with 12 rows it selects index 11, the newest
	 * message.
	 */
	public Handler newChatHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NEW_CHAT_MSG:
			  int history_num = mChatAdapter.getCount();
			  mChatListView.setSelection(history_num-1);
				
				break;
				
			}
		}
	};

	@Override
	public void onNetworkEstablished() {
		
	}

	@Override
	public void onNetworkQuit() {
	      finish();
	}

}
