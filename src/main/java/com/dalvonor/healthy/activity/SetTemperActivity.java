/*
 * Lets the user pick the temperature unit and the compensation for the last connected device, and
 * applies both when OK is pressed. initView reads the stored unit and device MAC into the radio
 * buttons and the input field. saveSetting stores the compensation first and stops early if the
 * unit is unchanged. Otherwise it converts the thresholds, stores the unit, writes the order to
 * the devices, broadcasts, and uploads through DeviceSettingActivity.updSettingApp. MyHandler
 * receives the upload outcome on the main thread, closes the loading dialog and finishes the
 * screen whatever the result.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.utils.BroadcastUtil;
import com.dalvonor.healthy.utils.MyTextUtils;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.views.MySomeDialog;

import java.math.BigDecimal;

/**
 * 温度设置界面（单位、温度补偿）
 *
 * The unit is ℃ or ℉. A change converts the stored high, low and auto-shutdown thresholds to
 * the new unit, saves it, writes the unit order (A204AA50 Celsius, A204BB71 Fahrenheit) to every
 * connected device, broadcasts SetDeviceCentigradeSuccessBroadcast or
 * SetDeviceFahrenheitSuccessBroadcast and, for a logged-in user, sends the settings to the server.
 * The compensation belongs to the last connected device (TemperatureFragment adds it to each
 * reading of that device, in the unit set); empty means none.
 */
