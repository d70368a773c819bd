/*
 * Connects temperature devices by MAC through the FastBle BleManager singleton, checks their GATT
 * services and turns device messages into app broadcasts and toasts. connectDevice drives the
 * flow. On success it checks the services, broadcasts the result, writes a unit command and a
 * battery request through writeDevice, then subscribes through notifyDevice. The notify callback
 * parses A1 temperature and A3 battery messages with getTemperatureFromDevice and getBatteryLevel.
 * The write callbacks chain more writes after a unit command: the auto-shutdown order built by
 * getAutoShutdownOrder, then another battery request. The static preferences helper is set by the
 * constructor and read by the static disConnectDeviceByMac, so an instance must be created before
 * that method runs.
 */
package com.dalvonor.healthy.blebluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.db.BluetoothDevicesDao;
import com.dalvonor.healthy.utils.BroadcastUtil;
import com.dalvonor.healthy.utils.KissLog;
import com.dalvonor.healthy.utils.MyTextUtils;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.views.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 蓝牙公用类
 *
 * 连接，断开，自动连接，获取温度，获取电量，获取自动关机时间，发送自动关机命令
 */
public class BluetoothUtils {

    /**
     * Prefix of a notify message that carries a temperature; onCharacteristicChanged dispatches on
     * it and getTemperatureFromDevice checks it again.
     */
    public static final String PROTOCOL_TEMPER = "A1";

    /**
     * Prefix of battery messages, matched both in notify data and in written commands, since the
     * battery request itself starts with it.
     */
    public static final String PROTOCOL_BATTERY = "A3";

    /**
     * Prefix of the auto-shutdown command; write callbacks use it to recognise that order, while a
     * notify starting with it is only logged.
     */
    public static final String PROTOCOL_CLOSE = "A4";

    /**
     * Request code given to startActivityForResult when asking the user to enable Bluetooth; the
     * calling Activity receives it back in onActivityResult.
     */
    public static final int Open_Bluetooth = 10;

    /**
     * Last temperature parsed from a notify, as a signed decimal string such as "36.8".
     */
    private String temperature = "";
    /**
     * Last battery value as parsed from the device, before the notify handler clamps it to 100.
     */
    private String batteryLevel = "0";
    private Context context;
    /**
     * Hex text of the latest notify payload, overwritten on every characteristic change.
     */
    private String receiverMess;
    private List<String> tempList;
    /**
     * Notify attempt counter: reset to 1 on success and raised on each failure; a retry happens
     * only while it is at most 2, so a failed subscribe gets exactly one retry.
     */
    private int notifyCount = 1;
    private static final String TAG = "BluetoothUtils";
    /**
     * Static and replaced on every constructor call, so all instances and the static disconnect
     * method share whichever helper was built last; it is null until some instance exists.
     */
    private static SharedPreferencesUtils preferencesUtils;
    /**
     * MAC of the most recent connect failure; with connectFailCount it limits repeated failure
     * toasts and broadcasts.
     */
    private String connectFailMac;
    private int connectFailCount = 0;
    /**
     * Set true when a connect starts and false on success or failure; being static, it reflects
     * the latest connect attempt from any instance.
     */
    public static boolean isStartAutoConnecting = false;
    public static boolean isCanAutoReConnect = true;
    /**
     * Per instance, MAC to the time of that device's last unexpected disconnect; read in
     * onConnectSuccess to decide whether the success toast shows.
     */
    private Map<String, Long> disconnectTime = new HashMap<String, Long>();
    /**
     * Set true again after each successful auto-shutdown write; while true, every temperature
     * notify at or below the stored threshold asks the UI for the shutdown reminder dialog.
     */
    public static boolean isNeedShowShutdownDialog = true;


    //是否需要显示关机提醒dialog
    public static boolean isIsNeedShowShutdownDialog() {
        // Static, so the value is shared by every instance and by the static writeDeviceOrder
        // callbacks.
        return isNeedShowShutdownDialog;
    }

    public static void setIsNeedShowShutdownDialog(boolean isNeedShowShutdownDialog) {
        BluetoothUtils.isNeedShowShutdownDialog = isNeedShowShutdownDialog;
    }

    public static boolean isIsCanAutoReConnect() {
        return isCanAutoReConnect;
    }

    public static void setIsCanAutoReConnect(boolean isCanAutoReConnect) {
        BluetoothUtils.isCanAutoReConnect = isCanAutoReConnect;
    }

    public static boolean isIsStartAutoConnecting() {
        return isStartAutoConnecting;
    }

    public static void setIsStartAutoConnecting(boolean isStartAutoConnecting) {
        BluetoothUtils.isStartAutoConnecting = isStartAutoConnecting;
    }

