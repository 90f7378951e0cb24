// Stand-in for the MPAndroidChart library (not served by any registry here): only what this app calls.
package com.github.mikephil.charting.data;

import java.util.List;

/** A labelled series of entries, kept as handed in. */
public abstract class DataSet<T extends Entry> {

    private final List<T> entries;
    private final String label;

    protected DataSet(List<T> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public String getLabel() { return label; }

    /**
     * A null list counts as empty here; the library's constructor replaces a null list with an
     * empty one.
     */
    public int getEntryCount() { return entries == null ? 0 : entries.size(); }

    public T getEntryForIndex(int index) { return entries.get(index); }
}
