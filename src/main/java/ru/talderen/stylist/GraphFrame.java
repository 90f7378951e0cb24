/*
 * Shows a yearly income chart with one line for each client group that has del = 0. Each point is
 * a month's summed visit price from the calendar table. onCreateView loads the groups once, in
 * sort then name order, into the parallel arrays group, group_ids and groupColors. get_graph
 * queries twelve months for each group and hands each line to GraphView. The arrow buttons step
 * the year and call get_graph again, reusing the database kept open in db.
 */
package ru.talderen.stylist;

import android.app.Fragment;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.helpers.HelperDB;

public class GraphFrame extends Fragment implements View.OnClickListener {
    SQLiteDatabase db;
    GraphView graphView;
    Calendar calendar;
    HelperDB dbHelper;
    Helper helper;
    Cursor c, c2 = null;
    ImageView btNextYear;
    ImageView btPrevYear;
    /**
     * Palette assigned by group index and cycled: with nine colours, the tenth group reuses the
     * first.
     */
    String[] colors = {"#FF0000", "#00FF00", "#FF9933", "#CC0099", "#33CCFF", "#FF66FF", "#3333CC", "#33CC66", "#FF6666"};
    /**
     * Parallel to group_ids and groupColors by index; all three stay empty when no group exists,
     * and get_graph then draws no lines.
     */
    String[] group = new String[0];
    int[] group_ids = new int[0];
    String[] groupColors = new String[0];
    TextView tvYear;
    /**
     * Replaced by the current calendar year in onCreateView before the first draw.
     */
    int year = 2014;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Helper helper = new Helper(getActivity());
        helper.setTitle("График дохода");
        View rootView = inflater.inflate(R.layout.graph, null);

        dbHelper = new HelperDB(getActivity());
        // The writable database is kept in a field because every get_graph call queries it.
        db = dbHelper.getWritableDatabase();

        graphView = (GraphView) rootView.findViewById(R.id.graphView);
        btNextYear = (ImageView) rootView.findViewById(R.id.btNextYear);
        btPrevYear = (ImageView) rootView.findViewById(R.id.btPrevYear);
        tvYear = (TextView) rootView.findViewById(R.id.tvYear);
        btNextYear.setOnClickListener(this);
        btPrevYear.setOnClickListener(this);
        // GraphView handles its own touches, recording where a tap is released.
        graphView.setOnTouchListener(graphView);

        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);

        c = db.query("clients_groups", null, "del = 0", null, null, null, "sort,name");

        if (c.moveToFirst()) {
            group = new String[c.getCount()];
            groupColors = new String[c.getCount()];
            group_ids = new int[c.getCount()];
            int i = 0;
            do {
                group[i] = c.getString(c.getColumnIndex("name"));
                // Index modulo palette size keeps the lookup inside colors for any number of
                // groups.
                groupColors[i] = colors[i % colors.length];
                group_ids[i] = c.getInt(c.getColumnIndex("_id"));
                i++;
            } while (c.moveToNext());
        }
        c.close();

        get_graph();

        return rootView;
    }


    public void get_graph() {
        // Lines are rebuilt from scratch, so a year change replaces the chart instead of adding to
        // it.
        graphView.clearLines();

        tvYear.setText(year + " год");
        for (int g = 0; g < group.length; g++) {
            JSONArray X = new JSONArray();
            JSONArray Y = new JSONArray();
            calendar.set(Calendar.MONTH, 0);
            // i is incremented at the top of the loop, so months run 1 to 12, and single digits
            // are zero-padded, for example 3 becomes "03".
            for (int i = 0; i < 12; ) {
                String m;
                i++;
                if (i < 10)
                    m = "0" + i;
                else {
                    m = i + "";
                }
                // SUM without GROUP BY always returns exactly one row, even for a month with no
                // visits, so each group gets twelve points with X values 1 to 12.
                c = db.rawQuery(
                        "SELECT SUM(c.price) AS price" +
                                " FROM calendar as c" +
                                " LEFT JOIN clients as cl ON c.id_client = cl._id" +
                                " WHERE c.del = 0" +
                                " AND cl.id_group=" + group_ids[g] +
                                " AND strftime('%Y-%m', time_in) = strftime('%Y-%m', '" + year + "-" + m + "-01')"
                        , null);


                if (c != null && c.getCount() > 0) {

                    if (c.moveToFirst()) {
                        try {
                            X.put(i);
                            Y.put(c.getFloat(c.getColumnIndex("price")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
                if (c != null) c.close();
                calendar.add(Calendar.MONTH, 1);
            }
            // Lines are added in group order, which also sets their order in the legend.
            graphView.setLine(group[g], groupColors[g], X, Y);
        }
        // postInvalidate asks GraphView to redraw with the new lines.
        graphView.postInvalidate();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btNextYear:
                year++;
                get_graph();
                break;
            case R.id.btPrevYear:
                year--;
                get_graph();
                break;
        }
    }
}
