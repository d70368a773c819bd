/*
 * Builds the account screen: rows that each open another screen, plus labels for account, name,
 * age, avatar and a guardian phone. Saved values come from SharedPreferencesUtils; initView wires
 * the views and shows the guardian phone after each inflation, and onResume refreshes the user
 * fields whenever the screen returns. A broadcast receiver, registered on the host activity in
 * onCreateView and removed in onDestroy, updates the guardian labels on "SetGridBrocast" and
 * "DelGridBrocast". Most rows require a stored user id, checked by isUserLogin. A successful
 * password reset reopens IndexActivity and finishes the host activity.
 */
package com.dalvonor.healthy.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.activity.AddMemberActivity;
import com.dalvonor.healthy.activity.DeviceSettingActivity;
import com.dalvonor.healthy.activity.OTAUpdateActivity;
import com.dalvonor.healthy.activity.FamilyListActivity;
import com.dalvonor.healthy.activity.IndexActivity;
import com.dalvonor.healthy.activity.PersonalCenterActivity;
import com.dalvonor.healthy.activity.ReSetPwdActivity;
import com.dalvonor.healthy.activity.SetTemperActivity;
import com.dalvonor.healthy.activity.SettingActivity;
import com.dalvonor.healthy.activity.UseTermsActivity;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.MyDateUtils;
import com.dalvonor.healthy.utils.MyDialogUtils;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.views.CustomRoundView;

public class MineFragment extends Fragment implements View.OnClickListener {

