/*
 * Password change screen. updPwd checks the three fields locally, including the old password
 * against the one saved at login, and only then posts the change. The answer comes back through
 * the main-looper handler to dealwithUpdateResult, which turns the server word into a toast and,
 * on success, a RESULT_OK finish.
 */
package com.dalvonor.healthy.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.https.HandlerHttpCallBack;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.views.MySomeDialog;

import okhttp3.FormBody;

/**
 * 修改密码：旧密码、新密码、重复新密码。成功后清除保存的登录（userId、密码），
 * RESULT_OK：MineFragment 随后打开 IndexActivity 重新登录。
 */
public class ReSetPwdActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Message codes given to HandlerHttpCallBack for a server answer and for a failed request.
     */
    private static final int MSG_UPDATE_RESULT = 1;
    private static final int MSG_UPDATE_FAILED = 2;

    private Context mContext;
    private SharedPreferencesUtils preferencesUtils;
    private ImageView iv_back;
    private EditText et_old_pwd, et_new_pwd, et_repeat_pwd;
    private Button btn_save;
    private AlertDialog loadingDialog;

    private final Handler myHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The dialog closes for either outcome, so the form can be used again.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            switch (msg.what) {
                case MSG_UPDATE_RESULT:
                    // Trimmed so whitespace around the server word does not defeat the exact
                    // matches.
                    dealwithUpdateResult(msg.obj.toString().trim());
                    break;
                case MSG_UPDATE_FAILED:
                    MyToaskUtils.showCenterToask(mContext,
                            getString(R.string.account_connection_failed, msg.obj.toString()));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_re_set_pwd);
        mContext = this;
        preferencesUtils = new SharedPreferencesUtils(this);
        getSupportActionBar().hide();
        iv_back = findViewById(R.id.iv_back);
        et_old_pwd = findViewById(R.id.et_old_pwd);
        et_new_pwd = findViewById(R.id.et_new_pwd);
        et_repeat_pwd = findViewById(R.id.et_repeat_pwd);
        btn_save = findViewById(R.id.btn_save);
        iv_back.setOnClickListener(this);
        btn_save.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        } else if (v.getId() == R.id.btn_save) {
            updPwd();
        }
    }

    private void updPwd() {
        // None of the three passwords is trimmed; spaces count as characters.
        String oldPwd = et_old_pwd.getText().toString();
        String newPwd = et_new_pwd.getText().toString();
        String repeatPwd = et_repeat_pwd.getText().toString();
        // Checks run in order and stop at the first failure: empty fields first, then the old
        // password, then the repeat.
        if (oldPwd.isEmpty()) {
            MyToaskUtils.showCenterToask(mContext, getString(R.string.account_please_enter_old_password));
            return;
        }
        if (newPwd.isEmpty()) {
            MyToaskUtils.showCenterToask(mContext, getString(R.string.account_please_enter_new_password));
            return;
        }
        if (repeatPwd.isEmpty()) {
            MyToaskUtils.showCenterToask(mContext, getString(R.string.account_please_repeat_password));
            return;
        }
        // Compared with the password saved at login; once a successful change has cleared it,
        // every old password fails here until the next login stores one.
        if (!oldPwd.equals(preferencesUtils.getPassword())) {
            MyToaskUtils.showCenterToask(mContext, getString(R.string.account_old_password_wrong));
            return;
        }
        // An exact comparison, with case and spaces included.
        if (!newPwd.equals(repeatPwd)) {
            MyToaskUtils.showCenterToask(mContext, getString(R.string.account_passwords_differ));
            return;
        }
        loadingDialog = MySomeDialog.createLoadingDialog(mContext, getString(R.string.account_saving), true, false);
        loadingDialog.show();
        FormBody mFormBody = new FormBody.Builder()
                .add("userId", preferencesUtils.getUserId())
                .add("oldPassword", oldPwd)
                .add("newPassword", newPwd)
                .build();
        // The answer or the failure text reaches myHandler on the main thread.
        GeneralHttpConnector.sendGeneralRequestBody(mContext, "userCtrl/updPwdApp.do", mFormBody, new HandlerHttpCallBack(myHandler, MSG_UPDATE_RESULT, MSG_UPDATE_FAILED));
    }

    private void dealwithUpdateResult(String result) {
        if ("UpdateSuccess".equals(result)) {
            // Clearing the id makes IndexActivity's login check fail, so the next launch shows the
            // login form.
            preferencesUtils.setUserId("");
            preferencesUtils.setPassword("");
            MyToaskUtils.showCenterToask(mContext, getString(R.string.account_password_changed));
            setResult(RESULT_OK);
            finish();
        } else if ("PassError".equals(result)) {
            MyToaskUtils.showCenterToask(mContext, getString(R.string.password_error));
        } else {
            // Any other word is shown inside the failure message.
            MyToaskUtils.showCenterToask(mContext, getString(R.string.account_password_change_failed, result));
        }
    }

    @Override
    protected void onDestroy() {
        // Dropping queued messages keeps a late answer from clearing the login or finishing after
        // destruction.
        myHandler.removeCallbacksAndMessages(null);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }
}
