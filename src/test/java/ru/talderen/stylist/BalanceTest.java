package ru.talderen.stylist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BalanceTest {

    MainActivity main;
    /** Year and month (0-based) of the month before the current one: all of it lies in the past. */
    int year, month;

    @Before
    public void setUp() throws Exception {
        StartTest.signIn(1);
        main = (MainActivity) StartTest.start();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -1);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
    }

    String day(int day, String time) {
        return String.format(Locale.US, "%04d-%02d-%02d %s", year, month + 1, day, time);
    }

    static long insert(String table, Object... pairs) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        long id = DatabaseManager.getInstance().openDatabase().insert(table, null, cv);
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    static String[] row(String sql) {
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(sql, null);
        String[] r = null;
        if (c.moveToFirst()) {
            r = new String[c.getColumnCount()];
            for (int i = 0; i < r.length; i++) r[i] = c.getString(i);
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return r;
    }

    <T> T open(int item) {
        return OptionsTest.open(main, item);
    }

    void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list's rows as "type price" (headers as "date <shown text>"). */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            rows.add("date".equals(v.getTag()) ? "date " + ((TextView) v.findViewById(R.id.tvDate)).getText()
                    : v.getTag() + " " + ((TextView) v.findViewById(R.id.tvNameBalance)).getText() + " "
                    + ((TextView) v.findViewById(R.id.tvPrice)).getText().toString().replaceAll("[ ,.]|00$", ""));
        }
        return rows;
    }

    static List<String> pie(BalanceFragment f) {
        PieDataSet set = f.mChart.getData().getDataSet();
        List<String> slices = new ArrayList<>();
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry e = set.getEntryForIndex(i);
            slices.add(e.getLabel() + " " + (int) e.getValue());
        }
        return slices;
    }

    static List<String> lines(BalanceFragment f) {
        LineData data = f.lineChart.getData();
        List<String> lines = new ArrayList<>();
        for (ILineDataSet set : data.getDataSets()) {
            StringBuilder s = new StringBuilder(set.getLabel());
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                s.append(" ").append((int) e.getX()).append(":").append((int) e.getY());
            }
            lines.add(s.toString());
        }
        return lines;
    }

    View listRow(ListView list, int position) {
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Long-presses a list row and picks the context menu item (0 edit, 1 delete). */
    void menu(BalanceFragment f, int position, int item) {
        listRow(f.listBalance, position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void monthIncomeAgainstACostAddedEditedAndDeleted() throws Exception {
        long client = insert("clients", "name", "Анна");
        insert("calendar", "id_client", client, "time_in", day(10, "12:00:00"), "price", 3000, "status_come", 1);
        // A no-show and a deleted reception bring no income (nor a date header of their own).
        insert("calendar", "id_client", client, "time_in", day(20, "12:00:00"), "price", 500, "status_come", 0);
        insert("calendar", "id_client", client, "time_in", day(12, "12:00:00"), "price", 700, "status_come", 1, "del", 1);

        BalanceFragment f = open(R.id.lnMenuBalance);
        click(f.btPrev);

        // A cost, dated through the date dialog (class 21).
        click(f.imgAddCostMinus);
        f.etName.setText("Аренда");
        f.etPrice.setText("1200");
        click(f.lnDate);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(year, month, 20);
        ((NumberPicker) dialog.findViewById(R.id.numberHours)).setValue(14);
        ((NumberPicker) dialog.findViewById(R.id.numberMinuts)).setValue(1);
        click(dialog.getButton(Dialog.BUTTON_POSITIVE));
        assertEquals(String.format(Locale.US, "20.%02d.%d 14:30:00", month + 1, year), f.tvDate.getText().toString());
        click(f.imgEdit);
        assertEquals(View.GONE, f.lnAddCost.getVisibility());
        assertArrayEquals(new String[]{"Аренда", "1200", "0", day(20, "14:30:00")},
                row("SELECT name, price, sign, date FROM costs"));

        String d10 = "date 10 " + main.getResources().getStringArray(R.array.mounth_rp)[month] + " " + year;
        String d20 = "date 20 " + main.getResources().getStringArray(R.array.mounth_rp)[month] + " " + year;
        List<String> list = rows(f.listBalance);
        assertEquals(4, list.size());
        assertTrue(list.get(0).startsWith(d10));
        assertEquals("income Приём клиентов +3000", list.get(1));
        assertTrue(list.get(2).startsWith(d20));
        assertEquals("cost_decrement Аренда -1200", list.get(3));
        assertEquals(Arrays.asList("Доход 3000", "Расходы 1200"), pie(f));
        assertEquals(Arrays.asList("Прибыль 10:3000 20:-1200"), lines(f));
        assertTrue(f.tvProfit.getText().toString().startsWith("Прибыль за период: 1"));

        // The tabs show the list, the pie or the line chart.
        click(f.tvCategoryDiagram);
        assertEquals(View.VISIBLE, f.mChart.getVisibility());
        assertEquals(View.GONE, f.listBalance.getVisibility());
        click(f.tvCategoryList);
        assertEquals(View.VISIBLE, f.listBalance.getVisibility());

        // Only the cost rows have a context menu.
        listRow(f.listBalance, 1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // Edit: the form comes back filled, and saving updates the same row.
        menu(f, 3, 0);
        assertEquals(View.VISIBLE, f.lnAddCost.getVisibility());
        assertEquals("Аренда", f.etName.getText().toString());
        f.etPrice.setText("1500");
        click(f.imgEdit);
        assertArrayEquals(new String[]{"1", "1500", day(20, "14:30:00"), "0"},
                row("SELECT COUNT(*), price, date, updated FROM costs"));
        assertEquals(Arrays.asList("Доход 3000", "Расходы 1500"), pie(f));

        // Delete (class 22) marks the row deleted; it leaves the list and the sums.
        menu(f, 3, 1);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        assertEquals("1", row("SELECT del FROM costs")[0]);
        assertEquals(2, rows(f.listBalance).size());
        assertEquals(Arrays.asList("Доход 3000"), pie(f));
    }

    @Test
    public void anEmptyPriceIsRefusedAndAnIncomeEntryAddsToTheIncome() throws Exception {
        BalanceFragment f = open(R.id.lnMenuBalance);
        click(f.btPrev);
        assertEquals(View.VISIBLE, f.tvEmpty.getVisibility());

        click(f.imgAddCostPlus);
        assertEquals("Доход", f.tvCostTitle.getText().toString());
        f.etName.setText("Чаевые");
        click(f.imgEdit);
        assertEquals("Заполните все поля", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, f.lnAddCost.getVisibility());
        assertNull(row("SELECT * FROM costs"));

        f.etPrice.setText("250");
        click(f.imgEdit);
        assertEquals("1", row("SELECT sign FROM costs")[0]);
        assertEquals("cost_increment Чаевые +250", rows(f.listBalance).get(1));
        assertEquals(Arrays.asList("Доход 250"), pie(f));
    }

    @Test
    public void rowsOpenTheirDayOrMonthAndLaterReceptionsAreExpectedIncome() throws Exception {
        long anna = insert("clients", "name", "Анна", "surname", "Иванова", "phone", "[{\"number\":\"+79161234567\",\"main\":true}]");
        insert("calendar", "id_client", anna, "time_in", day(10, "12:00:00"), "price", 3000, "status_come", 1);
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        String fifth = String.format(Locale.US, "%04d-%02d-05 12:00:00", next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1);
        insert("calendar", "id_client", anna, "price", 800, "status_come", 1, "time_in", fifth);
        insert("costs", "name", "Краска", "price", 100, "sign", 0, "date", fifth);

        BalanceFragment f = open(R.id.lnMenuBalance);
        click(f.btPrev);
        f.listBalance.performItemClick(listRow(f.listBalance, 1), 1, 0);
        Intent day = shadowOf(main).getNextStartedActivity();
        assertEquals(Reception.class.getName(), day.getComponent().getClassName());
        assertEquals("set_reception", day.getStringExtra("action"));
        assertEquals(Arrays.asList(year, month, 10),
                Arrays.asList(day.getIntExtra("year", 0), day.getIntExtra("month", 0), day.getIntExtra("day", 0)));
        Reception reception = (Reception) Robolectric.buildActivity(Reception.class, day).setup().get();
        assertEquals(10, reception.getFragmentManager().findFragmentById(R.id.content_frame).getArguments().getInt("day"));

        // The year view sums per month; a row opens that month's calendar.
        click(f.tvDateYear);
        assertEquals(String.valueOf(year), f.tvDateType.getText().toString());
        List<String> list = rows(f.listBalance);
        assertEquals("date " + main.getResources().getStringArray(R.array.mounth)[month] + " " + year,
                list.get(list.indexOf("income Приём клиентов +3000") - 1));
        f.listBalance.performItemClick(listRow(f.listBalance, 1), 1, 0);
        Intent monthIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(CalendarController.class.getName(), monthIntent.getComponent().getClassName());
        assertEquals("getMonth", monthIntent.getStringExtra("action"));

        // Next month: the booked reception is expected income, on the second line of the graph;
        // the day of both a reception and a cost has one header.
        click(f.tvDatemonth);
        click(f.btNext);
        click(f.btNext);
        list = rows(f.listBalance);
        assertEquals(3, list.size());
        assertEquals(Arrays.asList("cost_decrement Краска -100", "willIncome Ожидаемый доход +800"), list.subList(1, 3));
        assertEquals(Arrays.asList("Расходы 100", "Ожидаемый доход 800"), pie(f));
        assertEquals(Arrays.asList("Ожидаемая прибыль 5:700"), lines(f));
    }

    @Test
    public void incomeGraphHasALinePerGroupOverTheMonthsOfAYear() throws Exception {
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        long regular = insert("clients_groups", "name", "Постоянные", "sort", 1);
        long fresh = insert("clients_groups", "name", "Новые", "sort", 2);
        long anna = insert("clients", "name", "Анна", "id_group", regular);
        long olga = insert("clients", "name", "Ольга", "id_group", fresh);
        insert("calendar", "id_client", anna, "time_in", thisYear + "-03-02 10:00:00", "price", 3000);
        insert("calendar", "id_client", anna, "time_in", thisYear + "-03-20 10:00:00", "price", 1000);
        insert("calendar", "id_client", olga, "time_in", thisYear + "-07-01 10:00:00", "price", 500);
        insert("calendar", "id_client", olga, "time_in", thisYear + "-07-02 10:00:00", "price", 900, "del", 1);

        GraphFrame g = open(R.id.lnMenuStatistics);
        assertEquals(thisYear + " год", g.tvYear.getText().toString());
        JSONArray lines = g.graphView.lines;
        assertEquals(2, lines.length());
        assertEquals("Постоянные", lines.getJSONObject(0).getString("name"));
        assertEquals(12, lines.getJSONObject(0).getJSONArray("X").length());
        assertEquals(4000, lines.getJSONObject(0).getJSONArray("Y").getInt(2));
        assertEquals(0, lines.getJSONObject(0).getJSONArray("Y").getInt(6));
        assertEquals(500, lines.getJSONObject(1).getJSONArray("Y").getInt(6));
        assertEquals(4000, g.graphView.getMaxY());

        click(g.btPrevYear);
        assertEquals((thisYear - 1) + " год", g.tvYear.getText().toString());
        assertEquals(0, g.graphView.getMaxY());
        click(g.btNextYear);
        assertEquals(4000, g.graphView.getMaxY());
    }
}
