/*
 * Launch screen that gates the app. The usage agreement must be accepted first; a still-valid
 * saved login then goes straight to MainActivity, and otherwise the login form is shown with an
 * option to continue without logging in. The agreement dialog and the login request post to the
 * same main-looper handler, which closes the loading dialog and dispatches on the message code. A
 * successful login stores the returned profile before MainActivity opens, and every path to
 * MainActivity finishes this screen.
 */
package com.dalvonor.healthy.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.dialog.ArgeementDialog;
import com.dalvonor.healthy.entity.UserInfo;
import com.dalvonor.healthy.https.HandlerHttpCallBack;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.MyDateUtils;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.utils.SomeUtil;
import com.dalvonor.healthy.views.MySomeDialog;

import okhttp3.FormBody;

/**
 * 启动页：先同意使用协议，已登录（30天内）直接进入主页，否则显示登录表单，也可不登录进入。
 */
public class IndexActivity extends AppCompatActivity implements View.OnClickListener {

    // ArgeementDialog sends DIALOG_AGREE (1) and DIALOG_NONUSE (2) to the same handler
    private static final int MSG_LOGIN_RESULT = 3;
    /**
     * Codes 3 and 4 keep clear of the dialog's 1 and 2, since all four share myHandler.
     */
    private static final int MSG_LOGIN_FAILED = 4;

    private Context mContext;
    private SharedPreferencesUtils preferencesUtils;
    private EditText et_account, et_password;
    private Button btn_login;
    private TextView tv_skip_login;
    private AlertDialog loadingDialog;
    /**
     * The account the last login request was sent with; it is stored as userCode only when that
     * request succeeds.
     */
    private String loginAccount = "";

    private final Handler myHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The check skips a null or hidden dialog, so it does nothing for the agreement
            // dialog's messages.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            switch (msg.what) {
                case ArgeementDialog.DIALOG_AGREE:
                    preferencesUtils.saveAgreement(true);
                    // After agreeing, a still-valid login goes straight on; otherwise the login
                    // form stays.
                    goOnIfLoggedIn();
                    break;
                case ArgeementDialog.DIALOG_NONUSE:
                    // Declining closes this launch screen without going any further.
                    finish();
                    break;
                case MSG_LOGIN_RESULT:
                    // Trimmed so surrounding whitespace does not defeat the exact PassError and
                    // HasNotRegister matches.
                    dealwithLoginResult(msg.obj.toString().trim());
                    break;
                case MSG_LOGIN_FAILED:
                    MyToaskUtils.showCenterToask(mContext,
                            getString(R.string.account_connection_failed, msg.obj.toString()));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);
        mContext = this;
        preferencesUtils = new SharedPreferencesUtils(this);
        getSupportActionBar().hide();
        initView();

        if (!preferencesUtils.getAgreement()) {
            ArgeementDialog dialog = new ArgeementDialog(this, R.style.MyDialog, myHandler);
            // Not cancelable, so back or an outside tap cannot dismiss it, and the user must agree
            // or decline.
            dialog.setCancelable(false);
            dialog.show();
        } else {
            goOnIfLoggedIn();
        }
    }

    private void initView() {
        et_account = findViewById(R.id.et_account);
        et_password = findViewById(R.id.et_password);
        btn_login = findViewById(R.id.btn_login);
        tv_skip_login = findViewById(R.id.tv_skip_login);
        btn_login.setOnClickListener(this);
        tv_skip_login.setOnClickListener(this);
        // Prefills the account last logged in with; the password field is never filled here.
        et_account.setText(preferencesUtils.getUserCode());
    }

    /**
     * 已登录且未超过30天：直接进入主页
     */
    private void goOnIfLoggedIn() {
        // Both must hold: a stored user id, and a last login time that isLoginTimeOut does not
        // reject.
        if (!preferencesUtils.getUserId().isEmpty() && !preferencesUtils.isLoginTimeOut()) {
            goToMain();
        }
    }

    private void goToMain() {
        startActivity(new Intent(mContext, MainActivity.class));
        // Finishing stops back from returning to the launch screen from MainActivity.
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_login) {
            login();
        } else if (v.getId() == R.id.tv_skip_login) {
            // Skipping enters MainActivity with whatever user id is stored, which may be empty.
            goToMain();
        }
    }

    private void login() {
        String account = et_account.getText().toString().trim();
        // The password is not trimmed, so spaces are part of it; the account is trimmed.
        String password = et_password.getText().toString();
        if (account.isEmpty()) {
            MyToaskUtils.showCenterToask(mContext, getString(R.string.account_please_enter_account));
            return;
        }
        if (password.isEmpty()) {
            MyToaskUtils.showCenterToask(mContext, getString(R.string.account_please_enter_password));
            return;
        }
        // Saved before sending, so the stored userCode is the account actually sent, even if the
        // field is edited while waiting.
        loginAccount = account;
        loadingDialog = MySomeDialog.createLoadingDialog(mContext, getString(R.string.account_logging_in), true, false);
        loadingDialog.show();
        FormBody mFormBody = new FormBody.Builder()
                .add("userCode", account)
                .add("userPassword", password)
                .build();
        GeneralHttpConnector.sendGeneralRequestBody(mContext, "userCtrl/loginApp.do", mFormBody, new HandlerHttpCallBack(myHandler, MSG_LOGIN_RESULT, MSG_LOGIN_FAILED));
    }

    /**
     * 登录结果：PassError、HasNotRegister，或用户信息（保存方式同 MainActivity.dealwithLoginResult）
     */
    private void dealwithLoginResult(String result) {
        if ("PassError".equals(result)) {
            MyToaskUtils.showTopToask(mContext, getString(R.string.password_error));
            return;
        }
        if ("HasNotRegister".equals(result)) {
            MyToaskUtils.showTopToask(mContext, getString(R.string.the_account_is_not_registered_please_register_first));
            return;
        }
        UserInfo userInfo = null;
        try {
            // A parse error thrown as a RuntimeException is treated like a missing user: the
            // failure toast shows the raw text.
            userInfo = SomeUtil.getObj(result, UserInfo.class);
        } catch (RuntimeException e) {
            userInfo = null;
        }
        if (userInfo == null || userInfo.getUserId() == null) {
            MyToaskUtils.showCenterToask(mContext, getString(R.string.account_login_failed, result));
            return;
        }
        // Records the current time as the last login, then the profile fields as returned, before
        // leaving.
        preferencesUtils.setLastLoginTime(MyDateUtils.getDateTimeNow(null));
        preferencesUtils.setUserPhone(userInfo.getPhone());
        preferencesUtils.setPassword(userInfo.getUserPassword());
        // The id is stored as text; an empty id elsewhere means no one is logged in.
        preferencesUtils.setUserId(String.valueOf(userInfo.getUserId()));
        preferencesUtils.setUserName(userInfo.getUserName());
        preferencesUtils.setUserBirthday(userInfo.getUserBirthday());
        preferencesUtils.setUserEmail(userInfo.getUserEmail());
        preferencesUtils.setUserIcon(userInfo.getUserIcon());
        preferencesUtils.setUserPhoneModel(userInfo.getUserPhoneModel());
        preferencesUtils.setUserCreateTime(userInfo.getUserCreateTime());
        preferencesUtils.setGridPhone(userInfo.getGridPhone());
        preferencesUtils.setUserCode(loginAccount);
        goToMain();
    }

    @Override
    protected void onDestroy() {
        // Queued messages are dropped first, so a late login answer cannot start MainActivity from
        // a destroyed screen.
        myHandler.removeCallbacksAndMessages(null);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }
}
