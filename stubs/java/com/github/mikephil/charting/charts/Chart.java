// Stand-in for the MPAndroidChart library (not served by any registry here): only what this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;

/** Base of the stand-in charts: a view that keeps its data and settings and draws nothing. */
public abstract class Chart<D> extends View {

    private D data;
    private final Description description = new Description();
    private final Legend legend = new Legend();

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This only stores the data; the library's setData also recomputes the chart and marks it for
     * redraw.
     */
    public void setData(D data) { this.data = data; }

    public D getData() { return data; }

    public Description getDescription() { return description; }

    public Legend getLegend() { return legend; }

    /** No animation: the stand-in draws nothing. */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
    }
}
