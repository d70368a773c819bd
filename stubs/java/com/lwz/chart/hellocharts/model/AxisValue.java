/*
 * Small stand-in written for this project for the hellocharts chart library fork
 * (com.lwz.chart.hellocharts), which no registry serves.
 */
package com.lwz.chart.hellocharts.model;

public class AxisValue {

    private final float value;
    private String label;

    public AxisValue(float value) {
        this.value = value;
    }

    public AxisValue setLabel(String label) {
        this.label = label;
        return this;
    }
}
