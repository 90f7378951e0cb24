/*
 * Lists client appointments of one calendar month, limited to the next notification_center_days
 * days, with a header row for each day. Unless the prev-reception option is set, only appointments
 * from now on are listed. onCreateView reads the options, fixes today's month and the last
 * reachable month, wires the buttons and fills the list. onResume refills the list, and each arrow
 * moves calendar by a month and refills it. getReception runs the SQL from getQueryReception and
 * turns each row into a HolderNotificationCenter for the adapter, while callReload refills without
 * clearing.
 */
package ru.talderen.stylist;

import android.app.Fragment;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

import ru.talderen.stylist.adapters.AdapterNotificationCenter;
import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.holders.HolderNotificationCenter;

public class NotificationCenterFragment extends Fragment implements View.OnClickListener {

    Button btAllClear;
    ImageView btNext;
    ImageView btPrev;
    TextView tvDate;
    TextView tvTopMessage;
    ListView listNotification;
    TextView tvEmpty;
    RelativeLayout rtLegendView;

    /**
     * The month being shown; only its YEAR and MONTH are read. onCreateView leaves it on today
     * plus notificationCenterDays, and the arrows shift it by whole months.
     */
    Calendar calendar;

    /**
     * Days ahead to include, from option notification_center_days (default 1). It sets the last
     * reachable month and the "+N days" bound in the SQL.
     */
    int notificationCenterDays = 0;
    /**
     * Today's month (0-based, as in Calendar.MONTH) and year. While past appointments are off,
     * btPrev is hidden at or before this month.
     */
    long currentMonth = 0;
    long currentYear = 0;
    /**
     * Month and year of today plus notificationCenterDays; btNext is hidden from this month on.
     */
    long maxMonth = 0;
    long maxYear = 0;

    /**
     * Option notification_center_prev_reception. When true, the query also lists the month's past
     * appointments and btPrev is never hidden.
     */
    boolean isNotificationPrevReception = false;

    AdapterNotificationCenter adapterNotificationCenter;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View rootView = inflater.inflate(R.layout.notification_center, null);

        Helper hp = new Helper(getActivity());
        hp.setTitle(getResources().getString(R.string.notification_center_title));

        notificationCenterDays = OptionsBase.getInt("notification_center_days", 1);
        isNotificationPrevReception = OptionsBase.getBoolean("notification_center_prev_reception", false);

        calendar = Calendar.getInstance();

        currentMonth = calendar.get(Calendar.MONTH);
        currentYear = calendar.get(Calendar.YEAR);

        // calendar stays on this shifted day, so the first month shown is the last reachable one.
        // With N = 3 three days before a month ends, the screen opens on the next month with
        // btNext hidden.
        calendar.add(Calendar.DATE, notificationCenterDays);
        maxMonth = calendar.get(Calendar.MONTH);
        maxYear = calendar.get(Calendar.YEAR);

        tvTopMessage = (TextView) rootView.findViewById(R.id.tvTopMessage);
        btNext = (ImageView) rootView.findViewById(R.id.btNext);
        btPrev = (ImageView) rootView.findViewById(R.id.btPrev);
        tvDate = (TextView) rootView.findViewById(R.id.tvDate);
        tvEmpty = (TextView) rootView.findViewById(R.id.tvEmpty);
        listNotification = (ListView) rootView.findViewById(R.id.listNotification);
        rtLegendView = rootView.findViewById(R.id.rtLegendView);
        btAllClear = rootView.findViewById(R.id.btAllClear);

        // Кнопки
        btNext.setOnClickListener(this);
        btPrev.setOnClickListener(this);
        btAllClear.setOnClickListener(this);

        String textDate = Helper.declensionOfNum(notificationCenterDays, "следующего дня", "следующих дней", "следующих дней");

        String topMessage = String.format(getResources().getString(R.string.notification_center_top_message_part_1), textDate);

        // Part 2 of the top message is added only when past appointments are listed.
        if (isNotificationPrevReception) {
            topMessage += " " + getResources().getString(R.string.notification_center_top_message_part_2);
        }

        topMessage += " " + getResources().getString(R.string.notification_center_top_message_part_3);

        tvTopMessage.setText(topMessage);

        adapterNotificationCenter = new AdapterNotificationCenter(getActivity()) {

            @Override
            public void callReload() {
                // Reloads without clearing, then calls the host's onStart to refresh the badge.
                // Only MainActivity has the badge; the NotificationCenter activity has none.
                getReception(false);
                // Для обновления количества не прочитанных уведомлений в боковом меню
                if (getActivity() instanceof MainActivity) ((MainActivity)getActivity()).onStart();
            }
        };

