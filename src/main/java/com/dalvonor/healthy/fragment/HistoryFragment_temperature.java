/*
 * Builds a two-line list of one family member's temperature readings and fills it from a single
 * server request. onCreateView sets up the adapter over historyList, reads the member from the
 * host activity's intent and sends its famId. The reply comes back through MyHandler, which passes
 * the result text to fillList or shows a toast. fillList rebuilds historyList from the JSON array
 * and notifies the adapter, so the empty view shows while no rows exist.
 */
package com.dalvonor.healthy.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.entity.Family;
import com.dalvonor.healthy.https.HandlerHttpCallBack;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.MyTextUtils;
import com.dalvonor.healthy.utils.MyToaskUtils;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the uploaded temperatures of the member its host passes as extra "selectFamily" (time and
 * value in the unit now set), from tempCtrl/selValidityTempByFamId.do.
 */
public class HistoryFragment_temperature extends Fragment {
    private Context mContext;
    private MyHandler myHandler;
    private SharedPreferencesUtils preferencesUtils;
    /**
     * Backs the SimpleAdapter; each row maps "time" to text1 and "temp" to text2.
     */
    private ArrayList<Map<String, String>> historyList = new ArrayList<>();
    private SimpleAdapter historyAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_fragment_history_temperature, container, false);
        mContext = getActivity();
        // Created on the main thread, so handleMessage runs there.
        myHandler = new MyHandler();
        preferencesUtils = new SharedPreferencesUtils(mContext);

        ListView listview_temperature_history = view.findViewById(R.id.listview_temperature_history);
        listview_temperature_history.setEmptyView(view.findViewById(R.id.tv_history_empty));
        historyAdapter = new SimpleAdapter(mContext, historyList, android.R.layout.simple_list_item_2,
                new String[]{"time", "temp"}, new int[]{android.R.id.text1, android.R.id.text2});
        listview_temperature_history.setAdapter(historyAdapter);

        // With no member or no famId, no request is sent and the empty view stays.
        Family selectFamily = (Family) getActivity().getIntent().getSerializableExtra("selectFamily");
        if (selectFamily != null && selectFamily.getFamId() != null) {
            selValidityTempByFamId(mContext, selectFamily.getFamId());
        }
        return view;
    }

    public void selValidityTempByFamId(Context context, String famId) {
        // what 1 carries the server's "result" (JSON text of an array), what 2 an error text.
        FormBody body = new FormBody.Builder()
                .add("famId", famId)
                .build();
        GeneralHttpConnector.sendGeneralRequestBody(context, "tempCtrl/selValidityTempByFamId.do", body, new HandlerHttpCallBack(myHandler, 1, 2));
    }

    /**
     * The server keeps Celsius; in Fahrenheit mode each value is converted for display.
     */
    private void fillList(String result) throws JSONException {
        // Throws JSONException when the result is not JSON array text. The handler turns that into
        // a toast, and the old rows stay because clear runs only after parsing.
        JSONArray array = new JSONArray(result);
        String unit = preferencesUtils.getTemperatureUnit();
        // Cleared before refilling, so a repeated reply does not duplicate rows.
        historyList.clear();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // optString gives "" for a missing key, which parseDouble rejects in ℉ mode.
            String temp = item.optString("validityTemp");
            // Only the exact "℉" setting triggers conversion; any other unit shows the stored
            // value as it is.
            if ("℉".equals(unit)) {
                try {
                    temp = MyTextUtils.centigradeToFahrenheit(Double.parseDouble(temp));
                } catch (NumberFormatException e) {
                    // The raw text is kept, so a bad value still gets a row with the unit added.
                    Log.e("main", "fillList: " + temp);
                }
            }
            Map<String, String> row = new HashMap<>();
            row.put("time", item.optString("validityTime"));
            // The unit text is appended as stored, so the value "36.5" under a unit "℃" reads
            // "36.5℃".
            row.put("temp", temp + unit);
            historyList.add(row);
        }
        historyAdapter.notifyDataSetChanged();
    }

    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A reply can come after the fragment left its activity.
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case 1:
                    try {
                        fillList(msg.obj.toString());
                    } catch (JSONException e) {
                        // Shows the raw reply after the failure text when it is not a readable
                        // array.
                        MyToaskUtils.showCenterToask(mContext, getString(R.string.family_history_failed) + msg.obj.toString());
                    }
                    break;
                case 2:
                    MyToaskUtils.showCenterToask(mContext, getString(R.string.family_history_failed) + msg.obj);
                    break;
            }
        }
    }
}
