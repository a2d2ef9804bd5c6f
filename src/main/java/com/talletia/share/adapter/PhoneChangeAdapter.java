/*
 * Builds the mixed-row list for the phone-transfer selection screen. The list has a title row and,
 * when unfolded, a select-all row and one row per supported basic data type; the apps section
 * follows the same pattern with one row per installed app that is kept. All lists and flags are
 * static, so every instance and caller shares them. The constructor fills BackupTypes, then
 * ChangeItem, then LineItems in that order, and initLineItems can be rerun after the flags change.
 * getView draws each row according to its item_type, and basic-data rows read their content from
 * ChangeItem by position.
 */
package com.talletia.share.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.composer.DataType;
import com.talletia.share.log.ASlog;
import com.talletia.share.provide.ASappProvider;
import com.talletia.share.provide.AScomputeSize;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

import java.util.ArrayList;
import java.util.List;

public class PhoneChangeAdapter extends BaseAdapter {
	private static final String TAG = "PhoneChangeAdapter";
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Shared flags: the Unfold pair decides whether initLineItems expands a section, and the
	 * SelectAll pair seeds new row check states and, in getView, forces rows to show as checked.
	 */
	public static boolean baseDataUnfold = true;
	public static boolean baseDataSelectAll = false;
	public static boolean apkUnfold = true;
	public static boolean apkSelectAll = true;
	
	/**
	 * data_name and data_img hold resource ids looked up by name, not text or images; data_num is
	 * the count shown in parentheses.
	 */
	public class ChangeEntity {
		public int data_img;
		public int data_name;
		public int data_num;
		public boolean check;
		public DataType data_type;
	}
	
	/**
	 * Basic-data rows in LineItems carry no data of their own and are matched to ChangeItem
	 * entries by position.
	 */
	public static final List<ChangeEntity> ChangeItem = new ArrayList<ChangeEntity>();
	public static final List<LineItem> LineItems = new ArrayList<LineItem>();
	public static final List<DataType> BackupTypes = new ArrayList<DataType>();
	/**
	 * Built when the class loads, so ASapplication.getAppContext() must already return a usable
	 * context before this class is first touched.
	 */
	public static final PhoneChangeAdapter adapter= new PhoneChangeAdapter(ASapplication.getAppContext());
	
	/**
	 * Which fields matter depends on item_type: title rows use title and checked (the unfold
	 * state), select rows use checked, and apk rows use the app fields plus checked.
	 */
	public class LineItem {
		public static final int item_type_title = 1; 
		public static final int item_type_select = 2;  
		public static final int item_type_basedata = 3;
		public static final int item_type_apk = 4; 
		public int item_type;
		public String title;
		public boolean checked;
		public String apkname;
		public String packageName;
		public long size;  
	    public Drawable dr;
	}
	
	/**
	 * Copies the base select-all flag onto every entity, so individual choices are overwritten.
	 */
	public void setLineItemsBaseChecked(){
        for (ChangeEntity it : ChangeItem) {
        	it.check = PhoneChangeAdapter.baseDataSelectAll;
		}
	}
	
	/**
	 * res stays true only when every entity is checked, and it is true for an empty ChangeItem. It
	 * then writes res to the first select row among indexes 0 and 1, which is the base select row
	 * when that section is unfolded. LineItems must hold at least two rows.
	 */
	public boolean setLineItemsBaseALLChecked(){
		boolean res = true;
		for (ChangeEntity it : ChangeItem) {
			if(res && it.check == true)
				res = true;
			else
				res = false;
		}
		for (int i = 0; i < 2; i++) {
			if(LineItems.get(i).item_type == LineItem.item_type_select){
				LineItems.get(i).checked = res;
				break;
			}
		}
		return res;
	}
	/**
	 * Only apk rows change; title and select rows keep their own checked values.
	 */
	public void setLineItemsAPKChecked(){
        for (LineItem it : LineItems) {
        	if(it.item_type == LineItem.item_type_apk){
        		it.checked = PhoneChangeAdapter.apkSelectAll;
        	}
		}
	}
	
	/**
	 * Takes the AND of all apk row checks, which is true when there are no apk rows. Starting at
	 * index 2 skips the base select row at index 1, so the first select row found is the apps one,
	 * whether the base section is folded (rows 0 and 1 are titles) or not.
	 */
	public boolean setLineItemsAPKALLChecked(){
		boolean res = true;
		for (LineItem it : LineItems) {
			if(it.item_type == LineItem.item_type_apk){
				 if(res && it.checked == true)
					 res = true;
				 else
					 res = false;
			}
		}
		for (int i = 2; i < LineItems.size(); i++) {
			if(LineItems.get(i).item_type == LineItem.item_type_select){
				LineItems.get(i).checked = res;
				break;
			}
		}
		return res;
	}
	
