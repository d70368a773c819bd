/*
 * Stands in for the camera QR scanner: a camera is a device this app cannot drive here, so the
 * code printed on the thermometer (its MAC) is typed in and returned the way the scanner returned
 * it, as the result extra "SCAN_RESULT" with RESULT_OK. Back gives RESULT_CANCELED.
 */
package com.dalvonor.healthy.qrcode2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvonor.healthy.R;

/**
 * Callers read the text from the result Intent's "SCAN_RESULT" extra in onActivityResult, just as
 * they would for a camera scan.
 */
public class CaptureActivity2 extends AppCompatActivity {

    private EditText et_scan_result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture2);
        // Requires a theme that provides an action bar, because getSupportActionBar() returns null
        // without one.
        getSupportActionBar().hide();
        et_scan_result = findViewById(R.id.et_scan_result);
        Button btn_ok = findViewById(R.id.btn_ok);
        ImageView iv_back = findViewById(R.id.iv_back);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // Spaces around the typed code are removed. Empty input still finishes with
                // RESULT_OK and "", so the caller has to check for an empty result.
                data.putExtra("SCAN_RESULT", et_scan_result.getText().toString().trim());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The system back key also ends with RESULT_CANCELED, which is an Activity's
                // default result, so both ways out look the same to the caller.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
