/*
 * Exercises the account screens reached from MainActivity's second tab: profile edits with a
 * camera picture, adding a member, guardian phone, password change, logout, the update download,
 * the terms page and the insurance page dots. setUp points GeneralHttpConnector.baseURL at a new
 * StubServer and stores user 1 with account, phone, password, name and birthday in the "configure"
 * preferences. Robolectric does not launch activities or services that app code starts, so tests
 * take the started intent, build the target from it and later return its result to main with
 * receiveResult. Replies arrive asynchronously, so await alternates idling the main looper with 50
 * ms sleeps.
 */
package com.dalvonor.healthy.mine;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.Service.DownloadApkService;
import com.dalvonor.healthy.activity.*;
import com.dalvonor.healthy.db.FamilyDao;
import com.dalvonor.healthy.fragment.*;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.MyDateUtils;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import server.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The "mine" page and the screens it opens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MineTest {
    private StubServer server;
    private Application app;
    private SharedPreferencesUtils prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start(0, "13800000000", "123456");
        GeneralHttpConnector.baseURL = "http://127.0.0.1:" + server.port() + "/";
        app.getSharedPreferences("configure", 0).edit().clear().commit();
        prefs = new SharedPreferencesUtils(app);
        prefs.setUserId("1");
        prefs.setUserCode("13800000000");
        prefs.setUserPhone("13800000000");
        prefs.setPassword("123456");
        prefs.setUserName("Ann");
        prefs.setUserBirthday("2020-01-01");
        // the server's user as stored, so MainActivity's start-up sync keeps it
        post("userCtrl/updUserApp.do", "userId=1&userName=Ann&phone=13800000000&userEmail=&userPassword="
                + "&userBirthday=2020-01-01&userCreateTime=&userPhoneModel=&userIcon=");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper while the server answers, until done (at most 5 s). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 100 rounds of 50 ms give the 5 s limit; the final assert checks once more, so a
        // condition met during the last sleep still passes.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void click(Activity a, int id) {
        // Searching from the decor view reaches ids anywhere in the window, fragment views
        // included.
        click(a.getWindow().getDecorView(), id);
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Idling after each click runs the work the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int[] ids, String... values) {
        // ids and values pair by index; values beyond ids.length are ignored.
        for (int i = 0; i < ids.length; i++) ((TextView) a.findViewById(ids[i])).setText(values[i]);
    }

    private static String toast(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    /**
     * setDoOutput makes HttpURLConnection send a POST with the raw form as body; reading the input
     * stream completes the request and returns the reply body.
     */
    private String post(String action, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(GeneralHttpConnector.baseURL + action).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Set by mine(); tests use it to read the intents started from the mine page and to return
     * results to it.
     */
    private MainActivity main;

    /** The "mine" page's view in a new MainActivity, whose start-up intents are drained. */
    private View mine() {
        // setupActivity runs the whole lifecycle, so MainActivity's start-up requests go to the
        // server too.
        main = Robolectric.setupActivity(MainActivity.class);
        // After the tab click, the bare while loop takes every intent started so far, so opened()
        // later sees only what a row click starts.
        click(main, R.id.relayout_mine);
        while (shadowOf(main).getNextStartedActivity() != null) ;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Returns the view of the fragment shown on the mine tab.
            if (f instanceof MineFragment) return f.getView();
        }
        throw new AssertionError("no MineFragment");
    }

    private static String opened(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        // getShortClassName drops the package prefix, so results read like
        // .activity.SettingActivity.
        return next == null ? null : next.getComponent().getShortClassName();
    }

    @Test
    public void mineRowsShowUserAndOpenScreensOrAskForLogin() {
        View mine = mine();
        assertEquals("13800000000", text(mine, R.id.tv_account));
        assertEquals("Ann", text(mine, R.id.tv_name));
        assertEquals(MyDateUtils.getAgeByBirthday(app, "2020-01-01"), text(mine, R.id.tv_age));
        // rows and screens pair by index; the first five rows are the ones checked again below
        // without a user.
        int[] rows = {R.id.iv_head_portrait, R.id.relayout_update_authorization, R.id.relayout_add_member,
                R.id.relayout_update_pwd, R.id.relayout_history, R.id.relayout_device_setting,
                R.id.relayout_message_center, R.id.relayout_temper_center, R.id.relayout_setting,
                R.id.relayout_use_help, R.id.relayout_use_privacy, R.id.relayout_use_terms};
        String[] screens = {"PersonalCenter", "PersonalCenter", "AddMember", "ReSetPwd", "FamilyList",
                "DeviceSetting", "OTAUpdate", "SetTemper", "Setting", "UseTerms", "UseTerms", "UseTerms"};
        for (int i = 0; i < rows.length; i++) {
            click(mine, rows[i]);
            assertEquals(".activity." + screens[i] + "Activity", opened(main));
        }
        prefs.setUserId("");
        for (int i = 0; i < 5; i++) {
            // Resetting first ensures the toast read belongs to this click, not to the previous
            // row.
            ShadowToast.reset();
            click(mine, rows[i]);
            assertNull(opened(main));
            assertEquals(toast(R.string.not_logged_in_please_login_first), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void memberAddedFromTheMinePageIsReadBackFromTheServer() throws Exception {
        click(mine(), R.id.relayout_add_member);
        // Adding a member is started for a result, so the intent comes from the for-result queue
        // and that same intent carries the result back.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        AddMemberActivity add = Robolectric.buildActivity(AddMemberActivity.class, asked.intent).setup().get();
        // Only the name is typed; the other fields keep what the screen shows by default.
        type(add, new int[]{R.id.et_name}, "Zoe");
        click(add, R.id.tv_ok);
        await(add::isFinishing);
        // Returns AddMemberActivity's result code to main; the new member must then turn up in the
        // local family table, waited for by name.
        shadowOf(main).receiveResult(asked.intent, shadowOf(add).getResultCode(), null);
        await(() -> FamilyDao.queryFamily(app, "").stream().anyMatch(f -> f.getFamName().equals("Zoe")));
    }

    @Test
    public void guardianPhoneIsSetOnBothPagesAndOnTheServerThenDeleted() throws Exception {
        View mine = mine();
        View temperature = null;
        // The temperature tab hosts child fragments, and the view of its first child holds tv_wgy.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof NewTempFragment) temperature = f.getChildFragmentManager().getFragments().get(0).getView();
        // The short number is entered first and must be refused with a toast; the 11-digit number
        // is then accepted.
        for (String phone : new String[]{"1390000", "13912345678"}) {
            // The input field is the first child of the dialog's custom content area.
            click(mine, R.id.relayout_guardian_setting);
            ((TextView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(phone);
            askButton().performClick();
        }
        assertEquals(toast(R.string.phone_number_input_error_please_check), ShadowToast.getTextOfLatestToast());
        // Saving is asynchronous, so the test waits for prefs, then idles once more so both pages
        // show the change.
        await(() -> "13912345678".equals(prefs.getGridPhone()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("13912345678", text(mine, R.id.tv_phone));
        assertEquals("13912345678", text(temperature, R.id.tv_wgy));
        // The server's copy is read back through the user lookup.
        assertEquals("13912345678", serverGridPhone());
        click(temperature, R.id.tv_wgy);
        // button2 is the dialog's negative button, which here removes the guardian phone.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        await(() -> prefs.getGridPhone().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(mine, R.id.tv_phone));
        // Without a phone, both the guardian row and the temperature link show the add prompt
        // text.
        assertEquals(toast(R.string.add_wgy), text(mine, R.id.tv_guardian_setting));
        assertEquals(toast(R.string.add_wgy), text(temperature, R.id.tv_wgy));
        assertEquals("", serverGridPhone());
    }

    private String serverGridPhone() throws Exception {
        // The reply's result field holds JSON as a string, so it is parsed twice to reach
        // gridPhone.
        return new JSONObject(new JSONObject(post("userCtrl/getUserByUserId.do", "userId=1")).getString("result")).getString("gridPhone");
    }

    @Test
    public void firmwarePageHasNoActionBar() {
        assertNull(Robolectric.setupActivity(OTAUpdateActivity.class).getSupportActionBar());
    }

    @Test
    public void passwordChangeClearsLoginAndGoesBackToIndex() throws Exception {
        click(mine(), R.id.relayout_update_pwd);
        Intent asked = shadowOf(main).getNextStartedActivity();
        ReSetPwdActivity pwd = Robolectric.buildActivity(ReSetPwdActivity.class, asked).setup().get();
        int[] fields = {R.id.et_old_pwd, R.id.et_new_pwd, R.id.et_repeat_pwd};
        // Missing old password, wrong old password, mismatched repeat, then a valid change;
        // refusals pairs with the first three by index.
        String[][] tries = {{"", "654321", "654321"}, {"000000", "654321", "654321"}, {"123456", "654321", "111111"},
                {"123456", "654321", "654321"}};
        int[] refusals = {R.string.account_please_enter_old_password, R.string.account_old_password_wrong,
                R.string.account_passwords_differ};
        for (int i = 0; i < tries.length; i++) {
            type(pwd, fields, tries[i]);
            click(pwd, R.id.btn_save);
            // Only the refused attempts are checked at once; the fourth goes to the server.
            if (i < refusals.length) assertEquals(toast(refusals[i]), ShadowToast.getTextOfLatestToast());
        }
        await(pwd::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pwd).getResultCode());
        // A password change also logs the user out locally.
        assertEquals("", prefs.getUserId());
        // The server must now accept the new password for the same account.
        assertTrue(post("userCtrl/loginApp.do", "userCode=13800000000&userPassword=654321").contains("userId"));
        // Returning RESULT_OK to main must make it open IndexActivity and finish.
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, null);
        assertEquals(".activity.IndexActivity", opened(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void logOutClearsUserAndGoesBackToIndex() {
        click(mine(), R.id.relayout_setting);
        Intent asked = shadowOf(main).getNextStartedActivity();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, asked).setup().get();
        click(setting, R.id.relayout_log_out);
        // The result is checked straight after the click and its idle, without await.
        assertTrue(setting.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        assertEquals("", prefs.getUserId());
        assertEquals("", prefs.getUserName());
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, null);
        assertEquals(".activity.IndexActivity", opened(main));
        assertTrue(main.isFinishing());
    }

    /**
     * Values fill name, phone and email, in that order.
     */
    private PersonalCenterActivity profile(String... nameAndPhoneAndEmail) {
        PersonalCenterActivity p = Robolectric.setupActivity(PersonalCenterActivity.class);
        type(p, new int[]{R.id.et_name, R.id.et_phone, R.id.et_email}, nameAndPhoneAndEmail);
        return p;
    }

    @Test
    public void profileCheckInputRefusesEmptyNameBadPhoneBadEmail() {
        // Each row breaks one rule: empty name, seven-digit phone, email with nothing after the at
        // sign.
        String[][] bad = {{"", "13900000000", ""}, {"Bob", "1390000", ""}, {"Bob", "13900000000", "bob@"}};
        int[] refusals = {R.string.please_enter_your_name_or_nickname, R.string.phone_number_input_error_please_check,
                R.string.email_input_error_please_check};
        for (int i = 0; i < bad.length; i++) {
            click(profile(bad[i]), R.id.tv_ok);
            assertEquals(toast(refusals[i]), ShadowToast.getTextOfLatestToast());
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void profileSavesWithoutAndWithNewPicture() throws Exception {
        // The phone has a trailing space, and the stored account must come back without it.
        PersonalCenterActivity p = profile("Bob", "13900000000 ", "bob@example.com");
        click(p, R.id.tv_ok);
        await(p::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertEquals("13900000000", prefs.getUserCode());
        assertEquals("bob@example.com", prefs.getUserEmail());
        assertEquals("", prefs.getUserIcon());
        // The lookup reply holds the user as an escaped JSON string, so the quotes to match are
        // preceded by backslashes.
        assertTrue(post("userCtrl/getUserByUserId.do", "userId=1").contains("Bob\\\",\\\"phone\\\":\\\"13900000000\\\""));

        // With camera permission already granted, choosing a photo leads straight to the camera
        // intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        p = profile("Bob", "13900000000", "");
        // A long press on the portrait opens a popup whose tv_photo entry starts the camera.
        p.findViewById(R.id.iv_head_portrait).performLongClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_photo).performClick();
        Intent camera = shadowOf(p).getNextStartedActivity();
        byte[] photo = "a photo".getBytes(StandardCharsets.UTF_8);
        // the camera app writes where the FileProvider uri points
        Uri into = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The uri's last path segment names the file in the cache's imagepicker directory, so the
        // bytes written there are what the app reads as the photo.
        Files.write(new File(app.getCacheDir(), "imagepicker/" + into.getLastPathSegment()).toPath(), photo);
        shadowOf(p).receiveResult(camera, Activity.RESULT_OK, null);
        click(p, R.id.tv_ok);
        await(p::isFinishing);
        // The stored icon path must be upload/, 14 digits, U, the user id 1 and .jpg.
        assertTrue(prefs.getUserIcon().matches("upload/\\d{14}U1\\.jpg"));
        // Fetching that path from the server must return exactly the bytes written as the photo.
        try (InputStream in = new URL(GeneralHttpConnector.baseURL + prefs.getUserIcon()).openStream()) {
            assertArrayEquals(photo, in.readAllBytes());
        }
        // With the server stopped, saving must end in the upload error toast; startsWith allows
        // extra text after it.
        server.stop();
        p = profile("Bob", "13900000000", "");
        click(p, R.id.tv_ok);
        await(() -> ShadowToast.getTextOfLatestToast().startsWith(toast(R.string.upload_error)));
    }

    @Test
    public void updateFoundIsDownloadedWithoutInstallPromptForForeignApk() throws Exception {
        SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
        click(setting, R.id.relayout_check_version);
        // Waits until the version check reply shows its question with a visible positive button.
        await(() -> askButton() != null);
        askButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DownloadApkService.class.getName(), start.getComponent().getClassName());
        // The captured intent is used to build the service and give it one start command, as
        // Robolectric does not run started services.
        Robolectric.buildService(DownloadApkService.class, start).create().startCommand(0, 1);
        await(() -> toast(R.string.download_completion).equals(ShadowToast.getTextOfLatestToast()));
        try (InputStream in = new URL(start.getStringExtra("url")).openStream()) {
            File file = new File(DownloadApkService.DOWNLOAD_PATH, "dalvonor.apk");
            // The saved file must match byte for byte what the url extra serves.
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(123));
        // After the download no activity, install prompt included, may have been started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The positive button of the alert on screen; null while none (or only a loading dialog) shows. */
    private static View askButton() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Checking isShowing and then isShown leaves out dismissed dialogs and dialogs without a
        // visible positive button.
        View b = d != null && d.isShowing() ? d.findViewById(android.R.id.button1) : null;
        return b != null && b.isShown() ? b : null;
    }

    @Test
    public void termsPageShowsTermsForFlag1AndTheGivenTextForFlag2() {
        // Each row holds flag, msg extra and expected content; for flag 1 the msg is absent and
        // the built-in terms text is expected.
        String[][] pages = {{"1", null, app.getString(R.string.account_terms_text)}, {"2", "Help text", "Help text"}};
        for (String[] page : pages) {
            Intent i = new Intent(app, UseTermsActivity.class).putExtra("title", "T")
                    .putExtra("flag", page[0]).putExtra("msg", page[1]);
            UseTermsActivity terms = Robolectric.buildActivity(UseTermsActivity.class, i).setup().get();
            assertEquals("T", text(terms.getWindow().getDecorView(), R.id.tv_title));
            assertEquals(page[2], text(terms.getWindow().getDecorView(), R.id.tv_content));
        }
    }

    @Test
    public void insuranceDotsFollowThePage() {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        InsuranceFragment insurance = new InsuranceFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, insurance).commitNow();
        View v = insurance.getView();
        // webView1 is private to the fragment, so it is read by reflection to set its back history
        // through the shadow.
        WebView first = ReflectionHelpers.getField(insurance, "webView1");
        shadowOf(first).setCanGoBack(true);
        assertTrue(insurance.isFragmentBack()); // back goes back in the first page before any swipe
        int red = app.getColor(R.color.red);
        int[] dots = {R.id.v_point0, R.id.v_point1, R.id.v_point2};
        // Pages are visited from last to first, so each step changes the page; only the dot with
        // the page's index may be red.
        for (int page : new int[]{2, 1, 0}) {
            ((ViewPager) v.findViewById(R.id.viewPagerInsurance)).setCurrentItem(page);
            for (int d = 0; d < 3; d++) {
                GradientDrawable dot = (GradientDrawable) v.findViewById(dots[d]).getBackground();
                assertEquals(d == page, dot.getColor().getDefaultColor() == red);
            }
        }
    }
}
