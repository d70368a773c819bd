/*
 * Runs the family-member screens against a local StubServer over HTTP. The test seeds and inspects
 * the server directly through post(), while the app's own requests reach the same server through
 * GeneralHttpConnector.baseURL. Local FamilyDao rows are set up to differ from the server, so a
 * test can tell which source a list is showing. Server answers arrive on other threads, so checks
 * that depend on them use waitFor, which idles the main looper between real sleeps. Screens talk
 * to each other through app-wide broadcasts and started activities, which the tests read back from
 * Robolectric's shadows.
 */
package com.dalvonor.healthy.family;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.activity.*;
import com.dalvonor.healthy.db.FamilyDao;
import com.dalvonor.healthy.entity.Family;
import com.dalvonor.healthy.fragment.FamilyFragment;
import com.dalvonor.healthy.fragment.MineFragment;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.BroadcastUtil;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.utils.SomeUtil;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import server.StubServer;

/** Family members against the stand-in server: list, add, edit, delete, history. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FamilyTest {
    private StubServer server;
    private Application app;
    private SharedPreferencesUtils prefs;

    @Before
    public void setUp() {
        // A new server for every test, with its port read back into baseURL. User id "1" is the
        // owner every post() below uses, and the local family table is emptied.
        server = StubServer.start(0, "13800000000", "123456");
        GeneralHttpConnector.baseURL = "http://127.0.0.1:" + server.port() + "/";
        app = RuntimeEnvironment.getApplication();
        prefs = new SharedPreferencesUtils(app);
        prefs.setUserId("1");
        FamilyDao.deleteFamily(app, "");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void historyRowOpensTheListWhichReloadsOnABroadcastAndOpensTheMenu() {
        // Anna exists only on the server and Local only in the local table, so the list's contents
        // show where it loaded from.
        add("Anna");
        FamilyDao.insertAllFamily(app, List.of(family("9", "Local")));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // MineFragment is hosted in a bare FragmentActivity; commitNow makes sure its view exists
        // before the click.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MineFragment()).commitNow();
        host.findViewById(R.id.relayout_history).performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(FamilyListActivity.class.getName(), next.getComponent().getClassName());

        Activity list = Robolectric.buildActivity(FamilyListActivity.class, next).setup().get();
        ListView lv = list.findViewById(R.id.listview_family);
        // Before any broadcast, the list shows the local table.
        assertEquals(List.of("Local"), names(lv));
        // The update broadcast makes the list reload from the server and replace the local rows,
        // as the next two checks show.
        BroadcastUtil.sendBroadcast(app, "com.dalvonor.healthy.UpdateFamilySuccessBroadcast");
        waitFor(() -> names(lv).equals(List.of("Anna")));
        assertEquals("Anna", FamilyDao.queryFamily(app, "").get(0).getFamName());

        lv.performItemClick(null, 0, 0);
        // A row click opens a popup menu, found through the application shadow as the latest
        // popup.
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.tv_query_temperature_history).performClick();
        next = shadowOf(list).getNextStartedActivity();
        assertEquals(TemperatureRecordsHeadActivity.class.getName(), next.getComponent().getClassName());
        // The member travels to the history screen as a Serializable extra.
        assertEquals("Anna", ((Family) next.getSerializableExtra("selectFamily")).getFamName());
        // Idled so the first menu's queued work runs before the row is clicked again.
        idle();
        lv.performItemClick(null, 0, 0);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_update_family).performClick();
        assertEquals(UpdateMemberActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        list.findViewById(R.id.iv_add_family).performClick();
        // Adding goes through startActivityForResult, unlike the other two screens.
        assertEquals(AddMemberActivity.class.getName(),
                shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void addMemberRefusesAnEmptyNameThenAddsTheMember() {
        prefs.setUserName("Me");
        prefs.setUserBirthday("1990-05-06");
        Activity a = Robolectric.buildActivity(AddMemberActivity.class,
                new Intent(app, AddMemberActivity.class).putExtra("aim", "addSelf")).setup().get();
        EditText name = a.findViewById(R.id.et_name);
        assertEquals("Me", name.getText().toString());
        assertEquals("1990-05-06", text(a, R.id.tv_birthday));

        // A single space counts as no name: the form refuses it with a toast, and the server still
        // has no member.
        name.setText(" ");
        a.findViewById(R.id.tv_ok).performClick();
        idle();
        assertEquals(a.getString(R.string.family_please_enter_name), ShadowToast.getTextOfLatestToast());
        assertEquals("HasNoFamily", post("familyCtrl/selFamilyUserByUserId.do", "userId", "1"));

        name.setText("Bob");
        // Female is stored as sex "0", and the birthday is the one prefilled from the user.
        a.findViewById(R.id.rb_female).performClick();
        a.findViewById(R.id.tv_ok).performClick();
        waitFor(a::isFinishing);
        // The screen closes with RESULT_OK for the caller that started it for a result.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Family bob = serverFamily().get(0);
        assertEquals("Bob 0 1990-05-06", bob.getFamName() + " " + bob.getFamSex() + " " + bob.getFamBirthday());
        assertSent("com.dalvonor.healthy.AddFamilySuccessBroadcast");
    }

    @Test
    public void editSendsTheChangedMember() {
        // add() creates Anna with sex "0", born 2020-01-02. The edit changes her name and sex and
        // must leave the birthday alone.
        add("Anna");
        Activity a = update(serverFamily().get(0));
        EditText name = a.findViewById(R.id.et_name);
        assertEquals("Anna", name.getText().toString());
        name.setText("Anne");
        a.findViewById(R.id.rb_male).performClick();
        a.findViewById(R.id.tv_ok).performClick();
        waitFor(a::isFinishing);
        Family anne = serverFamily().get(0);
        // Male is stored as "1".
        assertEquals("Anne 1 2020-01-02", anne.getFamName() + " " + anne.getFamSex() + " " + anne.getFamBirthday());
        assertSent("com.dalvonor.healthy.UpdateFamilySuccessBroadcast");
    }

    @Test
    public void menuDeleteAsksThenRemovesTheMemberOnlyWhenTheServerDid() {
        add("Anna");
        add("Ben");
        FamilyDao.insertAllFamily(app, serverFamily());
        // The local table holds the server's Anna and Ben, plus Ghost (id 77), which the server
        // does not have, so deleting Ghost must fail there.
        FamilyDao.insertAllFamily(app, List.of(family("77", "Ghost"))); // the server refuses it
        Activity list = Robolectric.buildActivity(FamilyListActivity.class).setup().get();
        ListView lv = list.findViewById(R.id.listview_family);
        deleteOn(lv, "Ghost");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.family_delete_failed)));
        // A failed server delete leaves all three local rows.
        assertEquals(3, FamilyDao.queryFamily(app, "").size());

        deleteOn(lv, "Anna");
        waitFor(() -> names(lv).equals(List.of("Ben")));
        assertEquals(List.of("Ben"), serverFamily().stream().map(Family::getFamName).toList());
        // Anna, the first member added, has id "1", and her local row is gone too.
        assertNull(FamilyDao.findFamilyById(app, "1"));
        assertSent("com.dalvonor.healthy.DeleteFamilySuccessBroadcast");
    }

    @Test
    public void historyListsTheServersRowsOfThatMemberOnly() {
        add("Anna");
        add("Ben");
        // Two temperature sessions, t1 for Anna (famId 1) and t2 for Ben (famId 2); post returns
        // each new session's id.
        String t1 = post("tempCtrl/addTempApp.do", "devId", "1", "userId", "1", "famId", "1", "tempTimeTodegree", "1",
                "tempCreateTime", "2024-01-01 10:00:00", "tempUpdateTime", "2024-01-01 10:00:00");
        String t2 = post("tempCtrl/addTempApp.do", "devId", "1", "userId", "1", "famId", "2", "tempTimeTodegree", "1",
                "tempCreateTime", "2024-01-01 11:00:00", "tempUpdateTime", "2024-01-01 11:00:00");
        // Readings are 37.0 and 38.0 for Anna under t1, and 39.5 for Ben under t2.
        post("tempCtrl/addValidityTempApp.do", "tempId", t1, "famId", "1", "validityTemp", "37.0", "validityTime", "2024-01-01 10:01:00");
        post("tempCtrl/addValidityTempApp.do", "tempId", t2, "famId", "2", "validityTemp", "39.5", "validityTime", "2024-01-01 11:01:00");
        post("tempCtrl/addValidityTempApp.do", "tempId", t1, "famId", "1", "validityTemp", "38.0", "validityTime", "2024-01-01 10:02:00");
        // U+2109 is the Fahrenheit sign; with it set as the unit, the rows must show converted
        // values.
        prefs.setTemperatureUnit("\u2109");
        Activity a = Robolectric.buildActivity(TemperatureRecordsHeadActivity.class,
                new Intent(app, TemperatureRecordsHeadActivity.class).putExtra("selectFamily", serverFamily().get(0))).setup().get();
        assertEquals("Anna", text(a, R.id.tv_name));
        ListView lv = a.findViewById(R.id.listview_temperature_history);
        waitFor(() -> lv.getAdapter().getCount() > 0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            rows.add(lv.getAdapter().getItem(i).toString());
        }
        // Only Anna's two readings appear, in time order: 37.0 becomes 98.6 and 38.0 becomes 38 x
        // 1.8 + 32 = 100.4. Ben's 39.5 never shows.
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("2024-01-01 10:01:00") && rows.get(0).contains("98.6\u2109"));
        assertTrue(rows.get(1), rows.get(1).contains("100.4\u2109"));
    }

    /** The list's view made anew keeps one receiver; the server's "no member" empties the list. */
    @Test
    public void remadeViewKeepsOneReceiverAndNoMemberLeftEmptiesTheList() {
        FamilyDao.insertAllFamily(app, List.of(family("9", "Gone")));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FamilyFragment f = new FamilyFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        // Detaching and then reattaching destroys and recreates the fragment's view while the
        // fragment object itself lives on.
        host.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
        host.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
        // Counts receivers whose class is FamilyFragment or one of its inner classes, which share
        // the name prefix. A count above one would mean each new view registered again.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver.getClass().getName().startsWith(FamilyFragment.class.getName())).count());
        ListView lv = f.getView().findViewById(R.id.listview_family);
        assertEquals(List.of("Gone"), names(lv));
        // With no members on the server, the reload after the broadcast empties both the list and
        // the local table.
        BroadcastUtil.sendBroadcast(app, "com.dalvonor.healthy.AddFamilySuccessBroadcast");
        waitFor(() -> names(lv).isEmpty());
        assertEquals(0, FamilyDao.queryFamily(app, "").size());
    }

    /** A failed download that answers after the list has closed is shown, not a crash. */
    @Test
    public void failureAnsweredAfterTheListClosedIsShown() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FamilyFragment f = new FamilyFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        // A listening socket that never answers HTTP. Port 0 lets the system choose a free port,
        // and the 5 s timeout keeps accept from blocking forever.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
            silent.setSoTimeout(5000);
            GeneralHttpConnector.baseURL = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            BroadcastUtil.sendBroadcast(app, "com.dalvonor.healthy.AddFamilySuccessBroadcast");
            idle();
            // The fragment is removed first. Accepting and at once closing the connection then
            // makes the download fail after the list is gone.
            host.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
            silent.accept().close();
        }
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The error toast still appears for a fragment that is no longer attached.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.obtain_family_infos_error)));
    }

    private Activity update(Family f) {
        return Robolectric.buildActivity(UpdateMemberActivity.class,
                new Intent(app, UpdateMemberActivity.class).putExtra("selectFamily", f)).setup().get();
    }

    private void deleteOn(ListView lv, String name) {
        // Clicks the row that shows the name, opens its delete item, and checks the confirmation
        // names the member before pressing yes.
        lv.performItemClick(null, names(lv).indexOf(name), 0);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_delete_family).performClick();
        idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.family_delete_confirm, name), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void add(String name) {
        // Seeds the server directly, bypassing the app; each member gets sex "0" and birthday
        // 2020-01-02.
        post("familyCtrl/addFamilyApp.do", "userId", "1", "famName", name, "famSex", "0", "famBirthday", "2020-01-02");
    }

    private static Family family(String id, String name) {
        Family f = new Family();
        f.setFamId(id);
        f.setFamName(name);
        f.setFamIcon("");
        return f;
    }

    private List<Family> serverFamily() {
        // Reads the members straight from the server's "result" field.
        return SomeUtil.getObjList(post("familyCtrl/selFamilyUserByUserId.do", "userId", "1"), Family.class);
    }

    private void assertSent(String action) {
        assertTrue(action, shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction())));
    }

    private static List<String> names(ListView lv) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Row views are built fresh from the adapter, so the names reflect its current data.
            names.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_item_family_name)).getText().toString());
        }
        return names;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String post(String action, String... kv) {
        FormBody.Builder b = new FormBody.Builder();
        // kv holds key, value pairs. An odd count would index past the end looking for the last
        // value.
        for (int i = 0; i < kv.length; i += 2) {
            b.add(kv[i], kv[i + 1]);
        }
        Request r = new Request.Builder().url(GeneralHttpConnector.baseURL + action).post(b.build()).build();
        try (okhttp3.Response res = new OkHttpClient().newCall(r).execute()) {
            // Every answer is JSON with a "result" field, whose string is returned. Any network or
            // parse failure becomes an AssertionError naming the action.
            return new JSONObject(res.body().string()).getString("result");
        } catch (Exception e) {
            throw new AssertionError(action, e);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) {
        // Up to 100 rounds of idle followed by a 50 ms sleep, about 5 s, stopping early once done
        // holds. The final check fails the test if it never did.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }
}
