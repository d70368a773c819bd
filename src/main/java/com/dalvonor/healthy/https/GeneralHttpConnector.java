/*
 * Sends asynchronous form POSTs through one shared OkHttp client. For each request, exactly one
 * outcome method of GeneralHttpCallBack is called, followed by onComplete. The URL is always
 * baseURL plus the action, and every callback runs on OkHttp's own thread, so callers such as
 * HandlerHttpCallBack pass results to a Handler themselves. addLogApp is one such use: it sends a
 * form and only logs the outcome.
 */
package com.dalvonor.healthy.https;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 服务器请求（OkHttp，异步 POST）
 */
public class GeneralHttpConnector {

    private static final String TAG = "GeneralHttpConnector";

    /** 服务器地址（以 "/" 结尾），系统属性 healthy.baseURL；默认为本机的替身服务器 */
    public static String baseURL = System.getProperty("healthy.baseURL", "http://127.0.0.1:8080/");

    /**
     * One client serves every request, so all calls share its connection pool and these timeouts.
     * The write timeout is the longest because request bodies can be large uploads.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)// 上传头像
            .build();

    /**
     * 异步 POST 到 baseURL + action。
     * 200 -> onSuccess(body)，其它状态码 -> onFailure(code)，IOException -> onError(message)，然后 onComplete。
     * 回调在 OkHttp 的线程上执行。
     */
    public static void sendGeneralRequestBody(Context context, String action, RequestBody requestBody,
                                              final GeneralHttpCallBack callBack) {
        // No separator is added, so baseURL's trailing "/" is what joins it to an action such as
        // "logCtrl/addLogApp.do". A URL that OkHttp cannot parse makes url() throw here, on the
        // caller's thread, before anything is sent.
        Request request = new Request.Builder().url(baseURL + action).post(requestBody).build();
        // enqueue returns at once. Later, either onFailure or onResponse runs on an OkHttp
        // dispatcher thread, never both.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, action + " onFailure: " + e.getMessage());
                // String.valueOf turns a null exception message into the text "null", so onError
                // never receives null.
                callBack.onError(String.valueOf(e.getMessage()));
                callBack.onComplete();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The finally block closes the response and calls onComplete even when onSuccess
                // throws or reading the body fails. In that case, onComplete is the only callback
                // the caller sees.
                try {
                    // Only exactly 200 counts as success. Other 2xx codes, such as 204, go to
                    // onFailure.
                    if (response.code() == 200) {
                        // string() reads the whole body into memory as text.
                        callBack.onSuccess(response.body().string());
                    } else {
                        Log.e(TAG, action + " code " + response.code());
                        callBack.onFailure(response.code());
                    }
                } finally {
                    // On the non-200 path the body is never read, so this close is what releases
                    // the connection.
                    response.close();
                    callBack.onComplete();
                }
            }
        });
    }

    /**
     * 上传一条应用日志（logCtrl/addLogApp.do），结果只记在 Log 里
     */
    public static void addLogApp(Context context, String userCode, String logContent, String logTime) {
        // Null arguments are sent as empty strings, so all three fields are always present in the
        // form.
        RequestBody body = new FormBody.Builder()
                .add("userCode", userCode == null ? "" : userCode)
                .add("logContent", logContent == null ? "" : logContent)
                .add("logTime", logTime == null ? "" : logTime)
                .build();
        sendGeneralRequestBody(context, "logCtrl/addLogApp.do", body, new GeneralHttpCallBack() {
            @Override
            public void onFailure(int code) {
                Log.e(TAG, "addLogApp onFailure: " + code);
            }

            @Override
            public void onSuccess(String result) {
                Log.i(TAG, "addLogApp onSuccess: " + result);
            }

            @Override
            public void onError(String message) {
                Log.e(TAG, "addLogApp onError: " + message);
            }

            @Override
            public void onComplete() {
            }
        });
    }
}
