/*
 * Small stand-in written for this project for the hellocharts chart library fork
 * (com.lwz.chart.hellocharts), which no registry serves.
 */
package com.lwz.chart.hellocharts.model;

public class PointValue {

    private final float x;
    private final float y;
    private String label;

    public PointValue(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public PointValue setLabel(String label) {
        this.label = label;
        return this;
    }
}
