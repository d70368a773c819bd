/*
 * Small stand-in written for this project for the hellocharts chart library fork
 * (com.lwz.chart.hellocharts), which no registry serves. It keeps the data, viewports and
 * settings it is given and draws a plain polyline of the first line's points, scaled into the
 * current viewport. Touch, zoom, axes and labels are not drawn.
 */
package com.lwz.chart.hellocharts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.lwz.chart.hellocharts.gesture.ContainerScrollType;
import com.lwz.chart.hellocharts.gesture.ZoomType;
import com.lwz.chart.hellocharts.model.Line;
import com.lwz.chart.hellocharts.model.LineChartData;
import com.lwz.chart.hellocharts.model.PointValue;
import com.lwz.chart.hellocharts.model.Viewport;

import java.util.List;

public class LineChartView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    private LineChartData data;
    private Viewport maximumViewport = new Viewport();
    private Viewport currentViewport = new Viewport();
    private boolean interactive;
    private boolean zoomEnabled;
    private boolean containerScrollEnabled;
    private ContainerScrollType containerScrollType;
    private boolean valueSelectionEnabled;
    private ZoomType zoomType;

    public LineChartView(Context context) {
        this(context, null);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }

    public void setContainerScrollEnabled(boolean enabled, ContainerScrollType type) {
        this.containerScrollEnabled = enabled;
        this.containerScrollType = type;
    }

    public void setValueSelectionEnabled(boolean valueSelectionEnabled) {
        this.valueSelectionEnabled = valueSelectionEnabled;
    }

    public void setZoomType(ZoomType zoomType) {
        this.zoomType = zoomType;
    }

    public LineChartData getLineChartData() {
        return data;
    }

    /**
     * Keeps the data; the maximum and current viewports become the bounds of all its points
     * (when it has any) until they are set explicitly.
     */
    public void setLineChartData(LineChartData data) {
        this.data = data;
        Viewport bounds = null;
        if (data != null && data.getLines() != null) {
            for (Line line : data.getLines()) {
                if (line == null || line.getValues() == null) {
                    continue;
                }
                for (PointValue p : line.getValues()) {
                    if (bounds == null) {
                        bounds = new Viewport();
                        bounds.left = bounds.right = p.getX();
                        bounds.top = bounds.bottom = p.getY();
                    } else {
                        bounds.left = Math.min(bounds.left, p.getX());
                        bounds.right = Math.max(bounds.right, p.getX());
                        bounds.bottom = Math.min(bounds.bottom, p.getY());
                        bounds.top = Math.max(bounds.top, p.getY());
                    }
                }
            }
        }
        if (bounds != null) {
            maximumViewport = bounds;
            currentViewport = new Viewport(bounds);
        }
        invalidate();
    }

    /** Returns a copy. */
    public Viewport getMaximumViewport() {
        return new Viewport(maximumViewport);
    }

    public void setMaximumViewport(Viewport viewport) {
        maximumViewport = new Viewport(viewport);
        invalidate();
    }

    /** Returns a copy. */
    public Viewport getCurrentViewport() {
        return new Viewport(currentViewport);
    }

    public void setCurrentViewport(Viewport viewport) {
        currentViewport = new Viewport(viewport);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getLines() == null || data.getLines().isEmpty()) {
            return;
        }
        Line line = data.getLines().get(0);
        List<PointValue> values = line.getValues();
        Viewport v = currentViewport;
        float spanX = v.right - v.left;
        float spanY = v.top - v.bottom;
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = getWidth() - left - getPaddingRight();
        int height = getHeight() - top - getPaddingBottom();
        if (values == null || values.size() < 2 || spanX == 0 || spanY == 0
                || width <= 0 || height <= 0) {
            return;
        }
        path.reset();
        for (int i = 0; i < values.size(); i++) {
            PointValue p = values.get(i);
            float x = left + (p.getX() - v.left) / spanX * width;
            float y = top + (v.top - p.getY()) / spanY * height;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        paint.setColor(line.getColor());
        canvas.save();
        canvas.clipRect(left, top, left + width, top + height);
        canvas.drawPath(path, paint);
        canvas.restore();
    }
}
