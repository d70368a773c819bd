/*
 * Shows an HTML page bundled in the app's assets inside a bridge-enabled WebView, with a back icon
 * that closes the screen. onCreate inflates the layout, wires the back icon, and then configures
 * and loads the WebView. onDestroy destroys the WebView. The chrome client keeps any file-chooser
 * callback it receives in one of the two callback fields declared near the end of the class.
 */
package com.dalvonor.healthy.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.dalvonor.healthy.R;

public class OTAUpdateActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView iv_back;
    private BridgeWebView web_view;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otaupdate);
        initView();
        // Must run after setContentView, because initWeb looks up the web view in the inflated
        // layout.
        initWeb();
    }


    private void initView(){
        iv_back = findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the back icon has this activity as its listener, so the default branch never does
        // anything.
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
            default:break;
        }
    }

    private void initWeb(){
        web_view = findViewById(R.id.bw_web_view);
        // Settings are applied before loadUrl so that the first page load already runs with
        // JavaScript, DOM storage and file access enabled.
        setWebViewConfig(web_view,this);
        web_view.setBackgroundColor(0xFFFFFFFF);//设置背景Background
        // The bridge uses this handler for page messages that name no registered handler.
        web_view.setDefaultHandler(new DefaultHandler());

        web_view.setWebChromeClient(new WebChromeClient(){

            // Each openFileChooser variant only stores the callback in uploadMessage, and nothing
            // here opens a chooser.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                uploadMessage = uploadMsg;
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                uploadMessage = uploadMsg;
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                uploadMessage = uploadMsg;
            }

            // Returning true tells the WebView that the app has taken the file request; the
            // callback is only stored in uploadMessageAboveL.
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                uploadMessageAboveL = filePathCallback;

                return true;
            }
        });

        web_view.loadUrl("file:///android_asset/www/index.html");
    }

    /**
     * A null WebView leaves the method with nothing changed; the context is used only to build the
     * app cache path under the app's files directory.
     */
    public void setWebViewConfig(WebView web,  Context context) {
        if (web == null) {
            return;
        }
        WebSettings ws = web.getSettings();

        ws.setSupportZoom(true);// 设置是否可以缩放
        ws.setJavaScriptEnabled(true);// 设置是否支持javaScript
        ws.setUseWideViewPort(true);// 可任意比例缩放
        ws.setLoadWithOverviewMode(true);// setUseWideViewPort方法设置webview推荐使用的窗口。setLoadWithOverviewMode方法是设置webview加载的页面的模式。

        ///////////  是否支持本地缓存数据 start////////////
        ws.setAppCachePath(context.getFilesDir().getAbsolutePath() + "/cache/");
        ws.setAppCacheEnabled(true);// 是否支持本地缓存
        ws.setDomStorageEnabled(true);// 是否启用 DOM storage API
        ws.setAllowFileAccess(true);//是否支持访问本地文件
        ws.setAppCacheMaxSize(1024 * 1024 * 8);// 设置缓存总大小
        //////////  是否支持本地缓存数据 end////////////

        // 不使用缓存
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);// 设置加载模式
        // 是否改变文本显示大小
        ws.setTextZoom(100);

        ws.setSupportMultipleWindows(true);// 是否支持多窗口

        // setMixedContentMode exists only from API 21, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ws.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }


    class JsObject {
        @JavascriptInterface
        public void clickAdd(){

        }
    }

    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageAboveL;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // web_view is assigned in initWeb during onCreate, so it is set by the time the activity
        // is destroyed.
        web_view.destroy();
    }
}
