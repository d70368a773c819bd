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
import okhttp3.ResponseBody;

/**
 * 服务器请求（OkHttp，异步 POST）
 */
public class GeneralHttpConnector {

    private static final String TAG = "GeneralHttpConnector";

    /** 服务器地址的系统属性名 */
    public static final String BASE_URL_PROPERTY = "healthy.baseURL";
    /** 默认：本机的替身服务器 */
    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080/";

    /** 服务器地址（以 "/" 结尾）；action 与文件路径都接在后面 */
    public static String baseURL = withSlash(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL));

    private static OkHttpClient client;

    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)// 上传头像
                    .build();
        }
        return client;
    }

    /**
     * 异步 POST 到 baseURL + action。
     * 200 -> onSuccess(body)，其它状态码 -> onFaile(code)，IOException -> onError(message)，然后 onComplete。
     * 回调在 OkHttp 的线程上执行。
     */
    public static void sendGeneralRequestBody(Context context, String action, RequestBody requestBody,
                                              final GeneralHttpCallBack callBack) {
        final String url = withSlash(baseURL) + (action == null ? "" : action);
        Request request;
        try {
            request = new Request.Builder()
                    .url(url)
                    .post(requestBody != null ? requestBody : new FormBody.Builder().build())
                    .build();
        } catch (IllegalArgumentException e) {
            // 地址不合法
            Log.e(TAG, "bad url: " + url);
            error(callBack, "bad url: " + url);
            complete(callBack);
            return;
        }
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, url + " onFailure: " + e.getMessage());
                error(callBack, e.getMessage() != null ? e.getMessage() : e.toString());
                complete(callBack);
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                try {
                    if (response.code() == 200) {
                        String text;
                        try {
                            text = body != null ? body.string() : "";
                        } catch (IOException e) {
                            error(callBack, e.getMessage() != null ? e.getMessage() : e.toString());
                            return;
                        }
                        if (callBack != null) {
                            try {
                                callBack.onSuccess(text);
                            } catch (RuntimeException e) {
                                Log.e(TAG, url + " onSuccess threw", e);
                            }
                        }
                    } else {
                        Log.e(TAG, url + " code " + response.code());
                        if (callBack != null) {
                            try {
                                callBack.onFaile(response.code());
                            } catch (RuntimeException e) {
                                Log.e(TAG, url + " onFaile threw", e);
                            }
                        }
                    }
                } finally {
                    response.close();
                    complete(callBack);
                }
            }
        });
    }

    /**
     * 上传一条应用日志（logCtrl/addLogApp.do），结果只记在 Log 里
     */
    public static void addLogApp(Context context, String userCode, String logContent, String logTime) {
        RequestBody body = new FormBody.Builder()
                .add("userCode", userCode == null ? "" : userCode)
                .add("logContent", logContent == null ? "" : logContent)
                .add("logTime", logTime == null ? "" : logTime)
                .build();
        sendGeneralRequestBody(context, "logCtrl/addLogApp.do", body, new GeneralHttpCallBack() {
            @Override
            public void onFaile(int code) {
                Log.e(TAG, "addLogApp onFaile: " + code);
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

    // Exceptions thrown by a callback are logged: on OkHttp's thread they would end the app.
    private static void error(GeneralHttpCallBack callBack, String message) {
        if (callBack == null) {
            return;
        }
        try {
            callBack.onError(message);
        } catch (RuntimeException e) {
            Log.e(TAG, "onError threw", e);
        }
    }

    private static void complete(GeneralHttpCallBack callBack) {
        if (callBack == null) {
            return;
        }
        try {
            callBack.onComplete();
        } catch (RuntimeException e) {
            Log.e(TAG, "onComplete threw", e);
        }
    }

    private static String withSlash(String url) {
        if (url == null || url.isEmpty()) {
            return DEFAULT_BASE_URL;
        }
        return url.endsWith("/") ? url : url + "/";
    }
}
