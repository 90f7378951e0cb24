/*
 * Lists clients with their missed-visit count, name, phone and a client photo. addNewValue adds
 * items by key to a LinkedHashMap plus a keys list that fixes row order by first insertion, and
 * positions index that list. getView skips rebinding when the recycled view's tag is the same item
 * object. Otherwise it queries the photos table for the client's photo id and loads that photo
 * with HelperPhotos.
 */
package ru.talderen.stylist.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import ru.talderen.stylist.DatabaseManager;
import ru.talderen.stylist.R;
import ru.talderen.stylist.helpers.HelperPhotos;
import ru.talderen.stylist.holders.HolderClient;

public class AdapterViolators extends BaseAdapter {
    private LinkedHashMap<String,HolderClient> data = new LinkedHashMap<String, HolderClient>();
    /**
     * Each key is appended once, on first insert, so position n maps to the n-th distinct key, and
     * replacing a value keeps its row.
     */
    private ArrayList keys = new ArrayList();
    private Context parent_context;

    private LayoutInflater lInflater;
    private HelperPhotos helperPhotos;

    public AdapterViolators(Context context) {
        parent_context = context;
        lInflater = (LayoutInflater) parent_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        helperPhotos = new HelperPhotos(parent_context);
    }

    @Override
    public int getCount() {
        return keys.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(keys.get(position));
    }

    public Object getItem(String key) {
        return data.get(key);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        HolderClient item = (HolderClient) getItem(position);
        // The photo is looked up by item.clientID, not by the list key item.id.

        if (view == null) {
            view = lInflater.inflate(R.layout.clients_violator_item, parent, false);
        } else if (view.getTag() == item) {
            // A recycled view already bound to this very item is returned without rebinding; an
            // item replaced under the same key is bound again.
            return view;
        }

        TextView tvClientName = (TextView) view.findViewById(R.id.tvClientName);
        tvClientName.setText(String.format("%s %s", item.clientName, item.clientSurname));
        TextView tvClientPhone = (TextView) view.findViewById(R.id.tvClientPhone);
        tvClientPhone.setText(item.clientPhone);
        TextView tvViolateCount = (TextView) view.findViewById(R.id.tvViolateCount);
        // countNoCome goes through String.valueOf so that setText receives text rather than an
        // int, which it would treat as a resource id.
        tvViolateCount.setText(String.valueOf(item.countNoCome));

        ImageView imgClient = (ImageView) view.findViewById(R.id.imageClient);

        //photo first of Photos
        Cursor cPhotos = DatabaseManager.getInstance().openDatabase().query(
                "photos", null, "del = 0 AND target_type='client' AND target_id = " + item.clientID,
                null, null, null, "is_main DESC,_id ASC");
        // Main photos sort first, then the lowest _id; if the client has no live photo, photoId
        // stays 0 and the path ends in 0.jpg.
        int photoId = 0;
        if (cPhotos.moveToFirst()) {
            photoId = cPhotos.getInt(cPhotos.getColumnIndex("_id"));
        }
        cPhotos.close();
        // The cursor is closed before closeDatabase, so each openDatabase call here is matched by
        // one close.
        DatabaseManager.getInstance().closeDatabase();

        helperPhotos.getImage("file://" + parent_context.getFilesDir().getAbsolutePath()
                + "/photo_clients/" + photoId + ".jpg", imgClient);

        // The item tag lets the identity check at the top skip rebinding when this view comes back
        // for the same object.
        view.setTag(item);

        return view;
    }

    /**
     * An existing key keeps its row and gets the new value, and a new key goes to the end; either
     * way the list is told to redraw.
     */
    public void addNewValue(String key, HolderClient newItem) {
        if(data.containsKey(key)){
            data.put(key, newItem);
        }else{
            data.put(key, newItem);
            keys.add(key);
        }

        notifyDataSetChanged();
    }
}
