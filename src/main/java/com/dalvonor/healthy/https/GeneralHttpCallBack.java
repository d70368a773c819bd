package com.dalvonor.healthy.https;

/**
 * 网络请求回调。在 OkHttp 的线程上调用：界面操作须交给 Handler。
 */
public interface GeneralHttpCallBack {

    /** 服务器返回的状态码不是 200 */
    void onFailure(int code);

    /** 状态码 200：响应体文字 */
    void onSuccess(String body);

    /** 网络出错（IOException 等） */
    void onError(String message);

    /** 以上任一回调之后调用 */
    void onComplete();
}
