/*
 * Shows one image full screen with Glide and closes when it is tapped.
 */
package com.dalvonor.healthy.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.dalvonor.healthy.R;

/**
 * 查看大图：extra "picUrl"（网址或文件 Uri）的图片铺满屏幕，点击关闭。
 * picUrl 为空时显示默认头像。
 */
public class ZoomImageActivity extends AppCompatActivity {

    private ImageView iv_zoom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom_image);
        getSupportActionBar().hide();
        iv_zoom = findViewById(R.id.iv_zoom);
        iv_zoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String picUrl = getIntent().getStringExtra("picUrl");
        // A null or empty picUrl falls back to the default avatar resource.
        if (TextUtils.isEmpty(picUrl)) {
            Glide.with(this).load(R.mipmap.mine_touxiang).into(iv_zoom);
        } else {
            Glide.with(this).load(picUrl).into(iv_zoom);
        }
    }
}
