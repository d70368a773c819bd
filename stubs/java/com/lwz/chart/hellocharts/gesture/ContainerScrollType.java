/*
 * Small stand-in written for this project for the hellocharts chart library fork
 * (com.lwz.chart.hellocharts), which no registry serves.
 */
package com.lwz.chart.hellocharts.gesture;

public enum ContainerScrollType {
    HORIZONTAL
}
