// Stand-in for the MPAndroidChart library (not served by any registry here): only what this app calls.
package com.github.mikephil.charting.formatter;

/** Value labels with a fixed number of decimals; the stand-in draws no labels, so it only keeps the count. */
public class DefaultValueFormatter {

    private final int digits;

    public DefaultValueFormatter(int digits) {
        this.digits = digits;
    }
}
