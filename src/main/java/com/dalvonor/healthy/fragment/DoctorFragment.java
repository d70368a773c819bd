/*
 * Hosts a web page in a WebView that is built in code the first time onCreateView runs and kept in
 * a field, so later calls return the same page and history. Links tapped inside stay in the same
 * view, JavaScript is on, and cached copies are used before the network. The host can call
 * isFragmentBack and then doBackWebView to step back through web history, and onDestroy frees the
 * view.
 */
package com.dalvonor.healthy.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

public class DoctorFragment extends Fragment {
    private Context mContext;
    private WebView webView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        if (webView == null) {
            webView = initWebView(mContext,
                    "https://www.chunyuyisheng.com/cooperation/partner_volunteer/home/?partner=YOUR_PARTNER_ID&dalvonor=1");
        }
        return webView;
    }
    private WebView initWebView( Context context, String url) {
        WebView webView = new WebView(context);
        webView.loadUrl(url);

        //所有在这个webView中点开的链接,都会在这个webView中打开,不是新开.
        webView.setWebViewClient(new WebViewClient() {
            // Loads the URL in this same view, then returns true to tell the WebView the load was
            // handled here.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                webView.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            //监听网页加载进度
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });
        WebSettings webSettings = webView.getSettings();
        // 设置js可用（交互）
        webSettings.setJavaScriptEnabled(true);
        // 设置缓存模式
         /*
        WebSettings.LOAD_CACHE_ELSE_NETWORK
        在缓存可用的情况下，使用缓存，无视失效时间。没有缓存就loadFromNetwork。
         */
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        return webView;
    }
    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * 让网页回退
     */
    public void doBackWebView() {
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }
    /**
     * False when no WebView exists yet or its history is still at the first page.
     */
    public  boolean isFragmentBack(){
        return  webView != null && webView.canGoBack();
    }
}
