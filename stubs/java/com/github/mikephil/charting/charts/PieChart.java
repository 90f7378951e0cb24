// Stand-in for the MPAndroidChart library (not served by any registry here): only what this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;

/** Keeps the pie data and settings; draws nothing. */
public class PieChart extends Chart<PieData> {

    private boolean usePercentValues, drawHole, drawCenterText, rotationEnabled;
    private float[] extraOffsets = new float[4];
    /**
     * Like the fields around them, these are only stored; the library uses them to draw, spin and
     * slow the pie.
     */
    private float dragDecelerationFrictionCoef, holeRadius, transparentCircleRadius, rotationAngle;
    private int holeColor, transparentCircleColor, transparentCircleAlpha;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUsePercentValues(boolean enabled) { usePercentValues = enabled; }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets = new float[] {left, top, right, bottom};
    }

    public void setDragDecelerationFrictionCoef(float coef) { dragDecelerationFrictionCoef = coef; }

    public void setDrawHoleEnabled(boolean enabled) { drawHole = enabled; }

    public void setHoleColor(int color) { holeColor = color; }

    public void setTransparentCircleColor(int color) { transparentCircleColor = color; }

    public void setTransparentCircleAlpha(int alpha) { transparentCircleAlpha = alpha; }

    public void setHoleRadius(float percent) { holeRadius = percent; }

    public void setTransparentCircleRadius(float percent) { transparentCircleRadius = percent; }

    public void setDrawCenterText(boolean enabled) { drawCenterText = enabled; }

    public void setRotationAngle(float angle) { rotationAngle = angle; }

    public void setRotationEnabled(boolean enabled) { rotationEnabled = enabled; }

    /** Nothing is ever highlighted in the stand-in; the app passes null to clear. */
    public void highlightValues(Object[] highlights) {
    }
}
