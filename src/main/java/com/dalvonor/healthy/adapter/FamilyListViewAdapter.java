/*
 * Binds each family member to a list row that shows an avatar, a name and an age. getView reuses
 * row views through a ViewHolder kept in the row's tag, reads the member at the position from the
 * caller's list and fills every view on each bind. The avatar comes from loadAvatar, which Glide
 * loads from the server or from the bundled default, and the age text comes from
 * MyDateUtils.getAgeByBirthday.
 */
package com.dalvonor.healthy.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.entity.Family;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.MyDateUtils;

import java.util.List;

/**
 * Family members: avatar, name and age. Shows the caller's list itself, so the caller changes
 * it and calls notifyDataSetChanged().
 */
public class FamilyListViewAdapter extends BaseAdapter {

    private final Context context;
    private final List<Family> list;
    private final LayoutInflater inflater;

    public FamilyListViewAdapter(Context context, List<Family> list) {
        this.context = context;
        this.list = list;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Family getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are looked up only for a newly inflated row; a recycled row hands back the
        // ViewHolder set as its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_family_list, parent, false);
            holder = new ViewHolder();
            holder.ivAvatar = convertView.findViewById(R.id.iv_item_family_avatar);
            holder.tvName = convertView.findViewById(R.id.tv_item_family_name);
            holder.tvAge = convertView.findViewById(R.id.tv_item_family_age);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Family family = list.get(position);
        // Called on every bind, so a recycled row gets this member's image request and not the
        // previous member's image.
        loadAvatar(context, holder.ivAvatar, family.getFamIcon());
        // A null name is shown as "", which also clears text left in a recycled row.
        holder.tvName.setText(family.getFamName() == null ? "" : family.getFamName());
        // An empty or null birthday clears the age text, so a recycled row never keeps the
        // previous member's age.
        if (TextUtils.isEmpty(family.getFamBirthday())) {
            holder.tvAge.setText("");
        } else {
            holder.tvAge.setText(MyDateUtils.getAgeByBirthday(context, family.getFamBirthday()));
        }
        return convertView;
    }

    /** The avatar from the server (icon is relative to baseURL), the default one when empty. */
    static void loadAvatar(Context context, ImageView imageView, String famIcon) {
        // With no icon the bundled default is loaded through Glide too, so any earlier request on
        // this recycled ImageView is replaced.
        if (TextUtils.isEmpty(famIcon)) {
            Glide.with(context).load(R.mipmap.touxiang).into(imageView);
        } else {
            // The URL is a plain concatenation, so famIcon must carry whatever separator baseURL
            // lacks. The default image shows while loading and after a failed load, and
            // dontAnimate turns off Glide's transition, so a recycled row swaps its image straight
            // away.
            Glide.with(context)
                    .load(GeneralHttpConnector.baseURL + famIcon)
                    .placeholder(R.mipmap.touxiang)
                    .error(R.mipmap.touxiang)
                    .dontAnimate()
                    .into(imageView);
        }
    }

    static class ViewHolder {
        ImageView ivAvatar;
        TextView tvName;
        TextView tvAge;
    }
}
