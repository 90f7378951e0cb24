/*
 * Backs a list with Holder values stored by string key in a LinkedHashMap, while the keys list
 * fixes row order so a position resolves to its key and then to its holder. Subclasses draw the
 * rows. addNewValue notifies the list, but the delete methods and removeAll leave that call to the
 * caller.
 */
package ru.talderen.stylist.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import ru.talderen.stylist.holders.Holder;

abstract class AbstractAdapter extends BaseAdapter {
    protected Context parentContext;
    protected LayoutInflater lInflater;
    protected LinkedHashMap<String, Holder> data = new LinkedHashMap<>();
    protected ArrayList keys = new ArrayList();
    public Holder currentItem;

    AbstractAdapter(Context context) {
        this.parentContext = context;
        lInflater = (LayoutInflater) this.parentContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return keys.size();
    }

    public Object getItem(int position) {
        return data.get(keys.get(position));
    }

    public Object getItem(String key) {
        return data.get(key);
    }

    public long getItemId(int position) {
        return position;
    }

    public abstract View getView(int position, View convertView, ViewGroup parent);

    /**
     * An existing key keeps its row and only its holder changes; a new key is appended as the last
     * row.
     */
    public void addNewValue(String key, Holder value) {
        if (data.containsKey(key)) {
            data.put(key, value);
        } else {
            data.put(key, value);
            keys.add(key);
        }
        notifyDataSetChanged();
    }

    public void deleteValue(String key) {
        data.remove(key);
        // The key must be present: for an absent key indexOf gives -1 and the remove throws
        // IndexOutOfBoundsException.
        keys.remove(keys.indexOf(key));
    }

    /**
     * Removes up to count entries after key, each time at keyIndex + 1, because every removal
     * shifts the next key into that slot; with keys a,b,c,d, deleteValues("a", 2) leaves a,d.
     */
    public void deleteValues(String key, int count) {
        int keyIndex = keys.indexOf(key);

        for (int i = 0; i < count; i++) {
            int index = keyIndex + 1;
            if (index < keys.size()) {
                String deleteKey = (String) keys.get(index);
                data.remove(deleteKey);
                keys.remove(index);
            }
        }
    }

    public void removeAll() {
        data.clear();
        keys.clear();
    }
}
