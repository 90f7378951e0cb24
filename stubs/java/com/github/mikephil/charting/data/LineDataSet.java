// Stand-in for the MPAndroidChart library (not served by any registry here): only what this app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/** A line series: its entries, label and the style values the app sets. */
public class LineDataSet extends DataSet<Entry> implements ILineDataSet {

    private int color, circleColor, fillAlpha, fillColor;
    private float lineWidth, circleRadius, valueTextSize;
    private boolean drawCircleHole, drawFilled;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setColor(int color) { this.color = color; }

    public void setCircleColor(int color) { circleColor = color; }

    /**
     * The width is kept as given; the library limits it and converts it from dp to pixels.
     */
    public void setLineWidth(float width) { lineWidth = width; }

    public void setCircleRadius(float radius) { circleRadius = radius; }

    public void setDrawCircleHole(boolean enabled) { drawCircleHole = enabled; }

    public void setValueTextSize(float size) { valueTextSize = size; }

    public void setFillAlpha(int alpha) { fillAlpha = alpha; }

    public void setFillColor(int color) { fillColor = color; }

    public void setDrawFilled(boolean enabled) { drawFilled = enabled; }
}
