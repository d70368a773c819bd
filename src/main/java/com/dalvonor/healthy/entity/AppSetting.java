/*
 * Holds the user's settings under the same names as the server's JSON keys, each through a getter
 * and setter named after its key. Every value is a String with no default, parsing or check, so a
 * field that is never set stays null. Flags such as "1"/"0" and the temperature thresholds are
 * kept as text, and whoever reads them must compare or parse that text.
 */
package com.dalvonor.healthy.entity;

/**
 * 用户设置（字段名即服务器 JSON 的键）
 */
public class AppSetting {

    private String setTempmode;//温度单位 ℃ / ℉
    private String setHighTempAlarm;//高温报警
    private String setLowTempAlarm;//低温报警
    private String setAlarmPromptTone;//报警提示音 "1"/"0"
    private String setAlarmVibrationPrompt;//报警震动 "1"/"0"
    private String setEndPromptTone;//结束提示音 "1"/"0"
    private String setEndVibrationPrompt;//结束震动 "1"/"0"
    private String setAutoShutLowest;//自动关机温度

    public String getSetTempmode() {
        return setTempmode;
    }

    public void setSetTempmode(String setTempmode) {
        this.setTempmode = setTempmode;
    }

    public String getSetHighTempAlarm() {
        return setHighTempAlarm;
    }

    public void setSetHighTempAlarm(String setHighTempAlarm) {
        this.setHighTempAlarm = setHighTempAlarm;
    }

    public String getSetLowTempAlarm() {
        return setLowTempAlarm;
    }

    public void setSetLowTempAlarm(String setLowTempAlarm) {
        this.setLowTempAlarm = setLowTempAlarm;
    }

    public String getSetAlarmPromptTone() {
        return setAlarmPromptTone;
    }

    public void setSetAlarmPromptTone(String setAlarmPromptTone) {
        this.setAlarmPromptTone = setAlarmPromptTone;
    }

    public String getSetAlarmVibrationPrompt() {
        return setAlarmVibrationPrompt;
    }

    public void setSetAlarmVibrationPrompt(String setAlarmVibrationPrompt) {
        this.setAlarmVibrationPrompt = setAlarmVibrationPrompt;
    }

    public String getSetEndPromptTone() {
        return setEndPromptTone;
    }

    public void setSetEndPromptTone(String setEndPromptTone) {
        this.setEndPromptTone = setEndPromptTone;
    }

    public String getSetEndVibrationPrompt() {
        return setEndVibrationPrompt;
    }

    public void setSetEndVibrationPrompt(String setEndVibrationPrompt) {
        this.setEndVibrationPrompt = setEndVibrationPrompt;
    }

    public String getSetAutoShutLowest() {
        return setAutoShutLowest;
    }

    public void setSetAutoShutLowest(String setAutoShutLowest) {
        this.setAutoShutLowest = setAutoShutLowest;
    }
}
