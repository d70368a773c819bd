/*
 * Lets the signed-in user edit their name, phone, email, birthday and avatar, and posts these
 * together with the rest of the stored profile to the server as a multipart form. Values from
 * SharedPreferencesUtils fill the form. Tapping OK validates the input, shows a loading dialog and
 * sends the request. Network callbacks only post messages to MyHandler, which closes the dialog
 * and, on an "UpdateSuccess" result, writes the edited values back to preferences and finishes
 * with RESULT_OK. Long-pressing the avatar opens a popup for camera, gallery or zoom. A cropped
 * image becomes imgFile and is uploaded on the next save.
 */
package com.dalvonor.healthy.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.hipermission.HiPermission;
import com.dalvonor.healthy.hipermission.PermissionCallback;
import com.dalvonor.healthy.hipermission.PermissionItem;
import com.dalvonor.healthy.https.GeneralHttpCallBack;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.MyDateUtils;
import com.dalvonor.healthy.utils.MyHandlerUtils;
import com.dalvonor.healthy.utils.MyTextUtils;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.PhoneUtils;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.dalvonor.healthy.utils.SomeUtil;
import com.dalvonor.healthy.views.CustomDatePicker;
import com.dalvonor.healthy.views.CustomRoundView;
import com.dalvonor.healthy.views.MySomeDialog;
import com.linchaolong.android.imagepicker.ImagePicker;
import com.linchaolong.android.imagepicker.cropper.CropImage;
import com.linchaolong.android.imagepicker.cropper.CropImageView;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息界面
 */
