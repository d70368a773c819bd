/*
 * Binds each saved Bluetooth device to a list row that shows its name, its MAC and an online or
 * offline state. getView reuses row views through a ViewHolder stored as the row's tag and reads
 * the device at the position from the caller's list. The connection state comes from BleManager at
 * bind time, so a row only shows a new state when the list redraws it.
 */
package com.dalvonor.healthy.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.clj.fastble.BleManager;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.blebluetooth.MyBluetoothDevice;

import java.util.List;

/**
 * The saved devices: name, MAC and whether each is connected now (online) or not (offline).
 * Shows the caller's list itself, so the caller changes it and calls notifyDataSetChanged().
 */
public class DetailBluetoothListViewAdapter extends BaseAdapter {

    /**
     * Kept for resolving the state colors at bind time; the inflater is built from it once in the
     * constructor.
     */
    private final Activity activity;
    private final List<MyBluetoothDevice> list;
    private final LayoutInflater inflater;

    public DetailBluetoothListViewAdapter(Activity activity, List<MyBluetoothDevice> list) {
        this.activity = activity;
        this.list = list;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView shows no rows.
        return list == null ? 0 : list.size();
    }

    @Override
    public MyBluetoothDevice getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflate and look up the three views only when no recycled row is given; a recycled row
        // already carries its ViewHolder in its tag, so findViewById runs once per row view and
        // not once per bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_detail_bluetooth_device, parent, false);
            holder = new ViewHolder();
            holder.tvName = convertView.findViewById(R.id.tv_item_device_name);
            holder.tvMac = convertView.findViewById(R.id.tv_item_device_mac);
            holder.tvState = convertView.findViewById(R.id.tv_item_device_state);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MyBluetoothDevice device = list.get(position);
        // A null MAC becomes "", which shows an empty MAC and also skips the connection query
        // below.
        String mac = device.getDeviceMac() == null ? "" : device.getDeviceMac();
        // Null and "" both count as empty here, so such a device shows the unnamed-device label.
        if (TextUtils.isEmpty(device.getDeviceName())) {
            holder.tvName.setText(R.string.views_unnamed_device);
        } else {
            holder.tvName.setText(device.getDeviceName());
        }
        holder.tvMac.setText(mac);
        // Both branches set the text and the color, because a recycled row may still carry the
        // other state's color. For example, a row last bound to a connected device is sky blue;
        // rebinding it to a device whose MAC is "" takes the else branch and turns it red.
        if (!mac.isEmpty() && BleManager.getInstance().isConnected(mac)) {
            holder.tvState.setText(R.string.online);
            holder.tvState.setTextColor(ContextCompat.getColor(activity, R.color.sky_blue));
        } else {
            holder.tvState.setText(R.string.offline);
            holder.tvState.setTextColor(ContextCompat.getColor(activity, R.color.red));
        }
        return convertView;
    }

    static class ViewHolder {
        TextView tvName;
        TextView tvMac;
        TextView tvState;
    }
}
