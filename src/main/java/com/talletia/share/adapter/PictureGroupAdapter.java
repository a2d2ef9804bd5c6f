/*
 * Shows the pictures of the group chosen with setCurrentGroup as a grid of thumbnails. Nothing is
 * cached here: the count comes from the group info, and each picture is fetched from the provider
 * by group id and position on every call. showThumbnail tags each image view with the file id and
 * passes a handler. That handler applies a late bitmap only when both the message's arg1 and the
 * view's tag match that id. Thumbnail height comes from a width computed once from the display
 * metrics.
 */
package com.talletia.share.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talletia.share.log.ASlog;
import com.talletia.share.platform.ASTSFileInfo;
import com.talletia.share.provide.ASpicProvider;
import com.talletia.share.provide.ASpicProvider.ASpicGroupInfo;
import com.talletia.share.provide.ASpicProvider.ASpicInfo;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

public class PictureGroupAdapter extends ASBaseAdapter {
	
	private static final String TAG = "PictureGroupAdapter";

	protected Context mContext;
	protected LayoutInflater mInflater;
	
	private ASpicProvider picture_provider;
	/**
	 * Null until setCurrentGroup runs; getCount then returns 0, so getView, which dereferences
	 * this field, is not reached.
	 */
	private ASpicGroupInfo current_group_info = null;
	
	/**
	 * Computed once in the constructor and applied as the height of every thumbnail view.
	 */
	protected int mPictureWidth;

	public PictureGroupAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		picture_provider = ASpicProvider.getSingletonInstance();
		mPictureWidth = getPictureDisplayWidth();
	}
	
	public void setCurrentGroup(int id) {
		ASlog.i(TAG, "[setCurrentGroup] group id = " + id);
		// If this lookup yields null, the adapter becomes empty after the refresh below.
		this.current_group_info = picture_provider.getGroupInfo(id);
		PictureGroupAdapter.this.notifyDataSetChanged();
	}

	public class PictureHolder {
		public ImageView pictureView;
	}

	@Override
	public int getCount() {
		if (this.current_group_info == null) {
			return 0;
		}
		// Rows come from the group's recorded count, not from what the provider can return, so
		// getView tolerates a null picture.
		return this.current_group_info.count;
	}

	@Override
	public Object getItem(int position) {	
		if (current_group_info == null) {
			return null;
		}	
		
		return picture_provider.getPicture(current_group_info.id, position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ASlog.i(TAG, "[getView] postion = " + position);
		if (view == null) {
			view = mInflater.inflate(ASresourceUtil.getLayoutId(mContext, "zas_item_pic_type"),
					null);
			PictureHolder holder = new PictureHolder();
			holder.pictureView = (ImageView) view.findViewById(ASresourceUtil.getId(mContext, "zas_item_pic_type_img"));
			
			ViewGroup.LayoutParams lp = holder.pictureView.getLayoutParams();
			// Only the height is forced to the computed width; the width stays as the layout
			// defines it.
			lp.height = mPictureWidth;
			holder.pictureView.setLayoutParams(lp);
			view.setTag(holder);
		}
		
		PictureHolder holder = (PictureHolder) view.getTag();

		// When no picture comes back, the recycled view keeps its earlier bitmap, tag and alpha
		// handling below falls to full opacity.
		ASpicInfo pic_info = picture_provider.getPicture(current_group_info.id, position);
		if (pic_info != null) {
			showThumbnail(holder.pictureView, pic_info);
		}
		
		
		if (pic_info != null && ASapplication.sendedPath
				.contains(pic_info.path)) {
			if (Build.VERSION.SDK_INT > 10) {
				holder.pictureView.setAlpha(0.2f);
			}
		} else {
			if (Build.VERSION.SDK_INT > 10) {
				holder.pictureView.setAlpha(1f);
			}
		}

		return view;
	}

	private class ShowThumbnailHandler extends Handler {
		private static final String TAG = "ShowThumbnailHandler";
		
		private int file_id;
		private ImageView image_view;
		
		public ShowThumbnailHandler(ImageView view, int id) {
			this.file_id = id;
			this.image_view = view;
		}
		
		@Override
		public void handleMessage(Message message) {
			ASlog.i(TAG, "[handleMessage] file id = " + message.arg1);
			// arg1 confirms the message is for this file, and the tag check confirms the view has
			// not been rebound to another picture since the request.
			if(this.file_id == message.arg1
					&& Integer.valueOf(this.file_id).equals(this.image_view.getTag())) {
				this.image_view.setImageBitmap((Bitmap) message.obj);
				PictureGroupAdapter.this.notifyDataSetChanged();
			}	
		}
	}

	private void showThumbnail(ImageView view, ASpicInfo pic_info) 
	{
		int file_id = pic_info.id;
		// Set before requesting, so the handler's tag comparison succeeds for this binding.
		view.setTag(Integer.valueOf(file_id));
		ShowThumbnailHandler handler = new ShowThumbnailHandler(view, file_id);
		Bitmap bitmap = picture_provider.getThumbnail(file_id, handler);
		// Assigned even when null, which clears a recycled view's old thumbnail until the handler
		// delivers the new one.
		view.setImageBitmap(bitmap);
	}
	
	@Override
	public ASTSFileInfo getTSFileInfo(int position) {
		ASpicInfo picInfo = (ASpicInfo) getItem(position);
		// Null when no group is set or the provider has no picture at this position.
		if (picInfo == null) {
			return null;
		}
		
		ASTSFileInfo info = new ASTSFileInfo();
		info.setFilename(picInfo.name);
		info.setFilePath(picInfo.path);
		info.setSize(picInfo.size);
		
		return info;
	}
	
	// thumbnail size in dp, derived from the screen width and density
	private int getPictureDisplayWidth(){
		// Integer division truncates before subtracting; for example 1080 px wide at 480 dpi gives
		// 1080*40/480 = 90, minus 18 = 72 dp, which becomes 216 px at density 3.
		int pictureWidth = mContext.getResources().getDisplayMetrics().widthPixels * 40
				/ mContext.getResources().getDisplayMetrics().densityDpi -18;
		
		pictureWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  
				pictureWidth,  
				mContext.getResources().getDisplayMetrics()); 
		
		return pictureWidth;
	}
}
