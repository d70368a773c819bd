package com.dalvonor.healthy.ble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.*;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanSettings;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.clj.fastble.data.BleDevice;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.activity.DeviceDetailsActivity;
import com.dalvonor.healthy.activity.MainActivity;
import com.dalvonor.healthy.activity.SearchBluetoothActivity;
import com.dalvonor.healthy.adapter.MyFragmentPagerAdapter2;
import com.dalvonor.healthy.db.BluetoothDevicesDao;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import server.StubServer;
import java.time.Duration;

import com.clj.fastble.BleManager;
import com.dalvonor.healthy.Service.AutoReConnectService;
import com.dalvonor.healthy.Service.BluetoothMonitorService;
import com.dalvonor.healthy.blebluetooth.BluetoothUtils;
import com.dalvonor.healthy.utils.MyTextUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ThermometerBleTest {
    static final String SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    static final String NOTIFY = "0000cf65-0000-1000-8000-00805f9b34fb";
    static final String WRITE = "0000cf64-0000-1000-8000-00805f9b34fb";
    static final String MAC = "C0:11:22:33:44:55";
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleManager.getInstance().init(app);
        BleManager.getInstance().setReConnectCount(0, 0);
        BluetoothUtils.setIsCanAutoReConnect(true);
        BluetoothUtils.setIsStartAutoConnecting(false);
        AutoReConnectService.isScanning = false;
    }

    /** A thermometer at mac with the protocol's service; every connect succeeds. Returns the orders written to it. */
    private List<String> thermometer(String mac, String name) {
        List<String> orders = new ArrayList<>();
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(d).setName(name);
        shadowOf(d).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService s = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(UUID.fromString(NOTIFY), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            n.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
            s.addCharacteristic(n);
            s.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(WRITE), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
                @Override
                public boolean setValue(byte[] value) {
                    orders.add(MyTextUtils.bytesArrayToHexString(value));
                    return super.setValue(value);
                }
            });
            shadowOf(gatt).addDiscoverableService(s);
            shadowOf(gatt).allowCharacteristicNotification(n);
            shadowOf(gatt).notifyConnection(mac);
        });
        return orders;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runService(Intent intent) {
        Robolectric.buildService(BluetoothMonitorService.class, intent).create().startCommand(0, 1);
        idle();
    }

    private Intent monitor(String from, String mac) {
        return new Intent(app, BluetoothMonitorService.class).putExtra("from", from).putExtra("deviceMac", mac);
    }

    private List<Intent> sent(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (("com.dalvonor.healthy." + action).equals(i.getAction())) list.add(i);
        }
        return list;
    }

    @Test
    public void connectSendsOrdersAndSuccess() {
        List<String> orders = thermometer(MAC, "T1-Baby");
        runService(monitor("search", MAC));
        assertEquals(List.of("A204AA50", "A303A6", "A40400A8", "A303A6"), orders);
        Intent ok = sent("ConnectSuccessBroadcast").get(0);
        assertEquals("T1-Baby", ok.getStringExtra("deviceName"));
        assertEquals(MAC, ok.getStringExtra("deviceMac"));
        assertEquals(SERVICE, ok.getStringExtra("serviceUUID"));
        assertEquals(NOTIFY, ok.getStringExtra("notifyUUID"));
        assertEquals(WRITE, ok.getStringExtra("writeUUID"));
        assertTrue(BleManager.getInstance().isConnected(MAC));
    }

    @Test
    public void notificationsBecomeTemperatureAndBattery() {
        thermometer(MAC, "T3");
        runService(monitor("search", MAC));
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic ch = gatt.getService(UUID.fromString(SERVICE)).getCharacteristic(UUID.fromString(NOTIFY));
        for (String hex : new String[]{"A105016E01CC", "A105000A00CC", "A3034BEE", "A303FFEE"}) {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch, MyTextUtils.hexToBytes(hex));
            idle();
        }
        List<Intent> temps = sent("SendOrReceiverTempture");
        assertEquals("36.6", temps.get(0).getStringExtra("temperature"));
        assertEquals("-1.0", temps.get(1).getStringExtra("temperature"));
        assertEquals(MAC, temps.get(1).getStringExtra("deviceMacTag"));
        List<Intent> remind = sent("ShowRemindShutdownDialogBrocast");
        assertEquals(1, remind.size());
        assertEquals("-1.0", remind.get(0).getStringExtra("temperrature"));
        List<Intent> battery = sent("GetDeviceBatteryLevelBroadcast");
        assertEquals("75", battery.get(0).getStringExtra("batteryLevel"));
        assertEquals("100", battery.get(1).getStringExtra("batteryLevel"));
    }

    /** An advertisement of name at rssi. */
    private ScanResult advert(String mac, String name, int rssi) {
        byte[] n = name.getBytes();
        byte[] rec = new byte[n.length + 2];
        rec[0] = (byte) (n.length + 1);
        rec[1] = 0x09;
        System.arraycopy(n, 0, rec, 2, n.length);
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), ScanRecord.parseFromBytes(rec), rssi, 0);
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    @Test
    public void searchListsThermometersStrongestFirst() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        scanner().addScanResult(advert("C0:00:00:00:00:01", "T1-far", -80));
        scanner().addScanResult(advert("C0:00:00:00:00:02", "Phone", -30));
        scanner().addScanResult(advert("C0:00:00:00:00:03", "xt3", -40));
        scanner().addScanResult(advert("C0:00:00:00:00:04", "T0", -60));
        SearchBluetoothActivity search = Robolectric.buildActivity(SearchBluetoothActivity.class).setup().get();
        search.findViewById(R.id.framlayout_btn_search).performClick();
        idle();
        ListView list = search.findViewById(R.id.listview_search_bluetooth);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((BleDevice) list.getAdapter().getItem(i)).getName());
        assertEquals(List.of("xt3", "T0", "T1-far"), names);
        list.performItemClick(null, 0, 0);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("search", start.getStringExtra("from"));
        assertEquals("C0:00:00:00:00:03", start.getStringExtra("deviceMac"));
        search.sendBroadcast(new Intent("com.dalvonor.healthy.ConnectSuccessBroadcast").putExtra("deviceMac", "C0:00:00:00:00:03"));
        idle();
        assertTrue(search.isFinishing());
    }

    /** DeviceDetailsActivity over the saved devices macs, macs[i] named "Name"+i. */
    private DeviceDetailsActivity deviceList(String... macs) {
        for (int i = 0; i < macs.length; i++) {
            BluetoothDevicesDao.insertDevice(app, "id" + i, "Name" + i, macs[i], SERVICE, NOTIFY, WRITE, "1", "");
        }
        new SharedPreferencesUtils(app).setLastConnectDeviceMac(MAC);
        return Robolectric.buildActivity(DeviceDetailsActivity.class).setup().get();
    }

    /** Taps row i of the list, then item id of the menu that opens; returns the menu. */
    private View tapRow(DeviceDetailsActivity list, int i, int id) {
        ListView lv = list.findViewById(R.id.listview_bluetooth_devices);
        lv.performItemClick(null, i, i);
        View menu = ((PopupWindow) ReflectionHelpers.getField(list, "popupWindow")).getContentView();
        if (id != 0) menu.findViewById(id).performClick();
        idle();
        return menu;
    }

    private String rowText(DeviceDetailsActivity list, int i, int id) {
        ListView lv = list.findViewById(R.id.listview_bluetooth_devices);
        return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString();
    }

    @Test
    public void disconnectFromList() {
        thermometer(MAC, "T1");
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(app).clearStartedServices();
        DeviceDetailsActivity list = deviceList();
        runService(monitor("search", MAC));
        assertEquals(app.getString(R.string.online), rowText(list, 0, R.id.tv_item_device_state));
        View menu = tapRow(list, 0, 0);
        assertEquals(app.getString(R.string.disconnect), ((TextView) menu.findViewById(R.id.tv_connect)).getText().toString());
        menu.findViewById(R.id.tv_connect).performClick();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("deviceListDisConnect", stop.getStringExtra("from"));
        assertFalse(BluetoothDevicesDao.findDeviceByDeviceMac(app, MAC).isCanAutoReconnect());
        runService(stop);
        assertFalse(BleManager.getInstance().isConnected(MAC));
        assertTrue(new SharedPreferencesUtils(app).isManualClose(MAC));
        assertEquals(MAC, sent("DisConnectDeviceBroadcast").get(0).getStringExtra("deviceMacTag"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("T1"));
        assertEquals(app.getString(R.string.offline), rowText(list, 0, R.id.tv_item_device_state));
    }

    @Test
    public void deleteFromList() {
        DeviceDetailsActivity list = deviceList("C0:00:00:00:00:01", "C0:00:00:00:00:02");
        tapRow(list, 0, R.id.tv_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(BluetoothDevicesDao.findDeviceByDeviceMac(app, "C0:00:00:00:00:01"));
        assertEquals("C0:00:00:00:00:01", sent("DeleteDeviceSuccessBroadcast").get(0).getStringExtra("deviceMacTag"));
        ListView lv = list.findViewById(R.id.listview_bluetooth_devices);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Name1", rowText(list, 0, R.id.tv_item_device_name));
        View menu = tapRow(list, 0, 0);
        assertEquals("Name1", ((TextView) menu.findViewById(R.id.tv_device_name)).getText().toString());
    }

    @Test
    public void autoReconnectsSavedDevice() {
        BluetoothDevicesDao.insertDevice(app, "id0", "Name0", MAC, SERVICE, NOTIFY, WRITE, "1", "");
        thermometer(MAC, "T1");
        ActivityController<DeviceDetailsActivity> open = Robolectric.buildActivity(DeviceDetailsActivity.class).setup();
        ServiceController<AutoReConnectService> service = Robolectric.buildService(AutoReConnectService.class).create();
        try {
            service.startCommand(0, 1);
            assertTrue(scanner().getScanCallbacks().isEmpty());
            open.pause().stop().destroy();
            service.startCommand(0, 2);
            // One advertisement: a connected thermometer stops advertising.
            for (ScanCallback cb : scanner().getScanCallbacks()) cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert(MAC, "T1", -50));
            idle();
            assertTrue(BleManager.getInstance().isConnected(MAC));
            assertEquals(MAC, sent("ConnectSuccessBroadcast").get(0).getStringExtra("deviceMac"));
        } finally {
            service.destroy();
        }
    }

    @Test
    public void newDeviceGetsItsPage() throws Exception {
        StubServer server = StubServer.start(0, "13800000000", "123456");
        try {
            GeneralHttpConnector.baseURL = "http://127.0.0.1:" + server.port() + "/";
            new SharedPreferencesUtils(app).setUserId("1");
            thermometer(MAC, "T1-New");
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            runService(monitor("search", MAC));
            for (int i = 0; i < 100 && sent("InsertDeviceDbBroadcast").isEmpty(); i++) {
                Thread.sleep(50);
                idle();
            }
            assertEquals("1", BluetoothDevicesDao.findDeviceByDeviceMac(app, MAC).getDevId());
            Intent inserted = sent("InsertDeviceDbBroadcast").get(0);
            assertEquals("1", inserted.getStringExtra("pageSize"));
            assertEquals("1", inserted.getStringExtra("pageIndex"));
            List<Intent> ok = sent("ConnectSuccessBroadcast");
            assertEquals("sortFragment", ok.get(1).getStringExtra("sortFragment"));
            ViewPager pager = main.findViewById(R.id.viewpager_temp);
            Fragment page = ((MyFragmentPagerAdapter2) pager.getAdapter()).getItem(pager.getCurrentItem());
            assertEquals(1, pager.getAdapter().getCount());
            assertEquals(MAC, page.getArguments().getString("deviceMacTag"));
            assertTrue(((TextView) page.getView().findViewById(R.id.tv_title)).getText().toString().endsWith("(1/1)"));
            assertEquals(WRITE, ReflectionHelpers.getField(page, "writeUUID"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void protocolRules() {
        BluetoothUtils utils = new BluetoothUtils(app);
        assertEquals("36.6", utils.getTemperatureFromDevice("A105016E01CC"));
        assertEquals("-36.6", utils.getTemperatureFromDevice("A105006E01CC"));
        assertEquals("0", utils.getTemperatureFromDevice("A3034B"));
        assertThrows(StringIndexOutOfBoundsException.class, () -> utils.getTemperatureFromDevice("A105"));
        assertEquals("75", BluetoothUtils.getBatteryLevel("A3034BEE"));
        assertEquals("255", BluetoothUtils.getBatteryLevel("A303FF"));
        assertEquals("0", BluetoothUtils.getBatteryLevel("A105016E01CC"));
        assertThrows(StringIndexOutOfBoundsException.class, () -> BluetoothUtils.getBatteryLevel("A303"));
        assertEquals("A40423CB", MyTextUtils.bytesArrayToHexString(BluetoothUtils.getAutoShutdownOrder(35)));
        assertEquals("A40405AD", MyTextUtils.bytesArrayToHexString(BluetoothUtils.getAutoShutdownOrder(5)));
    }

    /** A device at mac that never answers a connect. */
    private void silent(String mac) {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).setGattConnectionInterceptor(g -> { });
    }

    private void connectTimingOut(BluetoothUtils utils, String... macs) {
        for (String mac : macs) {
            utils.connectDevice(app, mac);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        }
    }

    @Test
    public void connectFailuresReportedTwiceUntilSuccess() {
        BluetoothUtils utils = new BluetoothUtils(app);
        connectTimingOut(utils, MAC, MAC, MAC);
        assertEquals(2, sent("ConnectFailBroadcast").size());
        thermometer(MAC, "T1");
        utils.connectDevice(app, MAC);
        idle();
        BleManager.getInstance().disconnectAllDevice();
        silent(MAC);
        connectTimingOut(utils, MAC, "C0:00:00:00:00:09");
        List<Intent> failed = sent("ConnectFailBroadcast");
        assertEquals(4, failed.size());
        assertEquals("C0:00:00:00:00:09", failed.get(3).getStringExtra("deviceMacTag"));
    }
}
