/*
 * Robolectric checks of the temperature page inside MainActivity: connecting, measuring,
 * compensation, alarms, session end, dropped links, family binding and several devices. Each
 * instance starts its own StubServer and saves a device row with id 7 and the default MAC, so
 * openPage finds at least one page. connect() builds a fresh shadow GATT service and reports a
 * successful link, reading() and send() play the app broadcasts the page listens for, and stored()
 * reads back what the page saved. Background work such as HTTP and timers runs on real threads, so
 * waitFor and Thread.sleep are mixed with looper idling, while later() moves the looper clock on.
 */
package com.dalvonor.healthy.temperature;

import android.app.*;
import android.bluetooth.*;
import android.content.Intent;
import android.os.*;
import android.view.View;
import android.widget.*;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.clj.fastble.BleManager;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.Service.*;
import com.dalvonor.healthy.activity.MainActivity;
import com.dalvonor.healthy.blebluetooth.BluetoothUtils;
import com.dalvonor.healthy.db.*;
import com.dalvonor.healthy.entity.Temperature;
import com.dalvonor.healthy.fragment.*;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.*;
import com.lwz.chart.hellocharts.view.LineChartView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import okhttp3.*;
import server.StubServer;

import static android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Instrumenting the utils package lets later() move CompensateUtil's minutes forward.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, instrumentedPackages = "com.dalvonor.healthy.utils") // CompensateUtil: looper clock
public class TemperaturePageTest {
    /**
     * A is the prefix that send() puts before every broadcast action.
     */
    static final String MAC = "AA:BB:CC:DD:EE:01", MAC2 = "AA:BB:CC:DD:EE:02", A = "com.dalvonor.healthy.";
    static final UUID SVC = uuid("6e400001"), NTF = uuid("0000cf65"), WR = uuid("0000cf64");
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferencesUtils prefs = new SharedPreferencesUtils(app);
    /**
     * A field initialiser, so JUnit starts one server for each check; tearDown stops it.
     */
    StubServer server = StubServer.start(0, "13800000000", "123456");
    BluetoothDevice dev;
    /**
     * openPage fills pages in the order of the child fragments, and page is the one that click,
     * text and shows act on.
     */
    List<TemperatureFragment> pages = new ArrayList<>();
    TemperatureFragment page;

