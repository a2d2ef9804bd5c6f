/*
 * Shows the file-transfer history as a list with one row per record, drawn as a sent or a received
 * bubble, and handles opening files, answering incoming offers and resending rejected sends.
 * Records come from AShistoryRecordProvider: the constructors load them once, and update() reloads
 * them while a one-second timer loop runs between startUpdateHistoryTimer and
 * stopUpdateHistoryTimer. A long press on a row starts selection mode, which pauses reloading
 * through need_update, shows the select bar and tracks a checked count shared by the row
 * checkboxes and the check-all box. The delete buttons and the back button all end in onBack,
 * which leaves selection mode and turns reloading back on. Select-bar visibility changes and a
 * changed record count are posted to the caller's Handler as messages.
 */
package com.talletia.share.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.share.activity.NewToast;
import com.talletia.share.cmd.AScmdTSFileResp;
import com.talletia.share.constant.ASconstant;
import com.talletia.share.db.ASProviderConstant;
import com.talletia.share.db.ASsharedPre;
import com.talletia.share.log.ASlog;
import com.talletia.share.platform.ASTSFileInfo;
import com.talletia.share.provide.AScomputeSize;
import com.talletia.share.provide.AShistoryRecordProvider;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASbitmapFactory;
import com.talletia.share.util.AScustomViewPager;
import com.talletia.share.util.ASdipPxSwitch;
import com.talletia.share.util.ASfileType;
import com.talletia.share.util.AShistoryRecord;
import com.talletia.share.util.ASresourceUtil;

import java.io.File;
import java.util.List;

public class HistoryAdapter extends BaseAdapter {
	private final static String TAG = "HistoryAdapter";
	private Context mContext = null;
	private LayoutInflater mInflater;
	/**
	 * 0 loads the list from getHistoryRecordInfoListOfFile; any other value loads it from
	 * getHistoryRecordInfoListOfFileCurr. A value of 1 also turns off long presses.
	 */
	private int m_session_status = 0;
	private List<AShistoryRecord> historyRecordInfoList = null;
	private AShistoryRecordProvider mAShistoryProvider;
	/**
	 * The what code of the self-posted message that triggers a reload and reschedules the next
	 * one.
	 */
	private static final int MSG_UPDATE_HISTORY_TIMEOVER = 100;// update
	private Handler updateHistroyHandler = null;// update
	/**
	 * Whether rows show their checkbox; it is true only while selection mode is active.
	 */
	private boolean showCheckBox = false;
	private RelativeLayout zas_select_back_btn;
	private TextView checkedNumTextView;
	/**
	 * The count shown in the select-bar title. The row checkbox listener changes it by plus or
	 * minus one, and check-all sets it to 0 or the list size.
	 */
	private int checkedNum = 0;
	private CheckBox checkAllCheckBox;
	private Button zas_file_select_delete_record_and_file,zas_file_select_delete_record;
	/**
	 * When false, update() returns without reloading, so checked flags held on the current records
	 * survive while the user is selecting.
	 */
	private Boolean need_update = true;
    private RelativeLayout selectBarRelativeLayout;
    /**
     * Sent to mHandler when a reload finds a different record count than before.
     */
    private final static int NEW_FILE_MSG = 200;
	private Handler mHandler = null;
	private AScustomViewPager file_and_chat_view_pager;
	private PopupWindow pop;
	/**
	 * The record count before the latest reload, compared by the timer handler to detect added or
	 * removed records.
	 */
	private int fileHistoryRecordNum;
    /**
     * what codes posted to mHandler when the select bar is shown or hidden.
     */
    private static final int HISTORY_SELECT_BAR_VISIBLE = 0x0000;
    private static final int HISTORY_SELECT_BAR_GONE = 0x0001;
	/**
	 * Builds the adapter without a view pager, so selection mode leaves paging alone; selectbar
	 * must contain the select-bar views that init() looks up.
	 */
	public HistoryAdapter(Context context,int session_status,RelativeLayout selectbar,Handler handler)
	{
		mContext = context;
		m_session_status = session_status;
		selectBarRelativeLayout = selectbar;
		mHandler = handler;
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Session status 0 picks the file history list; any other status picks the current-session
		// list, the same choice update() makes.
		if(m_session_status == 0)
			historyRecordInfoList = mAShistoryProvider.getHistoryRecordInfoListOfFile();//file
		else
		    historyRecordInfoList = mAShistoryProvider.getHistoryRecordInfoListOfFileCurr();
		
		// init() must run after selectBarRelativeLayout is assigned, because it looks up its
		// buttons and title inside that layout.
		init();
	}
	
	/**
	 * Same as the first constructor, but also keeps the view pager so that selection mode can turn
	 * its swiping off and onBack can turn it on again.
	 */
	public HistoryAdapter(Context context,int session_status,RelativeLayout selectbar,AScustomViewPager act_viewpager,Handler handler)
	{
		mContext = context;
		m_session_status = session_status;
		selectBarRelativeLayout = selectbar;
		file_and_chat_view_pager = act_viewpager;
		mHandler = handler;
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(m_session_status == 0)
			historyRecordInfoList = mAShistoryProvider.getHistoryRecordInfoListOfFile();//file
		else
		    historyRecordInfoList = mAShistoryProvider.getHistoryRecordInfoListOfFileCurr();
		init();
	}
	
