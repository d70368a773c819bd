/*
 * Small stand-in written for this project for the hellocharts chart library fork
 * (com.lwz.chart.hellocharts), which no registry serves. Keeps its lines, axes and the settings it is given.
 */
package com.lwz.chart.hellocharts.model;

import java.util.List;

public class LineChartData {

    private final List<Line> lines;
    private Axis axisXBottom;
    private Axis axisYLeft;
    private boolean valueLabelBackgroundAuto;
    private boolean valueLabelBackgroundEnabled;
    private int valueLabelBackgroundColor;
    private int valueLabelsTextColor;
    private float baseValue;

    public LineChartData(List<Line> lines) {
        this.lines = lines;
    }

    public List<Line> getLines() {
        return lines;
    }

    public LineChartData setAxisXBottom(Axis axisXBottom) {
        this.axisXBottom = axisXBottom;
        return this;
    }

    public LineChartData setAxisYLeft(Axis axisYLeft) {
        this.axisYLeft = axisYLeft;
        return this;
    }

    public LineChartData setValueLabelBackgroundAuto(boolean valueLabelBackgroundAuto) {
        this.valueLabelBackgroundAuto = valueLabelBackgroundAuto;
        return this;
    }

    public LineChartData setValueLabelBackgroundEnabled(boolean valueLabelBackgroundEnabled) {
        this.valueLabelBackgroundEnabled = valueLabelBackgroundEnabled;
        return this;
    }

    public LineChartData setValueLabelBackgroundColor(int valueLabelBackgroundColor) {
        this.valueLabelBackgroundColor = valueLabelBackgroundColor;
        return this;
    }

    public LineChartData setValueLabelsTextColor(int valueLabelsTextColor) {
        this.valueLabelsTextColor = valueLabelsTextColor;
        return this;
    }

    public LineChartData setBaseValue(float baseValue) {
        this.baseValue = baseValue;
        return this;
    }
}
