/*
 * Shows the locally stored Bluetooth devices in a list and lets the user connect, disconnect or
 * delete one from a bottom menu. New devices are added through a search screen or a QR scanner.
 * HTTP callbacks, broadcasts from the connection service and popup dismissals all turn into
 * MyHandler messages by code, so toasts, database writes and list refreshes run on the main
 * thread. After the search screen returns, the device list is fetched from the server when a user
 * id is saved, and the rows are rewritten while keeping each MAC's old reconnect flag and bound
 * family id. Connecting and disconnecting are passed to BluetoothMonitorService with an intent
 * extra named from, and the BluetoothUtils auto-reconnect switch is set false in onCreate and true
 * again in onDestroy.
 */
package com.dalvonor.healthy.activity;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.clj.fastble.BleManager;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.Service.BluetoothMonitorService;
import com.dalvonor.healthy.adapter.DetailBluetoothListViewAdapter;
import com.dalvonor.healthy.blebluetooth.BluetoothUtils;
import com.dalvonor.healthy.blebluetooth.MyBluetoothDevice;
import com.dalvonor.healthy.db.BluetoothDevicesDao;
import com.dalvonor.healthy.https.GeneralHttpCallBack;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.qrcode2.CaptureActivity2;
import com.dalvonor.healthy.utils.BroadcastUtil;
import com.dalvonor.healthy.utils.MyHandlerUtils;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.NetManagerUtils;
import com.dalvonor.healthy.utils.PhoneUtils;
import com.dalvonor.healthy.utils.ServiceUtil;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.utils.SomeUtil;
import com.dalvonor.healthy.views.MySomeDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  设备列表
 */
