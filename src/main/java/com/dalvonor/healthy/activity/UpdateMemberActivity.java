/*
 * Edit form for one family member. onCreate needs the "selectFamily" extra; initView fills the
 * name, sex and birthday from it. initDatePicker builds a date-only picker whose choice replaces
 * the birthday text. OK checks the name, shows a loading dialog and posts the form through
 * sendFamilyRequest. MyHandler handles the reply on the main thread: it closes the dialog and
 * either finishes or reports the failure.
 */
package com.dalvonor.healthy.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.entity.Family;
import com.dalvonor.healthy.https.HandlerHttpCallBack;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.BroadcastUtil;
import com.dalvonor.healthy.utils.MyDateUtils;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.SomeUtil;
import com.dalvonor.healthy.views.CustomDatePicker;
import com.dalvonor.healthy.views.MySomeDialog;

import okhttp3.FormBody;

/**
 * 修改家人界面
 *
 * Extra "selectFamily" (Family). Save sends famId, famName, famSex, famBirthday to
 * familyCtrl/updFamilyApp.do; "UpdateSuccess" sends UpdateFamilySuccessBroadcast and finishes
 * with RESULT_OK. Deleting a member is in the family list's menu (FamilyFragment).
 */
public class UpdateMemberActivity extends AppCompatActivity implements View.OnClickListener {
    private Context mContext;
    /**
     * Receives the update outcome as HandUpdateResult or HandUpdateFailure.
     */
    private MyHandler myHandler;
    private Family selectFamily;
    private EditText et_name;
    private RadioButton rb_male;
    private RadioButton rb_female;
    private TextView tv_birthday;
    private CustomDatePicker customDatePicker;
    private AlertDialog loadingDialog;

    /**
     * The two codes differ, so the handler's switch can tell a server reply from a request
     * failure.
     */
    private final int HandUpdateResult = 1;
    private final int HandUpdateFailure = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_member);
        mContext = this;
        myHandler = new MyHandler();
        getSupportActionBar().hide();
        selectFamily = (Family) getIntent().getSerializableExtra("selectFamily");
        // Without a member there is nothing to edit.
        if (selectFamily == null) {
            finish();
            return;
        }
        initView();
        initDatePicker();
    }

    private void initView() {
        et_name = findViewById(R.id.et_name);
        rb_male = findViewById(R.id.rb_male);
        rb_female = findViewById(R.id.rb_female);
        tv_birthday = findViewById(R.id.tv_birthday);
        findViewById(R.id.tv_back).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
        tv_birthday.setOnClickListener(this);

        et_name.setText(selectFamily.getFamName());
        SomeUtil.moveFocus(et_name);
        // "0" is female; anything else shows as male.
        if ("0".equals(selectFamily.getFamSex())) {
            rb_female.setChecked(true);
        } else {
            rb_male.setChecked(true);
        }
        String birthday = selectFamily.getFamBirthday();
        // A missing birthday falls back to today, and that date is sent on save unless the user
        // changes it.
        if (birthday == null || birthday.isEmpty()) {
            birthday = MyDateUtils.getDateTimeNow("yyyy-MM-dd");
        }
        // A birthday stored with a time keeps only its date.
        tv_birthday.setText(birthday.split(" ")[0]);
    }

    private void initDatePicker() {
        customDatePicker = new CustomDatePicker(this, new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) {
                tv_birthday.setText(time.split(" ")[0]);
            }
        }, "1900-01-01 00:00", MyDateUtils.getDateTimeNow("yyyy-MM-dd HH:mm"));
        customDatePicker.showSpecificTime(false);
        customDatePicker.setIsLoop(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_birthday:
                // The picker takes "yyyy-MM-dd HH:mm", so midnight is appended, e.g. "1990-05-03
                // 00:00".
                customDatePicker.show(tv_birthday.getText().toString() + " 00:00");
                break;
            case R.id.tv_ok:
                String name = et_name.getText().toString().trim();
                // An empty or whitespace-only name stops before any request is sent.
                if (name.isEmpty()) {
                    MyToaskUtils.showCenterToask(mContext, getString(R.string.family_please_enter_name));
                    return;
                }
                showLoadingDialog(getString(R.string.family_saving));
                FormBody updBody = new FormBody.Builder()
                        .add("famId", selectFamily.getFamId())
                        .add("famName", name)
                        .add("famSex", rb_female.isChecked() ? "0" : "1")
                        .add("famBirthday", tv_birthday.getText().toString())
                        .build();
                // famSex is "0" for female and "1" for male, the same coding initView reads;
                // famBirthday is the shown date without a time.
                sendFamilyRequest("familyCtrl/updFamilyApp.do", updBody, HandUpdateResult, HandUpdateFailure);
                break;
            default:
                break;
        }
    }

    private void showLoadingDialog(String text) {
        loadingDialog = MySomeDialog.createLoadingDialog(mContext, text, true, false);
        loadingDialog.show();
    }

    /**
     * Posts the form; the "result" word goes to myHandler as resultWhat, any failure as
     * failureWhat (the callbacks run on OkHttp's thread).
     */
    private void sendFamilyRequest(final String action, FormBody body, final int resultWhat, final int failureWhat) {
        GeneralHttpConnector.sendGeneralRequestBody(mContext, action, body, new HandlerHttpCallBack(myHandler, resultWhat, failureWhat));
    }

    @Override
    protected void onDestroy() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Removing pending replies keeps handleMessage from showing toasts or finishing after
        // destroy.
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
            // Both codes carry text in obj: the reply word or the failure message.
            String result = msg.obj.toString();
            switch (msg.what) {
                case HandUpdateResult:
                    if ("UpdateSuccess".equals(result)) {
                        MyToaskUtils.showCenterToask(mContext, getString(R.string.family_update_success));
                        // FamilyFragment fetches the family again on this broadcast.
                        BroadcastUtil.sendBroadcast(mContext, "com.dalvonor.healthy.UpdateFamilySuccessBroadcast");
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        // The server answered with something other than "UpdateSuccess"; the
                        // screen stays open so the user can retry.
                        MyToaskUtils.showCenterToask(mContext, getString(R.string.family_update_failed) + result);
                    }
                    break;
                case HandUpdateFailure:
                    MyToaskUtils.showCenterToask(mContext, getString(R.string.family_update_failed) + result);
                    break;
                default:
                    break;
            }
        }
    }
}
