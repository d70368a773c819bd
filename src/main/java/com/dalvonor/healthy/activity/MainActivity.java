/*
 * Hosts the app's main screen: a pager of three fragments driven by a custom bottom bar, plus the
 * start-up work behind it. onCreate builds the views and checks Bluetooth state and permissions.
 * It also initializes the local database and, when a user id is stored and the network is up,
 * sends three form POSTs whose results end up in SharedPreferences and the family table. Network
 * callbacks hand their payloads to MyHandler by message code, so saving runs on the handler's
 * thread. Enabling Bluetooth starts AutoReConnectService and configures BleManager, and
 * lastPageIndex, written on page selection, drives bar repainting and back handling.
 */
package com.dalvonor.healthy.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.clj.fastble.BleManager;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.Service.AutoReConnectService;
import com.dalvonor.healthy.adapter.MyFragmentPagerAdapter;
import com.dalvonor.healthy.adapter.MyFragmentPagerAdapter2;
import com.dalvonor.healthy.blebluetooth.BluetoothUtils;
import com.dalvonor.healthy.db.FamilyDao;
import com.dalvonor.healthy.db.SqliteDataHelper;
import com.dalvonor.healthy.dialog.PermissiontDialog;
import com.dalvonor.healthy.entity.AppSetting;
import com.dalvonor.healthy.entity.Family;
import com.dalvonor.healthy.entity.UserInfo;
import com.dalvonor.healthy.fragment.BabyKnowFragment;
import com.dalvonor.healthy.fragment.DoctorFragment;
import com.dalvonor.healthy.fragment.InsuranceFragment;
import com.dalvonor.healthy.fragment.MineFragment;
import com.dalvonor.healthy.fragment.NewTempFragment;
import com.dalvonor.healthy.fragment.TemperatureFragment;
import com.dalvonor.healthy.fragment.WeatherFragment;
import com.dalvonor.healthy.https.GeneralHttpCallBack;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.BroadcastUtil;
import com.dalvonor.healthy.utils.MyDateUtils;
import com.dalvonor.healthy.utils.MyHandlerUtils;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.NetManagerUtils;
import com.dalvonor.healthy.utils.ServiceUtil;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.utils.SomeUtil;
import com.dalvonor.healthy.views.MyViewPager;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the permission-result callback so that results for
 * REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS are checked in onRequestPermissionsResult; other request
 * codes are passed to the superclass.
 */
