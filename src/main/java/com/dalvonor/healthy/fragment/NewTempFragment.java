/*
 * Builds the thermometer pager. buildPages loads the saved devices and keeps one
 * TemperatureFragment per device, or a single blank page when there are none, reusing any existing
 * page whose "deviceMacTag" argument matches. A receiver, registered once with the first view,
 * handles connect and delete broadcasts. A connect of an unsaved device that has a service UUID
 * goes to onDeviceConnected, which ends in saveDevice. saveDevice inserts the row, rebuilds the
 * pages, jumps to the new page and replays the connect broadcast for it.
 */
package com.dalvonor.healthy.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.adapter.MyFragmentPagerAdapter2;
import com.dalvonor.healthy.blebluetooth.MyBluetoothDevice;
import com.dalvonor.healthy.db.BluetoothDevicesDao;
import com.dalvonor.healthy.https.GeneralHttpCallBack;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.BroadcastUtil;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import okhttp3.FormBody;

/**
 * MainActivity's first page: one TemperatureFragment page per saved thermometer (or one empty
 * page when none is saved). The first successful connect of an unsaved thermometer saves it and
 * adds its page.
 */
public class NewTempFragment extends Fragment {
    private static final String TAG = "NewTempFragment";
    private View view;
    private Context mContext;
    private ViewPager viewPagerTemp;
    private MyFragmentPagerAdapter2 pagerAdapter;
    private final ArrayList<Fragment> fragmentList = new ArrayList<>();
    /**
     * Reloaded on every buildPages. Its size, not fragmentList's, is the pageSize that gets
     * broadcast, so with no devices the blank page reports 0.
     */
    private ArrayList<MyBluetoothDevice> devices = new ArrayList<>();
    private SharedPreferencesUtils preferencesUtils;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BroadcastReceiver receiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and everything in it is built only once. Later calls return the same view, so
        // the pages, adapter and receiver survive the fragment's view being recreated.
        if (view == null) {
            view = inflater.inflate(R.layout.layout_fragment_new_temp, container, false);
            mContext = getActivity();
            preferencesUtils = new SharedPreferencesUtils(mContext);
            viewPagerTemp = view.findViewById(R.id.viewpager_temp);
            pagerAdapter = new MyFragmentPagerAdapter2(getChildFragmentManager(), fragmentList);
            viewPagerTemp.setAdapter(pagerAdapter);
            viewPagerTemp.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    BroadcastUtil.sendBroadcastPutValue(mContext, "com.dalvonor.healthy.ChangePagerIndexBroadcast",
                            "pageSize", String.valueOf(devices.size()), "pageIndex", String.valueOf(position + 1));
                }
            });
            buildPages();
            registerReceiver();
        }
        // A reused view may still sit in its previous container; removing it first avoids
        // Android's error for adding a child that already has a parent.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // The receiver was registered on mContext in onCreateView, so it is removed from that same
        // context. It is then set to null, so a repeated call does nothing.
        if (receiver != null && mContext != null) {
            mContext.unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    /**
     * One page per saved device, in the table's order. The page of a device that stays is the same
     * fragment as before, with its connection, UUIDs and running measurement; only a new device
     * gets a new page.
     */
    private void buildPages() {
        devices = BluetoothDevicesDao.getAllDevices(mContext);
        ArrayList<Fragment> oldPages = new ArrayList<>(fragmentList);
        fragmentList.clear();
        if (devices.isEmpty()) {
            // The blank page has MAC "", so a blank page from an earlier build is reused as well.
            fragmentList.add(pageOf(oldPages, "", "", "0"));
        }
        for (int i = 0; i < devices.size(); i++) {
            MyBluetoothDevice device = devices.get(i);
            // A reused page keeps the pageIndex it was created with, so callers broadcast the new
            // count and position afterwards.
            fragmentList.add(pageOf(oldPages, device.getDeviceMac(), device.getDeviceName(), String.valueOf(i + 1)));
        }
        // With three pages the offscreen limit set below becomes 2, which keeps all three
        // attached; with one page or none it stays at 1.
        pagerAdapter.setFragments(fragmentList);
        pagerAdapter.notifyDataSetChanged();
        // Every device page stays attached: a detached TemperatureFragment ignores its readings.
        viewPagerTemp.setOffscreenPageLimit(Math.max(1, fragmentList.size() - 1));
    }

    private Fragment pageOf(ArrayList<Fragment> oldPages, String mac, String name, String pageIndex) {
        for (Fragment page : oldPages) {
            // Pages are matched by MAC only. A MAC that no old page has gets a new page with the
            // given name and index.
            if (mac.equals(page.getArguments().getString("deviceMacTag"))) {
                return page;
            }
        }
        return TemperatureFragment.newInstance(mac, name, pageIndex);
    }

    private void registerReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // After a delete the list is rebuilt from the table. When no device is left, the
                // index sent is 0 even though the blank page is showing.
                if ("com.dalvonor.healthy.DeleteDeviceSuccessBroadcast".equals(intent.getAction())) {
                    buildPages();
                    // The pages kept learn the new count and place.
                    BroadcastUtil.sendBroadcastPutValue(mContext, "com.dalvonor.healthy.ChangePagerIndexBroadcast", "pageSize",
                            String.valueOf(devices.size()), "pageIndex", String.valueOf(devices.isEmpty() ? 0 : viewPagerTemp.getCurrentItem() + 1));
                } else if (intent.getStringExtra("sortFragment") == null) {
                    // Replayed broadcasts carry "sortFragment" and are skipped, so the copy that
                    // saveDevice sends cannot lead to another save.
                    onDeviceConnected(intent);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalvonor.healthy.ConnectSuccessBroadcast");
        filter.addAction("com.dalvonor.healthy.DeleteDeviceSuccessBroadcast");
        ContextCompat.registerReceiver(mContext, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /** A thermometer with the known protocol that is not saved yet gets saved and its page. */
    private void onDeviceConnected(final Intent intent) {
        final String mac = intent.getStringExtra("deviceMac");
        // Only a connect that has a MAC and a service UUID, for a MAC not yet in the table,
        // continues past this point.
        if (TextUtils.isEmpty(mac) || TextUtils.isEmpty(intent.getStringExtra("serviceUUID"))
                || BluetoothDevicesDao.findDeviceByDeviceMac(mContext, mac) != null) {
            return;
        }
        String userId = preferencesUtils.getUserId();
        // Without a user id nothing is sent to the server, and the MAC serves as devId.
        if (userId.isEmpty()) {
            saveDevice(intent, mac);
            return;
        }
        String name = intent.getStringExtra("deviceName");
        FormBody body = new FormBody.Builder()
                .add("userId", userId)
                .add("devMacAddress", mac)
                .add("devName", name == null ? "" : name)
                .add("serviceUUID", intent.getStringExtra("serviceUUID"))
                .add("notifyUUID", intent.getStringExtra("notifyUUID"))
                .add("writeUUID", intent.getStringExtra("writeUUID"))
                .build();
        // Every outcome ends in saveDevice: failure and error use the MAC as devId, and success
        // uses the server's id.
        GeneralHttpConnector.sendGeneralRequestBody(mContext, "deviceCtrl/addDeviceApp.do", body, new GeneralHttpCallBack() {
            @Override
            public void onFailure(int code) {
                Log.e(TAG, "addDeviceApp---onFailure: " + code);
                // Posted to the main looper because saveDevice rebuilds the pages and moves the
                // pager.
                mainHandler.post(() -> saveDevice(intent, mac));
            }

            @Override
            public void onSuccess(String result) {
                String devId = mac;
                try {
                    // A reply that is not JSON, or that has no "result", leaves devId as the MAC.
                    devId = new JSONObject(result).getString("result");
                } catch (JSONException e) {
                    Log.e(TAG, "addDeviceApp: " + e.getMessage());
                }
                final String id = devId;
                mainHandler.post(() -> saveDevice(intent, id));
            }

            @Override
            public void onError(String exceptionMessage) {
                Log.e(TAG, "addDeviceApp---onError: " + exceptionMessage);
                mainHandler.post(() -> saveDevice(intent, mac));
            }

            @Override
            public void onComplete() {

            }
        });
    }

    private void saveDevice(Intent intent, String devId) {
        String mac = intent.getStringExtra("deviceMac");
        // Checked again at save time. The fragment may be gone by the time the server answers, and
        // two connects of the same MAC may both have passed the first check, so only the first one
        // saves.
        if (!isAdded() || BluetoothDevicesDao.findDeviceByDeviceMac(mContext, mac) != null) {
            return;
        }
        String name = intent.getStringExtra("deviceName");
        BluetoothDevicesDao.insertDevice(mContext, devId, name == null ? "" : name, mac,
                intent.getStringExtra("serviceUUID"), intent.getStringExtra("notifyUUID"),
                intent.getStringExtra("writeUUID"), "1", "");
        buildPages();
        // Index of the new MAC in the reloaded list, or 0 if it is absent. Example: if the table
        // now lists A, B, C and C just connected, index is 2, and the broadcast below sends
        // pageSize "3", pageIndex "3".
        int index = 0;
        for (int i = 0; i < devices.size(); i++) {
            if (mac.equals(devices.get(i).getDeviceMac())) {
                index = i;
            }
        }
        viewPagerTemp.setCurrentItem(index, false);
        // The new page missed the first success broadcast: it gets it again, with the UUIDs.
        Intent again = new Intent(intent);
        // The marker stops this fragment's own receiver from handling the copy again.
        again.putExtra("sortFragment", "sortFragment");
        again.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(again);
        BroadcastUtil.sendBroadcastPutValue(mContext, "com.dalvonor.healthy.InsertDeviceDbBroadcast",
                "pageSize", String.valueOf(devices.size()), "pageIndex", String.valueOf(index + 1));
    }
}
