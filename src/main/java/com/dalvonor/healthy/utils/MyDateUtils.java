/*
 * Formats the current time and compares time strings. Every input passes through the private
 * parse, which tries three patterns strictly and returns null on failure. Each public method then
 * chooses what null means: a huge day count, "00:00:00" or an empty age. A new SimpleDateFormat is
 * made on each call, since one instance must not be shared between threads. Locale.US keeps the
 * digits ASCII, and parsing uses the device's default time zone.
 */
package com.dalvonor.healthy.utils;

import android.content.Context;
import android.text.TextUtils;

import com.dalvonor.healthy.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MyDateUtils {

    public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DAY_FORMAT = "yyyy-MM-dd";
    /**
     * A day is counted as a fixed span of 86,400,000 ms. Calendar days are not used.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * 当前时间
     * @param format 为 null 或 "" 时用 "yyyy-MM-dd HH:mm:ss"
     */
    public static String getDateTimeNow(String format) {
        if (TextUtils.isEmpty(format)) {
            format = DEFAULT_FORMAT;
        }
        return new SimpleDateFormat(format, Locale.US).format(new Date());
    }

    /**
     * 两个时间相差的天数（end - start）
     * 空的或无法解析的时间算作很久以前：返回 Long.MAX_VALUE
     */
    public static long getTimeDifferenceDay(String startTime, String endTime) {
        Date start = parse(startTime);
        Date end = parse(endTime);
        if (start == null || end == null) {
            // Long.MAX_VALUE makes any "more than N days ago" check by the caller come out true.
            return Long.MAX_VALUE;
        }
        // Integer division truncates toward zero. Times 36 hours apart give 1, and an end before
        // the start gives zero or a negative count.
        return (end.getTime() - start.getTime()) / DAY_MILLIS;
    }

    /**
     * 两个时间相差的时长 "HH:mm:ss"（小时可超过24）；无法解析或为负时 "00:00:00"
     */
    public static String getTimeDifferenceTime(Context context, String startTime, String endTime) {
        Date start = parse(startTime);
        Date end = parse(endTime);
        if (start == null || end == null) {
            return "00:00:00";
        }
        // A negative span is clamped to 0. For example, 90061 seconds gives 90061 / 3600 = 25
        // hours, (90061 % 3600) / 60 = 1 minute and 90061 % 60 = 1 second, so the text is
        // "25:01:01".
        long seconds = Math.max(0, (end.getTime() - start.getTime()) / 1000);
        return String.format(Locale.US, "%02d:%02d:%02d",
                seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /**
     * 由生日（yyyy-MM-dd）算年龄文字：满一岁按年，满一个月按月，否则按天
     * 无法解析时返回 ""
     */
    public static String getAgeByBirthday(Context context, String birthday) {
        Date birth = parse(birthday);
        if (birth == null) {
            return "";
        }
        Calendar born = Calendar.getInstance();
        born.setTime(birth);
        Calendar now = Calendar.getInstance();
        if (born.after(now)) {
            return context.getString(R.string.utils_age_days, 0);
        }
        // Counts whole calendar months by year and month only. For example, a birth month of 11
        // one year earlier and a current month of 2 gives 12 + 2 - 11 = 3.
        int months = (now.get(Calendar.YEAR) - born.get(Calendar.YEAR)) * 12
                + now.get(Calendar.MONTH) - born.get(Calendar.MONTH);
        // Only the day of the month is compared, and the time of day is ignored.
        if (now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH)) {
            months--;// 本月还没到生日那天
        }
        int years = months / 12;
        if (years >= 1) {
            return years == 1 ? context.getString(R.string.utils_age_one_year)
                    : context.getString(R.string.utils_age_years, years);
        }
        if (months >= 1) {
            return months == 1 ? context.getString(R.string.utils_age_one_month)
                    : context.getString(R.string.utils_age_months, months);
        }
        // Used only when less than one full month has passed. The day count comes from the exact
        // millisecond difference, truncated.
        int days = (int) ((now.getTimeInMillis() - born.getTimeInMillis()) / DAY_MILLIS);
        return days == 1 ? context.getString(R.string.utils_age_one_day)
                : context.getString(R.string.utils_age_days, days);
    }

    /** 按 "yyyy-MM-dd HH:mm:ss" 或 "yyyy-MM-dd" 解析；失败返回 null */
    private static Date parse(String time) {
        if (TextUtils.isEmpty(time)) {
            return null;
        }
        String text = time.trim();
        // The order matters because the most complete pattern must win. parse(String) ignores
        // trailing text, so a string with only part of a time still matches the date-only pattern.
        String[] formats = {DEFAULT_FORMAT, "yyyy-MM-dd HH:mm", DAY_FORMAT};
        for (String format : formats) {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            // Strict parsing rejects values such as month 13 or day 32 instead of rolling them
            // over into the next month or year.
            sdf.setLenient(false);
            try {
                return sdf.parse(text);
            } catch (ParseException e) {
                // 试下一种格式
            }
        }
        return null;
    }
}
