/*
 * Pairs a reading's time text with its temperature text. TemperatureDao fills temp already
 * converted to the current unit with one decimal; the no-argument constructor leaves both fields
 * null.
 */
package com.dalvonor.healthy.entity;

/**
 * 一条测温记录
 */
public class Temperature {

    private String time;//"yyyy-MM-dd HH:mm:ss"
    private String temp;//温度值（文字）

    public Temperature() {
    }

    public Temperature(String time, String temp) {
        this.time = time;
        this.temp = temp;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTemp() {
        return temp;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }
}
