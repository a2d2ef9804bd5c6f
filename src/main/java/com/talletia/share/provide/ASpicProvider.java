/*
 * Serves the device's external image library to the UI: it lists image folders (MediaStore
 * buckets) with their file counts, loads each folder's pictures newest first in pages, and hands
 * out thumbnails. getPictrueGroupList feeds getGroupInfo, which getPicture uses to check an index
 * and to load pages into group_picture_map. getPicture and getPictureId also register each picture
 * in mPictruesMap, and getThumbnail(int) serves only ids found there. A thumbnail comes from the
 * cached bitmap or else a thumbnail file indexed at construction; failing both, a placeholder is
 * returned while a background thread asks MediaStore to build one and posts it to the caller's
 * Handler.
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

import com.talletia.share.log.ASlog;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASbitmapFactory;
import com.talletia.share.util.ASresourceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class ASpicProvider
{
	private static final String TAG = "ASpicProvider";
	
	// class definition
	public class ASpicGroupInfo
	{
		public int id;			// 图片组ID
		public String name;		// 名字
		public String path;		// 路径
		/**
		 * Filled by a COUNT(*) query per bucket; getPicture rejects any index at or above it.
		 */
		public int count;		// 文件个数
	}
	
	public class ASpicInfo
	{
		public int id;				// ID
		public String path;			// 路径
		public String name;			// 名字
		public int size;			// 大小
		/**
		 * Null until getThumbnail first asks for it; afterwards it holds a loaded bitmap, the
		 * placeholder or a generated bitmap.
		 */
		public Bitmap thumbnail;	// 缩略图
	}
	
	// member variables 
	private static ASpicProvider picture_provider_singleton = null; 
	/**
	 * Null means the folder list has not been queried yet; getPictrueGroupList fills it once and
	 * returns that same list until clear resets it.
	 */
	private List<ASpicGroupInfo> picture_group_list = null;  // 下次进来时使用
	/**
	 * Bucket id to the pictures loaded so far for that bucket, in date-taken-descending order, so
	 * a list position equals the index passed to getPicture.
	 */
	private Map<Integer, List<ASpicInfo>> group_picture_map = new HashMap<Integer, List<ASpicInfo>>();
	/**
	 * Image id to the path of a thumbnail file MediaStore already holds, filled by
	 * getAllThumbnails.
	 */
	private Map<Integer, String> mThumbnailMap = null;
	/**
	 * Image id to picture info, written by getPicture and getPictureId and read both by callers
	 * and by generator threads; the generator also locks on this map while it updates an entry's
	 * thumbnail.
	 */
	private Map<Integer, ASpicInfo> mPictruesMap = Collections.synchronizedMap(new HashMap<Integer, ASpicProvider.ASpicInfo>());
	private Context mContext = null;
	private ContentResolver mContentResolver = null;
	/**
	 * Returned in place of any thumbnail that is not ready yet.
	 */
	private Bitmap mPlaceHolderBitmap = null;
	
	private BitmapFactory.Options options = new BitmapFactory.Options();
	
	// construction
	@SuppressLint("UseSparseArrays")
	private ASpicProvider(Context context)
	{
		mContext = context;
		mContentResolver = mContext.getContentResolver();
		mThumbnailMap = new HashMap<Integer, String>();
		// The thumbnail-file index is built here and nowhere else, so once clear has emptied it,
		// later lookups in it find nothing and getThumbnail goes straight to generation.
		getAllThumbnails();
		
		// init bitmap
		int default_pic_icon_id = ASresourceUtil.getDrawableId(mContext, "zas_icon_pic");
		mPlaceHolderBitmap = BitmapFactory.decodeResource(mContext.getResources(), default_pic_icon_id);
		// These options are passed to every MediaStore thumbnail request made by the generator
		// threads.
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	}
	
	/*******************************************************
	 *	function:	get the singleton instance
	 *	parameter:	none
	 *	return:		singleton instance
	 ********************************************************/
	public static ASpicProvider getSingletonInstance()
	{
		if (null == picture_provider_singleton)
		{
			// Built lazily from ASapplication's context on the first request; later calls return
			// the same instance.
			picture_provider_singleton = new ASpicProvider(ASapplication.getAppContext());			
		}	
		
		return picture_provider_singleton;
	}
	
	/*******************************************************
	 *	function:	clear the cached data
	 *	parameter:	none
	 *	return:		none
	 ********************************************************/
	public static void clear()
	{
		if (null != picture_provider_singleton)
		{
			//clear the data
			picture_provider_singleton.picture_group_list = null;
			// Only the caches are dropped and the instance stays; the next getPictrueGroupList or
			// getPicture call queries MediaStore again.
			picture_provider_singleton.group_picture_map.clear();
			picture_provider_singleton.mPictruesMap.clear();
			if (picture_provider_singleton.mThumbnailMap != null)
			{
				picture_provider_singleton.mThumbnailMap.clear();
			}
		}
	}
	
	/******************
	 *	名字: 	getGroupInfo
	 *	功能: 	根据ID获得组的信息
	 *	参数: 	ID
	 *	返回值:	文件夹信息
	 ******************/
	public ASpicGroupInfo getGroupInfo(int id)
	{
		// Triggers the one-time folder query on first use; returns null when no bucket has this
		// id.
		List<ASpicGroupInfo> group_list = getPictrueGroupList();
		ASpicGroupInfo picture_group_info = null;
		
		for (ASpicGroupInfo p : group_list)
		{
			if (p.id == id)
			{
				picture_group_info = p;
				break;
			}
		}	
		
		return picture_group_info;
	}
	
	/******************
	 *	名字: 	getGroupInfo
	 *	功能: 	根据路径获得组的信息
	 *	参数: 	路径
	 *	返回值:	文件夹信息
	 ******************/
	public  ASpicGroupInfo getGroupInfo(String path)
	{
		List<ASpicGroupInfo> group_list = getPictrueGroupList();
		ASpicGroupInfo picture_group_info = null;
		
		for (ASpicGroupInfo p : group_list)
		{
			// Paths here are folders cut from image paths in getPictrueGroupList, so a path with a
			// trailing slash never matches.
			if (p.path.equals(path))
			{
				picture_group_info = p;
				break;
			}
		}	
		
		return picture_group_info;
	}
	
	/******************
	 *	名字: 	getPictrueGroupList
	 *	功能: 	获取图片的文件夹
	 *	参数: 	无
	 *	返回值:	文件夹列表
	 ******************/
	public List<ASpicGroupInfo> getPictrueGroupList()
	{
		if (picture_group_list != null)
		{
			return picture_group_list;
		}
		
		// 调用获取的图片分组
		picture_group_list = new ArrayList<ASpicGroupInfo>();
		// 通过在条件中闭合括号来追加 GROUP BY
		String selection = "0==0" + ") GROUP BY (bucket_id";
	
		// 获取图片的组的cursor
		Cursor cursor = mContentResolver.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				null, 
				selection, 
				null, 
				"bucket_display_name asc");
		// The selection sits inside parentheses in the WHERE clause, so the query reads (0==0)
		// GROUP BY (bucket_id) and returns one row per bucket, sorted by folder name; the columns
		// read below come from one image of each bucket.
		if (cursor != null)
		{
			// The loop runs getCount times and advances with moveToNext at its end, so the cursor
			// must start on the first row.
			cursor.moveToFirst();;
			int count = cursor.getCount();
			
			for (int group_count = 0; group_count < count; ++group_count)
			{
				ASpicGroupInfo group_info = new ASpicGroupInfo();
				// 获取的是图片
				String image_path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
				// 获取组的文件夹路径
				int index = image_path.lastIndexOf('/');  
				// Keeps the folder part of the image path, e.g. /sdcard/DCIM/Camera/a.jpg becomes
				// /sdcard/DCIM/Camera.
				image_path = image_path.substring(0, index);
				group_info.path = image_path;
				
				// 获取图片的组的名字	
				String image_group_name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
				group_info.name = image_group_name;
				
				// 获取图片组的ID
			    int image_group_id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
			    group_info.id = image_group_id;
			    
			    // 获取组的图片文件个数
				String groubBy = MediaStore.Images.ImageColumns.BUCKET_ID + "=?";
				// COUNT(*) is aliased to a real column name, and the value is read back by
				// position 0.
				Cursor c = mContentResolver.query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
						new String[] { "COUNT(*) AS " + MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME },
						groubBy, 
						new String[] { String.valueOf(image_group_id) }, 
						null);
				if (c == null)
				{
					group_info.count = 0;
				}
				else 
				{
					c.moveToFirst();
					int mPictruesNumber = c.getInt(0);
					group_info.count = mPictruesNumber;
					c.close();
				}
				
				picture_group_list.add(group_info);
				cursor.moveToNext();
			}
			
			cursor.close();
		}
		
		return picture_group_list;
	}
	
	/******************
	 *	名字: 	getPictureInfo
	 *	功能: 	根据游标获取图片信息
	 *	参数: 	游标
	 *	返回值:	图片信息
	 ******************/
	private ASpicInfo getPictureInfo(Cursor cursor)
	{
		ASpicInfo pic_info = null;
		// Reads the row the cursor is on without moving it, so callers must position the cursor
		// first; a null or empty cursor gives null.
		if (cursor != null && cursor.getCount() > 0)
		{						
			String image_path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));				
			int image_id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));					
			String image_name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));					
			int image_size = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
			ASlog.i(TAG, "[getPictureInfo] image path = " + image_path);
			ASlog.i(TAG, "[getPictureInfo] image name = " + image_name);
			ASlog.i(TAG, "[getPictureInfo] image size = " + image_size);
			
			
			pic_info = new ASpicInfo();
			pic_info.id = image_id;
			pic_info.name = image_name;
			pic_info.path = image_path;
			pic_info.size = image_size;
			pic_info.thumbnail = null;
		}
		
		return pic_info;
	}
	
	/**********
	 *	名字:	getPictureList
	 *	功能:	获取图片组中的图片列表
	 *	参数:	图片组ID
	 *	返回值:	图片列表, 查询失败或为空时返回 null
	 *********/
	public List<ASpicInfo> getPictureList(int group_id)
	{
		List<ASpicInfo> pictrue_list = new ArrayList<ASpicProvider.ASpicInfo>();
		
		// 查询条件
		String groubBy = " bucket_id =?";
		String[] group = { String.valueOf(group_id) };
		// 图片的排序条件，按照时间从晚到早，即是在文件夹界面看到的顺序
		String order = MediaStore.Images.Media.DATE_TAKEN + " desc";
		// 游标
		Cursor mCursor = mContentResolver.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				null, 
				groubBy, 
				group, 
				order);  //order==dateTaken
		
		// Unlike getPicture, these results are neither cached in group_picture_map nor added to
		// mPictruesMap, so their ids are unknown to getThumbnail(int).
		if (mCursor != null && mCursor.getCount() > 0)
		{
			// The cursor starts before the first row, so the first moveToNext lands on the newest
			// picture.
			while (mCursor.moveToNext())
			{		
				// 获取图片的对象
				ASpicInfo pic_info = getPictureInfo(mCursor);
				if (null == pic_info)
				{
					continue;
				}
				
				pictrue_list.add(pic_info);
			}
			
			mCursor.close();				
			return pictrue_list;
		}
		if (mCursor != null)
		{
			mCursor.close();
		}
		
		// An empty bucket or a failed query gives null rather than an empty list.
		return null;
	}
	
	/**********
	 *	名字:	getGroupThumbnail
	 *	功能:	获取图片组的缩略图
	 *	参数:	图片组ID
	 *	返回值:	缩略图
	 *********/
	public Bitmap getGroupThumbnail(int group_id, Handler handler)
	{
		ASlog.i(TAG, "[getGroupThumbnail] group_id = " + group_id);		
		Bitmap bitmap = null;		// 缩略图对象
		// Uses the bucket's newest picture; getPicture loads it with its page and registers it in
		// mPictruesMap before getThumbnail looks it up.
		ASpicInfo pic_info = getPicture(group_id, 0);
		bitmap = getThumbnail(pic_info.id, handler);
		return bitmap;
	}
	
	/**********
	 *	名字:	getPictureId
	 *	功能:	根据文件路径获取图片的ID
	 *	参数:	文件路径
	 *	返回值:	-1 - 无效; 其它 - ID
	 *********/
	private int getPictureId(String path)
	{
		// Identifies the image by file name, parent folder name and byte length, e.g.
		// /sdcard/DCIM/a.jpg of 2048 bytes gives the arguments a.jpg, DCIM and 2048; when several
		// rows match, the newest by date taken is used.
		File pic_file = new File(path);
		String groupBySel = MediaStore.Images.Media.DISPLAY_NAME + "=?";
		String name = pic_file.getName();
		
		groupBySel += " and " + MediaStore.Images.Media.BUCKET_DISPLAY_NAME +" =?";
		
		String bucketName = pic_file.getParentFile().getName();
		groupBySel += " and " + MediaStore.Images.Media.SIZE +" =?";
		String bySize = String.format("%d", pic_file.length());
	
		ASlog.i(TAG, "[getPictureId] size = " + bySize);
		String order = MediaStore.Images.Media.DATE_TAKEN + " desc";
		String[] group = { name, bucketName, bySize };
		
		
		Cursor mCursor = mContentResolver.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				null, 
				groupBySel, 
				group, 
				order);  //order==dateTaken
		
		int file_id = -1;
		if (mCursor != null && mCursor.getCount() > 0)
		{	
			// Moves from before the first row onto the first, newest match.
			mCursor.moveToNext();
			ASpicInfo pic_info = getPictureInfo(mCursor);
			// An existing entry is kept, so a thumbnail already attached to it is not lost.
			if(!this.mPictruesMap.containsKey(pic_info.id))
			{
				this.mPictruesMap.put(pic_info.id, pic_info);
			}
			file_id = pic_info.id;
			
			mCursor.close();
		}
		else
		{
			ASlog.i(TAG, "[getPictureId] cursor is null or invalid");
			if (mCursor != null)
			{
				mCursor.close();
			}
		}
		
		return file_id;
	}
	
	/*************************
	 * 获取thumb 图
	 * @param path
	 * @param handler
	 * @return
	 */
	public Bitmap getThumbnail(String path, Handler handler)
	{
		ASlog.i(TAG, "[getThumbnail] path = " + path);		
		Bitmap bitmap = mPlaceHolderBitmap;		// 缩略图对象

		// getPictureId registers the match in mPictruesMap, which getThumbnail(int) requires; when
		// nothing matches, the placeholder is returned.
		int file_id = getPictureId(path);
		if (-1 != file_id)
		{
			bitmap = getThumbnail(file_id, handler);
		}
		
		return bitmap;
	}
	
	/**********
	 *	名字:	getThumbnail
	 *	功能:	获取图片的缩略图
	 *	参数:	ID
	 *	返回值:	缩略图
	 *********/
	public Bitmap getThumbnail(int file_id, Handler handler)
	{
		Bitmap bitmap = null;
		// Only ids loaded through getPicture or getPictureId are known here; any other id gives
		// null, not the placeholder.
		if(!this.mPictruesMap.containsKey(file_id))
		{
			ASlog.e(TAG, "file is not load");
			return null;
		}
		ASpicInfo pic_info = this.mPictruesMap.get(file_id);
		if(pic_info.thumbnail != null)
		{
			bitmap = pic_info.thumbnail;
		}
		else
		{
			{
				// The next choice is a thumbnail file MediaStore already has, used only if the
				// file still exists on disk.
				if(mThumbnailMap.containsKey(file_id))
				{
					String thumb_path = mThumbnailMap.get(file_id);

					File pic_file = new File(thumb_path);
					// 发现之前有生成过, 则先用之前生成的
					if (pic_file.exists())
					{
						bitmap = ASbitmapFactory.loadThumbnail(mThumbnailMap.get(file_id));
						pic_info.thumbnail = bitmap;
						return bitmap;
					}
				}
				
				// The placeholder is stored first, so repeat calls while the thread runs return it
				// without starting another generator; the thread later replaces it with the real
				// bitmap.
				pic_info.thumbnail = mPlaceHolderBitmap;
				generateThumbnail(file_id, handler);
				bitmap = mPlaceHolderBitmap;
			}
		}
		
		return bitmap;
	}
	
	public ASpicInfo getPicture(int group_id, int index)
	{
		// 根据文件夹ID获得文件夹信息
		ASpicGroupInfo group_info = getGroupInfo(group_id);
		ASpicInfo pic_info = null;
		if (null == group_info)
		{
			ASlog.e(TAG, "[getPicture] no group with id = " + group_id);		
		}
		else if (index >= group_info.count)
		{
			ASlog.e(TAG, "[getPicture] index is invalid!");
		}
		else
		{
			// Creates this bucket's page list on first access.
			if (!group_picture_map.containsKey(group_info.id))
			{
				group_picture_map.put(group_info.id, new ArrayList<ASpicProvider.ASpicInfo>());
			}
			
			List<ASpicInfo> pic_list = group_picture_map.get(group_info.id);
			// Pages are appended in index order. An uncached index loads every row from
			// pic_list.size() up to it. E.g. index 0 loads 0-19, then
			// index 20 loads 20-39.
			if (index < pic_list.size())
			{
				pic_info = pic_list.get(index);
			}
			else 
			{
				// 查询条件
				String group_id_sel = " bucket_id =?";
				String[] group = { String.valueOf(group_info.id) };
				// 图片的排序条件，按照时间从晚到早，即是在文件夹界面看到的顺序
				String order = MediaStore.Images.Media.DATE_TAKEN + " desc";
				// 游标
				Cursor mCursor = mContentResolver.query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
						null, 
						group_id_sel, 
						group, 
						order);  //order==dateTaken
				
				if (mCursor != null && mCursor.getCount() > 0)
				{
					int start = pic_list.size();
					// The bucket is queried again for every page, and moveToPosition puts the
					// cursor on row start, so the loop continues in the same date order as the
					// earlier pages.
					mCursor.moveToPosition(start);
					int read_number = Math.max(20, index - start + 1);
					// Reads from the end of the cached list through index, at least 20 rows, clamped
					// to the bucket size. With count 45 and 40 rows cached, read_number becomes 5.
					if (read_number + start > group_info.count)
					{
						read_number = group_info.count - start;
					}
					
					for (int i = 0; i < read_number; ++i)
					{
						pic_info = getPictureInfo(mCursor);
						mCursor.moveToNext();
						pic_list.add(pic_info);
						// Registering each picture lets getThumbnail(int) find it by id.
						mPictruesMap.put(pic_info.id, pic_info);
					}
					
					mCursor.close();
					
					pic_info = pic_list.get(index);
				}
				else if (mCursor != null)
				{
					mCursor.close();
				}	
			}
		}
		
		return pic_info;
	}
	
	// inner class define
	private class GenerateThumbnailThread extends Thread
	{
		private int file_id;
		private Handler process_handler = null;
		public GenerateThumbnailThread(int id, Handler handler)
		{
			file_id = id;
			process_handler = handler;
		}
		
		public void run()
		{
			ASlog.i(TAG, "[GenerateThumbnailThread] run, file id = " + file_id);	
			// create thumbnail
			Bitmap bitmap = null;
			try
			{
				// MediaStore fetches or builds a MINI_KIND thumbnail for the image id; on failure
				// bitmap stays null and nothing is updated or sent.
				bitmap = MediaStore.Images.Thumbnails.getThumbnail(
					mContentResolver, 
					file_id, 
					MediaStore.Images.Thumbnails.MINI_KIND, 
					options);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// Holds the same lock the synchronized map uses internally, so the lookup and the
			// thumbnail write do not interleave with other map operations.
			synchronized (mPictruesMap)
			{
				ASpicInfo pic_info = mPictruesMap.get(file_id);
				if (pic_info != null && bitmap != null)
				{
					pic_info.thumbnail = bitmap;
				}
			}
			
			// The caller's Handler receives the image id in arg1 and the bitmap in obj, on the
			// thread that Handler belongs to.
			if (process_handler != null && bitmap != null)
			{
				Message msg = Message.obtain();
				msg.arg1 = file_id;
				msg.obj = bitmap;
				process_handler.sendMessage(msg);
			}			
		}
	}
	
	private void generateThumbnail(int id, Handler handler)
	{
		// Each call starts a separate thread; nothing limits how many run at once.
		new GenerateThumbnailThread(id, handler).start();
	}
	
	private void getAllThumbnails()
	{
		// Cleared before reloading; when several rows share an image id, the last one read wins.
		mThumbnailMap.clear();
		String[] projection = new String[]{
		    MediaStore.Images.Thumbnails._ID, 
		    MediaStore.Images.Thumbnails.IMAGE_ID, 
		    MediaStore.Images.Thumbnails.DATA
		    };
		
		Cursor cursor = mContentResolver.query(
		    MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection,
		    null, 
		    null, null);
		
		if (cursor != null)
		{		
			while (cursor.moveToNext())
			{
				int image_id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
				String thumb_path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
				this.mThumbnailMap.put(image_id, thumb_path);
			}
			
			cursor.close();		
		}
	}
	
	@SuppressWarnings("unused")
	private boolean isPngImage(String path)
	{
		boolean is_png = false;
		if (path != null)
		{
			String end = ".png";
			int end_len = end.length(); 
			if (path.length() >= end_len)
			{
				String right = path.substring(path.length() - end_len);
				if (right.equals(end))
				{
					is_png = true;
				}
			}
		}
			
		return is_png;
	}
}
