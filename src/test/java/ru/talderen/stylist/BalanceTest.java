/*
 * Robolectric tests of the balance screen and the yearly income graph, driving the real
 * MainActivity against the app database. setUp signs in, starts the activity and fixes year and
 * month to the previous month; day() builds timestamps in that month, and the tests insert rows
 * with those timestamps straight into tables through StartTest.insert. Helpers turn UI state into
 * plain strings: rows() flattens the list adapter, charts() flattens the pie and line data, and
 * row() reads the first row of a SQL query. That way each assertion compares one string or one
 * list. Every click is followed by idling the main looper, so work posted to it has run before the
 * next assertion.
 */
package ru.talderen.stylist;

import static ru.talderen.stylist.StartTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.github.mikephil.charting.data.PieDataSet;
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

    /**
     * The activity started in setUp. open(), listRow() and the intent checks all work through it.
     */
    MainActivity main;
    /** Year and month (0-based) of the month before the current one: all of it lies in the past. */
    int year, month;

    @Before
    public void setUp() throws Exception {
        StartTest.signIn(1);
        main = (MainActivity) StartTest.start();
        // Rolling back one month also rolls back the year in January: a January 2031 clock gives
        // year 2030 and month 11.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -1);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
    }

    String day(int day, String time) {
        // Calendar months are 0-based and the stored text is 1-based. With year 2030 and month 4,
        // day(10, "12:00:00") gives "2030-05-10 12:00:00", the form the costs check reads back
        // from the database.
        return String.format(Locale.US, "%04d-%02d-%02d %s", year, month + 1, day, time);
    }


    /** The first row's values as "a|b|c". */
    static String row(String sql) {
        // Each call pairs openDatabase with closeDatabase and closes its cursor, so no helper call
        // leaves the database open.
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(sql, null);
        String r = "";
        // moveToFirst is re-evaluated on every pass but stays on the first row. An empty result
        // stops the loop at once, so the method returns "". A query for name and price could give
        // "Аренда|1200".
        for (int i = 0; c.moveToFirst() && i < c.getColumnCount(); i++) r += (i > 0 ? "|" : "") + c.getString(i);
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return r;
    }

    <T> T open(int item) {
        // The fragment type comes from the assignment, for example BalanceFragment or GraphFrame.
        return OptionsTest.open(main, item);
    }

    void click(View v) {
        v.performClick();
        // Idling runs the tasks the click posted, such as dialogs and list refreshes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list as "type name price" rows, headers as "date <shown date>". */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // getView with a null convertView builds a fresh view for every position, whether or not
        // it is laid out on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            // Header rows carry the tag "date". The price loses spaces, commas, dots and a
            // trailing "00", so a text such as "+3 000,00" becomes "+3000".
            rows.add("date".equals(v.getTag()) ? "date " + text(v, R.id.tvDate) : v.getTag() + " "
                    + text(v, R.id.tvNameBalance) + " " + text(v, R.id.tvPrice).replaceAll("[ ,.]|00$", ""));
        }
        return rows;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The pie's slices and the line chart's series, as "label value; " and "label x:y x:y; ". */
    static String charts(BalanceFragment f) {
        String s = "";
        // The pie holds a single data set. Values are cast to int, so fractions are truncated.
        PieDataSet pie = f.pieChart.getData().getDataSet();
        for (int i = 0; i < pie.getEntryCount(); i++)
            s += pie.getEntryForIndex(i).getLabel() + " " + (int) pie.getEntryForIndex(i).getValue() + "; ";
        // Each line data set adds its label and its points as x:y. In the first test x is the day
        // of the month, so the profit series reads "10:3000 20:-1200".
        for (ILineDataSet line : f.lineChart.getData().getDataSets()) {
            s += line.getLabel();
            for (int i = 0; i < line.getEntryCount(); i++)
                s += " " + (int) line.getEntryForIndex(i).getX() + ":" + (int) line.getEntryForIndex(i).getY();
            s += "; ";
        }
        return s;
    }

    View listRow(ListView list, int position) {
        // Selecting the position scrolls the list so the row is laid out as a real child. The
        // views from rows() are detached and cannot take clicks.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Children are indexed from the first visible position. For example, position 3 with first
        // visible position 1 is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Long-presses a list row and picks the context menu item (0 edit, 1 delete). */
    void menu(BalanceFragment f, int position, int item) {
        listRow(f.listBalance, position).performLongClick();
        // The idle lets the long-press dialog appear before getLatestDialog looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void monthIncomeAgainstCostsAddedEditedAndDeleted() throws Exception {
        // The phone is stored as a JSON array of numbers, one of them flagged as main.
        long anna = insert("clients", "name", "Анна", "surname", "Иванова", "phone", "[{\"number\":\"+79161234567\",\"main\":true}]");
        // A reception with status_come 1 is the only one that counts as income here.
        insert("calendar", "id_client", anna, "time_in", day(10, "12:00:00"), "price", 3000, "status_come", 1);
        // A no-show and a deleted reception bring no income (nor a date header of their own).
        insert("calendar", "id_client", anna, "time_in", day(20, "12:00:00"), "price", 500, "status_come", 0);
        insert("calendar", "id_client", anna, "time_in", day(12, "12:00:00"), "price", 700, "del", 1);

        BalanceFragment f = open(R.id.lnMenuBalance);
        // The fragment opens on the current month, and every row above lies in the previous one.
        click(f.btPrev);

        // A cost, dated through the date dialog (class 21), in 15-minute steps (Options).
        OptionsBase.putInt("timeStep", 15);
        click(f.imgAddCostMinus);
        f.etName.setText("Аренда");
        f.etPrice.setText("1200");
        click(f.lnDate);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(year, month, 20);
        ((NumberPicker) dialog.findViewById(R.id.numberHours)).setValue(14);
        ((NumberPicker) dialog.findViewById(R.id.numberMinuts)).setValue(1);
        // With 15-minute steps, minute picker value 1 is the second step, so the saved time is
        // 14:15:00.
        click(dialog.getButton(Dialog.BUTTON_POSITIVE));
        assertEquals(String.format(Locale.US, "20.%02d.%d 14:15:00", month + 1, year), f.tvDate.getText().toString());
        // imgEdit saves the form and hides it.
        click(f.imgEdit);
        assertEquals(View.GONE, f.lnAddCost.getVisibility());
        // A cost is stored with sign 0, and income entries with sign 1.
        assertEquals("Аренда|1200|0|" + day(20, "14:15:00"), row("SELECT name, price, sign, date FROM costs"));

        // A header holds the day, the month from R.array.mounth_rp indexed by the 0-based month,
        // the year and a comma. Only that prefix is checked.
        String monthYear = " " + main.getResources().getStringArray(R.array.mounth_rp)[month] + " " + year + ", ";
        List<String> list = rows(f.listBalance);
        // There are two headers, one for the income on the 10th and one for the cost on the 20th.
        // The no-show and the deleted reception add no rows.
        assertEquals(4, list.size());
        assertTrue(list.get(0).startsWith("date 10" + monthYear) && list.get(2).startsWith("date 20" + monthYear));
        assertEquals(Arrays.asList("income Приём клиентов +3000", "cost_decrement Аренда -1200"), Arrays.asList(list.get(1), list.get(3)));
        // Profit is plotted per day, not as a running total: the 20th shows -1200, not 3000 - 1200
        // = 1800.
        assertEquals("Доход 3000; Расходы 1200; Прибыль 10:3000 20:-1200; ", charts(f));
        // 3000 - 1200 = 1800. Only the leading digit is checked, whatever the number formatting.
        assertTrue(f.tvProfit.getText().toString().startsWith("Прибыль за период: 1"));

        // Edit: the form comes back filled, and saving updates the same row.
        menu(f, 3, 0);
        assertEquals(View.VISIBLE, f.lnAddCost.getVisibility());
        assertEquals("Аренда", f.etName.getText().toString());
        f.etPrice.setText("1500");
        click(f.imgEdit);
        // COUNT(*) of 1 shows that saving updated the existing row rather than inserting a second
        // one.
        assertEquals("1|1500|" + day(20, "14:15:00") + "|0", row("SELECT COUNT(*), price, date, updated FROM costs"));
        assertTrue(charts(f).startsWith("Доход 3000; Расходы 1500; "));

        // Delete (class 22) marks the row deleted; it leaves the list and the sums.
        menu(f, 3, 1);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        assertEquals("1", row("SELECT del FROM costs"));
        // Only the 10th's header and its income are left.
        assertEquals(2, rows(f.listBalance).size());
        // With no costs, the Расходы slice is gone and the profit line has only the point for the
        // 10th.
        assertEquals("Доход 3000; Прибыль 10:3000; ", charts(f));

        // An income entry with no price is refused; with one, it adds to the income.
        click(f.imgAddCostPlus);
        assertEquals("Доход", f.tvCostTitle.getText().toString());
        f.etName.setText("Чаевые");
        // Saving with the price empty only shows the toast. The form stays open and nothing is
        // written.
        click(f.imgEdit);
        assertEquals("Заполните все поля", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, f.lnAddCost.getVisibility());
        f.etPrice.setText("250");
        click(f.imgEdit);
        assertEquals("1", row("SELECT COUNT(*) FROM costs WHERE del = 0 AND sign = 1"));
        // The income is 3000 plus the 250 tip.
        assertTrue(charts(f).startsWith("Доход 3250; "));

        // A row opens its day's receptions.
        int income = rows(f.listBalance).indexOf("income Приём клиентов +3000");
        // The click needs an attached row view, which listRow supplies.
        f.listBalance.performItemClick(listRow(f.listBalance, income), income, 0);
        Intent day = shadowOf(main).getNextStartedActivity();
        // The intent carries the 0-based month and day 10.
        assertEquals(Arrays.asList("set_reception", year, month, 10), Arrays.asList(day.getStringExtra("action"),
                day.getIntExtra("year", 0), day.getIntExtra("month", 0), day.getIntExtra("day", 0)));
        // Building Reception from that intent checks that it hosts a ReceptionFragment.
        Reception reception = Robolectric.buildActivity(Reception.class, day).setup().get();
        assertTrue(reception.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ReceptionFragment);

        // Next month: the booked reception is expected income, on the second line of the graph;
        // the day of both a reception and a cost has one header.
        Calendar next = Calendar.getInstance();
        // The month is counted from today, while the screen shows the previous month, so btNext is
        // pressed twice.
        next.add(Calendar.MONTH, 1);
        String fifth = String.format(Locale.US, "%04d-%02d-05 12:00:00", next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1);
        // This reception has no status_come, so it counts as a booking, not as income.
        insert("calendar", "id_client", anna, "price", 800, "time_in", fifth);
        insert("costs", "name", "Краска", "price", 100, "sign", 0, "date", fifth);
        click(f.btNext);
        click(f.btNext);
        list = rows(f.listBalance);
        // One header covers both entries of the 5th.
        assertEquals(3, list.size());
        assertEquals(Arrays.asList("cost_decrement Краска -100", "willIncome Ожидаемый доход +800"), list.subList(1, 3));
        // 800 expected minus the 100 cost gives the expected profit of 700 on day 5.
        assertEquals("Расходы 100; Ожидаемый доход 800; Ожидаемая прибыль 5:700; ", charts(f));
    }

    @Test
    public void incomeGraphHasALinePerGroupOverTheMonthsOfAYear() throws Exception {
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // The groups' sort values 1 and 2 set the order of the lines checked below.
        long anna = insert("clients", "name", "Анна", "id_group", insert("clients_groups", "name", "Постоянные", "sort", 1));
        long olga = insert("clients", "name", "Ольга", "id_group", insert("clients_groups", "name", "Новые", "sort", 2));
        insert("calendar", "id_client", anna, "time_in", thisYear + "-03-02 10:00:00", "price", 3000);
        insert("calendar", "id_client", anna, "time_in", thisYear + "-03-20 10:00:00", "price", 1000);
        insert("calendar", "id_client", olga, "time_in", thisYear + "-07-01 10:00:00", "price", 500);
        // The deleted reception is left out of July's sum.
        insert("calendar", "id_client", olga, "time_in", thisYear + "-07-02 10:00:00", "price", 900, "del", 1);

        GraphFrame g = open(R.id.lnMenuStatistics);
        assertEquals(thisYear + " год", g.tvYear.getText().toString());
        JSONArray lines = g.graphView.lines;
        assertEquals(2, lines.length());
        assertEquals("Постоянные", lines.getJSONObject(0).getString("name"));
        // There is one Y value per month. March, at index 2, sums 3000 and 1000 to 4000. Removing
        // ".0" turns the doubles' text into integers.
        assertEquals("[0,0,4000,0,0,0,0,0,0,0,0,0]", lines.getJSONObject(0).getJSONArray("Y").toString().replace(".0", ""));
        assertEquals("[0,0,0,0,0,0,500,0,0,0,0,0]", lines.getJSONObject(1).getJSONArray("Y").toString().replace(".0", ""));
        assertEquals(4000, g.graphView.getMaxY());
        // Each month's query is closed once read.
        assertTrue(g.c.isClosed());

        click(g.btPrevYear);
        assertEquals((thisYear - 1) + " год", g.tvYear.getText().toString());
        // The previous year has no receptions, so the maximum is 0.
        assertEquals(0, g.graphView.getMaxY());
        // A year without income still plots its lines, on the zero line.
        List<Float> ys = new ArrayList<>();
        // The Canvas subclass records the end y of every line drawn and draws nothing.
        g.graphView.draw(new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
                ys.add(y2);
            }
        });
        // At least 23 lines are drawn, and none has a NaN coordinate. List.contains uses
        // Float.equals, which treats NaN as equal to NaN, so the check works.
        assertTrue(ys.size() > 22 && !ys.contains(Float.NaN));
    }
}