public class MainActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Created in onCreate before any request is sent, so every HTTP callback finds a non-null
     * handler to post to.
     */
    private MyHandler myHandler;
    private MyViewPager viewPagerMain;
    private FragmentManager manager;
    private MyFragmentPagerAdapter fragmentPagerAdapter;
    private MyFragmentPagerAdapter2 fragmentPagerAdapter2;
    private ArrayList<Fragment> fragmentList;
    private TemperatureFragment temperatureFragment;//温度汇
    private MineFragment mineFragment;//我的
    private WeatherFragment weatherFragment;//天气
    private NewTempFragment newTempFragment;//温度汇
    private InsuranceFragment insuranceFragment;//保险
    private DoctorFragment doctorFragment;
    private BabyKnowFragment babyKnowFragment;// 宝宝知道
    private AlertDialog loadingDialog;
    private Context mContext;
    /**
     * relayout_shop is bound to R.id.relayout_family in initView, and tv_family and iv_family show
     * its selected state.
     */
    private RelativeLayout relayout_doctor, relayout_electrocardio, relayout_mine, relayout_insurance, relayout_weather, relayout_shop,relayout_temperature;
    private TextView tv_doctor, tv_electrocardio, tv_weather, tv_family,tv_mine, tv_insurance,tv_temperature;
    private ImageView iv_doctor, iv_electrocardio, iv_weather, iv_family, iv_mine, iv_insurance,iv_temperature;
    private SharedPreferencesUtils preferencesUtils;
    /**
     * Holds the raw family payload from the last successful family query; the same string is the
     * object sent with message code 2.
     */
    private String getFamResult = "";
    /**
     * The bottom-bar index constants serve two roles: case labels in changeBottomButtonState and,
     * through BottomButtonClick, the pager position requested on click. Only 0, 1 and 2 fall
     * inside the three-page adapter; the buttons for 3, 10 and 11 are hidden in initView.
     */
    private final int TemperatureIndex = 0;//温度汇fragment
    private final int WeatherIndex = 11;//天气fragment
    private final int InsuranceIndex = 3;//保险fragment
    private final int MineIndex = 1;//我的fragment
    private final int ShopIndex = 10;// 商城fragment
    private final int DoctorIndex = 2;
    /**
     * Last position reported by onPageSelected; onResume reads it to repaint the bar and
     * onBackPressed reads it to decide whether a fragment gets the back press first. Starts at 0,
     * matching the pager's initial position.
     */
    private int lastPageIndex = 0;
    /**
     * Request codes matched in onActivityResult on RESULT_OK: code 2 is forwarded to mineFragment,
     * 5 restarts into IndexActivity, and 6 refreshes the family list.
     */
    private final int GoToPersonalRequestCode = 2;//跳转到头像选择
    private final int GoToSettingRequestCode = 5;
    private final int GoToAddMemberRequestCode = 6;
    /**
     * Last user payload from getUserByUserId; it is also the object posted with message code 4.
     */
    private String getUserInfoResult;

    /**
     * 权限检测
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;
        preferencesUtils = new SharedPreferencesUtils(this);
        // Read before the Bluetooth branch below; an empty stored value skips checkPermissions
        // entirely, so BleManager is then configured only through the enable result in
        // onActivityResult.
        String deviceMac = preferencesUtils.getLastConnectDeviceMac();
        myHandler = new MyHandler();
        //腾讯bugly
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        getSupportActionBar().hide();
        // initView must run after setContentView, since it looks up views, and before onResume,
        // which repaints those same views.
        initView();

        if (!deviceMac.isEmpty()) {
            checkPermissions();
        }
        // The database is initialized synchronously before the requests below are sent, so the
        // FamilyDao writes made from the family result have a ready database.
        SqliteDataHelper.getHelper(mContext).initDatabase();
        // All three requests are skipped when offline or when no user id is stored; within this
        // class only the family query is sent again later, after the add-member screen returns
        // RESULT_OK.
        if (NetManagerUtils.isNetworkAvailable(mContext) && !preferencesUtils.getUserId().isEmpty()) {
            getUserByUserId(mContext, preferencesUtils.getUserId());
            selFamilyUserByUserId(mContext, preferencesUtils.getUserId());
            selSettingApp(mContext, preferencesUtils.getUserId());
        }

        // 蓝牙未开启时请求开启，已开启时启动自动重连服务
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // When Bluetooth is off, the user is asked to enable it; the answer arrives in
        // onActivityResult under BluetoothUtils.Open_Bluetooth, which starts the service and
        // configures BleManager.
        if (!mBluetoothAdapter.isEnabled()) {
            // From Android 12 (API 31), sending ACTION_REQUEST_ENABLE needs the BLUETOOTH_CONNECT
            // runtime permission, so it is requested first when missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    XXPermissions.with(this)
                            .permission(Permission.BLUETOOTH_CONNECT)
                            .request(new OnPermissionCallback() {
                                @Override
                                public void onGranted(List<String> permissions, boolean all) {
                                    // A partial grant returns silently; the enable prompt is shown
                                    // only when every requested permission was granted.
                                    if (!all) {
                                        return;
                                    }
                                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    startActivityForResult(enableBtIntent, BluetoothUtils.Open_Bluetooth);

                                }

                                @Override
                                public void onDenied(List<String> permissions, boolean never) {
                                    // Nothing beyond the interface's default denial handling runs,
                                    // so no enable prompt is shown and Bluetooth stays off.
                                    OnPermissionCallback.super.onDenied(permissions, never);

                                }
                            });
                } else {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, BluetoothUtils.Open_Bluetooth);
                }
                // Returning here keeps the pre-Android-12 prompt below from being launched a
                // second time.
                return;
            }
            // Below Android 12 no runtime permission is needed to ask.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), BluetoothUtils.Open_Bluetooth);
        } else {
            // Bluetooth is already on, so no enable result will arrive; the reconnect service is
            // started here instead.
            ServiceUtil.startService(this, new Intent(mContext, AutoReConnectService.class));
        }
    }

    /**
     * Runs only when a device MAC is stored. With Bluetooth off it only shows a toast and returns.
     * With fine location and advertise already granted, it configures BleManager: a 5 * 1000 =
     * 5000 ms scan rule, one reconnect attempt after 3000 ms, and a 10000 ms operation timeout.
     * Otherwise it requests five location and Bluetooth permissions. On a full grant it either
     * prompts to enable Bluetooth or starts AutoReConnectService.
     */
    private void checkPermissions() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            Toast.makeText(this, getString(R.string.bluetooth_is_not_available_at_present), Toast.LENGTH_SHORT).show();
            return;
        } else {
            if (XXPermissions.isGranted(this, Permission.ACCESS_FINE_LOCATION) && XXPermissions.isGranted(this, Permission.BLUETOOTH_ADVERTISE)) {
                BleManager.getInstance().init(getApplication());
                BluetoothUtils.setScanRule(5 * 1000);
                BleManager.getInstance().enableLog(true).setReConnectCount(1, 3000).setOperateTimeout(10000);
            } else {
                XXPermissions.with(this).permission(Permission.ACCESS_COARSE_LOCATION)// 获取手机大概位置
                        .permission(Permission.ACCESS_FINE_LOCATION)// 获取手机详细位置
                        .permission(Permission.BLUETOOTH_SCAN) // 扫描蓝牙设备
                        .permission(Permission.BLUETOOTH_CONNECT)// 连接外界蓝牙设备
                        .permission(Permission.BLUETOOTH_ADVERTISE)// 蓝牙广播
                        .request(new OnPermissionCallback() {
                            @Override
                            public void onGranted(List<String> permissions, boolean all) {
                                // Any permission left ungranted stops here; neither the prompt nor
                                // the service start happens.
                                if (!all) {
                                    return;
                                }
                                // Bluetooth state is read afresh because this callback runs after
                                // the permission dialog closes, not at the time of the outer
                                // check.
                                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    startActivityForResult(enableBtIntent, BluetoothUtils.Open_Bluetooth);

                                } else {
                                    Intent intent = new Intent(mContext, AutoReConnectService.class);
                                    ServiceUtil.startService(MainActivity.this, intent);

                                }
                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean never) {
                                OnPermissionCallback.super.onDenied(permissions, never);

                            }
                        });
            }
        }
    }

    /**
     * Shows a non-cancelable PermissiontDialog whose handler passes every message straight to the
     * base Handler, so messages from the dialog trigger no action in this activity.
     */
    private void showDialog() {
        PermissiontDialog dialog = new PermissiontDialog(MainActivity.this, R.style.MyDialog, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repaints the bottom bar from lastPageIndex on every resume; any exception is logged so a
        // failing repaint cannot interrupt the resume.
        try {
            changeBottomButtonState(lastPageIndex);
        } catch (Exception e) {
            Log.e("main", "mainactivity---onResume: 出错" + e.getMessage());
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.e("devtrace", "MainActivity-->onDestroy()");
        // Disconnects every BLE device before teardown; an exception from BleManager is only
        // logged, so super.onDestroy still runs.
        try {
            BleManager.getInstance().disconnectAllDevice();
        } catch (Exception e) {
            Log.e("main", "onDestroy: " + e.getMessage());
        }
        super.onDestroy();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are dispatched by request code; cancelled results from the
        // personal, settings and add-member screens are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case GoToPersonalRequestCode:
                    mineFragment.onActivityResult(requestCode, resultCode, data);
                    break;
                case GoToSettingRequestCode:
                    // Finishes after starting IndexActivity, so this activity is replaced rather
                    // than kept in the back stack below it.
                    startActivity(new Intent(mContext, IndexActivity.class));
                    finish();
                    break;
                case GoToAddMemberRequestCode:
                    selFamilyUserByUserId(mContext, preferencesUtils.getUserId());
                    break;
            }
        }
        // Checked apart from the switch above: any result other than RESULT_CANCELED counts as
        // Bluetooth enabled. The reconnect service then starts, and BleManager gets the same
        // settings checkPermissions applies: 5000 ms scan, one reconnect after 3000 ms, and a
        // 10000 ms timeout.
        if (requestCode == BluetoothUtils.Open_Bluetooth && resultCode != RESULT_CANCELED) {
            Intent intent = new Intent(mContext, AutoReConnectService.class);
            ServiceUtil.startService(this, intent);
            BleManager.getInstance().init(getApplication());
            BluetoothUtils.setScanRule(5 * 1000);
            BleManager.getInstance().enableLog(true).setReConnectCount(1, 3000).setOperateTimeout(10000);

        }
    }

    /**
     * 查询温度app和闹钟的设置
     */
    private void selSettingApp(Context mContext, String userID) {
        // Posts the user id to the settings endpoint and hands the "result" field of the JSON
        // reply to analyzeAppSettingJson. Unlike the other two queries, it writes preferences
        // directly in the callback instead of going through MyHandler. A null or empty id returns
        // before any request is built.
        String url = "settingCtrl/selSettingApp.do";
        if (userID == null || userID.isEmpty()) {
            return;
        }
        FormBody mFormBody = new FormBody.Builder()
                .add("userId", userID)
                .build();
        GeneralHttpConnector.sendGeneralRequestBody(mContext, url, mFormBody, new GeneralHttpCallBack() {
            @Override
            public void onFailure(int code) {
                Log.e("main", "selSettingApp---onFailure: code==" + code);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // getString throws when "result" is absent; the catch then leaves every stored
                    // setting unchanged.
                    String getTempResult = jsonObject.getString("result");
                    analyzeAppSettingJson(getTempResult);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String exceptionMessage) {
                Log.e("main", "onError: exceptionMessage==" + exceptionMessage);
            }

            @Override
            public void onComplete() {

            }
        });

    }

    /**
     * Copies the server's temperature unit, high and low alarm thresholds, alarm and
     * end-of-measurement sound and vibration flags, and auto-shutdown value into
     * SharedPreferences. The writes run in order inside one try block. A failure partway,
     * including a null parse result, keeps the values already written and skips the rest.
     */
    private void analyzeAppSettingJson(String getTempResult) {
        try {
            AppSetting settingApp = SomeUtil.getObj(getTempResult, AppSetting.class);
            //摄氏度还是华氏度
            preferencesUtils.setTemperatureUnit(settingApp.getSetTempmode());
            //高温提醒
            preferencesUtils.setHighWarnTemp(settingApp.getSetHighTempAlarm());
            //低温提醒
            preferencesUtils.setLowWarnTemp(settingApp.getSetLowTempAlarm());
            //报警时提示音
            preferencesUtils.setAlarmPromptTone((settingApp.getSetAlarmPromptTone()));
            //报警时震动提示
            preferencesUtils.setAlarmVibrationPrompt((settingApp.getSetAlarmVibrationPrompt()));
            //测量结束时提示音
            preferencesUtils.setEndPromptTone((settingApp.getSetEndPromptTone()));
            //测量结束时震动提示
            preferencesUtils.setEndVibrationPrompt((settingApp.getSetEndVibrationPrompt()));

            preferencesUtils.setAutoShutdownTemp(settingApp.getSetAutoShutLowest());
        } catch (Exception e) {
            Log.e("main", "analyzeJson: e==" + e.getMessage());
        }
    }


    /**
     * Fetches the family members for a user id and posts the "result" string to myHandler with
     * code 2, where analyzeJson replaces the local family table. Failures, errors and JSON
     * problems are logged and also reported through GeneralHttpConnector.addLogApp with the user
     * code and current time. Called from onCreate and again after the add-member screen returns
     * RESULT_OK.
     */
    public void selFamilyUserByUserId(Context mContext, final String userID) {
        String url = "familyCtrl/selFamilyUserByUserId.do";
        FormBody mFormBody = new FormBody.Builder()
                .add("userId", userID)
                .build();
        GeneralHttpConnector.sendGeneralRequestBody(mContext, url, mFormBody, new GeneralHttpCallBack() {
            @Override
            public void onFailure(int code) {
                Log.e("main", "selFamilyUserByUserId---onFailure: " + code);
                GeneralHttpConnector.addLogApp(mContext, preferencesUtils.getUserCode(), "selFamilyUserByUserId--onFailure==" + code, MyDateUtils.getDateTimeNow(""));
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    getFamResult = jsonObject.getString("result");
                    // Code 2 is MyHandler's family case; the string is passed through unchanged,
                    // including the "HasNoFamily" marker.
                    MyHandlerUtils.handSendStringMsg(myHandler, 2, getFamResult);
                } catch (JSONException e) {
                    e.printStackTrace();
                    GeneralHttpConnector.addLogApp(mContext, preferencesUtils.getUserCode(), "selFamilyUserByUserId出错：" + e.getMessage(), MyDateUtils.getDateTimeNow(""));
                }
            }

            @Override
            public void onError(String exceptionMessage) {
                Log.e("main", "selFamilyUserByUserId--onError: " + exceptionMessage);
                GeneralHttpConnector.addLogApp(mContext, preferencesUtils.getUserCode(), "selFamilyUserByUserId错误：" + exceptionMessage, MyDateUtils.getDateTimeNow(""));
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * 直接登录
     */
    public void getUserByUserId(Context mContext, final String userID) {
        // Fetches the user record by id and posts the "result" string to myHandler with code 4.
        // MyHandler turns known error markers into toasts and otherwise stores the profile through
        // dealwithLoginResult. Error paths are logged and reported the same way as in the family
        // query.
        String url = "userCtrl/getUserByUserId.do";
        FormBody mFormBody = new FormBody.Builder()
                .add("userId", userID)
                .build();
        GeneralHttpConnector.sendGeneralRequestBody(mContext, url, mFormBody, new GeneralHttpCallBack() {
            @Override
            public void onFailure(int code) {
                Log.e("main", "getUserByUserId---onFailure: " + code);
                GeneralHttpConnector.addLogApp(mContext, preferencesUtils.getUserCode(), "getUserByUserId--onFailure==" + code, MyDateUtils.getDateTimeNow(""));
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    getUserInfoResult = jsonObject.getString("result");
                    MyHandlerUtils.handSendStringMsg(myHandler, 4, getUserInfoResult);
                } catch (JSONException e) {
                    GeneralHttpConnector.addLogApp(mContext, preferencesUtils.getUserCode(), "getUserByUserId出错：" + e.getMessage(), MyDateUtils.getDateTimeNow(""));
                }
            }

            @Override
            public void onError(String exceptionMessage) {
                Log.e("main", "getUserByUserId---onError: " + exceptionMessage);
                GeneralHttpConnector.addLogApp(mContext, preferencesUtils.getUserCode(), "getUserByUserId错误：" + exceptionMessage, MyDateUtils.getDateTimeNow(""));
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Parses the payload into UserInfo. When that yields an object, it stores the login time,
     * phone, password, id, name, birthday, email, icon, phone model, creation time and grid phone
     * in SharedPreferences. It then broadcasts the grid phone under action "SetGridBrocast" with
     * key "grid". A null parse result writes nothing and sends no broadcast.
     */
    public void dealwithLoginResult(String getUserInfoResult) {
        UserInfo userInfo = SomeUtil.getObj(getUserInfoResult, UserInfo.class);
        if (userInfo != null) {
            preferencesUtils.setLastLoginTime(MyDateUtils.getDateTimeNow(null));
            preferencesUtils.setUserPhone(userInfo.getPhone());
            preferencesUtils.setPassword(userInfo.getUserPassword());
            // The numeric id is stored in string form, the same form onCreate reads back to decide
            // whether to send requests.
            preferencesUtils.setUserId(String.valueOf(userInfo.getUserId()));
            preferencesUtils.setUserName(userInfo.getUserName());
            preferencesUtils.setUserBirthday(userInfo.getUserBirthday());
            preferencesUtils.setUserEmail(userInfo.getUserEmail());
            preferencesUtils.setUserIcon(userInfo.getUserIcon());
            preferencesUtils.setUserPhoneModel(userInfo.getUserPhoneModel());
            preferencesUtils.setUserCreateTime(userInfo.getUserCreateTime());
            preferencesUtils.setGridPhone(userInfo.getGridPhone());
            BroadcastUtil.sendBroadcastPutValue(this, "SetGridBrocast", "grid", userInfo.getGridPhone(), "", "");
        }

    }


    /**
     * Replaces the local family table with the server list, then broadcasts
     * com.dalvonor.healthy.DownloadFamilyFinishBroadcast. The marker "HasNoFamily" clears the
     * table and still broadcasts, so listeners refresh to an empty list.
     */
    public void analyzeJson(String familyResult) {
        if ("HasNoFamily".equals(familyResult)) {
            FamilyDao.deleteFamily(mContext, "");
            BroadcastUtil.sendBroadcast(mContext, "com.dalvonor.healthy.DownloadFamilyFinishBroadcast");
        } else {
            try {
                // Parsing runs before the delete, so a payload that fails to parse lands in the
                // catch with the old rows still present and no broadcast sent.
                ArrayList<Family> familyList = SomeUtil.getObjList(familyResult, Family.class);
                FamilyDao.deleteFamily(mContext, "");
                FamilyDao.insertAllFamily(mContext, familyList);
                BroadcastUtil.sendBroadcast(mContext, "com.dalvonor.healthy.DownloadFamilyFinishBroadcast");
            } catch (Exception e) {
                Log.e("main", "analyzeJson: " + e.getMessage());
            }
        }


    }


    /**
     * Handles messages on the thread whose Looper it was created with, which is the main thread
     * because onCreate builds it. Code 1 dismisses loadingDialog if it is showing. Code 2 saves
     * the family list, code 3 shows msg.obj as a centered toast, and code 4 handles the user query
     * result. msg.obj must be non-null for codes 2 to 4 because toString is called on it.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1://关闭等待框
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    break;
                case 2://保存家人列表
                    analyzeJson(msg.obj.toString());
                    break;
                case 3:
                    MyToaskUtils.showCenterToask(mContext, msg.obj.toString());
                    break;
                case 4:

                    // Known server markers become localized top toasts; anything else is treated
                    // as a user JSON record and trimmed of surrounding whitespace first.
                    if ("PassError".equals(msg.obj.toString())) {
                        MyToaskUtils.showTopToask(mContext, getString(R.string.password_error));
                    } else if ("HasNotRegister".equals(msg.obj.toString())) {
                        MyToaskUtils.showTopToask(mContext, getString(R.string.the_account_is_not_registered_please_register_first));
                    } else if ("CodeError".equals(msg.obj.toString())) {
                        MyToaskUtils.showTopToask(mContext, getString(R.string.check_code_error));
                    } else if ("CodeTimeOut".equals(msg.obj.toString())) {
                        MyToaskUtils.showTopToask(mContext, getString(R.string.check_code_is_out_of_date_please_get_it_again));
                    } else {
                        dealwithLoginResult(msg.obj.toString().trim());

                    }
                    break;

            }
        }
    }

    /**
     * Finds the bottom-bar views, binds each button to its index, and sets up the pager. Only
     * newTempFragment, mineFragment and babyKnowFragment enter the adapter, at positions 0, 1 and
     * 2. So the temperature, mine and doctor buttons select those pages in that order.
     */
    public void initView() {
        viewPagerMain = findViewById(R.id.viewPagerMain);

        relayout_temperature = findViewById(R.id.relayout_temperature);
        relayout_electrocardio = findViewById(R.id.relayout_electrocardio);
        relayout_weather = findViewById(R.id.relayout_weather);
        relayout_shop = findViewById(R.id.relayout_family);
        relayout_doctor = findViewById(R.id.relayout_doctor);
        relayout_mine = findViewById(R.id.relayout_mine);
        relayout_insurance = findViewById(R.id.relayout_insurance);

        tv_temperature = findViewById(R.id.tv_temperature);
        tv_electrocardio = findViewById(R.id.tv_electrocardio);
        tv_weather = findViewById(R.id.tv_weather);
        tv_family = findViewById(R.id.tv_family);
        tv_doctor = findViewById(R.id.tv_doctor);
        tv_mine = findViewById(R.id.tv_mine);
        tv_insurance = findViewById(R.id.tv_insurance);

        iv_doctor = findViewById(R.id.iv_doctor);
        iv_temperature = findViewById(R.id.iv_temperature);
        iv_electrocardio = findViewById(R.id.iv_electrocardio);
        iv_weather = findViewById(R.id.iv_weather);
        iv_family = findViewById(R.id.iv_family);
        iv_mine = findViewById(R.id.iv_mine);
        iv_insurance = findViewById(R.id.iv_insurance);

        relayout_temperature.setOnClickListener(new BottomButtonClick(TemperatureIndex));
        relayout_weather.setOnClickListener(new BottomButtonClick(WeatherIndex));
        relayout_mine.setOnClickListener(new BottomButtonClick(MineIndex));
        relayout_insurance.setOnClickListener(new BottomButtonClick(InsuranceIndex));
        // The page listener keeps lastPageIndex and the bar state in step with whichever page
        // becomes current.
        viewPagerMain.addOnPageChangeListener(new MyOnPagerChange());
        relayout_shop.setOnClickListener(new BottomButtonClick(ShopIndex));
        relayout_doctor.setOnClickListener(new BottomButtonClick(DoctorIndex));

        temperatureFragment = new TemperatureFragment();
        mineFragment = new MineFragment();
        weatherFragment = new WeatherFragment();
        newTempFragment = new NewTempFragment();
        insuranceFragment = new InsuranceFragment();
        doctorFragment = new DoctorFragment();
        babyKnowFragment = new BabyKnowFragment();

        manager = getSupportFragmentManager();
        fragmentList = new ArrayList<>();
        fragmentList.add(newTempFragment);
        fragmentList.add(mineFragment);
        fragmentList.add(babyKnowFragment);
        fragmentPagerAdapter = new MyFragmentPagerAdapter(manager, fragmentList);

        viewPagerMain.setAdapter(fragmentPagerAdapter);
        viewPagerMain.setOffscreenPageLimit(0);
        // Starts on position 0 without animation, matching lastPageIndex's initial value of 0.
        viewPagerMain.setCurrentItem(0, false);
        viewPagerMain.setCanSlide(false);
        // The shop, weather and insurance buttons are hidden, so their indices 10, 11 and 3 cannot
        // be chosen from the bar.
        relayout_shop.setVisibility(View.GONE);
        relayout_weather.setVisibility(View.GONE);
        relayout_insurance.setVisibility(View.GONE);
    }

    // index 对应 BottomButtonClick 里的 index
    public void changeBottomButtonState(int index) {
        // Each case colors its own label yellow and the rest gray_text, and sets the selected icon
        // on its button and plain icons on the others. An index with no case, such as 7, leaves
        // the bar unchanged. Example: index 1 turns tv_mine yellow and sets iv_mine to
        // menu_icon_wode2, while iv_temperature shows mennu_icon_wenduhui.
        switch (index) {
            case TemperatureIndex://
                tv_temperature.setTextColor(ContextCompat.getColor(mContext, R.color.yellow));
                tv_weather.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
                tv_mine.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
                tv_family.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
                tv_doctor.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
                tv_insurance.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
                iv_temperature.setImageResource(R.mipmap.mennu_icon_wendu);
                iv_mine.setImageResource(R.mipmap.menu_icon_wode);
                iv_weather.setImageResource(R.mipmap.weather_nor);
                iv_family.setImageResource(R.mipmap.mennu_icon_shophui);
                iv_doctor.setImageResource(R.mipmap.mennu_icon_shophui);
                iv_insurance.setImageResource(R.mipmap.insurance_hui);
                break;

            case MineIndex:// 切换到我的
                tv_temperature.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
                tv_mine.setTextColor(ContextCompat.getColor(mContext, R.color.yellow));
                tv_doctor.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
                tv_family.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
                tv_weather.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
                tv_insurance.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
                iv_temperature.setImageResource(R.mipmap.mennu_icon_wenduhui);
                iv_mine.setImageResource(R.mipmap.menu_icon_wode2);
                iv_weather.setImageResource(R.mipmap.weather_nor);
                iv_family.setImageResource(R.mipmap.mennu_icon_shophui);
                iv_doctor.setImageResource(R.mipmap.mennu_icon_shophui);
                iv_insurance.setImageResource(R.mipmap.insurance_hui);
                break;
            case DoctorIndex://切换到doctor页
                tv_temperature.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
                tv_family.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
                tv_doctor.setTextColor(ContextCompat.getColor(mContext, R.color.yellow));
                tv_mine.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
                tv_weather.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
                tv_insurance.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
                iv_temperature.setImageResource(R.mipmap.mennu_icon_wenduhui);
                iv_family.setImageResource(R.mipmap.mennu_icon_shophui);
                iv_doctor.setImageResource(R.mipmap.mennu_icon_shop);
                iv_mine.setImageResource(R.mipmap.menu_icon_wode);
                iv_weather.setImageResource(R.mipmap.weather_nor);
                iv_insurance.setImageResource(R.mipmap.insurance_hui);

                break;
            case InsuranceIndex://切换到保险
                tv_temperature.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
                tv_mine.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
                tv_family.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
                tv_doctor.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
                tv_weather.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
                tv_insurance.setTextColor(ContextCompat.getColor(mContext, R.color.yellow));
                iv_temperature.setImageResource(R.mipmap.mennu_icon_wenduhui);
                iv_mine.setImageResource(R.mipmap.menu_icon_wode);
                iv_weather.setImageResource(R.mipmap.weather_nor);
                iv_family.setImageResource(R.mipmap.mennu_icon_shophui);
                iv_doctor.setImageResource(R.mipmap.mennu_icon_shophui);
                iv_insurance.setImageResource(R.mipmap.insurance_lv);
                break;

            case ShopIndex://切换到商城页
                tv_temperature.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
                tv_family.setTextColor(ContextCompat.getColor(mContext, R.color.yellow));
                tv_mine.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
                tv_doctor.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
                tv_weather.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
                tv_insurance.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
                iv_temperature.setImageResource(R.mipmap.mennu_icon_wenduhui);
                iv_family.setImageResource(R.mipmap.mennu_icon_shop);
                iv_mine.setImageResource(R.mipmap.menu_icon_wode);
                iv_doctor.setImageResource(R.mipmap.mennu_icon_shophui);
                iv_weather.setImageResource(R.mipmap.weather_nor);
                iv_insurance.setImageResource(R.mipmap.insurance_hui);
                break;

            case WeatherIndex://切换到天气页
                tv_temperature.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
                tv_mine.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
                tv_doctor.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
                tv_family.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
                tv_weather.setTextColor(ContextCompat.getColor(mContext, R.color.yellow));
                tv_insurance.setTextColor(ContextCompat.getColor(mContext, R.color.gray_text));
                iv_temperature.setImageResource(R.mipmap.mennu_icon_wenduhui);
                iv_mine.setImageResource(R.mipmap.menu_icon_wode);
                iv_weather.setImageResource(R.mipmap.weather_click);
                iv_family.setImageResource(R.mipmap.mennu_icon_shophui);
                iv_doctor.setImageResource(R.mipmap.mennu_icon_shophui);
                iv_insurance.setImageResource(R.mipmap.insurance_hui);
                break;
        }


    }

    /**
     * Click listener bound to one bottom-bar index. It repaints the bar at once, then moves the
     * pager to that index without animation. lastPageIndex is not written here; it changes only
     * when the pager reports a new selection through MyOnPagerChange.
     */
    class BottomButtonClick implements View.OnClickListener {
        int index = 0;

        public BottomButtonClick(int index) {
            this.index = index;

        }

        @Override
        public void onClick(View v) {
            changeBottomButtonState(index);
            Log.e("devpage", "index发烧早" + index);
            if (index != DoctorIndex) {

                viewPagerMain.setCurrentItem(index, false);
            } else {
                viewPagerMain.setCurrentItem(DoctorIndex, false);
            }
        }


    }

    /**
     * Starts every tracked permission as granted, then overwrites entries with the actual results,
     * so a permission absent from this request cannot trigger the toast. Example: a request
     * holding only ACCESS_FINE_LOCATION, denied, leaves FINE denied with WRITE_EXTERNAL_STORAGE
     * and CAMERA still granted, so the toast is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS) {
            Map<String, Integer> perms = new HashMap<String, Integer>();
            perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);

            for (int i = 0; i < permissions.length; i++)
                perms.put(permissions[i], grantResults[i]);
            if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || perms.get(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(MainActivity.this, getString(R.string.some_permission_denied), Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Collects the ungranted permissions among fine location and external storage. If any was
     * flagged by addPermission, their labels are joined into one message, for example "GPS, "
     * followed by the read_and_write string, and the request is sent only after the user taps OK.
     * Otherwise the missing ones are requested at once. With everything granted, nothing happens.
     */
    private void insertDummyContactWrapper() {
        List<String> permissionsNeeded = new ArrayList<String>();
        final List<String> permissionsList = new ArrayList<String>();
        if (!addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION))
            permissionsNeeded.add("GPS");
        if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionsNeeded.add(getString(R.string.read_and_write));
        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                // Need Rationale
                String message = getString(R.string.you_need_to_allow_the_following_permissions) + permissionsNeeded.get(0);
                for (int i = 1; i < permissionsNeeded.size(); i++)
                    message = message + ", " + permissionsNeeded.get(i);
                showMessageOKCancel(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                                        REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                            }
                        });
                return;
            }
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            return;
        }

    }

    /**
     * Adds the permission to the list when it is not granted. It returns false only in that case
     * and only when shouldShowRequestPermissionRationale is also false. A granted permission, or
     * an ungranted one with a rationale due, returns true.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            if (!shouldShowRequestPermissionRationale(permission))
                return false;
        }
        return true;
    }

    /**
     * The negative button has no listener, so cancelling only closes the dialog and leaves the
     * permissions unrequested.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(mContext)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), okListener)
                .setNegativeButton(getString(R.string.cancel), null)
                .create()
                .show();
    }

    @Override
    public void onBackPressed() {
        // WebView 页面先在页面内回退
        if (lastPageIndex == InsuranceIndex) {

            // isFragmentBack decides whether the fragment consumes the press through
            // doBackWebView; only when it does not does the press fall through to the exit logic
            // below.
            if (insuranceFragment.isFragmentBack()) {
                insuranceFragment.doBackWebView();
                return;
            }
        } else if (lastPageIndex == DoctorIndex) {
            if (doctorFragment.isFragmentBack()) {
                doctorFragment.doBackWebView();
                return;
            }
        }
        // A non-empty stored user id leads to the confirmation dialog; with no id the activity
        // finishes at once.
        if (preferencesUtils.getUserId() != null && !preferencesUtils.getUserId().isEmpty()) {
            showAskSignOutDialog(mContext);
        } else {
            finish();
        }
    }

    /**
     * Builds a confirmation dialog with a custom centered title: 22 sp text, color #33B5E5,
     * padding 10/40/10/30 px. Confirm dismisses the dialog and finishes the activity; cancel only
     * closes the dialog.
     */
    public void showAskSignOutDialog(Context mContext) {
        String message = getString(R.string.do_you_want_to_quit_the_application);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        TextView myMsg = new TextView(mContext);
        myMsg.setPadding(10, 40, 10, 30);
        myMsg.setGravity(Gravity.CENTER);
        myMsg.setText(getString(R.string.reminder));
        myMsg.setTextColor(Color.parseColor("#33B5E5"));
        myMsg.setTextSize(22);
        builder.setCustomTitle(myMsg);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.confirm),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();

                    }
                })
                .setNegativeButton(getString(R.string.cancel), null);
        builder.create().show();
    }

    /**
     * Only onPageSelected does any work: it repaints the bar for the new position and records that
     * position in lastPageIndex. Pager positions and the visible button indices coincide for 0, 1
     * and 2, so a position maps straight to a case in changeBottomButtonState.
     */
    class MyOnPagerChange implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            Log.e("devpage", "position=" + position);
            changeBottomButtonState(position);
            lastPageIndex = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