public class PersonalCenterActivity extends AppCompatActivity implements View.OnClickListener , ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * The activity itself, used as the context for toasts, Glide, dialogs and permission requests.
     */
    private Context mContext;
    /**
     * Created in onCreate on the main thread, so messages posted from network callbacks or from
     * the popup's dismiss thread are handled on the main thread, where views may be touched.
     */
    private MyHandler myHandler;
    private SharedPreferencesUtils preferencesUtils;
    /**
     * Message code for restoring window alpha; it is distinct from codes 1, 2 and 3, which
     * MyHandler uses for the upload flow.
     */
    private final int HandChangeBackgroundAlpha = 5;  //改变背景透明度
    //================ 界面元素集合 start =================
    private ImageView iv_back;
    private TextView tv_ok;
    private CustomRoundView iv_head_portrait;    //头像
    private EditText et_name;       //姓名
    private TextView et_phone;      //电话
    private EditText et_email;      //邮箱
    private TextView tv_birthday;     //生日
    //================ 界面元素集合 end   =================
    private PopupWindow popupWindow;
    private CustomDatePicker customDatePicker1;
    //================ 判断登录方式 start =================
    private int accountType;
    private final int PhoneType = 0;
    private final int EmailType = 1;
    //================ 判断登录方式 end   =================
    private AlertDialog loadingDialog;
    /**
     * Stays null until a crop finishes. While it is non-null, updUserApp sends the file as the
     * "upload" part instead of resending the stored icon path.
     */
    private File imgFile = null;
    private ImagePicker imagePicker;
    /**
     * Set by updUserApp when a file is attached, and read again by handler case 2 to store the new
     * icon path.
     */
    private String imgName;
    private String uploadResult = "";
    /**
     * Holds either the full server URL of the stored avatar or the string of a freshly cropped
     * image URI; the zoom screen receives this value.
     */
    private String userIcon = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_center);
        mContext = PersonalCenterActivity.this;
        myHandler = new MyHandler();
        getSupportActionBar().hide();  //用于隐藏ActionBar
        preferencesUtils = new SharedPreferencesUtils(mContext);
        // A user code equal to the stored phone marks a phone account, and any other code is
        // treated as email; for example, code and phone both "13800000000" give PhoneType.
        if (preferencesUtils.getUserCode().equals(preferencesUtils.getUserPhone())){
            accountType = PhoneType;
        }else{
            accountType = EmailType;
        }
        initView();
        initDatePicker();

        //======= 图片选择工具 ===========
        imagePicker = new ImagePicker();
        imagePicker.setTitle(getString(R.string.set_head_portrait));
        // With cropping on, the picked image reaches the app through onCropImage after the crop
        // screen.
        imagePicker.setCropImage(true);  //设置裁剪
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are passed to the picker; cancelled camera, gallery or crop
        // screens are dropped here.
        if (resultCode == RESULT_OK) {
            imagePicker.onActivityResult(PersonalCenterActivity.this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result lets the picker carry on with the camera or gallery once it gets a
        // permission answer.
        imagePicker.onRequestPermissionsResult(PersonalCenterActivity.this, requestCode, permissions, grantResults);
    }

    private void initView(){
        iv_back = findViewById(R.id.iv_back);
        tv_ok = findViewById(R.id.tv_ok);
        iv_head_portrait = findViewById(R.id.iv_head_portrait) ;
        tv_birthday = findViewById(R.id.tv_birthday);
        et_phone = findViewById(R.id.et_phone);
        et_name = findViewById(R.id.et_name);
        et_email = findViewById(R.id.et_email);

        iv_back.setOnClickListener(this);
        tv_ok.setOnClickListener(this);
        iv_head_portrait.setOnClickListener(this);
        iv_head_portrait.setOnLongClickListener(new MyOnLongClick());
        tv_birthday.setOnClickListener(this);
        //=========== 初始化数据 ===========
        et_name.setText(preferencesUtils.getUserName());
        SomeUtil.moveFocus(et_name);
        et_phone.setText(preferencesUtils.getUserPhone());
        et_email.setText(preferencesUtils.getUserEmail());
        // An empty stored birthday shows today's date, so a save without touching the field sends
        // today's date.
        if (preferencesUtils.getUserBirthday().isEmpty()){
            tv_birthday.setText(MyDateUtils.getDateTimeNow("yyyy-MM-dd"));
        }else{
            tv_birthday.setText(preferencesUtils.getUserBirthday());
        }
        if (preferencesUtils.getUserIcon().isEmpty()){
            Glide.with(mContext).load(R.mipmap.touxiang).into(iv_head_portrait);
        }else{
            // The stored icon is a path relative to the server base URL; after a save with a new
            // image it has the form "upload/" plus the generated file name.
            userIcon = GeneralHttpConnector.baseURL + preferencesUtils.getUserIcon();
            Glide.with(mContext).load(userIcon).into(iv_head_portrait);
        }
    }

    private void initDatePicker() {
        // The picker's latest selectable time is now, and its earliest is fixed at 1900-01-01
        // 00:00.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
        customDatePicker1 = new CustomDatePicker(this, new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) {
                // Keeps only the text before the first space, so a result such as "1990-05-12
                // 00:00" becomes "1990-05-12".
                tv_birthday.setText(time.split(" ")[0]);
            }
        }, "1900-01-01 00:00", now);
        customDatePicker1.showSpecificTime(false); // 不显示时和分
        customDatePicker1.setIsLoop(false); // 不允许循环滚动
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_ok:
                if (checkInput(mContext)){
                    doUploadDatas();
                }
                break;
            case R.id.tv_birthday:
                // Opens the picker on the date currently shown, then selects that date at
                // midnight.
                customDatePicker1.show(tv_birthday.getText().toString());
                customDatePicker1.setSelectedTime(tv_birthday.getText().toString() + " 00:00:00");
                break;
            default:break;
        }
    }

    /**
     * The name is required, while phone and email are optional but must pass their format check
     * when non-empty. The first failing check shows a toast and returns false, so an empty phone
     * passes and an email of "abc" fails.
     */
    public boolean checkInput(Context context){

        if (et_name.getText().toString().trim().isEmpty()){
            MyToaskUtils.showTopToask(context, getString(R.string.please_enter_your_name_or_nickname));
            return false;
        }
        if (!et_phone.getText().toString().trim().isEmpty() && !MyTextUtils.isPhoneNumber(et_phone.getText().toString().trim())){
            MyToaskUtils.showTopToask(context, getString(R.string.phone_number_input_error_please_check));
            return false;
        }
        if (!et_email.getText().toString().trim().isEmpty() && !MyTextUtils.isEmail(et_email.getText().toString().trim())){
            MyToaskUtils.showTopToask(context, getString(R.string.email_input_error_please_check));
            return false;
        }
        return true;
    }

    /**
     * 开始上传
     */
    public void doUploadDatas() {
        try{
            // Kept in loadingDialog so that handler message 1 can dismiss it when the request
            // ends.
            loadingDialog = MySomeDialog.createLoadingDialog(mContext, getString(R.string.uploading_please_wait_a_minute),true, false);
            loadingDialog.show();
            // User id, password and creation time come from preferences rather than the form. The
            // phone model is the brand and model joined with no separator.
            updUserApp(mContext, preferencesUtils.getUserId(), et_name.getText().toString().trim(), et_phone.getText().toString().trim(),
                    et_email.getText().toString().trim(), preferencesUtils.getPassword(), tv_birthday.getText().toString(),
                    preferencesUtils.getUserCreateTime(), PhoneUtils.getDeviceBrand() + PhoneUtils.getSystemModel(), imgFile);
        }catch (Exception ex){
            Log.e("main", "doUploadDatas: 上传报错：" + ex.getMessage() );
        }

    }

    //用户保存所设置的数据
    public void updUserApp(Context context,String userId, String userName, String phone, String userEmail,
                           String userPassword, String userBirthday, String userCreateTime, String userPhoneModel,
                           File upload){

        // Every text field is always sent, even when empty. The form then carries either the new
        // image as "upload" or the current icon path as "userIcon", never both.
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("userId", userId)
                .addFormDataPart("userName", userName)
                .addFormDataPart("phone", phone)
                .addFormDataPart("userEmail", userEmail)
                .addFormDataPart("userPassword", userPassword)
                .addFormDataPart("userBirthday", userBirthday)
                .addFormDataPart("userCreateTime", userCreateTime)
                .addFormDataPart("userPhoneModel", userPhoneModel);

        if(upload != null) {
            // The upload name is the 14-digit timestamp followed by "U" and the user id; for user
            // id 42 it ends in "U42" before the extension.
            imgName = MyDateUtils.getDateTimeNow("yyyyMMddHHmmss") + "U" + userId;
            MediaType type;
            // Only ".jpg" and ".JPG" count as JPEG. Any other path, ".jpeg" included, is sent as
            // image/png with a ".png" name.
            if (upload.getAbsolutePath().endsWith(".jpg") || upload.getAbsolutePath().endsWith(".JPG")){
                type = MediaType.parse("image/jpg");
                imgName += ".jpg";
            }else{
                type = MediaType.parse("image/png");
                imgName += ".png";
            }
            builder.addFormDataPart("upload", imgName,RequestBody.create(type, upload));
        }else{
            // With no new image, the stored relative icon path is resent so the server keeps the
            // current avatar.
            builder.addFormDataPart("userIcon",preferencesUtils.getUserIcon());
        }

        // The callbacks touch no views; they post coded messages to myHandler, which does all UI
        // work.
        GeneralHttpConnector.sendGeneralRequestBody(context, "userCtrl/updUserApp.do", builder.build(), new GeneralHttpCallBack() {

            @Override
            public void onFailure(int errorCode) {
                // Case 3 closes the loading dialog and shows this text.
                MyHandlerUtils.handSendStringMsg(myHandler, 3, getString(R.string.upload_failure) + errorCode);
            }

            @Override
            public void onSuccess(String data) {
                try{
                    // The body must be JSON with a string "result". A missing key or bad JSON
                    // throws JSONException and is reported through message 3.
                    JSONObject obj = new JSONObject(data);
                    uploadResult = obj.getString("result");
                    MyHandlerUtils.handSendStringMsg(myHandler, 2, uploadResult);

                }catch (JSONException e){
                    e.printStackTrace();
                    MyHandlerUtils.handSendStringMsg(myHandler, 3, getString(R.string.upload_wrong) + e.getMessage());
                }

            }

            @Override
            public void onError(String errorInfo) {
                Log.e("main", "onError: " + errorInfo);
                MyHandlerUtils.handSendStringMsg(myHandler, 3, getString(R.string.upload_error) + errorInfo);
            }

            @Override
            public void onComplete() {

            }
        });

    }


    public void showPhotoPopwindow(Context context, View view) {
        // 防止重复按按钮
        if(popupWindow != null && popupWindow.isShowing()) return;

        View popView = getLayoutInflater().inflate(R.layout.popwindow_photograph_menu_layout, null);
        TextView tv_photo = popView.findViewById(R.id.tv_photo);
        TextView tv_album = popView.findViewById(R.id.tv_album);
        TextView tv_cancel = popView.findViewById(R.id.tv_cancel);
        TextView tv_to_zoom = popView.findViewById(R.id.tv_to_zoom);

        tv_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // Below API 23, permissions are granted at install and the camera opens directly;
                // from 23 on, the camera permission is requested first.
                if (Build.VERSION.SDK_INT < 23) {
                    takePhoto();
                } else {
                    accessPermissionOrOpenCamera(mContext);
                }
            }
        });

        tv_album.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                takeGallery();
            }
        });

        tv_to_zoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                Intent zoomImg = new Intent(mContext, ZoomImageActivity.class);
                // userIcon may be a server URL, a crop URI string, or empty when no avatar has
                // been stored or picked.
                zoomImg.putExtra("picUrl", userIcon);
                startActivity(zoomImg);
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置PopupWindow可获得焦点
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable()); //设置背景，使点击外部或按返回键可关闭窗口
        popupWindow.setAnimationStyle(R.style.Popupwindow);

        int[] viewLoc = new int[2];
        view.getLocationOnScreen(viewLoc);
        popupWindow.showAtLocation(view, Gravity.LEFT | Gravity.BOTTOM, 0, -viewLoc[1]);

        // The window is dimmed to half alpha while the popup is open, and the dismiss listener
        // sets it back to 1.0.
        popupWindow.setOnDismissListener(new PopupWindowDismissListener());
        backgroundAlpha(0.5f);
    }

    /**
     * The camera starts only from onFinish; the close, deny and guarantee callbacks do nothing.
     */
    public void accessPermissionOrOpenCamera(Context context){
        List<PermissionItem> permissionItems = new ArrayList<PermissionItem>();
        permissionItems.add(new PermissionItem(Manifest.permission.CAMERA, context.getString(R.string.camera), R.mipmap.img_permission));
        HiPermission.create(context)
                .title(getString(R.string.camer_per_title))
                .msg(getString(R.string.camer_per_msg))
                .permissions(permissionItems)
                .checkMutiPermission(new PermissionCallback() {
                        @Override
                        public void onClose() {
                        }

                        @Override
                        public void onFinish() {
                            takePhoto();
                        }

                        @Override
                        public void onDeny(String permission, int position) {
                        }

                        @Override
                        public void onGuarantee(String permission, int position) {
                        }
                    });
    }

    /**
    * 设置屏幕背景透明度
    * @param bgAlpha   透明度 0.0--1.0
    */
    public void backgroundAlpha(float bgAlpha)
    {
        // The alpha applies to the whole activity window: 0.5 makes it half transparent and 1.0
        // fully opaque. FLAG_DIM_BEHIND is added on each call and never cleared here.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    public void takePhoto() {
        // Because cropping is enabled, onPickImage is left empty and the result is handled in
        // onCropImage.
        imagePicker.startCamera(this, new ImagePicker.Callback() {
            @Override
            public void onPickImage(Uri imageUri) {
            }
            @Override
            public void onCropImage(Uri imageUri) {
                // The crop replaces the avatar preview and userIcon. imgFile is built from the URI
                // so the next save uploads it, and a URI that fails to parse leaves imgFile as it
                // was.
                userIcon = imageUri.toString();
                Glide.with(mContext).load(imageUri).into(iv_head_portrait);
                try{
                    imgFile = new File(new URI(imageUri.toString()));
                }catch (URISyntaxException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void cropConfig(CropImage.ActivityBuilder builder) {
                try{
                    // The crop is an oval with a 16:16 ratio, which is square, and the requested
                    // output size is 500 by 500 pixels.
                    builder.setMultiTouchEnabled(true)
                            .setGuidelines(CropImageView.Guidelines.OFF)
                            .setCropShape(CropImageView.CropShape.OVAL)
                            .setRequestedSize(500, 500)
                            .setAspectRatio(16, 16);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onPermissionDenied(int requestCode, String[] permissions, int[] grantResults) {

            }
        });
    }

    public void takeGallery() {
        // Same crop flow as takePhoto, except that the image comes from the gallery instead of the
        // camera.
        imagePicker.startGallery(this, new ImagePicker.Callback() {
            @Override
            public void onPickImage(Uri imageUri) {
            }
            @Override
            public void onCropImage(Uri imageUri) {
                userIcon = imageUri.toString();
                Glide.with(mContext).load(imageUri).into(iv_head_portrait);
                try{
                    imgFile = new File(new URI(imageUri.toString()));
                }catch (URISyntaxException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void cropConfig(CropImage.ActivityBuilder builder) {
                try{
                    builder.setMultiTouchEnabled(true)
                            .setGuidelines(CropImageView.Guidelines.OFF)
                            .setCropShape(CropImageView.CropShape.OVAL)
                            .setRequestedSize(500, 500)
                            .setAspectRatio(16, 16);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onPermissionDenied(int requestCode, String[] permissions, int[] grantResults) {

            }
        });
    }

    /**
    * popwindow 消失监听方法
    */
    class PopupWindowDismissListener implements PopupWindow.OnDismissListener {
        @Override
        public void onDismiss() {
            // The worker thread only posts message 5 carrying 1.0f, and the handler applies the
            // alpha on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MyHandlerUtils.handSendObjectMsg(myHandler,HandChangeBackgroundAlpha,1.0f);
                }
            }).start();
        }
    }


    class MyOnLongClick implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()){
                case R.id.iv_head_portrait:
                    showPhotoPopwindow(mContext,v);
                    break;
                default:break;
            }
            return false;
        }
    }



    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes: 1 dismisses the loading dialog, 2 handles the server result, 3 shows a
            // failure text, and 5 sets the window alpha.
            switch (msg.what){
                case 1: //取消dialog
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    break;
                case 2: //服务器返回信息
                    // Queues message 1 first, so the loading dialog closes whatever the result
                    // was.
                    MyHandlerUtils.handSendStringMsg(myHandler, 1, "");
                    // Only the exact text "UpdateSuccess" counts as success; any other result is
                    // shown after the upload-failure label.
                    if("UpdateSuccess".equals(msg.obj.toString())){
                        MyToaskUtils.showTopToask(mContext,getString(R.string.upload_success));
                        // The login code follows the account type, so a phone account takes the
                        // edited phone and an email account takes the edited email.
                        if (accountType == PhoneType) {
                            preferencesUtils.setUserCode(et_phone.getText().toString().trim());
                        }else{
                            preferencesUtils.setUserCode(et_email.getText().toString().trim());
                        }
                        preferencesUtils.setUserPhone(et_phone.getText().toString().trim());
                        preferencesUtils.setUserName(et_name.getText().toString().trim());
                        preferencesUtils.setUserEmail(et_email.getText().toString().trim());
                        preferencesUtils.setUserBirthday(tv_birthday.getText().toString());
                        // A non-null imgFile means the image went up under imgName, so the stored
                        // relative path becomes "upload/" plus that name, which initView later
                        // joins to the base URL.
                        if (imgFile != null){
                            preferencesUtils.setUserIcon("upload/"+imgName);
                        }
                        // RESULT_OK tells the calling screen that the stored profile was updated.
                        setResult(RESULT_OK);
                        finish();
                    }else{
                        MyToaskUtils.showTopToask(mContext,getString(R.string.upload_failure) + msg.obj.toString());
                    }
                    break;
                case 3: //上传失败
                    MyHandlerUtils.handSendStringMsg(myHandler, 1, "");
                    MyToaskUtils.showTopToask(mContext, msg.obj.toString());
                    break;
                case HandChangeBackgroundAlpha:
                    // msg.obj is the Float boxed from 1.0f in PopupWindowDismissListener.
                    backgroundAlpha((float) msg.obj);
                    break;
                default:break;
            }
        }
    }
}
