/*
 * Lists picture groups from the shared picture provider, one row per group showing its name,
 * picture count and cover image, and dims rows whose path is in the sent-path set. The adapter
 * keeps its own copy of the provider's group list, which init fills only when empty and update
 * replaces. Each row's cover is requested through setPictureGroupImage. That method tags the image
 * view with the group id and passes a handler that applies a late bitmap only if the view still
 * carries that tag.
 */
package com.talletia.share.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.share.log.ASlog;
import com.talletia.share.platform.ASTSFileInfo;
import com.talletia.share.provide.ASpicProvider;
import com.talletia.share.provide.ASpicProvider.ASpicGroupInfo;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

import java.util.ArrayList;
import java.util.List;

public class PictureAdapter extends ASBaseAdapter {
	
	private static final String TAG = "PictureAdapter";

	private Context mContext;
	private LayoutInflater mInflater;
	
	private ASpicProvider pictrue_provider;
	/**
	 * Positions in getCount, getItem and getView index this copy, so it changes only when update
	 * runs.
	 */
	private List<ASpicGroupInfo> picture_group_list = new ArrayList<ASpicGroupInfo>();
		
	public PictureAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pictrue_provider = ASpicProvider.getSingletonInstance();
		init();
	}
	
	/**
	 * Loads only while the copy is empty, so if the provider has no groups every call asks again.
	 */
	public void init(){
		if (picture_group_list.isEmpty()) {
			update();
		}
	}
	
	/**
	 * Replaces the copy but does not call notifyDataSetChanged, so the caller must do that for the
	 * list to redraw.
	 */
	public void update(){
		picture_group_list.clear();
		picture_group_list.addAll(pictrue_provider.getPictrueGroupList());
	}
	
	/**
	 * Reads the provider directly rather than the local copy, so it can return a group that update
	 * has not yet pulled in.
	 */
	public ASpicGroupInfo getGroupInfo(int group_id){
		return pictrue_provider.getGroupInfo(group_id);
	}

	public class PictureGroupHolder {
		public ImageView image;
		public TextView name;
		public TextView count;
		public int position;
		/**
		 * The send icon's tag is set to the holder, so code holding only that icon can reach the
		 * row's current position.
		 */
		public ImageView send_image;
	}

	@Override
	public int getCount() {
		return this.picture_group_list.size();
	}

	@Override
	public Object getItem(int position) {
		return this.picture_group_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ASlog.i(TAG, "[getView] enter");
		if (view == null) {
			view = mInflater.inflate(
							ASresourceUtil.getLayoutId(mContext, "zas_item_pic"),
							null);

			PictureGroupHolder holder = new PictureGroupHolder();
			holder.image = (ImageView) view.findViewById(ASresourceUtil.getId(mContext, "zas_pic_folder_img"));
			holder.name = (TextView) view.findViewById(ASresourceUtil.getId(mContext, "zas_pic_folder_name"));
			holder.count = (TextView) view.findViewById(ASresourceUtil.getId(mContext, "zas_pic_num"));
			holder.send_image = (ImageView)view.findViewById(ASresourceUtil.getId(mContext, "zas_send_pic_folder_img"));
			holder.position = position;
			view.setTag(holder);
			holder.send_image.setTag(holder);
		}
		else{
			PictureGroupHolder holder = (PictureGroupHolder) view.getTag();
			// A recycled view may now show a different row, so the stored position is refreshed
			// here.
			holder.position = position;
		}
		
		PictureGroupHolder holder = (PictureGroupHolder) view.getTag();
		ASpicGroupInfo group = picture_group_list.get(position);
		holder.name.setText(group.name);
		// A count of 12 is shown as "  (12)".
		holder.count.setText(String.format("  (%d)", group.count));
		setPictureGroupImage(holder.image, group.id);
		
		// View.setAlpha exists only from API 11, so older devices get no dimming; the reset to 1f
		// is needed because a recycled view may still be dimmed from its previous row.
		if (ASapplication.sendedPath.contains(picture_group_list.get(position).path) ) {
			if (Build.VERSION.SDK_INT > 10) {
				view.setAlpha(0.2f);
			}
		} else {
			if (Build.VERSION.SDK_INT > 10) {
				view.setAlpha(1f);
			}
		}	
		
		return view;

	}
	
	private class ShowGroupImageHandler extends Handler {
		private static final String TAG = "ShowGroupImageHandler";
		
		private ImageView image_view;
		/**
		 * Snapshot of the view's tag taken at construction, which setPictureGroupImage has just
		 * set to the group id.
		 */
		private Object group_tag;
		
		public ShowGroupImageHandler(ImageView view) {
			image_view = view;
			group_tag = view.getTag();
		}
		
		@Override
		public void handleMessage(Message message) {
			ASlog.i(TAG, "[handleMessage]");
			// The row may have been rebound to another group while the cover was loading.
			if (group_tag == null || !group_tag.equals(image_view.getTag())) {
				return;
			}
			image_view.setImageBitmap((Bitmap) message.obj);
			// Triggers a redraw so the list picks up the new cover.
			PictureAdapter.this.notifyDataSetChanged();
		}
	}

	private void setPictureGroupImage(ImageView view, int group_id) {
		// The tag must be set before the handler is built, because the handler snapshots it in its
		// constructor.
		view.setTag(Integer.valueOf(group_id));
		ShowGroupImageHandler handler = new ShowGroupImageHandler(view);
		Bitmap cover_bitmap = pictrue_provider.getGroupThumbnail(group_id, handler);
		// When no bitmap comes back, the view keeps whatever image it had, possibly another
		// group's on a recycled row, until the handler delivers one.
		if (cover_bitmap != null) {
			view.setImageBitmap(cover_bitmap);
		}
	}
	
	@Override
	public ASTSFileInfo getTSFileInfo(int position) {
		// No size is set for a group; the function name marks the request as a whole-group send.
		ASpicGroupInfo group = (ASpicGroupInfo) getItem(position);
		ASTSFileInfo info = new ASTSFileInfo();
		info.setFilename(group.name);
		info.setFilePath(group.path);
		info.setFunction("sendPictureGroup");
		return info;
	}
}
