/*
 * Shows the selected family member's avatar, name and age above the embedded temperature history
 * list.
 */
package com.dalvonor.healthy.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.entity.Family;
import com.dalvonor.healthy.fragment.HistoryFragment_temperature;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.MyDateUtils;
import com.dalvonor.healthy.views.CustomRoundView;

/**
 * 家人测温记录界面
 *
 * Extra "selectFamily" (Family): its avatar, name and age on top, HistoryFragment_temperature
 * below. The fragment reads the same extra from this activity's intent to find the famId.
 */
public class TemperatureRecordsHeadActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temperature_records_head);
        getSupportActionBar().hide();

        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Without the extra the header keeps its layout defaults, but the history fragment is
        // still added.
        Family selectFamily = (Family) getIntent().getSerializableExtra("selectFamily");
        if (selectFamily != null) {
            CustomRoundView iv_head_portrait = findViewById(R.id.iv_head_portrait);
            TextView tv_name = findViewById(R.id.tv_name);
            TextView tv_age = findViewById(R.id.tv_age);
            tv_name.setText(selectFamily.getFamName());
            // The age text is derived from the stored birthday.
            tv_age.setText(MyDateUtils.getAgeByBirthday(this, selectFamily.getFamBirthday()));
            // famIcon is a path relative to baseURL; an empty one shows the default avatar.
            if (selectFamily.getFamIcon().isEmpty()) {
                Glide.with(this).load(R.mipmap.touxiang).into(iv_head_portrait);
            } else {
                Glide.with(this)
                        .load(GeneralHttpConnector.baseURL + selectFamily.getFamIcon())
                        .placeholder(R.mipmap.loadimg)
                        .dontAnimate()
                        .into(iv_head_portrait);
            }
        }

        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.framelayout_history, new HistoryFragment_temperature())
                    .commit();
        }
    }
}
