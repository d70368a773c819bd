/*
 * Clips the normal ImageView drawing to a circle on every onDraw, while init picks a default scale
 * type once at construction. The path is rebuilt on each draw from the current size and padding,
 * so it follows layout changes.
 */
package com.dalvonor.healthy.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView drawn inside a circle (avatars). The circle is the largest one that fits the
 * content area, centred. Unless the layout asks for another scale type, the picture is
 * centre-cropped so it fills the circle.
 */
public class CustomRoundView extends AppCompatImageView {

    /**
     * Reused and reset on every draw, so onDraw allocates nothing.
     */
    private final Path clipPath = new Path();

    public CustomRoundView(Context context) {
        super(context);
        init();
    }

    public CustomRoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomRoundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // FIT_CENTER is ImageView's default, so it means no scale type was set in the layout.
        if (getScaleType() == ScaleType.FIT_CENTER) {
            setScaleType(ScaleType.CENTER_CROP);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = getWidth() - left - getPaddingRight();
        int height = getHeight() - top - getPaddingBottom();
        // With no content area there is no circle, so drawing goes ahead unclipped.
        if (width <= 0 || height <= 0) {
            super.onDraw(canvas);
            return;
        }
        // Example: a 200 x 120 content area with padding 10 gives radius 60, centred at (110, 70).
        float radius = Math.min(width, height) / 2f;
        clipPath.reset();
        clipPath.addCircle(left + width / 2f, top + height / 2f, radius, Path.Direction.CW);
        // Restoring to the saved count removes the clip, so nothing drawn on this canvas after the
        // image is cut to the circle.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