    @Before
    public void setUp() {
        // Device id 7 is the one stored() queries.
        BluetoothDevicesDao.insertDevice(app, "7", "Thermo", MAC, "" + SVC, "" + NTF, "" + WR, "1", "");
        prefs.setLastConnectDeviceMac(MAC);
        shadowOf(app.getPackageManager()).setSystemFeature(FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleManager.getInstance().init(app);
        GeneralHttpConnector.baseURL = "http://127.0.0.1:" + server.port() + "/";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void measurementShowsStoresAndChartsCompensatedReadings() throws Exception {
        logInWith("Mia");
        openPage();
        // Opening the page binds the first member fetched from the server to the device; that
        // arrives asynchronously.
        waitFor(() -> "1".equals(bound()));
        connect();
        shows(R.id.tv_bluetootn_state, R.string.online);
        // Set after the page opens and before start, so the session picks it up.
        prefs.setCompensationTemperature(MAC, "0.2");
        click(R.id.btn_start_work);
        shows(R.id.btn_start_work, R.string.over_read_temp);
        waitFor(() -> service(UploadTemperatureService.class) != null);
        Intent upload = service(UploadTemperatureService.class);
        // The upload service gets the session id and the bound member's id.
        assertEquals(asList("1", "1"), asList(upload.getStringExtra("tempId"), upload.getStringExtra("famId")));
        // The start order reaches the device through the first GATT the shadow device opened.
        waitFor(() -> Arrays.equals(MyTextUtils.hexToBytes("A103A4"), shadowOf(shadowOf(dev).getBluetoothGatts().get(0)).getLatestWrittenBytes()));
        // CompensateUtil (+1.4 in the first minute of a session starting at 32.0), band offset, +0.2
        for (String r : new String[]{"32.0", "35.7", "36.5", "35.0", "35.0", "35.0"}) reading(MAC, r);
        // The display holds the last value and the maximum 37.3, and both the stored list and the
        // chart keep all six values in order.
        assertEquals("36.3℃", text(R.id.tv_temperature));
        assertEquals("37.3", text(R.id.tv_max_temperature));
        assertEquals(asList("33.3", "36.8", "37.3", "36.3", "36.3", "36.3"), stored("1"));
        LineChartView chart = page.getView().findViewById(R.id.chart);
        assertEquals(asList(33.3f, 36.8f, 37.3f, 36.3f, 36.3f, 36.3f), chart.getLineChartData().getLines().get(0).getValues().stream().map(p -> p.getY()).toList());
        // The validity record for session 1 holds 36.3.
        assertEquals("36.3", ValidityTemperatureDao.queryValidityTemperatureByTempId(app, "1").get(0).getTemp());
        click(R.id.btn_start_work);
        shows(R.id.btn_start_work, R.string.begin_read_temp);
        // Ending the session starts the service that records its end time.
        assertEquals("1", service(UpdateTempEndTimeService.class).getStringExtra("tempId"));
        reading(MAC, "36.0");
        // After the end a new reading is ignored and the display keeps 36.3.
        assertEquals("36.3℃", text(R.id.tv_temperature));
    }

    @Test
    public void highAndLowAlarmsOnTwoPages() throws Exception {
        // A second saved device makes openPage build a second page.
        BluetoothDevicesDao.insertDevice(app, "8", "Thermo2", MAC2, "" + SVC, "" + NTF, "" + WR, "1", "");
        openPage();
        prefs.setHighWarnTemp("37.5");
        prefs.setLowWarnTemp("35.0");
        for (int i = 0; i < 2; i++) {
            page = pages.get(i);
            String mac = i == 0 ? MAC : MAC2;
            // Marks each page's device as connected without a GATT, which is enough to start
            // measuring.
            send("ConnectSuccessBroadcast", "deviceMac", mac, mac);
            click(R.id.btn_start_work);
            reading(mac, i == 0 ? "38.5" : "34.0"); // 37.7 high, 33.7 low
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(d.isShowing());
            assertTrue(((TextView) d.findViewById(R.id.dialog_utils_msg)).getText().toString().contains(i == 0 ? "37.5" : "35.0"));
            // Both alarms vibrate with the same pattern.
            assertArrayEquals(new long[]{10, 500, 500, 500, 500, 500}, shadowOf(app.getSystemService(Vibrator.class)).getPattern());
            // The OK button closes the dialog and starts the quiet period checked below.
            d.findViewById(R.id.dialog_utils_ok).performClick();
            idle();
            assertFalse(d.isShowing());
            reading(mac, i == 0 ? "34.0" : "38.5"); // 15 minutes of quiet: no dialog
            assertSame(d, ShadowDialog.getLatestDialog());
            // Ends this page's session before the next one starts.
            click(R.id.btn_start_work);
        }
        prefs.setTemperatureUnit("℉"); // both pages follow, the one not shown too
        send("SetDeviceFahrenheitSuccessBroadcast", "", "", "");
        for (TemperatureFragment p : pages) {
            page = p;
            // No reading was taken after the switch, so each page shows zero in ℉.
            assertEquals("0.0℉", text(R.id.tv_temperature));
        }
    }

    @Test
    public void dropThatRecoversKeepsTheSessionWithSimulatedReadingsBetween() throws Exception {
        openPage();
        connect();
        click(R.id.btn_start_work);
        reading(MAC, "36.6"); // 36.3
        reading(MAC, "37.1"); // 36.6: rising, step (36.6 - 36.3) / 10
        // The shadow reports the link dropping.
        gattState(8, BluetoothProfile.STATE_DISCONNECTED);
        // While disconnected, the page keeps storing simulated readings.
        waitFor(() -> stored("").size() > 3);
        connect(); // within the 2 s grace; simulated readings meanwhile: 36.33 - 0.2, 36.16 - 0.2
        // The first two entries are the real readings, the next two are simulated.
        assertEquals(asList("36.3", "36.6", "36.1", "36.0"), stored("").subList(0, 4));
        Thread.sleep(100);
        // Taken after reconnecting; neither looper time nor real time adds entries from now on.
        int n = stored("").size();
        later(3000);
        Thread.sleep(1100);
        assertEquals(n, stored("").size());
        // The session survives the drop.
        shows(R.id.btn_start_work, R.string.over_read_temp);
        reading(MAC, "36.0");
        // Shows 36.0 - 0.3, with no compensation set.
        assertEquals("35.7℃", text(R.id.tv_temperature));
        click(R.id.btn_start_work);
    }

    @Test
    public void dropEndsTheSessionAfterTheGraceOrAtOnceWhenManual() throws Exception {
        Locale.setDefault(Locale.GERMANY); // decimal comma (Robolectric resets it)
        openPage();
        connect();
        click(R.id.btn_start_work);
        reading(MAC, "37.1"); // 36.6
        reading(MAC, "36.0"); // 35.7: falling, step 0.09
        gattState(8, BluetoothProfile.STATE_DISCONNECTED);
        // Simulated readings come from a real timer, so real time must pass.
        Thread.sleep(1200);
        int n = stored("").size();
        idle(); // simulated readings are stored on the main thread
        assertTrue(stored("").size() > n);
        assertEquals(asList("35.4", "35.1"), stored("").subList(2, 4)); // 35.7 - 0.09 - 0.2, again
        // 2.1 s of looper time is past the 2 s grace, so the session ends.
        later(2100);
        shows(R.id.tv_bluetootn_state, R.string.offline);
        shows(R.id.btn_start_work, R.string.begin_read_temp);
        // The end notice shows just as it does when a session is ended by hand.
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.linelayout_notice).getVisibility());
        Thread.sleep(100);
        n = stored("").size();
        Thread.sleep(1100);
        reading(MAC, "36.0");
        // A reading after the end is not stored, and no simulated readings continue.
        assertEquals(n, stored("").size());
        connect();
        click(R.id.btn_start_work);
        reading(MAC, "36.6");
        // A manual disconnect ends the session at once, with no grace and no simulated readings.
        BluetoothUtils.disConnectDeviceByMac(MAC);
        idle();
        shows(R.id.tv_bluetootn_state, R.string.offline);
        shows(R.id.btn_start_work, R.string.begin_read_temp);
        Thread.sleep(300);
        // Only the one real reading was stored.
        assertEquals(1, stored("").size());
        for (String u : new String[]{"℉", "℃"}) { // the maximum converted there and back
            prefs.setTemperatureUnit(u);
            send(u.equals("℉") ? "SetDeviceFahrenheitSuccessBroadcast" : "SetDeviceCentigradeSuccessBroadcast", "", "", "");
        }
        // 36.3 ℃ survives the conversion to ℉ and back unchanged.
        assertEquals("36.3", text(R.id.tv_max_temperature));
    }

