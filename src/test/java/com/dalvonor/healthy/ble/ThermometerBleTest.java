/*
 * Drives the thermometer Bluetooth flow end to end under Robolectric. Simulated devices, set up
 * through shadowed BluetoothDevice connection interceptors, connect, expose one service with
 * notify and write characteristics, and record every write; scan results are fed in through the
 * shadow LE scanner. Tests start BluetoothMonitorService or AutoReConnectService the way the app's
 * screens do, idle the main looper so posted work and broadcasts run, then read back app-wide
 * broadcasts, SharedPreferences and BluetoothDevicesDao rows. BleManager and the static
 * BluetoothUtils and AutoReConnectService flags outlive a single test, so setUp resets them. Tests
 * that need the network point GeneralHttpConnector at a local StubServer and poll with real
 * sleeps, because answers arrive off the main looper.
 */
package com.dalvonor.healthy.ble;

import static org.junit.Assert.*;
import static android.Manifest.permission.*;
import static android.bluetooth.BluetoothGattCharacteristic.*;
import static com.dalvonor.healthy.utils.MyTextUtils.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.*;
import android.bluetooth.le.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.*;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.*;
import androidx.viewpager.widget.ViewPager;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.Service.*;
import com.dalvonor.healthy.activity.*;
import com.dalvonor.healthy.blebluetooth.BluetoothUtils;
import com.dalvonor.healthy.db.BluetoothDevicesDao;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import java.time.Duration;
import java.util.*;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ThermometerBleTest {
    /**
     * The protocol's service and its notify and write characteristics. thermometer() builds
     * devices that offer exactly these, and the connect tests expect them echoed back in
     * ConnectSuccessBroadcast.
     */
    static final String SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    static final String NOTIFY = "0000cf65-0000-1000-8000-00805f9b34fb";
    static final String WRITE = "0000cf64-0000-1000-8000-00805f9b34fb";
    /**
     * MAC is the device connectFromSearch targets. MAC2 equals the address that advert index 2
     * gets in the search test ("C0:00:00:00:00:0" + 2).
     */
    static final String MAC = "C0:11:22:33:44:55", MAC2 = "C0:00:00:00:00:02";
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The LE feature and an enabled adapter are set before BleManager.init, so the app's
        // Bluetooth checks run against a present, switched-on adapter.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleManager.getInstance().init(app);
        // These are static flags that stay alive between tests in the same JVM. Resetting them
        // keeps a test from inheriting another test's auto-connect or scanning state.
        BluetoothUtils.setIsCanAutoReConnect(true);
        BluetoothUtils.setIsStartAutoConnecting(false);
        AutoReConnectService.isScanning = false;
    }

    private static BluetoothDevice device(String mac) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    /** A thermometer: connects, offers the protocol's service; returns the orders written to it. */
    private List<String> thermometer(String mac, String name) {
        // Filled by the write characteristic's setValue override while the app writes, so the list
        // keeps growing after thermometer() returns. Callers hold on to it and read it once the
        // connection has run.
        List<String> orders = new ArrayList<>();
        shadowOf(device(mac)).setName(name);
        // Runs when the app calls connectGatt for this device. It builds the service, lists it for
        // discovery, allows notifications, and only then reports the link as connected, so
        // discovery after the connect callback finds the service.
        shadowOf(device(mac)).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService s = new BluetoothGattService(UUID.fromString(SERVICE), 0);
            BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(UUID.fromString(NOTIFY), PROPERTY_NOTIFY, 0);
            // Gives the notify characteristic a descriptor that the app can write to when it
            // switches notifications on.
            n.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
            // The notify characteristic is added first; notificationsBecomeTemperatureAndBattery
            // reaches it as getCharacteristics().get(0).
            s.addCharacteristic(n);
            s.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(WRITE), PROPERTY_WRITE, 0) {
                @Override
                public boolean setValue(byte[] value) {
                    // Each order is recorded as hex before the real setValue runs, so order and
                    // duplicates are both kept, e.g. the repeated A303A6 in
                    // connectSendsOrdersAndSuccess.
                    orders.add(bytesArrayToHexString(value));
                    return super.setValue(value);
                }
            });
            shadowOf(gatt).addDiscoverableService(s);
            shadowOf(gatt).allowCharacteristicNotification(n);
            shadowOf(gatt).notifyConnection(mac);
        });
        return orders;
    }

    private ScanResult advert(String mac, String name, int rssi) {
        // Builds a raw scan record holding one AD structure. The two leading spaces are
        // overwritten with the length byte and the type 0x09 (complete local name). For "T0" this
        // gives {3, 0x09, 'T', '0'}: the length counts the type byte plus the name's two bytes.
        // Names must use single-byte characters so that name.length() matches getBytes().
        byte[] rec = ("  " + name).getBytes();
        rec[0] = (byte) (name.length() + 1);
        rec[1] = 0x09;
        return new ScanResult(device(mac), ScanRecord.parseFromBytes(rec), rssi, 0);
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    /**
     * Runs everything queued on the paused main looper up to the current simulated time, including
     * broadcasts and Handler posts.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * create() then startCommand(0, 1) mirrors a first start. Idling afterwards lets the callbacks
     * and broadcasts the service posts run before the test looks.
     */
    private void runService(Intent intent) {
        Robolectric.buildService(BluetoothMonitorService.class, intent).create().startCommand(0, 1);
        idle();
    }

    private void connectFromSearch() {
        // The same extras the search screen puts on its start intent, as
        // searchListsThermometersStrongestFirst checks.
        runService(new Intent(app, BluetoothMonitorService.class).putExtra("from", "search").putExtra("deviceMac", MAC));
    }

    private List<String> sent(String action, String key) {
        // Returns recorded broadcasts with the app-prefixed action, in send order, mapped to one
        // extra. An intent without that extra contributes null, which Stream.toList keeps, so a
        // size check still counts the intents.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> ("com.dalvonor.healthy." + action).equals(i.getAction()))
                .map(i -> i.getStringExtra(key)).toList();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void searchListsThermometersStrongestFirst() {
        // Permissions and an enabled GPS provider are in place before the activity starts; the
        // test expects the search click to reach the scan with no prompt in between.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, BLUETOOTH_SCAN, BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        String[] names = {"T1-far", "Phone", "xt3", "T0"};
        int[] rssi = {-80, -30, -40, -60};
        // Queued before the click, for the scan the click starts. Index i becomes the last MAC
        // digit, so "xt3" at i = 2 gets MAC2.
        for (int i = 0; i < 4; i++) scanner().addScanResult(advert("C0:00:00:00:00:0" + i, names[i], rssi[i]));
        SearchBluetoothActivity search = Robolectric.buildActivity(SearchBluetoothActivity.class).setup().get();
        search.findViewById(R.id.framlayout_btn_search).performClick();
        idle();
        ListView list = search.findViewById(R.id.listview_search_bluetooth);
        String shown = "";
        for (int i = 0; i < list.getCount(); i++) shown += ((BleDevice) list.getItemAtPosition(i)).getName() + " ";
        // Phone is left out, and the rest come in descending RSSI order: xt3 at -40, T0 at -60,
        // T1-far at -80.
        assertEquals("xt3 T0 T1-far ", shown);
        // Row 0 is xt3, so the start intent carries MAC2.
        list.performItemClick(null, 0, 0);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("search", start.getStringExtra("from"));
        assertEquals(MAC2, start.getStringExtra("deviceMac"));
        // A success broadcast for MAC2 is what finishes the search screen here.
        search.sendBroadcast(new Intent("com.dalvonor.healthy.ConnectSuccessBroadcast").putExtra("deviceMac", MAC2));
        idle();
        assertTrue(search.isFinishing());
    }

    @Test
    public void connectSendsOrdersAndSuccess() {
        List<String> orders = thermometer(MAC, "T1-Baby");
        connectFromSearch();
        // Exact order matters: four writes, with the same order appearing second and last, all
        // done by the time the service start has been idled.
        assertEquals(List.of("A204AA50", "A303A6", "A40400A8", "A303A6"), orders);
        String[] keys = {"deviceName", "deviceMac", "serviceUUID", "notifyUUID", "writeUUID"}, values = {"T1-Baby", MAC, SERVICE, NOTIFY, WRITE};
        // Each List.of with a single value also proves the success broadcast went out exactly
        // once.
        for (int i = 0; i < 5; i++) assertEquals(List.of(values[i]), sent("ConnectSuccessBroadcast", keys[i]));
        assertTrue(BleManager.getInstance().isConnected(MAC));
        assertEquals(MAC, new SharedPreferencesUtils(app).getLastConnectDeviceMac());
        var main = Robolectric.buildActivity(MainActivity.class).setup();
        android.content.res.Configuration turned = new android.content.res.Configuration(main.get().getResources().getConfiguration());
        turned.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange recreates MainActivity for landscape unless the activity handles the
        // change itself; the link must survive either way.
        main.configurationChange(turned);
        assertTrue(BleManager.getInstance().isConnected(MAC)); // turning the phone keeps the link
    }

    /** The protocol's service without its write characteristic counts as another protocol. */
    @Test
    public void serviceWithoutWriteCharacteristicIsAnotherProtocol() {
        shadowOf(device(MAC)).setName("T1");
        // Same as thermometer() without the write characteristic and the notify descriptor, and
        // with no orders list, since nothing can be written.
        shadowOf(device(MAC)).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService s = new BluetoothGattService(UUID.fromString(SERVICE), 0);
            s.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(NOTIFY), PROPERTY_NOTIFY, 0));
            shadowOf(gatt).addDiscoverableService(s);
            shadowOf(gatt).notifyConnection(MAC);
        });
        connectFromSearch();
        // A success broadcast still goes out once, with an empty service UUID, and the user sees
        // the different-protocol toast.
        assertEquals(List.of(""), sent("ConnectSuccessBroadcast", "serviceUUID"));
        assertEquals(app.getString(R.string.sorry_the_bluetooth_protocol_defferent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationsBecomeTemperatureAndBattery() {
        thermometer(MAC, "T3");
        connectFromSearch();
        // The first gatt the app opened for MAC. Characteristic 0 of its only service is the
        // notify one, because thermometer() adds it first.
        BluetoothGatt gatt = shadowOf(device(MAC)).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic ch = gatt.getServices().get(0).getCharacteristics().get(0);
        // Two temperature frames, then two battery frames, delivered through the app's own gatt
        // callback. Idling after each frame lets its broadcasts go out in order.
        for (String hex : new String[]{"A105016E01CC", "A105000A00CC", "A3034BEE", "A303FFEE"}) {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch, hexToBytes(hex));
            idle();
        }
        // The second temperature frame reads as -1.0, and only that frame raises the shutdown
        // reminder; the battery frames read as 75 and 100.
        assertEquals(List.of("36.6", "-1.0"), sent("SendOrReceiverTempture", "temperature"));
        assertEquals(List.of("-1.0"), sent("ShowRemindShutdownDialogBrocast", "temperrature"));
        assertEquals(List.of("75", "100"), sent("GetDeviceBatteryLevelBroadcast", "batteryLevel"));
    }

    /** DeviceDetailsActivity over the saved devices macs, macs[i] named "Name"+i. */
    private DeviceDetailsActivity deviceList(String... macs) {
        // Every row gets the protocol's UUIDs and the 8th argument "1", the same value
        // autoReconnectsSavedDevice uses for a device allowed to reconnect.
        for (int i = 0; i < macs.length; i++) {
            BluetoothDevicesDao.insertDevice(app, "id" + i, "Name" + i, macs[i], SERVICE, NOTIFY, WRITE, "1", "");
        }
        new SharedPreferencesUtils(app).setLastConnectDeviceMac(MAC);
        return Robolectric.buildActivity(DeviceDetailsActivity.class).setup().get();
    }

    /** Taps row i, then the menu item id (0: none); returns the menu. */
    private View tapRow(DeviceDetailsActivity list, int i, int id) {
        ((ListView) list.findViewById(R.id.listview_bluetooth_devices)).performItemClick(null, i, i);
        // The menu is the activity's private popupWindow field, read by reflection. Its content
        // view shows the tapped row's name and actions, so id 0 just opens it for reading, as
        // deleteFromList does.
        View menu = ((PopupWindow) ReflectionHelpers.getField(list, "popupWindow")).getContentView();
        if (id != 0) menu.findViewById(id).performClick();
        idle();
        return menu;
    }

    private static String row(DeviceDetailsActivity list, int i, int id) {
        ListView lv = list.findViewById(R.id.listview_bluetooth_devices);
        // Builds a fresh row view from the adapter each time, so it shows the adapter's current
        // state rather than what the ListView last laid out.
        return text(lv.getAdapter().getView(i, null, lv), id);
    }

    @Test
    public void disconnectFromList() {
        thermometer(MAC, "T1");
        Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity is left running so that it saves the connected device. Clearing started
        // services here leaves only the disconnect tap's intent for getNextStartedService.
        shadowOf(app).clearStartedServices();
        DeviceDetailsActivity list = deviceList();
        connectFromSearch(); // saved by the main page while the list is open
        assertEquals(app.getString(R.string.online), row(list, 0, R.id.tv_item_device_state));
        tapRow(list, 0, R.id.tv_connect); // now "disconnect"
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("deviceListDisConnect", stop.getStringExtra("from"));
        // The row's auto-reconnect flag is already cleared when the intent is issued, before the
        // service has run.
        assertFalse(BluetoothDevicesDao.findDeviceByDeviceMac(app, MAC).isCanAutoReconnect());
        // Only now does the service handle the intent: it sets the manual-close flag, sends the
        // disconnect broadcast with the MAC, and shows a toast with the device name T1.
        runService(stop);
        assertTrue(new SharedPreferencesUtils(app).isManualClose(MAC));
        assertEquals(MAC, sent("DisConnectDeviceBroadcast", "deviceMacTag").get(0));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("T1"));
        assertEquals(app.getString(R.string.offline), row(list, 0, R.id.tv_item_device_state));
    }

    @Test
    public void deleteFromList() {
        DeviceDetailsActivity list = deviceList(MAC, MAC2);
        // The delete waits on a confirmation dialog, whose positive button is pressed next.
        tapRow(list, 0, R.id.tv_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(BluetoothDevicesDao.findDeviceByDeviceMac(app, MAC));
        assertEquals(MAC, sent("DeleteDeviceSuccessBroadcast", "deviceMacTag").get(0));
        assertEquals(1, ((ListView) list.findViewById(R.id.listview_bluetooth_devices)).getCount());
        // After the delete, row 0 belongs to MAC2, so its menu shows Name1.
        assertEquals("Name1", text(tapRow(list, 0, 0), R.id.tv_device_name));
    }

    @Test
    public void autoReconnectsSavedDevice() throws Exception {
        // Two saved devices: MAC stored with the reconnect value "1", MAC2 with "0".
        BluetoothDevicesDao.insertDevice(app, "id0", "Name0", MAC, SERVICE, NOTIFY, WRITE, "1", "");
        BluetoothDevicesDao.insertDevice(app, "id1", "Name1", MAC2, SERVICE, NOTIFY, WRITE, "0", ""); // disconnected by the user
        thermometer(MAC, "T1");
        thermometer(MAC2, "T1");
        var open = Robolectric.buildActivity(DeviceDetailsActivity.class).setup();
        var service = Robolectric.buildService(AutoReConnectService.class).create();
        service.startCommand(0, 1);
        // While the device list is open, starting the service must not begin a scan.
        assertTrue(scanner().getScanCallbacks().isEmpty());
        open.pause().stop().destroy();
        service.startCommand(0, 2); // adds no second loop: the loop's next tick scans
        // The scan is awaited in real time, not on the main looper: up to 60 x 50 ms = 3 s for a
        // callback to register.
        for (int i = 0; i < 60 && scanner().getScanCallbacks().isEmpty(); i++) Thread.sleep(50);
        idle();
        // One advertisement: a connected thermometer stops advertising.
        for (ScanCallback cb : scanner().getScanCallbacks()) {
            // MAC2 comes first with the stronger signal, yet must be passed over because of its
            // stored "0"; MAC then connects.
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert(MAC2, "T1", -40));
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert(MAC, "T1", -50));
        }
        idle();
        // The service is torn down before the checks, and the link to MAC must outlive it.
        service.destroy();
        assertTrue(BleManager.getInstance().isConnected(MAC));
        assertEquals(List.of(MAC), sent("ConnectSuccessBroadcast", "deviceMac"));
    }

    @Test
    public void newDeviceGetsItsPage() throws Exception {
        StubServer server = StubServer.start(0, "13800000000", "123456");
        // try/finally stops the server even when an assertion fails.
        try {
            GeneralHttpConnector.baseURL = "http://127.0.0.1:" + server.port() + "/";
            new SharedPreferencesUtils(app).setUserId("1");
            thermometer(MAC, "T1-New");
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            connectFromSearch();
            // The server answers on another thread, so this polls for up to 100 x 50 ms = 5 s,
            // idling between sleeps so the answer's main-thread work runs. Key "" is used only to
            // count the intents.
            for (int i = 0; i < 100 && sent("InsertDeviceDbBroadcast", "").isEmpty(); i++) { // the server's answer
                Thread.sleep(50);
                idle();
            }
            assertEquals("1", BluetoothDevicesDao.findDeviceByDeviceMac(app, MAC).getDevId());
            assertEquals(List.of("1"), sent("InsertDeviceDbBroadcast", "pageIndex")); // of 1
            // Two success broadcasts; the second one, at index 1, carries the sortFragment extra.
            assertEquals("sortFragment", sent("ConnectSuccessBroadcast", "sortFragment").get(1));
            ViewPager pager = main.findViewById(R.id.viewpager_temp);
            // The new device gets the only pager page. Its title ends in (1/1), and its writeUUID
            // field holds the protocol's write UUID.
            assertEquals(1, pager.getAdapter().getCount());
            Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
            assertTrue(text(page.getView(), R.id.tv_title).endsWith("(1/1)"));
            assertEquals(WRITE, ReflectionHelpers.getField(page, "writeUUID"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void protocolRules() {
        BluetoothUtils u = new BluetoothUtils(app);
        // These two frames differ in one byte, and the results differ only in sign. A battery
        // frame gives "0" rather than a temperature.
        assertEquals("36.6", u.getTemperatureFromDevice("A105016E01CC"));
        assertEquals("-36.6", u.getTemperatureFromDevice("A105006E01CC"));
        assertEquals("0", u.getTemperatureFromDevice("A3034B"));
        // A frame cut short throws instead of returning a value, so callers must pass whole
        // frames.
        assertThrows(StringIndexOutOfBoundsException.class, () -> u.getTemperatureFromDevice("A105"));
        assertEquals("75", BluetoothUtils.getBatteryLevel("A3034BEE"));
        // getBatteryLevel behaves the same way: "0" for a temperature frame, and an exception for
        // a short one.
        assertEquals("0", BluetoothUtils.getBatteryLevel("A105016E01CC"));
        assertThrows(StringIndexOutOfBoundsException.class, () -> BluetoothUtils.getBatteryLevel("A303"));
        assertEquals("A40423CB", bytesArrayToHexString(BluetoothUtils.getAutoShutdownOrder(35)));
        assertEquals("A40405AD", bytesArrayToHexString(BluetoothUtils.getAutoShutdownOrder(5)));
        Locale locale = Locale.getDefault();
        // Under a locale with a decimal comma, the result must still use a point: 37 x 9 / 5 + 32
        // = 98.6.
        Locale.setDefault(Locale.GERMANY); // a decimal comma
        assertEquals("98.6", centigradeToFahrenheit(37));
        // The default is restored so later tests see the original locale.
        Locale.setDefault(locale);
        // 0 gets no zero padding, while -1 shows its full 32-bit two's-complement form as eight F
        // digits.
        assertEquals("0", intToHexString(0));
        assertEquals("FFFFFFFF", intToHexString(-1));
    }

    /** Connects to devices that never answer (no simulated device at those MACs). */
    private void failToConnect(BluetoothUtils utils, String... macs) {
        for (String mac : macs) {
            utils.connectDevice(app, mac);
            // Advances the main looper's clock 11 s past each attempt. Nothing answers at these
            // MACs, and the test relies on each attempt having failed by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        }
    }

    @Test
    public void connectFailuresReportedTwiceUntilSuccess() {
        BluetoothUtils utils = new BluetoothUtils(app);
        // Three failures in a row on MAC: failures 1 and 2 are reported, the third is not.
        failToConnect(utils, MAC, MAC, MAC);
        thermometer(MAC2, "T1"); // any success clears the count
        utils.connectDevice(app, MAC2);
        idle();
        // Two more failures after the success, on two different MACs, are both reported. The count
        // is therefore shared across devices and starts over after a success: 2 + 2 = 4 broadcasts
        // for 5 failures.
        failToConnect(utils, MAC, "C0:00:00:00:00:09");
        assertEquals(List.of(MAC, MAC, MAC, "C0:00:00:00:00:09"), sent("ConnectFailBroadcast", "deviceMacTag"));
    }
}
