// Stand-in for the MPAndroidChart library (not served by any registry here): only what this app calls.
package com.github.mikephil.charting.components;

/** The legend settings; only the values the app sets. */
public class Legend {

    /**
     * Each enum has one constant here; the library's Legend enums have several.
     */
    public enum LegendPosition { PIECHART_CENTER }

    public enum LegendForm { LINE }

    private LegendPosition position;
    private LegendForm form;
    private float xEntrySpace, yEntrySpace, yOffset;

    public void setPosition(LegendPosition position) { this.position = position; }

    public void setForm(LegendForm form) { this.form = form; }

    public void setXEntrySpace(float space) { xEntrySpace = space; }

    public void setYEntrySpace(float space) { yEntrySpace = space; }

    public void setYOffset(float offset) { yOffset = offset; }
}
