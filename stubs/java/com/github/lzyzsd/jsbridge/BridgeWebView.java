/*
 * Small stand-in written for this project for the JsBridge library (com.github.lzyzsd.jsbridge),
 * which no registry serves. A plain WebView that can stand in a layout and keeps its default
 * handler.
 */
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class BridgeWebView extends WebView {

    private DefaultHandler defaultHandler;

    public BridgeWebView(Context context) {
        super(context);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultHandler(DefaultHandler handler) {
        // The handler is only stored; the JsBridge library passes it JavaScript messages that have
        // no registered handler, which this stub never does.
        this.defaultHandler = handler;
    }
}
