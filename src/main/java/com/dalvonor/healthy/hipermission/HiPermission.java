/*
 * Asks for runtime permissions in two steps: a dialog first explains the permissions still
 * missing, and only its positive button lets XXPermissions ask the system. The builder methods
 * must be called before checkMutiPermission, which reads mTitle, mMsg and mPermissions. The copied
 * mPermissions list also gives the position reported with each result. Each granted permission
 * calls onGuarantee and each denied one calls onDeny; onFinish comes only when all are granted,
 * and closing the dialog calls onClose.
 */
package com.dalvonor.healthy.hipermission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalvonor.healthy.R;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限申请：先用弹窗说明要申请的权限，确认后交给 XXPermissions 申请。
 * 用法：HiPermission.create(ctx).title(..).msg(..).permissions(list).checkMutiPermission(callback)
 */
public class HiPermission {

    private final Context mContext;
    private String mTitle;
    private String mMsg;
    private List<PermissionItem> mPermissions = new ArrayList<>();

    private HiPermission(Context context) {
        mContext = context;
    }

    public static HiPermission create(Context context) {
        return new HiPermission(context);
    }

    public HiPermission title(String title) {
        mTitle = title;
        return this;
    }

    public HiPermission msg(String msg) {
        mMsg = msg;
        return this;
    }

    public HiPermission permissions(List<PermissionItem> permissions) {
        // A copy, so later changes to the caller's list cannot shift the positions reported. Null
        // becomes an empty list, which makes checkMutiPermission finish at once.
        mPermissions = permissions != null ? new ArrayList<>(permissions) : new ArrayList<PermissionItem>();
        return this;
    }

    /**
     * 是否已获得该权限
     */
    public static boolean checkPermission(Context context, String permission) {
        // Static, so it works without a builder; checkMutiPermission calls it for each item.
        return XXPermissions.isGranted(context, permission);
    }

    /**
     * 都已获得：onFinish；否则弹窗列出未获得的权限，确认后申请，取消：onClose
     */
    public void checkMutiPermission(final PermissionCallback callback) {
        final List<PermissionItem> missing = new ArrayList<>();
        for (PermissionItem item : mPermissions) {
            // Null items are skipped here and in positionOf.
            if (item != null && !checkPermission(mContext, item.getPermission())) {
                missing.add(item);
            }
        }
        // When everything is granted, or nothing was asked for, no dialog is shown and no request
        // is made.
        if (missing.isEmpty()) {
            if (callback != null) {
                callback.onFinish();
            }
            return;
        }
        // Without a live Activity no dialog can show: request at once.
        if (!(mContext instanceof Activity) || ((Activity) mContext).isFinishing()) {
            request(missing, callback);
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(TextUtils.isEmpty(mTitle) ? mContext.getString(R.string.utils_permission_title) : mTitle)
                .setView(buildItemsView(missing))
                .setPositiveButton(R.string.utils_permission_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        request(missing, callback);
                    }
                })
                .setNegativeButton(R.string.utils_permission_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (callback != null) {
                            callback.onClose();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // Back or cancel() reaches here. The negative button dismisses without
                        // cancelling, so onClose runs once either way.
                        if (callback != null) {
                            callback.onClose();
                        }
                    }
                })
                .create();
        // Touching outside would cancel the dialog; this is turned off so that only the buttons or
        // back close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /** 交给 XXPermissions 申请，每项结果回调 onGuarantee / onDeny，都获得时 onFinish */
    private void request(List<PermissionItem> missing, final PermissionCallback callback) {
        String[] names = new String[missing.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = missing.get(i).getPermission();
        }
        XXPermissions.with(mContext).permission(names).request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean all) {
                if (callback == null) {
                    return;
                }
                for (String permission : permissions) {
                    // The position comes from the full permissions() list, not from missing. With
                    // [camera, location] and only location missing, a grant reports position 1.
                    callback.onGuarantee(permission, positionOf(permission));
                }
                // onFinish comes only when every requested permission was granted; a partial grant
                // stops after the onGuarantee calls.
                if (all) {
                    callback.onFinish();
                }
            }

            @Override
            public void onDenied(List<String> permissions, boolean never) {
                if (callback == null) {
                    return;
                }
                for (String permission : permissions) {
                    callback.onDeny(permission, positionOf(permission));
                }
            }
        });
    }

    /** 在 permissions() 给的列表中的位置 */
    private int positionOf(String permission) {
        for (int i = 0; i < mPermissions.size(); i++) {
            PermissionItem item = mPermissions.get(i);
            if (item != null && TextUtils.equals(item.getPermission(), permission)) {
                return i;
            }
        }
        return -1;
    }

    /** 弹窗内容：说明文字 + 每项权限一行（图标 + 名字） */
    private ScrollView buildItemsView(List<PermissionItem> items) {
        // Padding and sizes are dp converted to pixels: a 20 dp side padding at density 2.0 is 40
        // px.
        int padding = dp(20);
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, dp(12), padding, 0);
        if (!TextUtils.isEmpty(mMsg)) {
            TextView tvMsg = new TextView(mContext);
            tvMsg.setText(mMsg);
            tvMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            layout.addView(tvMsg);
        }
        for (PermissionItem item : items) {
            LinearLayout row = new LinearLayout(mContext);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(10), 0, 0);
            // An icon resource of 0 means no icon, so the row holds only the name.
            if (item.getPermissionIconRes() != 0) {
                ImageView icon = new ImageView(mContext);
                icon.setImageResource(item.getPermissionIconRes());
                row.addView(icon, new LinearLayout.LayoutParams(dp(32), dp(32)));
            }
            TextView tvName = new TextView(mContext);
            // Without a display name, the raw permission string is shown.
            tvName.setText(TextUtils.isEmpty(item.getPermissionName()) ? item.getPermission() : item.getPermissionName());
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tvName.setPadding(dp(12), 0, 0, 0);
            row.addView(tvName);
            layout.addView(row);
        }
        // Wrapped so that a long list scrolls inside the dialog.
        ScrollView scrollView = new ScrollView(mContext);
        scrollView.addView(layout);
        return scrollView;
    }

    private int dp(int value) {
        // The cast cuts the float result toward zero: 10 dp at density 2.625 is 26.25, which gives
        // 26 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                mContext.getResources().getDisplayMetrics());
    }
}
