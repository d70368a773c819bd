/*
 * Screen for adding a family member. It prefills the form and lets the user pick a birthday from a
 * date picker limited to the past. It then checks the name and the login and posts the member to
 * the server. The request's outcome reaches MyHandler on the main thread, which closes the loading
 * dialog and either finishes the screen or shows the failure text. onDestroy empties the handler's
 * queue, so a late answer cannot act on a finished screen.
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
import com.dalvonor.healthy.https.HandlerHttpCallBack;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.BroadcastUtil;
import com.dalvonor.healthy.utils.MyDateUtils;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.utils.SomeUtil;
import com.dalvonor.healthy.views.CustomDatePicker;
import com.dalvonor.healthy.views.MySomeDialog;

import okhttp3.FormBody;

/**
 * 添加家人界面
 *
 * Extra "aim" = "addSelf" fills in the user's own name and birthday. Name, sex ("1" male, "0"
 * female) and birthday ("yyyy-MM-dd") go to familyCtrl/addFamilyApp.do. On "AddSuccess" it sends
 * AddFamilySuccessBroadcast and finishes with RESULT_OK (callers use request code 6).
 */
public class AddMemberActivity extends AppCompatActivity implements View.OnClickListener {
    private Context mContext;
    private MyHandler myHandler;
    private SharedPreferencesUtils preferencesUtils;
    private EditText et_name;
    private RadioButton rb_male;
    private RadioButton rb_female;
    private TextView tv_birthday;
    private CustomDatePicker customDatePicker;
    private AlertDialog loadingDialog;

    /**
     * Message codes given to HandlerHttpCallBack for a server answer and for a failed request;
     * MyHandler switches on them.
     */
    private final int HandServerResult = 1;
    private final int HandServerFailure = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_member);
        mContext = this;
        myHandler = new MyHandler();
        preferencesUtils = new SharedPreferencesUtils(mContext);
        getSupportActionBar().hide();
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

        String birthday = "";
        // For any other aim, or none, the name field stays empty.
        if ("addSelf".equals(getIntent().getStringExtra("aim"))) {
            et_name.setText(preferencesUtils.getUserName());
            SomeUtil.moveFocus(et_name);
            birthday = preferencesUtils.getUserBirthday();
        }
        // Without a known birthday the picker starts from today.
        if (birthday == null || birthday.isEmpty()) {
            birthday = MyDateUtils.getDateTimeNow("yyyy-MM-dd");
        }
        tv_birthday.setText(birthday);
    }

    /**
     * Built once in onCreate, so the picker's upper bound is the minute the screen opened.
     */
    private void initDatePicker() {
        // No birthday after the current minute can be chosen.
        customDatePicker = new CustomDatePicker(this, new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) {
                // "yyyy-MM-dd HH:mm": only the date is kept.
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
                // The label holds only a date, so midnight is added to match the picker's
                // "yyyy-MM-dd HH:mm" form; for example, 1990-05-01 becomes 1990-05-01 00:00.
                customDatePicker.show(tv_birthday.getText().toString() + " 00:00");
                break;
            case R.id.tv_ok:
                // Surrounding spaces are dropped before the check, so a name of only spaces counts
                // as empty.
                String name = et_name.getText().toString().trim();
                if (name.isEmpty()) {
                    MyToaskUtils.showCenterToask(mContext, getString(R.string.family_please_enter_name));
                    return;
                }
                // An empty stored user id means no one is logged in, and the request could not
                // send a userId.
                if (preferencesUtils.getUserId().isEmpty()) {
                    MyToaskUtils.showCenterToask(mContext, getString(R.string.family_not_logged_in));
                    return;
                }
                // The dialog stays up until MyHandler receives either outcome.
                loadingDialog = MySomeDialog.createLoadingDialog(mContext, getString(R.string.family_saving), true, false);
                loadingDialog.show();
                // Any state other than female checked sends "1", so a form with neither button
                // checked sends male; the birthday comes from the label, which is today's date if
                // the picker was never used.
                addFamilyApp(mContext, preferencesUtils.getUserId(), name, rb_female.isChecked() ? "0" : "1",
                        tv_birthday.getText().toString());
                break;
            default:
                break;
        }
    }

    private void addFamilyApp(Context context, String userId, String famName, String famSex, String famBirthday) {
        FormBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .add("famName", famName)
                .add("famSex", famSex)
                .add("famBirthday", famBirthday)
                .build();
        // The callbacks run on OkHttp's thread; every result goes through myHandler.
        GeneralHttpConnector.sendGeneralRequestBody(context, "familyCtrl/addFamilyApp.do", formBody, new HandlerHttpCallBack(myHandler, HandServerResult, HandServerFailure));
    }

    @Override
    protected void onDestroy() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Dropping queued messages stops a late server answer from toasting or finishing after
        // destruction.
        myHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    class MyHandler extends Handler {
        MyHandler() {
            // Bound to the main looper, so handleMessage may touch views whichever thread posts
            // the message.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The dialog closes for every message, success or not, so the user can try again.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            switch (msg.what) {
                case HandServerResult:
                    // msg.obj carries the server's result word; anything but AddSuccess is shown
                    // after the failure text.
                    if ("AddSuccess".equals(msg.obj.toString())) {
                        MyToaskUtils.showCenterToask(mContext, getString(R.string.family_add_success));
                        // FamilyFragment fetches the family again on this broadcast; MainActivity
                        // does so on RESULT_OK for request code 6.
                        BroadcastUtil.sendBroadcast(mContext, "com.dalvonor.healthy.AddFamilySuccessBroadcast");
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        MyToaskUtils.showCenterToask(mContext, getString(R.string.family_add_failed) + msg.obj.toString());
                    }
                    break;
                case HandServerFailure:
                    // Here msg.obj carries the failure text of the request.
                    MyToaskUtils.showCenterToask(mContext, getString(R.string.family_add_failed) + msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    }
}
