/*
 * Small stand-in written for this project for the hellocharts chart library fork
 * (com.lwz.chart.hellocharts), which no registry serves. Keeps the number of decimal digits it is given.
 */
package com.lwz.chart.hellocharts.formatter;

public class SimpleLineChartValueFormatter {

    private final int decimalDigitsNumber;

    public SimpleLineChartValueFormatter(int decimalDigitsNumber) {
        this.decimalDigitsNumber = decimalDigitsNumber;
    }
}
