/*
 * Shows a dialog of five NumberPicker wheels for year, month, day, hour and minute, bounded by a
 * start and an end time. Every wheel's listener writes its new value into the shared selected
 * array and then calls refreshPickers. That method re-clamps all fields from the year down and
 * resets each wheel's range, so one change can move later wheels too. The constructor parses and
 * orders the bounds and wires the wheels and buttons; show and setSelectedTime feed new times
 * through parse into the same array. parse, compare, daysInMonth and format are static helpers on
 * five-int arrays kept in year-to-minute order.
 */
package com.dalvonor.healthy.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dalvonor.healthy.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A dialog to pick a date (and, with showSpecificTime(true), an hour and minute) between a start
 * and an end time, both "yyyy-MM-dd HH:mm". OK hands the choice to the ResultHandler as
 * "yyyy-MM-dd HH:mm".
 *
 * Times given to show and setSelectedTime may be "yyyy-MM-dd", "yyyy-MM-dd HH:mm" or
 * "yyyy-MM-dd HH:mm:ss"; one that cannot be read leaves the selection as it was (at first the
 * end time). The selection is always kept within start..end.
 */
public class CustomDatePicker {

    /** Gets the chosen time, "yyyy-MM-dd HH:mm". */
    public interface ResultHandler {
        void handle(String time);
    }

    /**
     * Indexes into the five-int arrays and into pickers; compare and refreshPickers rely on the
     * order running from year down to minute.
     */
    private static final int YEAR = 0;
    private static final int MONTH = 1;
    private static final int DAY = 2;
    private static final int HOUR = 3;
    private static final int MINUTE = 4;

    /**
     * Runs of digits only, so parse ignores the separators and "2024/3/5" reads the same as
     * "2024-03-05".
     */
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    private final ResultHandler handler;
    private final Dialog dialog;
    private final NumberPicker[] pickers = new NumberPicker[5];
    /**
     * The hour and minute wheels and their unit labels, switched together by showSpecificTime; the
     * labels may be missing from the layout, so entries can be null.
     */
    private final View[] timeViews;

    // year, month (1..12), day, hour, minute
    private final int[] start;
    private final int[] end;
    /**
     * start and end are fixed after construction; selected is the one array written by the wheel
     * listeners and by setSelectedTime, and refreshPickers clamps it after each write.
     */
    private final int[] selected;

