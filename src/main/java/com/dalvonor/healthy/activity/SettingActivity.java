/*
 * Settings screen that checks for a newer app version and logs the user out. selNewVersionApp
 * shows a loading dialog and posts an empty form. HandlerHttpCallBack then routes the reply or the
 * failure text to myHandler on the main thread. myHandler closes the dialog; a reply goes to
 * dealwithVersionResult, which parses the JSON, compares versionCode with
 * BuildConfig.VERSION_CODE, and offers the download in a dialog. logOut empties every stored user
 * field and returns RESULT_OK.
 */
package com.dalvonor.healthy.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvonor.healthy.BuildConfig;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.Service.DownloadApkService;
import com.dalvonor.healthy.https.HandlerHttpCallBack;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.ServiceUtil;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.views.MySomeDialog;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.FormBody;

/**
 * 系统设置：检查新版本（较新时询问后由 DownloadApkService 下载），退出登录（清除保存的用户，
 * RESULT_OK：MainActivity 随后打开 IndexActivity）。
 */
public class SettingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Passed to HandlerHttpCallBack as the success and failure codes; myHandler switches on them.
     */
    private static final int MSG_VERSION_RESULT = 1;
    private static final int MSG_VERSION_FAILED = 2;

    private Context mContext;
    private SharedPreferencesUtils preferencesUtils;
    private ImageView iv_back;
    private RelativeLayout relayout_check_version, relayout_log_out;
    private TextView tv_version;
    private AlertDialog loadingDialog;

    /**
     * The anonymous handler runs on the main looper and holds the activity, so onDestroy clears
     * its queue.
     */
    private final Handler myHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The loading dialog is closed before either outcome is handled.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            switch (msg.what) {
                case MSG_VERSION_RESULT:
                    dealwithVersionResult(msg.obj.toString());
                    break;
                case MSG_VERSION_FAILED:
                    MyToaskUtils.showCenterToask(mContext,
                            getString(R.string.account_version_check_failed, msg.obj.toString()));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        mContext = this;
        preferencesUtils = new SharedPreferencesUtils(this);
        getSupportActionBar().hide();
        iv_back = findViewById(R.id.iv_back);
        relayout_check_version = findViewById(R.id.relayout_check_version);
        relayout_log_out = findViewById(R.id.relayout_log_out);
        tv_version = findViewById(R.id.tv_version);
        tv_version.setText(getString(R.string.account_current_version, BuildConfig.VERSION_NAME));
        iv_back.setOnClickListener(this);
        relayout_check_version.setOnClickListener(this);
        relayout_log_out.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        } else if (v.getId() == R.id.relayout_check_version) {
            selNewVersionApp();
        } else if (v.getId() == R.id.relayout_log_out) {
            logOut();
        }
    }

    private void selNewVersionApp() {
        loadingDialog = MySomeDialog.createLoadingDialog(mContext, getString(R.string.account_checking_version), true, false);
        loadingDialog.show();
        // The request carries no parameters.
        FormBody mFormBody = new FormBody.Builder().build();
        GeneralHttpConnector.sendGeneralRequestBody(mContext, "appCtrl/selNewVersionApp.do", mFormBody, new HandlerHttpCallBack(myHandler, MSG_VERSION_RESULT, MSG_VERSION_FAILED));
    }

    /**
     * result: {"versionCode": n, "url": "..."}
     */
    private void dealwithVersionResult(String result) {
        // Declared final so the "update now" listener can capture them after the try block.
        final int versionCode;
        final String url;
        try {
            JSONObject jsonObject = new JSONObject(result);
            versionCode = jsonObject.getInt("versionCode");
            url = jsonObject.getString("url");
        } catch (JSONException e) {
            // Bad JSON, or a missing versionCode or url, shows the failure toast with the raw
            // reply.
            MyToaskUtils.showCenterToask(mContext, getString(R.string.account_version_check_failed, result));
            return;
        }
        // An equal or lower code means the app is up to date, e.g. server 12 and app 12 gives the
        // toast and no dialog.
        if (versionCode <= BuildConfig.VERSION_CODE) {
            MyToaskUtils.showCenterToask(mContext, getString(R.string.account_newest_version));
            return;
        }
        new AlertDialog.Builder(mContext)
                .setTitle(getString(R.string.account_new_version_found))
                .setMessage(getString(R.string.account_new_version_msg, versionCode))
                .setPositiveButton(getString(R.string.account_update_now), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The download address travels to DownloadApkService as extra "url".
                        Intent intent = new Intent(mContext, DownloadApkService.class);
                        intent.putExtra("url", url);
                        ServiceUtil.startService(mContext, intent);
                        MyToaskUtils.showCenterToask(mContext, getString(R.string.download));
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .create()
                .show();
    }

    /**
     * 退出登录：清除保存的用户
     */
    private void logOut() {
        // Every field becomes an empty string; an empty user id is what other screens, such as
        // SetTemperActivity, treat as logged out.
        preferencesUtils.setUserId("");
        preferencesUtils.setPassword("");
        preferencesUtils.setUserCode("");
        preferencesUtils.setUserName("");
        preferencesUtils.setUserPhone("");
        preferencesUtils.setUserBirthday("");
        preferencesUtils.setUserEmail("");
        preferencesUtils.setUserIcon("");
        preferencesUtils.setUserPhoneModel("");
        preferencesUtils.setUserCreateTime("");
        preferencesUtils.setGridPhone("");
        preferencesUtils.setLastLoginTime("");
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Pending replies are removed first, so a late result cannot open a dialog on a destroyed
        // activity.
        myHandler.removeCallbacksAndMessages(null);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }
}
