/*
 * Screen for the alarm and shutdown thresholds and the four tone and vibration switches.
 * saveSetting checks the three numbers and converts the shutdown temperature to a whole Celsius
 * degree, refusing it outside the order's range. Only then does it store everything locally, write
 * the shutdown order to connected devices and, for a logged-in user, upload the settings. The two
 * static helpers take their context and handler as arguments, so they work without this screen.
 * MyHandler runs on the main looper, closes the loading dialog and finishes on UpdateSuccess.
 */
package com.dalvonor.healthy.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.blebluetooth.BluetoothUtils;
import com.dalvonor.healthy.blebluetooth.MyBluetoothDevice;
import com.dalvonor.healthy.db.BluetoothDevicesDao;
import com.dalvonor.healthy.https.HandlerHttpCallBack;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.MyTextUtils;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.views.MySomeDialog;

import java.math.BigDecimal;

import okhttp3.FormBody;

/**
 * 设备设置界面（报警温度、提示音、震动、自动关机温度）
 *
 * Values are shown from and saved to SharedPreferencesUtils in the unit now set. On save the
 * auto-shutdown order (Celsius) is written to every connected device; its write success makes
 * BluetoothUtils send SendAutoShutdownOrderSuccessBrocast, which closes TemperatureFragment's
 * reminder dialog. A logged-in user's settings also go to settingCtrl/updSettingApp.do.
 */
