package com.dalvonor.healthy.utils;

import android.content.Context;
import android.text.TextPaint;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyTextUtils {
    /**
     * 得到文字显示宽度
     * @param fontSize
     * @return
     */
    public static float getTextWidth(Context context,String text,int fontSize){
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(fontSize*context.getResources().getDisplayMetrics().scaledDensity);
        return textPaint.measureText(text);
    }

    /**
     * byte[] -->  十六进制String
     * @param value
     * @return
     */
    public static String bytesArrayToHexString(byte[] value) {
        String res = "";
        for (int i = 0; i < value.length; i++) {
            String str = Integer.toHexString(value[i] & 0xFF);
            if (str.length() == 1) {
                str = "0" + str;
            }
            res = res + str.toUpperCase();
        }
        return res;
    }

    /**
     * 十六进制String --> byte[]
     * @param hexStr
     * @return byte[]
     */
    public static byte[] hexToBytes(String hexStr){
        if(hexStr == null || hexStr.trim().equals("")){
            return new byte[0];
        }
        byte[] bytes = new byte[hexStr.length() / 2];
        for(int i = 0; i < hexStr.length() / 2; i++){
            String subStr = hexStr.substring(i * 2, i * 2 + 2);
            bytes[i] = (byte) Integer.parseInt(subStr, 16);
        }
        return bytes;
    }

    /**
     * 16进制 --> int类型
     * @param hexStr
     * @return
     */
    public static int hexToInt(String hexStr,int sc){
        int intNum = 0;
        try{
            intNum =Integer.parseInt(hexStr,sc);
        }catch (NumberFormatException ew){
            Log.e("main","hexToInt:error==" + ew.getMessage());
        }
        return intNum;
    }

    /**
     * 将十进制数转化为16进制表示的字符串
     * @return
     */
    public static String intToHexString(int number) {
        StringBuffer s = new StringBuffer();
        char[] str = new char[]{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' }; // 数字0---9,A---F（16进制数从低到高排列）

        while(number != 0) {
            s.append(str[number%16]);
            number = number/16;
        }
        s = s.reverse();
        return s.toString();
    }

    /**
     * 判断一个字符串是否都为数字
     * @param
     * @return true:都为数字
     */
    public static boolean isNumeric(String strNum) {
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher matcher = pattern.matcher(strNum);
        return matcher.matches();
    }

    /**
     * 验证手机号码
     * @param content
     * @return
     */
    public static boolean isPhoneNumber(String content) {
        if(content.length() != 11)
            return false;
        String reg = "^((13[0-9])|(14[0-9])|(15([0-9]))|(16[0-9])|(17[0-9])|(18[0-9])|(19[0-9]))\\d{8}$";
        // 验证手机号
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(content);
        return m.matches();
    }

    public static boolean isEmail(String content){
        if (content == null){
            return false;
        }
        String emailer = "[\\w!#$%&'*+/=?^_`{|}~-]+(?:\\.[\\w!#$%&'*+/=?^_`{|}~-]+)*@(?:[\\w](?:[\\w-]*[\\w])?\\.)+[\\w](?:[\\w-]*[\\w])?";

        Pattern p = Pattern.compile(emailer);
        Matcher m = p.matcher(content);
        if (m.matches()){
            return true;
        }
        return false;
    }

    /**
     * 在字符串左侧补0至指定长度
     * @param intIndex
     * @param str
     * @return
     */
    public static String changeStringFormat(int intIndex, String str) {
        String strTem = "";
        for (int i = 0; i < intIndex - str.length(); i++) {
            strTem = strTem + "0";
        }
        return strTem + str;
    }

    /**℃转F°公式：℉=9÷5×℃+32*/
    public static String centigradeToFahrenheit(double centigrade) {
        return (new DecimalFormat("#0.0", DecimalFormatSymbols.getInstance(Locale.US))).format( (centigrade * 1.8 + 32));
    }

    /**F°转℃公式：℃=（℉-32）÷1.8*/
    public static String fahrenheitToCentigrade(double fahrenheit) {
        return (new DecimalFormat("#0.0", DecimalFormatSymbols.getInstance(Locale.US))).format((fahrenheit - 32) * (5.0 / 9));
    }

    /**℃转F°公式：℉=9÷5×℃+32*/
    public static String centigradeToFahrenheitF(float centigrade) {
        return (new DecimalFormat("#0.0")).format( (centigrade * 1.8 + 32));
    }

    /**F°转℃公式：℃=（℉-32）÷1.8*/
    public static String fahrenheitToCentigradeF(float fahrenheit) {
        return (new DecimalFormat("#0.0")).format((fahrenheit - 32) * (5.0 / 9));
    }


}
