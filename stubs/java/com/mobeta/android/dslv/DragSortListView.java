// Stand-in for the DragSortListView library (not served by any registry here): only what this app calls.
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A plain ListView: it cannot drag by touch. As in the original, an adapter that is a
 * DropListener (SimpleDragSortCursorAdapter is one) is registered by setAdapter; drop(from, to)
 * performs a finished drag from list position from to list position to.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Only the drop role is taken from the adapter; the library also registers an adapter that
        // is a drag or remove listener.
        dropListener = adapter instanceof DropListener ? (DropListener) adapter : null;
    }

    /** Test driver: what a finished drag reports (list positions). */
    public void drop(int from, int to) {
        if (dropListener != null) dropListener.drop(from, to);
    }
}
