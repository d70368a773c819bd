/*
 * Binds Bluetooth scan results (fastble BleDevice) to rows that show a name and a MAC. getView
 * reuses row views through a ViewHolder kept in the row's tag and reads the device at the position
 * from the caller's list on each bind.
 */
package com.dalvonor.healthy.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.clj.fastble.data.BleDevice;
import com.dalvonor.healthy.R;

import java.util.List;

/**
 * Thermometers found by a scan: name and MAC. Shows the caller's list itself, so the caller
 * changes it and calls notifyDataSetChanged().
 */
public class SearchBluetoothListViewAdapter extends BaseAdapter {

    private final List<BleDevice> list;
    private final LayoutInflater inflater;

    /**
     * The activity is only used to build the inflater and is not kept.
     */
    public SearchBluetoothListViewAdapter(Activity activity, List<BleDevice> list) {
        this.list = list;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return list == null ? 0 : list.size();
    }

    @Override
    public BleDevice getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The two TextViews are looked up only when a new row is inflated; recycled rows return
        // them from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_search_bluetooth_device, parent, false);
            holder = new ViewHolder();
            holder.tvName = convertView.findViewById(R.id.tv_item_search_name);
            holder.tvMac = convertView.findViewById(R.id.tv_item_search_mac);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BleDevice device = list.get(position);
        // Null and "" names both get the unnamed-device label. Both views are set on every bind,
        // so a recycled row never keeps the previous device's text.
        if (TextUtils.isEmpty(device.getName())) {
            holder.tvName.setText(R.string.views_unnamed_device);
        } else {
            holder.tvName.setText(device.getName());
        }
        holder.tvMac.setText(device.getMac());
        return convertView;
    }

    static class ViewHolder {
        TextView tvName;
        TextView tvMac;
    }
}
