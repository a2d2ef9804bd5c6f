/*
 * Feeds a list view with chat history records from AShistoryRecordProvider: the whole chat history
 * when the session status is 0, otherwise the current session's list. Each row inflates one layout
 * holding both a sent half and a received half, and shows the half that matches the record's
 * direction. A long press enters a selection mode that shows the select bar, posts a message to
 * the caller's handler, turns off pager swiping and stops reloads. In that mode, select-all,
 * per-row checkboxes and delete all act on the checked flags stored on the records, and onBack
 * leaves the mode. A self-rescheduling one-second timer reloads the list through update() and
 * posts NEW_CHAT_MSG to the caller's handler when the row count changes.
 */
package com.talletia.share.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talletia.share.constant.ASconstant;
import com.talletia.share.log.ASlog;
import com.talletia.share.provide.AShistoryRecordProvider;
import com.talletia.share.util.AScustomViewPager;
import com.talletia.share.util.ASdipPxSwitch;
import com.talletia.share.util.AShistoryRecord;
import com.talletia.share.util.ASresourceUtil;

import java.util.List;

public class ChatAdapter extends BaseAdapter {

	private static final String TAG = "ChatAdapter";
	/**
	 * The what code of the adapter's own timer message, handled only by UpdateHistroyHandler.
	 */
	private static final int MSG_UPDATE_HISTORY_TIMEOVER = 100;
	/**
	 * Codes posted to the caller's handler when the select bar is shown on long press or hidden in
	 * onBack.
	 */
	private static final int HISTORY_SELECT_BAR_CHAT_VISIBLE = 2;
	private static final int HISTORY_SELECT_BAR_CHAT_GONE = 3;
	/**
	 * Posted to the caller's handler after a timer reload that changed the list size.
	 */
	private static final int NEW_CHAT_MSG = 200;
	private Context mContext = null;
	/**
	 * 0 selects the full chat history and allows long-press selection; any other value shows the
	 * current session's list, and long press then returns false.
	 */
	private int m_session_status = 0;
	/**
	 * Replaced as a whole by update(); the checked flags live on these record objects, so the
	 * selection belongs to whichever list is current.
	 */
	private List<AShistoryRecord> historyRecordInfoList = null;
	private AShistoryRecordProvider mAShistoryProvider;

	private LayoutInflater mInflater;
	private Handler updateHistroyHandler = null;
	private boolean showCheckBox = false;  // 显示或者隐藏checkbox
	/**
	 * Running count of checked rows; setCheckedFileNumber writes it into the select bar title.
	 */
	private int checkedNum = 0;
	private RelativeLayout selectBarRelativeLayout;  //历史记录长按显示的标题
	private RelativeLayout zas_chat_select_back_btn;
	private TextView checkedNumTextView;
	private CheckBox checkAllCheckBox;  //全选
	private Button zas_chat_select_delete_btn;  //删除
	private AScustomViewPager file_and_chat_view_pager;   //手势滑动是否可用
	/**
	 * Cleared while selection mode is open so timer reloads don't swap out the list whose records
	 * hold the check marks; onBack sets it back to true.
	 */
	private Boolean need_update = true;
	private Handler mHandler = null;
	/**
	 * List size recorded before the latest reload; the timer handler compares it with the size
	 * after the reload.
	 */
	private int chatHistoryRecordNum;

