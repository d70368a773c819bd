/*
 * Draws a battery icon whose fill width follows the power percentage. setPower clamps the value
 * and asks for a redraw. onMeasure falls back to 26 by 13 dp. onDraw works out the body, cap and
 * level inside the padding on every draw, reusing one RectF and two Paints so drawing allocates
 * nothing.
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

/**
 * A horizontal battery: an outlined body, a small cap on the right, and the charge level filled
 * from the left. Low levels (20 % and less) are drawn in red.
 */
public class BatteryView extends View {

    private static final int LOW_POWER = 20;

    private int power = 0;
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint levelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float density;

    public BatteryView(Context context) {
        this(context, null);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        outlinePaint.setStyle(Paint.Style.STROKE);
        // The outline is 1.5 dp thick but never thinner than 1 pixel.
        outlinePaint.setStrokeWidth(Math.max(1f, 1.5f * density));
        outlinePaint.setColor(ContextCompat.getColor(context, R.color.views_battery_outline));
        levelPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * @param power charge in percent; values outside 0..100 are clamped.
     */
    public void setPower(int power) {
        this.power = Math.max(0, Math.min(100, power));
        // postInvalidate, unlike invalidate, may be called from a thread other than the UI thread.
        postInvalidate();
    }

    public int getPower() {
        return power;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Adding 0.5 rounds to the nearest pixel: 26 dp at density 2.75 is 71.5 px, giving 72.
        // resolveSize uses this default under wrap_content and the exact size when the parent
        // fixes one.
        int defaultWidth = (int) (26 * density + 0.5f);
        int defaultHeight = (int) (13 * density + 0.5f);
        setMeasuredDimension(resolveSize(defaultWidth, widthMeasureSpec),
                resolveSize(defaultHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - left - getPaddingRight();
        float height = getHeight() - top - getPaddingBottom();
        // If the padding leaves no room, nothing is drawn.
        if (width <= 0 || height <= 0) {
            return;
        }
        float stroke = outlinePaint.getStrokeWidth();
        float half = stroke / 2f;
        // The cap is 8% of the width but at least one stroke wide. For example, a width of 78 px
        // gives a cap of about 6.24 px.
        float capWidth = Math.max(stroke, width * 0.08f);
        float corner = Math.min(height, width) * 0.15f;

        // Body
        float bodyRight = left + width - capWidth;
        // Insetting by half the stroke keeps the outline, which is centred on the rectangle's
        // edges, inside the view.
        rect.set(left + half, top + half, bodyRight - half, top + height - half);
        canvas.drawRoundRect(rect, corner, corner, outlinePaint);

        // Cap, a third of the height, centred
        levelPaint.setColor(outlinePaint.getColor());
        float capTop = top + height / 3f;
        // The cap covers the middle third of the height: from top + height/3 to top + 2·height/3.
        rect.set(bodyRight, capTop, left + width, top + height - height / 3f);
        canvas.drawRect(rect, levelPaint);

        // Level, inside the body with a small gap
        float gap = stroke + Math.max(1f, density);
        float innerLeft = left + gap;
        float innerRight = bodyRight - gap;
        float innerWidth = innerRight - innerLeft;
        if (power > 0 && innerWidth > 0) {
            // A power of 20 or less uses the low colour, and anything higher uses the normal level
            // colour.
            levelPaint.setColor(ContextCompat.getColor(getContext(), power <= LOW_POWER
                    ? R.color.views_battery_low : R.color.views_battery_level));
            // The fill width is proportional to power. For example, an inner width of 60 px at
            // power 45 fills 27 px from the left.
            rect.set(innerLeft, top + gap, innerLeft + innerWidth * power / 100f, top + height - gap);
            canvas.drawRect(rect, levelPaint);
        }
    }
}
