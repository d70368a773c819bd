/*
 * Exercises app start-up under Robolectric: the agreement dialog on first run, skipping login,
 * MainActivity's three tabs, the exit question on back, the family download for a stored login and
 * the Bluetooth enable request on older Android. Each test starts with cleared "configure"
 * preferences and a new StubServer whose address replaces GeneralHttpConnector.baseURL. startMain
 * takes the intent IndexActivity started and builds MainActivity from it, so MainActivity gets the
 * same extras; idle runs queued main-looper work after each click.
 */
package com.dalvonor.healthy.main;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.activity.IndexActivity;
import com.dalvonor.healthy.activity.MainActivity;
import com.dalvonor.healthy.db.FamilyDao;
import com.dalvonor.healthy.entity.Family;
import com.dalvonor.healthy.fragment.BabyKnowFragment;
import com.dalvonor.healthy.fragment.MineFragment;
import com.dalvonor.healthy.fragment.NewTempFragment;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.MyDateUtils;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.views.MyViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import server.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * JUnit creates a new instance for each test, so app and prefs belong to one test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferencesUtils prefs = new SharedPreferencesUtils(app);
    private StubServer server;

    @Before
    public void setUp() {
        // Mode 0 is Context.MODE_PRIVATE; clearing makes every test a first run with no agreement
        // and no user.
        app.getSharedPreferences("configure", 0).edit().clear().commit();
        server = StubServer.start(0, "13800000000", "123456");
        GeneralHttpConnector.baseURL = "http://127.0.0.1:" + server.port() + "/";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** First run: agreement accepted, on without logging in; the tabs switch the three pages; back finishes. */
    @Test
    public void agreementThenSkipLoginOpensMainWhoseTabsSwitchPages() {
        // With no agreement stored, start-up shows the agreement dialog, which is then the latest
        // dialog.
        Activity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());
        agreement.findViewById(R.id.dialog_argee).performClick();
        idle();
        assertFalse(agreement.isShowing());
        assertTrue(prefs.getAgreement());
        assertFalse(index.isFinishing());

        // Skipping login starts MainActivity without any stored user id.
        index.findViewById(R.id.tv_skip_login).performClick();
        MainActivity main = startMain(index);
        MyViewPager pager = main.findViewById(R.id.viewPagerMain);
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
        assertEquals(3, adapter.getCount());
        // Order of the adapter's pages; assertTab indexes this array by page number.
        Class<?>[] pages = {NewTempFragment.class, MineFragment.class, BabyKnowFragment.class};
        // Tabs are clicked out of order and end on page 0, so each click has to move the pager.
        assertTab(main, pager, R.id.relayout_mine, 1, pages);
        assertTab(main, pager, R.id.relayout_doctor, 2, pages);
        assertTab(main, pager, R.id.relayout_temperature, 0, pages);

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** Declining the agreement closes the app. */
    @Test
    public void declineFinishes() {
        Activity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_nonuse).performClick();
        idle();
        assertTrue(index.isFinishing());
        assertFalse(prefs.getAgreement());
    }

    /** A stored login goes straight on, the server's family list is stored; back on every page (page 2 threw) asks to exit. */
    @Test
    public void storedLoginGoesOnAndBackAsksToExitOnEveryPage() throws Exception {
        // Added in this order so that the server gives Ann id 1 and Bob id 2, the ids checked
        // below.
        addFamily("Ann");
        addFamily("Bob");
        // Emptying the local table means both rows can only come from the download.
        FamilyDao.deleteFamily(app, "");
        prefs.saveAgreement(true);
        prefs.setUserId("1");
        // A login time of now is well inside the allowed age, so IndexActivity goes straight on to
        // MainActivity.
        prefs.setLastLoginTime(MyDateUtils.getDateTimeNow(null));

        Activity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // With the agreement stored, no dialog is shown at all.
        assertNull(ShadowDialog.getLatestDialog());
        MainActivity main = startMain(index);
        List<Family> families = FamilyDao.queryFamily(app, "");
        // Polls up to 100 times with 50 ms sleeps, about 5 s, idling the looper so the reply
        // handler can insert both rows.
        for (int i = 0; i < 100 && families.size() < 2; i++) {
            idle();
            Thread.sleep(50);
            families = FamilyDao.queryFamily(app, "");
        }
        assertEquals(2, families.size());
        assertEquals("Bob", FamilyDao.findFamilyById(app, "2").getFamName());
        // The first downloaded member, id 1, becomes the checked one.
        assertEquals("1", FamilyDao.findIsCheckFamily(app).getFamId());

        // Back is tried on each of the three tabs, and each must show the exit question.
        for (int tab : new int[]{R.id.relayout_temperature, R.id.relayout_mine, R.id.relayout_doctor}) {
            main.findViewById(tab).performClick();
            idle();
            main.onBackPressed();
            idle();
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(ask.isShowing());
            assertEquals(main.getString(R.string.do_you_want_to_quit_the_application),
                    ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
            assertFalse(main.isFinishing());
            // The negative button keeps MainActivity running for the next tab; only on the last
            // tab is the positive button clicked, which must finish it.
            if (tab != R.id.relayout_doctor) {
                ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            } else {
                ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            idle();
            assertFalse(ask.isShowing());
        }
        assertTrue(main.isFinishing());
    }

    /** Below Android 12, Bluetooth switched off is asked to be switched on. */
    @Test
    public void bluetoothOffBelowAndroid12AsksToSwitchItOn() {
        // SDK_INT is set through reflection and put back in finally, so later tests see the real
        // value.
        int sdk = Build.VERSION.SDK_INT;
        // Granted at install below Android 13 (the manifest's own signature permission).
        shadowOf(app).grantPermissions(app.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION");
        // Build.VERSION_CODES.R is Android 11, below the Android 12 limit under which the enable
        // request is expected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
            assertEquals(10, asked.requestCode);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * Idling first lets IndexActivity's posted start and finish run before the intent is taken.
     */
    private MainActivity startMain(Activity index) {
        idle();
        Intent next = shadowOf(index).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(index.isFinishing());
        // Building from the captured intent passes on whatever extras IndexActivity put in it.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /**
     * The clicked tab must set the pager's item, and the adapter's fragment for that page must
     * have the expected class, be resumed and have its view directly inside the pager.
     */
    private void assertTab(MainActivity main, MyViewPager pager, int tab, int page, Class<?>[] pages) {
        main.findViewById(tab).performClick();
        idle();
        assertEquals(page, pager.getCurrentItem());
        Fragment shown = ((FragmentPagerAdapter) pager.getAdapter()).getItem(page);
        assertEquals(pages[page], shown.getClass());
        assertTrue(shown.isResumed());
        assertSame(pager, shown.getView().getParent());
    }

    /**
     * Posts straight to the server without going through the app; the reply must contain
     * AddSuccess.
     */
    private void addFamily(String name) throws Exception {
        FormBody body = new FormBody.Builder().add("userId", "1").add("famName", name)
                .add("famSex", "0").add("famBirthday", "2023-05-01").build();
        Request request = new Request.Builder().url(GeneralHttpConnector.baseURL + "familyCtrl/addFamilyApp.do").post(body).build();
        assertTrue(new OkHttpClient().newCall(request).execute().body().string().contains("AddSuccess"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
