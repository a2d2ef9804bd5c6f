/*
 * List adapter over the application entries returned by ASappProvider, which are loaded once when
 * the adapter is built. Each row shows an entry's name and icon. A row is drawn at 20% opacity
 * when the entry's path is in ASapplication.sendedPath. getTSFileInfo turns an entry into an
 * ASTSFileInfo carrying its name, path and size.
 */
package com.talletia.share.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.share.platform.ASTSFileInfo;
import com.talletia.share.provide.ASappProvider;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

import java.util.List;

public class AppAdapter extends ASBaseAdapter {
    public static final String TAG = "AppAdapter";
    private Context mContext;
    private LayoutInflater mInflater;
    private ASappProvider mASappProvider;
    private List<ASappProvider.ASappInfo> mAppInfoList;

    public AppAdapter(Context context) {
        mASappProvider = null;
        mAppInfoList = null;
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mASappProvider = new ASappProvider(context);
        init();
    }

    public void init() {
        // The list is loaded only while it is still null, so calling init again does not refresh
        // it.
        if (mAppInfoList == null) {
            mAppInfoList = mASappProvider.getApplicationList();
        }
    }

    @Override
    public int getCount() {
        // When the provider returned null, the count is 0, so the list never asks getItem or
        // getView for a position.
        return mAppInfoList == null ? 0 : mAppInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position throws from List.get. getTSFileInfo relies on this method too.
        return mAppInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        AppHolder holder;
        // A new row is inflated only when there is no recycled view. Its holder is stored in the
        // tag so a reused row skips the findViewById lookups.
        if (v == null) {
            v = mInflater.inflate(ASresourceUtil.getLayoutId(mContext, "zas_item_app"), null);
            holder = new AppHolder();
            holder.appIcon = (ImageView) v.findViewById(ASresourceUtil.getId(mContext, "zas_app_img"));
            holder.appName = (TextView) v.findViewById(ASresourceUtil.getId(mContext, "zas_app_name"));
            v.setTag(holder);
        } else {
            holder = (AppHolder) v.getTag();
        }

        ASappProvider.ASappInfo file = mAppInfoList.get(position);
        // A null name or icon leaves the text or image the row view already holds.
        if (file != null) {
            String appName = file.name;
            if (appName != null) {
                holder.appName.setText(appName);
            }
            Drawable icon = file.icon;
            if (icon != null) {
                holder.appIcon.setImageDrawable(icon);
            }
            String path = file.path;
            if (ASapplication.sendedPath.contains(path)) {
                // View.setAlpha exists only from API 11, hence the check for above 10. On older
                // versions rows are never dimmed.
                if (Build.VERSION.SDK_INT > 10) {
                    v.setAlpha(0.2f);
                }
            } else {
                // The opacity is reset here because a recycled row may still carry 0.2 from an
                // entry that was already sent.
                if (Build.VERSION.SDK_INT > 10) {
                      v.setAlpha(1f);
                }
            }
        }
        return v;
    }

    @Override
    public ASTSFileInfo getTSFileInfo(int position) {
        // The cast matches the element type of mAppInfoList. Only name, path and size are copied
        // into the new transfer record.
        ASappProvider.ASappInfo curDataInfo = (ASappProvider.ASappInfo) getItem(position);
        ASTSFileInfo tmpfileInfo = new ASTSFileInfo();
        tmpfileInfo.setFilename(curDataInfo.name);
        tmpfileInfo.setFilePath(curDataInfo.path);
        tmpfileInfo.setSize(curDataInfo.size);
        return tmpfileInfo;
    }

    public class AppHolder {
        ImageView appIcon;
        TextView appName;
    }
}