	/**
	 * Rebuilds the whole row list from the flags and ChangeItem. For example, 3 basic types with
	 * both sections unfolded and 5 kept apps give 1+1+3 base rows plus 1+1+5 app rows, 12 in all.
	 */
	public void initLineItems(){
		LineItems.clear();
		
		//基础数据行title
        LineItem entity_1 = new LineItem();
        entity_1.title = mContext.getString(ASresourceUtil.getStringId(mContext,"zas_change_phone_basic_data"));
        entity_1.item_type = PhoneChangeAdapter.LineItem.item_type_title;
        entity_1.checked = PhoneChangeAdapter.baseDataUnfold;
        LineItems.add(entity_1); 
        ASlog.i(TAG, "[initLineItems] baseDataUnfold = " + PhoneChangeAdapter.baseDataUnfold);
		// A folded section contributes only its title row.
		if (PhoneChangeAdapter.baseDataUnfold) {
			ASlog.i(TAG, "[initLineItems] baseDataUnfold = true ");
			//基础数据全选行
			LineItem entity_2 = new LineItem();
			entity_2.item_type = LineItem.item_type_select;
			entity_2.checked = PhoneChangeAdapter.baseDataSelectAll;
			LineItems.add(entity_2);
			
			//添加基础数据行
	        for (int i = 0; i < ChangeItem.size(); i++) {
	        	LineItem entity = new LineItem();
                entity.item_type = LineItem.item_type_basedata; 
                LineItems.add(entity);
			}
		}
		
		 // The apps section appears only when both ASapplication checks, local and remote, allow
		 // app backup.
		 boolean isSupportAppBackup = false;
         if (ASapplication.isSupportBackupApp() && ASapplication.getRemoteIsSupportBackupApp()) {
        	 isSupportAppBackup = true;
         }
         if (isSupportAppBackup) {
		
			//应用行title
	        LineItem entity_n1 = new LineItem();
	        entity_n1.title = mContext.getString(ASresourceUtil.getStringId(mContext,"zas_change_phone_application_data"));
	        entity_n1.item_type = PhoneChangeAdapter.LineItem.item_type_title;
	        entity_n1.checked = PhoneChangeAdapter.apkUnfold;
	        LineItems.add(entity_n1); 
	        ASlog.i(TAG, "[initLineItems] apkUnfold = " + PhoneChangeAdapter.apkUnfold);
	        if(PhoneChangeAdapter.apkUnfold){
	        	ASlog.i(TAG, "[initLineItems] apkUnfold = true");
	        	//应用全选行
				LineItem entity_n2 = new LineItem();
				entity_n2.item_type = LineItem.item_type_select;
				entity_n2.checked = PhoneChangeAdapter.apkSelectAll;
				LineItems.add(entity_n2);
	        	ASappProvider p = new ASappProvider(ASapplication.getAppContext());
				List<ASappProvider.ASappInfo> infos = p.getApplicationList();
				// A null app list adds no app rows.
				for (int i = 0; infos != null && i < infos.size(); i++) {
					ASappProvider.ASappInfo info = infos.get(i);
					// Rows are skipped for apps with no package name and for these two package
					// names.
					if((info.package_name == null)
							|| info.package_name.equals("com.talletia.share.overseas")
							|| info.package_name.equals("com.talletia.backup.mmi")){
						continue;
					}
					// Any app with bit 0, 3, 4 or 8 set is skipped; for example, flags of 0x18 are
					// skipped and flags of 0x2 are kept.
					int flags = info.flags;
					 // skip apps that have any of these flag bits set
		            if ((flags & 1) != 0
		                    || (flags & 8) != 0
		                    || (flags & 0x10) != 0
		                    || (flags & 0x100) != 0) {
		                continue;
		            }
					LineItem entity4 = new LineItem();
					entity4.item_type = LineItem.item_type_apk;
					entity4.apkname = info.name;
					entity4.packageName = info.package_name;
					entity4.size = info.size;
					entity4.dr = info.icon;
					// New app rows take the current apps select-all state.
					entity4.checked = PhoneChangeAdapter.apkSelectAll;
					LineItems.add(entity4);
				}
	        }
         }
        ASlog.i(TAG, "[initLineItems] LineItems.size = " + LineItems.size());
	}
	
	/**
	 * This fixed order sets the order of ChangeItem and of the basic-data rows; only types that
	 * CommonFunctions reports as supported are kept.
	 */
	private void initBackupTypes(){
    	BackupTypes.clear();
    	addBackupTypeIfSupport(DataType.PHONEBOOK);
        addBackupTypeIfSupport(DataType.CALLHISTORY);
        addBackupTypeIfSupport(DataType.SMS);
        addBackupTypeIfSupport(DataType.MMS);
        addBackupTypeIfSupport(DataType.NOTES);
        addBackupTypeIfSupport(DataType.CALENDAR);
        addBackupTypeIfSupport(DataType.ALARM);
    }
	
