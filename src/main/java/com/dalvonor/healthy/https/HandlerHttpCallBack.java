/*
 * Turns HTTP outcomes into Handler messages whose obj is a String. The reply's "result" value is
 * sent with resultWhat, and every kind of failure is sent as text with failureWhat. Since
 * GeneralHttpConnector calls this on OkHttp's thread, the handler's Looper decides which thread
 * handles the message. A null handler drops every message.
 */
package com.dalvonor.healthy.https;

import android.os.Handler;

import com.dalvonor.healthy.utils.MyHandlerUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把服务器的回复交给 Handler：回复里的 "result" 用 resultWhat 发送；失败（HTTP 状态码、回复无法解析、
 * 连不上服务器）的说明文字用 failureWhat 发送。
 */
public class HandlerHttpCallBack implements GeneralHttpCallBack {
    private final Handler handler;
    private final int resultWhat;
    private final int failureWhat;

    public HandlerHttpCallBack(Handler handler, int resultWhat, int failureWhat) {
        this.handler = handler;
        this.resultWhat = resultWhat;
        this.failureWhat = failureWhat;
    }

    @Override
    public void onFailure(int code) {
        MyHandlerUtils.handSendStringMsg(handler, failureWhat, "HTTP " + code);
    }

    @Override
    public void onSuccess(String body) {
        try {
            // For a body of {"result":"UpdateSuccess"}, this sends "UpdateSuccess" with
            // resultWhat. A body that is not JSON, or has no "result" key, throws JSONException
            // and is sent with failureWhat instead.
            MyHandlerUtils.handSendStringMsg(handler, resultWhat, new JSONObject(body).getString("result"));
        } catch (JSONException e) {
            MyHandlerUtils.handSendStringMsg(handler, failureWhat, String.valueOf(e.getMessage()));
        }
    }

    @Override
    public void onError(String message) {
        MyHandlerUtils.handSendStringMsg(handler, failureWhat, String.valueOf(message));
    }

    @Override
    public void onComplete() {

    }
}
