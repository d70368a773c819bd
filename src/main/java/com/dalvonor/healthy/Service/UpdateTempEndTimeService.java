/*
 * Tells the server that a measurement session has ended. Each start reads the session id from the
 * intent and posts it with the current time. The service stops itself for that start once the
 * request's onComplete callback runs. A start without a usable id sends nothing and stops at once.
 */
package com.dalvonor.healthy.Service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dalvonor.healthy.https.GeneralHttpCallBack;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.utils.MyDateUtils;
import com.dalvonor.healthy.utils.ServiceUtil;

import okhttp3.FormBody;

/**
 * Sends the end time of the measurement session in the "tempId" extra to the server, then stops.
 */
public class UpdateTempEndTimeService extends Service {
    private static final String TAG = "UpdateTempEndTime";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        ServiceUtil.createNotificationChannel(UpdateTempEndTimeService.this);
        // A null intent and a missing extra both give a null id, so the check below treats them
        // the same as an empty id.
        String tempId = intent == null ? null : intent.getStringExtra("tempId");
        if (tempId == null || tempId.isEmpty()) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        FormBody body = new FormBody.Builder()
                .add("tempId", tempId)
                .add("tempEndTime", MyDateUtils.getDateTimeNow(null))
                .build();
        GeneralHttpConnector.sendGeneralRequestBody(this, "tempCtrl/updTempEndTimeApp.do", body, new GeneralHttpCallBack() {
            @Override
            public void onFailure(int code) {
                Log.e(TAG, "updTempEndTimeApp---onFailure: " + code);
            }

            @Override
            public void onSuccess(String result) {
                Log.i(TAG, "updTempEndTimeApp: " + result);
            }

            @Override
            public void onError(String exceptionMessage) {
                Log.e(TAG, "updTempEndTimeApp---onError: " + exceptionMessage);
            }

            @Override
            public void onComplete() {
                // stopSelf with this start's id stops the service only if no later start has
                // arrived, so a request begun by a newer start keeps the service alive.
                stopSelf(startId);
            }
        });
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver this request.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
    }
}
