/*
 * Drives IndexActivity's login form and MainActivity's start-up sync against a local StubServer,
 * then checks the "configure" preferences, the family table and the activities that were started.
 * setUp clears preferences, stores the agreement, empties the family table and points
 * GeneralHttpConnector.baseURL at a new server for each test. Server replies arrive
 * asynchronously, so the tests call waitFor, which alternates idling the Robolectric main looper
 * with short sleeps until a condition holds or 5 s pass.
 */
package com.dalvonor.healthy.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.activity.IndexActivity;
import com.dalvonor.healthy.activity.MainActivity;
import com.dalvonor.healthy.db.FamilyDao;
import com.dalvonor.healthy.db.SqliteDataHelper;
import com.dalvonor.healthy.entity.Family;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static final String ACCOUNT = "13800000002";
    private static final String PASSWORD = "secret";

    private Application app;
    private SharedPreferencesUtils prefs;
    private StubServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // commit is synchronous, so no user id or login time from an earlier test is left when
        // this test reads preferences.
        app.getSharedPreferences("configure", Context.MODE_PRIVATE).edit().clear().commit();
        prefs = new SharedPreferencesUtils(app);
        // With the agreement already stored, start-up shows no agreement dialog that would cover
        // the form.
        prefs.saveAgreement(true);
        SqliteDataHelper.getHelper(app).initDatabase();
        FamilyDao.deleteFamily(app, "");
        // Only this account and password are known to the server, so any other account counts as
        // unregistered.
        server = StubServer.start(0, ACCOUNT, PASSWORD);
        GeneralHttpConnector.baseURL = "http://127.0.0.1:" + server.port() + "/";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void rightPasswordStoresTheUserAndOpensMain() {
        Activity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        login(index, ACCOUNT, PASSWORD);
        // MainActivity starts only after the login reply is handled, so the test waits for it;
        // peek leaves the intent in the queue for the next line to take.
        waitFor(() -> shadowOf(index).peekNextStartedActivity() != null);

        Intent next = shadowOf(index).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(index.isFinishing());
        // The server gives its only account user id 1, and a successful login also stores account,
        // phone and password.
        assertEquals("1", prefs.getUserId());
        assertEquals(ACCOUNT, prefs.getUserCode());
        assertEquals(ACCOUNT, prefs.getUserPhone());
        assertEquals(PASSWORD, prefs.getPassword());
        assertFalse(prefs.isLoginTimeOut());
    }

    @Test
    public void wrongPasswordUnknownAccountAndEmptyFieldsStayOnTheForm() {
        Activity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        login(index, ACCOUNT, "wrong");
        // A wrong password and an unknown account are judged by the server, so the test waits for
        // those toasts; the two empty-field cases are refused locally, so their toasts are already
        // there once login idles the looper.
        waitFor(() -> app.getString(R.string.password_error).equals(ShadowToast.getTextOfLatestToast()));

        login(index, "13900000000", PASSWORD);
        waitFor(() -> app.getString(R.string.the_account_is_not_registered_please_register_first)
                .equals(ShadowToast.getTextOfLatestToast()));

        login(index, "", PASSWORD);
        assertEquals(app.getString(R.string.account_please_enter_account), ShadowToast.getTextOfLatestToast());
        login(index, ACCOUNT, "");
        assertEquals(app.getString(R.string.account_please_enter_password), ShadowToast.getTextOfLatestToast());

        // None of the four attempts may start an activity, finish the form or store a user id.
        assertNull(shadowOf(index).getNextStartedActivity());
        assertFalse(index.isFinishing());
        assertEquals("", prefs.getUserId());
    }

    /** A stored user goes straight on inside 30 days; after that the form stays. */
    @Test
    public void storedLoginGoesStraightOnOnlyWithin30Days() {
        // A stored user whose last login is far more than 30 days old must still see the form.
        prefs.setUserId("1");
        prefs.setLastLoginTime("2000-01-01 00:00:00");
        Activity stale = Robolectric.buildActivity(IndexActivity.class).setup().get();
        assertNull(shadowOf(stale).getNextStartedActivity());

        // 29 days back is one day inside the limit; 29 * 24 * 3600 * 1000 is 2,505,600,000 ms,
        // more than an int can hold, so the first factor is a long.
        prefs.setLastLoginTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() - 29L * 24 * 3600 * 1000)));
        Activity fresh = Robolectric.buildActivity(IndexActivity.class).setup().get();
        assertNotNull(shadowOf(fresh).getNextStartedActivity());
        assertTrue(fresh.isFinishing());
    }

    /** MainActivity with a stored userId takes user, family table and settings from the server. */
    @Test
    public void startUpSyncStoresUserFamilyAndSettings() throws Exception {
        // Writes one family member and a set of settings straight to the server over HTTP, so
        // MainActivity has data to download.
        post("familyCtrl/addFamilyApp.do", "userId", "1", "famName", "Mia", "famSex", "0",
                "famBirthday", "2023-05-06");
        post("settingCtrl/updSettingApp.do", "userId", "1", "setTempmode", "\u2109",
                "setHighTempAlarm", "100.4", "setLowTempAlarm", "95.0", "setAlarmPromptTone", "0",
                "setAlarmVibrationPrompt", "0", "setEndPromptTone", "0", "setEndVibrationPrompt", "1",
                "setAutoShutLowest", "34.5");
        // This local row is not on the server; after the sync the table must hold only the
        // downloaded member, so this row must be gone.
        FamilyDao.insertAllFamily(app, List.of(family("77", "Old")));
        prefs.setUserId("1");

        // A stored user id alone starts the sync here; no login through IndexActivity takes place.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for one result of each download, settings, family row 1 and the user's create
        // time, before checking the rest.
        waitFor(() -> "34.5".equals(prefs.getAutoShutdownTemp())
                && FamilyDao.findFamilyById(app, "1") != null && !prefs.getUserCreateTime().isEmpty());

        assertEquals("\u2109", prefs.getTemperatureUnit());
        assertEquals("100.4", prefs.getHighWarnTemp());
        assertEquals("95.0", prefs.getLowWarnTemp());
        assertEquals("0", prefs.getAlarmPromptTone());
        assertEquals("0", prefs.getAlarmVibrationPrompt());
        assertEquals("0", prefs.getEndPromptTone());
        assertEquals("1", prefs.getEndVibrationPrompt());
        // A single row shows that the local family 77 was replaced, not merged with the download.
        List<Family> table = FamilyDao.queryFamily(app, "");
        assertEquals(1, table.size());
        assertEquals("Mia", table.get(0).getFamName());
        assertEquals("2023-05-06", table.get(0).getFamBirthday());
        // After the download the member with id 1 is the checked one.
        assertEquals("1", FamilyDao.findIsCheckFamily(app).getFamId());
        // Only the user id was stored in this test, so phone and password can only have come from
        // the server's user record.
        assertEquals(ACCOUNT, prefs.getUserPhone());
        assertEquals(PASSWORD, prefs.getPassword());
        List<String> sent = new ArrayList<>();
        // Collects the action of every broadcast sent during start-up; both actions checked below
        // must be among them.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            sent.add(i.getAction());
        }
        assertTrue(sent.toString(), sent.contains("SetGridBrocast"));
        assertTrue(sent.toString(), sent.contains("com.dalvonor.healthy.DownloadFamilyFinishBroadcast"));
    }

    /**
     * Fills both fields, clicks login and runs pending main-looper work, which covers the local
     * checks but not a server reply.
     */
    private static void login(Activity index, String account, String password) {
        ((EditText) index.findViewById(R.id.et_account)).setText(account);
        ((EditText) index.findViewById(R.id.et_password)).setText(password);
        index.findViewById(R.id.btn_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Family family(String famId, String name) {
        Family f = new Family();
        f.setFamId(famId);
        f.setFamName(name);
        return f;
    }

    /**
     * Arguments must come in key, value pairs.
     */
    private void post(String action, String... keysAndValues) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.add(keysAndValues[i], keysAndValues[i + 1]);
        }
        Request request = new Request.Builder().url(GeneralHttpConnector.baseURL + action)
                .post(form.build()).build();
        // try-with-resources closes the response so its connection is released.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertEquals(200, response.code());
        }
    }

    /**
     * Each round checks the condition, fails once the 5 s deadline has passed, runs queued
     * main-looper tasks so posted callbacks execute, then sleeps 50 ms for the server.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