    public CustomDatePicker(Context context, ResultHandler resultHandler, String startDate, String endDate) {
        this.handler = resultHandler;

        // Missing or unreadable bounds fall back: start to 1900-01-01 00:00, end to the device's
        // current time.
        int[] parsedStart = parse(startDate);
        int[] parsedEnd = parse(endDate);
        if (parsedStart == null) {
            parsedStart = new int[]{1900, 1, 1, 0, 0};
        }
        if (parsedEnd == null) {
            parsedEnd = now();
        }
        // Bounds given the wrong way round are swapped, so refreshPickers can rely on start not
        // being after end.
        if (compare(parsedStart, parsedEnd) > 0) {
            int[] swap = parsedStart;
            parsedStart = parsedEnd;
            parsedEnd = swap;
        }
        start = parsedStart;
        end = parsedEnd;
        // A copy, so moving the wheels never changes end.
        selected = end.clone();

        dialog = new Dialog(context, R.style.MyDialog);
        // Android accepts window features only before content is added, so this must come before
        // setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_custom_date_picker);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        pickers[YEAR] = dialog.findViewById(R.id.np_date_picker_year);
        pickers[MONTH] = dialog.findViewById(R.id.np_date_picker_month);
        pickers[DAY] = dialog.findViewById(R.id.np_date_picker_day);
        pickers[HOUR] = dialog.findViewById(R.id.np_date_picker_hour);
        pickers[MINUTE] = dialog.findViewById(R.id.np_date_picker_minute);
        timeViews = new View[]{
                pickers[HOUR], pickers[MINUTE],
                dialog.findViewById(R.id.tv_date_picker_hour_unit),
                dialog.findViewById(R.id.tv_date_picker_minute_unit)};

        // Two-digit display for month, day, hour and minute (5 shows as 05); the year wheel keeps
        // plain numbers.
        NumberPicker.Formatter twoDigits = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format(Locale.US, "%02d", value);
            }
        };
        for (int i = 0; i < pickers.length; i++) {
            // The loop index is copied into a final local so that each anonymous listener captures
            // its own field.
            final int field = i;
            NumberPicker picker = pickers[i];
            // Keeps the wheel's text box from taking focus, so values change only by scrolling and
            // not through the soft keyboard.
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            if (field != YEAR) {
                picker.setFormatter(twoDigits);
            }
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                    // Storing the value first and then refreshing lets the clamp adjust later
                    // fields: from 2024-03-31, turning the month to 2 brings the day to 29.
                    selected[field] = newVal;
                    refreshPickers();
                }
            });
        }

        TextView tvCancel = dialog.findViewById(R.id.tv_date_picker_cancel);
        TextView tvOk = dialog.findViewById(R.id.tv_date_picker_ok);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null handler is allowed; OK then only closes the dialog.
                if (handler != null) {
                    handler.handle(format(selected));
                }
                dialog.dismiss();
            }
        });

        // Defaults are time wheels shown and wheels wrapping; refreshPickers then sets the first
        // ranges and values from selected, which is the end time.
        showSpecificTime(true);
        setIsLoop(true);
        refreshPickers();
    }

    /** true: hour and minute can be picked as well; false: the date only. */
    public void showSpecificTime(boolean show) {
        for (View view : timeViews) {
            if (view != null) {
                view.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }

    /** Whether each wheel wraps round from its last value to its first. */
    public void setIsLoop(boolean isLoop) {
        for (NumberPicker picker : pickers) {
            picker.setWrapSelectorWheel(isLoop);
        }
    }

    /** Opens the dialog on the given time (or on the last selection when it cannot be read). */
    public void show(String time) {
        // setSelectedTime ignores an unreadable time, so the dialog opens on the previous
        // selection.
        setSelectedTime(time);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /** Moves the wheels to the given time, kept within start..end. */
    public void setSelectedTime(String time) {
        int[] parsed = parse(time);
        if (parsed == null) {
            return;
        }
        // All five fields are copied; a date-only text brings hour and minute 0, which
        // refreshPickers may raise to the start time.
        System.arraycopy(parsed, 0, selected, 0, selected.length);
        refreshPickers();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /** The current selection, "yyyy-MM-dd HH:mm". */
    public String getSelectedTime() {
        return format(selected);
    }

    /**
     * Clamps the selection, field by field from the year down, to start..end and to the days of
     * its month, then sets each wheel's range and value.
     */
    private void refreshPickers() {
        // Each flag stays true while every higher field equals that bound's field; while it holds,
        // the bound limits the current field, and after that the field's full range applies.
        boolean atStart = true;
        boolean atEnd = true;
        for (int field = YEAR; field <= MINUTE; field++) {
            // Example: with start 2020-02-10 00:00, end 2024-06-15 12:00 and year 2024, month runs
            // 1..6; in June the day runs 1..15; in May it runs 1..31, still cut by daysInMonth.
            int min = atStart ? start[field] : lowest(field);
            int max = atEnd ? end[field] : highest(field);
            if (field == DAY) {
                // Uses the year and month already clamped in this pass, which is why the fields go
                // from the year down.
                int days = daysInMonth(selected[YEAR], selected[MONTH]);
                max = Math.min(max, days);
            }
            selected[field] = Math.max(min, Math.min(max, selected[field]));
            setRange(pickers[field], min, max, selected[field]);
            // The flags are updated from the clamped value, so the next field sees the bound only
            // if this one actually sits on it.
            atStart = atStart && selected[field] == start[field];
            atEnd = atEnd && selected[field] == end[field];
        }
    }

    private static void setRange(NumberPicker picker, int min, int max, int value) {
        // Set in an order that never has min above max.
        if (min > picker.getMaxValue()) {
            picker.setMaxValue(max);
            picker.setMinValue(min);
        } else {
            picker.setMinValue(min);
            picker.setMaxValue(max);
        }
        // The value is set last, once the range holds it; refreshPickers always passes a value
        // already inside min..max.
        picker.setValue(value);
    }

    /**
     * The smallest legal value of a field once a higher field has left the start bound.
     */
    private static int lowest(int field) {
        return field == MONTH || field == DAY ? 1 : 0;
    }

    private static int highest(int field) {
        switch (field) {
            case MONTH:
                return 12;
            case DAY:
                return 31;
            case HOUR:
                return 23;
            case MINUTE:
                return 59;
            default:
                // The year case is never reached from refreshPickers, because both flags are true
                // at the year and start and end bound it.
                return 9999;
        }
    }

    private static int daysInMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // clear drops the current time so that only year, month and day 1 are set; Calendar months
        // are 0-based, hence month - 1. (2023, 2) gives 28 and (2024, 2) gives 29.
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Lexicographic order over the five fields, which matches time order because they run from
     * year to minute; returns -1, 0 or 1.
     */
    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return a[i] < b[i] ? -1 : 1;
            }
        }
        return 0;
    }

    private static int[] now() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is 0-based, so 1 is added to match the 1..12 months used in the arrays.
        return new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE)};
    }

    /**
     * Reads year, month and day, and hour and minute when present, from a text such as
     * "1990-05-12 08:30:00". Null when there is no valid date in it.
     */
    private static int[] parse(String time) {
        if (time == null) {
            return null;
        }
        Matcher matcher = NUMBER.matcher(time);
        List<Integer> numbers = new ArrayList<>();
        // Stops after five numbers, so the seconds in "HH:mm:ss" are dropped.
        while (matcher.find() && numbers.size() < 5) {
            try {
                // A run of digits too long for an int makes the whole text unreadable.
                numbers.add(Integer.parseInt(matcher.group()));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // Fewer than three numbers means there is no full date; a missing hour and minute stay 0.
        if (numbers.size() < 3) {
            return null;
        }
        int[] result = new int[5];
        for (int i = 0; i < numbers.size(); i++) {
            result[i] = numbers.get(i);
        }
        // Hour and minute cannot be negative because only digits are matched. "2023-02-29" fails
        // here, since daysInMonth(2023, 2) is 28.
        if (result[YEAR] < 1 || result[MONTH] < 1 || result[MONTH] > 12 || result[DAY] < 1
                || result[DAY] > daysInMonth(result[YEAR], result[MONTH])
                || result[HOUR] > 23 || result[MINUTE] > 59) {
            return null;
        }
        return result;
    }

    private static String format(int[] time) {
        // Locale.US keeps ASCII digits whatever the device locale; {2024, 3, 5, 8, 7} gives
        // "2024-03-05 08:07".
        return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d",
                time[YEAR], time[MONTH], time[DAY], time[HOUR], time[MINUTE]);
    }
}
