/*
 * Runs a Bluetooth LE search screen: it checks permissions, Bluetooth and GPS, scans for ten
 * seconds, lists devices whose names contain T0, T1 or T3, and hands a tapped device to
 * BluetoothMonitorService to connect. A tap on the search button goes through the XXPermissions
 * dialog, then checkConn, doStartSearch, checkPermissions and onPermissionGranted before startScan
 * runs, with system dialogs and onActivityResult able to resume the chain. Scan hits collect in
 * tempList and are copied into the adapter's devicesList only on the main thread through
 * MyHandler. Connect attempts are tracked in connectMap, and a broadcast receiver removes each one
 * as a success or failure arrives. selDeviceByUserId fetches the user's devices from the server
 * and analyzeJsonArray rewrites the local device table from them.
 */
package com.dalvonor.healthy.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.Service.AutoReConnectService;
import com.dalvonor.healthy.Service.BluetoothMonitorService;
import com.dalvonor.healthy.adapter.SearchBluetoothListViewAdapter;
import com.dalvonor.healthy.blebluetooth.BluetoothUtils;
import com.dalvonor.healthy.blebluetooth.MyBluetoothDevice;
import com.dalvonor.healthy.db.BluetoothDevicesDao;
import com.dalvonor.healthy.dialog.PermissiontDialog;
import com.dalvonor.healthy.https.GeneralHttpCallBack;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.MyHandlerUtils;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.ServiceUtil;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.utils.SortBleDeviceComparator;
import com.dalvonor.healthy.views.MySomeDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchBluetoothActivity extends AppCompatActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    private Context mContext;
    private ImageView iv_back;
    private ImageView iv_search_bluetooth0;
    private ImageView iv_search_bluetooth2;
    private ImageView iv_search_bluetooth3;

    private TextView tv_connect_state;
    private TextView tv_help;
    private ListView listview_search_bluetooth;
    /**
     * Backs the list adapter as the same instance, so it is only changed in place (clear and
     * addAll) on the main thread, never reassigned.
     */
    private List<BleDevice> devicesList;
    /**
     * Collects the hits of the current scan off to the side; it is cleared when a scan starts and
     * re-sorted after each hit.
     */
    private List<BleDevice> tempList;
    private SearchBluetoothListViewAdapter searchAdapter;
    private TextView tv_search;

    private BleDevice bleDevice;
    private AlertDialog loadingDialog;
    private TextView tv_no_devices;
    private FrameLayout framlayout_btn_search;
    /**
     * Holds the one-shot ten-second timer that ends the search animation; stopSearchBtnAnim drops
     * the reference.
     */
    private Timer timer;
    private Animation searchTextAnim;
    private Animation btn_yuanAnim3;
    private Animation btn_yuanAnim2;
    private Animation btn_yuanAnim0;
    /**
     * True from startScan until the timer fires; while it is true, doStartSearch ignores further
     * search requests.
     */
    private boolean isStartAnim = false;
    private MySearchBroadcastReceiver searchBroadcastReceiver;


    private MyHandler myHandler;
    /**
     * Message codes for MyHandler; the server fetch also uses the literal codes 22 (success) and
     * 33 (error).
     */
    private final int HandFreshListView = 1;
    private final int HandFreshListViewOnly = 2;
    private final int HandConnectDeviceSuccess = 3;
    private final int HandStopAnim = 4;
    private final int HandDismissLoadingDialog = 5;
    private BluetoothUtils bluetoothUtils;
    /**
     * Request codes for the location-settings screen and the fine-location permission request.
     */
    private static final int REQUEST_CODE_OPEN_GPS = 1;
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 2;
    /**
     * Maps the MAC of each connect attempt still pending to its device name; the loading dialog is
     * dismissed once this map is empty.
     */
    private Map<String, String> connectMap = new HashMap<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_bluetooth);
        getSupportActionBar().hide();
        mContext = this;// 获取上下文
        // Built on the main thread, so it binds to the main Looper; messages posted from the timer
        // thread or HTTP callbacks are handled on the UI thread.
        myHandler = new MyHandler();
        bluetoothUtils = new BluetoothUtils(mContext);

        initView();
        // Registered here and unregistered in onDestroy, so connect results are heard for the
        // whole life of the activity.
        registerReceiver();

        // Loaded before any scan can start, because startSearchBtnAnim uses these fields and needs
        // them set.
        searchTextAnim = AnimationUtils.loadAnimation(mContext, R.anim.search_btn_tv);
        btn_yuanAnim0 = AnimationUtils.loadAnimation(mContext, R.anim.search_btn_yuan0);
        btn_yuanAnim2 = AnimationUtils.loadAnimation(mContext, R.anim.search_btn_yuan2);
        // Linear interpolation keeps the expanding circles moving at a constant speed.
        btn_yuanAnim2.setInterpolator(new LinearInterpolator());
        btn_yuanAnim3 = AnimationUtils.loadAnimation(mContext, R.anim.search_btn_yuan3);
        btn_yuanAnim3.setInterpolator(new LinearInterpolator());

    }

    /**
     * Initialises BleManager with the application context on every call. Unsupported hardware ends
     * with a toast. If Bluetooth is off, the system enable request is raised and onActivityResult
     * continues under Open_Bluetooth; otherwise the search starts at once.
     */
    private void checkConn() {
        BleManager.getInstance().init(getApplication());
        if (!BleManager.getInstance().isSupportBle()) {
            MyToaskUtils.showCenterToask(mContext, getString(R.string.sorry_your_phone_not_support_ble_bluetooth));
            return;
        }
        if (!BleManager.getInstance().isBlueEnable())
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), BluetoothUtils.Open_Bluetooth);
        else {
            doStartSearch();
        }
    }

    /**
     * Shows a non-cancelable explanation dialog first; the permission request runs only when the
     * dialog posts a message to the Handler given to it.
     */
    private void showDialog(String[] perList) {
        PermissiontDialog permissiontDialog = new PermissiontDialog(this, R.style.MyDialog, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // XXPermissions requires an activity, so the request is issued on the UI
                        // thread with this activity.
                        XXPermissions.with(SearchBluetoothActivity.this)
                                .permission(perList)
                                .request(new OnPermissionCallback() {

                                    @Override
                                    public void onGranted(List<String> permissions, boolean all) {
                                        // A partial grant stops here: the search goes ahead only
                                        // when every permission in perList was granted.
                                        if (!all) {
                                            return;
                                        }
                                        checkConn();
                                    }

                                    @Override
                                    public void onDenied(List<String> permissions, boolean never) {
                                        // A denial gets only the library's default handling, and
                                        // the search does not start.
                                        OnPermissionCallback.super.onDenied(permissions, never);
                                    }
                                });
                    }
                });

            }
        });
        permissiontDialog.setCancelable(false);
        permissiontDialog.show();
    }

    public void initView() {
        iv_back = findViewById(R.id.iv_back);
        iv_search_bluetooth0 = findViewById(R.id.iv_search_bluetooth0);//小圆  渐隐
        iv_search_bluetooth2 = findViewById(R.id.iv_search_bluetooth2);//中渐圆
        iv_search_bluetooth3 = findViewById(R.id.iv_search_bluetooth3);//大渐圆
        tv_connect_state = findViewById(R.id.tv_connect_state);
        tv_help = findViewById(R.id.tv_help);
        listview_search_bluetooth = findViewById(R.id.listview_search_bluetooth);
        tv_search = findViewById(R.id.tv_search);
        tv_no_devices = findViewById(R.id.tv_no_devices);
        framlayout_btn_search = findViewById(R.id.framlayout_btn_search);
        iv_back.setOnClickListener(this);
        tv_help.setOnClickListener(this);
        framlayout_btn_search.setOnClickListener(this);
        // Both lists are created before the adapter, which keeps a reference to devicesList for
        // the life of the screen.
        tempList = new ArrayList<>();
        devicesList = new ArrayList<>();
        searchAdapter = new SearchBluetoothListViewAdapter(this, devicesList);
        listview_search_bluetooth.setAdapter(searchAdapter);
        listview_search_bluetooth.setOnItemClickListener(new DeviceListItemClick());

    }

    /**
     * Rewrites the local device table from the server's JSON array. The local reconnect flags and
     * family-bind ids are read before any rows are rewritten, so they can be carried into the
     * reinserted rows.
     */
    public void analyzeJsonArray(Context context, String result) {
        try {
            JSONArray jsonArray = new JSONArray(result);
            Map<String, Boolean> allDevicesIsCanReconnect = BluetoothDevicesDao.getAllDevicesIsCanReconnect(mContext);
            Map<String, String> allDevicesBindFamId = BluetoothDevicesDao.getAllDevicesBindFamId(mContext);


            BluetoothDevicesDao.deleteDeviceByMac(context, "");
            // getString throws JSONException for a missing key, which ends the loop; entries
            // already inserted stay, and the rest are skipped.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
                String devId = jsonObject.getString("devId");
                String userId = jsonObject.getString("userId");
                String devMacAddress = jsonObject.getString("devMacAddress");
                String devName = jsonObject.getString("devName");
                String devIsCheck = jsonObject.getString("devIsCheck");
                String serviceUUID = jsonObject.getString("serviceUUID");
                String notifyUUID = jsonObject.getString("notifyUUID");
                String writeUUID = jsonObject.getString("writeUUID");

                // The reconnect flag becomes "1" only when the MAC is known locally with the value
                // true; a null value, false or an unknown MAC all give "0". Example: local
                // {AA:true, BB:false} with server rows AA, BB and CC gives "1", "0" and "0".
                if (allDevicesIsCanReconnect.containsKey(devMacAddress)) {
                    if (allDevicesIsCanReconnect.get(devMacAddress) == null) {
                        // For a MAC with no local binding, allDevicesBindFamId.get returns null,
                        // and that null is passed on as the family id.
                        BluetoothDevicesDao.insertDevice(context, devId, devName, devMacAddress, serviceUUID, notifyUUID, writeUUID, "0", allDevicesBindFamId.get(devMacAddress));

                    } else if (allDevicesIsCanReconnect.get(devMacAddress)) {
                        BluetoothDevicesDao.insertDevice(context, devId, devName, devMacAddress, serviceUUID, notifyUUID, writeUUID, "1", allDevicesBindFamId.get(devMacAddress));
                    } else {
                        BluetoothDevicesDao.insertDevice(context, devId, devName, devMacAddress, serviceUUID, notifyUUID, writeUUID, "0", allDevicesBindFamId.get(devMacAddress));
                    }
                } else {
                    BluetoothDevicesDao.insertDevice(context, devId, devName, devMacAddress, serviceUUID, notifyUUID, writeUUID, "0", allDevicesBindFamId.get(devMacAddress));
                }
            }
        } catch (JSONException e) {
            Log.e("main", "analyzeJsonArray: 解析出错" + e.getMessage());
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                this.finish();
                break;
            case R.id.tv_help:
                Intent intent = new Intent(mContext, UseTermsActivity.class);
                intent.putExtra("title", getString(R.string.use_help));
                intent.putExtra("flag", "2");
                intent.putExtra("msg", getString(R.string.search_help_msg));
                startActivity(intent);
                break;
            case R.id.framlayout_btn_search:
                // The search needs location and the newer Bluetooth scan, connect and advertise
                // permissions together.
                String[] perList = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION
                        , Manifest.permission.ACCESS_FINE_LOCATION
                        , Manifest.permission.BLUETOOTH_SCAN
                        , Manifest.permission.BLUETOOTH_CONNECT
                        , Manifest.permission.BLUETOOTH_ADVERTISE};
                // When any one is missing, the explanation dialog leads to the request; when all
                // are held, the Bluetooth checks start at once.
                if (!XXPermissions.isGranted(mContext, perList)) {
                    showDialog(perList);
                } else {
                    checkConn();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Arms a ten-second one-shot task, the same length as the scan rule set before startScan. The
     * task runs on the Timer thread, so it only clears isStartAnim and posts HandFreshListView,
     * and the handler stops the animation on the main thread.
     */
    public void stopAnimTimer() {
        timer = new Timer();
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    isStartAnim = false;
                    MyHandlerUtils.handSendStringMsg(myHandler, HandFreshListView, "");
                }
            }, 10000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only fine location is checked. When it is held, onPermissionGranted runs straight away;
     * otherwise the system request goes out with REQUEST_CODE_PERMISSION_LOCATION and the answer
     * arrives in onRequestPermissionsResult.
     */
    private void checkPermissions() {
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> needRequest = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {//判断是否拥有此权限  同意了为零，拒绝为-1
                onPermissionGranted(permission);
            } else {
                needRequest.add(permission);
            }
        }
        if (needRequest.isEmpty()) {//全都已获取，都为0
            return;
        }
        ActivityCompat.requestPermissions(this, needRequest.toArray(new String[needRequest.size()]), REQUEST_CODE_PERMISSION_LOCATION);
    }

    /**
     * On Android M and later, BLE scanning here also needs the GPS provider. If it is off, a
     * non-cancelable dialog either closes the activity or opens location settings, and the result
     * returns under REQUEST_CODE_OPEN_GPS.
     */
    private void onPermissionGranted(String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notifyTitle)
                            .setMessage(R.string.gpsNotifyMsg)
                            .setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                            .setPositiveButton(R.string.go_to_setting,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
                                        }
                                    })

                            .setCancelable(false)
                            .show();
                } else {
                    // The scan rule is set to 10000 ms before scanning, which matches the timer in
                    // stopAnimTimer.
                    BluetoothUtils.setScanRule(10000);
                    startScan();
                }
                break;
        }
    }

    private boolean checkGPSIsOpen() {
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as GPS off.
        if (locationManager == null) return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The GPS state is checked again instead of resultCode; if it is still off, nothing
        // happens until the user taps search again.
        if (requestCode == REQUEST_CODE_OPEN_GPS) {
            if (checkGPSIsOpen()) {
                BluetoothUtils.setScanRule(10000);
                startScan();
            }
        } else if (requestCode == BluetoothUtils.Open_Bluetooth) {
            // Any result but RESULT_CANCELED, such as RESULT_OK, goes on to the search.
            if (resultCode != RESULT_CANCELED) {
                doStartSearch();
            }
        }
    }

    private void doStartSearch() {
        // Keeps a second tap from restarting a scan that is still running.
        if (!isStartAnim) {
            checkPermissions();
        }
    }

    /**
     * The flag, the animation and the timer are set before the scan starts, so a tap during the
     * scan is ignored. The previous scan is cancelled before the new one begins.
     */
    public void startScan() {
        isStartAnim = true;
        startSearchBtnAnim();
        stopAnimTimer();
        tv_connect_state.setText(R.string.searching_for_temperature_stickers_please_wait);

        tv_no_devices.setVisibility(View.GONE);
        // Clearing only tempList leaves the old results on screen until the first new hit replaces
        // devicesList.
        tempList.clear();
        try {
            // A failure to cancel is logged only, so the new scan still starts.
            BleManager.getInstance().cancelScan();//------>提前把之前的连接和扫描关掉
        } catch (Exception e) {
            Log.e("main", "startScan: 取消扫描出错===" + e.getMessage());
        }
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                // 开始扫描（主线程）
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);
            }

            @Override
            public void onScanning(BleDevice result) {
                // 扫描到一个符合扫描规则的BLE设备（主线程）
                if (!TextUtils.isEmpty(result.getName())) {
                    // Matches upper-cased names, so "abc-t3x" becomes "ABC-T3X" and is kept.
                    // Nameless devices never reach this line.
                    if ((result.getName().toUpperCase().contains("T1")) || (result.getName().toUpperCase().contains("T3")) || (result.getName().toUpperCase().contains("T0"))) {
                        // No duplicate check is made here; each hit is appended, the list is
                        // re-sorted, and a copy into devicesList is requested.
                        tempList.add(result);
                        Collections.sort(tempList, new SortBleDeviceComparator());//排序
                        MyHandlerUtils.handSendStringMsg(myHandler, HandFreshListViewOnly, "");
                    }
                }

            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                // 扫描结束，列出所有扫描到的符合扫描规则的BLE设备（主线程）
                MyHandlerUtils.handSendStringMsg(myHandler, HandFreshListView, "");
            }
        });
    }


    /**
     * 搜索的动画
     */
    public void startSearchBtnAnim() {
        // The text animation starts now; the three circle views have their animations attached for
        // their next draw.
        tv_search.startAnimation(searchTextAnim);
        iv_search_bluetooth0.setAnimation(btn_yuanAnim0);// 小渐隐
        iv_search_bluetooth2.setAnimation(btn_yuanAnim2);
        iv_search_bluetooth3.setAnimation(btn_yuanAnim3);
    }

    public void stopSearchBtnAnim() {
        // Drops the timer reference without cancelling it. Clearing the animations stops both the
        // text pulse and the circles.
        timer = null;
        tv_search.clearAnimation();// 清除缩放动画
        iv_search_bluetooth0.clearAnimation();
        iv_search_bluetooth2.clearAnimation();
        iv_search_bluetooth3.clearAnimation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 124:
                // Each entry defaults to PERMISSION_GRANTED, so a permission missing from the
                // result counts as granted. The toast appears only when one of the three was
                // returned as denied.
                HashMap<String, Integer> permissionMap = new HashMap<>();
                permissionMap.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                permissionMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                permissionMap.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);

                // An empty permissions array skips the check and shows no toast.
                if (permissions.length != 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        // grantResults lines up index by index with permissions.
                        permissionMap.put(permissions[i], grantResults[i]);
                    }
                    // All three keys were filled in beforehand, so get never returns null and the
                    // unboxing comparison cannot throw.
                    if ((permissionMap.get(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) || (permissionMap.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || (permissionMap.get(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
                        Toast.makeText(this, R.string.some_permission_denied, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onPause() {
        // Dismisses the loading dialog when the screen leaves the foreground; connectMap keeps its
        // pending entries.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onPause();
    }

    /**
     * The mContext parameter shadows the field; callers here pass the field. The loading dialog is
     * created once and then reused, and the MAC is recorded in connectMap before the dialog shows.
     */
    public void startServiceConnectDevice(Context mContext, String deviceName, String deviceMac, String from) {
        Log.e("avery", "startServiceConnectDevice mac = " + deviceMac);
        try {
            if (loadingDialog == null) {
                loadingDialog = MySomeDialog.createLoadingDialog(mContext, getString(R.string.please_wait_connecting), false, false);
            }
            connectMap.put(deviceMac, deviceName);
            loadingDialog.show();
        } catch (Exception e) {
            Log.e("main", "SearchBluetoothActivity--startServiceConnectDevice: " + e.getMessage());
        }

        Log.i("jdoe", "startServiceConnectDevice:开始连接---" + deviceMac);
        // BluetoothMonitorService does the actual connection; it receives the MAC and the source
        // tag and replies through the broadcasts registered below.
        Intent intent = new Intent(mContext, BluetoothMonitorService.class);//---->自动连接服务
        intent.putExtra("from", from);
        intent.putExtra("deviceMac", deviceMac);
        ServiceUtil.startService(this, intent);
    }


    class DeviceListItemClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The position indexes devicesList, the same list the adapter displays.
            bleDevice = devicesList.get(i);
            //该设备是否被连接
            if (BleManager.getInstance().isConnected(bleDevice.getMac())) {
                // A device BleManager already reports as connected is ignored.
                return;
            }
            // A stored record means the device was bound before; its saved name is used, while the
            // MAC always comes from the scan result.
            MyBluetoothDevice myBluetoothDevice = BluetoothDevicesDao.findDeviceByDeviceMac(mContext, bleDevice.getMac());

            if (myBluetoothDevice == null) {//说明没被绑定过，新连接

                startServiceConnectDevice(mContext, bleDevice.getName(), bleDevice.getMac(), "search");
            } else {//已绑定，可能未连接的已绑定设备
                startServiceConnectDevice(mContext, myBluetoothDevice.getDeviceName(), bleDevice.getMac(), "search");
            }

        }
    }

    // 刷新列表、连接结果、获取设备结果等界面消息
    class MyHandler extends Handler {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Ends a search: notifies the adapter, stops the animation, restores the prompt,
                // and shows the empty text only when devicesList has no entries.
                case HandFreshListView:
                    searchAdapter.notifyDataSetChanged();
                    stopSearchBtnAnim();
                    tv_connect_state.setText(R.string.click_the_button_to_start_search);
                    if (devicesList.size() == 0) {
                        tv_no_devices.setVisibility(View.VISIBLE);
                    } else {
                        tv_no_devices.setVisibility(View.GONE);
                    }
                    break;
                case HandFreshListViewOnly:
                    // Replaces the displayed list with the sorted tempList, on the main thread,
                    // where the adapter reads it.
                    devicesList.clear();
                    devicesList.addAll(tempList);
                    searchAdapter.notifyDataSetChanged();
                    break;
                case HandConnectDeviceSuccess:
                    // A single success closes the screen.
                    SearchBluetoothActivity.this.finish();
                    break;
                case HandStopAnim:
                    stopSearchBtnAnim();
                    break;
                // The refresh is posted before parsing and again after it; msg.obj is the server's
                // "result" string.
                case 22://获取设备成功
                    MyHandlerUtils.handSendStringMsg(myHandler, HandFreshListView, "");
                    analyzeJsonArray(mContext, msg.obj.toString());
                    MyHandlerUtils.handSendStringMsg(myHandler, HandFreshListView, "");

                    break;
                case 33:
                    // Error messages arrive already localised with their prefix, so they are shown
                    // as they are.
                    MyHandlerUtils.handSendStringMsg(myHandler, HandFreshListView, "");
                    MyToaskUtils.showCenterToask(mContext, msg.obj.toString());
                    break;
                // Sent by the broadcast receiver once connectMap is empty.
                case HandDismissLoadingDialog:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    break;

            }

        }
    }


    /**
     * 连接设备后的广播接收器
     */
    private void registerReceiver() {
        searchBroadcastReceiver = new MySearchBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // The success broadcast carries the MAC under "deviceMac", the failure broadcast under
        // "deviceMacTag".
        intentFilter.addAction("com.dalvonor.healthy.ConnectSuccessBroadcast");
        intentFilter.addAction("com.dalvonor.healthy.ConnectFailBroadcast");
        registerReceiver(searchBroadcastReceiver, intentFilter);
    }

    private class MySearchBroadcastReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if (actionName == null) return;
            // Example: with A and B pending, a failure for A leaves {B} and the dialog stays; a
            // success for B empties the map, closes the screen and dismisses the dialog.
            if (actionName.equals("com.dalvonor.healthy.ConnectSuccessBroadcast")) {
                String deviceMac = intent.getStringExtra("deviceMac");
                // Removing a MAC that is not pending changes nothing, so broadcasts about other
                // devices are harmless.
                connectMap.remove(deviceMac);
                MyHandlerUtils.handSendStringMsg(myHandler, HandConnectDeviceSuccess, "");
            } else if (actionName.equals("com.dalvonor.healthy.ConnectFailBroadcast")) {
                String deviceMac = intent.getStringExtra("deviceMacTag");
                connectMap.remove(deviceMac);
            }
            // Checked after either broadcast, so the dialog goes away when the last pending
            // attempt ends, whether it succeeded or failed.
            if (connectMap.size() == 0) {
                MyHandlerUtils.handSendStringMsg(myHandler, HandDismissLoadingDialog, "");
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is cancelled only if stopSearchBtnAnim has not already dropped the reference.
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        BleManager.getInstance().cancelScan();
        // Sets the scan rule back to 5000 ms after this screen's 10000 ms rule.
        BluetoothUtils.setScanRule(5000);
        ServiceUtil.stopService(this, "com.dalvonor.healthy.Service", new BluetoothMonitorService());
        // Also clears the shared scanning flag on AutoReConnectService and unregisters the
        // receiver that onCreate registered.
        AutoReConnectService.isScanning = false;
        unregisterReceiver(searchBroadcastReceiver);
    }

    /**
     * Posts the stored userId to the device-list endpoint. Each callback only posts to myHandler,
     * so the thread it runs on does not matter: success sends code 22 with the response's "result"
     * string, and a failure, an error or bad JSON sends code 33 with a localised message.
     */
    public void selDeviceByUserId() {
        SharedPreferencesUtils sharedPreferencesUtils = new SharedPreferencesUtils(mContext);
        String userId = sharedPreferencesUtils.getUserId();
        Log.i("morgan", "selDeviceByUserId:传参：userId=" + userId);
        GeneralHttpConnector.sendGeneralRequestBody(this, "deviceCtrl/selDeviceByUserId.do",
                new FormBody.Builder()
                        .add("userId", userId)
                        .build()
                , new GeneralHttpCallBack() {
                    @Override
                    public void onFailure(int code) {
                        Log.e("morgan", "获取设备onFailure: " + code);
                        MyHandlerUtils.handSendStringMsg(myHandler, 33, getString(R.string.getting_device_list_faile) + code);
                    }

                    @Override
                    public void onSuccess(String result) {
                        Log.e("morgan", "获取设备onSuccess: " + result);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // The outer JSON object is parsed here only to pull out "result"; the
                            // array inside is parsed later by analyzeJsonArray.
                            MyHandlerUtils.handSendStringMsg(myHandler, 22, jsonObject.getString("result"));
                        } catch (JSONException e) {
                            Log.e("main", "onSuccess:获取设备出错 " + e.getMessage());
                            MyHandlerUtils.handSendStringMsg(myHandler, 33, getString(R.string.getting_device_list_wrong) + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(String error) {
                        Log.e("morgan", "获取设备onError: " + error);
                        MyHandlerUtils.handSendStringMsg(myHandler, 33, getString(R.string.getting_device_list_error) + error);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

}
