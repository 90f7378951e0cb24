// Stand-in for the DragSortListView library's SimpleDragSortCursorAdapter (not served by any registry here): only what this app calls.
package com.mobeta.android.dslv;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A SimpleCursorAdapter that shows the cursor rows in a drag-changed order without touching the
 * cursor: drop(from, to) moves a row in the list, getListPosition tells where a cursor row now is.
 */
public class SimpleDragSortCursorAdapter extends SimpleCursorAdapter implements DragSortListView.DropListener {

    /** order.get(listPosition) is the cursor position shown there. */
    private final List<Integer> order = new ArrayList<>();

    public SimpleDragSortCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        resetOrder(c);
    }

    private void resetOrder(Cursor c) {
        order.clear();
        int n = c == null ? 0 : c.getCount();
        for (int i = 0; i < n; i++) order.add(i);
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        // The order survives swapping the same cursor in again; the library resets its mapping on
        // every swap.
        boolean changed = c != getCursor();
        Cursor old = super.swapCursor(c);
        if (changed) resetOrder(c);
        return old;
    }

    @Override
    public void drop(int from, int to) {
        if (from == to || from < 0 || to < 0 || from >= order.size() || to >= order.size()) return;
        order.add(to, order.remove(from));
        notifyDataSetChanged();
    }

    /** Where the row at this cursor position now sits in the list. */
    public int getListPosition(int cursorPosition) {
        int i = order.indexOf(cursorPosition);
        return i < 0 ? cursorPosition : i;
    }

    /** The cursor position of the row shown at this list position. */
    public int getCursorPosition(int listPosition) {
        return listPosition >= 0 && listPosition < order.size() ? order.get(listPosition) : listPosition;
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(getCursorPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(getCursorPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(getCursorPosition(position), convertView, parent);
    }
}