    @Test
    public void aPageDestroyedMidMeasurementStopsAskingTheDeviceAndClosesItsAlarm() throws Exception {
        openPage();
        connect();
        click(R.id.btn_start_work);
        prefs.setHighWarnTemp("37.5");
        reading(MAC, "38.5"); // 37.7: high alarm
        Dialog d = ShadowDialog.getLatestDialog();
        // commitNow removes the page synchronously, so the dialog is already closed by the next
        // line.
        page.getParentFragmentManager().beginTransaction().remove(page).commitNow();
        assertFalse(d.isShowing());
        idle();
        BluetoothGatt g = shadowOf(dev).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic wr = g.getService(SVC).getCharacteristic(WR);
        wr.setValue(new byte[]{1});
        // A write done by hand; if the page were still sending orders, a later write would replace
        // these bytes within the 1.2 s wait.
        g.writeCharacteristic(wr);
        Thread.sleep(1200);
        idle();
        assertArrayEquals(new byte[]{1}, shadowOf(g).getLatestWrittenBytes());
    }

    @Test
    public void aPageUpdatedToAnotherDeviceStoresUnderItAndKeepsItsMeasurement() throws Exception {
        openPage();
        BluetoothDevicesDao.insertDevice(app, "8", "Thermo2", MAC2, "" + SVC, "" + NTF, "" + WR, "1", "");
        connect();
        click(R.id.btn_start_work);
        // Switches the page to the second device while it is measuring.
        page.update(MAC2, "Thermo2");
        shows(R.id.btn_start_work, R.string.over_read_temp);
        reading(MAC2, "36.6");
        // The reading is saved under device id 8, the second device's row.
        assertEquals("36.3", TemperatureDao.getAllTemperatureDatas(app, "", "8").get(0).getTemp());
    }

    @Test
    public void memberGoneFromTheServerGoesFromThePicker() throws Exception {
        logInWith("Mia");
        openPage();
        // The member added at login reaches the local table asynchronously.
        waitFor(() -> FamilyDao.queryFamily(app, "").size() == 1);
        RequestBody b = new FormBody.Builder().add("famId", "1").build();
        // Deletes the member on the server only; the local row stays until the picker refreshes.
        new OkHttpClient().newCall(new Request.Builder().url(GeneralHttpConnector.baseURL + "familyCtrl/delFamilyApp.do").post(b).build()).execute().close();
        // Opening the picker fetches the members again and removes any local member the server no
        // longer has.
        click(R.id.iv_head_portrait);
        waitFor(() -> FamilyDao.queryFamily(app, "").isEmpty());
    }

