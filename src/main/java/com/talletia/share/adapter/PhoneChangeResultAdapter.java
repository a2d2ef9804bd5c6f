/*
 * Shows one row per finished transfer task. Each row gets the name and icon of the data type whose
 * ordinal equals currentTask, an ok or wrong icon chosen from result, and two counts formatted
 * through a shared string resource. The adapter keeps the list reference it is given and reads it
 * on every getView call.
 */
package com.talletia.share.adapter;

import com.talletia.backup.common.CommDefine;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.backup.composer.DataType;
import com.talletia.share.activity.ChangePhoneShareActivity;
import com.talletia.share.util.ASresourceUtil;

import java.util.List;

public class PhoneChangeResultAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * May be null; getCount then reports 0, so getView is not reached for it.
	 */
	private List<ChangePhoneShareActivity.ResultItemEntity> result_items_list = null;
	
	public PhoneChangeResultAdapter(Context context,List<ChangePhoneShareActivity.ResultItemEntity> result_list) {
		super();
		mContext = context;
		result_items_list = result_list;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}

	@Override
	public int getCount() {
		return (result_items_list!=null)?result_items_list.size():0;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ChangeHolder holder;
		// Inflate and look up children once per new view; recycled views reuse the holder stored
		// in the tag.
		if (convertView == null) {
			view = mInflater.inflate(ASresourceUtil.getLayoutId(mContext,"zas_item_change_phone_result"), null);
			holder = new ChangeHolder();
			//影线布局中的TextView
            holder.data_name = (TextView) view.findViewById(ASresourceUtil.getId(mContext,"zas_item_change_phone_result_data_name"));
            holder.data_num = (TextView) view.findViewById(ASresourceUtil.getId(mContext,"zas_item_change_phone_result_data_num"));
			//状态图标
            holder.status = (ImageView) view.findViewById(ASresourceUtil.getId(mContext,"zas_item_change_phone_result_status"));
			//影线图标
            holder.data_img = (ImageView) view.findViewById(ASresourceUtil.getId(mContext,"zas_item_change_phone_result_data_img"));
           
            view.setTag(holder);
		} else {
			holder = (ChangeHolder) view.getTag();
		}
		// currentTask is compared against DataType ordinals, so it must use the same numbering as
		// that enum.
		int current_task = result_items_list.get(position).currentTask;
		int current_backup_task_tota_iteml_count = result_items_list.get(position).currentTaskBackupItemCount;
		// Stays 0 unless the task is APPS, the only type whose success count is read.
		int current_task_success_number = 0;
		int result = result_items_list.get(position).result;
		
		if(DataType.PHONEBOOK.ordinal() == current_task){
			holder.data_name.setText(ASresourceUtil.getStringId(mContext,"zas_contacts"));
			holder.data_img.setImageResource(ASresourceUtil.getDrawableId(mContext,"zas_icon_contact"));
		}
		if(DataType.CALLHISTORY.ordinal() == current_task){
			holder.data_name.setText(ASresourceUtil.getStringId(mContext,"zas_call"));
			holder.data_img.setImageResource(ASresourceUtil.getDrawableId(mContext,"zas_icon_call"));
		}
		if(DataType.SMS.ordinal() == current_task){
			holder.data_name.setText(ASresourceUtil.getStringId(mContext,"zas_sms"));
			holder.data_img.setImageResource(ASresourceUtil.getDrawableId(mContext,"zas_icon_sms"));
		}
		if(DataType.MMS.ordinal() == current_task){
			holder.data_name.setText(ASresourceUtil.getStringId(mContext,"zas_mms"));
			holder.data_img.setImageResource(ASresourceUtil.getDrawableId(mContext,"zas_icon_mms"));
		}
		if(DataType.BROWSER.ordinal() == current_task){
			holder.data_name.setText(ASresourceUtil.getStringId(mContext,"zas_fav"));
			holder.data_img.setImageResource(ASresourceUtil.getDrawableId(mContext,"zas_icon_fav"));
		}
		if(DataType.NOTES.ordinal() == current_task){
			holder.data_name.setText(ASresourceUtil.getStringId(mContext,"zas_notebook"));
			holder.data_img.setImageResource(ASresourceUtil.getDrawableId(mContext,"zas_icon_notebook"));
		}
		if(DataType.CALENDAR.ordinal() == current_task){
			holder.data_name.setText(ASresourceUtil.getStringId(mContext,"zas_calendar"));
			holder.data_img.setImageResource(ASresourceUtil.getDrawableId(mContext,"zas_icon_calendar"));
		}
		if(DataType.ALARM.ordinal() == current_task){
			holder.data_name.setText(ASresourceUtil.getStringId(mContext,"zas_alarm"));
			holder.data_img.setImageResource(ASresourceUtil.getDrawableId(mContext,"zas_icon_alarm"));
		}
		if(DataType.FAVORITES.ordinal() == current_task){
			holder.data_name.setText(ASresourceUtil.getStringId(mContext,"zas_wallpaper"));
			holder.data_img.setImageResource(ASresourceUtil.getDrawableId(mContext,"zas_icon_wallpaper"));
		}
		if(DataType.APPS.ordinal() == current_task){
			holder.data_name.setText(ASresourceUtil.getStringId(mContext,"zas_app"));
			holder.data_img.setImageResource(ASresourceUtil.getDrawableId(mContext,"zas_icon_app"));
			current_task_success_number = result_items_list.get(position).currentTaskSuccessCount;
		}

		// Success and no-data both count as fully done: with a total of 40, the format receives
		// (40, 0).
		if((result == CommDefine.OKB_TASK_SUCCESS)||(result == CommDefine.OKB_TASK_NODATA)){
			holder.status.setImageResource(ASresourceUtil.getDrawableId(mContext,"zas_ic_ok"));
			holder.data_num.setText(String.format(mContext.getResources().getString(ASresourceUtil.getStringId(mContext,"zas_change_phone_result")),
					current_backup_task_tota_iteml_count,0));
		}else{
			// The counts shown are successes and the remainder; an APPS task with 10 items and 7
			// successes gives (7, 3), while other types give (0, total) because their success
			// count stays 0.
			holder.status.setImageResource(ASresourceUtil.getDrawableId(mContext,"zas_ic_wrong"));
			holder.data_num.setText(String.format(mContext.getResources().getString(ASresourceUtil.getStringId(mContext,"zas_change_phone_result")),
					current_task_success_number,current_backup_task_tota_iteml_count - current_task_success_number));
		}
		
		return view;
	}
	
	/**
	 * Caches the four child views of a result row for reuse across recycled views.
	 */
	class ChangeHolder {
		//影线布局上的TextView
		private TextView data_name;
		private TextView data_num;
		//状态图片
		private ImageView status;
		//影线图片
		private ImageView data_img;
	}

}
