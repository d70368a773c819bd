/*
 * Shows the family members stored in the local database and keeps them in step with the server. A
 * tap on a row opens a bottom menu to view a member's temperature history, edit the member or
 * delete it. A delete goes to the server first and touches the local rows only after a
 * "DeleteSuccess" reply. Broadcasts for add, update and delete make MyHandler fetch the whole
 * family list for the stored user id. analyzeJson then rewrites the local table and broadcasts a
 * finished download, which reloads the ListView from the database. Network callbacks and the
 * popup's dismiss thread reach the UI only through MyHandler.
 */
package com.dalvonor.healthy.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.activity.AddMemberActivity;
import com.dalvonor.healthy.activity.TemperatureRecordsHeadActivity;
import com.dalvonor.healthy.activity.UpdateMemberActivity;
import com.dalvonor.healthy.adapter.FamilyListViewAdapter;
import com.dalvonor.healthy.db.FamilyDao;
import com.dalvonor.healthy.entity.Family;
import com.dalvonor.healthy.https.GeneralHttpCallBack;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.https.HandlerHttpCallBack;
import com.dalvonor.healthy.utils.BroadcastUtil;
import com.dalvonor.healthy.utils.MyHandlerUtils;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.utils.SomeUtil;
import com.dalvonor.healthy.views.MySomeDialog;