	/**
	 * Built without a pager, so file_and_chat_view_pager stays null and every swipe toggle is
	 * skipped. selectBarLayout must contain the four controls looked up in init(), and handler is
	 * used without a null check in onLongClick and onBack.
	 */
	public ChatAdapter(Context context, int session_status,RelativeLayout selectBarLayout,Handler handler) {
		mContext = context;
		m_session_status = session_status;
        this.selectBarRelativeLayout = selectBarLayout;
		mHandler=handler;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 根据session status显示本次的或者所以的chat history
		if (m_session_status == 0) // history to show
			historyRecordInfoList = AShistoryRecordProvider
					.getHistoryRecordInfoListOfTalk();
		else
			historyRecordInfoList = AShistoryRecordProvider
					.getHistoryRecordInfoListOfTalkCurr();
        
		// Must run after selectBarRelativeLayout is assigned, because init() looks the bar's
		// controls up inside it.
		init();
		ASlog.i(TAG, "historyRecordInfoList.size" + historyRecordInfoList.size());
	}

	
	/**
	 * Same as the other constructor, but also keeps the pager so that selection mode can turn its
	 * swiping off and onBack can turn it back on.
	 */
	public ChatAdapter(Context context, int session_status,RelativeLayout selectBarLayout,AScustomViewPager fileAndChatViewPager,Handler handler ) {
		mContext = context;
		m_session_status = session_status;
        this.selectBarRelativeLayout = selectBarLayout;
        this.file_and_chat_view_pager=fileAndChatViewPager;
		mHandler=handler;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 根据session status显示本次的或者所以的chat history
		if (m_session_status == 0) // history to show
			historyRecordInfoList = AShistoryRecordProvider
					.getHistoryRecordInfoListOfTalk();
		else
			historyRecordInfoList = AShistoryRecordProvider
					.getHistoryRecordInfoListOfTalkCurr();
	    
		init();
		ASlog.i(TAG, "historyRecordInfoList.size" + historyRecordInfoList.size());
	}
 
