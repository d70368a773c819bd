/*
 * Feeds a grid of family members. getView reuses cells through ViewHolder and chooses one of two
 * looks: a member with an empty famId is drawn as the "+" cell, and every other member shows its
 * avatar and name. bindFamId decides which member gets the selected ring and colour. The caller
 * can change it with setBindFamId and then refresh the grid. Avatars are loaded through
 * FamilyListViewAdapter.loadAvatar.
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

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.entity.Family;

import java.util.List;

/**
 * The family picker under a device page's avatar: one cell per member (avatar and name), the
 * member bound to the device ringed, and a "+" cell for the trailing empty Family (no famId),
 * which the caller turns into "add a member".
 */
public class AddMemberGridViewAdapter extends BaseAdapter {

    private final Context context;
    private final List<Family> list;
    private final LayoutInflater inflater;
    /**
     * Never null: the constructor and setter turn null into "", so no member is ringed while
     * nothing is bound.
     */
    private String bindFamId;

    public AddMemberGridViewAdapter(Context context, List<Family> list, String bindFamId) {
        this.context = context;
        this.list = list;
        this.inflater = LayoutInflater.from(context);
        this.bindFamId = bindFamId == null ? "" : bindFamId;
    }

    /** Marks another member; call notifyDataSetChanged() afterwards. */
    public void setBindFamId(String bindFamId) {
        this.bindFamId = bindFamId == null ? "" : bindFamId;
    }

    public String getBindFamId() {
        return bindFamId;
    }

    @Override
    public int getCount() {
        // A null list is treated as an empty grid.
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
        // A cell's child views are looked up once and kept in its tag, so recycled cells skip
        // findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_add_member_grid, parent, false);
            holder = new ViewHolder();
            holder.avatarFrame = convertView.findViewById(R.id.fl_item_member_avatar);
            holder.ivAvatar = convertView.findViewById(R.id.iv_item_member_avatar);
            holder.tvAdd = convertView.findViewById(R.id.tv_item_member_add);
            holder.tvName = convertView.findViewById(R.id.tv_item_member_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Family family = list.get(position);
        if (TextUtils.isEmpty(family.getFamId())) {
            // The "+" cell
            Glide.with(context).clear(holder.ivAvatar);
            holder.ivAvatar.setVisibility(View.INVISIBLE);
            holder.tvAdd.setVisibility(View.VISIBLE);
            holder.tvName.setText(R.string.views_add_member);
            holder.tvName.setTextColor(ContextCompat.getColor(context, R.color.views_text_secondary));
            holder.avatarFrame.setBackgroundResource(R.drawable.views_add_member_ring);
        } else {
            boolean bound = family.getFamId().equals(bindFamId);
            holder.ivAvatar.setVisibility(View.VISIBLE);
            holder.tvAdd.setVisibility(View.GONE);
            FamilyListViewAdapter.loadAvatar(context, holder.ivAvatar, family.getFamIcon());
            // A null name shows as blank.
            holder.tvName.setText(family.getFamName() == null ? "" : family.getFamName());
            holder.tvName.setTextColor(ContextCompat.getColor(context,
                    bound ? R.color.views_selected : R.color.views_text_primary));
            if (bound) {
                holder.avatarFrame.setBackgroundResource(R.drawable.views_member_selected_ring);
            } else {
                // The ring is cleared explicitly because a recycled cell may still carry it from a
                // bound member.
                holder.avatarFrame.setBackground(null);
            }
        }
        return convertView;
    }

    static class ViewHolder {
        View avatarFrame;
        ImageView ivAvatar;
        TextView tvAdd;
        TextView tvName;
    }
}