	private class ChangeItemFactory {
		
	    /**
	     * Only APPS starts checked. Any type without a case returns null, which initChangeItems
	     * drops, so ChangeItem can be shorter than BackupTypes.
	     */
	    public ChangeEntity createChangeEntity(DataType type) {
	    	ASlog.i(TAG, "[createChangeEntity] type = " + type);
	        ChangeEntity entity = new ChangeEntity();
            entity.data_num = 0;
            entity.check = false;
            entity.data_type = type;
            switch (type)
            {
                case PHONEBOOK:
                    entity.data_name = ASresourceUtil.getStringId(mContext,"zas_contacts");
                    entity.data_img = ASresourceUtil.getDrawableId(mContext,"zas_icon_contact");
                    break;
                case SMS:
                    entity.data_name = ASresourceUtil.getStringId(mContext,"zas_sms");
                    entity.data_img = ASresourceUtil.getDrawableId(mContext,"zas_icon_sms");
                    break;
                case MMS:
                    entity.data_name = ASresourceUtil.getStringId(mContext,"zas_mms");
                    entity.data_img = ASresourceUtil.getDrawableId(mContext,"zas_icon_mms");
                     break;
                case CALENDAR:
                    entity.data_name = ASresourceUtil.getStringId(mContext,"zas_calendar");
                    entity.data_img = ASresourceUtil.getDrawableId(mContext,"zas_icon_calendar");
                    break;
                case CALLHISTORY:
                    entity.data_name = ASresourceUtil.getStringId(mContext,"zas_call");
                    entity.data_img = ASresourceUtil.getDrawableId(mContext,"zas_icon_call");
                    break;
                case ALARM:
                	entity.data_name = ASresourceUtil.getStringId(mContext,"zas_alarm");
                    entity.data_img = ASresourceUtil.getDrawableId(mContext,"zas_icon_alarm");
                	break;
                case NOTES:
                    entity.data_name = ASresourceUtil.getStringId(mContext,"zas_notebook");
                    entity.data_img = ASresourceUtil.getDrawableId(mContext,"zas_icon_notebook");
                    break;
                case APPS:
                	entity.check = true;
                	entity.data_name = ASresourceUtil.getStringId(mContext,"zas_app");
                    entity.data_img = ASresourceUtil.getDrawableId(mContext,"zas_icon_app");
                	break;
                default:
                    entity = null;
                    break;
            }
            return entity;
	    }

	}
    
    private void addBackupTypeIfSupport(DataType type){
    	ASlog.i(TAG, "[addBackupTypeIfSupport] type = " + type);
    	if(CommonFunctions.isSupportDataType(type, mContext)){
        	BackupTypes.add(type);
        	ASlog.i(TAG, "[addBackupTypeIfSupport] OK");
        }
    }
    
	/**
	 * Clearing first keeps repeated construction from piling up duplicate entities in the shared
	 * list.
	 */
	private void initChangeItems() {
	    ChangeItem.clear();
	    ChangeItemFactory factory = new ChangeItemFactory();	    
	    
	    for(DataType type : BackupTypes){
	    	ChangeEntity entity = factory.createChangeEntity(type);
	    	if (entity == null) {
	        	ASlog.i(TAG, "[initChangeItems] factory return null, type = " + type);
	    		continue;
	        }
	    	ChangeItem.add(entity);
	    }
	}
	
	/**
	 * The init order matters: initChangeItems reads BackupTypes, and initLineItems sizes the base
	 * section from ChangeItem.
	 */
	public PhoneChangeAdapter(Context context) {
		super();
		mContext = context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		initBackupTypes();
		initChangeItems();
		initLineItems();
		
	}
	
	/**
	 * Only entities whose data_type is APPS are changed.
	 */
	public void setAppsBackupCheckState(boolean checked){
		  for(ChangeEntity entiry : ChangeItem){
        	  if(entiry.data_type == DataType.APPS){
        		  entiry.check = checked;
        	  }
          }
	}

