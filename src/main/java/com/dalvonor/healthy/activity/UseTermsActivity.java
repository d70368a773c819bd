/*
 * Shows a titled block of text, either the app's own terms or text passed in by the caller, with a
 * back button that closes it.
 */
package com.dalvonor.healthy.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvonor.healthy.R;

/**
 * 文字页面（用户协议、隐私政策、帮助）。
 * extras: "title" 标题；"flag" "1" = 用户协议（本应用的协议文字），"2" = 显示 extra "msg" 的文字。
 */
public class UseTermsActivity extends AppCompatActivity {

    private ImageView iv_back;
    private TextView tv_title, tv_content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_terms);
        getSupportActionBar().hide();
        iv_back = findViewById(R.id.iv_back);
        tv_title = findViewById(R.id.tv_title);
        tv_content = findViewById(R.id.tv_content);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String title = getIntent().getStringExtra("title");
        String flag = getIntent().getStringExtra("flag");
        String msg = getIntent().getStringExtra("msg");
        // A missing title shows as blank.
        tv_title.setText(title == null ? "" : title);
        // Flag "1" ignores "msg"; any other flag, including none, shows "msg", or nothing if it is
        // missing.
        if ("1".equals(flag)) {
            tv_content.setText(getString(R.string.account_terms_text));
        } else {
            tv_content.setText(msg == null ? "" : msg);
        }
    }
}
