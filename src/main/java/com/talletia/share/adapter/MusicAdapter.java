/*
 * Lists the music entries from ASmusicProvider. The constructor loads them once through init, and
 * update reloads them and refreshes the list. Each row shows the name, the artist and a formatted
 * size. The placeholder artist "<unknown>" is replaced by a translated string, and rows whose path
 * is in ASapplication.sendedPath are dimmed. getTSFileInfo turns an entry into an ASTSFileInfo
 * carrying its name, path and size.
 */
package com.talletia.share.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.share.log.ASlog;
import com.talletia.share.platform.ASTSFileInfo;
import com.talletia.share.provide.AScomputeSize;
import com.talletia.share.provide.ASmusicProvider;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

import java.util.List;

public class MusicAdapter extends ASBaseAdapter {
    /** field TAG : 类名 */
    private static final String                         TAG        = "MusicAdapter";
    /** field mMusicInfoList : 音乐 列表 */
    private List<ASmusicProvider.ASmusicInfo>           mMusicInfoList = null;
    /** field mInflater : 填充布局成视图 */
    private LayoutInflater                              mInflater;
    /** field mContext : 应用程序的context */
    private Context                                     mContext;
    /** field mASmusicProvider : 音乐 生产类 */
    private ASmusicProvider                             mASmusicProvider     = null;

    /**
     * MusicAdapter: 构造函数
     * 
     * @param mcontext 应用程序的context
     */
    public MusicAdapter(Context mcontext) {
        ASlog.i(TAG, "MusicAdapter");
        mContext = mcontext;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mASmusicProvider = new ASmusicProvider(mContext);
        init();
    }

    /**
     * init: 初始化zas_item_music数据 方法功能描述.
     */
    public void init() {
        // Loads only while the list is still null, so a later call does nothing. update is the way
        // to reload.
        if (mMusicInfoList == null) {
            mMusicInfoList = mASmusicProvider.getMusicInfoList();
        }
    }

    /**
     * update: 更新zas_item_music数据 方法功能描述.
     */
    public void update() {
        // Replaces the list without a null check. If the provider returns null, getCount falls
        // back to 0.
        mMusicInfoList = mASmusicProvider.getMusicInfoList();
        notifyDataSetChanged();
    }

    /** @see android.widget.Adapter#getCount() */
    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows instead of failing.
        if (mMusicInfoList == null) return 0;
        return mMusicInfoList.size();
    }

    /** @see android.widget.Adapter#getItem(int) */
    @Override
    public Object getItem(int position) {
        return mMusicInfoList.get(position);
    }

    /** @see android.widget.Adapter#getItemId(int) */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /** @see android.widget.Adapter#getView(int, View, ViewGroup) */
    @Override
    public View getView(int position, View convertView, ViewGroup arg2) {
        // 缓存列表项视图
        View view = convertView;  
        // 视图持有者
        MusicHolder musicHolder;

        if (view == null) {
            // 转换列表项布局文件
            view = mInflater.inflate(ASresourceUtil.getLayoutId(mContext, "zas_item_music"), null);
            musicHolder = new MusicHolder();
            musicHolder.musicName = (TextView) view.findViewById(ASresourceUtil.getId(mContext, "zas_music_name"));
            musicHolder.musicArtist = (TextView) view.findViewById(ASresourceUtil.getId(mContext, "zas_music_artist"));
            musicHolder.musicSize = (TextView) view.findViewById(ASresourceUtil.getId(mContext, "zas_music_size"));
            // musicImage is looked up here but never set in getView.
            musicHolder.musicImage = (ImageView) view.findViewById(ASresourceUtil.getId(mContext, "zas_music_img"));
            view.setTag(musicHolder);
        } else {
            musicHolder = (MusicHolder) view.getTag();
        }

        // 获取数据源Object实例
        ASmusicProvider.ASmusicInfo music_info = mMusicInfoList.get(position);
        // 音乐名称赋值
        musicHolder.musicName.setText(music_info.name);

        // 对“未知歌手”进行处理
        String musicArtist = music_info.artist;
        // The provider's placeholder artist is matched literally. artist must be non-null because
        // equals is called on it.
        if (musicArtist.equals("<unknown>")) {
            // 未知歌手需要翻译
            musicHolder.musicArtist.setText(ASresourceUtil.getStringId(mContext, "zas_unknown_artist"));
        } else {
            musicHolder.musicArtist.setText(musicArtist);
        }

        // 获取音乐文件大小
        String mSize = AScomputeSize.getDisplayVolume(music_info.size);
        // 音乐文件大小赋值
        musicHolder.musicSize.setText(mSize);

        // Dims a row whose file path is already in ASapplication.sendedPath, resetting full
        // opacity otherwise because views are reused. setAlpha exists only from API level 11.
        if (ASapplication.sendedPath.contains(mMusicInfoList.get(position).path)) {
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

    /** @see com.talletia.share.adapter.ASBaseAdapter#getTSFileInfo(int) */
    @Override
    public ASTSFileInfo getTSFileInfo(int position) {
        // The cast holds because getItem returns the entry from mMusicInfoList. position must be
        // below getCount.
        ASmusicProvider.ASmusicInfo info = (ASmusicProvider.ASmusicInfo) getItem(position);
        ASTSFileInfo mASTSFileInfo = new ASTSFileInfo();
        mASTSFileInfo.setFilename(info.name);
        mASTSFileInfo.setFilePath(info.path);
        mASTSFileInfo.setSize(info.size);
        return mASTSFileInfo;
    }

    /**
     * ClassName: MusicHolder <br/>
     * Description: zas_item_music的布局控件 <br/> 实现音乐缓存视图的定义<br/>
     */
    public class MusicHolder {
        /** field musicName : 音乐名称的TextView */
        private TextView  musicName;
        /** field musicArtist : 音乐作者的TextView */
        private TextView  musicArtist;
        /** field musicSize : 音乐大小的TextView */
        private TextView  musicSize;
        /** field musicImage : 音乐类型的ImageView */
        private ImageView musicImage;
    }

}