	@Override
	public int getCount() {
		return LineItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the LineItem; callers read LineItems directly.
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
		// A new view looks up every child once and caches it in the tag; a recycled view reuses
		// that holder. Each branch below sets all three layouts' visibility because a recycled
		// view may last have shown another row type.
		if (convertView == null) {
			view = mInflater.inflate(ASresourceUtil.getLayoutId(mContext,"zas_chang_phone_data"), null);
			holder = new ChangeHolder();
			//根布局
            holder.data_Layout = (RelativeLayout)view.findViewById(ASresourceUtil.getId(mContext,"zas_item_change_phone_data"));
			//影线布局中的TextView
            holder.data_name = (TextView) view.findViewById(ASresourceUtil.getId(mContext,"zas_item_change_phone_data_name"));
            holder.data_num = (TextView) view.findViewById(ASresourceUtil.getId(mContext,"zas_item_change_phone_data_num"));
			//影线布局中的CheckBox
            holder.check_box = (CheckBox) view.findViewById(ASresourceUtil.getId(mContext,"zas_item_change_phone_data_check_box"));
			//影线图标
            holder.data_img = (ImageView) view.findViewById(ASresourceUtil.getId(mContext,"zas_item_change_phone_data_img"));
            //title布局
            holder.title_Layout = (RelativeLayout)view.findViewById(ASresourceUtil.getId(mContext,"zas_item_change_phone_data_title"));
            //title布局中的TextView
            holder.data_title = (TextView) view.findViewById(ASresourceUtil.getId(mContext,"zas_item_change_phone_data_title_textview"));
            holder.data_unfold = (CheckBox) view.findViewById(ASresourceUtil.getId(mContext,"zas_item_change_phone_data_title_checkbox"));
            //全选布局
            holder.select_Layout = (RelativeLayout)view.findViewById(ASresourceUtil.getId(mContext,"zas_item_change_phone_data_all_checked"));
            holder.data_select_all = (CheckBox) view.findViewById(ASresourceUtil.getId(mContext,"zas_item_change_phone_data_all_checked_checkbox"));
            
			view.setTag(holder);
		} else {
			holder = (ChangeHolder) view.getTag();
		}
		
		LineItem item = LineItems.get(position);
		
		if(item.item_type == LineItem.item_type_title){
			holder.data_Layout.setVisibility(View.GONE);
			holder.select_Layout.setVisibility(View.GONE);
			holder.title_Layout.setVisibility(View.VISIBLE);

			holder.data_title.setText(item.title);
			// For title rows, checked is the section's unfold state, shown on the unfold box.
			if(item.checked){
				holder.data_unfold.setChecked(true);
			}else{
				holder.data_unfold.setChecked(false);
			}
			
		}else if(item.item_type == LineItem.item_type_select){
			holder.data_Layout.setVisibility(View.GONE);
			holder.title_Layout.setVisibility(View.GONE);
			holder.select_Layout.setVisibility(View.VISIBLE);
			
			if(item.checked){
				holder.data_select_all.setChecked(true);
			}else{
				holder.data_select_all.setChecked(false);
			}
		}else if (item.item_type == LineItem.item_type_basedata) {
			holder.title_Layout.setVisibility(View.GONE);
			holder.select_Layout.setVisibility(View.GONE);
			holder.data_Layout.setVisibility(View.VISIBLE);

			// base data rows start after the title row and the select-all row
			holder.data_name.setText(ChangeItem.get(position - 2).data_name);
			holder.data_img.setImageResource(ChangeItem.get(position - 2).data_img);
			holder.data_num.setText("(" + ChangeItem.get(position - 2).data_num
					+ ")");
			// While base select-all is on, every row shows checked regardless of the entity's own
			// flag.
			if(PhoneChangeAdapter.baseDataSelectAll){
				holder.check_box.setChecked(true);
			}else{
				if (ChangeItem.get(position - 2).check) {
					holder.check_box.setChecked(true);
				} else {
					holder.check_box.setChecked(false);
				}
			}
		}else if (item.item_type == LineItem.item_type_apk) {
			holder.title_Layout.setVisibility(View.GONE);
			holder.select_Layout.setVisibility(View.GONE);
			holder.data_Layout.setVisibility(View.VISIBLE);

			holder.data_name.setText(item.apkname);
			// The size text comes from AScomputeSize, not from a count.
			holder.data_num.setText(AScomputeSize.getDisplayVolume(item.size));
			holder.data_img.setImageDrawable(item.dr);
			
			// Same override as the base rows: apps select-all forces every app row to show
			// checked.
			if(PhoneChangeAdapter.apkSelectAll){
				holder.check_box.setChecked(true);
			}else{
				if (item.checked) {
					holder.check_box.setChecked(true);
				} else {
					holder.check_box.setChecked(false);
				}
			}
		}
		return view;
	}
	
	/**
	 * Caches the child views of one inflated row so recycled rows skip the findViewById lookups.
	 */
	class ChangeHolder {
		//根布局
		RelativeLayout data_Layout;
		RelativeLayout select_Layout;
		RelativeLayout title_Layout;
		//影线布局上的TextView
		private TextView data_name;
		private TextView data_num;
		//title布局的TextView
		private TextView data_title;
		//影线图片
		private ImageView data_img;
		//影线CheckBox
		private CheckBox check_box;
		//title展开CheckBox
		private CheckBox data_unfold;
		//全选CheckBox
		private CheckBox data_select_all;
	}
	

}
