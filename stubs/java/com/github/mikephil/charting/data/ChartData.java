// Stand-in for the MPAndroidChart library (not served by any registry here): only what this app calls.
package com.github.mikephil.charting.data;

import java.util.List;

/** The data sets handed to a chart. */
public abstract class ChartData<T> {

    private final List<T> dataSets;

    protected ChartData(List<T> dataSets) {
        // Only the list is kept; the library also computes the x and y ranges here.
        this.dataSets = dataSets;
    }

    public List<T> getDataSets() { return dataSets; }
}
