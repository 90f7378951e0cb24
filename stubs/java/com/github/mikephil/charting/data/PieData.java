// Stand-in for the MPAndroidChart library (not served by any registry here): only what this app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.DefaultValueFormatter;

import java.util.Collections;

/** The single data set of a PieChart and how its values are labelled. */
public class PieData extends ChartData<PieDataSet> {

    private DefaultValueFormatter valueFormatter;
    private float valueTextSize;
    private int valueTextColor;

    public PieData(PieDataSet dataSet) {
        super(Collections.singletonList(dataSet));
    }

    public PieDataSet getDataSet() { return getDataSets().get(0); }

    /**
     * The formatter is kept on the data only; the library hands it, like the text size and colour
     * below, to every data set.
     */
    public void setValueFormatter(DefaultValueFormatter formatter) { valueFormatter = formatter; }

    public void setValueTextSize(float size) { valueTextSize = size; }

    public void setValueTextColor(int color) { valueTextColor = color; }
}
