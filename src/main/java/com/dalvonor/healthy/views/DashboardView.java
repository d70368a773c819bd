/*
 * Draws a temperature dial from a few fields: the range and tick step chosen by initView for the
 * stored unit, and pointerValue set by rotatePointer. Both setters clamp and then call
 * postInvalidate, so they may be called from any thread and the next frame redraws everything.
 * Only the paints and the oval persist between draws. angleOf maps a value onto the 240-degree arc
 * and is shared by zones, ticks and pointer. Callers must pass temperatures in the unit in force
 * at the time of the call.
 */
package com.dalvonor.healthy.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;

/**
 * The temperature dial of a device page: a 240-degree arc coloured by zone (low, normal, warm,
 * fever), ticks with labels, and a pointer at the last temperature.
 *
 * The range follows the unit set in SharedPreferencesUtils: 32..42 in Celsius, 90..108 in
 * Fahrenheit. initView() re-reads the unit (after the user switches it); a pointer already
 * placed is converted to the new unit so it stays on the same temperature.
 */
public class DashboardView extends View {

    /**
     * Only a stored unit equal to this text selects Fahrenheit; any other value, null included,
     * gives the Celsius range.
     */
    private static final String FAHRENHEIT = "\u2109";

    /**
     * Android angles run clockwise from three o'clock, so the arc starts lower left, passes the
     * top at 270 and ends lower right at 390.
     */
    private static final float START_ANGLE = 150f;
    private static final float SWEEP_ANGLE = 240f;

    // Celsius zone limits; Fahrenheit ones are converted from these.
    private static final float C_NORMAL_FROM = 36.0f;
    private static final float C_WARM_FROM = 37.3f;
    private static final float C_FEVER_FROM = 38.5f;

    /**
     * Held for callers only; drawing never reads it.
     */
    private String deviceMacTag = "";
    /**
     * Null until the first initView, which is how initView tells its first call from a later unit
     * switch.
     */
    private String unit;
    private boolean fahrenheit;
    private float minValue;
    private float maxValue;
    private float majorStep;
    /**
     * Kept within minValue..maxValue by clamp after every change.
     */
    private float pointerValue;

    /**
     * Pixels per dp, used for the default size and the tick widths.
     */
    private final float density;
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public DashboardView(Context context) {
        this(context, null);
    }

