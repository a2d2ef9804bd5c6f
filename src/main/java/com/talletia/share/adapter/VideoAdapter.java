/*
 * Lists videos from the shared video provider, one row each with thumbnail, name, date and
 * duration text, dimmed when its path is in the sent-path set. The adapter holds the list
 * reference returned by the provider: init fetches it only while it is null, and update replaces
 * it and redraws. getView tags each thumbnail view with the video path before calling
 * showVideoThumbnail. The handler built there snapshots that tag and applies a late bitmap only if
 * the view still carries it.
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
import com.talletia.share.provide.ASvideoProvider;
import com.talletia.share.provide.ASvideoProvider.ASVideoInfo;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

import java.util.List;

public class VideoAdapter extends ASBaseAdapter {

	private static final String TAG = "VideoAdapter";
	
	private Context mContext;
	private LayoutInflater mInflater;
	public ASvideoProvider mASvideoProvider = null;
	/**
	 * Null until init; getCount treats null as empty, while getItem and getView index it directly.
	 */
	private List<ASVideoInfo> mVideoInfoList = null;
	
	public VideoAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mASvideoProvider = ASvideoProvider.getSingletonInstance();
		init();
	}
	
	public void init(){
		if (mVideoInfoList == null) {
			mVideoInfoList = mASvideoProvider.getVideoInfoList();
		}
	}

	/**
	 * Unlike the picture-group list adapter's update, this one notifies its own observers.
	 */
	public void update(){
		mVideoInfoList = mASvideoProvider.getVideoInfoList();
		VideoAdapter.this.notifyDataSetChanged();
	}
	
	public class VideoHolder{
		public ImageView file_img;
		public TextView file_name;
		public TextView file_date;
		public TextView file_duration;
	}
	
	@Override
	public int getCount() {
		if (mVideoInfoList == null) {
			return 0;
		} else {
			return mVideoInfoList.size();
		}
	}

	@Override
	public Object getItem(int postion) {
		return mVideoInfoList.get(postion);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int postion, View view, ViewGroup arg2) {
		VideoHolder holder;
		if(view == null) {
			view = mInflater.inflate(ASresourceUtil.getLayoutId(mContext, "zas_item_video"), null);					
			holder = new VideoHolder();
			holder.file_img = (ImageView) view.findViewById(ASresourceUtil.getId(mContext, "zas_video_img"));
			holder.file_name = (TextView) view.findViewById(ASresourceUtil.getId(mContext, "zas_video_name"));
			holder.file_date = (TextView) view.findViewById(ASresourceUtil.getId(mContext, "zas_video_date"));
			holder.file_duration = (TextView) view.findViewById(ASresourceUtil.getId(mContext, "zas_video_size"));
			view.setTag(holder);
		} else {
			holder = (VideoHolder) view.getTag();
		}

		// Must come before showVideoThumbnail, whose handler reads the tag when it is constructed;
		// the path lets a recycled row reject a bitmap meant for another video.
		holder.file_img.setTag(mVideoInfoList.get(postion).path);		
		showVideoThumbnail(holder.file_img, postion);
		holder.file_duration.setText(mVideoInfoList.get(postion).duration);		
		holder.file_name.setText(mVideoInfoList.get(postion).name);
		holder.file_date.setText(mVideoInfoList.get(postion).datetime);
		
		if (ASapplication.sendedPath
				.contains(mVideoInfoList.get(postion).path)) {
			if (Build.VERSION.SDK_INT > 10) {
				// setAlpha needs API 11; the reset to 1f clears dimming left on a recycled row.
				view.setAlpha(0.2f);
			}
		} else {
			if (Build.VERSION.SDK_INT > 10) {
				view.setAlpha(1f);
			}
		}
		return view;
	}

	private class ShowVideoThumbnailHandler extends Handler {
		private static final String TAG = "ShowVideoThumbnailHandler";
		
		private ImageView image_view;
		private Object image_path;
		
		public ShowVideoThumbnailHandler(ImageView view) {
			image_view = view;
			image_path = view.getTag();
		}
		
		@Override
		public void handleMessage(Message message) {
			ASlog.i(TAG, "ShowVideoThumbnailHandler [handleMessage]");
			Object tag = image_view.getTag();
			// Null-aware equality: both null counts as a match; otherwise the current tag must
			// equal the snapshot.
			if (tag == null ? image_path != null : !tag.equals(image_path)) {
				return;
			}
			image_view.setImageBitmap((Bitmap) message.obj);
			VideoAdapter.this.notifyDataSetChanged();
		}
	}
	
	public void showVideoThumbnail(ImageView view, int position) {
		ShowVideoThumbnailHandler handler = new ShowVideoThumbnailHandler(view);
		// The thumbnail is requested by list position, not by path; only the handler's tag check
		// uses the path.
		Bitmap bitmap = mASvideoProvider.getThumbnail(position, handler);
		// Assigned even when null, clearing a recycled row's old thumbnail until the handler
		// delivers one.
		view.setImageBitmap(bitmap);
	}
	
	public Bitmap getThumbnail(int position) {
		// Same lookup with no handler, so only the immediately returned bitmap reaches the caller.
		return mASvideoProvider.getThumbnail(position, null);
	}
	
	@Override
	public ASTSFileInfo getTSFileInfo(int position) {
		// The position must lie within getCount, since getItem indexes the list with no range or
		// null check.
		ASVideoInfo videoInfo = (ASVideoInfo) getItem(position);
		
		ASTSFileInfo info = new ASTSFileInfo();
		info.setFilename(videoInfo.name);
		info.setFilePath(videoInfo.path);
		info.setSize(videoInfo.size);
		
		return info;
	}
}