	// 初始化，绑定选定控制控件
	private void init() {
		// 获取选中删除控制条内的控件信息
		zas_chat_select_back_btn = (RelativeLayout) selectBarRelativeLayout
				.findViewById(ASresourceUtil.getId(mContext,
						"zas_chat_select_back_btn"));

		checkedNumTextView = (TextView) selectBarRelativeLayout
				.findViewById(ASresourceUtil.getId(mContext, "zas_chat_select_title"));

		checkAllCheckBox = (CheckBox) selectBarRelativeLayout
				.findViewById(ASresourceUtil.getId(mContext, "zas_chat_check_all"));

		zas_chat_select_delete_btn = (Button) selectBarRelativeLayout
				.findViewById(ASresourceUtil.getId(mContext,
						"zas_chat_select_delete_btn"));

		// Both the back control and delete end in onBack, which hides the bar and clears every
		// check.
		zas_chat_select_back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBack();
			}
		});

		// 全选按钮
		checkAllCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				CheckBox checkBox = (CheckBox) v;// 全选控制按钮
				// The box has already toggled by the time onClick runs, so isChecked gives the
				// state the user just chose.
				boolean is_checked = checkBox.isChecked();
				int number=0;// 获取选中的条数
				if (is_checked) {

					ASlog.i(TAG, "onCheckAll --> true");
					for (AShistoryRecord h : historyRecordInfoList) {
						h.setChecked(true);
					}
					// Select-all counts the whole list, so a 7-row list puts 7 into the title's
					// format string.
					number = historyRecordInfoList.size();
					setCheckedFileNumber(number);
				} else {
					ASlog.i(TAG, "onCheckAll --> false");
					for (AShistoryRecord h : historyRecordInfoList) {
						h.setChecked(false);
					}
					setCheckedFileNumber(0);
				}
				ASlog.i(TAG, "num = " + checkedNum);
				// Redraws so every visible row's checkbox picks up the new flags in setItemText.
				notifyDataSetChanged();
			}
		});

		// 处理删除按钮的逻辑
		zas_chat_select_delete_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deletes each checked record from the provider by id; the adapter's own list is
				// read again only on a later update(), which onBack allows again.
				for (AShistoryRecord h : historyRecordInfoList) {
					if (h.isChecked()) {
						AShistoryRecordProvider.deleteOneRecord(h.getId());
					    ASlog.i(TAG, "AShistoryRecordProvider.deleteOneRecord(h.getId())");
					}
				}
				onBack();
			}
		});
	}

	
	/**
	 * Captures the row's id, position and status when the row is bound; getView makes a fresh one
	 * on each bind, so position always matches the row it sits on.
	 */
	@SuppressWarnings("unused")
	class LongClickListener implements View.OnLongClickListener {
		public int id;
		public int status;
		public int position;

		public LongClickListener(int id, int position, int status) {
			super();
			this.id = id;
			this.status = status;
			this.position = position;
		}

		@Override
		public boolean onLongClick(View v) {
			// The current-session list never enters selection mode.
			if (m_session_status == 1)
				return false;
			// A record with status 2 can't start selection.
			if(status==2){
				return false;
			}

			// Reloads are stopped first, so the list whose record is checked below stays the one
			// on screen.
			ChatAdapter.this.setNeedUpdate(false);

			ASlog.i("TAG", "onLongClick:"+showCheckBox);
			
			
            // Only the first long press enters the mode; later presses return true without
            // changing any check.
            if(showCheckBox == false){
            	showCheckBox = true;
            	
            	selectBarRelativeLayout.setVisibility(View.VISIBLE);
            	 Message message = Message.obtain();				
            	 message.what = HISTORY_SELECT_BAR_CHAT_VISIBLE;					
            	 mHandler.sendMessage(message);	
            	if(file_and_chat_view_pager!=null){
            	    file_and_chat_view_pager.setScanScroll(false);
            	}
            	// The count starts at 1 for the pressed row; in a one-row list that row is already
            	// all rows, so select-all is shown checked.
            	setCheckedFileNumber(1);
            	if(1 == historyRecordInfoList.size()){
            		checkAllCheckBox.setChecked(true);
            	}else {
            		checkAllCheckBox.setChecked(false);
				}
            	historyRecordInfoList.get(position).setChecked(true);
            	notifyDataSetChanged();
            
            }
            
			// Returning true consumes the long press.
			return true;
		}
	}

	/**
	 * Undoes each step of the long press: turns swiping back on, hides the bar, posts the GONE
	 * code, clears select-all, allows reloads, resets the count, unchecks every record and
	 * redraws.
	 */
	public void onBack() {
		if(file_and_chat_view_pager!=null){
			file_and_chat_view_pager.setScanScroll(true);
			ASlog.i(TAG, "onBack-->iScanScroll()=="+file_and_chat_view_pager.getScanScroll());
		}
		
		selectBarRelativeLayout.setVisibility(View.GONE);
		Message message = Message.obtain();
		message.what = HISTORY_SELECT_BAR_CHAT_GONE;
		mHandler.sendMessage(message);  //指示滑动是否可用
		checkAllCheckBox.setChecked(false);
        setNeedUpdate(true);
		checkedNum=0;
		// Refills the title text while the bar is hidden; checkedNum itself was already reset to 0
		// above.
		String checkedNumStr = String.format(mContext.getString(ASresourceUtil.getStringId(mContext, "zas_num_selected")), 1);
        checkedNumTextView.setText(checkedNumStr);
		showCheckBox = false;
		setChecked(false);
		notifyDataSetChanged();
	}


	/**
	 * Called with false by the long press and with true by onBack; update() checks the flag before
	 * reloading.
	 */
	public void setNeedUpdate(Boolean b) {
        synchronized (need_update) {
            need_update=b;
        }
    }
	
	//处理选择的文件的数目显示
	private void setCheckedFileNumber(int number) {
		// Keeps checkedNum and the title in step; the zas_num_selected string is used as a format
		// that takes one integer.
		checkedNum = number;
		ASlog.i(TAG, "!!!checkedNum = " + checkedNum);
		String checkedNumStr = String.format(mContext.getString(ASresourceUtil.getStringId(mContext, "zas_num_selected")), checkedNum);
        checkedNumTextView.setText(checkedNumStr);
	}


	/**
	 * When reloads are allowed, it first saves the old size for the timer's change check (only
	 * when there is a caller handler to notify). It then reloads the list using the same status
	 * rule as the constructors.
	 */
	public void update() {
		synchronized (need_update) {
            if(need_update!=true)
                return;
			ASlog.i(TAG,"[update] enter");
			if(mHandler!=null){
			    chatHistoryRecordNum=historyRecordInfoList.size();
			}
			if (m_session_status == 0) // history to show
				historyRecordInfoList = AShistoryRecordProvider
						.getHistoryRecordInfoListOfTalk();
			else
				historyRecordInfoList = AShistoryRecordProvider
						.getHistoryRecordInfoListOfTalkCurr();
		}
		
		// Runs outside the lock, and also when the reload was skipped.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return historyRecordInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return historyRecordInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the position, not the record's id.
		return position;
	}

	/**
	 * Reuses the holder stored in a recycled view's tag, then shows the sent or received half by
	 * the record's direction and binds that half.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HistoryViewHolder holder;
		// The record is fetched by position first, so the listener and texts below bind to this
		// row even in a recycled view.
		final AShistoryRecord record = historyRecordInfoList.get(position);

		View v = convertView;
		
		//item未复用时
		if (convertView == null) {
			v = mInflater.inflate(
					ASresourceUtil.getLayoutId(mContext, "zas_history_item_chat"), null);
			holder = new HistoryViewHolder();
			//初始化
			loadLayout(holder, v);
			v.setTag(holder);
		} else {
			holder = (HistoryViewHolder) v.getTag();
		}
		
        //判断发起者，加载不同视图layout的数据（左右边）  发送者
		if (record.getDirection().equals("out")) {
			holder.historyTalkLayoutSend.historyLayout.setVisibility(View.VISIBLE);
			holder.historyTalkLayoutRec.historyLayout.setVisibility(View.GONE);
			
			View historySendLayout = v
					.findViewById(ASresourceUtil.getId(mContext,
							"zas_history_chat_send_layout"));
			
	        // A new listener is attached on each bind, because a recycled view may have shown a
	        // different position before.
	        LongClickListener longClickListener = new LongClickListener(record.getId(),
	        		position, record.getStatus());
	        historySendLayout.setOnLongClickListener(longClickListener);
			setItemText(holder.historyTalkLayoutSend,record,position);
			
		} else
		//接收者
		{
			holder.historyTalkLayoutRec.historyLayout.setVisibility(View.VISIBLE);
			holder.historyTalkLayoutSend.historyLayout.setVisibility(View.GONE);
			//拿到固定layout视图
			View historyReceiveLayout = v
					.findViewById(ASresourceUtil.getId(mContext,
							"zas_history_chat_receive_layout"));

			LongClickListener longClickListener = new LongClickListener(record.getId(), 
					position, record.getStatus());
			historyReceiveLayout.setOnLongClickListener(longClickListener);
			setItemText(holder.historyTalkLayoutRec,record,position);
		}

		return v;
	}

	/**
	 * Each row holds both halves, so a recycled view can switch between sent and received without
	 * inflating again.
	 */
	class HistoryViewHolder {
		HistoryTalkViewHolder historyTalkLayoutSend = new HistoryTalkViewHolder();
		HistoryTalkViewHolder historyTalkLayoutRec = new HistoryTalkViewHolder();
	}
	
	class HistoryTalkViewHolder {
		LinearLayout historyLayout;
		RelativeLayout historyChatContent;
		TextView dateTalk;
		TextView nickName;
		ImageView nickImage;
		TextView historyText;
		CheckBox checkbox;
	}
	
	/**
	 * Looks up each child of both halves once per inflated view; recycled rows then reach these
	 * views through the holder.
	 */
	private void loadLayout(HistoryViewHolder h, View v){
		h.historyTalkLayoutRec.historyLayout = (LinearLayout) v
				.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_chat_receive"));
		
		h.historyTalkLayoutSend.historyLayout = (LinearLayout) v
				.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_chat_send"));
		
		//发送的聊天就加载以下布局
		h.historyTalkLayoutSend.historyChatContent = (RelativeLayout) v
				.findViewById(ASresourceUtil.getId(mContext,
						"zas_history_chat_send_content"));
		
		h.historyTalkLayoutSend.dateTalk = (TextView) v
				.findViewById(ASresourceUtil.getId(mContext,
						"zas_history_chat_send_time"));
		
		h.historyTalkLayoutSend.nickImage = (ImageView) v
				.findViewById(ASresourceUtil.getId(mContext,
						"zas_history_chat_send_opposide_avatar"));
		
		h.historyTalkLayoutSend.nickName = (TextView) v
				.findViewById(ASresourceUtil.getId(mContext,
						"zas_history_chat_send_opposide_nick"));
		
		h.historyTalkLayoutSend.historyText = (TextView) v
				.findViewById(ASresourceUtil.getId(mContext,
						"zas_history_chat_send_text"));
		
		h.historyTalkLayoutSend.checkbox = (CheckBox) v
				.findViewById(ASresourceUtil.getId(mContext,
						"zas_history_chat_send_checkbox"));
		
		//接收的聊天就加载以下布局
		h.historyTalkLayoutRec.historyChatContent = (RelativeLayout) v
				.findViewById(ASresourceUtil.getId(mContext,
						"zas_history_chat_receive_content"));
		
		h.historyTalkLayoutRec.dateTalk = (TextView) v
				.findViewById(ASresourceUtil.getId(mContext,
						"zas_history_chat_receive_time"));
		
		h.historyTalkLayoutRec.nickImage = (ImageView) v
				.findViewById(ASresourceUtil.getId(mContext,
						"zas_history_chat_receive_opposide_avatar"));
		
		h.historyTalkLayoutRec.nickName = (TextView) v
				.findViewById(ASresourceUtil.getId(mContext,
						"zas_history_chat_receive_opposide_nick"));
		
		h.historyTalkLayoutRec.historyText = (TextView) v
				.findViewById(ASresourceUtil.getId(mContext,
						"zas_history_chat_receive_text"));
		
		h.historyTalkLayoutRec.checkbox = (CheckBox) v
				.findViewById(ASresourceUtil.getId(mContext,
						"zas_history_chat_receive_checkbox"));
	}

	/**
	 * Sets margins from three facts. The left margin is 40dp for sent rows and 12dp for received
	 * ones. The top margin is 12dp when a date header shows and 20dp otherwise. The bottom margin
	 * is 20dp only for the last row. For example, a last received row that starts a new day gets
	 * 12, 12, 0, 20 dp.
	 */
	private void setItemText(HistoryTalkViewHolder h,final AShistoryRecord record, int position) {
		// New params on each bind, so margins from a recycled view's earlier row don't carry over.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		if (record.isNewDay()) {
			//设置时间项，之前记录是新加的
			h.dateTalk.setText(record.getTime(mContext, record.getTime()));
			h.dateTalk.setVisibility(View.VISIBLE);
			
			//发送消息
		  if (record.getDirection().equals("out")) {
				if (position == historyRecordInfoList.size() - 1) {
					//按比例
					lp.setMargins(ASdipPxSwitch.dip2px(mContext, 40), ASdipPxSwitch.dip2px(mContext, 12), 
							0, ASdipPxSwitch.dip2px(mContext, 20));
					h.historyChatContent.setLayoutParams(lp);
				} else {
					lp.setMargins(ASdipPxSwitch.dip2px(mContext, 40), ASdipPxSwitch.dip2px(mContext, 12),
							0, 0);
					h.historyChatContent.setLayoutParams(lp);
				}
			} 
		  else{//接收消息
		    	
				if (position == historyRecordInfoList.size() - 1) {
					lp.setMargins(ASdipPxSwitch.dip2px(mContext, 12),
							ASdipPxSwitch.dip2px(mContext, 12), 0, ASdipPxSwitch.dip2px(mContext, 20));
					h.historyChatContent.setLayoutParams(lp);
				} else {
					lp.setMargins(ASdipPxSwitch.dip2px(mContext, 12),
							ASdipPxSwitch.dip2px(mContext, 12), 0, 0);
					h.historyChatContent.setLayoutParams(lp);
				}
			}
		} else {
			h.dateTalk.setVisibility(View.GONE);
			
			if (record.getDirection().equals("out")) {
				if (position == historyRecordInfoList.size() - 1) {
					lp.setMargins(ASdipPxSwitch.dip2px(mContext, 40),
							ASdipPxSwitch.dip2px(mContext, 20), 0,ASdipPxSwitch.dip2px(mContext, 20));
					h.historyChatContent.setLayoutParams(lp);
				} else {
					lp.setMargins(ASdipPxSwitch.dip2px(mContext, 40),
							ASdipPxSwitch.dip2px(mContext, 20), 0, 0);
					h.historyChatContent.setLayoutParams(lp);
				}
			} else {
		    	
				if (position == historyRecordInfoList.size() - 1) {
					lp.setMargins(ASdipPxSwitch.dip2px(mContext, 12),
							ASdipPxSwitch.dip2px(mContext, 20), 0, ASdipPxSwitch.dip2px(mContext, 20));
					h.historyChatContent.setLayoutParams(lp);
				} else {
					lp.setMargins(ASdipPxSwitch.dip2px(mContext, 12),
							ASdipPxSwitch.dip2px(mContext, 20), 0, 0);
					h.historyChatContent.setLayoutParams(lp);
				}
			}
		}
		
		
		//设置发送的内容
		h.historyText.setText(record.getFilename());

		// The record's nick image value is used as an index into the icon table.
		h.nickImage.setImageResource(ASconstant.mUserIcon[record.getNickImage()]);
		
		if (record.getDirection().equals("out")) {
			
			// Sent rows hide the nickname; received rows set its text without changing its
			// visibility here.
			h.nickName.setVisibility(View.GONE);
		} else {
			h.nickName.setText(record.getNickName());
		}
		
		
		//是否显示checkbox选择框
		if (showCheckBox) {
			// In selection mode every row shows its box; outside it, sent rows drop the box and
			// received rows keep its space with it invisible.
			h.checkbox.setVisibility(View.VISIBLE);
		} else {
			//发送隐藏
			if (record.getDirection().equals("out")) {
				h.checkbox.setVisibility(View.GONE);
			} else //接收占用空间
					{
				    h.checkbox.setVisibility(View.INVISIBLE);
			}
		}
		
		//更新checkbox是否被选择状态
		if (record.isChecked()) {
			// Set both ways because a recycled checkbox keeps the checked state of the row it
			// showed before.
			h.checkbox.setChecked(true);
		} else {
			h.checkbox.setChecked(false);
		}
		
		//对checkbox进行点击事件(重点）
		h.checkbox.setOnClickListener(new View.OnClickListener() {
			// Writes the new state onto the record and moves the count by one. Unchecking clears
			// select-all; checking the last unchecked row sets it, e.g. 4 of 5 checked plus one
			// gives 5, which equals the size. If select-all is already checked, a check returns
			// before the count changes.
			public void onClick(View v) {
				CheckBox checkbox = (CheckBox) v;
				boolean is_checked = checkbox.isChecked();//判断选中还是没选中
				record.setChecked(is_checked);  
				ASlog.i(TAG, "is_checked = " + is_checked + " check all = "+ checkAllCheckBox.isChecked());
				int number = checkedNum;
				if (is_checked) {
					if (checkAllCheckBox.isChecked()) {
						return;
					}
					number+=1;
					ASlog.i(TAG, "checkedNum = " + number);
					if (number == historyRecordInfoList.size()) {
						checkAllCheckBox.setChecked(true);
					}
				} else {
					number-=1;
				    checkAllCheckBox.setChecked(false);
				}
				setCheckedFileNumber(number);
			}
			});
	}
		
	/**
	 * Takes effect only at the next redraw; this call doesn't notify the list.
	 */
	public void setShowCheckBox(boolean showCheckBox) {
		this.showCheckBox = showCheckBox;
	}

	/**
	 * Sets the flag on every record in the current list without redrawing; onBack redraws right
	 * after calling it.
	 */
	public void setChecked(boolean checked) {
		for (AShistoryRecord h : historyRecordInfoList) {
			h.setChecked(checked);
		}
	}

	/**
	 * The handler is made on first start with the calling thread's looper. Each handled message
	 * schedules the next, so one start begins a repeating one-second poll.
	 */
	public void startUpdateHistoryTimer() {
		if (updateHistroyHandler == null) {
			updateHistroyHandler = new UpdateHistroyHandler();
		}
		updateHistroyHandler.sendEmptyMessageDelayed(
				MSG_UPDATE_HISTORY_TIMEOVER, 1000);
	}

	/**
	 * Removing the pending message ends the chain, because the next message is queued only when
	 * one is handled.
	 */
	public void stopUpdateHistoryTimer() {
		if (updateHistroyHandler != null) {
			updateHistroyHandler.removeMessages(MSG_UPDATE_HISTORY_TIMEOVER);
		}
	}

	private class UpdateHistroyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_HISTORY_TIMEOVER:
				update();
				if(mHandler!=null){
				    // Notifies the caller only when the reload changed the row count, whether rows
				    // were added or removed.
				    if(chatHistoryRecordNum!=historyRecordInfoList.size() ){
				        chatHistoryRecordNum=historyRecordInfoList.size();
				        Message message = Message.obtain();               
      	                message.what = NEW_CHAT_MSG;                  
      	                mHandler.sendMessage(message);
				    }
				}
				
				// Queues the next tick after this one is handled, so ticks never overlap.
				startUpdateHistoryTimer();
				break;
			default:
				break;
			}
		}
	}

}
