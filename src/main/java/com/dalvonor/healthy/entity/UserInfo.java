/*
 * Carries a user's profile as plain String fields named like the server's JSON keys. The getter
 * and setter pairs store and return values unchanged. Nothing is checked or defaulted: phone,
 * email, birthday and creation time are kept as whatever text was set, and a field never set is
 * null.
 */
package com.dalvonor.healthy.entity;

/**
 * 用户信息（字段名即服务器 JSON 的键）
 */
public class UserInfo {

    private String userId;
    private String userName;
    private String phone;
    private String userPassword;
    private String userBirthday;
    private String userEmail;
    private String userIcon;
    private String userPhoneModel;
    /**
     * Kept as text; this class enforces no date format.
     */
    private String userCreateTime;
    private String gridPhone;//网格员电话

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getUserBirthday() {
        return userBirthday;
    }

    public void setUserBirthday(String userBirthday) {
        this.userBirthday = userBirthday;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    public String getUserPhoneModel() {
        return userPhoneModel;
    }

    public void setUserPhoneModel(String userPhoneModel) {
        this.userPhoneModel = userPhoneModel;
    }

    public String getUserCreateTime() {
        return userCreateTime;
    }

    public void setUserCreateTime(String userCreateTime) {
        this.userCreateTime = userCreateTime;
    }

    public String getGridPhone() {
        return gridPhone;
    }

    public void setGridPhone(String gridPhone) {
        this.gridPhone = gridPhone;
    }
}
