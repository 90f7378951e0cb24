/*
 * Shows a calendar grid that switches between two views: a month view with a weekday header row
 * plus 42 day cells starting on a Monday, and a year view of 12 month cells. Each cell carries
 * appointment counts read from the calendar table. shownMonth, month and year hold the displayed
 * period and are kept in step by the arrow buttons, getMonth and getYear. The days/months/years
 * arrays map each month-view cell to its date and are refilled by every getMonth. Tapping a day
 * opens Reception for that date, tapping a month opens a new CalendarController on it, and a long
 * press can cycle a day's free_days marking.
 */
package ru.talderen.stylist;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

import ru.talderen.stylist.adapters.AdapterCalendar;
import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.holders.HolderCalendar;

public class CalendarFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    // Static
    public static final int CALENDAR_TYPE_YEAR = 1;
    /**
     * Values of currentType; onResume, the arrow buttons and onItemClick branch on them.
     */
    public static final int CALENDAR_TYPE_MONTH = 2;

    // Dynamic
    AdapterCalendar calendarAdapter;
    /**
     * year stays -1 until it is filled from the arguments, the current date or saved state. month
     * is 0-based as in Calendar.
     */
    int year = -1, month;
    /**
     * Date parts of the 42 day cells, covering six weeks. Index 0 is the first cell after the
     * weekday header, so grid position p maps to index p - 7.
     */
    int[] days = new int[42];
    int[] months = new int[42];
    int[] years = new int[42];
    /**
     * daysWeek is indexed 0 to 6 for the header, which must line up with the Monday-first grid.
     * monthStr is indexed by the 0-based month.
     */
    String[] daysWeek, monthStr;

    /**
     * calendar is a scratch date walked across the grid; shownMonth tracks the displayed period.
     */
    Calendar calendar, shownMonth;

    int currentType = CALENDAR_TYPE_MONTH;

    GridView gridCalendar;
    ImageView btDateNext, btDatePrev;
    TextView tvDate;
    Helper helper;
    RelativeLayout rtLegendView;
    Button btAllClear;
    /**
     * Option from OptionsBase with default 1; only the values 2 and 3 enable long-press marking of
     * days.
     */
    int typeGraph;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        helper = new Helper(getActivity());
        daysWeek = getResources().getStringArray(R.array.days_week_short);
        monthStr = getResources().getStringArray(R.array.mounth);

        View v = inflater.inflate(R.layout.calendar, null);

        gridCalendar = (GridView) v.findViewById(R.id.gridView1);
        btDateNext = (ImageView) v.findViewById(R.id.btDate_next);
        btDatePrev = (ImageView) v.findViewById(R.id.btDate_prev);
        tvDate = (TextView) v.findViewById(R.id.tvDate);
        rtLegendView = (RelativeLayout) v.findViewById(R.id.rtLegendView);
        btAllClear = (Button) v.findViewById(R.id.btAllClear);

        btDateNext.setOnClickListener(this);
        btDatePrev.setOnClickListener(this);
        tvDate.setOnClickListener(this);
        btAllClear.setOnClickListener(this);
        gridCalendar.setOnItemClickListener(this);

        typeGraph = OptionsBase.getInt("typeGraph", 1);

        calendar = Calendar.getInstance();
        shownMonth = Calendar.getInstance();
        // Pinning shownMonth to day 1 keeps later month changes from spilling over: under lenient
        // rules, 31 January set to February would become March.
        shownMonth.set(Calendar.DAY_OF_MONTH, 1);

        // Only a getMonth action supplies a period. The fallbacks 2021 and 1 do not apply when the
        // fragment is started through CalendarController, since it always puts both keys.
        String action = null;
        Bundle arguments = getArguments();
        if (arguments != null) {
            action = arguments.getString("action");
        }
        if (action != null) {
            if (action.equals("getMonth")) {
                year = arguments.getInt("year", 2021);
                month = arguments.getInt("month", 1);
            }
        }
        // month defaults to 0, so in practice year decides the order. An explicit period wins, a
        // fresh start shows the current month, and re-creation restores the saved period.
        if (month != -1 && year != -1) {
            shownMonth.set(Calendar.MONTH, month);
            shownMonth.set(Calendar.YEAR, year);
        } else if (savedInstanceState == null) {
            month = shownMonth.get(Calendar.MONTH);
            year = shownMonth.get(Calendar.YEAR);
        } else {
            month = savedInstanceState.getInt("month");
            year = savedInstanceState.getInt("year");
            shownMonth.set(Calendar.MONTH, month);
            shownMonth.set(Calendar.YEAR, year);
        }
        if (typeGraph == 2 || typeGraph == 3) {
            gridCalendar.setOnItemLongClickListener(this);
        }

        // The flag becomes true once the legend is dismissed with btAllClear, so true hides the
        // legend and the default false shows it.
        boolean isViewCalendarLegend = OptionsBase.getBoolean("isViewCalendarLegend", false);
        rtLegendView.setVisibility(isViewCalendarLegend ? View.GONE : View.VISIBLE);

        return v;
    }

    /**
     * Keeps the displayed period across re-creation; onCreateView reads it back when no period
     * came in the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("month", this.month);
        outState.putInt("year", this.year);
    }

    /**
     * onCreateView never fills the grid, so the first display happens here. Every later resume
     * re-reads the database for the current view.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (currentType == CALENDAR_TYPE_MONTH)
            getMonth();

        if (currentType == CALENDAR_TYPE_YEAR)
            getYear();
    }

    /**
     * In either view the arrows step shownMonth by one month or one year, then copy its fields
     * back into month and year before redrawing. Calendar.add carries the year: December 2020 plus
     * one month gives month 0, year 2021.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btAllClear:
                rtLegendView.setVisibility(View.GONE);
                // Persisting the flag keeps the legend hidden on later visits.
                OptionsBase.putBoolean("isViewCalendarLegend", true);
                break;
            case R.id.btDate_next:
                if (currentType == CALENDAR_TYPE_MONTH) {
                    shownMonth.add(Calendar.MONTH, 1);
                    month = shownMonth.get(Calendar.MONTH);
                    year = shownMonth.get(Calendar.YEAR);
                    getMonth();
                } else {
                    shownMonth.add(Calendar.YEAR, 1);
                    month = shownMonth.get(Calendar.MONTH);
                    year = shownMonth.get(Calendar.YEAR);
                    getYear();
                }
                break;

            case R.id.btDate_prev:
                if (currentType == CALENDAR_TYPE_MONTH) {
                    shownMonth.add(Calendar.MONTH, -1);
                    month = shownMonth.get(Calendar.MONTH);
                    year = shownMonth.get(Calendar.YEAR);
                    getMonth();
                } else {
                    shownMonth.add(Calendar.YEAR, -1);
                    month = shownMonth.get(Calendar.MONTH);
                    year = shownMonth.get(Calendar.YEAR);
                    getYear();
                }
                break;
        }
    }

    /**
     * Positions 0 to 6 are the weekday header and do nothing; position 7 is the Monday on or
     * before the 1st. In the year view, position equals the 0-based month and opens a new
     * CalendarController in month mode.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (currentType == CALENDAR_TYPE_MONTH) {
            if (position >= 7) {
                Intent intent = new Intent(getActivity(), Reception.class);
                intent.putExtra("action", "set_reception");
                intent.putExtra("year", years[position - 7]);
                intent.putExtra("month", months[position - 7]);
                intent.putExtra("day", days[position - 7]);
                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(getActivity(), CalendarController.class);
            intent.putExtra("action", "getMonth");
            intent.putExtra("year", year);
            intent.putExtra("month", position);
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Each long press cycles the colour work → free → special → work and stores del 0, 2 or 1
        // respectively. The date key is zero-padded, e.g. month index 2 and day 5 give
        // "2021-03-05". The year view's cells are months, so they are not marked.
        if (currentType == CALENDAR_TYPE_MONTH && position >= 7) {
            String m, d;
            if (months[position - 7] + 1 < 10)
                m = "0" + (months[position - 7] + 1);
            else
                m = (months[position - 7] + 1) + "";
            if (days[position - 7] < 10)
                d = "0" + days[position - 7];
            else
                d = days[position - 7] + "";
            int del = 0;
            // The cast expects a ColorDrawable background. The current colour picks the next
            // state, and any colour other than work or free falls to the last branch.
            int color = ((ColorDrawable) view.getBackground()).getColor();
            if (color == getResources().getColor(R.color.work)) {
                del = 0;
                view.setBackgroundColor(getResources().getColor(R.color.free));
            } else if (color == getResources().getColor(R.color.free)) {
                del = 2;
                view.setBackgroundColor(getResources().getColor(R.color.special));
            } else {
                del = 1;
                view.setBackgroundColor(getResources().getColor(R.color.work));
            }

            // Gives 200 ms of vibration as feedback, skipped when the service is unavailable.
            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(200);
            }
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // Matches the day through strftime on the stored date, so a day that already has a row
            // is updated rather than inserted a second time.
            Cursor c = db.rawQuery(new StringBuilder()
                    .append("SELECT * FROM free_days WHERE '")
                    .append(years[position - 7])
                    .toString() + '-' + m
                    + '-' + d + "' = strftime('%Y-%m-%d', date)", null);
            if (c.getCount() > 0) {
                db.execSQL("UPDATE free_days SET del = " + del
                        + ", updated = 0 WHERE '"
                        + +years[position - 7] + '-' + m + '-' + d
                        + "' = strftime('%Y-%m-%d', date);");
            } else {
                db.execSQL("INSERT INTO free_days (del,updated,date) VALUES (" + del
                        + ",0,'"
                        + +years[position - 7] + '-' + m + '-' + d + "');");
            }
            c.close();
            // Closes the cursor before closeDatabase, pairing this call with the openDatabase
            // above.
            DatabaseManager.getInstance().closeDatabase();
        }
        // Always reports the long press as handled, so a normal click does not fire as well.
        return true;
    }

    /**
     * Sets the title and help button and realigns both calendars to month/year. It then fills 7
     * header cells and 42 day cells into a new adapter keyed by date string. Finally, one grouped
     * query over the grid's date range adds the appointment counts.
     */
    public void getMonth() {
        helper.setTitle(getResources().getString(R.string.calendar_title));
        setupActionBarButton();

        currentType = CALENDAR_TYPE_MONTH;

        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);

        shownMonth.set(Calendar.MONTH, month);
        shownMonth.set(Calendar.YEAR, year);

        tvDate.setText(String.format("%s %s", monthStr[month], year));

        calendar.set(Calendar.DATE, 1);

        // Move back to the Monday that starts the first grid row
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Subtracting 1 and mapping Sunday to 7
        // gives Monday=1 to Sunday=7. For a month starting on Thursday, dayOfWeek is 4 and the
        // grid moves back 3 days; a month starting on Monday does not move.
        if (dayOfWeek == 0)
            dayOfWeek = 7;

        calendar.add(Calendar.DAY_OF_MONTH, (dayOfWeek - 1) * (-1));

        calendarAdapter = new AdapterCalendar(getActivity());

        HolderCalendar positionItem;
        for (int i = 0; i < 7; i++) {

            positionItem = new HolderCalendar();
            positionItem.id = daysWeek[i];
            positionItem.day = daysWeek[i];
            positionItem.clients_count = 0;
            // The first five header cells are type 1, the last two type 2.
            positionItem.type = (i < 5 ? 1 : 2);

            calendarAdapter.addNewValue(positionItem.id, positionItem);
        }

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String firstDate = "";
        String lastDate = "";
        // Six rows of seven always suffice: a 31-day month starting on Sunday needs 6 + 31 = 37
        // cells.
        for (int i = 0; i < 42; i++) {
            days[i] = calendar.get(Calendar.DAY_OF_MONTH);
            months[i] = calendar.get(Calendar.MONTH);
            years[i] = calendar.get(Calendar.YEAR);
            String m = months[i] + 1 < 10 ? "0" + (months[i] + 1) : (months[i] + 1) + "";
            String d = days[i] < 10 ? "0" + days[i] : days[i] + "";

            String date = years[i] + "-" + m + "-" + d;
            // The first and last cell dates bound the count query below.
            if (i == 0)
                firstDate = date;
            if (i == 41)
                lastDate = date;

            int dayType = helper.getTypeDay(date);
            // When the cell is today and its type is below 3, it becomes 5. The mapping below
            // turns 5 into cell type 6, the same as any type of 3 or more.
            if (dayType < 3) {
                Calendar today = Calendar.getInstance();
                if (today.get(Calendar.YEAR) == years[i])
                    if (today.get(Calendar.MONTH) == months[i])
                        if (today.get(Calendar.DAY_OF_MONTH) == days[i])
                            dayType = 5;
            }

            positionItem = new HolderCalendar();
            // The zero-padded yyyy-MM-dd key must equal the query's date column for the counts to
            // find this cell.
            positionItem.id = years[i] + "-" + m + "-" + d;
            positionItem.day = days[i] + "";
            positionItem.month = months[i];
            positionItem.clients_count = 0;
            positionItem.private_count = 0;
            // Days from neighbouring months get type 5 regardless of dayType. This month's days
            // map 0→4, 1→3, 2→9 and anything else to 6.
            if (months[i] != month) {
                positionItem.type = 5;
            } else {
                if (dayType == 0) {
                    positionItem.type = 4;
                } else if (dayType == 1) {
                    positionItem.type = 3;
                } else if (dayType == 2) {
                    positionItem.type = 9;
                } else {
                    positionItem.type = 6;
                }
            }
            calendarAdapter.addNewValue(positionItem.id, positionItem);
            // Adding one DATE rolls across month and year ends, e.g. 31 December goes to 1
            // January.
            calendar.add(Calendar.DATE, 1);
        }

        boolean countViolators = OptionsBase.getBoolean("violatorCalendar", false);
        // With violatorCalendar off (the default), only rows with status_come = 1 are counted.
        String violator_query = countViolators ? " " : " AND status_come = 1";

        // The inner query keeps one row per date and HH:MM slot, so several records at the same
        // time count once. The outer query counts per day the clients with id_client > 0 and the
        // private entries with id_client = -1.
        Cursor cursor = db.rawQuery(
                "SELECT " +
                        "COUNT(1) as count," +
                        "sum(case when id_client > 0 then 1 else 0 end) as clients_count," +
                        "sum(case when id_client = -1 then 1 else 0 end) as clients_private, " +
                        "strftime('%Y-%m-%d', time_in) as date FROM (" +
                        "SELECT * FROM calendar WHERE del = 0 AND id_client!=0" + violator_query + " " +
                        "GROUP BY strftime('%Y-%m-%d', time_in),strftime('%H:%M', time_in)) " +
                        "WHERE del = 0 AND id_client != 0" + violator_query + " " +
                        "AND strftime('%Y-%m-%d', time_in) >= '" + firstDate + "'" +
                        " AND strftime('%Y-%m-%d', time_in) <= '" + lastDate + "' " +
                        "GROUP BY strftime('%Y-%m-%d', time_in)", null);
        if (cursor.moveToFirst()) {
            do {
                // Each returned date lies between the grid's first and last cell, and every date
                // in that range was added under its own key above.
                positionItem = (HolderCalendar) calendarAdapter.getItem(cursor.getString(cursor.getColumnIndex("date")));
                positionItem.clients_count = cursor.getInt(cursor.getColumnIndex("clients_count"));
                positionItem.private_count = cursor.getInt(cursor.getColumnIndex("clients_private"));
                calendarAdapter.addNewValue(positionItem.id, positionItem);
            } while (cursor.moveToNext());
        }
        cursor.close();

        gridCalendar.setAdapter(calendarAdapter);
        // Seven columns give the header row followed by six week rows.
        gridCalendar.setNumColumns(7);

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Builds 12 month cells keyed yyyy-MM and fills their counts with the same slot-deduplicating
     * query, grouped by month instead of by day. It does not set up the help button the way
     * getMonth does.
     */
    public void getYear() {
        helper.setTitle(getResources().getString(R.string.year_title));

        currentType = CALENDAR_TYPE_YEAR;

        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);

        shownMonth.set(Calendar.MONTH, month);
        shownMonth.set(Calendar.YEAR, year);

        tvDate.setText(String.valueOf(year));

        AdapterCalendar calendarAdapter = new AdapterCalendar(getActivity());
        HolderCalendar viewHolder;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        for (int i = 0; i < 12; i++) {
            viewHolder = new HolderCalendar();
            String m = (i + 1) < 10 ? "0" + (i + 1) : (i + 1) + "";

            int type = 7;
            Calendar today = Calendar.getInstance();
            // Only the current month of the current year gets type 8; the other months stay 7.
            if (today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR))
                if (today.get(Calendar.MONTH) == i)
                    type = 8;

            // The key, such as "2021-03", matches strftime('%Y-%m') from the query.
            viewHolder.id = (year + "-" + m);
            viewHolder.day = monthStr[i];
            viewHolder.month = i;
            viewHolder.clients_count = 0;
            viewHolder.private_count = 0;
            viewHolder.type = type;
            calendarAdapter.addNewValue(viewHolder.id, viewHolder);
        }

        boolean countViolators = OptionsBase.getBoolean("violatorCalendar", false);
        String violator_query = countViolators ? " " : " AND status_come = 1";

        Cursor cursor = db.rawQuery(
                "SELECT " +
                        "COUNT(1) as count," +
                        "sum(case when id_client > 0 then 1 else 0 end) as clients_count," +
                        "sum(case when id_client = -1 then 1 else 0 end) as private_count, " +
                        "strftime('%Y-%m', time_in) as date FROM (" +
                        "SELECT * FROM calendar WHERE del = 0 AND id_client!=0" + violator_query + " " +
                        "GROUP BY strftime('%Y-%m-%d', time_in),strftime('%H:%M', time_in)) " +
                        "WHERE del = 0 AND id_client!=0" + violator_query + " AND strftime('%Y-%m', time_in) >= '" + year + "-01'" +
                        " AND strftime('%Y-%m', time_in) <= '" + year + "-12' " +
                        "GROUP BY strftime('%Y-%m', time_in)", null);
        if (cursor.moveToFirst()) {
            do {
                viewHolder = (HolderCalendar) calendarAdapter.getItem(cursor.getString(cursor.getColumnIndex("date")));
                viewHolder.clients_count = cursor.getInt(cursor.getColumnIndex("clients_count"));
                viewHolder.private_count = cursor.getInt(cursor.getColumnIndex("private_count"));
                calendarAdapter.addNewValue(viewHolder.id, viewHolder);
            } while (cursor.moveToNext());
        }
        cursor.close();

        gridCalendar.setAdapter(calendarAdapter);
        // Three columns lay the 12 months out in four rows.
        gridCalendar.setNumColumns(3);

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Looks up imgBarHelp in the host activity's layout, which must contain it, then shows it and
     * makes it reopen the legend.
     */
    private void setupActionBarButton() {
        ImageView helpBut = (ImageView) getActivity().findViewById(R.id.imgBarHelp);
        helpBut.setVisibility(View.VISIBLE);
        helpBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rtLegendView.setVisibility(View.VISIBLE);
            }
        });
    }
}
