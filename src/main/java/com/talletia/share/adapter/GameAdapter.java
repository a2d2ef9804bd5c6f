/*
 * Shows a list of GameMenu entries, each row with a title, an icon and an install marker, reusing
 * row views through a Holder kept in the view's tag. getItem returns null and getItemId returns 0
 * for every position, so callers must index the list themselves.
 */
package com.talletia.share.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.share.game.GameMenu;
import com.talletia.share.util.ASresourceUtil;

import java.util.List;

public class GameAdapter extends BaseAdapter {
    // Fields
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * The caller's list is stored as passed. Changes to it show once notifyDataSetChanged is
     * called.
     */
    private List<GameMenu> mlistGameMenu;

    /**
     * delete and border are looked up when a row is created, but getView never changes them.
     */
    class Holder {
        public ImageView icon;
        public TextView title;
        public ImageButton delete;
        public ImageView install;
        public ImageView border;
    }

    public GameAdapter(Context context, List<GameMenu> lists) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mlistGameMenu = lists;
    }

    @Override
    public int getCount() {
        return mlistGameMenu.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, so list clicks cannot recover the GameMenu through the
        // adapter.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        GameMenu item = mlistGameMenu.get(position);

        if (convertView == null) {
            holder = new Holder();
            convertView = mInflater.inflate(ASresourceUtil.getLayoutId(mContext, "zas_item_game"), null);
            holder.title = (TextView) convertView.findViewById(ASresourceUtil.getId(mContext, "zas_item_game_app_name"));
            holder.icon = (ImageView) convertView.findViewById(ASresourceUtil.getId(mContext, "zas_item_game_app_icon"));
            holder.delete = (ImageButton) convertView.findViewById(ASresourceUtil.getId(mContext, "zas_item_game_delete"));
            holder.install = (ImageView) convertView.findViewById(ASresourceUtil.getId(mContext, "zas_item_game_install"));
            holder.border = (ImageView) convertView.findViewById(ASresourceUtil.getId(mContext, "zas_item_game_highlight_border_icon"));

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.title.setText(item.getTitle());
        holder.icon.setImageResource(item.getIcon());

        // An install value of 1 hides the marker and any other value shows it. Both cases are set
        // explicitly because the row may be reused.
        if (item.getInstall() == 1) {
            holder.install.setVisibility(View.GONE);
        } else {
            holder.install.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

}