    public DashboardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DashboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.BUTT);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setColor(ContextCompat.getColor(context, R.color.views_dial_tick));
        textPaint.setColor(ContextCompat.getColor(context, R.color.views_dial_text));
        textPaint.setTextAlign(Paint.Align.CENTER);
        pointerPaint.setColor(ContextCompat.getColor(context, R.color.views_dial_pointer));
        pointerPaint.setStrokeCap(Paint.Cap.ROUND);
        initView();
    }

    /** The MAC of the device whose page holds this dial. */
    public void setDeviceMacTag(String deviceMacTag) {
        this.deviceMacTag = deviceMacTag == null ? "" : deviceMacTag;
    }

    public String getDeviceMacTag() {
        return deviceMacTag;
    }

    /**
     * Reads the temperature unit again and sets the range for it. A pointer already shown is
     * converted to the new unit.
     */
    public void initView() {
        String newUnit = new SharedPreferencesUtils(getContext()).getTemperatureUnit();
        boolean newFahrenheit = FAHRENHEIT.equals(newUnit);
        boolean first = unit == null;
        // Converts only on a real unit switch: 37 in Celsius becomes 37 * 9 / 5 + 32 = 98.6, and
        // 98.6 converts back to 37.
        if (!first && newFahrenheit != fahrenheit) {
            pointerValue = newFahrenheit ? pointerValue * 9f / 5f + 32f : (pointerValue - 32f) * 5f / 9f;
        }
        unit = newUnit;
        fahrenheit = newFahrenheit;
        if (fahrenheit) {
            minValue = 90f;
            maxValue = 108f;
            majorStep = 2f;
        } else {
            minValue = 32f;
            maxValue = 42f;
            majorStep = 1f;
        }
        if (first) {
            // The first pointer position is the bottom of the range, at the start of the arc.
            pointerValue = minValue;
        }
        // Clamped after the new range is set, since a converted value can fall outside it: 32
        // Celsius becomes 89.6, below 90.
        pointerValue = clamp(pointerValue);
        postInvalidate();
    }

    /**
     * Turns the pointer to the temperature, given in the unit now set. Values outside the range
     * stop at its ends.
     */
    public void rotatePointer(float temp) {
        // NaN would pass through Math.max and Math.min unchanged, so it is dropped here before it
        // reaches pointerValue and the angle.
        if (Float.isNaN(temp)) {
            return;
        }
        pointerValue = clamp(temp);
        postInvalidate();
    }

    /** The temperature the pointer shows, in the current unit (clamped to the range). */
    public float getPointerValue() {
        return pointerValue;
    }

    public float getMinValue() {
        return minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }

    private float clamp(float value) {
        return Math.max(minValue, Math.min(maxValue, value));
    }

    private float toUnit(float celsius) {
        // Used for the Celsius zone limits; 37.3 gives 99.14 in Fahrenheit.
        return fahrenheit ? celsius * 9f / 5f + 32f : celsius;
    }

    private float angleOf(float value) {
        // Example in Celsius: 37 gives 150 + 240 * 5 / 10 = 270, straight up; minValue gives 150
        // and maxValue 390.
        return START_ANGLE + SWEEP_ANGLE * (clamp(value) - minValue) / (maxValue - minValue);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 220 dp rounded to pixels is the wanted width; resolveSize keeps it unless the parent
        // gives an exact or a smaller limit, and the height follows at 85 percent of the width.
        int defaultSize = (int) (220 * density + 0.5f);
        int width = resolveSize(defaultSize, widthMeasureSpec);
        int height = resolveSize((int) (width * 0.85f), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - left - getPaddingRight();
        float height = getHeight() - top - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        // The stroke is 5 percent of the smaller side, but at least 4 px.
        float arcWidth = Math.max(4f, Math.min(width, height) * 0.05f);
        // The arc runs from 150 to 390 degrees, so it reaches half a radius below the centre.
        float radius = Math.min(width / 2f, height / 1.55f) - arcWidth;
        // A view too small leaves no radius for the dial, and nothing is drawn.
        if (radius <= 0) {
            return;
        }
        float cx = left + width / 2f;
        // Centres the figure, 1.5 radii tall, vertically: its top sits (height - 1.5 r) / 2 below
        // the padding, and the centre one radius lower.
        float cy = top + (height - radius * 1.5f) / 2f + radius;

        // Zones
        arcPaint.setStrokeWidth(arcWidth);
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Five bounds make four zones, each running from one bound to the next; in Fahrenheit the
        // middle bounds come to 96.8, 99.14 and 101.3.
        float[] bounds = {minValue, toUnit(C_NORMAL_FROM), toUnit(C_WARM_FROM), toUnit(C_FEVER_FROM), maxValue};
        int[] colors = {R.color.views_dial_low, R.color.views_dial_normal,
                R.color.views_dial_warm, R.color.views_dial_fever};
        for (int i = 0; i < colors.length; i++) {
            float from = angleOf(bounds[i]);
            float to = angleOf(bounds[i + 1]);
            // angleOf clamps, so a zone lying wholly outside the range gets no sweep and is
            // skipped.
            if (to > from) {
                arcPaint.setColor(ContextCompat.getColor(getContext(), colors[i]));
                canvas.drawArc(oval, from, to - from, false, arcPaint);
            }
        }

        // Ticks: a long one with a label at each major step, a short one half way between
        float tickOuter = radius - arcWidth;
        float majorLength = radius * 0.12f;
        float minorLength = radius * 0.06f;
        textPaint.setTextSize(Math.max(8f, radius * 0.11f));
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float minorStep = majorStep / 2f;
        // Rounding absorbs float error in the division: Celsius gives 10 / 0.5 = 20 steps and
        // Fahrenheit 18 / 1 = 18.
        int steps = Math.round((maxValue - minValue) / minorStep);
        for (int i = 0; i <= steps; i++) {
            float value = minValue + i * minorStep;
            // Even steps fall on whole major steps from minValue, so 32, 33, ... or 90, 92, ...
            // get long ticks and labels.
            boolean major = i % 2 == 0;
            double angle = Math.toRadians(angleOf(value));
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            float length = major ? majorLength : minorLength;
            tickPaint.setStrokeWidth(major ? Math.max(2f, density * 1.5f) : Math.max(1f, density));
            canvas.drawLine(cx + tickOuter * cos, cy + tickOuter * sin,
                    cx + (tickOuter - length) * cos, cy + (tickOuter - length) * sin, tickPaint);
            if (major) {
                // Each label sits one text size further in than the inner end of its long tick.
                float labelRadius = tickOuter - majorLength - textPaint.getTextSize();
                float x = cx + labelRadius * cos;
                // Subtracting the mean of ascent and descent centres the text vertically on the
                // point instead of resting it on the baseline.
                float y = cy + labelRadius * sin - (metrics.ascent + metrics.descent) / 2f;
                canvas.drawText(String.valueOf(Math.round(value)), x, y, textPaint);
            }
        }

        // Unit, under the centre
        textPaint.setTextSize(Math.max(10f, radius * 0.16f));
        // The stored unit text is drawn as it is, whatever its value.
        canvas.drawText(unit == null ? "" : unit, cx, cy + radius * 0.45f, textPaint);

        // Pointer and hub
        double pointerAngle = Math.toRadians(angleOf(pointerValue));
        float pointerLength = radius * 0.72f;
        pointerPaint.setStyle(Paint.Style.STROKE);
        pointerPaint.setStrokeWidth(Math.max(3f, radius * 0.035f));
        canvas.drawLine(cx, cy, cx + pointerLength * (float) Math.cos(pointerAngle),
                cy + pointerLength * (float) Math.sin(pointerAngle), pointerPaint);
        // The filled hub is drawn after the line, so it covers the pointer's base.
        pointerPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, Math.max(4f, radius * 0.07f), pointerPaint);
    }
}
