/*
 * Describes one family member as text fields named like the server's JSON keys. It is
 * Serializable, so a whole member can travel as the "selectFamily" extra. Every field starts as
 * "", so a newly made instance is a blank member. The setters still accept null, and only
 * getFamIcon turns a stored null back into "".
 */
package com.dalvonor.healthy.entity;

import java.io.Serializable;

/**
 * 家庭成员（字段名即服务器 JSON 的键）。以 extra "selectFamily" 传递。
 * 新建的对象各字段为 ""（加号格子用空的 Family）。
 */
public class Family implements Serializable {

    /**
     * Fixed so that a serialized member still reads back after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private String famId = "";
    private String userId = "";
    private String famName = "";
    private String famSex = "";
    private String famBirthday = "";
    private String famIcon = "";//头像相对路径，不为 null
    private String famIsCheck = "";//"1" = 选中的成员

    public String getFamIcon() {
        return famIcon == null ? "" : famIcon;
    }

    public void setFamIcon(String famIcon) {
        this.famIcon = famIcon;
    }

    public String getFamId() {
        return famId;
    }

    public void setFamId(String famId) {
        this.famId = famId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFamName() {
        return famName;
    }

    public void setFamName(String famName) {
        this.famName = famName;
    }

    public String getFamSex() {
        return famSex;
    }

    public void setFamSex(String famSex) {
        this.famSex = famSex;
    }

    public String getFamBirthday() {
        return famBirthday;
    }

    public void setFamBirthday(String famBirthday) {
        this.famBirthday = famBirthday;
    }

    public String getFamIsCheck() {
        return famIsCheck;
    }

    public void setFamIsCheck(String famIsCheck) {
        this.famIsCheck = famIsCheck;
    }
}
