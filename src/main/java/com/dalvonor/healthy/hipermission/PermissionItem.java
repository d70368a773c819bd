/*
 * Holds one permission to request: the permission string to ask the system for, the name shown to
 * the user and the icon resource to draw. The three values are set once in the constructor and
 * only read afterwards.
 */
package com.dalvonor.healthy.hipermission;

/**
 * 一项要申请的权限：权限名、显示的名字、图标
 */
public class PermissionItem {

    private String permission;//如 Manifest.permission.CAMERA
    private String permissionName;//显示的名字
    private int permissionIconRes;//图标资源

    public PermissionItem(String permission, String permissionName, int permissionIconRes) {
        this.permission = permission;
        this.permissionName = permissionName;
        this.permissionIconRes = permissionIconRes;
    }

    public String getPermission() {
        return permission;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public int getPermissionIconRes() {
        return permissionIconRes;
    }
}
