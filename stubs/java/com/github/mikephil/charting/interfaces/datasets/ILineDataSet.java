// Stand-in for the MPAndroidChart library (not served by any registry here): only what this app calls.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/** What LineData holds: a labelled series of entries. */
public interface ILineDataSet {

    String getLabel();

    int getEntryCount();

    Entry getEntryForIndex(int index);
}
