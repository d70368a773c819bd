/*
 * Sends a Message carrying the given what and obj to a Handler, and does nothing when the handler
 * is null. obtainMessage takes a Message from the shared pool. The message is handled later on the
 * handler's Looper thread, not during this call.
 */
package com.dalvonor.healthy.utils;

import android.os.Handler;
import android.os.Message;

public class MyHandlerUtils {

    /**
     * 发送带字符串的消息
     * @param handler
     * @param what
     * @param str     放在 msg.obj
     */
    public static void handSendStringMsg(Handler handler, int what, String str) {
        handSendObjectMsg(handler, what, str);
    }

    /**
     * 发送带对象的消息
     * @param handler
     * @param what
     * @param obj     放在 msg.obj
     */
    public static void handSendObjectMsg(Handler handler, int what, Object obj) {
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage(what, obj);
        handler.sendMessage(msg);
    }
}
