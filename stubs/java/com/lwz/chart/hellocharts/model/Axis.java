/*
 * Small stand-in written for this project for the hellocharts chart library fork
 * (com.lwz.chart.hellocharts), which no registry serves. Keeps the settings it is given.
 */
package com.lwz.chart.hellocharts.model;

import java.util.List;

public class Axis {

    private int textSize;
    private boolean hasTiltedLabels;
    private int textColor;
    private boolean hasLines;
    private int maxLabelChars;
    private List<AxisValue> values;

    public Axis setTextSize(int textSize) {
        this.textSize = textSize;
        return this;
    }

    public Axis setHasTiltedLabels(boolean hasTiltedLabels) {
        this.hasTiltedLabels = hasTiltedLabels;
        return this;
    }

    public Axis setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public Axis setHasLines(boolean hasLines) {
        this.hasLines = hasLines;
        return this;
    }

    public Axis setMaxLabelChars(int maxLabelChars) {
        this.maxLabelChars = maxLabelChars;
        return this;
    }

    public Axis setValues(List<AxisValue> values) {
        this.values = values;
        return this;
    }
}
