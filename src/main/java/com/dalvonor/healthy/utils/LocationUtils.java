/*
 * Asks for the fine location and external storage permissions through a HiPermission dialog, then
 * asks BleManager to switch Bluetooth on from the dialog's onFinish callback. The first method
 * uses a fixed permission list and fixed dialog texts. The second takes the list, title and
 * message from the caller but reacts to the result in the same way.
 */
package com.dalvonor.healthy.utils;

import android.Manifest;
import android.content.Context;

import com.clj.fastble.BleManager;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.hipermission.HiPermission;
import com.dalvonor.healthy.hipermission.PermissionCallback;
import com.dalvonor.healthy.hipermission.PermissionItem;

import java.util.ArrayList;
import java.util.List;

public class LocationUtils {

    // 位置权限请求
    public static void accessPermissionsGetLocations(final Context con){

        // Each item pairs a permission with a label from string resources and the same icon.
        List<PermissionItem> permissions = new ArrayList<>();
        permissions.add(new PermissionItem(Manifest.permission.ACCESS_FINE_LOCATION, con.getString(R.string.location), R.mipmap.img_permission));
        permissions.add(new PermissionItem(Manifest.permission.WRITE_EXTERNAL_STORAGE, con.getString(R.string.read_and_write), R.mipmap.img_permission));

        // 动态权限请求
        HiPermission.create(con)
                .title("开启读写权限")
                .msg("需要或去蓝牙权限连接蓝牙")
                .permissions(permissions)
                .checkMutiPermission(new PermissionCallback() {
                    @Override
                    public void onClose() {
                    }

                    @Override
                    public void onFinish() {
                        // Bluetooth is enabled inside the callback, so it follows the permission
                        // flow and not this method's return.
                        BleManager.getInstance().enableBluetooth();
                    }

                    // Denial and grant of single permissions, and closing the dialog, trigger
                    // nothing here.
                    @Override
                    public void onDeny(String permission, int position) {

                    }

                    @Override
                    public void onGuarantee(String permission, int position) {

                    }
                });

        // 判断定位权限
        HiPermission.checkPermission(con,Manifest.permission.ACCESS_FINE_LOCATION);
    }

    // 位置权限请求
    public static void accessPermissionsGetLocations2(Context con,List<PermissionItem> permissions,String title,String msg){
        // 动态权限请求
        HiPermission.create(con)
                .title(title)
                .msg(msg)
                .permissions(permissions)
                .checkMutiPermission(new PermissionCallback() {
                    @Override
                    public void onClose() {
                    }

                    @Override
                    public void onFinish() {
                        // Same Bluetooth step as the fixed version, so callers that pass their own
                        // list still get Bluetooth switched on after the request.
                        BleManager.getInstance().enableBluetooth();
                    }

                    @Override
                    public void onDeny(String permission, int position) {

                    }

                    @Override
                    public void onGuarantee(String permission, int position) {

                    }
                });
    }
}