public class DeviceDetailsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Header views; the back arrow finishes the screen and the add text opens the search screen.
     */
    private ImageView iv_back;
    private TextView tv_title;
    private TextView tv_add_bluetooth;

    private SharedPreferencesUtils preferencesUtils;

    private ListView listview_bluetooth_devices;
    private DetailBluetoothListViewAdapter detailAdapter;
    /**
     * Backing list shared with the adapter; refreshDevicesList creates it once, and after that it
     * is always refilled in place so the adapter keeps showing the same object.
     */
    private ArrayList<MyBluetoothDevice> list;
    private List<MyBluetoothDevice> connectList;
    private List<MyBluetoothDevice> noConnectList;


    private Context mContext;
    private MyHandler myHandler;
    /**
     * Holds only the most recent loading dialog; handler code 1 dismisses whichever dialog this
     * field refers to at that moment.
     */
    private AlertDialog loadingDialog;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it also receives broadcasts while
     * the screen is stopped.
     */
    private MyDeviceListBroadcastReceiver deviceListBroadcastReceiver;

    /**
     * The device menu; showMenuPopwindow returns early while this one is still showing, so at most
     * one menu is open.
     */
    private PopupWindow popupWindow;
    private PopupWindow scanOrSearchPopupWindow;
    /**
     * Last value given to backgroundAlpha.
     */
    private float alpha = 0.5f;
    /**
     * Handler message codes; MyHandler also uses 1 to 4 as literals (close loading, server device
     * data, error toast, rename success), and these continue from 5.
     */
    private final int HandFreshListView = 5;
    private final int HandDeleteDeviceList = 6;
    private final int HandChangeBackgroundAlpha = 7;
    /**
     * These request codes are a separate numbering from the handler codes, so the shared values 6
     * and 7 do not collide.
     */
    private final int GoToSearchRequestCode = 6;
    /**
     * Sent by the search entry of the scan-or-search popup; onActivityResult treats it exactly
     * like code 6.
     */
    private final int GoToSearchRequestCode2 = 7;
    /**
     * Request code for CaptureActivity2, whose result carries the scanned text in the SCAN_RESULT
     * extra.
     */
    private final int GoToCameraScanRequestCode = 8;

    /**
     * Row taken from the last list click; the Bluetooth-enable result reopens the menu from these,
     * and handler codes 4 and 6 use deviceMac and deviceName to rename or delete.
     */
    private String devId;
    private String deviceName;
    private String deviceMac;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_devices_layout);

        mContext = this;
        // Created on the main thread, so messages sent from HTTP callbacks, receivers and the
        // dismiss thread are handled on the UI thread.
        myHandler = new MyHandler();
        preferencesUtils = new SharedPreferencesUtils(mContext);
        connectList = new ArrayList<>();
        noConnectList = new ArrayList<>();

        getSupportActionBar().hide();
        //开启蓝牙
        BleManager.getInstance().enableBluetooth();
        // Auto reconnect stays off for as long as this screen exists; onDestroy switches it back
        // on.
        BluetoothUtils.setIsCanAutoReConnect(false);
        //注册广播
        registerReceiver();
        //初始化视图
        initView();
        //刷新数据
        freshListView();

    }


    @Override
    protected void onResume() {
        // Reloads the database rows each time the screen comes back, for example from the search
        // or scan screen.
        super.onResume();
        //刷新设备
        refreshDevicesList();
    }

    /**
     * 从网络获取设备
     */
    private void getDeviceData() {
        // Without a network, only a toast is shown and the list is left unchanged.
        if (NetManagerUtils.isNetworkAvailable(mContext)) {
            // Without a saved user id, no request is sent and only the local rows are shown again
            // through code 5.
            if (!preferencesUtils.getUserId().isEmpty()) {
                //去获取设备
                doSelDevice(mContext,preferencesUtils.getUserId());
            } else {
                //更新列表数据
                MyHandlerUtils.handSendStringMsg(myHandler, HandFreshListView, "");
            }
        } else {
            MyToaskUtils.showTopToask(mContext, getString(R.string.network_is_not_available));
        }
    }



    /** 刷新设备数据到ListView */
    public void freshListView() {
        // This needs list to exist already; onCreate calls it only after initView, where
        // refreshDevicesList creates the list.
        list.clear();
        list.addAll(BluetoothDevicesDao.getAllDevices(mContext));
        // The adapter can still be null here, because refreshDevicesList builds it only when a
        // last-connected MAC is saved.
        if (detailAdapter != null) {
            detailAdapter.notifyDataSetChanged();
        }
    }

    /** 初始化 View */
    public void initView() {
        iv_back = findViewById(R.id.iv_back);
        tv_title = findViewById(R.id.tv_title);
        tv_add_bluetooth = findViewById(R.id.tv_add_bluetooth);
        listview_bluetooth_devices = findViewById(R.id.listview_bluetooth_devices);

        //设置监听
        iv_back.setOnClickListener(this);
        tv_title.setOnClickListener(this);
        tv_add_bluetooth.setOnClickListener(this);
        // An item click records the row in the activity fields and may first ask to enable
        // Bluetooth.
        listview_bluetooth_devices.setOnItemClickListener(new DeviceListViewItemClick());

        //刷新设备列表
        refreshDevicesList();

    }

    /** 刷新 Device 列表 */
    private void refreshDevicesList() {
        // This runs from both initView and onResume, so on first start it runs twice. The adapter
        // is created at most once, and later calls refill the same list object it shows.
        if (list == null) {
            // The first call keeps the DAO's list object itself, and the adapter is later built
            // over that object.
            list = BluetoothDevicesDao.getAllDevices(mContext);
        } else {
            list.clear();
            list.addAll(BluetoothDevicesDao.getAllDevices(mContext));
        }
        // The adapter is built only once a last-connected MAC has been saved; until then the list
        // view has no adapter and shows no rows.
        if (!preferencesUtils.getLastConnectDeviceMac().isEmpty()) {
            // Later calls only notify the existing adapter, since list was refilled in place
            // above.
            if (detailAdapter != null) {
                detailAdapter.notifyDataSetChanged();
                return;
            }
            detailAdapter = new DetailBluetoothListViewAdapter(this, list);
            listview_bluetooth_devices.setAdapter(detailAdapter);
        }
    }

    /** ------------------------- HTTP位置 ------------------------- */
    //-------------------查询设备列表---------------------
    public void doSelDevice(Context mContext,String userId) {
        // The dialog is built from the activity field rather than the parameter, and it stays up
        // until handler code 1 runs after code 2 or 3.
        loadingDialog = MySomeDialog.createLoadingDialog(this.mContext,
                getString(R.string.getting_device_list_place_wait_a_minute), true, false);
        loadingDialog.show();
        selDeviceByUserId(mContext,userId);
    }

    /**
     * 获取设备列表
     * @param mContext
     * @param userId
     */
    public void selDeviceByUserId(Context mContext,String userId) {
        // Sends the user id as a form field; every outcome is passed to MyHandler, so nothing
        // touches the views from the callback.
        Log.i("wangmeng","selDeviceByUserId:传参：userId="+userId);
        GeneralHttpConnector.sendGeneralRequestBody(mContext, "deviceCtrl/selDeviceByUserId.do",
                new FormBody.Builder()
                        .add("userId", userId)
                        .build(),new GeneralHttpCallBack() {
                    @Override
                    public void onFailure(int code) {
                        Log.e("wangmeng","获取设备onFailure: "+code);
                        // The failure code is added to the end of the error text that code 3 shows
                        // as a toast.
                        MyHandlerUtils.handSendStringMsg(myHandler, 3,
                                getString(R.string.getting_device_list_faile)+ code);
                    }

                    @Override
                    public void onSuccess(String json) {
                        Log.e("wangmeng","获取设备onSuccess: "+json);
                        try {
                            // Only the result field is passed on; code 2 hands it to
                            // analyzeJsonArray, which expects it to be a JSON array string.
                            JSONObject jsonObject = new JSONObject(json);
                            MyHandlerUtils.handSendStringMsg(myHandler, 2,
                                    jsonObject.getString("result"));
                        } catch (JSONException e) {
                            Log.e("main", "onSuccess:获取设备出错 " + e.getMessage());
                            // A reply that is not an object, or that has no result key, ends up
                            // here as a code 3 error toast.
                            MyHandlerUtils.handSendStringMsg(myHandler, 3,
                                    getString(R.string.getting_device_list_wrong) + e.getMessage());
                        }
                    }
                    @Override
                    public void onError(String msg) {
                        Log.e("wangmeng","获取设备onError: "+msg);
                        MyHandlerUtils.handSendStringMsg(myHandler, 3,
                                getString(R.string.getting_device_list_error) + msg);
                    }
                    // Nothing is done on completion; codes 2 and 3 close the dialog.
                    @Override
                    public void onComplete() {
                    }
                });
    }

    //--------------------------OnClick监听-------------------------
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            // The add text goes straight to the search screen with code 6; the scan-or-search
            // popup is not opened from here.
            case R.id.tv_add_bluetooth:
                Intent intent=new Intent(this,SearchBluetoothActivity.class);
                startActivityForResult(intent, GoToSearchRequestCode);
                break;
        }
    }

    /**
     * 弹出添加设备按钮选择菜单
     *
     * @param mContext
     * @param anchor
     */
    private void showScanOrSearchMenuPopupWindow(Context mContext, View anchor) {
        // Each entry dismisses the popup before it starts its screen; a scan returns under code 8,
        // and a search returns under code 7, which is handled like code 6.
        View menuView = getLayoutInflater().inflate(R.layout.layout_device_list_choice_menu, null);
        TextView tv_scan_connect = menuView.findViewById(R.id.tv_scan_connect);
        TextView tv_search_device = menuView.findViewById(R.id.tv_search_device);

        tv_scan_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scanOrSearchPopupWindow != null && scanOrSearchPopupWindow.isShowing()) {
                    scanOrSearchPopupWindow.dismiss();
                }
                Intent intent = new Intent(DeviceDetailsActivity.this.mContext, CaptureActivity2.class);
                startActivityForResult(intent, GoToCameraScanRequestCode);
            }
        });

        tv_search_device.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scanOrSearchPopupWindow != null && scanOrSearchPopupWindow.isShowing()) {
                    scanOrSearchPopupWindow.dismiss();
                }
                Intent intent = new Intent(DeviceDetailsActivity.this, SearchBluetoothActivity.class);
                startActivityForResult(intent, GoToSearchRequestCode2);
            }
        });

        // The popup is sized to its content, so the menu layout decides its width and height.
        scanOrSearchPopupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        scanOrSearchPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#F8F8F8")));
        // Focusable, so the popup takes key events such as back; touches outside it do not close
        // it.
        scanOrSearchPopupWindow.setFocusable(true);
        scanOrSearchPopupWindow.setOutsideTouchable(false);
        scanOrSearchPopupWindow.update();
        scanOrSearchPopupWindow.setAnimationStyle(R.style.scan_search_popwindow_anim_style);
        //显示
        scanOrSearchPopupWindow.showAsDropDown(anchor, 0, 30);
        scanOrSearchPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    /**
     * 页面跳转返回，刷新页面
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For both search codes the result code is not checked, so leaving the search screen with
        // back still resyncs from the server.
        switch (requestCode) {
            case GoToSearchRequestCode:
            case GoToSearchRequestCode2:
                //去同步设备
                getDeviceData();
                break;
            case BluetoothUtils.Open_Bluetooth:
                // Any result but RESULT_CANCELED reopens the menu for the row saved in devId,
                // deviceName and deviceMac before the enable request was sent.
                if (resultCode != RESULT_CANCELED) {
                    showMenuPopwindow(mContext, listview_bluetooth_devices, deviceName, deviceMac, devId);
                }
                break;
            case GoToCameraScanRequestCode://相机扫描
                // Only RESULT_OK is handled; a cancelled scan does nothing.
                if (resultCode == RESULT_OK) {
                    String resultMac = data.getStringExtra("SCAN_RESULT");
                    //00:11:22:33:AA:BB 验证mac格式
                    if (resultMac.split(":").length == 6) {

                        if (resultMac.isEmpty()) {
                            return;
                        }
                        // A MAC that is already connected only shows a toast, and the service is
                        // not started.
                        if(BleManager.getInstance().isConnected(resultMac)) {
                            MyToaskUtils.showTopToask(mContext, getString(R.string.the_current_device_is_connected));
                            return;
                        } else {
                            // Existing links are dropped and the main thread pauses for 150 ms
                            // before the service is asked for the new connection.
                            try {
                                //断开所有通道
                                BleManager.getInstance().disconnectAllDevice();
                                //sleep等待通信通道关闭
                                Thread.sleep(150);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            //显示菊花框
                            loadingDialog = MySomeDialog.createLoadingDialog(mContext,
                                    getString(R.string.please_wait_connecting), true, false);
                            // Any of the four broadcasts the receiver listens for closes this
                            // dialog through code 1.
                            loadingDialog.show();
                            //去连接
                            Intent serviceIntent = new Intent(mContext, BluetoothMonitorService.class);
                            // from tells BluetoothMonitorService which flow started it; here the
                            // MAC comes from the scan, not from a stored row.
                            serviceIntent.putExtra("from","scanCodeConnect");
                            serviceIntent.putExtra("deviceMac", resultMac);
                            ServiceUtil.startService(DeviceDetailsActivity.this, serviceIntent);
                        }
                    } else {
                        MyToaskUtils.showCenterToask(mContext, getString(R.string.equipment_code_error));
                    }
                }

                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** 解析查询到的 JSONArray */
    public void analyzeJsonArray(Context mContext, String jsonArray) {
        try {
            JSONArray deviceArray=new JSONArray(jsonArray);
            // Reconnect flags and bound family ids are read before the local rows are deleted, so
            // each MAC can carry its old values into the rewritten row.
            Map<String, Boolean> reconnectByMac = BluetoothDevicesDao.getAllDevicesIsCanReconnect(this.mContext);
            Map<String, String> bindFamIdByMac = BluetoothDevicesDao.getAllDevicesBindFamId(this.mContext);
            BluetoothDevicesDao.deleteDeviceByMac(mContext,"");
            for (int i = 0; i < deviceArray.length(); i++) {
                // For example, a saved map with a MAC mapped to true writes that MAC's new row
                // with 1, while a MAC first seen in this reply is written with 0.
                JSONObject data = (JSONObject) deviceArray.opt(i);
                // getString throws JSONException on a missing key, which ends the loop; rows
                // already inserted stay, and later ones are not written.
                String devId = data.getString("devId");
                //必需字段，缺失时抛出异常
                data.getString("userId");
                String devMacAddress = data.getString("devMacAddress");
                String devName = data.getString("devName");
                // The value is only read, not stored, so a missing devIsCheck still aborts
                // parsing.
                data.getString("devIsCheck");
                String serviceUUID=data.getString("serviceUUID");
                String notifyUUID=data.getString("notifyUUID");
                String writeUUID=data.getString("writeUUID");
                //先删除，然后插入数据库,重连标记保持为原值
                if (reconnectByMac.containsKey(devMacAddress)) {
                    // A null or false flag is stored as "0". A MAC absent from bindFamIdByMac is inserted
                    // with a null bound id.
                    if (reconnectByMac.get(devMacAddress) != null && reconnectByMac.get(devMacAddress)) {
                        //1 = 可重连接，0 = 不可重连接
                        BluetoothDevicesDao.insertDevice(mContext, devId, devName, devMacAddress,serviceUUID,notifyUUID,writeUUID, "1", bindFamIdByMac.get(devMacAddress));
                    } else {
                        BluetoothDevicesDao.insertDevice(mContext, devId, devName, devMacAddress,serviceUUID,notifyUUID,writeUUID, "0", bindFamIdByMac.get(devMacAddress));
                    }
                } else {
                    //如果Map里没有，则默认为不可重连接
                    BluetoothDevicesDao.insertDevice(mContext, devId, devName, devMacAddress,serviceUUID,notifyUUID,writeUUID, "0", bindFamIdByMac.get(devMacAddress));
                }
            }
        } catch (JSONException e) {
            // A parse error is only logged; code 2 still queues code 5 afterwards, so the list
            // shows whatever rows were written.
            Log.e("main", "analyzeJsonArray: 解析出错"+e.getMessage());
        }
    }

    /**
     * 点击ListView item 需要弹出的菜单 PopWindow
     *
     * @param mContext
     * @param parent
     */
    public void showMenuPopwindow(Context mContext, View parent, String deviceName, String deviceMac, String devId) {
        // A second click while the menu is open is ignored, and the row fields keep the values
        // from the newer click.
        if (popupWindow != null && popupWindow.isShowing()) {
            return;
        }
        View view = getLayoutInflater().inflate(R.layout.popwindow_device_menu_layout, null);
        //view   popupWindow中的子布局，parent 展示在当前布局中的任意位置
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // 需要设置一下此参数，点击外边可消失
        popupWindow.setFocusable(true);
        // 设置弹出窗体的动画效果
        popupWindow.setAnimationStyle(R.style.Popupwindow);
        /** 设置PopWindow 在底部展示 */
        int[] location = new int[2];
        // The y offset is the list view's screen top with its sign flipped; a list that starts at
        // y 200 gives -200.
        parent.getLocationOnScreen(location);
        popupWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.LEFT, 0, -location[1]);
        //控件实例化
        TextView tv_device_name = view.findViewById(R.id.tv_device_name);
        TextView tv_connect = view.findViewById(R.id.tv_connect);
        TextView tv_delete = view.findViewById(R.id.tv_delete);
        TextView tv_rename = view.findViewById(R.id.tv_rename);
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        // The rename entry is hidden, so its listener below cannot be clicked from this menu.
        tv_rename.setVisibility(View.GONE);
        //内容赋值
        tv_device_name.setText(deviceName);
        // The label comes from the live BLE state, and the connect entry later reads this label
        // back to decide whether to connect or disconnect.
        if(BleManager.getInstance().isConnected(deviceMac)) {
            tv_connect.setText(getString(R.string.disconnect));
        } else {
            tv_connect.setText(getString(R.string.connect));
        }
        //点击事件
        tv_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 对于popupwindow，一定要在这里调用消失，不然退出不了popupwindow
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    //判断链接状态
                    if(getString(R.string.connect).equals(tv_connect.getText().toString())) {
                        // The progress text puts the name in brackets, so a device named Band
                        // shows the connecting text followed by 【Band】···.
                        startServiceConnectDevice(mContext, deviceName, deviceMac,"deviceListConnect",
                                getString(R.string.please_wait_connecting) + "【" +deviceName + "】···");
                    } else {
                        //断开连接，修改数据判断为不可重连，防止刷新导致重连
                        BluetoothDevicesDao.updateDeviceIsCanReConnByMac(mContext, deviceMac, "0");
                        // The service gets deviceListDisConnect, and the loading dialog waits for
                        // the disconnect broadcast to close it.
                        startServiceConnectDevice(mContext, deviceName, deviceMac,"deviceListDisConnect",
                                getString(R.string.disconnecting_bluetooth_please_wait));
                    }
                }
            }
        });
        tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 对于popupwindow，一定要在这里调用消失，不然退出不了popupwindow
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    // The confirmation gets the same name, MAC and id that the menu was opened
                    // with.
                    showDeleteDeviceDialog(mContext, deviceName, deviceMac, devId);
                }
            }
        });
        tv_rename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other entries, this one dismisses without checking isShowing first.
                popupWindow.dismiss();
                showRenameDialog(mContext, devId, deviceName, deviceMac);
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 对于POPUPWINDOW，一定要在这里调用消失，不然退出不了POPUPWINDOW
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        });
        // Dismissing the menu by any path restores the screen alpha through
        // PopupWindowDismissListener.
        popupWindow.setOnDismissListener(new PopupWindowDismissListener());
        //屏幕背景变暗
        backgroundAlpha(0.5f);
    }
    /**
     * 显示删除设备的确认提示Dialog
     *
     * @param mContext
     * @param deviceName
     * @param deviceMac
     * @param devId      设备标识Id
     */
    public void showDeleteDeviceDialog(Context mContext, String deviceName, String deviceMac, String devId) {
        // Cancel only closes the dialog. Confirm disconnects a connected device first, then either
        // deletes it locally at once through code 6 when no user id is saved, or asks the server
        // first.
        new AlertDialog.Builder(mContext)
                .setIcon(R.mipmap.take_attention)
                .setTitle(R.string.reminder)
                .setMessage(getString(R.string.confirm_delete_device) + "【" + deviceName + "】？")
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        //去断开连接
                        if(BleManager.getInstance().isConnected(deviceMac)) {
                            BluetoothUtils.disConnectDeviceByMac(deviceMac);
                        }
                        if (preferencesUtils.getUserId().isEmpty()) {
                            //删除成功后更新列表
                            MyHandlerUtils.handSendStringMsg(myHandler, HandDeleteDeviceList, "");
                        } else {
                            //去删除并刷新列表
                            delDeviceApp(mContext, devId);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .create().show();
    }
    //----------------------------删除设备-----------------------
    /**
     * 请求服务器删除设备
     *
     * @param mContext
     * @param devId     设备标识Id
     */
    public void delDeviceApp(Context mContext, String devId) {
        // The dialog stays until code 6 or code 3 sends code 1.
        loadingDialog = MySomeDialog.createLoadingDialog(this.mContext,
                getString(R.string.delete_device_please_wait), true, false);
        loadingDialog.show();
        // Only devId is sent; the local row is removed later by code 6, which uses the deviceMac
        // field.
        GeneralHttpConnector.sendGeneralRequestBody(mContext, "deviceCtrl/delDeviceApp.do",
                new FormBody.Builder()
                        .add("devId", devId)
                        .build(),new GeneralHttpCallBack() {
                    @Override
                    public void onFailure(int code) {
                        // As with the device query, errors become a code 3 toast and leave the
                        // list and database unchanged.
                        MyHandlerUtils.handSendStringMsg(myHandler, 3,
                                getString(R.string.delete_faile) + code);
                    }

                    @Override
                    public void onSuccess(String json) {
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            // Other result strings are shown as a failure; neither the local row nor
                            // the list changes.
                            if ("DeleteSuccess".equals(jsonObject.getString("result"))) {
                                //删除成功后更新列表
                                MyHandlerUtils.handSendStringMsg(myHandler, HandDeleteDeviceList,
                                        jsonObject.getString("result"));
                            } else {
                                MyHandlerUtils.handSendStringMsg(myHandler, 3,
                                        getString(R.string.delete_faile) + jsonObject.getString("result"));
                            }
                        } catch (JSONException e) {
                            MyHandlerUtils.handSendStringMsg(myHandler, 3,
                                    getString(R.string.delete_device_wrong) + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        MyHandlerUtils.handSendStringMsg(myHandler, 3,
                                getString(R.string.delete_device_error) + msg);
                    }
                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * 去请求服务器重命名（修改设备名）
     *  @param mContext
     * @param devId      设备标识Id
     * @param deviceMac
     * @param devName
     */
    private void doReNameDevice(Context mContext, String devId, String deviceMac, String devName) {
        // Posts devId and the new name; the deviceMac argument is not part of the request.
        loadingDialog = MySomeDialog.createLoadingDialog(this.mContext,
                getString(R.string.renaming_devices_please_wait), true, false);
        loadingDialog.show();
        GeneralHttpConnector.sendGeneralRequestBody(mContext, "deviceCtrl/updDeviceNameApp.do",
                new FormBody.Builder()
                        .add("devId", devId)
                        .add("devName", devName)
                        .build(),new GeneralHttpCallBack() {
                    @Override
                    public void onFailure(int code) {
                        // A failed request leaves the old name both on the server side of this
                        // call and in the local database.
                        MyHandlerUtils.handSendStringMsg(myHandler, 3,
                                getString(R.string.rename_faile) + code);
                    }

                    @Override
                    public void onSuccess(String json) {
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            // Only UpdateSuccess sends code 4, which writes the new name locally
                            // under the deviceMac field; another result is shown as a failure.
                            if ("UpdateSuccess".equals(jsonObject.getString("result"))) {
                                MyHandlerUtils.handSendStringMsg(myHandler, 4, devName);
                            } else {
                                MyHandlerUtils.handSendStringMsg(myHandler, 3,
                                        getString(R.string.rename_faile) + jsonObject.getString("result"));
                            }
                        } catch (JSONException e) {
                            MyHandlerUtils.handSendStringMsg(myHandler, 3,
                                    getString(R.string.rename_wrong) + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        MyHandlerUtils.handSendStringMsg(myHandler, 3,
                                getString(R.string.rename_error) + msg);
                    }
                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * 显示修改设备名（给设备重命名）的对话框
     *
     * @param mContext
     * @param deviceName 设备名称
     * @param deviceMac  设备Mac地址
     */
    private void showRenameDialog(Context mContext, String devId, String deviceName, String deviceMac) {
        //自定义布局应该在这里添加，要在listener的前面定义
        Dialog myDialog = new Dialog(mContext, R.style.MyDialog);
        // The layout has to be set before findViewById so the buttons and the text field below can
        // be found.
        myDialog.setContentView(R.layout.layout_my_rename_dailog);
        myDialog.setCancelable(true);
        // Back cancels the dialog, but touching outside it does not.
        myDialog.setCanceledOnTouchOutside(false);

        TextView tv_cancel = myDialog.findViewById(R.id.tv_cancel);
        TextView tv_ok = myDialog.findViewById(R.id.tv_ok);
        EditText et_device_name = myDialog.findViewById(R.id.et_device_name);

        et_device_name.setText(deviceName);
        // Focus goes to the name field so it can be edited right away.
        SomeUtil.moveFocus(et_device_name);

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text made only of spaces passes this check, because it is not trimmed here.
                if (et_device_name.getText().toString().isEmpty()) {
                    //如果输入为空
                    MyToaskUtils.showCenterToask(mContext, getString(R.string.please_rename_the_device));
                } else {
                    myDialog.dismiss();
                    // The unchanged-name check trims the text, so " Band " against Band counts as
                    // unchanged and only shows the success toast without saving.
                    if (deviceName.equals(et_device_name.getText().toString().trim())) {
                        MyToaskUtils.showTopToask(DeviceDetailsActivity.this.mContext, getString(R.string.rename_success));
                    }else if (preferencesUtils.getUserId().isEmpty()) {
                        // Without a user id, the new name goes straight to code 4 and is saved
                        // locally with no server call, using the untrimmed text.
                        MyHandlerUtils.handSendStringMsg(myHandler, 4, et_device_name.getText().toString());
                    } else {
                        //去请求修改设备名称
                        doReNameDevice(DeviceDetailsActivity.this.mContext, devId, deviceMac, et_device_name.getText().toString());
                    }
                }
            }
        });

        myDialog.show();
        // Size is set after show(): 32% of the screen height and 80% of the width, so a 2000 by
        // 1080 screen gives 640 by 864.
        Window win = myDialog.getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.height = (int) (PhoneUtils.getScreenHeight(mContext) * 0.32);
        lp.width = (int) (PhoneUtils.getScreenWidth(mContext) * 0.8);
        win.setAttributes(lp);
    }

    /**
     * 开启连接设备服务
     *
     * @param mContext
     * @param deviceName
     * @param deviceMac
     * @param progressMessage
     */
    public void startServiceConnectDevice(Context mContext, String deviceName, String deviceMac,String from,String progressMessage) {
        // A null or empty message shows no dialog, so in that case nothing waits for code 1.
        if(progressMessage != null && !progressMessage.isEmpty()) {
            loadingDialog = MySomeDialog.createLoadingDialog(mContext,
                    progressMessage, true, false);
            loadingDialog.show();
        }
        //开启后台服务监听连接情况
        Intent serviceIntent = new Intent(mContext, BluetoothMonitorService.class);
        // In this class from is deviceListConnect, deviceListDisConnect or scanCodeConnect; the
        // deviceName parameter is not put into the intent.
        serviceIntent.putExtra("from", from);
        serviceIntent.putExtra("deviceMac", deviceMac);
        ServiceUtil.startService(DeviceDetailsActivity.this, serviceIntent);
    }

    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha 屏幕透明度0.0-1.0 1表示完全不透明
     */
    public void backgroundAlpha(float bgAlpha) {
        // Changes the alpha of the whole activity window: 0.5 while the device menu is open, and
        // back to 1.0 through code 7 when it is dismissed.
        alpha = bgAlpha;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * 注册广播
     */
    private void registerReceiver() {
        // The action strings must match the ones the connection service sends, or the list and the
        // loading dialog are never updated.
        deviceListBroadcastReceiver = new MyDeviceListBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        //连接成功的广播
        intentFilter.addAction("com.dalvonor.healthy.ConnectSuccessBroadcast");
        //连接失败的广播
        intentFilter.addAction("com.dalvonor.healthy.ConnectFailBroadcast");
        //断开当前链接的广播
        intentFilter.addAction("com.dalvonor.healthy.DisConnectDeviceBroadcast");
        //插入设备到数据库的广播通知
        intentFilter.addAction("com.dalvonor.healthy.InsertDeviceDbBroadcast");
        //将广播消息绑定要注册的intent
        registerReceiver(deviceListBroadcastReceiver, intentFilter);
    }

    

    @Override
    public void onDestroy() {
        // Undoes the two settings made in onCreate, the auto-reconnect switch and the receiver
        // registration.
        BluetoothUtils.setIsCanAutoReConnect(true);
        unregisterReceiver(deviceListBroadcastReceiver);
        super.onDestroy();
    }

    //-------------------------------------内部类-------------------------------------

    /**
     * listView中的 item 点击 监听
     */
    class DeviceListViewItemClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes list directly, which holds because the adapter was built over this
            // same list object.
            devId = list.get(position).getDevId();
            deviceName = list.get(position).getDeviceName();
            deviceMac = list.get(position).getDeviceMac();
            // With Bluetooth off, the menu waits for the enable request, and onActivityResult
            // reopens it from the fields set just above.
            if (!BleManager.getInstance().isBlueEnable()) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, BluetoothUtils.Open_Bluetooth);
            } else {
                showMenuPopwindow(mContext, listview_bluetooth_devices, deviceName, deviceMac, devId);
            }
        }
    }

    /**
     * 内部类 MyHandler
     **/
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Most other codes and every broadcast send code 1, so any reply or event closes
                // the current loading dialog.
                case 1://结束菊花加载框
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    break;
                case 2://从服务端获取到设备数据
                   // Closes the dialog, rewrites the database from the server array, then queues
                   // code 5 so the list is rebuilt after parsing has finished.
                   MyHandlerUtils.handSendStringMsg(myHandler, 1, "");
                    //分析数据并且添加到我的设备
                    analyzeJsonArray(mContext, msg.obj.toString());
                    //更新我的设备列表
                    MyHandlerUtils.handSendStringMsg(myHandler, HandFreshListView, "");
                    break;
                case 3://显示错误信息
                    // msg.obj holds the full error text built by the HTTP callback.
                    MyHandlerUtils.handSendStringMsg(myHandler, 1, "");
                    MyToaskUtils.showCenterToask(mContext, msg.obj.toString());
                    break;
                case 4://重命名成功
                    // The name is saved under the deviceMac field, not under a parameter, so it
                    // renames the row last clicked in the list.
                    MyHandlerUtils.handSendStringMsg(myHandler, 1, "");
                    MyToaskUtils.showTopToask(mContext, getString(R.string.rename_success));
                    //本地数据库更新名字
                    BluetoothDevicesDao.updateDeviceNameByMac(mContext, deviceMac, msg.obj.toString());
                    //更新我的设备列表
                    freshListView();
                    //通知首页更新名字
                    BroadcastUtil.sendBroadcastPutValue(mContext,"com.dalvonor.healthy.RenameConnectDeviceSuccessBroadcast",
                            "newDeviceName",msg.obj.toString(),"deviceMacTag",deviceMac);
                    break;
                case HandFreshListView://刷新我的设备列表
                    freshListView();
                    break;
                case HandDeleteDeviceList://删除设备
                    //尝试断开链接
                    MyHandlerUtils.handSendStringMsg(myHandler, 1, "");
                    // Disconnect is called here whether or not the device is still connected.
                    BluetoothUtils.disConnectDeviceByMac(deviceMac);
                    //删除本地设备
                    BluetoothDevicesDao.deleteDeviceByMac(mContext, deviceMac);
                    //发送删除设备的广播
                    BroadcastUtil.sendBroadcastPutValue(mContext,"com.dalvonor.healthy.DeleteDeviceSuccessBroadcast",
                            "deviceName",deviceName,"deviceMacTag",deviceMac);
                    MyToaskUtils.showCenterToask(mContext, deviceName + getString(R.string.deleted_from_list));
                    // Reloads the list so the deleted row disappears from the adapter.
                    freshListView();
                    break;
                case HandChangeBackgroundAlpha://设置背景透明度
                    // obj must be a Float, since the cast unboxes it. handSendObjectMsg receives
                    // 1.0f autoboxed from PopupWindowDismissListener.
                    backgroundAlpha((float) msg.obj);
                    break;

            }
        }
    }

    /**
     * PopupWindows的消失监听事件
     * 背景恢复的线程
     */
    class PopupWindowDismissListener implements PopupWindow.OnDismissListener {
        @Override
        public void onDismiss() {
            // The message is sent from a new thread; MyHandler runs it on the main thread, where
            // the window attributes are changed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MyHandlerUtils.handSendObjectMsg(myHandler, HandChangeBackgroundAlpha, 1.0f);
                }
            }).start();
        }
    }

    /**
     * 内部类，接收连接的广播，以及断开的广播
     */
    private class MyDeviceListBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
           // Every registered action closes the loading dialog; all except the failure action also
           // reload the list from the database.
           String action = intent.getAction();
                if (action.equals("com.dalvonor.healthy.ConnectSuccessBroadcast")) {
                    MyHandlerUtils.handSendStringMsg(myHandler, 1, "");
                    //更新我的设备列表
                    MyHandlerUtils.handSendStringMsg(myHandler, HandFreshListView, "");
                    Log.i("duan==detail","已连接");
                } else if (action.equals("com.dalvonor.healthy.InsertDeviceDbBroadcast")) {
                    MyHandlerUtils.handSendStringMsg(myHandler, 1, "");
                    //更新我的设备列表
                    MyHandlerUtils.handSendStringMsg(myHandler, HandFreshListView, "");
                } else if (action.equals("com.dalvonor.healthy.DisConnectDeviceBroadcast")) {
                    MyHandlerUtils.handSendStringMsg(myHandler, 1, "");
                    //更新我的设备列表
                    MyHandlerUtils.handSendStringMsg(myHandler, HandFreshListView, "");
                    Log.i("duan==detail","断开已连接");
                } else if (action.equals("com.dalvonor.healthy.ConnectFailBroadcast")) {
                    // A failed connect only closes the dialog; the list and the connect labels
                    // stay as they were.
                    MyHandlerUtils.handSendStringMsg(myHandler, 1, "");
                }

        }
    }

}
