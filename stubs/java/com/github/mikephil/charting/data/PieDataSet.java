// Stand-in for the MPAndroidChart library (not served by any registry here): only what this app calls.
package com.github.mikephil.charting.data;

import java.util.List;

/** The pie's slices, their colours and the spacing values the app sets. */
public class PieDataSet extends DataSet<PieEntry> {

    private List<Integer> colors;
    private float sliceSpace, selectionShift;

    public PieDataSet(List<PieEntry> entries, String label) {
        super(entries, label);
    }

    public void setColors(List<Integer> colors) { this.colors = colors; }

    /**
     * The space is kept as given; the library clamps it and converts it to pixels.
     */
    public void setSliceSpace(float space) { sliceSpace = space; }

    public void setSelectionShift(float shift) { selectionShift = shift; }
}