    private Context mContext;
    private View view;
    private RelativeLayout relayout_guardian_setting, relayout_use_privacy, relayout_add_member, relayout_update_authorization, relayout_device_setting, relayout_message_center;
    private RelativeLayout relayout_temper_center, relayout_setting, relayout_use_help, relayout_use_terms, relayout_update_pwd, relayout_shop;
    private CustomRoundView iv_head_portrait;
    private TextView tv_phone, tv_account, tv_name, tv_age, tv_guardian_setting;
    /**
     * Only GoToReSetPwdRequestCode is acted on in onActivityResult. Codes 5 and 6 are passed to
     * the activity's startActivityForResult, so their results go to the activity, not to this
     * fragment.
     */
    private final int GoToPersonalRequestCode = 2;
    private final int GoToSettingRequestCode = 5;
    private final int GoToAddMemberRequestCode = 6;
    private final int GoToReSetPwdRequestCode = 7;
    private SharedPreferencesUtils preferencesUtils;
    private RelativeLayout relayout_history;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The view is inflated anew on every call, so initView finds all views again and re-reads
        // the guardian phone each time.
        view = inflater.inflate(R.layout.layout_fragment_mine, container, false);
        mContext = getActivity();
        preferencesUtils = new SharedPreferencesUtils(mContext);
        initView();
        registerReceiver();
        return view;
    }

    /**
     * A "SetGridBrocast" with a non-empty "grid" extra shows that number under the guardian label,
     * and an empty or missing extra is ignored. "DelGridBrocast" clears the number and shows the
     * add-guardian label. Both run on the main thread, as the receiver is registered without a
     * handler.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("SetGridBrocast")) {
                String grid = intent.getStringExtra("grid");
                if (!TextUtils.isEmpty(grid)) {
                    tv_guardian_setting.setText(getString(R.string.label_guardian_phone));
                    tv_phone.setText(grid);
                }
            } else if (intent.getAction().equals("DelGridBrocast")) {
                tv_guardian_setting.setText(getString(R.string.add_wgy));
                tv_phone.setText("");
            }

        }
    };

    /**
     * One receiver handles both actions; onDestroy unregisters this same receiver object from the
     * activity.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SetGridBrocast");
        intentFilter.addAction("DelGridBrocast");
        getActivity().registerReceiver(receiver, intentFilter);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for the password-reset code is handled: IndexActivity is opened and the
        // current activity closed. Any other code or result is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == GoToReSetPwdRequestCode) {
            startActivity(new Intent(mContext, IndexActivity.class));
            getActivity().finish();
        }
    }

    private View getContentView() {
        return view;
    }


    /**
     * Sets mContext and preferencesUtils again to the same activity-based values onCreateView
     * sets. All lookups go through view, so this must run after inflation.
     */
    protected void initView() {
        mContext = getActivity();
        preferencesUtils = new SharedPreferencesUtils(mContext);
        tv_guardian_setting = getContentView().findViewById(R.id.tv_guardian_setting);
        relayout_guardian_setting = getContentView().findViewById(R.id.relayout_guardian_setting);
        relayout_use_privacy = getContentView().findViewById(R.id.relayout_use_privacy);
        relayout_add_member = getContentView().findViewById(R.id.relayout_add_member);
        relayout_update_authorization = getContentView().findViewById(R.id.relayout_update_authorization);
        relayout_device_setting = getContentView().findViewById(R.id.relayout_device_setting);
        relayout_message_center = getContentView().findViewById(R.id.relayout_message_center);
        relayout_temper_center = getContentView().findViewById(R.id.relayout_temper_center);
        relayout_setting = getContentView().findViewById(R.id.relayout_setting);
        relayout_use_help = getContentView().findViewById(R.id.relayout_use_help);
        relayout_use_terms = getContentView().findViewById(R.id.relayout_use_terms);
        relayout_update_pwd = getContentView().findViewById(R.id.relayout_update_pwd);
        relayout_shop = getContentView().findViewById(R.id.relayout_shop);
        relayout_history = getContentView().findViewById(R.id.relayout_history);
        tv_phone = getContentView().findViewById(R.id.tv_phone);
        iv_head_portrait = getContentView().findViewById(R.id.iv_head_portrait);
        tv_account = getContentView().findViewById(R.id.tv_account);
        tv_name = getContentView().findViewById(R.id.tv_name);
        tv_age = getContentView().findViewById(R.id.tv_age);


        // This fragment is the single listener for all fourteen clickable views, and onClick tells
        // them apart by view id.
        relayout_guardian_setting.setOnClickListener(this);
        relayout_use_privacy.setOnClickListener(this);
        relayout_add_member.setOnClickListener(this);
        relayout_update_authorization.setOnClickListener(this);
        relayout_device_setting.setOnClickListener(this);
        relayout_message_center.setOnClickListener(this);
        relayout_temper_center.setOnClickListener(this);
        relayout_setting.setOnClickListener(this);
        relayout_use_help.setOnClickListener(this);
        relayout_use_terms.setOnClickListener(this);
        iv_head_portrait.setOnClickListener(this);
        relayout_update_pwd.setOnClickListener(this);
        relayout_shop.setOnClickListener(this);
        relayout_history.setOnClickListener(this);

        // With a stored guardian phone, the number is shown and the label keeps the layout's text.
        // Without one, the number is blanked and the label shows the add-guardian text.
        String grid = preferencesUtils.getGridPhone();
        if (!TextUtils.isEmpty(grid)) {
            tv_phone.setText(grid);
        } else {
            tv_phone.setText("");
            tv_guardian_setting.setText(getString(R.string.add_wgy));
        }


    }


    @Override
    public void onResume() {
        super.onResume();
        // Read again on every resume, so values changed while another screen was open appear on
        // return. An empty stored value leaves the label as it was.
        if (!preferencesUtils.getUserCode().isEmpty()) {
            tv_account.setText(preferencesUtils.getUserCode());
        }
        if (!preferencesUtils.getUserName().isEmpty()) {
            tv_name.setText(preferencesUtils.getUserName());
        }
        if (!preferencesUtils.getUserBirthday().isEmpty()) {
            // Age is not stored; it is computed by MyDateUtils from the stored birthday.
            tv_age.setText(MyDateUtils.getAgeByBirthday(mContext, preferencesUtils.getUserBirthday()));
        }
        // With no stored icon, the bundled default avatar is loaded. Otherwise the stored value is
        // appended to GeneralHttpConnector.baseURL and loaded from there by Glide.
        if (preferencesUtils.getUserIcon().isEmpty()) {
            Glide.with(getActivity()).load(R.mipmap.mine_touxiang).into(iv_head_portrait);

        } else {
            Glide.with(getActivity()).load(GeneralHttpConnector.baseURL + preferencesUtils.getUserIcon()).into(iv_head_portrait);
        }
    }

    @Override
    public void onClick(View view) {
        // Rows guarded by isUserLogin only show a toast when no user id is stored. Device
        // settings, message center, temperature, system settings, help, privacy and terms open
        // without that check.
        switch (view.getId()) {
            case R.id.iv_head_portrait:
                //个人中心
                if (isUserLogin()) {
                    Intent iHead = new Intent(mContext, PersonalCenterActivity.class);
                    // Started from the fragment, so the result comes back to this fragment's
                    // onActivityResult, which ignores this code.
                    startActivityForResult(iHead, GoToPersonalRequestCode);
                }
                break;
            case R.id.relayout_add_member:
                //添加成员
                if (isUserLogin()) {
                    Intent iAdd = new Intent(mContext, AddMemberActivity.class);
                    // Started from the activity, so MainActivity gets the result and re-reads the
                    // family from the server.
                    getActivity().startActivityForResult(iAdd, GoToAddMemberRequestCode);
                }
                break;
            case R.id.relayout_guardian_setting:
                //网格员
                if (isUserLogin()) {
                    // The dialog is built by MyDialogUtils and shown at once.
                    MyDialogUtils.showGridPhoneDialog(mContext).show();
                }
                break;
            case R.id.relayout_update_authorization:
                //权限管理
                if (isUserLogin()) {
                    // Permission management opens the same PersonalCenterActivity, with the same
                    // request code as the avatar.
                    Intent iPermi = new Intent(mContext, PersonalCenterActivity.class);
                    startActivityForResult(iPermi, GoToPersonalRequestCode);
                }
                break;
            case R.id.relayout_device_setting:
                //设备设置
                Intent iSetting = new Intent(mContext, DeviceSettingActivity.class);
                startActivity(iSetting);
                break;
            case R.id.relayout_update_pwd:
                //密码修改
                if (isUserLogin()) {
                    // This is the request code onActivityResult checks, so a successful reset
                    // leads back to IndexActivity.
                    startActivityForResult(new Intent(getActivity(), ReSetPwdActivity.class), GoToReSetPwdRequestCode);
                }
                break;
            case R.id.relayout_message_center:
                //消息中心
                startActivity(new Intent(mContext, OTAUpdateActivity.class));
                break;
            case R.id.relayout_temper_center:
                //温度中心
                Intent iTemper = new Intent(mContext, SetTemperActivity.class);
                startActivity(iTemper);
                break;
            case R.id.relayout_setting:
                //系统设置
                Intent iSettingSys = new Intent(mContext, SettingActivity.class);
                // Started from the activity, so the result goes to the activity rather than this
                // fragment.
                getActivity().startActivityForResult(iSettingSys, GoToSettingRequestCode);
                break;
            case R.id.relayout_use_help:
                //帮助
                Intent iHelp = new Intent(getActivity(), UseTermsActivity.class);
                iHelp.putExtra("title", getString(R.string.use_help));
                iHelp.putExtra("flag", "2");
                iHelp.putExtra("msg", getString(R.string.use_help_msg));
                startActivity(iHelp);
                break;
            case R.id.relayout_use_privacy:
                //隐私政策
                Intent iPrivacy = new Intent(getActivity(), UseTermsActivity.class);
                iPrivacy.putExtra("title", getString(R.string.use_privacy));
                iPrivacy.putExtra("flag", "2");
                iPrivacy.putExtra("msg", getString(R.string.use_privacy_msg));
                startActivity(iPrivacy);
                break;
            case R.id.relayout_use_terms:
                //用户协议
                Intent iTerms = new Intent(getActivity(), UseTermsActivity.class);
                iTerms.putExtra("flag", "1");
                iTerms.putExtra("title", getString(R.string.user_protocol));
                startActivity(iTerms);
                break;
            case R.id.relayout_history:
                if (isUserLogin()) {
                    Intent iHistory = new Intent(getActivity(), FamilyListActivity.class);
                    startActivity(iHistory);
                }
                break;
        }
    }


    /**
     * 验证用户是否已经登录
     *
     * @return false:用户尚未登录
     */
    public boolean isUserLogin() {
        // A user counts as logged in only with a non-null, non-empty stored user id. Otherwise a
        // centred toast is shown and false is returned, so callers skip their action.
        if (preferencesUtils.getUserId() == null || preferencesUtils.getUserId().isEmpty()) {
            MyToaskUtils.showCenterToask(mContext, getString(R.string.not_logged_in_please_login_first));
            return false;
        }
        return true;
    }


}
