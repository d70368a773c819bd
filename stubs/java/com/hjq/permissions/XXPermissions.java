/*
 * Small stand-in written for this project for the XXPermissions library (com.hjq.permissions),
 * which no registry serves. Runtime requests go through a headless androidx Fragment using the
 * Activity Result API (RequestMultiplePermissions).
 */
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class XXPermissions {

    private static final String FRAGMENT_TAG = "com.hjq.permissions.XXPermissions";

    private final Context context;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Context context) {
        this.context = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(String permission) {
        if (permission != null && !permissions.contains(permission)) {
            permissions.add(permission);
        }
        return this;
    }

    public XXPermissions permission(String... permissions) {
        if (permissions != null) {
            for (String permission : permissions) {
                permission(permission);
            }
        }
        return this;
    }

    /** True when every given permission is granted to the app. */
    public static boolean isGranted(Context context, String... permissions) {
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasPermission(Context context, String permission) {
        // This is a plain platform check. XXPermissions adapts permissions added in newer Android
        // versions, such as BLUETOOTH_SCAN, on older devices. Here a permission the device's
        // Android does not define counts as denied.
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Calls onGranted(all, true) at once when everything is granted already; otherwise asks the
     * user through a headless fragment of the context's FragmentActivity and reports the outcome.
     */
    public void request(OnPermissionCallback callback) {
        List<String> requested = new ArrayList<>(permissions);
        // With no permissions added, this check passes, so onGranted gets an empty list and true;
        // XXPermissions reports nothing for an empty request.
        if (isGranted(context, requested.toArray(new String[0]))) {
            callback.onGranted(requested, true);
            return;
        }
        FragmentActivity activity = findActivity(context);
        if (activity == null) {
            // Nothing can show the system dialog: report the current state.
            deliver(context, null, requested, null, callback);
            return;
        }
        PermissionFragment fragment = new PermissionFragment();
        fragment.permissions = requested;
        fragment.callback = callback;
        activity.getSupportFragmentManager().beginTransaction()
                .add(fragment, FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    private static FragmentActivity findActivity(Context context) {
        while (context != null) {
            if (context instanceof FragmentActivity) {
                return (FragmentActivity) context;
            }
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Splits the requested permissions into granted and denied ones. A permission counts as
     * granted when the result says so or when it is granted now.
     */
    private static void deliver(Context context, Activity activity, List<String> requested,
                                Map<String, Boolean> result, OnPermissionCallback callback) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String permission : requested) {
            boolean ok = (result != null && Boolean.TRUE.equals(result.get(permission)))
                    || hasPermission(context, permission);
            (ok ? granted : denied).add(permission);
        }
        if (!granted.isEmpty()) {
            callback.onGranted(granted, denied.isEmpty());
        }
        if (!denied.isEmpty()) {
            boolean never = false;
            if (activity != null) {
                for (String permission : denied) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                        never = true;
                        break;
                    }
                }
            }
            callback.onDenied(denied, never);
        }
    }

    /**
     * Headless fragment that makes one permission request and removes itself. Public with a
     * public no-argument constructor only so that the FragmentManager can re-create it; a
     * re-created instance has no request to make and removes itself at once.
     */
    public static final class PermissionFragment extends Fragment {

        List<String> permissions;
        OnPermissionCallback callback;

        private final ActivityResultLauncher<String[]> launcher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), this::onResult);

        public PermissionFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null || callback == null) {
                removeSelf();
                return;
            }
            launcher.launch(permissions.toArray(new String[0]));
        }

        private void onResult(Map<String, Boolean> result) {
            OnPermissionCallback target = callback;
            List<String> requested = permissions;
            Activity activity = getActivity();
            callback = null;
            permissions = null;
            removeSelf();
            if (target != null && requested != null && activity != null) {
                deliver(activity, activity, requested, result, target);
            }
        }

        private void removeSelf() {
            if (isAdded()) {
                getParentFragmentManager().beginTransaction().remove(this)
                        .commitAllowingStateLoss();
            }
        }
    }
}
