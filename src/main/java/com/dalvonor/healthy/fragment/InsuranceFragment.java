/*
 * Shows three insurance web pages in a swipeable pager, each page its own WebView, with three dot
 * views marking which page is current. onCreateView builds everything once and caches the root
 * view, so later calls reuse the same pager, WebViews and their loaded pages. The page-change
 * listener keeps the dots and webViewSelected in step with the visible page. isFragmentBack tells
 * whether the visible page has history, and doBackWebView steps back within it.
 */
package com.dalvonor.healthy.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.adapter.MyViewPagerAdpter;

import java.util.ArrayList;

public class InsuranceFragment extends Fragment {

    private Context mContext;
    private View view;
    private ViewPager viewPagerInsurance;
    private View v_point0, v_point1, v_point2;
    private WebView webViewSelected, webView1, webView2, webView3;
    private ArrayList<View> list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        // Inflation and WebView creation run only the first time; after that the cached view is
        // returned with its pages and history intact.
        if (view == null) {
            view = inflater.inflate(R.layout.layout_fragment_insurance, container, false);

            Log.e("demo_user","InsuranceFragment--->");

            v_point0 = view.findViewById(R.id.v_point0);
            v_point1 = view.findViewById(R.id.v_point1);
            v_point2 = view.findViewById(R.id.v_point2);
            viewPagerInsurance = view.findViewById(R.id.viewPagerInsurance);
            // 实例化WebView
            webView1 = initWebView(mContext, "https://www.heiniubao.com/activity/chongtymjj1");
            webView2 = initWebView(mContext, "https://www.heiniubao.com/activity/chongtympa1");
            webView3 = initWebView(mContext, "https://www.heiniubao.com/activity/chongtymzj2");
            // 添加到集合
            list = new ArrayList<>();
            list.add(webView1);
            list.add(webView2);
            list.add(webView3);
            // viewPagger适配器
            MyViewPagerAdpter adapter = new MyViewPagerAdpter(list);
            viewPagerInsurance.setAdapter(adapter);
            viewPagerInsurance.addOnPageChangeListener(new MyOnPagerChange());
            // setCurrentItem(0) on a new pager fires no onPageSelected, so the first page is
            // selected here; later pages are set in onPageSelected.
            viewPagerInsurance.setCurrentItem(0);
            webViewSelected = webView1;
        }
        //再次进入时，此页面不销毁
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        return view;
    }


    private View getContentView() {
        return view;
    }

    /**
     * Highlights only the dot at index i and resets the other two; any value outside 0 to 2 leaves
     * all dots unchanged.
     */
    private void changeSelectPoint(int i) {
        switch (i) {
            case 0:
                v_point0.setBackgroundResource(R.drawable.dot_focused_red);
                v_point1.setBackgroundResource(R.drawable.dot_normal);
                v_point2.setBackgroundResource(R.drawable.dot_normal);
                break;
            case 1:
                v_point0.setBackgroundResource(R.drawable.dot_normal);
                v_point1.setBackgroundResource(R.drawable.dot_focused_red);
                v_point2.setBackgroundResource(R.drawable.dot_normal);
                break;
            case 2:
                v_point0.setBackgroundResource(R.drawable.dot_normal);
                v_point1.setBackgroundResource(R.drawable.dot_normal);
                v_point2.setBackgroundResource(R.drawable.dot_focused_red);
                break;
        }
    }

    class MyOnPagerChange implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            changeSelectPoint(position);
            // The list index equals the pager position, so back navigation follows the page on
            // screen; swiping to position 2, for example, selects webView3.
            webViewSelected = (WebView) list.get(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Loading starts as soon as the WebView is created, before the pager attaches it.
     */
    private WebView initWebView(Context context, String url) {
        WebView webView = new WebView(context);
        webView.loadUrl(url);
        // navigate to other page
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each followed link loads in the same WebView rather than leaving the app, so it
                // adds to that page's back history. Returning true tells WebView the load was
                // handled here.
                webView.loadUrl(url);
                return true;
            }
        });
        // progress changed
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });
        // enable javascript
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Cached content is used whenever present, even if expired, and the network only when
        // nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        return webView;
    }


    /**
     * Steps back one entry in the visible page only, and does nothing when that page has no
     * history.
     */
    public void doBackWebView(){
        if (webViewSelected != null && webViewSelected.canGoBack()) {
            webViewSelected.goBack();
        }
    }

    /**
     * True only when the visible page can go back, which is the same test doBackWebView makes
     * before acting.
     */
    public boolean isFragmentBack(){
       return webViewSelected != null && webViewSelected.canGoBack();
    }
}
