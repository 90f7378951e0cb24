// Stand-in for the MPAndroidChart library (not served by any registry here): only what this app calls.
package com.github.mikephil.charting.components;

/** The y axis: keeps its settings. No limit lines are ever added, so removing them does nothing. */
public class YAxis extends AxisBase {

    private float[] gridDash;
    private boolean granularityEnabled, drawLimitLinesBehindData;

    public void removeAllLimitLines() {
    }

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        gridDash = new float[] {lineLength, spaceLength, phase};
    }

    public void setGranularityEnabled(boolean enabled) { granularityEnabled = enabled; }

    public void setDrawLimitLinesBehindData(boolean enabled) { drawLimitLinesBehindData = enabled; }
}