public class SetTemperActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "SetTemperActivity";
    private Context mContext;
    /**
     * Receives the upload outcome from updSettingApp as HandServerResult or HandServerFailure;
     * onDestroy drops its pending messages.
     */
    private MyHandler myHandler;
    private SharedPreferencesUtils preferencesUtils;
    private RadioButton rb_centigrade, rb_fahrenheit;
    private EditText et_compensation;
    private TextView tv_compensation_unit;
    /**
     * Read once in initView; when it is empty the field is disabled and saveSetting leaves the
     * stored compensation alone.
     */
    private String deviceMac;
    /**
     * Only exists while an upload is pending; it is closed by MyHandler or by onDestroy, whichever
     * comes first.
     */
    private AlertDialog loadingDialog;

    /**
     * These codes are handed to updSettingApp; MyHandler counts anything other than
     * HandServerResult carrying "UpdateSuccess" as a failure.
     */
    private final int HandServerResult = 1;
    private final int HandServerFailure = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_temper);
        mContext = this;
        myHandler = new MyHandler();
        preferencesUtils = new SharedPreferencesUtils(mContext);
        getSupportActionBar().hide();
        initView();
    }

    private void initView() {
        RadioGroup rg_unit = findViewById(R.id.rg_unit);
        rb_centigrade = findViewById(R.id.rb_centigrade);
        rb_fahrenheit = findViewById(R.id.rb_fahrenheit);
        et_compensation = findViewById(R.id.et_compensation);
        tv_compensation_unit = findViewById(R.id.tv_compensation_unit);
        TextView tv_compensation_device = findViewById(R.id.tv_compensation_device);
        findViewById(R.id.tv_back).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);

        // Any stored unit other than "℉", empty included, starts with Celsius checked.
        if ("℉".equals(preferencesUtils.getTemperatureUnit())) {
            rb_fahrenheit.setChecked(true);
        } else {
            rb_centigrade.setChecked(true);
        }
        tv_compensation_unit.setText(preferencesUtils.getTemperatureUnit());
        // The compensation follows the unit picked, as it is added to readings in that unit.
        rg_unit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                tv_compensation_unit.setText(checkedId == R.id.rb_fahrenheit ? "℉" : "℃");
            }
        });

        deviceMac = preferencesUtils.getLastConnectDeviceMac();
        if (deviceMac.isEmpty()) {
            tv_compensation_device.setText(getString(R.string.setting_no_device));
            et_compensation.setEnabled(false);
        } else {
            tv_compensation_device.setText(getString(R.string.setting_compensation_device, deviceMac));
            et_compensation.setText(preferencesUtils.getCompensationTemperature(deviceMac));
        }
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

    private void saveSetting() {
        // The compensation is written before the unit check, so it is kept even when only the
        // compensation changed.
        if (!deviceMac.isEmpty()) {
            String compensation = et_compensation.getText().toString().trim();
            if (!compensation.isEmpty()) {
                // TemperatureFragment reads it with new BigDecimal, so it must parse as one.
                try {
                    // Normalises the text, e.g. "0.50" stays "0.50" and "1e1" becomes "10"; an
                    // empty field is stored as "" and means no compensation.
                    compensation = new BigDecimal(compensation).toPlainString();
                } catch (NumberFormatException e) {
                    MyToaskUtils.showCenterToask(mContext, getString(R.string.setting_compensation_not_number));
                    // On bad input nothing is stored, neither the compensation nor the unit, and
                    // the screen stays open for correction.
                    return;
                }
            }
            preferencesUtils.setCompensationTemperature(deviceMac, compensation);
        }

        String newUnit = rb_fahrenheit.isChecked() ? "℉" : "℃";
        // With the same unit only the compensation was written: no device order, no broadcast, no
        // upload.
        if (newUnit.equals(preferencesUtils.getTemperatureUnit())) {
            MyToaskUtils.showCenterToask(mContext, getString(R.string.setting_saved));
            finish();
            return;
        }

        boolean toFahrenheit = "℉".equals(newUnit);
        // Each threshold is converted while the old unit is still stored, e.g. 37.5 ℃ becomes 99.5
        // ℉ (37.5 × 1.8 + 32); setTemperatureUnit must stay after these three lines.
        preferencesUtils.setHighWarnTemp(convert(preferencesUtils.getHighWarnTemp(), toFahrenheit));
        preferencesUtils.setLowWarnTemp(convert(preferencesUtils.getLowWarnTemp(), toFahrenheit));
        preferencesUtils.setAutoShutdownTemp(convert(preferencesUtils.getAutoShutdownTemp(), toFahrenheit));
        preferencesUtils.setTemperatureUnit(newUnit);

        // A unit write's success makes BluetoothUtils send the shutdown order (in Celsius) and a
        // battery query after it.
        DeviceSettingActivity.writeOrderToConnectedDevices(mContext,
                MyTextUtils.hexToBytes(toFahrenheit ? "A204BB71" : "A204AA50"));
        // TemperatureFragment redraws in the new unit.
        BroadcastUtil.sendBroadcast(mContext, toFahrenheit ? "com.dalvonor.healthy.SetDeviceFahrenheitSuccessBroadcast"
                : "com.dalvonor.healthy.SetDeviceCentigradeSuccessBroadcast");

        // Without a logged-in user the settings stay on the phone and the screen closes at once.
        if (preferencesUtils.getUserId().isEmpty()) {
            MyToaskUtils.showCenterToask(mContext, getString(R.string.setting_saved));
            finish();
            return;
        }
        loadingDialog = MySomeDialog.createLoadingDialog(mContext, getString(R.string.setting_saving), true, false);
        loadingDialog.show();
        // The values uploaded come from preferencesUtils, which already holds the new unit and the
        // converted thresholds.
        DeviceSettingActivity.updSettingApp(mContext, preferencesUtils, myHandler, HandServerResult, HandServerFailure);
    }

    /**
     * A stored threshold in the other unit ("#0.0"); text that is not a number is kept as it is.
     */
    private String convert(String value, boolean toFahrenheit) {
        try {
            // Text that fails to parse, e.g. "abc", is logged and returned as it is.
            double number = Double.parseDouble(value);
            return toFahrenheit ? MyTextUtils.centigradeToFahrenheit(number) : MyTextUtils.fahrenheitToCentigrade(number);
        } catch (NumberFormatException e) {
            Log.e(TAG, "convert: " + value);
            return value;
        }
    }

    @Override
    protected void onDestroy() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Drops pending results so handleMessage cannot dismiss or finish after the activity is
        // gone.
        myHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    class MyHandler extends Handler {
        MyHandler() {
            // Bound to the main looper, so results posted from the network thread can touch views
            // and dialogs.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // Everything is already stored on the phone; a server failure only says so.
            if (msg.what == HandServerResult && "UpdateSuccess".equals(msg.obj.toString())) {
                MyToaskUtils.showCenterToask(mContext, getString(R.string.setting_saved));
            } else {
                MyToaskUtils.showCenterToask(mContext, getString(R.string.setting_upload_failed) + msg.obj.toString());
            }
            // The screen closes on success and on failure alike.
            finish();
        }
    }
}
