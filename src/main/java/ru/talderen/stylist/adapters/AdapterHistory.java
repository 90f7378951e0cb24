/*
 * Shows a list of reception records, one row per key, each with a date header colored by
 * attendance, the services, an optional hair length, an optional comment and the reception's
 * photo. addNewValue fills a LinkedHashMap and a parallel keys list that fixes row order by first
 * insertion, and getCount, getItem and getView all index through that keys list. getView returns a
 * recycled row unchanged when its tag is the same item object. Otherwise it reads a photo id from
 * the database and loads the image through HelperPhotos.
 */
package ru.talderen.stylist.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import ru.talderen.stylist.DatabaseManager;
import ru.talderen.stylist.OptionsBase;
import ru.talderen.stylist.R;
import ru.talderen.stylist.helpers.HelperPhotos;
import ru.talderen.stylist.holders.HolderReception;

public class AdapterHistory extends BaseAdapter {
    private LinkedHashMap<String,HolderReception> data = new LinkedHashMap<String, HolderReception>();
    /**
     * Each key is appended once, on its first insert, so position n maps to the n-th distinct key
     * added; replacing a value under a known key keeps its position.
     */
    private ArrayList keys = new ArrayList();
    private Context parent_context;

    private HelperPhotos helperPhotos;
    private LayoutInflater lInflater;

    public AdapterHistory(Context context) {
        parent_context = context;
        helperPhotos = new HelperPhotos(parent_context);
        lInflater = (LayoutInflater) parent_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return keys.size();
    }

    @Override
    public Object getItem(int position) {
        // The position indexes the keys list first and then the map, so a position at or past
        // getCount throws from ArrayList.get.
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
        HolderReception item = (HolderReception) getItem(position);
        if (view == null) {
            view = lInflater.inflate(R.layout.history_item, parent, false);
        } else if (view.getTag() == item) {
            // Bound to this very item already; an item replaced under the same key is bound again.
            return view;
        }

        String[] mountRp = parent_context.getResources().getStringArray(R.array.mounth_rp);
        // The date must have the form day.month.year; a month part of "03" parses to 3 and selects
        // index 2 of the month-name array.
        String split[] = item.date.split("\\.");

        TextView tvDateHistory = (TextView) view.findViewById(R.id.tvDateHistory);
        tvDateHistory.setText(String.format("%s %s %s   %s", split[0], mountRp[Integer.parseInt(split[1]) - 1], split[2], item.time));

        // Past receptions are green when statusCome is 1 and crimson for any other value; future
        // receptions are orange whatever their status.
        if (!item.isFuture) {
            tvDateHistory.setBackgroundColor(Color.parseColor((item.statusCome == 1) ? "#008000" : "#DC143C"));
        } else {
            tvDateHistory.setBackgroundColor(Color.parseColor("#FF8800"));
        }

        TextView tvServices = (TextView) view.findViewById(R.id.tvServices);
        tvServices.setText(item.services);

        LinearLayout lnLengtHair = (LinearLayout) view.findViewById(R.id.lnLengtHair);
        TextView tvLengtHair = (TextView) view.findViewById(R.id.tvLengtHair);
        // The hair-length block shows only when the showHairLength option (default true) is on and
        // a length is set; a length of 0 hides it.
        if (OptionsBase.getBoolean("showHairLength", true) && item.hairLength != 0) {
            tvLengtHair.setText(item.hairLengthText);
            lnLengtHair.setVisibility(View.VISIBLE);
        } else {
            lnLengtHair.setVisibility(View.GONE);
        }

        LinearLayout lnComment = (LinearLayout) view.findViewById(R.id.lnComment);
        TextView tvComment = (TextView) view.findViewById(R.id.tvComment);
        // The comment must be non-null; an empty comment hides the whole comment block.
        if (!item.comment.isEmpty()) {
            tvComment.setText(item.comment);
            lnComment.setVisibility(View.VISIBLE);
        } else {
            lnComment.setVisibility(View.GONE);
        }

        ImageView imgReception = (ImageView) view.findViewById(R.id.imgReception);
        // Deleted photos are excluded, and main photos sort ahead of the rest, then the lowest
        // _id; if the reception has no photo, photoId stays 0 and the path ends in 0.jpg.
        Cursor cPhotos = DatabaseManager.getInstance().openDatabase().query(
                "photos", null, "del = 0 AND target_type='reception' AND target_id = " + item.receptionId,
                null, null, null, "is_main DESC,_id ASC");
        int photoId = 0;
        if (cPhotos.moveToFirst()) {
            photoId = cPhotos.getInt(cPhotos.getColumnIndex("_id"));
        }
        // The cursor is closed before closeDatabase, so each openDatabase call in a row bind is
        // matched by one close.
        cPhotos.close();
        DatabaseManager.getInstance().closeDatabase();

        helperPhotos.getImage("file://" + parent_context.getFilesDir().getAbsolutePath()
                + "/photo_receptions/" + photoId + ".jpg", imgReception);

        // Tagging the row with its item lets the identity check at the top skip rebinding when
        // this view is recycled for the same object.
        view.setTag(item);
        return view;
    }

    /**
     * An existing key has its value replaced in place, and a new key is appended to the end of the
     * order; either way the list is told to redraw.
     */
    public void addNewValue(String key, HolderReception newItem) {
        if(data.containsKey(key)){
            data.put(key, newItem);
        }else{
            data.put(key, newItem);
            keys.add(key);
        }

        notifyDataSetChanged();
    }
}
