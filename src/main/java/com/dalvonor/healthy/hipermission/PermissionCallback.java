package com.dalvonor.healthy.hipermission;

/**
 * 权限申请的结果
 */
public interface PermissionCallback {

    /** 用户取消了申请弹窗 */
    void onClose();

    /** 所有权限都已获得 */
    void onFinish();

    /**
     * 某项权限被拒绝
     * @param position 在申请列表中的位置
     */
    void onDeny(String permission, int position);

    /**
     * 某项权限已获得
     * @param position 在申请列表中的位置
     */
    void onGuarantee(String permission, int position);
}