import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyFragment extends Fragment implements View.OnClickListener {
    private Context mContext;
    private View view;
    /**
     * The very list object passed to the adapter. It is cleared and refilled in place, so
     * positions in the ListView keep matching it.
     */
    private ArrayList<Family> familyList;
    private FamilyListViewAdapter familyListViewAdapter;
    private MyBroadcastReceiver receiver;
    private MyHandler myHandler;
    /**
     * Kept so that a second row tap is ignored while the menu is still showing.
     */
    private PopupWindow popupWindow;
    private SharedPreferencesUtils preferencesUtils;


    /**
     * Last "result" string read from the family list reply.
     */
    private String getFamResult = "";

    private ImageView iv_add_family;
    private ListView listview_family;


    /**
     * The Handler what codes used here are 5 for window alpha, 7 for reloading the list from
     * the database, and 8 and 9 for the reply to a delete. 6 is the request code for adding a member.
     */
    private final int HandChangeBackgroundAlpha = 5;
    private final int GoToAddMemberRequestCode = 6;
    private final int HandFreshListView = 7;
    private final int HandDeleteResult = 8;
    private final int HandDeleteFailure = 9;
    /**
     * Member whose delete request is in flight. It is read when the reply arrives so that its
     * local row can be removed.
     */
    private Family deletingFamily;
    /**
     * Loading dialog shown during a delete; either delete reply dismisses it.
     */
    private AlertDialog loadingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        myHandler = new MyHandler();
        preferencesUtils = new SharedPreferencesUtils(mContext);

        view = inflater.inflate(R.layout.layout_fragment_family,container,false);
        initView();
        // Registered on every view creation and unregistered in onDestroyView, so there is one
        // receiver per view.
        registerReceiver();

        // The list first shows what is in the local database. A server fetch happens only after
        // one of the broadcasts.
        familyList = FamilyDao.queryFamily(mContext, "");
        familyListViewAdapter = new FamilyListViewAdapter(mContext, familyList);
        listview_family.setAdapter(familyListViewAdapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

    }
    private void initView() {
        iv_add_family = view.findViewById(R.id.iv_add_family);
        listview_family = view.findViewById(R.id.listview_family);

        iv_add_family.setOnClickListener(this);
        listview_family.setOnItemClickListener(new FamilyListItemClick());
    }

    /**
     * Inflates a fresh menu for the tapped member each time. The three action buttons and Cancel
     * each dismiss the window before acting.
     */
    private void showMenuPopupWindow(final Family selectFamily) {
        if(popupWindow!=null&&popupWindow.isShowing()){
            return;
        }
        View popupWindow_view = getLayoutInflater().inflate(R.layout.layout_opera_family_popupwindow,null);

        TextView tvQueryTemperatureHis = popupWindow_view.findViewById(R.id.tv_query_temperature_history);
        TextView tvUpdateFamily = popupWindow_view.findViewById(R.id.tv_update_family);
        TextView tvDeleteFamily = popupWindow_view.findViewById(R.id.tv_delete_family);
        TextView tvCancel = popupWindow_view.findViewById(R.id.tv_cancel);

        tvQueryTemperatureHis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                Intent intent = new Intent(mContext, TemperatureRecordsHeadActivity.class);
                intent.putExtra("selectFamily", selectFamily);
                startActivity(intent);
            }
        });

        tvUpdateFamily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                Intent intent = new Intent(getContext(),UpdateMemberActivity.class);
                intent.putExtra("selectFamily",selectFamily);
                startActivity(intent);
            }
        });

        tvDeleteFamily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                new AlertDialog.Builder(mContext)
                        .setMessage(getString(R.string.family_delete_confirm, selectFamily.getFamName()))
                        .setPositiveButton(R.string.family_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                deletingFamily = selectFamily;
                                // Shown before sending; the shared delete case in MyHandler
                                // dismisses it.
                                loadingDialog = MySomeDialog.createLoadingDialog(mContext, getString(R.string.family_deleting), true, false);
                                loadingDialog.show();
                                FormBody delBody = new FormBody.Builder()
                                        .add("famId", selectFamily.getFamId())
                                        .build();
                                // Only the famId field is sent. HandlerHttpCallBack routes the
                                // outcome to myHandler under the two delete codes.
                                GeneralHttpConnector.sendGeneralRequestBody(mContext, "familyCtrl/delFamilyApp.do", delBody,
                                        new HandlerHttpCallBack(myHandler, HandDeleteResult, HandDeleteFailure));
                            }
                        })
                        .setNegativeButton(R.string.family_cancel, null)
                        .show();
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        // Full width and wrapped height; FILL_PARENT is the older name of MATCH_PARENT.
        popupWindow = new PopupWindow(popupWindow_view, RadioGroup.LayoutParams.FILL_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);

        //设置触摸对外面可点
        popupWindow.setFocusable(true);
        // A background drawable is set together with focus, so touches outside the menu and the
        // back key close it. Closing it fires PopupWindowDismissListener.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        //进入退出的动画
        popupWindow.setAnimationStyle(R.style.Popupwindow);

        int[] location = new int[2];
        view.getLocationOnScreen(location);

        // Anchored to the bottom-left of the window and offset by the fragment view's top edge on
        // screen, as read by getLocationOnScreen.
        popupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.LEFT, 0, -location[1]);
        //关闭时恢复背景，显示时背景变暗
        popupWindow.setOnDismissListener(new PopupWindowDismissListener());
        // The activity window is dimmed to half opacity while the menu is open.
        // PopupWindowDismissListener sends 1.0f to restore it.
        backgroundAlpha(0.5f);
    }
    /**
     * PopupWindow创建之后需要调用该方法改变背景色
     *
     * @param bgAlpha
     */
    public void backgroundAlpha(float bgAlpha) {
        // Changes the alpha of the whole host activity window, so the fragment must be attached to
        // an activity. 0.5 dims the window and 1.0 restores it.
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getActivity().getWindow().setAttributes(lp);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    public void onDestroyView() {
        if(receiver != null){
            // Unregisters on the same context used in registerReceiver, which onCreateView calls
            // again when the view is made anew.
            mContext.unregisterReceiver(receiver);
        }
        super.onDestroyView();
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Add, update and delete all trigger what 1, a fresh server fetch. Only the
            // download-finished broadcast goes straight to a local reload. This fragment sends the
            // delete and download broadcasts itself, so its own actions also loop back here.
            if(action.equals("com.dalvonor.healthy.AddFamilySuccessBroadcast")){

                MyHandlerUtils.handSendStringMsg(myHandler, 1, "");
            }else if(action.equals("com.dalvonor.healthy.UpdateFamilySuccessBroadcast")) {
                MyHandlerUtils.handSendStringMsg(myHandler, 1, "");
            }else if(action.equals("com.dalvonor.healthy.DeleteFamilySuccessBroadcast")) {

                MyHandlerUtils.handSendStringMsg(myHandler, 1, "");
            }else if(action.equals("com.dalvonor.healthy.DownloadFamilyFinishBroadcast")){
                MyHandlerUtils.handSendStringMsg(myHandler, HandFreshListView, "");
            }
        }
    }

    private void registerReceiver() {
        receiver = new MyBroadcastReceiver();
        final IntentFilter intentFilter = new IntentFilter();
        //添加接收广播的条件,AddFamilySuccessBroadcast表示成员添加成功
        intentFilter.addAction("com.dalvonor.healthy.AddFamilySuccessBroadcast");
        intentFilter.addAction("com.dalvonor.healthy.UpdateFamilySuccessBroadcast");
        intentFilter.addAction("com.dalvonor.healthy.DeleteFamilySuccessBroadcast");
        intentFilter.addAction("com.dalvonor.healthy.DownloadFamilyFinishBroadcast");
        mContext.registerReceiver(receiver, intentFilter);
    }

    /**
     * Runs on the thread that created it in onCreateView, so the list and toast updates made here
     * happen on the main thread.
     */
    class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // what 1 asks the server for the family list of the user id kept in preferences.
                case 1:
                    selFamilyUserByUserId(mContext, preferencesUtils.getUserId());
                    break;
                // what 2 writes the "result" text to the database, then reloads the list here.
                // analyzeJson's own broadcast reloads it a second time through the receiver. If
                // parsing fails, this direct reload still runs.
                case 2:
                    analyzeJson(msg.obj.toString());
                    MyHandlerUtils.handSendStringMsg(myHandler, HandFreshListView, "");
                    break;
                case 3:
                    MyToaskUtils.showCenterToask(mContext, msg.obj.toString());
                    break;
                case HandChangeBackgroundAlpha:
                    // msg.obj must be a boxed Float, as the dismiss listener sends, or the cast
                    // fails.
                    backgroundAlpha((float) (msg.obj));
                    break;
                // Clears the same list, refills it from the whole local table, then notifies the
                // adapter.
                case HandFreshListView:
                    familyList.clear();
                    familyList.addAll(FamilyDao.queryFamily(mContext, ""));
                    familyListViewAdapter.notifyDataSetChanged();
                    break;
                case HandDeleteResult:
                case HandDeleteFailure:
                    // Both delete codes share this branch, and the dialog is dismissed before the
                    // outcome is checked.
                    loadingDialog.dismiss();
                    // A success needs what 8 and the exact text "DeleteSuccess". Any other reply
                    // text, or a failure, falls through to the toast below with msg.obj appended,
                    // and the local row stays.
                    if (msg.what == HandDeleteResult && "DeleteSuccess".equals(msg.obj)) {
                        MyToaskUtils.showCenterToask(mContext, mContext.getString(R.string.family_delete_success));
                        // An empty famId would delete every row, so only a real id is passed.
                        if (deletingFamily.getFamId() != null && !deletingFamily.getFamId().isEmpty()) {
                            FamilyDao.deleteFamily(mContext, deletingFamily.getFamId());
                        }
                        // TemperatureFragment shows another member; this list fetches the family again.
                        BroadcastUtil.sendBroadcast(mContext, "com.dalvonor.healthy.DeleteFamilySuccessBroadcast");
                        // Shows the local delete at once, before the refetch finishes.
                        MyHandlerUtils.handSendStringMsg(myHandler, HandFreshListView, "");
                        break;
                    }
                    MyToaskUtils.showCenterToask(mContext, mContext.getString(R.string.family_delete_failed) + msg.obj);
                    break;
            }
        }
    }
    /**
     * Each outcome that carries data becomes a handler message. Success sends what 2 with the
     * reply's "result" string. Errors send what 3 with a toast text built from a string resource
     * plus the code or error. A reply without a "result" key throws JSONException and also ends as
     * what 3. onComplete does nothing.
     */
    public void selFamilyUserByUserId(Context cContext,String userId) {
        RequestBody body = new FormBody.Builder()
                .add("userId", userId)
                .build();
        GeneralHttpConnector.sendGeneralRequestBody( cContext, "familyCtrl/selFamilyUserByUserId.do", body, new GeneralHttpCallBack() {
            @Override
            public void onFailure(int code) {
                Log.e("main", "onFailure: "  + code);
                MyHandlerUtils.handSendStringMsg(myHandler, 3, mContext.getString(R.string.obtain_family_infos_faile) + code);
            }
            @Override
            public void onSuccess(String string) {
                try {
                    JSONObject jsonObject = new JSONObject(string);
                    getFamResult = jsonObject.getString("result");
                    MyHandlerUtils.handSendStringMsg(myHandler, 2, getFamResult);
                } catch (JSONException e) {
                    e.printStackTrace();
                    MyHandlerUtils.handSendStringMsg(myHandler, 3, mContext.getString(R.string.obtain_family_infos_wrong) + e.getMessage());
                }
            }
            @Override
            public void onComplete() {
            }
            @Override
            public void onError(String string) {
                Log.e("main", "onError: " + string);
                MyHandlerUtils.handSendStringMsg(myHandler, 3, mContext.getString(R.string.obtain_family_infos_error) + string);
            }
        });
    }

    /**
     * Any text other than "HasNoFamily" is parsed into a list of Family with SomeUtil.getObjList.
     * deleteFamily is then called with an empty id before insertAllFamily writes the parsed rows.
     * A parse failure happens before the delete, so the old rows stay. Any error here is only
     * logged, and then no finished broadcast goes out.
     */
    public void analyzeJson(String jsonStrFamily) {
        // "HasNoFamily" means the server has no members for this user, so the local rows go too.
        if (!"HasNoFamily".equals(jsonStrFamily)) {
            try{
                ArrayList<Family> resultFamily = SomeUtil.getObjList(jsonStrFamily, Family.class);
                FamilyDao.deleteFamily(mContext, "");
                //添加成员，成员序列是返回来的JSON字符串
                FamilyDao.insertAllFamily(mContext,resultFamily);
                BroadcastUtil.sendBroadcast(mContext, "com.dalvonor.healthy.DownloadFamilyFinishBroadcast");
            }
            catch (Exception ex){
                Log.e("main", "analyzeJson: " + ex.getMessage());
            }
        } else {
            FamilyDao.deleteFamily(mContext, "");
            BroadcastUtil.sendBroadcast(mContext, "com.dalvonor.healthy.DownloadFamilyFinishBroadcast");
        }
    }

    class PopupWindowDismissListener implements PopupWindow.OnDismissListener {
        @Override
        public void onDismiss() {
            // The dismiss callback only starts a thread that posts to myHandler. The alpha change
            // itself happens when the handler runs on the main thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // HandChangeBackgroundAlpha equals case 5, so this restores the window to full
                    // opacity.
                    MyHandlerUtils.handSendObjectMsg( myHandler, HandChangeBackgroundAlpha, 1.0f);
                }
            });
            thread.start();
        }
    }

    class FamilyListItemClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes familyList directly, the list given to the adapter.
            showMenuPopupWindow(familyList.get(position));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_add_family:
                Intent intent = new Intent(getActivity(), AddMemberActivity.class);
                // Started from the activity, not the fragment, so the result with request code 6
                // is delivered to the activity's onActivityResult.
                getActivity().startActivityForResult(intent, GoToAddMemberRequestCode);
                break;
        }
    }
}
