/*
 * Robolectric checks that thresholds, units and compensation saved on the two settings screens
 * change what the temperature page shows, which alarms it raises and which bytes go to the
 * thermometer. setUp clears the stored settings and the device table, so every check starts from
 * the defaults. startMeasuring builds MainActivity, connects a shadow GATT device and presses
 * start. It also fills the page and gatt fields, which reading() and written() need, so it must
 * run before them. Most steps end with idle(), because broadcasts, GATT callbacks and finishing
 * are posted to the main looper. Only the server check starts a StubServer, and tearDown stops it.
 */
package com.dalvonor.healthy.settings;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.clj.fastble.BleManager;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.activity.DeviceSettingActivity;
import com.dalvonor.healthy.activity.MainActivity;
import com.dalvonor.healthy.activity.SetTemperActivity;
import com.dalvonor.healthy.blebluetooth.BluetoothUtils;
import com.dalvonor.healthy.db.BluetoothDevicesDao;
import com.dalvonor.healthy.fragment.NewTempFragment;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.MyTextUtils;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.UUID;

import server.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** DeviceSettingActivity and SetTemperActivity: what they save reaches the alarms, the readings and the device. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The same MAC names the saved device row and the shadow remote device, and every broadcast
     * carries it under deviceMacTag, so the page takes readings and reminders as its own.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * These three UUID strings are stored in the device row and also built into the shadow GATT
     * service, so they must match for discovery and writes to succeed.
     */
    private static final String SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    private static final String NOTIFY = "0000cf65-0000-1000-8000-00805f9b34fb";
    private static final String WRITE = "0000cf64-0000-1000-8000-00805f9b34fb";
    private Application app;
    private SharedPreferencesUtils prefs;
    /**
     * Assigned inside the connection interceptor in startMeasuring; it stays null in checks that
     * never connect, and written() dereferences it.
     */
    private BluetoothGatt gatt;
    /**
     * The first child fragment of NewTempFragment, set only by startMeasuring.
     */
    private Fragment page;
    private StubServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the cleared values are in place before
        // SharedPreferencesUtils is built; the assertions below rely on the defaults, for example
        // -10.0 for the low threshold and 0 for shutdown.
        app.getSharedPreferences("configure", 0).edit().clear().commit();
        prefs = new SharedPreferencesUtils(app);
        // BleManager needs the application before BluetoothUtils connects anything.
        BleManager.getInstance().init(app);
        BluetoothDevicesDao.deleteDeviceByMac(app, "");
    }

    @After
    public void tearDown() {
        // Only loggedInBothScreensSaveToServer assigns server, so the null check keeps the other
        // checks from failing here.
        if (server != null) server.stop();
    }

    @Test
    public void savedThresholdsDecideTheAlarmAndReachTheDevice() {
        startMeasuring();
        reading("38.9"); // shown 38.1 (device offset -0.8): below the default 50
        // No dialog has been shown at all yet, so the latest dialog is still null.
        assertNull(ShadowDialog.getLatestDialog());
        // Opens the shutdown reminder for this device; it is kept so that a later step can show
        // the device write closing it.
        app.sendBroadcast(new Intent("com.dalvonor.healthy.ShowRemindShutdownDialogBrocast")
                .setPackage(app.getPackageName()).putExtra("deviceMacTag", MAC));
        idle();
        Dialog remind = ShadowDialog.getLatestDialog();
        assertTrue(remind.isShowing());

        // The high alarm row starts DeviceSettingActivity, and that activity is built from the
        // very intent the page started, so it receives whatever extras the page put in.
        page.getView().findViewById(R.id.linelayout_high_temperature_alarm).performClick();
        Activity setting = Robolectric.buildActivity(DeviceSettingActivity.class,
                shadowOf(page.getActivity()).getNextStartedActivity()).setup().get();
        type(setting, R.id.et_high_temp, "37.5");
        type(setting, R.id.et_shutdown_temp, "35");
        setting.findViewById(R.id.tv_ok).performClick();
        // The order is written while OK is handled, before any idle, so the bytes can be read
        // straight away.
        assertEquals("A40423CB", written());
        // Finishing and the reminder closing happen only after the posted write callback runs.
        idle();
        assertTrue(setting.isFinishing());
        assertEquals("37.5", prefs.getHighWarnTemp());
        assertFalse(remind.isShowing()); // the order's write success ends the reminder

        reading("38.8"); // shown 38.0: above 37.5
        Dialog alarm = ShadowDialog.getLatestDialog();
        assertTrue(alarm.isShowing());
        // The message is built from the saved threshold plus the current unit, here 37.5 and ℃.
        assertEquals(app.getString(R.string.utils_warn_high_msg, "37.5℃"), text(alarm.getWindow().getDecorView(), R.id.dialog_utils_msg));
    }

    @Test
    public void aValueThatIsNotANumberIsRefused() {
        // Built with no intent, unlike the screen opened from the page.
        Activity setting = Robolectric.buildActivity(DeviceSettingActivity.class).setup().get();
        type(setting, R.id.et_low_temp, "abc");
        setting.findViewById(R.id.tv_ok).performClick();
        assertEquals(setting.getString(R.string.setting_not_a_number), ShadowToast.getTextOfLatestToast());
        assertFalse(setting.isFinishing());
        // A refused value leaves the stored low threshold at its default.
        assertEquals("-10.0", prefs.getLowWarnTemp());
        // the shutdown order holds 0..87 ℃ only
        type(setting, R.id.et_low_temp, "35");
        // 88 is one above the range the shutdown order accepts.
        type(setting, R.id.et_shutdown_temp, "88");
        setting.findViewById(R.id.tv_ok).performClick();
        assertEquals(setting.getString(R.string.setting_shutdown_out_of_range), ShadowToast.getTextOfLatestToast());
        // The valid low value 35 typed in the same attempt was not saved either, so every field is
        // checked before anything is stored.
        assertEquals("0", prefs.getAutoShutdownTemp());

        // Compensation is read and saved per device, under the last connected MAC.
        prefs.setLastConnectDeviceMac(MAC);
        Activity temper = Robolectric.buildActivity(SetTemperActivity.class).setup().get();
        type(temper, R.id.et_compensation, "x");
        temper.findViewById(R.id.tv_ok).performClick();
        assertEquals(temper.getString(R.string.setting_compensation_not_number), ShadowToast.getTextOfLatestToast());
        // The refused input leaves no compensation stored for the MAC.
        assertEquals("", prefs.getCompensationTemperature(MAC));
    }

    @Test
    public void unitChangeConvertsThresholdsReachesDeviceAndRedraws() {
        // Stored in ℃ before the switch: 38 becomes 38 × 1.8 + 32 = 100.4, 35 becomes 95.0, and
        // the default -10 becomes 14.0.
        prefs.setHighWarnTemp("38");
        prefs.setAutoShutdownTemp("35");
        startMeasuring();
        Activity temper = Robolectric.buildActivity(SetTemperActivity.class).setup().get();
        temper.findViewById(R.id.rb_fahrenheit).performClick();
        temper.findViewById(R.id.tv_ok).performClick();
        // The unit order is written to the device when OK is pressed.
        assertEquals("A204BB71", written());
        idle();
        assertEquals("℉", prefs.getTemperatureUnit());
        assertEquals("100.4", prefs.getHighWarnTemp());
        assertEquals("14.0", prefs.getLowWarnTemp());
        assertEquals("95.0", prefs.getAutoShutdownTemp());
        // No reading has arrived yet, so the page redraws its zero value with the new unit.
        assertEquals("0.0℉", text(page.getView(), R.id.tv_temperature));
        assertEquals("℉", text(page.getView(), R.id.tv_max_temperature_str2));

        // shown in ℉; the shutdown order still goes in ℃ (95 ℉ = 35 ℃)
        Activity setting = Robolectric.buildActivity(DeviceSettingActivity.class).setup().get();
        assertEquals("100.4", text(setting.getWindow().getDecorView(), R.id.et_high_temp));
        assertEquals("℉", text(setting.getWindow().getDecorView(), R.id.tv_shutdown_temp_unit));
        setting.findViewById(R.id.tv_ok).performClick();
        // The same bytes as 35 ℃ in the first check, so the ℉ value has been converted back.
        assertEquals("A40423CB", written());
    }

    @Test
    public void theCompensationIsAddedToTheNextReading() {
        startMeasuring();
        Activity temper = Robolectric.buildActivity(SetTemperActivity.class).setup().get();
        type(temper, R.id.et_compensation, "0.5");
        temper.findViewById(R.id.tv_ok).performClick();
        idle();
        reading("36.0"); // 36.0 - 0.3 + 0.5
        assertEquals("36.2℃", text(page.getView(), R.id.tv_temperature));

        temper = Robolectric.buildActivity(SetTemperActivity.class).setup().get();
        // An empty field clears the compensation, so the next 36.0 shows 36.0 - 0.3 = 35.7.
        type(temper, R.id.et_compensation, "");
        temper.findViewById(R.id.tv_ok).performClick();
        idle();
        reading("36.0");
        assertEquals("35.7℃", text(page.getView(), R.id.tv_temperature));
    }

    @Test
    public void loggedInBothScreensSaveToServer() throws Exception {
        // Port 0 lets the stub choose a free port; server.port() reports which one it took.
        server = StubServer.start(0, "13800000000", "123456");
        GeneralHttpConnector.baseURL = "http://127.0.0.1:" + server.port() + "/";
        // A user id makes both screens also send their settings to the server.
        prefs.setUserId("1");
        Activity setting = Robolectric.buildActivity(DeviceSettingActivity.class).setup().get();
        type(setting, R.id.et_high_temp, "39");
        setting.findViewById(R.id.tv_ok).performClick();
        // The server save runs off the main thread, so finishing is polled instead of asserted
        // after one idle.
        waitFinishing(setting);
        assertEquals("39", serverSetting().getString("setHighTempAlarm"));

        Activity temper = Robolectric.buildActivity(SetTemperActivity.class).setup().get();
        temper.findViewById(R.id.rb_fahrenheit).performClick();
        temper.findViewById(R.id.tv_ok).performClick();
        waitFinishing(temper);
        JSONObject saved = serverSetting();
        assertEquals("℉", saved.getString("setTempmode"));
        // The 39 ℃ saved above is sent converted as well: 39 × 1.8 + 32 = 102.2.
        assertEquals("102.2", saved.getString("setHighTempAlarm"));
    }

    /** A saved thermometer, its page in MainActivity, connected over the Bluetooth shadows, measuring. */
    private void startMeasuring() {
        // Without the BLE feature and an enabled adapter, the page refuses to connect or start.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The saved row gives MainActivity a thermometer page for this MAC.
        BluetoothDevicesDao.insertDevice(app, MAC, "T1", MAC, SERVICE, NOTIFY, WRITE, "1", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The last NewTempFragment found wins; its first child is the page the checks click.
            if (f instanceof NewTempFragment) page = f.getChildFragmentManager().getFragments().get(0);
        }
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("T1");
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), 0);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(NOTIFY),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The notify characteristic carries a descriptor that the connection code can write when
        // it turns notifications on.
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(WRITE),
                BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        // Runs when the app opens its GATT, captures it for written(), and makes the service
        // discoverable with notifications allowed.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            shadowOf(g).addDiscoverableService(service);
            shadowOf(g).allowCharacteristicNotification(notify);
        });
        new BluetoothUtils(app).connectDevice(app, MAC);
        // The shadow reports the connection only when told to; idle then delivers the callbacks.
        shadowOf(gatt).notifyConnection(MAC);
        idle();
        // Measuring starts only once the page sees the device as connected.
        page.getView().findViewById(R.id.btn_start_work).performClick();
        idle();
    }

    private void reading(String temperature) {
        Intent intent = new Intent("com.dalvonor.healthy.SendOrReceiverTempture").setPackage(app.getPackageName());
        // Stands in for a notification from the device; the page reads the temperature text and
        // the MAC extra.
        app.sendBroadcast(intent.putExtra("temperature", temperature).putExtra("deviceMacTag", MAC));
        idle();
    }

    private String written() {
        // Only the most recent write is kept by the shadow, so each call sees the last order only.
        return MyTextUtils.bytesArrayToHexString(shadowOf(gatt).getLatestWrittenBytes());
    }

    private JSONObject serverSetting() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(GeneralHttpConnector.baseURL + "settingCtrl/selSettingApp.do").openConnection();
        // setDoOutput makes the request a POST carrying the form body below.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("userId=1".getBytes("UTF-8"));
        }
        // The \A delimiter matches only at the start of input, so next() returns the whole body.
        String body = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // The result field holds JSON as a string, so it is parsed a second time.
        return new JSONObject(new JSONObject(body).getString("result"));
    }

    private static void waitFinishing(Activity activity) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds, then the assertion fails.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(activity.isFinishing());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs only tasks already due; the looper clock is not moved forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
