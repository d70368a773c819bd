/*
 * Checks under Robolectric that MyDateUtils counts whole elapsed days and formats durations as
 * hours, minutes and seconds. It also checks that SharedPreferencesUtils treats an empty
 * last-login time as timed out and the current time as fresh.
 */
package com.dalvonor.healthy.utils;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MyDateUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Whole days between two times; an empty or bad time counts as long ago, so a login times out. */
    @Test
    public void dayDifference() {
        assertEquals(30, MyDateUtils.getTimeDifferenceDay("2024-01-01 08:00:00", "2024-01-31 08:00:00"));
        // One second short of 30 days is expected to truncate to 29, so partial days are dropped
        // rather than rounded.
        assertEquals(29, MyDateUtils.getTimeDifferenceDay("2024-01-01 08:00:00", "2024-01-31 07:59:59"));
        // A date with no time is expected to count from midnight; 2024 is a leap year, so Feb 28
        // to Mar 1 is 2 days.
        assertEquals(2, MyDateUtils.getTimeDifferenceDay("2024-02-28", "2024-03-01 00:00:00"));
        assertTrue(MyDateUtils.getTimeDifferenceDay("", "2024-01-31 08:00:00") >= 30);
        assertTrue(MyDateUtils.getTimeDifferenceDay("not a date", "2024-01-31 08:00:00") >= 30);

        SharedPreferencesUtils prefs = new SharedPreferencesUtils(app);
        prefs.setLastLoginTime("");
        assertTrue(prefs.isLoginTimeOut());
        prefs.setLastLoginTime(MyDateUtils.getDateTimeNow(""));
        assertFalse(prefs.isLoginTimeOut());
    }

    /** A measurement's duration as "HH:mm:ss", hours past a day. */
    @Test
    public void durationDifference() {
        assertEquals("00:01:05", MyDateUtils.getTimeDifferenceTime(app, "2024-01-01 23:59:00", "2024-01-02 00:00:05"));
        // 1 day, 1 hour and 2 minutes is expected as 25:02:03, so hours do not wrap at 24.
        assertEquals("25:02:03", MyDateUtils.getTimeDifferenceTime(app, "2024-01-01 10:00:00", "2024-01-02 11:02:03"));
        // An empty start time is expected to give a zero duration.
        assertEquals("00:00:00", MyDateUtils.getTimeDifferenceTime(app, "", "2024-01-02 11:02:03"));
    }
}
