/*
 * Lists the entries of one folder as rows in a list view. getFileList asks ASfolderProvider for
 * the entries of a path, copies the provider's status flags and current directory, and then
 * refreshes the list. getView resolves each entry name against mCurDir to decide between a folder
 * row and a file row. Image files ask ASpicProvider for a thumbnail, and a ShowThumbnailHandler
 * may deliver a bitmap later. That handler applies the bitmap only while the ImageView is still
 * tagged with the same path. Any row whose path is in ASapplication.sendedPath is dimmed.
 */
package com.talletia.share.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.share.log.ASlog;
import com.talletia.share.provide.AScomputeSize;
import com.talletia.share.provide.ASfolderProvider;
import com.talletia.share.provide.ASpicProvider;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASbitmapFactory;
import com.talletia.share.util.ASfileType;
import com.talletia.share.util.ASresourceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderAdapter extends BaseAdapter {

    private static final String                         TAG                   = "FolderAdapter";

    private Context mContext;

    /**
     * The three flags and mCurDir are copied from the provider on every getFileList call. They
     * stay at their defaults (false and null) until the first call.
     */
    public  boolean isNulfileList   ;
    public  boolean isZerofileListlength  ;
    public  boolean isFolder  ;
    /**
     * Parent directory that getView resolves each entry name against, so it must match the current
     * mFolderInfoList.
     */
    public  File mCurDir;

    private List<ASfolderProvider.ASfolderInfo>         mFolderInfoList       = new ArrayList<ASfolderProvider.ASfolderInfo>();

    private LayoutInflater                              mInflater;

    private ASfolderProvider mASfolderProvider;
    private ASpicProvider   picture_provider;

    public FolderAdapter(Context context) {
        this.mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mASfolderProvider = new ASfolderProvider();
        picture_provider = ASpicProvider.getSingletonInstance();
    }

    public void getFileList(String path) {
        ASlog.i(TAG, "getFileList --> path:" + path);
        mFolderInfoList.clear();
        // The provider's result replaces the field rather than being copied into the cleared list,
        // so getCount reports the new size at once.
        mFolderInfoList = mASfolderProvider.getFileList(path);
        isNulfileList = mASfolderProvider.isNulfileList;
        isZerofileListlength =   mASfolderProvider.isZerofileListlength;
        isFolder=   mASfolderProvider.isFolder;
        mCurDir = mASfolderProvider.mCurDir;
        // Notifies only after mCurDir and the list have both been updated, so rebinding rows never
        // pairs new names with the old directory.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFolderInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return mFolderInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        FileHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(ASresourceUtil.getLayoutId(mContext, "zas_item_file"), null);
            holder = new FileHolder();
            holder.icon = (ImageView) convertView.findViewById(ASresourceUtil.getId(mContext, "zas_file_img"));
            holder.file_name = (TextView) convertView.findViewById(ASresourceUtil.getId(mContext, "zas_file_name"));
            holder.file_date = (TextView) convertView.findViewById(ASresourceUtil.getId(mContext, "zas_file_date"));
            holder.file_size = (TextView) convertView.findViewById(ASresourceUtil.getId(mContext, "zas_file_size"));
            holder.send_folder = (ImageView) convertView.findViewById(ASresourceUtil.getId(mContext, "zas_send_folder_img"));
            // The position is stored in the holder for new views and reassigned for reused ones,
            // so it always names the row currently bound.
            holder.position = position;
            convertView.setTag(holder);
            // The send button carries the holder as its tag, so code given only that view can
            // reach the row's holder and position.
            holder.send_folder.setTag(holder);
        } else {
            holder = (FileHolder) convertView.getTag();
            holder.position = position;
        }

        // Hidden by default because views are reused. It is shown again only for a directory whose
        // parent is not /mnt.
        holder.send_folder.setVisibility(View.GONE);
        String fileName = mFolderInfoList.get(position).name;
        String displayName = mFolderInfoList.get(position).displayname;
        // The entry name is resolved against mCurDir and checked on disk. For example, mCurDir
        // /sdcard and name DCIM give /sdcard/DCIM, which takes the folder branch if it is a
        // directory.
        File f = new File(mCurDir, fileName);
        if (f.isDirectory()) {
            String path = f.getParent();
            if ("/mnt".equals(path)) {
                holder.send_folder.setVisibility(View.GONE);
            } else {
                holder.send_folder.setVisibility(View.VISIBLE);
            }

            // 为文件夹提供默认图标
            holder.icon.setImageResource(ASresourceUtil.getDrawableId(mContext, "zas_icon_folder"));

            holder.file_name.setText(displayName);
            // The date is cleared and hidden for folders, and the file branch makes it visible
            // again, because a recycled view may carry either state.
            holder.file_date.setText(null);
            holder.file_date.setVisibility(View.GONE);
            holder.file_size.setText(null);

            // The content description is reset on every bind ("directory" here, null for files)
            // because the view may be reused for the other kind.
            convertView.setContentDescription("directory"); // 目录项

        } else {

            // NOTE 获取当前文件的扩展名和文件类型，用以设置该文件项的图标
            String fileExtension = ASfileType.getFileExtension(fileName);
            int fileType = ASfileType.getObjectTypeFromFileExt(fileExtension);
            // The tag must be set before the ShowThumbnailHandler is constructed, because its
            // constructor captures the current tag as the path to match.
            holder.icon.setTag(f.getPath());
            // Type 3 goes through the picture provider. The bitmap it returns is shown at once,
            // and the handler may replace it later.
            if(fileType == 3){
                //get image thumbnail
                Bitmap bitmap = picture_provider.getThumbnail(f.getPath() , new ShowThumbnailHandler(holder.icon));
                holder.icon.setImageBitmap(bitmap);
            }else{
                ASbitmapFactory.setImage(holder.icon,fileType,f.getPath());
            }

            holder.file_name.setText(displayName);

            holder.file_date.setText(mFolderInfoList.get(position).date);
            holder.file_date.setVisibility(View.VISIBLE);

            holder.file_size.setText(AScomputeSize.getDisplayVolume(f.length()));

            convertView.setContentDescription(null); // 文件项
        }

        // Runs for folders and files alike, comparing the full resolved path.
        if (ASapplication.sendedPath.contains(f.getPath())) {

            // View.setAlpha exists only from API level 11, so on older levels the row is not
            // dimmed.
            if (Build.VERSION.SDK_INT > 10) {
                convertView.setAlpha(0.2f);
            }

        } else {
            if (Build.VERSION.SDK_INT > 10) {
                convertView.setAlpha(1f);
            }
        }
        return convertView;
    }

    public class FileHolder {
        public ImageView icon;
        public TextView file_name;
        public TextView file_date;
        public TextView file_size;
        public ImageView send_folder;
        public int position;
    }

    /**
     * Created on the thread that runs getView, so handleMessage runs on that thread's looper and
     * may touch the ImageView.
     */
    private class ShowThumbnailHandler extends Handler{
        private static final String TAG = "ShowThumbnailHandler";
        private ImageView image_view;
        private Object image_path;

        public ShowThumbnailHandler(ImageView view){
            this.image_view = view;
            this.image_path = view.getTag();
        }

        @Override
        public void handleMessage(Message msg){
            ASlog.i(TAG, "[handleMessage] of FolderAdapter");
            // The row was rebound to another path in the meantime, so the bitmap is dropped
            // instead of showing on the wrong file.
            if (!image_path.equals(image_view.getTag())) {
                return;
            }

            Bitmap bitmap = (Bitmap) msg.obj;
            this.image_view.setImageBitmap(bitmap);

            // Refreshes the list so the rows rebind after the thumbnail arrives.
            FolderAdapter.this.notifyDataSetChanged();
        }
    }

}
