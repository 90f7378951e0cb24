// Stand-in for the MPAndroidChart library (not served by any registry here): only what this app calls.
package com.github.mikephil.charting.components;

/** Settings shared by both axes. */
public abstract class AxisBase extends ComponentBase {

    /**
     * These are only stored; the library draws the axis with them.
     */
    private int textColor;
    private float granularity;

    public void setTextColor(int color) { textColor = color; }

    public void setGranularity(float granularity) { this.granularity = granularity; }
}
