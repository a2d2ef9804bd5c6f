/*
 * Builds the group rows shown for sharing. Position 0 is always the user's own group. Position 1
 * is either the current Wi-Fi's "join someone" row (when connected) or the "share with friend" row
 * (when not connected and no access points are known). The remaining rows map onto wifi_ap_array.
 * getCount and getView each compute the same offset from ASlocalInfo.isWifiConnected() and the
 * list size, and every row is filled through one of the two setGroupItemHolder overloads.
 */
package com.talletia.share.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.share.constant.ASconstant;
import com.talletia.share.db.ASsharedPre;
import com.talletia.share.log.ASlog;
import com.talletia.share.platform.ASap;
import com.talletia.share.platform.ASlocalInfo;
import com.talletia.share.util.ASapplication;
import com.talletia.share.util.ASresourceUtil;

import java.util.ArrayList;

public class GroupAdapter extends BaseAdapter {

    private static final String TAG = "GroupAdapter";

    private ArrayList<ASap> wifi_ap_array;
    private Context context;
    private LayoutInflater layout_inflater;

    public GroupAdapter(Context con, ArrayList<ASap> wifi_list) {
        this.wifi_ap_array = wifi_list;
        this.context = con;
        this.layout_inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        int count;
        // Not connected and no access points gives 2 rows: the user's group and "share with
        // friend". With 0 access points the general formula would give only 1.
        if (wifi_ap_array.isEmpty() && (!ASlocalInfo.isWifiConnected())) {
            // 0 wifi AP，且未连接wifi
            count = 2; // 群主项和“和好友分享”项
        } else {
            // 有wifi AP 或已连接wifi
            int addition_number = 1;
            if (ASlocalInfo.isWifiConnected()) {
                addition_number += 1; // 已连接wifi的“和谁分享”项
            }

            // For example, 3 access points while connected gives 3 + 2 = 5 rows. The same 3 while
            // not connected gives 4.
            count = wifi_ap_array.size() + addition_number;
        }

        return count;
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(final int position, View convert_view, ViewGroup arg2) {

        // A reused view already carries its GroupItemHolder in its tag, so the lookups run only
        // for new views.
        View group_item_view = convert_view;
        GroupItemHolder group_item_holder = null;
        if (null != group_item_view) {
            group_item_holder = (GroupItemHolder) group_item_view.getTag();
        } else {
            group_item_holder = new GroupItemHolder();
            group_item_view = layout_inflater.inflate(ASresourceUtil.getLayoutId(context, "zas_item_group"), null);
            group_item_holder.group_item_name = (TextView) group_item_view.findViewById(ASresourceUtil.getId(group_item_view
                    .getContext(), "zas_item_group_name"));
            group_item_holder.group_item_avatar = (ImageView) group_item_view.findViewById(ASresourceUtil.getId(group_item_view
                    .getContext(), "zas_item_group_avatar"));

            group_item_view.setTag(group_item_holder);
        }

        // Visibility is reset first because a recycled view may have been hidden by the
        // invalid-index branch below.
        group_item_view.setVisibility(View.VISIBLE);
        if (position == 0) {
            // stub_1：群主，总是显示（群头像，默认“我创建的群”）
            setGroupMasterItem(group_item_holder);

        } else if (1 == position && (!ASlocalInfo.isWifiConnected()) && wifi_ap_array.isEmpty()) {
            // stub_1.1：当未连接到wifi，并且无其它wifi可连接，显示（默认头像，“和好友分享”）
            setNoWifiItem(group_item_holder);

        } else if (1 == position && ASlocalInfo.isWifiConnected()) {
            // stub_1.2：当已连接wifi，显示（wifi，“和XX分享”）
            setSameWifiItem(group_item_holder);

        } else {
            // stub_2:其他情况
            int additional_item = 1;
            if (ASlocalInfo.isWifiConnected()) {
                additional_item += 1;
            }
            // The offset skips the fixed rows. For example, when connected, position 2 gives index
            // 0. When not connected with access points, position 1 gives index 0.
            int index = position - additional_item;
            if (index >= 0 && index < wifi_ap_array.size()) {
                setOtherGroupItem(group_item_holder, wifi_ap_array.get(index));
            } else {
                ASlog.e(TAG, "[getView] invalid index, position = " + position + "  additional_item = "
                        + additional_item);
                // A position that does not map onto the access point list is hidden rather than
                // bound with stale content.
                group_item_view.setVisibility(View.GONE);
            }
        }

        return group_item_view;
    }

    private void setGroupMasterItem(GroupItemHolder holder) {
        // 设置群主
        int group_name_id = ASresourceUtil.getStringId(context, "zas_group_create_mine");
        // The stored image id is used as an index, so it must lie within ASconstant.mUserIcon.
        int image_res_id = ASconstant.mUserIcon[ASsharedPre.getImageID()];
        int background_id = ASresourceUtil.getDrawableId(context, "zas_bg_group_green");
        setGroupItemHolder(holder, group_name_id, image_res_id, background_id);
    }

    private void setSameWifiItem(GroupItemHolder holder) {
        String current_ssid = ASapplication.getASWifiDevClient().getConnectedWifiSSID();
        // With no SSID an error is logged and the generic "share with friend" item is shown.
        if (null == current_ssid) {
            ASlog.e(TAG, "[setSameWifiItem] current ssid is null!");
            setNoWifiItem(holder);
        } else {
            int group_name_format_id = ASresourceUtil.getStringId(context, "zas_group_join_someone");
            // The format string resource receives the connected SSID as its single argument.
            String group_name = String.format(context.getString(group_name_format_id), current_ssid);
            int image_res_id = ASresourceUtil.getDrawableId(context, "zas_ic_wifi");
            int background_id = ASresourceUtil.getDrawableId(context, "zas_bg_group_orange");
            setGroupItemHolder(holder, group_name, image_res_id, background_id);
        }
    }

    private void setOtherGroupItem(GroupItemHolder holder, ASap wifi_ap) {
        // 和XX分享
        int group_name_format_id = ASresourceUtil.getStringId(context, "zas_group_join_someone");
        // Uses the same format resource as the connected row, filled with the access point's
        // nickname instead of an SSID.
        String group_name = String.format(context.getString(group_name_format_id), wifi_ap.getNickName());
        int background_id = ASresourceUtil.getDrawableId(context, "zas_bg_group");
        // The access point's head icon index must lie within ASconstant.mUserIcon.
        int image_res_id = ASconstant.mUserIcon[wifi_ap.getHeadIconIndex()];
        setGroupItemHolder(holder, group_name, image_res_id, background_id);
    }

    private void setNoWifiItem(GroupItemHolder holder) {
        // 和好友分享
        int group_name_format_id = ASresourceUtil.getStringId(context, "zas_group_join_friend");
        String group_name = String.format(context.getString(group_name_format_id));
        int image_res_id = ASresourceUtil.getDrawableId(context, "zas_avatar");
        int background_id = ASresourceUtil.getDrawableId(context, "zas_bg_group_gray");
        setGroupItemHolder(holder, group_name, image_res_id, background_id);
    }

    /**
     * Text overload, used when the name is built at run time. Both overloads set the name's
     * background and the avatar image the same way.
     */
    private void setGroupItemHolder(GroupItemHolder holder, String group_name, int image_res_id, int background_id) {
        holder.group_item_name.setText(group_name);
        holder.group_item_name.setBackgroundResource(background_id);
        holder.group_item_avatar.setImageResource(image_res_id);
    }

    /**
     * Resource-id overload, used for the fixed "my group" name so that TextView resolves the
     * string itself.
     */
    private void setGroupItemHolder(GroupItemHolder holder, int group_name_id, int image_res_id, int background_id) {
        holder.group_item_name.setText(group_name_id);
        holder.group_item_name.setBackgroundResource(background_id);
        holder.group_item_avatar.setImageResource(image_res_id);
    }

    private final class GroupItemHolder {
        TextView group_item_name;
        ImageView group_item_avatar;
    }
}