        listNotification.setAdapter(adapterNotificationCenter);

        getReception();

        // The legend shows until btAllClear stores isViewNotificationCenterLegend=true. After
        // that, only the action-bar help button brings it back, for the current view only.
        boolean isViewLegend = OptionsBase.getBoolean("isViewNotificationCenterLegend", false);

        rtLegendView.setVisibility(isViewLegend ? View.GONE : View.VISIBLE);

        setupActionBarButton();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Also runs right after onCreateView on first show, so the list is queried twice then. It
        // clears the list first, so appointments deleted or moved meanwhile drop out.
        getReception();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Hides the legend and stores the flag so it stays hidden on later openings; the list
            // is not touched.
            case R.id.btAllClear:

                rtLegendView.setVisibility(View.GONE);
                OptionsBase.putBoolean("isViewNotificationCenterLegend", true);

                break;
            case R.id.btNext:

                // Arrow visibility set in getReception keeps calendar within the reachable months;
                // each press moves one month and refills the list.
                calendar.add(Calendar.MONTH, +1);
                getReception();

                break;
            case R.id.btPrev:
                calendar.add(Calendar.MONTH, -1);
                getReception();
                break;
        }
    }

    // Основная процедура получения и вставки записей
    private void getReception() {
        // Full refresh: the adapter is emptied before the query is read.
        getReception(true);
    }
    // Основная процедура получения и вставки записей
    private void getReception(boolean isClearAll) {

        // callReload passes false, which keeps existing entries while the same query is read
        // again. Below, btPrev is hidden when the shown month is not after today's and past
        // appointments are off. btNext shows only while the shown month is before the max month.
        // With today in December and N = 40, the max is next February, so btNext shows in December
        // and January.
        if (isClearAll) adapterNotificationCenter.removeAll();

        // Неактивируем кнопку предыдущего месяца
        btPrev.setVisibility(calendar.get(Calendar.YEAR) <= currentYear && (calendar.get(Calendar.MONTH) <= currentMonth || calendar.get(Calendar.YEAR) != currentYear) && !isNotificationPrevReception ? View.INVISIBLE : View.VISIBLE);
        // Неактивируем кнопку следующего месяца
        btNext.setVisibility(calendar.get(Calendar.YEAR) < maxYear || (calendar.get(Calendar.MONTH) < maxMonth && calendar.get(Calendar.YEAR) == maxYear) ? View.VISIBLE : View.INVISIBLE);

        // Indexed by the 0-based Calendar.MONTH, so the array needs an entry for each index 0 to
        // 11, with January at 0.
        String[] month = getResources().getStringArray(R.array.mounth);

        tvDate.setText(String.format("%s %s", month[calendar.get(Calendar.MONTH)], calendar.get(Calendar.YEAR)));

        // Получаем базу для совершения операций с ней
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        Cursor cursor = db.rawQuery(getQueryReception(), null);

        // rawQuery returns a cursor even with no rows, so an empty month shows tvEmpty and hides
        // the list.
        tvEmpty.setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
        listNotification.setVisibility(cursor.getCount() != 0 ? View.VISIBLE : View.GONE);

        if (cursor != null && cursor.moveToFirst()) {
            // В цикле проходимся по всем записям, которые выборка произвела в базе
            do {
                HolderNotificationCenter holderNotificationCenter = new HolderNotificationCenter();

                holderNotificationCenter.type = cursor.getString(cursor.getColumnIndex("type"));
                holderNotificationCenter.receptionId = cursor.getInt(cursor.getColumnIndex("reception_id"));

                // The id joins type and reception id. For reception 15, an appointment row gets
                // "client15" and a day header taken from it gets "date15", so both get distinct
                // keys.
                holderNotificationCenter.id = holderNotificationCenter.type + holderNotificationCenter.receptionId;
                holderNotificationCenter.date = cursor.getString(cursor.getColumnIndex("date"));
                holderNotificationCenter.time = cursor.getString(cursor.getColumnIndex("time"));
                // The SQL forces notify to 1 for appointments before a fixed cutoff day, and
                // header rows return 0; only 1 counts as notified.
                holderNotificationCenter.isNotified = cursor.getInt(cursor.getColumnIndex("notify")) == 1;
                holderNotificationCenter.clientId = cursor.getInt(cursor.getColumnIndex("client_id"));
                holderNotificationCenter.clientName = cursor.getString(cursor.getColumnIndex("name"));
                holderNotificationCenter.clientSurname = cursor.getString(cursor.getColumnIndex("surname"));
                holderNotificationCenter.clientPhone = Helper.getPhoneMain(cursor.getString(cursor.getColumnIndex("phone")));
                holderNotificationCenter.price = cursor.getFloat(cursor.getColumnIndex("price"));

                adapterNotificationCenter.addNewValue(holderNotificationCenter.id, holderNotificationCenter);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        DatabaseManager.getInstance().closeDatabase();

        // Redraws the list once, after all rows are added.
        adapterNotificationCenter.notifyDataSetChanged();
    }

    private String getQueryReception() {
        // Месяц в дате для БД должен быть из двух цифр, поэтому добавляем 0
        String twoDigitMonth = (calendar.get(Calendar.MONTH) + 1 < 10 ? "0" : "") + (calendar.get(Calendar.MONTH) + 1);
        // Unions two selects with the same filter: one row per appointment (type 'client', sort
        // '2'), and one per day (type 'date', sort '1', grouped by day, stamped 23:59). The filter
        // keeps rows not deleted, with a client, in the shown month, and up to today plus N days
        // (N = 1 includes all of tomorrow). ORDER BY 3 DESC, 2 ASC puts the newest date_base first
        // and then sorts by sort. Each day's header therefore comes before its appointments, even
        // one at 23:59.
        String query = "SELECT 'client' as type, " +
                "'2' as sort, " +
                "strftime('%Y-%m-%d %H:%M', cl.time_in) as date_base, " +
                "cl._id as reception_id, " +
                "c._id as client_id, " +
                "c.phone as phone, " +
                "c.name as name, " +
                "c.surname as surname, " +
                "cl.price as price, " +
                "strftime('%d.%m.%Y', cl.time_in) as date, " +
                "strftime('%H:%M', cl.time_in) as time, " +
                "(CASE WHEN strftime('%Y-%m-%d', cl.time_in) < strftime('%Y-%m-%d', '2019-03-08') THEN 1 ELSE cl.notify END) as notify " +
                "FROM calendar cl LEFT JOIN clients c ON (c._id = cl.id_client)" +
                " WHERE cl.del = 0 AND" +
                " cl.id_client != -1 AND " +
                (isNotificationPrevReception ? "" : "strftime('%Y-%m-%d %H:%M', cl.time_in) >= strftime('%Y-%m-%d %H:%M',DATETIME('NOW', 'localtime')) AND ") +
                "strftime('%Y-%m', cl.time_in) = strftime('%Y-%m', '" + calendar.get(Calendar.YEAR) + "-" + twoDigitMonth + "-01') AND strftime('%Y-%m-%d', cl.time_in) <= strftime('%Y-%m-%d',DATETIME('NOW', '+" + notificationCenterDays + " days', 'localtime')) UNION " +
                "SELECT 'date' as type, " +
                "'1' as sort, " +
                "strftime('%Y-%m-%d 23:59', cl.time_in) as date_base, " +
                "cl._id as reception_id, " +
                "c._id as client_id, " +
                "'' as phone, " +
                "'' as name, " +
                "'' as surname, " +
                "0 as price, " +
                "strftime('%d.%m.%Y', cl.time_in) as date, " +
                "'' as time, " +
                "0 " +
                "FROM calendar cl LEFT JOIN clients c ON (c._id = cl.id_client) " +
                "WHERE cl.del = 0 AND " +
                "cl.id_client != -1 AND " +
                (isNotificationPrevReception ? "" : "strftime('%Y-%m-%d %H:%M', cl.time_in) >= strftime('%Y-%m-%d %H:%M',DATETIME('NOW', 'localtime')) AND ") +
                "strftime('%Y-%m', cl.time_in) = strftime('%Y-%m', '" + calendar.get(Calendar.YEAR) + "-" + twoDigitMonth + "-01') AND strftime('%Y-%m-%d', cl.time_in) <= strftime('%Y-%m-%d',DATETIME('NOW', '+" + notificationCenterDays + " days', 'localtime')) " +
                "GROUP BY strftime('%Y-%m-%d', cl.time_in) " +
                "ORDER BY 3 DESC,2 ASC";

        return query;
    }

    /**
     * The help icon belongs to the host activity's layout, so it is found through getActivity().
     * Each onCreateView rebinds its click to this fragment's legend, which it shows without
     * changing the stored flag.
     */
    private void setupActionBarButton() {
        ImageView imgBarHelp = (ImageView) getActivity().findViewById(R.id.imgBarHelp);

        imgBarHelp.setVisibility(View.VISIBLE);
        imgBarHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rtLegendView.setVisibility(View.VISIBLE);
            }
        });
    }
}