    /**
     * Keeps the context for the toasts and broadcasts sent from the connect, notify and write
     * callbacks.
     */
    public BluetoothUtils(Context context) {
        this.context = context;

        // Overwrites the shared static helper, which disConnectDeviceByMac and the instance
        // callbacks use.
        preferencesUtils = new SharedPreferencesUtils(context);
    };

    /**
     * 设置搜索条件
     */
    public static void setScanRule(int scanTimeOut) {
        // Installs a global rule on the BleManager singleton, so it applies to every later scan,
        // whoever starts it.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setAutoConnect(false)   // 连接时的autoConnect参数，可选，默认false
                .setScanTimeOut(scanTimeOut)              // 扫描超时时间，可选，默认10秒
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    /**
     * 弹框-》蓝牙不可用
     * @param context
     */
    public static void showCanNotUseBluetoothDialog(final Context context){
        // The OK handler casts context to Activity, so this must be called with an Activity
        // context; the enable request's result comes back with request code Open_Bluetooth.
        CustomDialog.Builder instance = new CustomDialog.Builder(context);
        instance.setMessage1(context.getString(R.string.bluetooth_is_not_available_at_present));
        instance.setMessage2(context.getString(R.string.please_go_to_set_open_bluetooth));
        instance.setTvBtnOkClick(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //打开蓝牙开关
                Intent intentSearch = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                ((Activity)context).startActivityForResult(intentSearch, Open_Bluetooth);
            }
        });
        final CustomDialog customMessageDialog = instance.create();
        customMessageDialog.setCancelable(true);//是否允许返回键关闭对话框
        customMessageDialog.setCanceledOnTouchOutside(false);
        // Moves the dialog window 220 pixels from its default vertical position through its layout
        // params; the horizontal offset stays 0.
        Window window = customMessageDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0;
        lp.y = -220;
        window.setAttributes(lp);
        customMessageDialog.show();
    }

    //连接成功后会receiver接收
    public void connectDevice(final Context context, final String deviceMac){
        try {
            // Results leave as broadcasts, not return values: ConnectFailBroadcast on failure,
            // ConnectSuccessBroadcast with the name and UUIDs on success, and
            // DisConnectDeviceBroadcast on disconnect, each carrying the MAC.
            BleManager.getInstance().connect(deviceMac, new BleGattCallback() {
                @Override
                public void onStartConnect() {
                    KissLog.e(TAG,"onStartConnect: 开始连接蓝牙deviceMac=="+deviceMac);
                    // Marks a connect in progress until onConnectFail or onConnectSuccess clears
                    // it; a disconnect does not touch it.
                    setIsStartAutoConnecting(true);
                }
                @Override
                public void onConnectFail(BleDevice bleDevice, BleException exception) {
                    setIsStartAutoConnecting(false);
                    KissLog.e(TAG,"蓝牙连接失败："+bleDevice.getMac()+"---错误码--->"+exception.getCode()+"---错误信息--->"+exception.getDescription());

                    // Throttles repeated failures: for one MAC the first failure sets
                    // connectFailMac, the second raises the count to 1 and still toasts, and the
                    // third raises it to 2 and returns with no toast or broadcast. Only a
                    // successful connect resets the count.
                    if(connectFailMac!=null && !connectFailMac.isEmpty() && connectFailMac.equals(bleDevice.getMac())){
                        connectFailCount++;
                        if(connectFailCount>1){
                            return;
                        }
                    }

                    connectFailMac=bleDevice.getMac();
                    MyToaskUtils.showCenterToask(context,context.getString(R.string.sorry_bluetooth_connect_failed_please_try_again_later));
                    //发送连接失败的广播
                    BroadcastUtil.sendBroadcastPutValue(context, "com.dalvonor.healthy.ConnectFailBroadcast", "", "", "deviceMacTag", bleDevice.getMac());
                }

                @Override
                public void onConnectSuccess(final BleDevice bleDevice, BluetoothGatt gatt, int status) {
                    setIsStartAutoConnecting(false);
                    // Resets the failure throttle, so the next failure of any MAC toasts again.
                    connectFailCount = 0;
                    KissLog.e(TAG,"onConnectSuccess:连接成功>>>>>>>>>>--bleDevice.getName=="+bleDevice.getName()+",,,bleDevice.getMac=="+bleDevice.getMac());
                    // A device that reports no name counts as a failure. It is disconnected, which
                    // marks it as manually closed, and a failure broadcast is sent before a new
                    // scan starts.
                    if(bleDevice.getName() == null){
                        disConnectDeviceByMac(bleDevice.getMac());
                        MyToaskUtils.showCenterToask(context,context.getString(R.string.sorry_bluetooth_connect_failed_please_try_again_later));
                        BroadcastUtil.sendBroadcastPutValue(context, "com.dalvonor.healthy.ConnectFailBroadcast", "", "", "deviceMacTag", bleDevice.getMac());
                        BleManager.getInstance().scan(new BleScanCallback() {
                            @Override
                            public void onScanStarted(boolean success) {

                            }

                            @Override
                            public void onScanning(BleDevice bleDevice) {
                            }

                            @Override
                            public void onLeScan(BleDevice bleDevice) {
                                super.onLeScan(bleDevice);
                            }

                            @Override
                            public void onScanFinished(List<BleDevice> scanResultList) {

                            }
                        });
                        return;
                    }

                    // serviceUUID stays null unless some service starts with 6e400001. If several
                    // services match, the last one wins. The notify (cf65) and write (cf64)
                    // characteristics are expected inside that service; without both, the device
                    // counts as another protocol.
                    String serviceUUID=null;
                    String notifyUUID=null;
                    String writeUUID=null;
                    // UUID.toString gives lowercase hex, so the lowercase prefixes below match
                    // however the device reports its UUIDs.
                    List<BluetoothGattService> services = gatt.getServices();
                    for (BluetoothGattService service : services) {
                        UUID uuid_service = service.getUuid();
                        KissLog.e(TAG,"==========规则======uuid_service======"+uuid_service.toString());
                        if(uuid_service.toString().startsWith("6e400001")){
                            serviceUUID = uuid_service.toString();
                            KissLog.e(TAG,"==========规则======serviceUUID======"+serviceUUID);
                            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                            for (BluetoothGattCharacteristic characteristic : characteristics) {
                                UUID uuid_chara = characteristic.getUuid();
                                KissLog.e(TAG,"==========规则======uuid_chara======"+uuid_chara);
                                if(uuid_chara.toString().startsWith("0000cf65")){
                                    notifyUUID=uuid_chara.toString();
                                }else if(uuid_chara.toString().startsWith("0000cf64")){
                                    writeUUID=uuid_chara.toString();
                                }
                            }
                        }
                    }
                    // After this, serviceUUID alone tells whether the protocol matched; the extras
                    // and the early return below test only it.
                    if (notifyUUID == null || writeUUID == null) {
                        serviceUUID = null;
                    }

                    //查找数据库中保存的该蓝牙设备
                    MyBluetoothDevice mBluetoothDevice = BluetoothDevicesDao.findDeviceByDeviceMac(context, bleDevice.getMac());
                    // disconnectTime holds the time of the last unexpected disconnect. A
                    // reconnect within 60 000 ms of it shows no success toast. A null entry always
                    // shows the toast, whether it comes from a manual close or from no earlier
                    // disconnect.
                    Long timeLong = disconnectTime.get(bleDevice.getMac());
                    // Stays 0 when there is no entry, so the checks below depend on the null test,
                    // not on this value.
                    long timeLongNow = 0;
                    if(timeLong != null){
                        timeLongNow = System.currentTimeMillis()-timeLong;
                    }
                    KissLog.e(TAG, "timeDiff = "+timeLongNow+"---time = "+timeLong);
                    Intent intent = new Intent();
                    if (mBluetoothDevice==null){
                        intent.putExtra("deviceName", bleDevice.getName());
                        // Example: a disconnect at time t and a reconnect at t+45 000 ms give 45
                        // 000, which is not above 60 000, so no toast shows; a reconnect at t+61
                        // 000 shows it.
                        if(timeLong==null || timeLongNow>1000*60){
                            MyToaskUtils.showCenterToask(context,context.getString(R.string.successful_connection)+" 【"+bleDevice.getName()+"】");
                        }
                    }else{
                        intent.putExtra("deviceName", mBluetoothDevice.getDeviceName());
                        if(timeLong==null || timeLongNow>1000*60){
                            MyToaskUtils.showCenterToask(context,context.getString(R.string.successful_connection)+" 【"+mBluetoothDevice.getDeviceName()+"】");
                        }
                        //将改变标示符保存到数据库+》非反馈里面
                        BluetoothDevicesDao.updateDeviceCheckByMac(context, bleDevice.getMac());
                    }
                    //将上次手动断开的设置成false
                    preferencesUtils.setManualClose(bleDevice.getMac(), false);
                    // Clears the stored time, so a later success toast is held back only after a
                    // new unexpected disconnect.
                    disconnectTime.put(bleDevice.getMac(), null);

                    intent.putExtra("deviceMac", bleDevice.getMac());
                    // Devices that fail the protocol check still get all three extras, as empty
                    // strings, so receivers test for empty rather than a missing key.
                    if(serviceUUID!=null){
                        intent.putExtra("serviceUUID", serviceUUID.toString()+"");
                        intent.putExtra("notifyUUID", notifyUUID.toString()+"");
                        intent.putExtra("writeUUID", writeUUID.toString()+"");
                    }else{
                        intent.putExtra("serviceUUID", "");
                        intent.putExtra("notifyUUID", "");
                        intent.putExtra("writeUUID", "");
                    }
                    intent.setAction("com.dalvonor.healthy.ConnectSuccessBroadcast");
                    // Sent before the protocol check, so listeners hear of the connection even for
                    // devices whose protocol does not match.
                    context.sendBroadcast(intent);

                    //更新数据库，表示蓝牙可以连接
                    BluetoothDevicesDao.updateDeviceIsCanReConnByMac(context, bleDevice.getMac(), "1");

                    //判断蓝牙协议是否没有-》适用
                    if(serviceUUID==null){
                        // The device stays connected; only the last-MAC record, the startup
                        // commands and the notify subscription are skipped.
                        MyToaskUtils.showTopToask(context,context.getString(R.string.sorry_the_bluetooth_protocol_defferent));
                        return;
                    }
                    //保存上次一连接成功蓝牙
                    preferencesUtils.setLastConnectDeviceMac(bleDevice.getMac());

                    // A 500 ms pause before the first write; Thread.sleep blocks whichever thread
                    // delivers this callback.
                    try {
                        Thread.sleep(500);
                    }catch (Exception e){

                    }

                    //获取当前设置是摄氏度还是华氏度然后发送指令给蓝牙，有返回就通知到前台显示摄氏度或者华氏度
                    if("℃".equals(preferencesUtils.getTemperatureUnit())) {
                        //写入设置单位-摄氏度的指令
                        writeDevice(bleDevice, serviceUUID.toString(), writeUUID.toString(), MyTextUtils.hexToBytes("A204AA50"));
                    }else{
                        //写入设置单位-华氏度的指令
                        writeDevice(bleDevice, serviceUUID.toString(), writeUUID.toString(), MyTextUtils.hexToBytes("A204BB71"));
                    }
                    //写入获取当前电量的指令
                    writeDevice(bleDevice, serviceUUID.toString(), writeUUID.toString(), MyTextUtils.hexToBytes("A303A6"));

                    // A second 500 ms pause, between the startup writes and the subscription.
                    try {
                        Thread.sleep(500);
                    }catch (Exception e){

                    }
                    // The UUID strings are passed on so that a failed subscribe can retry with the
                    // same arguments.
                    notifyDevice(context, bleDevice, serviceUUID.toString(), notifyUUID.toString(), writeUUID.toString());
                }

                @Override
                public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                    // Calls disconnect on the GATT handed to the callback before broadcasting or
                    // showing any toast.
                    gatt.disconnect();
                    KissLog.e(TAG,"断开连接 mac:"+device.getMac()+"---状态："+status );
                    //发送断开连接的广播
                    BroadcastUtil.sendBroadcastPutValue(context, "com.dalvonor.healthy.DisConnectDeviceBroadcast", "", "", "deviceMacTag", device.getMac());
                    MyBluetoothDevice intelligentDevice = BluetoothDevicesDao.findDeviceByDeviceMac(context, device.getMac());
                    // The manual-close flag is set by disConnectDeviceByMac and cleared on the
                    // next successful connect. An unexpected drop records the time, which holds
                    // back the reconnect toast; a manual close clears it and shows a disconnected
                    // toast.
                    if(!preferencesUtils.isManualClose(device.getMac())){
                        disconnectTime.put(device.getMac(), System.currentTimeMillis());
                    }else{
                        disconnectTime.put(device.getMac(), null);
                        // The stored name comes first; a device with neither a record nor an
                        // advertised name gets no toast.
                        if(intelligentDevice!=null){
                            MyToaskUtils.showCenterToask(context,context.getString(R.string.bluetooth_device)+intelligentDevice.getDeviceName()+context.getString(R.string.already_disconnected));
                        }else if(device.getName()!=null){
                            MyToaskUtils.showCenterToask(context,context.getString(R.string.bluetooth_device)+device.getName()+context.getString(R.string.already_disconnected));
                        }
                    }
                }});
        }catch (Exception e){
            // Exceptions thrown by connect itself are reported with the MAC passed in, since no
            // BleDevice exists yet.
            BroadcastUtil.sendBroadcastPutValue(context, "com.dalvonor.healthy.ConnectFailBroadcast", "", "", "deviceMacTag", deviceMac);
            KissLog.e(TAG,"connectDevice: 连接出错:"+e.getMessage());
        }
    }

    /**
     * Subscribes to the notify characteristic; writeUUID is not used for the subscription and is
     * only passed along on a retry.
     */
    public void notifyDevice(final Context context, final BleDevice bleDevice, final String serviceUUID, final String notifyUUID, final String writeUUID){
        try {
            BleManager.getInstance().notify(bleDevice, serviceUUID, notifyUUID, new BleNotifyCallback() {
                @Override
                public void onNotifySuccess() {
                    KissLog.i(TAG, "onNotifySuccess: @@@@@@@@@");
                    notifyCount = 1;
                }

                @Override
                public void onNotifyFailure(BleException exception) {
                    KissLog.e(TAG, "onNotifyFailure: @@@@@@@@@notifyCount=="+notifyCount);
                    // Trace: the first failure moves notifyCount from 1 to 2 and retries after 500
                    // ms; a second failure moves it to 3 and gives up. A success at any point
                    // resets it to 1.
                    notifyCount++;
                    if(notifyCount<=2){
                        try {
                            Thread.sleep(500);
                            notifyDevice(context, bleDevice, serviceUUID, notifyUUID, writeUUID);
                        }catch (Exception e){

                        }
                    }
                }

                @Override
                public void onCharacteristicChanged(byte[] data) {
                    //蓝牙返回的字节数组转成hex字符串
                    receiverMess = MyTextUtils.bytesArrayToHexString(data);
                    KissLog.i(TAG, "onCharacteristicChanged: notify接收到---onCharacteristicChanged:>>>>>>"+receiverMess);
                    // Dispatch is by the first two hex characters; payloads with any other prefix
                    // are ignored.
                    if(receiverMess.startsWith(PROTOCOL_TEMPER)){
                        temperature = getTemperatureFromDevice(receiverMess);
                        KissLog.i(TAG, "onCharacteristicChanged: notify接收到---onCharacteristicChanged:>>>>>>"+MyTextUtils.bytesArrayToHexString(data)+"---temperature="+temperature);
                        //温度数据 A1开头
                        BroadcastUtil.sendBroadcastPutValue(context, "com.dalvonor.healthy.SendOrReceiverTempture", "temperature", temperature, "deviceMacTag", bleDevice.getMac());
                        // The reading and the stored threshold are both parsed with
                        // Float.parseFloat, which throws on non-numeric text, and compared
                        // directly. The reminder broadcast goes out for every qualifying message
                        // while the flag is true.
                        if(isIsNeedShowShutdownDialog()){
                            //自动关机提醒设置的温度比较
                            if(Float.parseFloat(temperature) <= Float.parseFloat(preferencesUtils.getAutoShutdownTemp())){
                                //给前台弹框提醒
                                BroadcastUtil.sendBroadcastPutValue(context, "com.dalvonor.healthy.ShowRemindShutdownDialogBrocast", "temperrature", temperature, "deviceMacTag", bleDevice.getMac());
                            }
                        }
                    }else if(receiverMess.startsWith(PROTOCOL_BATTERY)){//电池电量 A3开头
                        // Values above 100 are clamped before broadcasting; for example a byte of
                        // 0x6E (110) is sent as "100", while the batteryLevel field keeps "110".
                        batteryLevel = getBatteryLevel(receiverMess);
                        int batteryLevelInt = Integer.parseInt(batteryLevel);
                        if(batteryLevelInt > 100){
                            batteryLevelInt = 100;
                        }
                        //发送广播
                        BroadcastUtil.sendBroadcastPutValue(context, "com.dalvonor.healthy.GetDeviceBatteryLevelBroadcast", "batteryLevel", batteryLevelInt+"", "deviceMacTag", bleDevice.getMac());
                        KissLog.i(TAG, bleDevice.getMac()+"---onCharacteristicChanged: 当前电池电量="+batteryLevelInt);
                    }else if(receiverMess.startsWith(PROTOCOL_CLOSE)){//蓝牙自动关机 A4开头
                        // An A4 notify is only logged; the shutdown flag and broadcast are handled
                        // in the write callbacks.
                        KissLog.i(TAG, bleDevice.getMac()+"---onCharacteristicChanged: 发送自动关机指令");

                    }
                }
            });
        } catch (Exception e) {
            KissLog.i(TAG, "notify: 报错"+e.getMessage());
        }
    }

    /**
     * 根据最近记录的温度列表修正温度值
     *
     * @param tempFromDevice
     * @return
     */
    private String getTemperature(String tempFromDevice) {
        if (tempList == null) {
            tempList = new ArrayList<String>();
        }

        if (tempList.size() < 3) {
            return tempFromDevice;
        }

        if (tempList.size() == 3) {
            tempList.remove(0);
        }

        if (Double.valueOf(tempFromDevice) < 30) {
            tempList.add(tempFromDevice);
            return tempFromDevice;
        }

        double tempDifference = Double.valueOf(tempList.get(1))
                - Double.valueOf(tempList.get(0));

        if (tempDifference > 0) {
            tempList.add(String.valueOf(tempDifference));
            return String.valueOf(Double.valueOf(tempFromDevice) + tempDifference);
        } else {
            tempList.add(tempFromDevice);
            return tempFromDevice;
        }

    }

    /**
     * Writes one command. When a unit command succeeds or fails, the callback waits 500 ms and
     * then writes the auto-shutdown order and a battery request, each through this same method.
     */
    public void writeDevice(BleDevice bleDevice, String serviceUUID, String writeUUID, byte[] data){
        // Hex of the requested bytes, used by the shutdown and battery branches and on failure;
        // the unit check on success uses the bytes reported by justWrite instead.
        final String orders = MyTextUtils.bytesArrayToHexString(data);
            BleManager.getInstance().write(bleDevice, serviceUUID, writeUUID, data
                    , new BleWriteCallback() {

                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            KissLog.i(TAG, "onWriteSuccess=====$$$$$$$$ 发送指令成功"+MyTextUtils.bytesArrayToHexString(justWrite)+"===>current = "+current+",total="+total);
                            if("A204AA50".equals(MyTextUtils.bytesArrayToHexString(justWrite))||"A204BB71".equals(MyTextUtils.bytesArrayToHexString(justWrite))){
                                //设置单位的指令发送成功
                                preferencesUtils.setIsReceiveAfterSetUnit(true);
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                //获取当前的设置
                                if("℃".equals(preferencesUtils.getTemperatureUnit())) {
                                    // In Celsius mode the stored threshold is rounded to an int,
                                    // for example "36.6" to 37, and passed to
                                    // getAutoShutdownOrder.
                                    writeDevice(bleDevice, serviceUUID, writeUUID, getAutoShutdownOrder(Math.round(Float.parseFloat(preferencesUtils.getAutoShutdownTemp()))));
                                }else{
                                    // In Fahrenheit mode the stored threshold is converted to
                                    // Celsius first and then rounded, so the shutdown order always
                                    // carries a Celsius value.
                                    writeDevice(bleDevice, serviceUUID.toString(), writeUUID.toString(), getAutoShutdownOrder(Math.round(Float.parseFloat(MyTextUtils.fahrenheitToCentigrade(Float.parseFloat(preferencesUtils.getAutoShutdownTemp()))))));
                                }
                                //写入获取当前电量的指令
                                writeDevice(bleDevice, serviceUUID.toString(), writeUUID.toString(), MyTextUtils.hexToBytes("A303A6"));
                            }else if(orders.startsWith(PROTOCOL_CLOSE)){//自动关机
                                // A successful shutdown-order write re-enables the reminder dialog
                                // and notifies the UI with the device MAC.
                                setIsNeedShowShutdownDialog(true);
                                BroadcastUtil.sendBroadcastPutValue(context, "com.dalvonor.healthy.SendAutoShutdownOrderSuccessBrocast", "deviceMacTag", bleDevice.getMac(), "", "");
                            }else if(orders.startsWith(PROTOCOL_BATTERY)){
                                KissLog.i(TAG, "onWriteSuccess=====发送获取电池电量指令成功#########---"+MyTextUtils.bytesArrayToHexString(justWrite));
                            }
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            KissLog.e(TAG, "onWriteFailure=====@@@@@@@指令失败=="+MyTextUtils.bytesArrayToHexString(data)+"----exection=="+exception.getDescription());
                            // A failed unit command still sets the flag and chains the same two
                            // writes, so the device still gets its threshold and battery request;
                            // the UI also receives SetDeviceCenOrFahFailedBroadcast with the
                            // library's error text.
                            if("A204AA50".equals(orders)||"A204BB71".equals(orders)){//设置摄氏度华氏度
                                preferencesUtils.setIsReceiveAfterSetUnit(true);
                                BroadcastUtil.sendBroadcastPutValue(context, "com.dalvonor.healthy.SetDeviceCenOrFahFailedBroadcast", "exception", exception.getDescription(), "deviceMacTag", bleDevice.getMac());
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if("℃".equals(preferencesUtils.getTemperatureUnit())) {
                                    writeDevice(bleDevice, serviceUUID, writeUUID, getAutoShutdownOrder(Math.round(Float.parseFloat(preferencesUtils.getAutoShutdownTemp()))));
                                }else{
                                    writeDevice(bleDevice, serviceUUID.toString(), writeUUID.toString(), getAutoShutdownOrder(Math.round(Float.parseFloat(MyTextUtils.fahrenheitToCentigrade(Float.parseFloat(preferencesUtils.getAutoShutdownTemp()))))));
                                }
                                //写入获取当前电量的指令
                                writeDevice(bleDevice, serviceUUID.toString(), writeUUID.toString(), MyTextUtils.hexToBytes("A303A6"));
                            }else if(orders.startsWith(PROTOCOL_CLOSE)){//发送自动关机指令失败后
                                Log.e(TAG, "onWriteFailure: 发送自动关机指令失败####");
                            }
                        }
                    });
    }

    /**
     * 写入指令（静态方法，使用传入的context）
     * @param context
     * @param bleDevice
     * @param serviceUUID
     * @param writeUUID
     * @param data
     */
    public static void writeDeviceOrder(final Context context, final BleDevice bleDevice, final String serviceUUID, final String writeUUID, byte[] data){
        // Unlike writeDevice, this uses its own preferences instance from the given context, so it
        // does not depend on the static field being set. Its chained writes recurse through this
        // same method.
        final SharedPreferencesUtils preferencesUtils = new SharedPreferencesUtils(context);
        // Hex of the requested command, compared with the unit and shutdown codes in the
        // callbacks; unlike writeDevice, a successful battery write reaches no branch here.
        final String orders = MyTextUtils.bytesArrayToHexString(data);
            BleManager.getInstance().write(bleDevice, serviceUUID, writeUUID, data
                    , new BleWriteCallback() {

                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            KissLog.i(TAG, "onWriteSuccess:$$$$$$$$ 发送指令成功"+MyTextUtils.bytesArrayToHexString(justWrite)+"current = "+current+",total="+total);
                            if("A204AA50".equals(MyTextUtils.bytesArrayToHexString(justWrite))||"A204BB71".equals(MyTextUtils.bytesArrayToHexString(justWrite))){
                                //设置单位的指令发送成功
                                preferencesUtils.setIsReceiveAfterSetUnit(true);
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                //获取当前的设置
                                if("℃".equals(preferencesUtils.getTemperatureUnit())) {
                                    writeDeviceOrder(context, bleDevice, serviceUUID, writeUUID, getAutoShutdownOrder(Math.round(Float.parseFloat(preferencesUtils.getAutoShutdownTemp()))));
                                }else{
                                    writeDeviceOrder(context, bleDevice, serviceUUID, writeUUID, getAutoShutdownOrder(Math.round(Float.parseFloat(MyTextUtils.fahrenheitToCentigrade(Float.parseFloat(preferencesUtils.getAutoShutdownTemp()))))));
                                }
                                //写入获取当前电量的指令
                                writeDeviceOrder(context, bleDevice, serviceUUID, writeUUID, MyTextUtils.hexToBytes("A303A6"));
                            }else if(orders.startsWith(PROTOCOL_CLOSE)){//自动关机
                                KissLog.i(TAG, "onWriteSuccess: 发送自动关机指令成功#########---"+MyTextUtils.bytesArrayToHexString(justWrite));
                                setIsNeedShowShutdownDialog(true);
                                BroadcastUtil.sendBroadcastPutValue(context, "com.dalvonor.healthy.SendAutoShutdownOrderSuccessBrocast", "deviceMacTag", bleDevice.getMac(), "", "");
                            }

                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            KissLog.e(TAG, "onWriteFailure: @@@@@@@指令失败=="+MyTextUtils.bytesArrayToHexString(data)+"----exection=="+exception.getDescription());
                            if("A204AA50".equals(orders)||"A204BB71".equals(orders)){//设置摄氏度华氏度
                                preferencesUtils.setIsReceiveAfterSetUnit(true);
                                BroadcastUtil.sendBroadcastPutValue(context, "com.dalvonor.healthy.SetDeviceCenOrFahFailedBroadcast", "exception", exception.getDescription(), "deviceMacTag", bleDevice.getMac());
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                //获取当前的设置
                                if("℃".equals(preferencesUtils.getTemperatureUnit())) {
                                    writeDeviceOrder(context, bleDevice, serviceUUID, writeUUID, getAutoShutdownOrder(Math.round(Float.parseFloat(preferencesUtils.getAutoShutdownTemp()))));
                                }else{
                                    writeDeviceOrder(context, bleDevice, serviceUUID.toString(), writeUUID.toString(), getAutoShutdownOrder(Math.round(Float.parseFloat(MyTextUtils.fahrenheitToCentigrade(Float.parseFloat(preferencesUtils.getAutoShutdownTemp()))))));
                                }
                                //写入获取当前电量的指令
                                writeDeviceOrder(context, bleDevice, serviceUUID, writeUUID, MyTextUtils.hexToBytes("A303A6"));
                            }else if(orders.startsWith(PROTOCOL_CLOSE)){//发送自动关机指令失败后
                                KissLog.e(TAG, "onWriteFailure: 发送自动关机指令失败####");
                            }
                        }
                    });
    }

    public void readDevice(BleDevice bleDevice, String serviceUUID, String readUUID){
        try {
            BleManager.getInstance().read(bleDevice, serviceUUID, readUUID, new BleReadCallback() {

                @Override
                public void onReadSuccess(final byte[] data) {
                    // 读特征值数据回调。
                }

                @Override
                public void onReadFailure(final BleException exception) {
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * 断开连接
     */
    public static void disConnectDeviceByMac(String deviceMac){
        KissLog.e(TAG,"disConnectDeviceByMac:断开的蓝牙deviceMac=="+deviceMac);
        // Does nothing for a MAC that is not connected, so the manual-close flag is set only when
        // a disconnect is actually requested; this needs the static helper, so an instance must
        // exist first.
        if(BleManager.getInstance().isConnected(deviceMac)){
            preferencesUtils.setManualClose(deviceMac, true);
            List<BleDevice> allConnectedDevice = BleManager.getInstance().getAllConnectedDevice();
            // Disconnects every connected entry with that MAC; deviceMac must be non-null, since
            // equals is called on it.
            for(BleDevice deviceObj : allConnectedDevice){
                if(deviceMac.equals(deviceObj.getMac())){
                    BleManager.getInstance().disconnect(deviceObj);
                }
            }
        }
    }

    /**
     * 根据mac找到已连接的蓝牙实体
     * @param deviceMac
     * @return
     */
    public static BleDevice getBleDeviceByMac(String deviceMac){
        // Returns null when no connected device has that MAC; a null deviceMac throws from equals
        // once the list is non-empty.
        List<BleDevice> allConnectedDevice = BleManager.getInstance().getAllConnectedDevice();
            for(BleDevice deviceObj : allConnectedDevice){
                if(deviceMac.equals(deviceObj.getMac())){
                    return deviceObj;
                }
            }
        return null;
    }

    /**
     * 获取蓝牙返回值中的温度值（摄氏度）
     *
     * @param receiverMess
     * @return
     */
    public String getTemperatureFromDevice(String receiverMess) {
        // Input that does not start with A1 yields "0".
        String temper = "0";
        if (receiverMess.startsWith("A1")) {
            //A1+数据长度+温度正负号+A+B+C+D+CRC校验码
            String highByte = receiverMess
                    .substring(receiverMess.length() - 4, receiverMess.length() - 2);
            String lowByte = receiverMess.substring(receiverMess.length() - 6,
                    receiverMess.length() - 4);
            String temperatureHex = highByte + lowByte;
            KissLog.e(TAG, "temp:十六进制==" + temperatureHex);
            float tempFloat = MyTextUtils.hexToInt(temperatureHex,16)/10.0f;
            temper = String.valueOf(tempFloat);

            //符号位为00时是负数
            String sign = receiverMess.substring(4, 6);
            if(sign.equals("00")){
                temper = "-"+temper;
            }
        }
        return temper;
    }

    /**
     * 获取电池电量
     *
     * @return
     */
    public static String getBatteryLevel(String receiverMess) {
        if (receiverMess.startsWith("A3")) {
            // Reads the byte after the prefix and the length byte: "A30364" plus the rest gives
            // 0x64, which is 100.
            String battery = receiverMess.substring(4, 6);
            int level = MyTextUtils.hexToInt(battery,16);
            return String.valueOf(level);
        } else {
            return "0";
        }
    }

    /**
     * 生成自动关机温度指令：A404 + 温度(十六进制) + (温度+A8)(十六进制)
     *
     * @return
     */
    public static byte[] getAutoShutdownOrder(int temp) {
        // Example: for temp 37, checkValue is 37+168=205 and checkHex is "cd", while tempHex "25"
        // passes through changeStringFormat(2, ...); the order is "A404", the formatted "25", then
        // "cd".
        String order = "A404";
        //根据用户设置的关机温度，自动计算+A8
        int checkValue = temp + 168;
        // Integer.toHexString gives unpadded lowercase digits: checkValue has two digits only for
        // temp 0 through 87 (168 to 255), and a negative temp gives an eight-digit tempHex before
        // formatting.
        String checkHex =
                String.valueOf(Integer.toHexString(checkValue));
        String tempHex =
                String.valueOf(Integer.toHexString(temp));
        order =
                order + MyTextUtils.changeStringFormat(2, tempHex);
        order = order + checkHex;
        KissLog.i(TAG, "getAutoShutdownOrder: 现在设置的温度是==="+temp+"-----最终的命令==="+order);
        return MyTextUtils.hexToBytes(order);
    }

}