    @Test
    public void pickingAFamilyMemberBindsItToTheDevice() throws Exception {
        logInWith("Mia", "Leo");
        openPage();
        waitFor(() -> "1".equals(bound()));
        click(R.id.iv_head_portrait);
        waitFor(() -> shadowOf(app).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        GridView grid = popup.getContentView().findViewById(R.id.gridview_add_member);
        // Picks the second member by position, using a view taken from the grid's own adapter.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        // The binding is saved after the pick, so it is awaited rather than read at once.
        popup.dismiss();
        waitFor(() -> "2".equals(FamilyDao.findIsCheckFamily(app).getFamId()));
        assertEquals("2", bound());
        ImageView avatar = page.getView().findViewById(R.id.iv_head_portrait);
        waitFor(() -> avatar.getDrawable() != null); // no icon: the default picture
        connect();
        click(R.id.btn_start_work);
        waitFor(() -> service(UploadTemperatureService.class) != null);
        // The upload service now carries the picked member's id.
        assertEquals("2", service(UploadTemperatureService.class).getStringExtra("famId"));
        reading(MAC, "36.6");
        // The reading is stored under famId 2 only.
        assertEquals(asList("36.3"), stored("2"));
    }

    @Test
    public void aNewDeviceKeepsThePageAndMeasurementOfTheFirst() throws Exception {
        openPage();
        connect();
        click(R.id.btn_start_work);
        ViewPager pager = page.getParentFragment().getView().findViewById(R.id.viewpager_temp);
        connect(MAC2); // not saved yet: it gets its own page
        assertEquals(2, pager.getAdapter().getCount());
        // The first page is kept as the same instance and not rebuilt.
        assertSame(page, ((FragmentPagerAdapter) pager.getAdapter()).getItem(0));
        reading(MAC, "36.6");
        // The first device's readings still reach its page, whose session keeps running.
        assertEquals("36.3℃", text(R.id.tv_temperature));
        shows(R.id.btn_start_work, R.string.over_read_temp);
    }

    @Test
    public void theEndOfAMeasurementShowsTheNoticeAndVibrates() throws Exception {
        openPage();
        connect();
        click(R.id.btn_start_work);
        click(R.id.btn_start_work);
        View notice = page.getView().findViewById(R.id.linelayout_notice);
        assertEquals(View.VISIBLE, notice.getVisibility());
        // The notice text names the device's MAC.
        assertEquals(app.getString(R.string.measurement_ended, MAC), text(R.id.tv_mess_info));
        // The end of a session gives a single 500 ms vibration.
        assertEquals(500, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        click(R.id.tv_close_mess);
        assertEquals(View.GONE, notice.getVisibility());
    }

    @Test
    public void startChecksRefuseInTheirOrder() throws Exception {
        // Each step below fixes one condition, so the next check in order is the one that refuses.
        openPage();
        prefs.setLastConnectDeviceMac("");
        click(R.id.btn_start_work);
        toasted(R.string.not_ble_device);
        prefs.setLastConnectDeviceMac(MAC);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.setSystemFeature(FEATURE_BLUETOOTH_LE, false);
        click(R.id.btn_start_work);
        toasted(R.string.sorry_your_phone_not_support_ble_bluetooth);
        pm.setSystemFeature(FEATURE_BLUETOOTH_LE, true);
        ShadowBluetoothAdapter bt = shadowOf(BluetoothAdapter.getDefaultAdapter());
        bt.setEnabled(false);
        // Bluetooth turned off shows a dialog instead of a toast.
        click(R.id.btn_start_work); // showCanNotUseBluetoothDialog
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        bt.setEnabled(true);
        prefs.setUserId("1");
        click(R.id.btn_start_work);
        // A logged-in user is asked to pick a member first, through a dialog holding tv_add_self.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.tv_add_self));
        prefs.setUserId("");
        click(R.id.btn_start_work);
        toasted(R.string.please_connect_device_first);
        // The button never changed, so no session was started.
        shows(R.id.btn_start_work, R.string.begin_read_temp);
    }

    @Test
    public void compensateUtilRules() {
        // setFirstTime(-1) starts a session and -2 stops it; later() moves the looper clock that
        // CompensateUtil reads.
        CompensateUtil c = new CompensateUtil();
        assertEquals(36.0, c.getTemperature(36.0), 0); // no session: as read
        c.setFirstTime(-1);
        assertEquals(33.4, c.getTemperature(32.5), 1e-9); // 32.5 starts 17 steps: +0.9 in minute 1
        later(61000);
        assertEquals(36.8, c.getTemperature(36.0), 1e-9); // minute 2: +0.8
        c.setFirstTime(-1);
        assertEquals(33.4, c.getTemperature(33.3), 1e-9); // 3 steps: +0.1, +0.0, ended
        later(61000);
        assertEquals(33.3, c.getTemperature(33.3), 1e-9);
        later(60000);
        assertEquals(33.3, c.getTemperature(33.3), 0);
        // Once a session has ended, readings come back as read.
        assertEquals(32.0, c.getTemperature(32.0), 0);
        c.setFirstTime(-2); // stopped
        assertEquals(32.5, c.getTemperature(32.5), 0);
        c.setFirstTime(-1);
        c.getTemperature(33.3); // 3 steps, and the next reading only 3 minutes later: ended
        later(181000);
        assertEquals(33.3, c.getTemperature(33.3), 0);
    }

    private void later(int ms) {
        // Runs every task that falls due within the given time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<String> stored(String famId) {
        // Readings of device 7 for one family id, in the order the DAO returns them.
        return TemperatureDao.getAllTemperatureDatas(app, famId, "7").stream().map(Temperature::getTemp).toList();
    }

    /**
     * Logs in user 1 and adds each member through the stub server, so the page can fetch them.
     */
    private void logInWith(String... members) throws Exception {
        prefs.setUserId("1");
        prefs.setUserName("U");
        for (String m : members) {
            RequestBody b = new FormBody.Builder().add("userId", "1").add("famName", m).add("famSex", "0").add("famBirthday", "2020-01-01").build();
            new OkHttpClient().newCall(new Request.Builder().url(GeneralHttpConnector.baseURL + "familyCtrl/addFamilyApp.do").post(b).build()).execute().close();
        }
    }

    private void connect() {
        connect(MAC);
    }

    /**
     * Each call replaces dev, so gattState always acts on the device connected last.
     */
    private void connect(String mac) {
        BluetoothGattService svc = new BluetoothGattService(SVC, 0);
        BluetoothGattCharacteristic ntf = new BluetoothGattCharacteristic(NTF, 16, 0); // notify
        // The notification descriptor lets the connection code turn notifications on.
        ntf.addDescriptor(new BluetoothGattDescriptor(uuid("00002902"), 0));
        svc.addCharacteristic(ntf);
        svc.addCharacteristic(new BluetoothGattCharacteristic(WR, 8, 0)); // write
        dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(dev).setName("Thermo");
        shadowOf(dev).setGattConnectionInterceptor(g -> {
            shadowOf(g).addDiscoverableService(svc);
            shadowOf(g).allowCharacteristicNotification(ntf);
        });
        // Opens the GATT through the interceptor; the shadow then reports success and a live link.
        new BluetoothUtils(app).connectDevice(app, mac);
        idle();
        gattState(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    private void gattState(int status, int state) {
        // The status and state are handed to the app's GATT callback as the device would send
        // them.
        shadowOf(dev).simulateGattConnectionChange(status, state);
        idle();
    }

    private void openPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof NewTempFragment) for (Fragment p : f.getChildFragmentManager().getFragments()) pages.add((TemperatureFragment) p);
        page = pages.get(0);
    }

    private void reading(String mac, String t) {
        send("SendOrReceiverTempture", "temperature", t, mac);
    }

    private void send(String action, String key, String value, String mac) {
        // Every broadcast carries the MAC; actions with no value are sent with an empty key and
        // value.
        Intent i = new Intent(A + action).setPackage(app.getPackageName()).putExtra("deviceMacTag", mac);
        app.sendBroadcast(i.putExtra(key, value));
        idle();
    }

    private Intent service(Class<?> c) {
        // Returns the first started intent for that service class, or null when none has started.
        for (Intent i : shadowOf(app).getAllStartedServices()) if (i.getComponent().getClassName().equals(c.getName())) return i;
        return null;
    }

    private void waitFor(BooleanSupplier ok) throws Exception {
        // Real sleeps let HTTP and timer threads move on between looper runs, for about five
        // seconds in all.
        for (int i = 0; i < 100 && !ok.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(ok.getAsBoolean());
    }

    private void click(int id) {
        // The idle runs any work the click posted before the caller checks the view.
        page.getView().findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    private void shows(int viewId, int stringId) {
        assertEquals(app.getString(stringId), text(viewId));
    }

    private void toasted(int stringId) {
        assertEquals(app.getString(stringId), ShadowToast.getTextOfLatestToast());
    }

    private String bound() {
        // The member id bound to the default device's row.
        return BluetoothDevicesDao.findDeviceByDeviceMac(app, MAC).getBindFamId();
    }

    private static UUID uuid(String head) {
        // Fills the standard Bluetooth base UUID after the first eight hex digits.
        return UUID.fromString(head + "-0000-1000-8000-00805f9b34fb");
    }

    private static void idle() {
        // Runs only tasks already due, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
