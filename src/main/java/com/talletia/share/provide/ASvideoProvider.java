/*
 * Lists every video in the device's external MediaStore, newest modification first, with a
 * formatted duration, the time it was added and its size, and supplies thumbnails by list
 * position. getVideoInfoList must run before getThumbnail, which indexes into the list it builds,
 * and it also refreshes the map of existing thumbnail files. When a video has no thumbnail, a
 * placeholder is returned while a background thread asks MediaStore to make one, stores it on the
 * same video entry and posts it to the caller's Handler.
 */
package com.talletia.share.provide;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import com.talletia.share.log.ASlog;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASbitmapFactory;
import com.talletia.share.util.ASresourceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ASvideoProvider
{
	/***
	 *  Thumb 图
	 *  MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI
	 *  DATA 字段存有路径
	 */

	private static final String TAG = "ASvideoProvider";
	private static ASvideoProvider video_provider_singleton = null;
	
	/**
	 * thumbnail_path comes from the thumbnail-file index, and thumbnail holds the loaded,
	 * placeholder or generated bitmap; both are reachable only inside the provider.
	 */
	public class ASVideoInfo
	{
		public int id;					//id				
		public String name; 			//视频的名称				
		public long size;				//视频的大小			
		public String datetime; 		//视频的时间
		public String duration; 		//视频的持续时间
		public String path; 			//视频的路径
		private String thumbnail_path;	//缩略图的路径
		private Bitmap thumbnail;		//缩略图资源
	}
	
	private Context mContext = null;
	private ContentResolver mContentResolver = null;
	private List<ASVideoInfo> mVideoInfoList = null;
	/**
	 * Video id to the path of a thumbnail file MediaStore already holds; rebuilt on every
	 * getVideoInfoList call.
	 */
	private Map<Integer, String> mThumbnailMap = null;
	private Bitmap mPlaceHolderBitmap = null;
	private BitmapFactory.Options options = new BitmapFactory.Options();
	
	@SuppressLint("UseSparseArrays")
	private ASvideoProvider(Context con)
	{
		mContext = con;
		mContentResolver = mContext.getContentResolver();
		mThumbnailMap = new HashMap<Integer, String>();
		int default_video_icon_id = ASresourceUtil.getDrawableId(mContext, "zas_icon_video");
		mPlaceHolderBitmap = BitmapFactory.decodeResource(mContext.getResources(), default_video_icon_id);
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	}
	
	public static ASvideoProvider getSingletonInstance()
	{
		if (null == video_provider_singleton)
		{
			video_provider_singleton = new ASvideoProvider(ASapplication.getAppContext());			
		}	
		
		return video_provider_singleton;
	}
	
	public static void clear()
	{
		if (null != video_provider_singleton)
		{
			if (video_provider_singleton.mVideoInfoList != null)
			{
				// Empties the list in place; the list object and the instance stay, and
				// getThumbnail sees size 0 until getVideoInfoList runs again.
				video_provider_singleton.mVideoInfoList.clear();
			}
			
			if (video_provider_singleton.mThumbnailMap != null)
			{
				video_provider_singleton.mThumbnailMap.clear();
			}
		}
	}
	
	/******************
	 *	名  字: 	getVideoInfoList
	 *	功能描述: 	获取视频信息列表
	 *	参  数: 	无
	 *	返 回 值:	视频信息列表
	 ******************/
	public List<ASVideoInfo> getVideoInfoList()
	{
		// The same list object is cleared and refilled on every call, so a list returned earlier
		// changes too.
		if (mVideoInfoList == null)
		{
			mVideoInfoList = new ArrayList<ASVideoInfo>();
		}
		else
		{
			mVideoInfoList.clear();
		}
		
		// Refreshed first so each entry built below can pick up its thumbnail path.
		this.fillThumbnailMap();
		
		String sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC";
		Cursor cr = null;
		try
		{
		   cr  = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, sortOrder);
		}
		catch (Exception e) 
		{
			ASlog.e(TAG, "getVideoInfoList error=" + e.toString());
			e.printStackTrace();
		}
		
		if(cr != null)
		{		
			while(cr.moveToNext()){
			    ASVideoInfo info = new ASVideoInfo();
			    info.id = cr.getInt(cr.getColumnIndexOrThrow(MediaStore.Video.Media._ID)); 
			    info.path = cr.getString(cr.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));  
			    info.name = cr.getString(cr.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
			    long duration = cr.getLong(cr.getColumnIndex(MediaStore.Video.Media.DURATION));
			    long time = duration;
			    info.duration = getTime(time);
			    
				long date = cr.getLong(cr.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
		        // DATE_ADDED is in seconds, so it is scaled to milliseconds; kk gives hours 01 to
		        // 24.
		        info.datetime = DateFormat.format("yyyy-MM-dd kk:mm:ss", date*1000L).toString();
		        info.size = cr.getLong(cr.getColumnIndex(MediaStore.Video.Media.SIZE));  
		        info.thumbnail = null;
		        info.thumbnail_path = null;
				if(mThumbnailMap.containsKey(info.id))
				{
					info.thumbnail_path = this.mThumbnailMap.get(info.id);
					ASlog.i(TAG, "video name : " + info.name + "  has thumbnail: "+ info.thumbnail_path);
				}
				this.mVideoInfoList.add(info);
			} 
			cr.close();
		}
		
		return mVideoInfoList;
	}

	/******************
	 *	名  字: 	getThumbnail
	 *	功能描述: 	获取视频缩略图
	 *	参  数: 	pos 指定视频位置
	 *			handler 消息句柄
	 *	返 回 值:	视频缩略图
	 ******************/	
	public Bitmap getThumbnail(int pos, Handler handler)
	{
		Bitmap thumbnail = null;
		// A position outside the loaded list gives null and logs the list size.
		if(pos >= 0 && pos < this.mVideoInfoList.size())
		{
			boolean bHasThumbnail = false;
			ASVideoInfo p = mVideoInfoList.get(pos);
			thumbnail = p.thumbnail;
			if(thumbnail == null)
			{
				String path = p.thumbnail_path;
				if(path != null)
				{
					File thumbFile = new File(path);
					if(thumbFile.exists())
					{
						bHasThumbnail = true;
						thumbnail = ASbitmapFactory.loadThumbnail(path);
					}
				}
				
				if (!bHasThumbnail)
				{
					thumbnail = mPlaceHolderBitmap;
					// The placeholder is stored on the entry so later calls return it without
					// starting another thread; the generator then replaces it with the real
					// bitmap.
					genarateVideoThumbnail(p, handler);
				}
				
				mVideoInfoList.get(pos).thumbnail = thumbnail;
			}
			
			if (thumbnail != null)
			{
				ASlog.i(TAG, "[getThumbnail] success!  pos = " + pos);
			}
		}
		else
		{
			ASlog.i(TAG, "[getThumbnail] pos = " + pos + " count = " + mVideoInfoList.size());
			ASlog.i(TAG, "[getThumbnail] input pos is invalid");
		}
		
		return thumbnail;
	}
	
	/******************
	 *	名  字: 	fillThumbnailMap
	 *	功能描述: 	填充缩略图
	 *	参  数: 	无
	 *	返 回 值: 	无
	 ******************/
	private void fillThumbnailMap()
	{
		mThumbnailMap.clear();
		String[] projection = new String[]{
		    MediaStore.Video.Thumbnails.VIDEO_ID, 
		    MediaStore.Video.Thumbnails.DATA
		    };
		
		Cursor cursor = mContentResolver.query(
		    MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, projection,
		    null, 
		    null, null);
		
		if (cursor != null)
		{		
			while (cursor.moveToNext())
			{
				// When several rows share a video id, the last one read wins.
				int video_id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Thumbnails.VIDEO_ID));
				String thumb_path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
				this.mThumbnailMap.put(video_id, thumb_path);
			}
			
			cursor.close();		
		}
	}
	
	private class GenerateVideoThumbnailThread extends Thread
	{
		private Handler process_handler = null;
		private ASVideoInfo video_info;
		public GenerateVideoThumbnailThread(ASVideoInfo video, Handler handler)
		{
			video_info = video;
			process_handler = handler;
		}
		
		public void run()
		{
			ASlog.i(TAG, "[GenerateVideoThumbnailThread] run, video name = " + video_info.name);	
			// create thumbnail
			Bitmap bitmap = null;
			try
			{
				bitmap = MediaStore.Video.Thumbnails.getThumbnail(
					mContentResolver, 
					video_info.id, 
					MediaStore.Video.Thumbnails.MINI_KIND, 
					options);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// Writes to the entry object it was given; if the list was rebuilt in the meantime,
			// the new entries are not affected.
			if (bitmap != null)
			{
				video_info.thumbnail = bitmap;
				if (process_handler != null)
				{
					Message msg = Message.obtain();
					// The message carries the video id in arg1, not the list position, and the
					// bitmap in obj.
					msg.arg1 = video_info.id;
					msg.obj = bitmap;
					process_handler.sendMessage(msg);
				}
			}
		}
	}
	
	/******************
	 *	名  字: 	genarateVideoThumbnail
	 *	功能描述: 	产生视频缩略图
	 *	参  数: 	video_info -视频信息, handler 消息句柄
	 *	返 回 值: 	无
	 ******************/
	private void genarateVideoThumbnail(ASVideoInfo video_info, Handler handler)
	{
		// Starts a new thread for each request.
		new GenerateVideoThumbnailThread(video_info, handler).start();
	}
	
	/******************
	 *	名  字: 	getTime
	 *	功能描述: 	将视频时长格式化为 时:分:秒
	 *	参  数: 	time 时长(毫秒)
	 *	返 回 值: 	格式化后的时长字符串
	 ******************/
	private String getTime(long time)
	{
		// Splits milliseconds into hours, minutes and seconds, e.g. 3,725,000 gives 1, 2 and 5,
		// shown as 01:02:05; under an hour the hour part is left out, so 65,000 gives 01:05.
		long h = time / (1000 * 60 * 60);
		long m = (time- h * 60 * 60 * 1000) / (1000 * 60);
		long s = (time - h * 60 * 60 * 1000 - m * 1000 * 60) / 1000;
		String sh = "";
		String sm = "";
		String ss = "";
		if(h > 0 && h < 10)
		{
			sh = "0" + h + ":";
		}
		else if(h >= 10)
		{
			sh = h + ":";
		}
		
		if(m < 10)
		{
			sm = "0" + m + ":";
		}
		else if(m >= 10)
		{
			sm = m + ":";
		}
		
		if(s < 10)
		{
			ss = "0" + s;
		}
		else
		{
			ss = "" + s;
		}
		return sh + sm + ss;
	}
}