	/**
	 * Looks up the select bar's back button, title, check-all box and two delete buttons, and
	 * wires their click handlers.
	 */
	private void init(){
		zas_select_back_btn = (RelativeLayout) selectBarRelativeLayout.findViewById(ASresourceUtil.getId(mContext, "zas_select_back_btn"));
		checkedNumTextView = (TextView) selectBarRelativeLayout.findViewById(ASresourceUtil.getId(mContext, "zas_select_title"));
		
		checkAllCheckBox = (CheckBox) selectBarRelativeLayout.findViewById(ASresourceUtil.getId(mContext, "zas_check_all"));
		

		
		zas_file_select_delete_record_and_file = (Button) selectBarRelativeLayout.findViewById(ASresourceUtil.getId(mContext, "zas_file_select_delete_record_and_file"));
		zas_file_select_delete_record = (Button) selectBarRelativeLayout.findViewById(ASresourceUtil.getId(mContext, "zas_file_select_delete_record"));
		
		zas_select_back_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				onBack();
		    }
		});
		
		checkAllCheckBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox checkBox = (CheckBox) v;
				int num;
				// Checking the box marks every loaded record and sets the count to the list size,
				// for example 7 records give a count of 7; unchecking clears every mark and sets
				// the count to 0.
				if (checkBox.isChecked()) {
					ASlog.i(TAG, "onCheckAll --> true");
					for (AShistoryRecord h : historyRecordInfoList) {
						h.setChecked(true);
					}
					num = historyRecordInfoList.size();
					setCheckedFileNumber(num);
				} else {
					ASlog.i(TAG, "onCheckAll --> false");
					for (AShistoryRecord h : historyRecordInfoList) {
						h.setChecked(false);
					}
					num = 0;
					setCheckedFileNumber(num);
				}
				ASlog.i(TAG, "num = " + checkedNum);
				// The rows must be rebound so that each visible checkbox picks up its record's new
				// checked flag.
				notifyDataSetChanged();// 使修改生效
			}
		});
		
		zas_file_select_delete_record_and_file.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each checked record has its file or folder removed from storage first, then its
				// database row is deleted by id.
				for (AShistoryRecord h : historyRecordInfoList) {
					if (h.isChecked()) {
						File file = new File(h.getFilePath());
						deleteFile(file);
						AShistoryRecordProvider.deleteOneRecord(h.getId());
						ASlog.i(TAG, "AShistoryRecordProvider.deleteOneRecord(h.getId()) and deleteFile(file)-->" + h.getFilePath());
					}
				}
				// onBack leaves selection mode and turns reloading back on; the deleted rows
				// disappear from the list on the next update().
				onBack();
			}
		});
		
		zas_file_select_delete_record.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removes only the database rows of checked records and leaves their files on
				// disk.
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
	 * Leaves selection mode: turns paging back on, hides the select bar, tells mHandler, clears
	 * every check and the count, and turns reloading back on.
	 */
	public void onBack() {
		if(file_and_chat_view_pager!=null){
			// Paging was turned off in onLongClick when selection mode started.
			file_and_chat_view_pager.setScanScroll(true);
			ASlog.i(TAG, "onBack-->isCanScroll=="+ file_and_chat_view_pager.getScanScroll());
		}		
		ASlog.i(TAG, "onBack");
		
		selectBarRelativeLayout.setVisibility(View.GONE);
		Message message = Message.obtain();
		message.what = HISTORY_SELECT_BAR_GONE;
		mHandler.sendMessage(message);
		checkAllCheckBox.setChecked(false);
		setNeedUpdate(true);
		checkedNum = 0;
		// The title is formatted with 1, which is the count a new selection starts with in
		// onLongClick, even though checkedNum has just been set to 0.
		checkedNumTextView.setText(String.format(mContext.getString(ASresourceUtil
				.getStringId(mContext, "zas_num_selected")), 1));
		setChecked(false);
		setShowCheckBox(false);
		notifyDataSetChanged();// 使修改生效
	}

	
	/**
	 * Deletes a file or a whole directory tree, working depth first so that each directory is
	 * already empty when its own delete runs.
	 */
	public void deleteFile(File file) {
		ASlog.i(TAG, "deleteFile");
		if (file.exists()){ // 判断文件是否存在
			if (file.isFile()) { // 判断是否是文件
				file.delete(); // 删除文件
				//刷新媒体库
			    String[] path = new String[1];  
			    // After a plain file is deleted, its path is passed to the media scanner so that
			    // the device's media index drops the file.
			    path[0] = file.getPath();
			    MediaScannerConnection.scanFile(mContext, path, null, null);
			} else if (file.isDirectory()) { // 否则如果它是一个目录
				File[] files = file.listFiles(); // 声明目录下所有的文件 files[];
				// listFiles can return null, for example on a read error, and the loop guard
				// treats that case as an empty directory.
				for (int i = 0; files != null && i < files.length; i++) { // 遍历目录下所有的文件
					deleteFile(files[i]); // 把每个文件用这个方法进行迭代
				}
			}
			// For a directory this removes it once its children are gone; for a missing path
			// nothing in this block runs.
			file.delete(); // 删除文件夹
		}
	}	
	
	/**
	 * 当外界需要暂停更新history时，使用该方法
	 * 
	 * @param need_update
	 */
	public void setNeedUpdate(Boolean need_update) {
		synchronized (this.need_update) {
			this.need_update = need_update;
		}
	}

	/**
	 * Stores the count and writes it into the select-bar title through the zas_num_selected format
	 * string.
	 */
	private void setCheckedFileNumber(int num) {
		checkedNum = num;
		ASlog.i(TAG, "!!!checkedNum = " + checkedNum);
		checkedNumTextView.setText(String.format(
				mContext.getString(ASresourceUtil.getStringId(mContext,
						"zas_num_selected")), checkedNum));
	}
	
	/**
	 * Reloads the record list from the provider unless reloading is paused, then rebinds the rows.
	 */
	public void update() {
		synchronized (this.need_update) {
			if (!this.need_update)
				return;
			// The old size is saved before the reload so that the timer handler can compare it
			// with the new size; it is saved only when a listener Handler exists.
			if (mHandler != null)
				fileHistoryRecordNum = historyRecordInfoList.size();
			if(m_session_status == 0)
				historyRecordInfoList = mAShistoryProvider.getHistoryRecordInfoListOfFile();//file
			else
			    historyRecordInfoList = mAShistoryProvider.getHistoryRecordInfoListOfFileCurr();
		}
		this.notifyDataSetChanged();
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
		// Rows have no stable id, so the position doubles as the item id.
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final AShistoryRecord record = historyRecordInfoList.get(position);
		View view = convertView;
		HistoryViewHolder historyViewHolder;
		if (convertView == null) {
			view = mInflater.inflate(ASresourceUtil.getLayoutId(mContext, "zas_history_item_file"), null);
			historyViewHolder = new HistoryViewHolder();
			loadLayout(historyViewHolder, view);
			view.setTag(historyViewHolder);
		} else {
			historyViewHolder = (HistoryViewHolder) view.getTag();
		}
		// Only the value "out" counts as sent; any other direction is drawn with the received
		// layout.
		if(record.getDirection().equals("out"))//file
		{
			historyViewHolder.historyLayoutSend.historyLayout.setVisibility(View.VISIBLE);
			historyViewHolder.historyLayoutRec.historyLayout.setVisibility(View.GONE);
			View v = view.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_send_layout"));
			// The click and long-click listeners are built again on each bind because recycled
			// rows must drop the previous record's id, position and status.
			OpenClickListener mOpenClickListener = new OpenClickListener(record.getId(), record.getStatus());
			v.setOnClickListener(mOpenClickListener);
			
			LongClickListener longClickListener = new LongClickListener(record.getId(), position,record.getStatus());
			v.setOnLongClickListener(longClickListener);
			setItemText(historyViewHolder.historyLayoutSend, record, position);
		}
		else
		{
			historyViewHolder.historyLayoutRec.historyLayout.setVisibility(View.VISIBLE);
			historyViewHolder.historyLayoutSend.historyLayout.setVisibility(View.GONE);
			View v = view.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_receive_layout"));
			OpenClickListener mOpenClickListener = new OpenClickListener(record.getId(), record.getStatus());
			v.setOnClickListener(mOpenClickListener);
			
			LongClickListener longClickListener = new LongClickListener(record.getId(), position,record.getStatus());
			v.setOnLongClickListener(longClickListener);
			setItemText(historyViewHolder.historyLayoutRec, record, position);
		}
		
		return view;
	}
	/**
	 * Holds both bubble variants of one row, because a recycled view can switch between a sent and
	 * a received record.
	 */
	class HistoryViewHolder {
		HistoryFileViewHolder historyLayoutSend = new HistoryFileViewHolder();
		HistoryFileViewHolder historyLayoutRec = new HistoryFileViewHolder();
	}

	/**
	 * Caches every sub-view of both bubbles once per inflated row. The resend button exists only
	 * on the sent side, while the receive/cancel buttons and the install mark exist only on the
	 * received side.
	 */
	private void loadLayout(HistoryViewHolder historyViewHolder, View view) {
		historyViewHolder.historyLayoutRec.historyLayout = (LinearLayout) view
				.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_receive"));
		historyViewHolder.historyLayoutSend.historyLayout = (LinearLayout) view
				.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_send"));
		historyViewHolder.historyLayoutSend.historyFileContent = (LinearLayout)view .findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_send_content"));
		historyViewHolder.historyLayoutSend.date = (TextView) view .findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_send_time"));
		historyViewHolder.historyLayoutSend.nickImage = (ImageView) view.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_send_opposide_avatar"));
		historyViewHolder.historyLayoutSend.nickName = (TextView) view.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_send_opposide_nick"));
		historyViewHolder.historyLayoutSend.filename = (TextView) view .findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_send_file_title"));
		historyViewHolder.historyLayoutSend.fileIcon = (ImageView) view.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_send_file_icon"));
		historyViewHolder.historyLayoutSend.fileSize = (TextView) view.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_send_file_info"));
		historyViewHolder.historyLayoutSend.btn_resend = (Button) view.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_send_btn_resend"));
		historyViewHolder.historyLayoutSend.checkbox = (CheckBox) view.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_send_checkbox"));
		historyViewHolder.historyLayoutSend.progresslayout = (LinearLayout) view.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_send_progressbar_sendlayout"));
		historyViewHolder.historyLayoutSend.progressBar = (ProgressBar) view.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_send_progressbar_normal_send"));
		historyViewHolder.historyLayoutSend.percent = (TextView) view.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_send_percent_send"));
		historyViewHolder.historyLayoutSend.statuslayout = (LinearLayout) view.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_send_status_layout"));
		historyViewHolder.historyLayoutSend.status_image = (ImageView) view.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_send_status"));
		historyViewHolder.historyLayoutSend.status_text = (TextView) view.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_send_status_text"));
		historyViewHolder.historyLayoutRec.historyFileContent = (LinearLayout)view .findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_receive_content"));
		historyViewHolder.historyLayoutRec.date = (TextView) view .findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_receive_time"));
		historyViewHolder.historyLayoutRec.nickImage = (ImageView) view.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_receive_opposide_avatar"));
		historyViewHolder.historyLayoutRec.nickName = (TextView) view.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_receive_opposide_nick"));
		historyViewHolder.historyLayoutRec.filename = (TextView) view .findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_receive_file_title"));
		historyViewHolder.historyLayoutRec.fileIcon = (ImageView) view.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_receive_file_icon"));
		historyViewHolder.historyLayoutRec.fileSize = (TextView) view.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_receive_file_info"));
		historyViewHolder.historyLayoutRec.checkbox = (CheckBox) view.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_receive_checkbox"));
		historyViewHolder.historyLayoutRec.progresslayout = (LinearLayout) view.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_receive_progressbar_receivelayout"));
		historyViewHolder.historyLayoutRec.progressBar = (ProgressBar) view.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_receive_progressbar_normal_receive"));
		historyViewHolder.historyLayoutRec.percent = (TextView) view.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_receive_percent_receive"));
		historyViewHolder.historyLayoutRec.statuslayout = (LinearLayout) view.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_receive_status_layout"));
		historyViewHolder.historyLayoutRec.status_image = (ImageView) view.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_receive_status"));
		historyViewHolder.historyLayoutRec.status_text = (TextView) view.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_receive_status_text"));
		historyViewHolder.historyLayoutRec.btns = (LinearLayout) view.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_receive_btns"));
		historyViewHolder.historyLayoutRec.btn_receive = (Button) view.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_receive_btn_receive"));
		historyViewHolder.historyLayoutRec.btn_cancel = (Button) view.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_receive_btn_cancel"));
		historyViewHolder.historyLayoutRec.isInstall = (ImageView) view.findViewById(ASresourceUtil.getId(mContext, "zas_history_item_file_receive_app_installed"));
	}

	/**
	 * The sub-views of one bubble. On the sent side btns, btn_receive, btn_cancel and isInstall
	 * stay null, and on the received side btn_resend stays null.
	 */
	class HistoryFileViewHolder {
		LinearLayout historyLayout, historyFileContent, statuslayout, progresslayout,btns;
		ImageView nickImage, fileIcon, status_image,isInstall;
		TextView date, nickName, filename, fileSize, status_text, percent;
		ProgressBar progressBar;
		Button btn_resend;
		Button btn_cancel;
		Button btn_receive;
		CheckBox checkbox;
	}
	
	/**
	 * Opens the item a row stands for, picking how to open it from the record's stored type, which
	 * is read once when the row is bound.
	 */
	class OpenClickListener implements OnClickListener{
		private int id;
		private int status;
		private String filetype = null;
		private String uri = null;
		private Cursor oCursor = null;
		public OpenClickListener(int Id,int Status)
		{
			id = Id;
			status = Status;
			// Looks up the record row by _id to read mimeType, fileType and filePath; if no row
			// matches, uri and filetype stay null and onClick does nothing.
			oCursor = mContext.getContentResolver().query(ASProviderConstant.TableInfo.CONTENT_URI, null, "_id = " + id, null, null);
		    oCursor.moveToFirst();
		    if (oCursor.isAfterLast() == false){
		    	int type  = oCursor.getInt(oCursor.getColumnIndex("mimeType"));
		    	String file_type = oCursor.getString(oCursor.getColumnIndex("fileType"));
		    	uri = oCursor.getString(oCursor.getColumnIndex("filePath"));
		    	// For a "file" entry, mime code 6 becomes the package-archive MIME type, 3 image,
		    	// 2 audio, 4 video and any other code "*".
		    	if(file_type.equals("file")){
		    		if(type == 6)
		    			filetype = "application/vnd.android.package-archive";
		    		else if(type == 3)
		    			filetype = "image";
		    		else if(type == 2)
		    			filetype = "audio";
		    		else if(type == 4)
		    			filetype = "video";
		    		else 
		    			filetype = "*";
		    	}
		    	if(type != 6)
		    		filetype += "/*";
		    	// Any fileType other than "file" is opened as a folder, and this overrides
		    	// whatever the suffix step produced.
		    	if(!file_type.equals("file"))
		    		filetype = "folder";
		    }
		    oCursor.close();
		}
		@Override
		public void onClick(View v) {
			// Status 2 is the running state, so a transfer still in progress cannot be opened.
			if (status == 2 || uri == null)
			{
				return;
			}
			File f = new File(uri);
			if (null == f)
				return;
			
			// An archive is launched as an app only when isApkInstall reports an installed version
			// at least as new; otherwise it falls to openFile, which hands the archive to the
			// system.
			if(filetype ==  "application/vnd.android.package-archive" && isApkInstall(uri))
			{
				openApk(uri);
			}
			else if(filetype == "folder"){
				openFolder(f);
			}
			else
			{
				openFile(f);
			}
			// pop is only checked and dismissed here; when it is null the method just returns.
			if (null == pop)
				return;
			if (pop.isShowing()) {
				pop.dismiss();
			}
		}
		private void openFolder(File f) {
		    Intent startIntent = new Intent();
		    startIntent.setAction(Intent.ACTION_RUN);
		    // Asks for any activity that handles the "text/directory" type; if no activity can
		    // take it, the exception is caught and only logged.
		    startIntent.setDataAndType(Uri.fromFile(f),"text/directory");
		    try {
		    	mContext.startActivity(startIntent);
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		}
		private void openFile(File f) {
			Intent intent = ASfileType.openFile(f);
			if (intent != null){
				String type = intent.getType();
				if ("*/*".equals(type)) {
					NewToast.makeText(mContext, Toast.LENGTH_SHORT, mContext.getResources().getString(ASresourceUtil.getStringId(mContext, "zas_no_app")), Toast.LENGTH_SHORT).show();
				}
				else {
				    try {
				    	mContext.startActivity(intent);
				    } catch (Exception e) {
				    	e.printStackTrace();
				    	ASlog.e(TAG, "type==" + type);
				    	// When starting the intent fails, the toast appears only for
				    	// "application/rtf"; other types are just logged.
				    	if("application/rtf".equals(type)){
				    		NewToast.makeText(mContext, Toast.LENGTH_SHORT, mContext.getResources().getString(ASresourceUtil.getStringId(mContext, "zas_no_app")), Toast.LENGTH_SHORT).show();
				    	}
				    }
				}
			}
		}
		/**
		 * Launches the launcher activity of the package inside the archive. It is reached only
		 * after isApkInstall returned true, which means getPackageArchiveInfo parsed the archive
		 * and info is not null.
		 */
		private void openApk(String path) {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
			String packageName = info.packageName;
			if (packageName == null) {
				ASlog.i(TAG, "packageName == null");
			}
			else{
				ASlog.i(TAG, "packageName = " + packageName);
				// One package name is excluded and never launched from here.
				if(!packageName.equals("com.talletia.share.overseas")){
					Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
					resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					resolveIntent.setPackage(packageName);
					List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);

					// 没有启动入口的应用不做处理
					ResolveInfo ri = apps.isEmpty() ? null : apps.iterator().next();
					if (ri != null ) {
						String className = ri.activityInfo.name;
						
						Intent intent2 = new Intent(Intent.ACTION_MAIN);
						int flag = intent2.getFlags();
						// FLAG_ACTIVITY_NEW_TASK is added because the context may not be an
						// Activity, and Android needs that flag when starting an activity from a
						// non-Activity context.
						intent2.setFlags(flag|Intent.FLAG_ACTIVITY_NEW_TASK);
						intent2.addCategory(Intent.CATEGORY_LAUNCHER);
						
						ComponentName cn = new ComponentName(packageName, className);
						intent2.setComponent(cn);
					    try {
					    	mContext.startActivity(intent2);
					    } catch (Exception e) {
					    	e.printStackTrace();
					    }
					}
				}
			}
		}
	}
	
	/**
	 * Sends a rejected outgoing file again to the same IP with the same path and name, then
	 * deletes the old record by id.
	 */
	class ResendClickListener implements OnClickListener {
		AShistoryRecord history;
		public ResendClickListener(AShistoryRecord historyrecord) {
			history = historyrecord;
		}
		@Override
		public void onClick(View view) {
			ASapplication.getASserviceAgent().sendfile(history.getFilePath(), history.getFilename(), history.getIp(), 0);
			AShistoryRecordProvider.deleteOneRecord(history.getId());
		}
	}
	
	/**
	 * Declines an incoming file offer: it hides the row's button strip, stores status 1 (the
	 * reject case in setItemTextFileInfo) and sends a response whose accept value is "no".
	 */
	class CancelClickListener implements OnClickListener {
		AShistoryRecord history;
		public CancelClickListener(AShistoryRecord historyrecord) {
			history = historyrecord;
		}
		@Override
		public void onClick(View view) {
			((View) view.getParent()).setVisibility(View.GONE);
			AShistoryRecordProvider.updateOneRecordStatus(history.getFileID(), 1);
			ASTSFileInfo info = new ASTSFileInfo();
			info.setId(history.getFileID());
			info.setAccept("no");
			AScmdTSFileResp cmd = new AScmdTSFileResp();
			cmd.setFileInfo(info);
			cmd.setRemoteIP(history.getIp());
			ASapplication.getASserviceAgent().getCmdClient().sendCMD(cmd);
		}
		
	}
	/**
	 * Accepts an incoming file offer, hiding the button strip before the response goes out.
	 */
	class ReceiveClickListener implements OnClickListener {
		AShistoryRecord history;
		public ReceiveClickListener(AShistoryRecord historyrecord) {
			history = historyrecord;
		}
		@Override
		public void onClick(View view) {
			((View) view.getParent()).setVisibility(View.GONE);
			// The record is marked with status 2, the running state, and the answer carries the
			// file's path, name, type, MIME type, size and function along with "yes".
			AShistoryRecordProvider.updateOneRecordStatus(history.getFileID(), 2);
			ASTSFileInfo info = new ASTSFileInfo();
			info.setId(history.getFileID());
			info.setFilePath(history.getFilePath());
			info.setFilename(history.getFilename());
			info.setFileType(history.getFileType());
			info.setMimeType(history.getMimeType());
			info.setSize(history.getTotalBytes());
			info.setFunction(history.getFunction());
			AScmdTSFileResp cmd = new AScmdTSFileResp();
			cmd.setFileInfo(info);
			cmd.getFileInfo().setAccept("yes");
			cmd.setRemoteIP(history.getIp());
			ASapplication.getASserviceAgent().getCmdClient().sendCMD(cmd);
		}
		
	}

	/**
	 * 设定listview显示、隐藏 checkbox
	 * 
	 * @param showCheckBox
	 */
	public void setShowCheckBox(boolean showCheckBox) {
		// Takes effect only on the next bind, so callers follow it with notifyDataSetChanged, as
		// onBack does.
		this.showCheckBox = showCheckBox;
	}

	/**
	 * 设置所有记录是否选中
	 * @param ischecked
	 */
	public void setChecked(boolean ischecked) {
		// Changes only the in-memory flags of the currently loaded records; the select-bar count
		// is not changed here.
		for (AShistoryRecord h : historyRecordInfoList) {
			h.setChecked(ischecked);
		}
	}
	
 
	/**
	 * Starts selection mode from a row and checks that row.
	 */
	class LongClickListener implements OnLongClickListener {
		public int id;
		public int position;
		public int status;

		public LongClickListener(int Id, int Position, int Status) {
			id = Id;
			status = Status;
			position = Position;
		}

		@Override
		public boolean onLongClick(View view) {

			// 会话状态为1时不响应长按
			if (HistoryAdapter.this.m_session_status == 1)
				return false;
 
			// Status 2, the running state, cannot be selected, so the long press falls through to
			// other handlers.
			if (status == 2) {
				return false;
			}

			// Reloading is paused before anything is checked so that the timer cannot swap the
			// list while the selection is being made.
			setNeedUpdate(false);
			ASlog.i("TAG", "onLongClick:" + showCheckBox);
			// When selection mode is already active, the press is still consumed but nothing
			// changes.
			if (!showCheckBox) {
				showCheckBox = true;
				selectBarRelativeLayout.setVisibility(View.VISIBLE);
				// 通知选择栏已显示
				Message message = Message.obtain();
				message.what = HISTORY_SELECT_BAR_VISIBLE;
				mHandler.sendMessage(message);
				if(file_and_chat_view_pager!=null){
					file_and_chat_view_pager.setScanScroll(false);
					ASlog.i(TAG, "onLongClick-->isCanScroll=="+ file_and_chat_view_pager.getScanScroll());
				}	
				// The pressed row is the first selection, so the count starts at 1, and check-all
				// is ticked only when the list has exactly one record.
				setCheckedFileNumber(1);
				if (1 == historyRecordInfoList.size())
					checkAllCheckBox.setChecked(true);
				else
					checkAllCheckBox.setChecked(false);
				historyRecordInfoList.get(position).setChecked(true);

				notifyDataSetChanged();
			}
			return true;
		}

	}

	/**
	 * Returns true only when the archive at uri parses and a package with the same name is
	 * installed with a versionCode at least as high.
	 */
	public Boolean isApkInstall(String uri) {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(uri, PackageManager.GET_ACTIVITIES);
		if (info == null) {
			return false;
		} else {
			int ver_code = info.versionCode;
			String packageName = info.packageName;
			PackageInfo installed_apk_info = null;
			try {
				installed_apk_info = pm.getPackageInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				installed_apk_info = null;
				e.printStackTrace();
			}
			if (installed_apk_info == null) {
				return false;
			} else {
				int installed_ver_code = installed_apk_info.versionCode;
				// For example an archive with versionCode 8 against installed 7 gives false
				// because the archive is newer, while 5 against 7 gives true.
				if (ver_code > installed_ver_code)
					return false;
				else
					return true;
			}
		}
	}
	
    /**
     * Binds one bubble: sets the date header and margins, then the name, icon, nick, status area,
     * install mark and checkbox.
     */
    private void setItemText(HistoryFileViewHolder historyViewHolder, final AShistoryRecord record,
            int position) {
        // Both directions use the same margins. The top is 12dp under a date header and 20dp
        // without one, and a 20dp bottom is added only for the last row; for example the last row
        // without a header gets 12, 20, 0, 20.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.MATCH_PARENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT);
        // The date header is shown only for a record that starts a new day.
        if(record.isNewDay())
    	{
    		historyViewHolder.date.setText(record.getTime(mContext, record.getTime()));
    		historyViewHolder.date.setVisibility(View.VISIBLE);
    		if(record.getDirection().equals("out"))
    		{
    			if(position==historyRecordInfoList.size()-1)
    			{
    				params.setMargins(ASdipPxSwitch.dip2px(mContext, 12), ASdipPxSwitch.dip2px(mContext, 12), 0, ASdipPxSwitch.dip2px(mContext, 20));
        			historyViewHolder.historyFileContent.setLayoutParams(params); 
    			}
    			else
    			{
    				params.setMargins(ASdipPxSwitch.dip2px(mContext, 12), ASdipPxSwitch.dip2px(mContext, 12), 0, 0);
        			historyViewHolder.historyFileContent.setLayoutParams(params); 
    			}

    		}
    		else
    		{
    			if(position==historyRecordInfoList.size()-1)
    			{
    				params.setMargins(ASdipPxSwitch.dip2px(mContext, 12), ASdipPxSwitch.dip2px(mContext, 12), 0, ASdipPxSwitch.dip2px(mContext, 20));
        			historyViewHolder.historyFileContent.setLayoutParams(params);
    			}
    			else
    			{
    				params.setMargins(ASdipPxSwitch.dip2px(mContext, 12), ASdipPxSwitch.dip2px(mContext, 12), 0, 0);
        			historyViewHolder.historyFileContent.setLayoutParams(params);
    			}

    		}
    	}
    	else
    	{
    		historyViewHolder.date.setVisibility(View.GONE);
    		if(record.getDirection().equals("out"))
    		{
    			if(position==historyRecordInfoList.size()-1)
    			{
    			   params.setMargins(ASdipPxSwitch.dip2px(mContext, 12), ASdipPxSwitch.dip2px(mContext, 20), 0, ASdipPxSwitch.dip2px(mContext, 20));
    			   historyViewHolder.historyFileContent.setLayoutParams(params);
    			}
    			else
    			{
    				params.setMargins(ASdipPxSwitch.dip2px(mContext, 12), ASdipPxSwitch.dip2px(mContext, 20), 0, 0);
        			historyViewHolder.historyFileContent.setLayoutParams(params);
    			}
    		}
    		else
    		{
    			if(position==historyRecordInfoList.size()-1)
    			{
    			   params.setMargins(ASdipPxSwitch.dip2px(mContext, 12), ASdipPxSwitch.dip2px(mContext, 20), 0, ASdipPxSwitch.dip2px(mContext, 20));
    			   historyViewHolder.historyFileContent.setLayoutParams(params);
    			}
    			else
    			{
    				params.setMargins(ASdipPxSwitch.dip2px(mContext, 12), ASdipPxSwitch.dip2px(mContext, 20), 0, 0);
        			historyViewHolder.historyFileContent.setLayoutParams(params);
    			}
    		}

    	}
    	historyViewHolder.filename.setText(record.getFilename());
    	setItemTextFileIcon(historyViewHolder, record);
    	setItemTextNick(historyViewHolder, record);
    	setItemTextFileInfo(historyViewHolder, record);
        // The installed mark is first hidden because rows are recycled, and it returns only for a
        // received archive (mime 6) with status 3 that isApkInstall accepts.
        if(record.getDirection().equals("in"))
        {
        	historyViewHolder.isInstall.setVisibility(View.GONE);
        	if((6==record.getMimeType())&&(3==record.getStatus()))
        	{
        		if(isApkInstall(record.getFilePath()))
        		{
        			historyViewHolder.isInstall.setVisibility(View.VISIBLE);
        		}
        	}       	
        }
        	
        
        // INVISIBLE rather than GONE keeps the checkbox's space, so row layout does not shift when
        // selection mode toggles.
        if(showCheckBox){
        	historyViewHolder.checkbox.setVisibility(View.VISIBLE);
        }else{
        	historyViewHolder.checkbox.setVisibility(View.INVISIBLE);
        }
        
        if(record.isChecked())
        	historyViewHolder.checkbox.setChecked(true);
        else
        	historyViewHolder.checkbox.setChecked(false);
        
        // Keeps checkedNum and the check-all box in step with single-row checks.
        historyViewHolder.checkbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox checkbox = (CheckBox) v;
				boolean is_checked = checkbox.isChecked();
				record.setChecked(is_checked);			
				ASlog.i(TAG, "is_checked = " + is_checked + " check all = " + checkAllCheckBox.isChecked());
				int num = checkedNum;
				if (is_checked) {
					// When check-all is already ticked the count is already the list size, so a
					// new check is not counted again.
					if (checkAllCheckBox.isChecked())
						return;
					num++;
					ASlog.i(TAG, "checkedNum = " + num);
					// For example with 3 records and 2 checked, checking the third makes num 3,
					// which equals the size and ticks check-all; any uncheck clears check-all.
					if (num == historyRecordInfoList.size()) {
						checkAllCheckBox.setChecked(true);
					}
				}
				else{
					num--;
					checkAllCheckBox.setChecked(false);
				}
				setCheckedFileNumber(num);
			}
		});
    }
    /**
     * Non-file entries get the folder icon, completed transfers (status 3) get an image built from
     * the file itself, and other statuses get the default icon for the mime type.
     */
    private void setItemTextFileIcon(HistoryFileViewHolder historyViewHolder, AShistoryRecord record) {
    	if(!record.getFileType().equals("file")){
    		historyViewHolder.fileIcon.setImageResource(ASresourceUtil.getDrawableId(mContext, "zas_ic_folder"));
    	}else if(3 == record.getStatus()){
    		ASbitmapFactory.setImage(historyViewHolder.fileIcon, record.getId()
    				, record.getMimeType(), record.getFilePath());
    	}
    	else{
    		ASbitmapFactory.setDefaultImage(historyViewHolder.fileIcon, record.getMimeType());
    	}
	}
	private void setItemTextNick(HistoryFileViewHolder historyViewHolder,
			AShistoryRecord record) {
		// getNickImage is used as an index into ASconstant.mUserIcon, so it must fall inside that
		// array.
		historyViewHolder.nickImage.setImageResource(ASconstant.mUserIcon[record.getNickImage()]);
		historyViewHolder.nickName.setText(record.getNickName());
	}

    
    /**
     * Clears the size text and hides the direction's action buttons first, because a recycled row
     * may still show a previous record's state; the status handler then shows what applies.
     */
    private void setItemTextFileInfo(HistoryFileViewHolder historyViewHolder, AShistoryRecord record) {
    	historyViewHolder.fileSize.setText("");
        if(record.getDirection().equals("out"))
        	historyViewHolder.btn_resend.setVisibility(View.GONE);
        else
        	historyViewHolder.btns.setVisibility(View.GONE);
        // Status 0 is waiting, 1 rejected, 2 running and 3 succeeded; any other value is shown as
        // a failure.
        switch (record.getStatus()) {
        
            case 0:
                onTSStatusWait(historyViewHolder, record);
                break;
            case 2:
                onTSStatusRunning(historyViewHolder, record);
                break;
            case 3:
                onTSStatusSucc(historyViewHolder, record);
                break;
            case 1:
                onTSStatusReject(historyViewHolder, record);
                break;
            default:
                onTSStatusFail(historyViewHolder, record);
                break;
        }
    }

    /**
     * Shows the icon-and-text status area in place of the progress area.
     */
    private void setStatusVisible(HistoryFileViewHolder historyViewHolder, int imageID, int status_id){
    	historyViewHolder.progresslayout.setVisibility(View.GONE);
    	historyViewHolder.statuslayout.setVisibility(View.VISIBLE);
		historyViewHolder.status_image.setImageResource(imageID);
		historyViewHolder.status_text.setText(mContext.getString(status_id));
    }
    
    /**
     * Received offers show the receive and cancel buttons only when automatic receiving is off in
     * ASsharedPre.
     */
    private void onTSStatusWait(HistoryFileViewHolder historyViewHolder, AShistoryRecord record) {
    	historyViewHolder.fileSize.setText(AScomputeSize.getDisplayVolume(record.getTotalBytes()));

		if(record.getDirection().equals("in")){
			setStatusVisible(historyViewHolder, ASresourceUtil.getDrawableId(mContext, "zas_ic_sms_mms_pending"), ASresourceUtil.getStringId(mContext, "zas_dm_history_wait_receive"));
			boolean autoRecieve = ASsharedPre.getRecieveMode();
	    	if (!autoRecieve) {
	    		historyViewHolder.btns.setVisibility(View.VISIBLE);
	    		historyViewHolder.btn_receive.setOnClickListener(new ReceiveClickListener(record));
	    		historyViewHolder.btn_cancel.setOnClickListener(new CancelClickListener(record));
	    	}
		}else{
			setStatusVisible(historyViewHolder, ASresourceUtil.getDrawableId(mContext, "zas_ic_sms_mms_pending"),
					ASresourceUtil.getStringId(mContext, "zas_dm_history_wait_send"));
		}
     }
    
    /**
     * A received rejection only shows the cancelled status, while a sent rejection also shows the
     * resend button.
     */
    private void onTSStatusReject(HistoryFileViewHolder historyViewHolder, AShistoryRecord record) {
		if (null != historyViewHolder.btns) 
			historyViewHolder.btns.setVisibility(View.GONE);
    	if(record.getDirection().equals("in")){
    		setStatusVisible(historyViewHolder, ASresourceUtil.getDrawableId(mContext, "zas_ic_sms_mms_not_delivered"), ASresourceUtil.getStringId(mContext, "zas_dm_history_recv_file_cancel"));
    	}
    	else{
    		historyViewHolder.btn_resend.setVisibility(View.VISIBLE);
    		historyViewHolder.btn_resend.setOnClickListener(new ResendClickListener(record));
    		setStatusVisible(historyViewHolder, ASresourceUtil.getDrawableId(mContext, "zas_ic_sms_mms_not_delivered"), ASresourceUtil.getStringId(mContext, "zas_dm_history_send_file_cancel"));
    	}
    }

    private void onTSStatusRunning(HistoryFileViewHolder historyViewHolder, AShistoryRecord record) {
    	long progress;
    	try {
    		// Long arithmetic gives a whole percent, for example 2500 of 10000 bytes gives 25; a
    		// total of 0 throws ArithmeticException, and the catch shows 1% instead.
    		progress = record.getCurrentBytes() * 100 / record.getTotalBytes();
    	} catch (Exception e) {
    		progress = 1;
    		ASlog.e(TAG, "progress error:" + e.toString());
    	}
		historyViewHolder.fileSize.setText(AScomputeSize.getDisplayVolume(record.getTotalBytes()));

    	historyViewHolder.progresslayout.setVisibility(View.VISIBLE);
    	historyViewHolder.statuslayout.setVisibility(View.GONE);
    	historyViewHolder.percent.setText(progress+"%");
		// Both values are divided by 100 so that large byte counts fit the bar's int range; 2500
		// of 10000 gives progress 25 of max 100.
		historyViewHolder.progressBar.setMax((int)(record.getTotalBytes()/100));
		historyViewHolder.progressBar.setProgress((int)(record.getCurrentBytes()/100));
    }
    
    private void onTSStatusSucc(HistoryFileViewHolder historyViewHolder, AShistoryRecord record) {
		historyViewHolder.fileSize.setText(AScomputeSize.getDisplayVolume(record.getTotalBytes()));

    	if(record.getDirection().equals("in"))//file
    		setStatusVisible(historyViewHolder, ASresourceUtil.getDrawableId(mContext,
    				"zas_ic_sms_mms_delivered"), ASresourceUtil.getStringId(mContext,
    						"zas_dm_history_receive_success"));
    	else
    		setStatusVisible(historyViewHolder, ASresourceUtil.getDrawableId(mContext,
    				"zas_ic_sms_mms_delivered"), ASresourceUtil.getStringId(mContext,
    						"zas_dm_history_send_success"));
    }
    
    private void onTSStatusFail(HistoryFileViewHolder historyViewHolder, AShistoryRecord record) {
    	if(record.getDirection().equals("in"))//file
    		setStatusVisible(historyViewHolder, ASresourceUtil.getDrawableId(mContext,
        			"zas_ic_sms_mms_not_delivered"), ASresourceUtil.getStringId(mContext,
        					"zas_dm_history_status_recv_fail"));
    	else
    		setStatusVisible(historyViewHolder, ASresourceUtil.getDrawableId(mContext,
        			"zas_ic_sms_mms_not_delivered"), ASresourceUtil.getStringId(mContext,
        					"zas_dm_history_status_send_fail"));
    }

	/**
	 * Runs one reload each time its message arrives, tells mHandler when the record count changed,
	 * and then schedules the next reload.
	 */
	private class UpdateHistroyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_UPDATE_HISTORY_TIMEOVER:
				update();
				// For example a reload that goes from 4 to 5 records stores 5 and posts
				// NEW_FILE_MSG once.
				if(mHandler!=null&&fileHistoryRecordNum!=historyRecordInfoList.size()){
					fileHistoryRecordNum = historyRecordInfoList.size();
					Message message = Message.obtain();
					message.what = NEW_FILE_MSG;
					mHandler.sendMessage(message);
				}
				
				// Rescheduling here is what keeps the one-second loop running until
				// stopUpdateHistoryTimer removes the pending message.
				startUpdateHistoryTimer();
				break;
			default:
				break;
			}
 		}
	}

	/**
	 * The handler is created on the first call, on the calling thread's looper. Each call queues
	 * another delayed message, so calling it while the loop is already running adds a second loop.
	 */
	public void startUpdateHistoryTimer() {
		if (updateHistroyHandler == null)
			updateHistroyHandler = new UpdateHistroyHandler();

		updateHistroyHandler.sendEmptyMessageDelayed(
				MSG_UPDATE_HISTORY_TIMEOVER, 1000);
	}

	/**
	 * Removes only the pending reload message; a reload that is already running still reschedules
	 * itself.
	 */
	public void stopUpdateHistoryTimer() {
		if (updateHistroyHandler != null) {
			updateHistroyHandler.removeMessages(MSG_UPDATE_HISTORY_TIMEOVER);
		}
	}
}
