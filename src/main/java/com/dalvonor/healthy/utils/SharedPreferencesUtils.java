/*
 * Keeps app settings and user profile data as strings, booleans and one long in a single private
 * preferences file named "configure". Each public setter and getter pair goes through four private
 * helpers. These open the file and either write with commit or read with a default of false or "".
 * Several getters treat an empty stored string as unset and return their own default. The key
 * strings are the storage format, so renaming a key makes values saved earlier unreadable.
 */
package com.dalvonor.healthy.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public class SharedPreferencesUtils {

    /**
     * The context used for all file access; setAppCode and getAppVersionCode use their own
     * argument only for package lookups.
     */
    private Context mContext;

    public SharedPreferencesUtils(Context context){
        mContext = context;
    }

    /**
     * 保存Boolean -> Key
     * @param key
     * @param value
     */
    private void saveConfigBoolean(String key, Boolean value){
        SharedPreferences preference = mContext.getSharedPreferences("configure",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(key,value);
        // commit writes to disk before it returns, so a read right after sees the value; its
        // boolean result is not checked.
        editor.commit();
    }

    private Boolean readConfigBoolean(String key){
        SharedPreferences preference = mContext.getSharedPreferences("configure",
                Context.MODE_PRIVATE);
        // A missing key reads as false.
        return preference.getBoolean(key, false);
    }

    /**
     * 保存String -> Key
     * @param key
     * @param value
     */
    private void saveConfigString(String key, String value){
        SharedPreferences preference = mContext.getSharedPreferences("configure",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(key,value);
        editor.commit();
    }

    private String readConfigString(String key){
        SharedPreferences preference = mContext.getSharedPreferences("configure",
                Context.MODE_PRIVATE);
        // A missing key reads as "", and the defaulting getters below rely on that.
        return preference.getString(key, "");
    }


    /**
     * 记录用户上次登录时间
     */
    public void setLastLoginTime(String time){
        saveConfigString("loginTime",time);
    }
    public String getLastLoginTime(){
        return readConfigString("loginTime");
    }

    // 是否手动关闭
    public void setManualClose(String code,boolean status){
        // Appending "1" keeps this flag apart from the value setCompensationTemperature stores
        // under the bare code, e.g. code "A" uses key "A1" here and "A" there.
        saveConfigBoolean(code + "1",status);
    }
    public boolean isManualClose(String code){
        return readConfigBoolean(code + "1");
    }


    /**
     * 判断时间是否超过三十天，是否退出程序进入登录页面。（30天）
     */
    public boolean isLoginTimeOut(){
        String userLastLoginTime = getLastLoginTime();
        String today = MyDateUtils.getDateTimeNow(null);
        // The stored login time and the current time go to MyDateUtils, and 30 or more days apart
        // counts as timed out, so exactly 30 returns true.
        if(MyDateUtils.getTimeDifferenceDay(userLastLoginTime,today) >= 30){
            return true;
        }
        return false;
    }

    // 用户Code
    public void setUserCode(String userCode){
        saveConfigString("userCode",userCode);
    }
    public String getUserCode(){
        return readConfigString("userCode");
    }
    // 用户密码
    public void setPassword(String password){
        saveConfigString("password",password);
    }
    public String getPassword(){
        return readConfigString("password");
    }
    // 用户电话
    public void setUserPhone(String userPhone){
        saveConfigString("userPhone",userPhone);
    }
    public String getUserPhone(){
        return readConfigString("userPhone");
    }

    /**
     * 网格员电话
     * @param phone
     */
    public void setGridPhone(String phone){
        saveConfigString("gridPhone",phone);
    }
    public String getGridPhone(){
        return readConfigString("gridPhone");
    }

    // 用户Id
    public void setUserId(String userId){
        saveConfigString("userId",userId);
    }
    public String getUserId(){
        return readConfigString("userId");
    }
    // 用户姓名
    public void setUserName(String userName){
        saveConfigString("userName",userName);
    }
    public String getUserName(){
        return readConfigString("userName");
    }
    // 用户生日
    public void setUserBirthday(String userBirthday){
        saveConfigString("userBirthday",userBirthday);
    }
    public String getUserBirthday(){
        return readConfigString("userBirthday");
    }
    // 用户手机型号
    public void setUserPhoneModel(String userPhoneModel){
        saveConfigString("userPhoneModel",userPhoneModel);
    }
    public String getUserPhoneModel(){
        return readConfigString("userPhoneModel");
    }
    // 用户邮箱
    public void setUserEmail(String userEmail){
        saveConfigString("userEmail",userEmail);
    }
    public String getUserEmail(){
        return readConfigString("userEmail");
    }
    // 用户图标
    public void setUserIcon(String userIcon){
        saveConfigString("userIcon",userIcon);
    }
    public String getUserIcon(){
        return readConfigString("userIcon");
    }
    // 用户创建时间
    public void setUserCreateTime(String userCreateTime){
        saveConfigString("userCreateTime",userCreateTime);
    }
    public String getUserCreateTime(){
        return readConfigString("userCreateTime");
    }

    // 是否请求权限的标识
    public void setRequestPermissionsCount(String requestPermissionsCount){
        saveConfigString("requestPermissionsCount",requestPermissionsCount);
    }
    public String getRequestPermissionsCount(){
        return readConfigString("requestPermissionsCount");
    }

    // 保存上次链接设备的Mac号
    public void setLastConnectDeviceMac(String deviceMac){
        saveConfigString("lastConnectDeviceMac",deviceMac);
    }
    public String getLastConnectDeviceMac(){
        return readConfigString("lastConnectDeviceMac");
    }

    // 开始工作时间
    public void setStartWorkTime(String time){
        saveConfigString("startWorkTime",time);
    }
    public String getStartWorkTime(){
        return readConfigString("startWorkTime");
    }

    // 当前操作测温的tempId
    public void setTempId(String tempId){
        saveConfigString("tempId",tempId);
    }
    public String getTempId(){
        return readConfigString("tempId");
    }

    // 当前操作设置Id
    public void setDeviceSettingId(String setId){
        saveConfigString("setId",setId);
    }
    public String getDeviceSettingId(){
        return readConfigString("setId");
    }

    // 温度单位
    public void setTemperatureUnit(String temperatureUnit){
        saveConfigString("temperatureUnit",temperatureUnit);
    }
    public String getTemperatureUnit(){
        String temperatureUnit = readConfigString("temperatureUnit");
        // An empty stored unit counts as unset and gives the Celsius sign; saving "" therefore
        // restores the default.
        if(!temperatureUnit.isEmpty()){
            return readConfigString("temperatureUnit");
        }
        return "\u2103";
    }

    // 设置完单位后的标识
    public void setIsReceiveAfterSetUnit(boolean isReceiveAfterSetUnit){
        saveConfigBoolean("isReceiveAfterSetUnit",isReceiveAfterSetUnit);
    }
    public boolean getIsReceiveAfterSetUnit(){
        // Reads false until the flag is first saved.
        return readConfigBoolean("isReceiveAfterSetUnit");
    }

    // 设置高温预警
    public void setHighWarnTemp(String highWarnTemp){
        // The key is spelled "heightWarnTemp"; setter and getter must keep this exact spelling to
        // reach stored values.
        saveConfigString("heightWarnTemp",highWarnTemp);
    }
    public String getHighWarnTemp(){
        String highWarnTemp = readConfigString("heightWarnTemp");
        if(!highWarnTemp.isEmpty()){
            return readConfigString("heightWarnTemp");
        }
        // String.valueOf of a float gives the default "50.0".
        return String.valueOf(50f);
    }

    // 设置低温预警
    public void setLowWarnTemp(String lowWarnTemp){
        saveConfigString("lowWarnTemp",lowWarnTemp);
    }
    public String getLowWarnTemp(){
        String lowWarnTemp = readConfigString("lowWarnTemp");
        if(!lowWarnTemp.isEmpty()){
            return readConfigString("lowWarnTemp");
        }
        // Default low warning is "-10.0", also from a float.
        return String.valueOf(-10f);
    }

    // 设置预警提示音
    public void setAlarmPromptTone(String alarmPromptTone){
        saveConfigString("alarmPromptTone",alarmPromptTone);
    }
    public String getAlarmPromptTone(){
        String alarmPromptTone = readConfigString("alarmPromptTone");
        // Missing or empty gives "1"; any other stored text is returned unchanged.
        return alarmPromptTone.isEmpty()?"1":readConfigString("alarmPromptTone");
    }

    // 预警震动提示
    public void setAlarmVibrationPrompt(String alarmVibrationPrompt){
        saveConfigString("alarmVibrationPrompt",alarmVibrationPrompt);
    }
    public String getAlarmVibrationPrompt(){
        String alarmVibrationPrompt = readConfigString("alarmVibrationPrompt");
        return alarmVibrationPrompt.isEmpty()?"1":readConfigString("alarmVibrationPrompt");
    }
     // 温度补偿
    public void setCompensationTemperature(String code,String compensationTemperature){
        // code is used as the key unchanged, so it shares the file's key space with the fixed keys
        // here; a code equal to one of them would overwrite that setting.
        saveConfigString(code,compensationTemperature);
    }
    public String getCompensationTemperature(String code){
        // Returns "" when nothing is stored under code.
        return readConfigString(code);
    }


    // 测温结束提示音
    public void setEndPromptTone(String endPromptTone){
        saveConfigString("endPromptTone",endPromptTone);
    }
    public String getEndPromptTone(){
        String endPromptTone = readConfigString("endPromptTone");
        return endPromptTone.isEmpty()?"1":readConfigString("endPromptTone");
    }

    // 结束震动提示
    public void setEndVibrationPrompt(String endVibrationPrompt){
        saveConfigString("endVibrationPrompt",endVibrationPrompt);
    }
    public String getEndVibrationPrompt(){
        String endVibrationPrompt = readConfigString("endVibrationPrompt");
        return endVibrationPrompt.isEmpty()?"1":readConfigString("endVibrationPrompt");
    }

    // 自动关机温度
    public void setAutoShutdownTemp(String autoShutdownTemp){
        saveConfigString("autoShutdownTemp",autoShutdownTemp);
    }
    public String getAutoShutdownTemp(){
        String autoShutdownTemp = readConfigString("autoShutdownTemp");
        if(!autoShutdownTemp.isEmpty()){
            return readConfigString("autoShutdownTemp");
        }
        // The default is "0" with no decimal part, unlike the warning temperatures.
        return String.valueOf(0);
    }

    // 经度
    public void saveLongitude(String longitude){
        saveConfigString("longitude",longitude);
    }
    public String getLongitude(){
        return readConfigString("longitude");
    }
    // 纬度
    public void saveLatitude(String latitude){
        saveConfigString("latitude",latitude);
    }
    public String getLatitude(){
        return readConfigString("latitude");
    }

    // 省
    public void saveProvince(String province){
        saveConfigString("province",province);
    }
    public String getProvince(){
        return readConfigString("province");
    }
    // 市
    public void saveCity(String city){
        saveConfigString("city",city);
    }
    public String getCity(){
        return readConfigString("city");
    }
    // 地址
    public void saveAddress(String address){
        saveConfigString("address",address);
    }
    public String getAddress(){
        return readConfigString("address");
    }

    // 是否同意了软件使用协议
    public void saveAgreement(boolean flag){
        // The key is spelled "argeement"; keep it so consent given earlier still reads back.
        saveConfigBoolean("argeement",flag);
    }
    public boolean getAgreement(){
        return readConfigBoolean("argeement");
    }


    /**
     * 保存APP的版本号。
     * @param context
     */
    public void setAppCode(Context context){
        // The version is looked up through the context argument but stored through mContext.
        SharedPreferences preference = mContext.getSharedPreferences("configure",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // Stored as a long, so it reads back only through getAppCode and not readConfigString.
        editor.putLong("AppCode",getAppVersionCode(context));
        editor.commit();
    }
    public long getAppCode(){
        SharedPreferences preference = mContext.getSharedPreferences("configure",
                Context.MODE_PRIVATE);
        // -1 means never stored, which differs from the 0 that getAppVersionCode returns when
        // lookup fails.
        return preference.getLong("AppCode",-1);
    }

    /**
     * 获取app的版本号
     * @param context
     * @return
     */
    public static long getAppVersionCode(Context context) {
        long appVersionCode = 0;
        try {
            PackageInfo packageInfo = context.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // From API 28 the long code also carries the major version in its upper 32 bits;
            // earlier versions have only the int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                appVersionCode = packageInfo.getLongVersionCode();
            } else {
                appVersionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is logged and the method returns 0.
            Log.e("SharedPreferencesUtils",e.getMessage());
        }
        return appVersionCode;
    }

}
