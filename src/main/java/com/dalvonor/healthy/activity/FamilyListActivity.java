/*
 * Shows the family list on its own screen by placing one FamilyFragment in framelayout_family; the
 * back label only finishes.
 */
package com.dalvonor.healthy.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.fragment.FamilyFragment;

/**
 * 家人列表界面（MineFragment 的历史记录入口）
 *
 * Only hosts FamilyFragment. The fragment starts AddMemberActivity from this activity with
 * request code 6; it needs no result here, because AddFamilySuccessBroadcast already makes the
 * fragment fetch the family again.
 */
public class FamilyListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_list);
        // getSupportActionBar returns null when the theme has no action bar, and hide would then
        // throw.
        getSupportActionBar().hide();

        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // After a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // Adding the fragment again on re-creation would stack a second FamilyFragment over
            // the restored one.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.framelayout_family, new FamilyFragment())
                    .commit();
        }
    }
}
