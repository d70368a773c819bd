/*
 * Drains the locally stored validity readings of one measurement session to the server. Each start
 * may switch the session and family ids. A single Timer, made on the first start, calls uploadRows
 * every period on its own thread. uploadRows queries the rows, posts each one, and deletes a row
 * when the server answers AddSuccess. The sending set is shared between the timer thread and the
 * HTTP callbacks, and keeps a row from being posted again while its request is still open.
 */
package com.dalvonor.healthy.Service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dalvonor.healthy.db.ValidityTemperatureDao;
import com.dalvonor.healthy.https.GeneralHttpCallBack;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.ServiceUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

/**
 * Uploads the validity rows of the measurement session in the "tempId" extra (for the family
 * member in "famId") on a timer, and deletes each row the server took.
 */
public class UploadTemperatureService extends Service {
    private static final String TAG = "UploadTemperature";
    /**
     * Milliseconds: the first upload waits one period (10 000 ms), and later ones follow every
     * period.
     */
    private static final long UPLOAD_PERIOD = 10 * 1000;
    private Timer timer;
    /**
     * Written on the main thread and read on the timer thread, hence volatile; while it is empty,
     * every tick does nothing.
     */
    private volatile String tempId = "";
    private volatile String famId = "";
    /** Rows whose upload is under way, so the next tick does not send them twice. */
    private final Set<Long> sending = Collections.synchronizedSet(new HashSet<Long>());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ServiceUtil.createNotificationChannel(UploadTemperatureService.this);
        // A start without tempId keeps the session already set; a new tempId replaces both ids,
        // and a missing famId becomes empty.
        if (intent != null && intent.getStringExtra("tempId") != null) {
            tempId = intent.getStringExtra("tempId");
            famId = intent.getStringExtra("famId") == null ? "" : intent.getStringExtra("famId");
        }
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    uploadRows();
                }
            }, UPLOAD_PERIOD, UPLOAD_PERIOD);
        }
        // The base class returns START_STICKY by default; a restarted instance gets a null intent,
        // keeps empty ids and uploads nothing until a start brings a tempId.
        return super.onStartCommand(intent, flags, startId);
    }

    /** Sends each stored row of the current session that is not on its way yet. */
    void uploadRows() {
        // Read once, so the whole loop uses one session even if a start changes tempId meanwhile.
        String id = tempId;
        if (id.isEmpty()) {
            return;
        }
        for (ValidityTemperatureDao.ValidityTemperature row : ValidityTemperatureDao.queryValidityTemperatureByTempId(this, id)) {
            // add returns false when the id is already in the set, which means its earlier request
            // has not completed yet.
            if (!sending.add(row.getId())) {
                continue;
            }
            // A row stored without a family id is sent with the service's current famId.
            FormBody body = new FormBody.Builder()
                    .add("tempId", row.getTempId())
                    .add("famId", row.getFamId() == null || row.getFamId().isEmpty() ? famId : row.getFamId())
                    .add("validityTemp", row.getTemp())
                    .add("validityTime", row.getTime())
                    .build();
            final long rowId = row.getId();
            GeneralHttpConnector.sendGeneralRequestBody(this, "tempCtrl/addValidityTempApp.do", body, new GeneralHttpCallBack() {
                @Override
                public void onFailure(int code) {
                    Log.e(TAG, "addValidityTempApp---onFailure: " + code);
                }

                @Override
                public void onSuccess(String result) {
                    try {
                        // Any other result word, or a body that is not JSON with a result string,
                        // leaves the row stored, so a later tick sends it again.
                        if ("AddSuccess".equals(new JSONObject(result).getString("result"))) {
                            ValidityTemperatureDao.deleteValidityTemperatureById(UploadTemperatureService.this, rowId);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "addValidityTempApp: " + e.getMessage());
                    }
                }

                @Override
                public void onError(String exceptionMessage) {
                    Log.e(TAG, "addValidityTempApp---onError: " + exceptionMessage);
                }

                @Override
                public void onComplete() {
                    // Releasing the id lets the next tick resend a row that was not deleted.
                    sending.remove(rowId);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        if (timer != null) {
            // Cancelling stops future ticks; a tick already running is not interrupted.
            timer.cancel();
        }
        super.onDestroy();
        stopForeground(true);
    }
}
