/*
 * Shows a static screen from layout_fragment_baby_know. It inflates the layout once and keeps the
 * view in a field, so later onCreateView calls return the same view after detaching it from any
 * earlier parent. initView runs only on that first inflate.
 */
package com.dalvonor.healthy.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.dalvonor.healthy.R;

public class BabyKnowFragment extends Fragment {
    private View view;
    private ImageView ivBabyKnow;
    private Context mContext;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        /* 每次切换Fragment都会重绘界面，重绘界面中就有可能报出已存在父组件的错误。所以我们每次进行初始化的时候都进行判断 */
        if (view == null) {
            view = inflater.inflate(R.layout.layout_fragment_baby_know,container,false);
            mContext = getActivity();
            initView();
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        return view;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    private View getContentView(){
        return view;
    }
    /**
     * Called only right after the view is inflated, so getContentView is non-null here.
     */
    protected void initView() {
        mContext = getActivity();
        ivBabyKnow = getContentView().findViewById(R.id.iv_baby_know);
    }
    @Override
    public void onResume() {
        super.onResume();
    }
}
