/*
 * Robolectric shadow for Bugly's CrashReport. Wherever the shadow is registered, only the static
 * initCrashReport is replaced, and its empty body ignores the context, app id and debug flag.
 */
package com.dalvonor.healthy;

import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps Bugly's crash reporting from reaching out of this machine when the app runs under
 * Robolectric (tests and the start command): its init does nothing here.
 */
@Implements(CrashReport.class)
public class ShadowCrashReport {
    @Implementation
    protected static void initCrashReport(Context context, String appId, boolean isDebug) {
    }
}
