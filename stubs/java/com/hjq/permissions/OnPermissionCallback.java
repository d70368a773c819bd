/*
 * Small stand-in written for this project for the XXPermissions library (com.hjq.permissions),
 * which no registry serves.
 */
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    /**
     * Called with the permissions that are granted; all is true when every requested one is.
     */
    void onGranted(List<String> permissions, boolean all);

    /**
     * Called with the permissions that were refused; never is true when at least one of them
     * was refused with "don't ask again" (no rationale would be shown any more).
     */
    default void onDenied(List<String> permissions, boolean never) {
    }
}
