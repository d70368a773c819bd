/*
 * Converts JSON text to objects with one shared Gson instance, and moves an EditText's caret to
 * the end. Gson can be shared between threads. Invalid JSON throws JsonSyntaxException to the
 * caller.
 */
package com.dalvonor.healthy.utils;

import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class SomeUtil {

    private static final Gson gson = new Gson();

    /**
     * JSON 字符串转对象
     * @throws com.google.gson.JsonSyntaxException JSON 不合法时
     */
    public static <T> T getObj(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }

    /**
     * JSON 数组字符串转对象列表；JSON 为空时返回空列表
     * @throws com.google.gson.JsonSyntaxException JSON 不合法时
     */
    public static <T> ArrayList<T> getObjList(String json, Class<T> cls) {
        // getParameterized builds the type ArrayList of cls, so elements become real cls objects
        // rather than generic maps. Input that Gson maps to null, such as the JSON literal null,
        // gives an empty list.
        ArrayList<T> list = gson.fromJson(json, TypeToken.getParameterized(ArrayList.class, cls).getType());
        return list != null ? list : new ArrayList<T>();
    }

    /**
     * 光标移到文字末尾
     */
    public static void moveFocus(EditText editText) {
        if (editText == null) {
            return;
        }
        editText.setSelection(editText.getText().length());
    }
}