public class DeviceSettingActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "DeviceSettingActivity";
    private Context mContext;
    private MyHandler myHandler;
    private SharedPreferencesUtils preferencesUtils;
    private EditText et_high_temp, et_low_temp, et_shutdown_temp;
    private Switch switch_alarm_tone, switch_alarm_vibration, switch_end_tone, switch_end_vibration;
    private AlertDialog loadingDialog;

    /**
     * Message codes for HandlerHttpCallBack; success is only HandServerResult carrying
     * UpdateSuccess.
     */
    private final int HandServerResult = 1;
    private final int HandServerFailure = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_setting);
        mContext = this;
        myHandler = new MyHandler();
        preferencesUtils = new SharedPreferencesUtils(mContext);
        getSupportActionBar().hide();
        initView();
    }

    private void initView() {
        et_high_temp = findViewById(R.id.et_high_temp);
        et_low_temp = findViewById(R.id.et_low_temp);
        et_shutdown_temp = findViewById(R.id.et_shutdown_temp);
        switch_alarm_tone = findViewById(R.id.switch_alarm_tone);
        switch_alarm_vibration = findViewById(R.id.switch_alarm_vibration);
        switch_end_tone = findViewById(R.id.switch_end_tone);
        switch_end_vibration = findViewById(R.id.switch_end_vibration);
        findViewById(R.id.tv_back).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);

        // The same unit label follows all three fields, since the stored numbers are kept in that
        // unit.
        String unit = preferencesUtils.getTemperatureUnit();
        ((TextView) findViewById(R.id.tv_high_temp_unit)).setText(unit);
        ((TextView) findViewById(R.id.tv_low_temp_unit)).setText(unit);
        ((TextView) findViewById(R.id.tv_shutdown_temp_unit)).setText(unit);
        et_high_temp.setText(preferencesUtils.getHighWarnTemp());
        et_low_temp.setText(preferencesUtils.getLowWarnTemp());
        et_shutdown_temp.setText(preferencesUtils.getAutoShutdownTemp());
        // Switch flags are stored as "1" and "0"; any other stored value shows as off.
        switch_alarm_tone.setChecked("1".equals(preferencesUtils.getAlarmPromptTone()));
        switch_alarm_vibration.setChecked("1".equals(preferencesUtils.getAlarmVibrationPrompt()));
        switch_end_tone.setChecked("1".equals(preferencesUtils.getEndPromptTone()));
        switch_end_vibration.setChecked("1".equals(preferencesUtils.getEndVibrationPrompt()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_ok:
                saveSetting();
                break;
            default:
                break;
        }
    }

    /**
     * Plain decimal text of a number, or null when the text is not one ("", "abc", "NaN").
     */
    private static String toNumberText(String text) {
        try {
            // Surrounding spaces are removed first; for example, " 1e2 " gives "100" and "036.50"
            // gives "36.50".
            return new BigDecimal(text.trim()).toPlainString();
        } catch (NumberFormatException e) {
            // BigDecimal throws NumberFormatException for empty text, letters, NaN and Infinity,
            // so all of these become null.
            return null;
        }
    }

    private void saveSetting() {
        String high = toNumberText(et_high_temp.getText().toString());
        String low = toNumberText(et_low_temp.getText().toString());
        String shutdown = toNumberText(et_shutdown_temp.getText().toString());
        // All three fields are checked before anything is saved, so one bad field leaves every
        // stored setting unchanged.
        if (high == null || low == null || shutdown == null) {
            MyToaskUtils.showCenterToask(mContext, getString(R.string.setting_not_a_number));
            return;
        }
        // The A4 order takes a whole Celsius degree in one byte, with a check byte of temp + 0xA8:
        // getAutoShutdownOrder cannot encode a value outside 0..87.
        int shutdownCentigrade;
        if ("℃".equals(preferencesUtils.getTemperatureUnit())) {
            // Math.round rounds half up: 37.5 gives 38, -0.5 gives 0 and is accepted, and -0.6
            // gives -1 and is refused.
            shutdownCentigrade = Math.round(Float.parseFloat(shutdown));
        } else {
            // Fahrenheit input is converted first and the converted text is rounded the same way;
            // only the order uses Celsius.
            shutdownCentigrade = Math.round(Float.parseFloat(MyTextUtils.fahrenheitToCentigrade(Double.parseDouble(shutdown))));
        }
        // The top is 87 because 87 + 0xA8 = 0xFF. In Celsius, a huge value such as 1e400 parses to
        // infinity, which Math.round turns into Integer.MAX_VALUE, so it is refused here too.
        if (shutdownCentigrade < 0 || shutdownCentigrade > 87) {
            MyToaskUtils.showCenterToask(mContext, getString(R.string.setting_shutdown_out_of_range));
            return;
        }

        preferencesUtils.setHighWarnTemp(high);
        preferencesUtils.setLowWarnTemp(low);
        // Stored as normalized number text in the current unit, not as the rounded Celsius degree
        // sent to devices.
        preferencesUtils.setAutoShutdownTemp(shutdown);
        preferencesUtils.setAlarmPromptTone(switch_alarm_tone.isChecked() ? "1" : "0");
        preferencesUtils.setAlarmVibrationPrompt(switch_alarm_vibration.isChecked() ? "1" : "0");
        preferencesUtils.setEndPromptTone(switch_end_tone.isChecked() ? "1" : "0");
        preferencesUtils.setEndVibrationPrompt(switch_end_vibration.isChecked() ? "1" : "0");

        // The order goes to devices whether or not a user is logged in, and a later upload failure
        // does not undo it.
        writeOrderToConnectedDevices(mContext, BluetoothUtils.getAutoShutdownOrder(shutdownCentigrade));

        // Without a login, the save ends with local storage and device writes only.
        if (preferencesUtils.getUserId().isEmpty()) {
            MyToaskUtils.showCenterToask(mContext, getString(R.string.setting_saved));
            finish();
            return;
        }
        loadingDialog = MySomeDialog.createLoadingDialog(mContext, getString(R.string.setting_saving), true, false);
        loadingDialog.show();
        // The screen stays open behind the loading dialog until MyHandler gets the answer.
        updSettingApp(mContext, preferencesUtils, myHandler, HandServerResult, HandServerFailure);
    }

    /**
     * Writes an order to every connected device with the service and write UUIDs saved for it.
     * Devices not saved, or saved without a service, are skipped. The application context is
     * used, so the write callbacks (run after this screen may be gone) can still broadcast.
     */
    public static void writeOrderToConnectedDevices(Context context, byte[] order) {
        Context appContext = context.getApplicationContext();
        try {
            for (BleDevice bleDevice : BleManager.getInstance().getAllConnectedDevice()) {
                MyBluetoothDevice device = BluetoothDevicesDao.findDeviceByDeviceMac(appContext, bleDevice.getMac());
                if (device == null || device.getServiceUUID() == null || device.getServiceUUID().isEmpty()) {
                    continue;
                }
                BluetoothUtils.writeDeviceOrder(appContext, bleDevice, device.getServiceUUID(), device.getWriteUUID(), order);
            }
        } catch (Exception e) {
            // An exception ends the loop, so devices after the one that threw get no order.
            Log.e(TAG, "writeOrderToConnectedDevices: " + e.getMessage());
        }
    }

    /**
     * Sends the stored settings of the logged-in user with AppSetting's field names. The
     * "result" word goes to handler as resultWhat, a failure text as failureWhat.
     */
    public static void updSettingApp(Context context, SharedPreferencesUtils preferences, final Handler handler,
                                     final int resultWhat, final int failureWhat) {
        // Every value is read from preferences, so saveSetting must store the new values before
        // calling this; setTempmode carries the unit symbol itself, such as "℃".
        FormBody formBody = new FormBody.Builder()
                .add("userId", preferences.getUserId())
                .add("setTempmode", preferences.getTemperatureUnit())
                .add("setHighTempAlarm", preferences.getHighWarnTemp())
                .add("setLowTempAlarm", preferences.getLowWarnTemp())
                .add("setAlarmPromptTone", preferences.getAlarmPromptTone())
                .add("setAlarmVibrationPrompt", preferences.getAlarmVibrationPrompt())
                .add("setEndPromptTone", preferences.getEndPromptTone())
                .add("setEndVibrationPrompt", preferences.getEndVibrationPrompt())
                .add("setAutoShutLowest", preferences.getAutoShutdownTemp())
                .build();
        GeneralHttpConnector.sendGeneralRequestBody(context, "settingCtrl/updSettingApp.do", formBody, new HandlerHttpCallBack(handler, resultWhat, failureWhat));
    }

    @Override
    protected void onDestroy() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Stops a late answer from toasting or finishing a destroyed screen.
        myHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    class MyHandler extends Handler {
        MyHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // The settings are already stored on the phone; a server failure only says so.
            if (msg.what == HandServerResult && "UpdateSuccess".equals(msg.obj.toString())) {
                MyToaskUtils.showCenterToask(mContext, getString(R.string.setting_saved));
                finish();
            } else {
                // Any other answer, or a failed request, keeps the screen open so the user can
                // save again; msg.obj gives the server's word or the failure text.
                MyToaskUtils.showCenterToask(mContext, getString(R.string.setting_upload_failed) + msg.obj.toString());
            }
        }
    }
}
