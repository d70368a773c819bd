/*
 * Small stand-in written for this project for the hellocharts chart library fork
 * (com.lwz.chart.hellocharts), which no registry serves. A rectangle in chart values: left/right on the x axis, bottom/top on the y axis.
 */
package com.lwz.chart.hellocharts.model;

public class Viewport {

    public float left;
    public float top;
    public float right;
    public float bottom;

    public Viewport() {
    }

    public Viewport(Viewport viewport) {
        if (viewport != null) {
            left = viewport.left;
            top = viewport.top;
            right = viewport.right;
            bottom = viewport.bottom;
        }
    }
}
