/*
 * Shows a money balance for one month or one year as a list, a pie chart or a line chart. The
 * figures come from paid appointments in the calendar table and from manual entries in the costs
 * table. The selected period lives in the calendar field, together with currentDateType (month or
 * year) and currentCategory (which of the three views is shown); onSaveInstanceState stores these
 * and onCreateView restores them before the first load. getBalance refreshes everything: it fills
 * the list from one UNION query and, when rows exist, calls setDiagramData and setGraphData so
 * both charts match the same period. Clicks move the period, switch views or open an add/edit
 * panel that writes to costs and reloads, while deleteCost soft-deletes a cost row and reloads.
 */
package ru.talderen.stylist;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

import ru.talderen.stylist.adapters.AdapterBalance;
import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.helpers.HelperDialog;

/**
 * This fragment is the single click listener for the views registered in setupUI; onClick tells
 * them apart by view id.
 */
public class BalanceFragment extends Fragment implements View.OnClickListener{

    ImageView btNext, btPrev, imgAddCostPlus, imgAddCostMinus, imgEdit, imgCancel;

    /**
     * Inputs of the add/edit panel; imgEdit reads both and refuses to save while either is empty.
     */
    EditText etName, etPrice;

    ListView listBalance;
    /**
     * Result of the last getBalance query; it is handed to the adapter and read back through
     * balanceAdapter.getCursor() when a row is clicked.
     */
    Cursor balanceCursor = null;
    AdapterBalance balanceAdapter;
    RelativeLayout Bottom_Menu;
    LinearLayout lnDate, lnAddCost;
    /**
     * The visibility of tvEmpty doubles as the "period has rows" flag that resetCategory reads.
     */
    TextView tvDateType, tvEmpty, tvCategoryList, tvCategoryDiagram, tvCategoryGraph, tvDateYear, tvDatemonth, tvCostTitle, tvProfit;

    /**
     * Holds the selected period. It starts at the current moment and is shifted by whole months or
     * years, so its day and time of day stay those of creation (clamped to shorter months); the
     * add buttons reuse them as a new entry's default date.
     */
    Calendar calendar;
    Helper helper;

    /**
     * currentAction decides what imgEdit does with the panel input: insert with sign 1, insert
     * with sign 0, or update row idEdit. The value 0 means no panel has been opened yet, so
     * nothing is written. idEdit is set only by the context-menu edit.
     */
    int currentCategory = 1, currentDateType = 1, currentAction = 0, idEdit = 0;

    PieChart pieChart;
    LineChart lineChart;

    /**
     * The category and date-type values are also what onSaveInstanceState stores; MENU_UPDATE and
     * MENU_DELETE are the item ids of the cost-row context menu.
     */
    final int ACTION_INCREMENT = 1, ACTION_DECREMENT = 2, ACTION_EDIT = 3,
            CATEGORY_LIST = 1 ,CATEGORY_DIAGRAM = 2, CATEGORY_GRAPH = 3,
            DATE_TYPE_MONTH = 1, DATE_TYPE_YEAR = 2,
            MENU_UPDATE = 1 ,MENU_DELETE = 2;
    /**
     * One HelperDialog instance serves both the date picker and the delete confirmation; its
     * arguments bundle is replaced right before each show.
     */
    DialogFragment delDlg;
    /**
     * Date of the entry in the add/edit panel, in the database form yyyy-MM-dd HH:mm:ss. It is
     * written into costs.date on save and passed to the date dialog as its starting value.
     */
    public String currentDateTime;

    /**
     * Shows the panel date in day.month.year order, matching currentDateTime.
     */
    public TextView tvDate;

    /**
     * Builds the views, sets up the period, restores saved state if there is any, then loads data
     * once. The restore must come before getBalance, because the queries and labels read
     * currentDateType and calendar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        View v = setupUI(inflater);

        calendar = Calendar.getInstance();
        // Long presses on list rows now reach onCreateContextMenu and onContextItemSelected.
        registerForContextMenu(listBalance);

        delDlg = new HelperDialog();

        // Runs only on re-creation; a fresh start keeps the field defaults (month view, list) and
        // the current month.
        if (savedInstanceState != null)
        {
            currentDateType = savedInstanceState.getInt("currentDateType");
            currentCategory = savedInstanceState.getInt("currentCategory");

            // Today's day is kept only as far as the restored month has days, so the 31st in
            // February stays in February.
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Setting day 1 first stops the month and year changes from overflowing into the
            // following month before the clamp below.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.MONTH, savedInstanceState.getInt("month"));
            calendar.set(Calendar.YEAR, savedInstanceState.getInt("year"));
            calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));

            // resetCategory raises the restored label and hides the views of the other categories.
            // getBalance below only switches the chosen view on, so this hiding has to happen
            // here.
            switch (currentCategory)
            {
                case CATEGORY_LIST: resetCategory(tvCategoryList); break;
                case CATEGORY_DIAGRAM: resetCategory(tvCategoryDiagram); break;
                case CATEGORY_GRAPH: resetCategory(tvCategoryGraph); break;
            }

            // The two period labels mark the restored type as active; setupUI had activated month
            // as the default.
            switch (currentDateType)
            {
                case DATE_TYPE_MONTH:
                    tvDatemonth.setActivated(true);
                    tvDateYear.setActivated(false);
                    break;
                case DATE_TYPE_YEAR:
                    tvDatemonth.setActivated(false);
                    tvDateYear.setActivated(true);
                    break;
            }
        }

        getBalance();

        return v;
    }

    /**
     * Inflates the layout without a parent, binds the widget fields and registers this fragment as
     * their click listener. helper is created here, and resetCategory uses it for dp conversion,
     * so setupUI must run before any call to resetCategory.
     */
    private View setupUI(LayoutInflater inflater){
        View v = inflater.inflate(R.layout.balance, null);
        helper = new Helper(getActivity());
        helper.setTitle(getResources().getString(R.string.balance_title));

        tvDateType = (TextView)v.findViewById(R.id.tvDateType);
        tvDate = (TextView)v.findViewById(R.id.tvDate);
        btNext = (ImageView)v.findViewById(R.id.btNext);
        btPrev = (ImageView)v.findViewById(R.id.btPrev);
        tvEmpty = (TextView)v.findViewById(R.id.tvEmpty);
        imgAddCostPlus = (ImageView)v.findViewById(R.id.imgAddCostPlus);
        imgAddCostMinus = (ImageView)v.findViewById(R.id.imgAddCostMinus);
        imgCancel = (ImageView)v.findViewById(R.id.imgCancel);
        imgEdit = (ImageView)v.findViewById(R.id.imgEdit);
        etName = (EditText)v.findViewById(R.id.etName);
        etPrice = (EditText)v.findViewById(R.id.etPrice);
        Bottom_Menu = (RelativeLayout)v.findViewById(R.id.Bottom_Menu);
        tvCategoryList = (TextView)v.findViewById(R.id.tvCategoryList);
        tvCategoryDiagram = (TextView)v.findViewById(R.id.tvCategoryDiagram);
        tvCategoryGraph = (TextView)v.findViewById(R.id.tvCategoryGraph);
        tvDatemonth = (TextView)v.findViewById(R.id.tvDateMounth);
        tvDateYear = (TextView)v.findViewById(R.id.tvDateYear);
        lnAddCost = (LinearLayout)v.findViewById(R.id.lnAddCost);
        lnDate = (LinearLayout)v.findViewById(R.id.lnDate);
        tvCostTitle = (TextView)v.findViewById(R.id.tvCostTitle);
        tvProfit = (TextView)v.findViewById(R.id.tvProfit);
        listBalance = (ListView)v.findViewById(R.id.listBalance);

        btNext.setOnClickListener(this);
        btPrev.setOnClickListener(this);
        imgAddCostPlus.setOnClickListener(this);
        imgAddCostMinus.setOnClickListener(this);
        imgCancel.setOnClickListener(this);
        imgEdit.setOnClickListener(this);
        tvCategoryList.setOnClickListener(this);
        tvCategoryDiagram.setOnClickListener(this);
        tvCategoryGraph.setOnClickListener(this);
        tvDatemonth.setOnClickListener(this);
        tvDateYear.setOnClickListener(this);
        lnDate.setOnClickListener(this);

        // Month is the default period type until onCreateView restores another.
        tvDatemonth.setActivated(true);

        // Both charts get their fixed look here; their data comes later from setDiagramData and
        // setGraphData.
        setupUIChart(v);
        setupUIGraph(v);

        v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        return v;
    }

    /**
     * Fixed look of the pie: raw sums instead of percentages, a hole with a translucent ring,
     * touch rotation and the legend drawn in the centre.
     */
    private void setupUIChart(View v){
        pieChart = (PieChart)v.findViewById(R.id.chart);
        pieChart.setUsePercentValues(false);
        pieChart.getDescription().setEnabled(false);
        pieChart.setExtraOffsets(5, 10, 5, 5);
        pieChart.setDragDecelerationFrictionCoef(0.95f);
        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColor(getResources().getColor(R.color.row2));
        pieChart.setTransparentCircleColor(Color.WHITE);
        pieChart.setTransparentCircleAlpha(110);
        pieChart.setHoleRadius(58f);
        pieChart.setTransparentCircleRadius(61f);
        pieChart.setDrawCenterText(true);
        pieChart.setRotationAngle(0);
        pieChart.setRotationEnabled(true);

        Legend l = pieChart.getLegend();
        l.setPosition(Legend.LegendPosition.PIECHART_CENTER);
        l.setXEntrySpace(7);
        l.setYEntrySpace(0);
        l.setYOffset(0);
    }

    /**
     * Fixed look of the line chart: touch zoom and drag, whole-step x labels, a dashed grid on the
     * left axis and no right axis.
     */
    private void setupUIGraph(View v){
        lineChart = (LineChart)v.findViewById(R.id.chartLine);
        lineChart.setDrawGridBackground(false);

        lineChart.getDescription().setEnabled(false);

        // enable touch gestures
        lineChart.setTouchEnabled(true);

        // enable scaling and dragging
        lineChart.setDragEnabled(true);
        lineChart.setScaleEnabled(true);

        // if disabled, scaling can be done on x- and y-axis separately
        lineChart.setPinchZoom(true);

        LimitLine ll = new LimitLine(10f, "Index 10");
        ll.setLineWidth(4f);
        ll.enableDashedLine(10f, 10f, 0f);
        ll.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        ll.setTextSize(10f);

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setTextColor(getResources().getColor(R.color.gray1));
        // Granularity 1 keeps x labels on whole numbers, which are day numbers in month view and
        // month numbers in year view.
        xAxis.setGranularity(1f);

        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.removeAllLimitLines();
        // Once granularity is enabled two lines below, left-axis labels are kept at least 500
        // apart.
        leftAxis.setGranularity(500f);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setGranularityEnabled(true);
        leftAxis.setTextColor(getResources().getColor(R.color.gray1));
        leftAxis.setDrawLimitLinesBehindData(true);

        lineChart.getAxisRight().setEnabled(false);

        Legend lg = lineChart.getLegend();
        lg.setForm(Legend.LegendForm.LINE);
    }

    /**
     * Only the month and year of calendar are saved. On restore the day is rebuilt from today's
     * date, clamped to the restored month.
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        outState.putInt("currentDateType", currentDateType);
        outState.putInt("currentCategory", currentCategory);
        outState.putInt("month", calendar.get(Calendar.MONTH));
        outState.putInt("year", calendar.get(Calendar.YEAR));
    }

    /**
     * Computes three totals for the selected period with four SUM queries and shows them as pie
     * slices, then writes the profit line. Income is past paid appointments plus cost rows with
     * sign 1. Cost is cost rows with sign 0. Expected income is paid appointments from the current
     * local minute onward. A month period matches each row on year-month, a year period on year
     * only.
     */
    private void setDiagramData() {
        float sumIncome = 0, sumCost = 0, sumWillIncome = 0;
        int monthR = calendar.get(Calendar.MONTH);
        String month;

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;

        // The month is written as two digits for the date literal: Calendar.MONTH 0 becomes 01 and
        // 11 becomes 12. The literal is yyyy-MM-01, and strftime cuts it down to year-month or
        // year.
        if (monthR + 1 < 10) { month = "0" + String.valueOf(monthR + 1); } else { month =  String.valueOf(monthR + 1); }
        if (currentDateType == DATE_TYPE_MONTH) {
            // Appointments are compared with the current local time to the minute; strictly
            // earlier ones count as received income.
            cursor = database.rawQuery("SELECT SUM(price) as price FROM calendar WHERE del = 0 AND status_come = 1 AND price > 0 AND strftime('%Y-%m-%d %H:%M', time_in) < strftime('%Y-%m-%d %H:%M', datetime('now','localtime')) AND strftime('%Y-%m', time_in) = strftime('%Y-%m', '" + calendar.get(Calendar.YEAR) + "-" + month + "-01')", null);
        } else {
            cursor = database.rawQuery("SELECT SUM(price) as price FROM calendar WHERE del = 0 AND status_come = 1 AND price > 0 AND strftime('%Y-%m-%d %H:%M', time_in) < strftime('%Y-%m-%d %H:%M', datetime('now','localtime')) AND strftime('%Y', time_in) = strftime('%Y', '" + calendar.get(Calendar.YEAR) + "-" + month + "-01')", null);
        }

        // An aggregate query returns a row even when nothing matches, so moveToFirst succeeds; the
        // sum column of that row is then NULL.
        if (cursor != null){
            if (cursor.moveToFirst()){
                sumIncome += cursor.getFloat(cursor.getColumnIndex("price"));
            }
            cursor.close();
        }

        if (currentDateType == DATE_TYPE_MONTH) {
            // Same filter with >=, which gives bookings from now on: the expected-income slice.
            cursor = database.rawQuery("SELECT SUM(price) as price FROM calendar WHERE del = 0 AND status_come = 1 AND price > 0 AND strftime('%Y-%m-%d %H:%M', time_in) >= strftime('%Y-%m-%d %H:%M', datetime('now','localtime')) AND strftime('%Y-%m', time_in) = strftime('%Y-%m', '" + calendar.get(Calendar.YEAR) + "-" + month + "-01')", null);
        } else {
            cursor = database.rawQuery("SELECT SUM(price) as price FROM calendar WHERE del = 0 AND status_come = 1 AND price > 0 AND strftime('%Y-%m-%d %H:%M', time_in) >= strftime('%Y-%m-%d %H:%M', datetime('now','localtime')) AND strftime('%Y', time_in) = strftime('%Y', '" + calendar.get(Calendar.YEAR) + "-" + month + "-01')", null);
        }

        if (cursor != null){
            if (cursor.moveToFirst()){
                sumWillIncome += cursor.getFloat(cursor.getColumnIndex("price"));
            }
            cursor.close();
        }

        if (currentDateType == DATE_TYPE_MONTH) {
            // Rows of costs with sign 0 are expenses.
            cursor = database.rawQuery("SELECT SUM(price) as price FROM costs WHERE del = 0 AND price>0 AND sign = 0 AND strftime('%Y-%m', date) = strftime('%Y-%m', '" + calendar.get(Calendar.YEAR) + "-" + month + "-01')", null);
        } else {
            cursor = database.rawQuery("SELECT SUM(price) as price FROM costs WHERE del = 0 AND price>0 AND sign = 0 AND strftime('%Y', date) = strftime('%Y', '" + calendar.get(Calendar.YEAR) + "-" + month + "-01')", null);
        }

        if (cursor != null){
            if (cursor.moveToFirst()){
                sumCost += cursor.getFloat(cursor.getColumnIndex("price"));
            }
            cursor.close();
        }

        if (currentDateType == DATE_TYPE_MONTH) {
            // Rows of costs with sign 1 are added income and join the appointment income in
            // sumIncome.
            cursor = database.rawQuery("SELECT SUM(price) as price FROM costs WHERE del = 0 AND price>0 AND sign = 1 AND strftime('%Y-%m', date) = strftime('%Y-%m', '" + calendar.get(Calendar.YEAR) + "-" + month + "-01')", null);
        } else {
            cursor = database.rawQuery("SELECT SUM(price) as price FROM costs WHERE del = 0 AND price>0 AND sign = 1 AND strftime('%Y', date) = strftime('%Y', '" + calendar.get(Calendar.YEAR) + "-" + month + "-01')", null);
        }

        if (cursor != null){
            if (cursor.moveToFirst()){
                sumIncome += cursor.getFloat(cursor.getColumnIndex("price"));
            }
            cursor.close();
        }
        // Each cursor above is closed before this call, which pairs with openDatabase at the top
        // of the method.
        DatabaseManager.getInstance().closeDatabase();

        ArrayList<Integer> colors = new ArrayList<Integer>();
        ArrayList<PieEntry> valsPie = new ArrayList<PieEntry>();

        // A slice and its colour are added together, and only for a positive sum. This keeps
        // colors index-aligned with valsPie, and a zero total produces no slice.
        if (sumIncome > 0) {
            valsPie.add(new PieEntry(sumIncome, getResources().getString(R.string.balance_income)));
            colors.add(Color.parseColor("#0DB511"));
        }

        if (sumCost > 0) {
            valsPie.add(new PieEntry(sumCost, getResources().getString(R.string.balance_cost)));
            colors.add(Color.parseColor("#C12552"));
        }

        if (sumWillIncome > 0) {
            valsPie.add(new PieEntry(sumWillIncome, getResources().getString(R.string.balance_will_income)));
            colors.add(getResources().getColor(R.color.yellowDark));
        }

        PieDataSet pieDataSet = new PieDataSet(valsPie, "");
        pieDataSet.setColors(colors);
        pieDataSet.setSliceSpace(2f);
        pieDataSet.setSelectionShift(5f);

        PieData pieData = new PieData(pieDataSet);
        // Slice labels show whole numbers.
        pieData.setValueFormatter(new DefaultValueFormatter(0));
        pieData.setValueTextSize(11f);
        pieData.setValueTextColor(Color.WHITE);
        pieChart.setData(pieData);

        // Clears any slice that was selected on the previous data.
        pieChart.highlightValues(null);

        pieChart.invalidate();

        // Profit leaves expected income out. The difference is rounded to a whole number before
        // being formatted with two fraction digits: income 1500.4 and cost 200 give 1300.4,
        // rounded to 1300 and shown with two zero decimals in the default locale's format.
        NumberFormat formatter = NumberFormat.getInstance(); formatter.setMinimumFractionDigits(2);
        String profit = formatter.format(Math.round(sumIncome - sumCost));

        tvProfit.setText(String.format("Прибыль за период: %s", profit));
    }

    /**
     * Builds two line series for the period: past (up to and including now) and future (after
     * now). Each series is netted per bucket, where a bucket is the day of month in month view or
     * the month number in year view. A bucket's value is appointment income plus sign 1 cost rows
     * minus sign 0 cost rows. Points are per-bucket net values, not running totals.
     */
    private void setGraphData() {

        ArrayList<Entry> valsPast = new ArrayList<>();
        ArrayList<Entry> valsFuture = new ArrayList<>();

        // Maps bucket number to net value; insertion order follows the queries, so keys are sorted
        // separately before points are made.
        LinkedHashMap<Integer, Float> graphData = new LinkedHashMap<>();

        int monthR = calendar.get(Calendar.MONTH);
        String month;

        if (monthR + 1 < 10) { month = "0" + String.valueOf(monthR + 1); } else { month =  String.valueOf(monthR + 1); }

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursorIncome, cursorCostDecrement, cursorCostIncrement;

        if (currentDateType == DATE_TYPE_MONTH) {
            // strftime('%d') gives a two-digit day, 01 to 31, which is parsed below to 1 to 31, so
            // no bucket is 0.
            cursorIncome = database.rawQuery("SELECT strftime('%d', time_in) as day, SUM(price) as income FROM calendar c WHERE del = 0 AND status_come = 1 AND price>0 AND strftime('%Y-%m', time_in) = strftime('%Y-%m', '" + calendar.get(Calendar.YEAR) + "-" + month + "-01') AND strftime('%Y-%m-%d %H:%M', time_in) <= strftime('%Y-%m-%d %H:%M', datetime('now','localtime')) GROUP BY strftime('%Y-%m-%d', time_in)", null);
            cursorCostIncrement = database.rawQuery("SELECT strftime('%d', date) as day, SUM(price) as cost_increment FROM costs WHERE del = 0 AND price > 0 AND sign = 1 AND strftime('%Y-%m', date) = strftime('%Y-%m', '" + calendar.get(Calendar.YEAR) + "-" + month + "-01') AND strftime('%Y-%m-%d %H:%M', date) <= strftime('%Y-%m-%d %H:%M', datetime('now','localtime')) GROUP BY strftime('%Y-%m-%d', date)", null);
            cursorCostDecrement = database.rawQuery("SELECT strftime('%d', date) as day, SUM(price) as cost_decrement FROM costs WHERE del = 0 AND price > 0 AND sign = 0 AND strftime('%Y-%m', date) = strftime('%Y-%m', '" + calendar.get(Calendar.YEAR) + "-" + month + "-01') AND strftime('%Y-%m-%d %H:%M', date) <= strftime('%Y-%m-%d %H:%M', datetime('now','localtime')) GROUP BY strftime('%Y-%m-%d', date)", null);
        } else {
            // In year view '%m' yields the month, 01 to 12, still read through the column named
            // day.
            cursorIncome = database.rawQuery("SELECT strftime('%m', time_in) as day, SUM(price) as income FROM calendar WHERE del = 0 AND status_come = 1 AND price>0 AND strftime('%Y', time_in) = strftime('%Y', '" + calendar.get(Calendar.YEAR) + "-" + month + "-01') AND strftime('%Y-%m-%d %H:%M', time_in) <= strftime('%Y-%m-%d %H:%M', datetime('now','localtime')) GROUP BY strftime('%Y-%m', time_in)", null);
            cursorCostIncrement = database.rawQuery("SELECT strftime('%m', date) as day, SUM(price) as cost_increment FROM costs WHERE del = 0 AND price > 0 AND sign = 1 AND strftime('%Y', date) = strftime('%Y', '" + calendar.get(Calendar.YEAR) + "-" + month + "-01') AND strftime('%Y-%m-%d %H:%M', date) <= strftime('%Y-%m-%d %H:%M', datetime('now','localtime')) GROUP BY strftime('%Y-%m', date)", null);
            cursorCostDecrement = database.rawQuery("SELECT strftime('%m', date) as day, SUM(price) as cost_decrement FROM costs WHERE del = 0 AND price > 0 AND sign = 0 AND strftime('%Y', date) = strftime('%Y', '" + calendar.get(Calendar.YEAR) + "-" + month + "-01') AND strftime('%Y-%m-%d %H:%M', date) <= strftime('%Y-%m-%d %H:%M', datetime('now','localtime')) GROUP BY strftime('%Y-%m', date)", null);
        }

        // Income seeds the map, with one row per bucket because of GROUP BY.
        if (cursorIncome.moveToFirst()){
            do {
                graphData.put(Integer.parseInt(cursorIncome.getString(cursorIncome.getColumnIndex("day"))), cursorIncome.getFloat(cursorIncome.getColumnIndex("income")));
            } while (cursorIncome.moveToNext());
        }

        if (cursorCostIncrement.moveToFirst()){
            do {
                int day = Integer.parseInt(cursorCostIncrement.getString(cursorCostIncrement.getColumnIndex("day")));
                float income = cursorCostIncrement.getFloat(cursorCostIncrement.getColumnIndex("cost_increment"));
                // A bucket with no income starts from 0, so a day with 500 added income and no
                // appointments gets 500.
                float value = (graphData.get(day) == null ? 0 : graphData.get(day)) + income;
                graphData.put(day, value);
            } while (cursorCostIncrement.moveToNext());
        }

        if (cursorCostDecrement.moveToFirst()){
            do {
                int day = Integer.parseInt(cursorCostDecrement.getString(cursorCostDecrement.getColumnIndex("day")));
                float cost = cursorCostDecrement.getFloat(cursorCostDecrement.getColumnIndex("cost_decrement"));
                // Expenses subtract, so a bucket can go negative. Income 2000, added 500 and
                // expense 300 on one day give 2200; an expense of 300 alone gives -300.
                float value = (graphData.get(day) == null ? 0 : graphData.get(day)) - cost;
                graphData.put(day, value);
            } while (cursorCostDecrement.moveToNext());
        }

        cursorIncome.close();
        cursorCostIncrement.close();
        cursorCostDecrement.close();

        // TreeSet sorts the bucket numbers, because cost-only buckets were appended after the
        // income ones. The last key visited is the highest past bucket and stays in lastKey, which
        // is 0 when there are none.
        Iterator iterator = new TreeSet<>(graphData.keySet()).iterator();

        int lastKey = 0;

        while (iterator.hasNext()) {
            Object key = iterator.next();
            lastKey = (int) key;

            valsPast.add(new Entry((int) key, graphData.get(key)));
        }

        // Fresh map for the future pass; the three cursor variables are reassigned below and
        // closed again after use.
        graphData = new LinkedHashMap<>();

        if (currentDateType == DATE_TYPE_MONTH) {
            // Same three queries as the past pass, with > now instead of <= now.
            cursorIncome = database.rawQuery("SELECT strftime('%d', time_in) as day, SUM(price) as income FROM calendar WHERE del = 0 AND status_come = 1 AND price>0 AND strftime('%Y-%m', time_in) = strftime('%Y-%m', '" + calendar.get(Calendar.YEAR) + "-" + month + "-01') AND strftime('%Y-%m-%d %H:%M', time_in) > strftime('%Y-%m-%d %H:%M', datetime('now','localtime')) GROUP BY strftime('%Y-%m-%d', time_in)", null);
            cursorCostIncrement = database.rawQuery("SELECT strftime('%d', date) as day, SUM(price) as cost_increment FROM costs WHERE del = 0 AND price > 0 AND sign = 1 AND strftime('%Y-%m', date) = strftime('%Y-%m', '" + calendar.get(Calendar.YEAR) + "-" + month + "-01') AND strftime('%Y-%m-%d %H:%M', date) > strftime('%Y-%m-%d %H:%M', datetime('now','localtime')) GROUP BY strftime('%Y-%m-%d', date)", null);
            cursorCostDecrement = database.rawQuery("SELECT strftime('%d', date) as day, SUM(price) as cost_decrement FROM costs WHERE del = 0 AND price > 0 AND sign = 0 AND strftime('%Y-%m', date) = strftime('%Y-%m', '" + calendar.get(Calendar.YEAR) + "-" + month + "-01') AND strftime('%Y-%m-%d %H:%M', date) > strftime('%Y-%m-%d %H:%M', datetime('now','localtime')) GROUP BY strftime('%Y-%m-%d', date)", null);
        } else {
            cursorIncome = database.rawQuery("SELECT strftime('%m', time_in) as day, SUM(price) as income FROM calendar WHERE del = 0 AND status_come = 1 AND price>0 AND strftime('%Y', time_in) = strftime('%Y', '" + calendar.get(Calendar.YEAR) + "-" + month + "-01') AND strftime('%Y-%m-%d %H:%M', time_in) > strftime('%Y-%m-%d %H:%M', datetime('now','localtime')) GROUP BY strftime('%Y-%m', time_in)", null);
            cursorCostIncrement = database.rawQuery("SELECT strftime('%m', date) as day, SUM(price) as cost_increment FROM costs WHERE del = 0 AND price > 0 AND sign = 1 AND strftime('%Y', date) = strftime('%Y', '" + calendar.get(Calendar.YEAR) + "-" + month + "-01') AND strftime('%Y-%m-%d %H:%M', date) > strftime('%Y-%m-%d %H:%M', datetime('now','localtime')) GROUP BY strftime('%Y-%m', date)", null);
            cursorCostDecrement = database.rawQuery("SELECT strftime('%m', date) as day, SUM(price) as cost_decrement FROM costs WHERE del = 0 AND price > 0 AND sign = 0 AND strftime('%Y', date) = strftime('%Y', '" + calendar.get(Calendar.YEAR) + "-" + month + "-01') AND strftime('%Y-%m-%d %H:%M', date) > strftime('%Y-%m-%d %H:%M', datetime('now','localtime')) GROUP BY strftime('%Y-%m', date)", null);
        }

        if (cursorIncome.moveToFirst()){
            do {
                graphData.put(Integer.parseInt(cursorIncome.getString(cursorIncome.getColumnIndex("day"))), cursorIncome.getFloat(cursorIncome.getColumnIndex("income")));
            } while (cursorIncome.moveToNext());
        }

        if (cursorCostIncrement.moveToFirst()){
            do {
                int day = Integer.parseInt(cursorCostIncrement.getString(cursorCostIncrement.getColumnIndex("day")));
                float income = cursorCostIncrement.getFloat(cursorCostIncrement.getColumnIndex("cost_increment"));
                float value = (graphData.get(day) == null ? 0 : graphData.get(day)) + income;
                graphData.put(day, value);
            } while (cursorCostIncrement.moveToNext());
        }

        if (cursorCostDecrement.moveToFirst()){
            do {
                int day = Integer.parseInt(cursorCostDecrement.getString(cursorCostDecrement.getColumnIndex("day")));
                float cost = cursorCostDecrement.getFloat(cursorCostDecrement.getColumnIndex("cost_decrement"));
                float value = (graphData.get(day) == null ? 0 : graphData.get(day)) - cost;
                graphData.put(day, value);
            } while (cursorCostDecrement.moveToNext());
        }

        cursorIncome.close();
        cursorCostIncrement.close();
        cursorCostDecrement.close();

        if (graphData.size() > 0) {

            // the future line starts at the last past point so both lines join
            if (valsPast.size() > 0) {
                // If the joining bucket also has future entries, the joining point adds them to
                // the past value. A last past point (14, 1000) and a future bucket 14 worth 500
                // give (14, 1500).
                if (graphData.containsKey(lastKey)){
                    valsFuture.add(new Entry(lastKey, valsPast.get(valsPast.size() - 1).getY() + graphData.get(lastKey)));
                } else {
                    valsFuture.add(new Entry(lastKey, valsPast.get(valsPast.size() - 1).getY()));
                }
            }

            iterator = new TreeSet<>(graphData.keySet()).iterator();

            while (iterator.hasNext()) {
                Object key = iterator.next();

                // lastKey is skipped because the joining point already holds it. With no past
                // points lastKey is 0, which no bucket equals, so every future bucket is drawn.
                if (lastKey != (int) key) {
                    valsFuture.add(new Entry((int) key, graphData.get(key)));
                }
            }
        }

        DatabaseManager.getInstance().closeDatabase();

        // Past profit series, drawn with a filled area under the line.
        LineDataSet past = new LineDataSet(valsPast, getResources().getString(R.string.balance_profit));
        past.setColor(Color.parseColor("#0db511"));
        past.setCircleColor(Color.parseColor("#0d9b11"));
        past.setLineWidth(1f);
        past.setCircleRadius(3f);
        past.setDrawCircleHole(true);
        past.setValueTextSize(9f);
        past.setFillAlpha(65);
        past.setFillColor(Color.parseColor("#0db511"));
        past.setDrawFilled(true);

        LineDataSet future = new LineDataSet(valsFuture, getResources().getString(R.string.balance_profit_future));
        future.setColor(Color.parseColor("#f4bf57"));
        future.setCircleColor(Color.parseColor("#ff4600"));
        future.setLineWidth(1f);
        future.setCircleRadius(3f);
        future.setDrawCircleHole(true);
        future.setValueTextSize(9f);
        future.setFillAlpha(65);
        future.setFillColor(Color.parseColor("#f4bf57"));
        future.setDrawFilled(true);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();

        // Only non-empty series are added, so a period with no future bookings gets just the past
        // line.
        if (!valsPast.isEmpty()) dataSets.add(past);
        if (!valsFuture.isEmpty()) dataSets.add(future);

        LineData data = new LineData(dataSets);
        // No invalidate here; the chart is redrawn when getBalance or the category click animates
        // it.
        lineChart.setData(data);
    }

    /**
     * Marks the given category label as selected and shows its view. Each of the three labels gets
     * a 7dp top margin and the chosen one 1dp, which raises it above the others. The list, pie or
     * line chart tied to the label is shown only while tvEmpty is hidden, meaning the last
     * getBalance found rows; the profit line follows the same rule. currentCategory is not changed
     * here: onClick sets it after this call.
     */
    public void resetCategory(View v){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        params.topMargin = (int) helper.convertDpToPixel(7);
        LinearLayout.LayoutParams paramsActive = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        paramsActive.topMargin = (int) helper.convertDpToPixel(1);

        // One params object is shared by the three labels; the chosen label then gets its own
        // object at the end.
        tvCategoryList.setLayoutParams(params);
        tvCategoryDiagram.setLayoutParams(params);
        tvCategoryGraph.setLayoutParams(params);
        listBalance.setVisibility((v.getId() == R.id.tvCategoryList && tvEmpty.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE);
        pieChart.setVisibility((v.getId() == R.id.tvCategoryDiagram && tvEmpty.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE);
        lineChart.setVisibility((v.getId() == R.id.tvCategoryGraph && tvEmpty.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE);
        tvProfit.setVisibility(tvEmpty.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);

        v.setLayoutParams(paramsActive);
    }

    /**
     * Dispatches on the id of the clicked view. The category cases only change what is shown,
     * while the date-type and arrow cases change the period and reload through getBalance.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // The last getBalance already loaded data for all three views, so switching category
            // needs no query.
            case R.id.tvCategoryList:
                resetCategory(v);

                currentCategory = CATEGORY_LIST;

                break;

            case R.id.tvCategoryDiagram:
                resetCategory(v);

                pieChart.animateY(1000, Easing.EasingOption.EaseInOutQuad);

                currentCategory = CATEGORY_DIAGRAM;

                break;

            case R.id.tvCategoryGraph:
                resetCategory(v);

                lineChart.animateY(1500, Easing.EasingOption.EaseInOutQuart);

                currentCategory = CATEGORY_GRAPH;

                break;

            // Switching type leaves calendar as it is, so going to year and back returns to the
            // same month.
            case R.id.tvDateMounth:
                currentDateType = DATE_TYPE_MONTH;

                tvDatemonth.setActivated(true);
                tvDateYear.setActivated(false);

                getBalance();

                break;

            case R.id.tvDateYear:
                currentDateType = DATE_TYPE_YEAR;

                tvDatemonth.setActivated(false);
                tvDateYear.setActivated(true);

                getBalance();

                break;

            // Opens the shared dialog in date-time mode, starting from currentDateTime, with OK
            // and cancel labels and a title.
            case R.id.lnDate:
                Bundle bundle = new Bundle();
                bundle.putInt("class"                   , HelperDialog.DATE_COST);
                bundle.putInt("isDateTime"              , 1);
                bundle.putString("currentDateTime"      , currentDateTime);
                bundle.putString("positive"             , getResources().getString(R.string.ok));
                bundle.putString("negative"             , getResources().getString(R.string.cancel));
                bundle.putString("title"                , getResources().getString(R.string.dialog_date_change));

                delDlg.setArguments(bundle);
                delDlg.show(getFragmentManager(), "delDlg");

                break;

            // Calendar.add carries over: a month step from December reaches January of the next
            // year. The day is clamped, so the 31st moves to the last day of a shorter month.
            case R.id.btNext:
                if (currentDateType == DATE_TYPE_MONTH) {
                    calendar.add(Calendar.MONTH, +1);
                } else {
                    calendar.add(Calendar.YEAR, +1);
                }

                getBalance();

                break;

            case R.id.btPrev:
                if (currentDateType == DATE_TYPE_MONTH) {
                    calendar.add(Calendar.MONTH, -1);
                } else {
                    calendar.add(Calendar.YEAR, -1);
                }

                getBalance();

                break;

            // Both add buttons open the cleared panel. They differ only in the title and in
            // currentAction, which later decides sign 1 or 0.
            case R.id.imgAddCostMinus: case R.id.imgAddCostPlus:
                etName.setText("");
                etPrice.setText("");

                String month, day, hour, minute;

                if (calendar.get(Calendar.MONTH) + 1 < 10) { month = "0" + (String.valueOf(calendar.get(Calendar.MONTH) + 1)); } else { month =  String.valueOf(calendar.get(Calendar.MONTH) + 1); }
                if (calendar.get(Calendar.DAY_OF_MONTH) < 10) { day = "0" + calendar.get(Calendar.DAY_OF_MONTH); } else { day = "" + calendar.get(Calendar.DAY_OF_MONTH); }
                if (calendar.get(Calendar.HOUR_OF_DAY) < 10) { hour = "0" + calendar.get(Calendar.HOUR_OF_DAY); } else { hour = "" + calendar.get(Calendar.HOUR_OF_DAY); }
                // Minutes are cut to the half hour: 14:45 becomes 14:30, while 14:30 and 14:10
                // both become 14:00.
                if (calendar.get(Calendar.MINUTE) > 30) { minute = "30"; } else { minute = "00"; }

                // Database form yyyy-MM-dd HH:mm:00 for costs.date; the label below shows the same
                // values as dd.MM.yyyy HH:mm:00.
                currentDateTime = calendar.get(Calendar.YEAR) + "-" + month + "-" + day + " " + hour + ":" + minute + ":00";
                tvDate.setText(String.format("%s.%s.%s %s:%s:00", day, month, calendar.get(Calendar.YEAR), hour, minute));

                tvCostTitle.setText((v.getId() == R.id.imgAddCostPlus) ? R.string.balance_add_cost_plus : R.string.balance_add_cost_minus);
                currentAction = (v.getId() == R.id.imgAddCostPlus) ? ACTION_INCREMENT : ACTION_DECREMENT;
                lnAddCost.setVisibility(View.VISIBLE);
                break;

            case R.id.imgCancel:
                lnAddCost.setVisibility(View.GONE);
                break;

            case R.id.imgEdit:
                // Both fields must be non-empty, otherwise a toast asks for input and nothing is
                // saved. The price text goes through Float.parseFloat, which throws
                // NumberFormatException on text that is not a number.
                if (!(etName.getText().toString().equals("")) && !(etPrice.getText().toString().equals("")))
                {
                    String name = etName.getText().toString();
                    float price = Float.parseFloat(etPrice.getText().toString());

                    ContentValues cv = new ContentValues();
                    cv.put("name", name);
                    cv.put("price", price);
                    cv.put("date", currentDateTime);

                    SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

                    // At most one of these three branches runs, chosen by currentAction.
                    if (currentAction == ACTION_INCREMENT) {
                        cv.put("sign", 1);
                        database.insert("costs", null, cv);
                    }

                    if (currentAction == ACTION_DECREMENT) {
                        cv.put("sign", 0);
                        database.insert("costs", null, cv);
                    }

                    // An edit keeps the row's sign and writes updated = 0. When idEdit is 0 no row
                    // was picked, so nothing is updated.
                    if (currentAction == ACTION_EDIT && idEdit != 0) {
                        cv.put("updated", 0);
                        database.update("costs", cv, "_id = " + idEdit, null);
                    }

                    DatabaseManager.getInstance().closeDatabase();

                    // Reloads, then hides the panel. currentAction and idEdit keep their values
                    // until the next add button or edit.
                    getBalance();
                    lnAddCost.setVisibility(View.GONE);
                }
                else
                {
                    Toast.makeText(getActivity(), R.string.common_all_input, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Soft delete: the row stays in costs with del = 1, which the list and chart queries filter
     * out, so after getBalance it leaves the list and both charts. updated is reset to 0, as in
     * the edit path.
     */
    public void deleteCost(int id){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));

        ContentValues cv = new ContentValues();
        cv.put("del", 1);
        cv.put("updated", 0);
        DatabaseManager.getInstance().openDatabase().update("costs", cv, "_id = " + id, null);
        DatabaseManager.getInstance().closeDatabase();

        getBalance();
    }

    /**
     * Reloads the selected period. It sets the header, runs the list query, hands the cursor to a
     * new adapter and decides what is visible. When rows exist it also recomputes both charts, and
     * it reattaches the row click handler.
     */
    public void getBalance(){

        if (currentDateType == DATE_TYPE_MONTH)
        {
            // R.array.mounth is indexed by Calendar.MONTH, so it needs at least 12 entries, with
            // January at index 0.
            String[] monthNames = getResources().getStringArray(R.array.mounth);
            tvDateType.setText(String.format("%s %s", monthNames[calendar.get(Calendar.MONTH)], calendar.get(Calendar.YEAR)));
        } else {
            tvDateType.setText(String.valueOf(calendar.get(Calendar.YEAR)));
        }

        String dateFromDB = "", month;
        if (calendar.get(Calendar.MONTH) + 1 < 10) { month = "0" + (String.valueOf(calendar.get(Calendar.MONTH) + 1)); } else { month =  String.valueOf(calendar.get(Calendar.MONTH) + 1); }

        String clients = getResources().getString(R.string.balance_reception_clients);
        String willIncome = getResources().getString(R.string.balance_will_income);
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        // Each row has columns _id, price, date_in, type, type_id, name. Rows are per-day sums of
        // past appointments (income, type_id 2), per-day sums of upcoming ones (willIncome, 3),
        // single cost rows of each sign (3), and date header rows (date, 1) with price 0. ORDER BY
        // 3,5 sorts by date_in, then type_id, so a day's header comes first and its received
        // income second. For grouped rows SQLite takes _id from one row of the group.
        if (currentDateType == DATE_TYPE_MONTH) {
            // Header rows from costs are produced only for days with no paid appointment. UNION
            // would not merge them with calendar headers, since _id differs, so without the COUNT
            // subquery such a day would get two headers.
            balanceCursor = database.rawQuery("SELECT _id, SUM(price) as price, strftime('%Y-%m-%d', time_in) as  date_in, 'income' as type, '2' as type_id, '" + clients + "' as name FROM calendar WHERE del = 0 AND status_come = 1 AND price>0 AND strftime('%Y-%m', time_in) = strftime('%Y-%m', '" + calendar.get(Calendar.YEAR) + "-" + month + "-01') AND strftime('%Y-%m-%d %H:%M', time_in) < strftime('%Y-%m-%d %H:%M', datetime('now','localtime')) GROUP BY " + dateFromDB + "strftime('%Y-%m-%d', time_in) " +
                    "UNION SELECT _id, SUM(price) as price, strftime('%Y-%m-%d', time_in) as  date_in, 'willIncome' as type, '3' as type_id, '" + willIncome + "' as name FROM calendar WHERE del = 0 AND status_come = 1 AND price>0 AND strftime('%Y-%m', time_in) = strftime('%Y-%m', '" + calendar.get(Calendar.YEAR) + "-" + month + "-01') AND strftime('%Y-%m-%d %H:%M', time_in) >= strftime('%Y-%m-%d %H:%M', datetime('now','localtime')) GROUP BY " + dateFromDB + "strftime('%Y-%m-%d', time_in) " +
                    "UNION SELECT _id, price, strftime('%Y-%m-%d', date) as date_in, 'cost_decrement' as type, '3' as type_id, name FROM costs  WHERE del = 0 AND price>0 AND sign = 0 AND strftime('%Y-%m', date) = strftime('%Y-%m', '" + calendar.get(Calendar.YEAR) + "-" + month + "-01') " +
                    "UNION SELECT _id, price, strftime('%Y-%m-%d', date) as date_in, 'cost_increment' as type, '3' as type_id, name FROM costs WHERE del = 0 AND price>0 AND sign = 1 AND strftime('%Y-%m', date) = strftime('%Y-%m', '" + calendar.get(Calendar.YEAR) + "-" + month + "-01') " +
                    "UNION SELECT _id, 0, strftime('%Y-%m-%d', time_in) as date_in, 'date' as type, '1' as type_id, ' ' as name FROM calendar WHERE del = 0 AND status_come = 1 AND price>0 AND strftime('%Y-%m', time_in) = strftime('%Y-%m', '" + calendar.get(Calendar.YEAR) + "-" + month + "-01') GROUP BY " + dateFromDB + "strftime('%Y-%m-%d', time_in) " +
                    "UNION SELECT _id, 0, strftime('%Y-%m-%d', date) as date_in, 'date' as type, '1' as type_id, ' ' as name FROM costs WHERE del = 0 AND price>0 AND strftime('%Y-%m', date) = strftime('%Y-%m', '" + calendar.get(Calendar.YEAR) + "-" + month + "-01') AND (SELECT COUNT(1) FROM calendar WHERE del = 0 AND status_come = 1 AND price > 0 AND strftime('%Y-%m-%d', time_in) = strftime('%Y-%m-%d', date)) = 0 GROUP BY " + dateFromDB + "strftime('%Y-%m-%d', date)" +
                    " ORDER BY 3,5", null);
        } else {
            // Same shape for a whole year: date_in is yyyy-MM, so appointment sums and headers are
            // per month, while cost rows stay single.
            balanceCursor = database.rawQuery("SELECT _id, SUM(price) as price, strftime('%Y-%m', time_in) as  date_in, 'income' as type, '2' as type_id, '" + clients + "' as name FROM calendar WHERE del = 0 AND status_come = 1 AND price>0 AND strftime('%Y', time_in) = strftime('%Y', '" + calendar.get(Calendar.YEAR) + "-" + month + "-01') AND strftime('%Y-%m-%d %H:%M', time_in) < strftime('%Y-%m-%d %H:%M', datetime('now','localtime')) GROUP BY " + dateFromDB + "strftime('%Y-%m', time_in) " +
                    "UNION SELECT _id, SUM(price) as price, strftime('%Y-%m', time_in) as  date_in, 'willIncome' as type, '3' as type_id, '" + willIncome + "' as name FROM calendar WHERE del = 0 AND status_come = 1 AND price>0 AND strftime('%Y', time_in) = strftime('%Y', '" + calendar.get(Calendar.YEAR) + "-" + month + "-01') AND strftime('%Y-%m-%d %H:%M', time_in) > strftime('%Y-%m-%d %H:%M', datetime('now','localtime')) GROUP BY " + dateFromDB + "strftime('%Y-%m', time_in) " +
                    "UNION SELECT _id, price, strftime('%Y-%m', date) as date_in, 'cost_decrement' as type, '3' as type_id, name FROM costs WHERE del = 0 AND price>0 AND sign = 0 AND strftime('%Y', date) = strftime('%Y', '" + calendar.get(Calendar.YEAR) + "-" + month + "-01')" +
                    "UNION SELECT _id, price, strftime('%Y-%m', date) as date_in, 'cost_increment' as type, '3' as type_id, name FROM costs WHERE del = 0 AND price>0 AND sign = 1 AND strftime('%Y', date) = strftime('%Y', '" + calendar.get(Calendar.YEAR) + "-" + month + "-01')" +
                    "UNION SELECT _id, 0, strftime('%Y-%m', time_in) as date_in, 'date' as type, '1' as type_id, ' ' as name FROM calendar WHERE del = 0 AND status_come = 1 AND price>0 AND strftime('%Y', time_in) = strftime('%Y', '" + calendar.get(Calendar.YEAR) + "-" + month + "-01') GROUP BY " + dateFromDB + "strftime('%Y-%m', time_in) " +
                    "UNION SELECT _id, 0, strftime('%Y-%m', date) as date_in, 'date' as type, '1' as type_id, ' ' as name FROM costs WHERE del = 0 AND price>0 AND strftime('%Y', date) = strftime('%Y', '" + calendar.get(Calendar.YEAR) + "-" + month + "-01') AND (SELECT COUNT(1) FROM calendar WHERE del = 0 AND status_come = 1 AND price > 0 AND strftime('%Y-%m', time_in) = strftime('%Y-%m', date)) = 0 GROUP BY " + dateFromDB + "strftime('%Y-%m', date)" +
                    " ORDER BY 3,5", null);
        }

        // With empty from and to arrays, no column is bound to a view through them.
        String[] from = new String[] {};
        int[] to = new int[] {};

        balanceAdapter = new AdapterBalance(getActivity(), R.layout.client_item, balanceCursor, from, to);
        balanceAdapter.currentDateType = currentDateType;

        listBalance.setAdapter(balanceAdapter);

        // With no rows only tvEmpty is shown; the charts keep their old data while hidden.
        if (balanceCursor.getCount() == 0){
            tvEmpty.setVisibility(View.VISIBLE);
            listBalance.setVisibility(View.GONE);
            pieChart.setVisibility(View.GONE);
            lineChart.setVisibility(View.GONE);
            tvProfit.setVisibility(View.GONE);
        } else {
            tvEmpty.setVisibility(View.GONE);
            tvProfit.setVisibility(View.VISIBLE);

            // Only the chosen view is switched on here; the others stay as resetCategory left
            // them.
            if (currentCategory == CATEGORY_LIST) listBalance.setVisibility(View.VISIBLE);
            // Both charts are filled whatever the category, so later category clicks can show them
            // without a query.
            setDiagramData();
            if (currentCategory == CATEGORY_DIAGRAM) {
                pieChart.setVisibility(View.VISIBLE);
                pieChart.animateY(1000, Easing.EasingOption.EaseInOutQuad);
            }
            setGraphData();
            if (currentCategory == CATEGORY_GRAPH) {
                lineChart.setVisibility(View.VISIBLE);
                lineChart.animateY(1500, Easing.EasingOption.EaseInOutQuart);
            }
        }

        // The handler is set again on each reload and reads the clicked row's date_in through the
        // adapter's current cursor.
        listBalance.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = balanceAdapter.getCursor();
                cursor.moveToPosition(position);

                String dateFromDB = cursor.getString(cursor.getColumnIndex("date_in"));
                // In month view, yyyy-MM-dd splits into three parts and opens Reception for that
                // day. In year view, yyyy-MM splits into two and opens CalendarController for that
                // month. The month part is 1-based in the data and 0-based for Calendar, so 03
                // becomes 2.
                String[] date = dateFromDB.split("-");
                Log.d("MAS", date[0]);
                Intent intent;

                if (currentDateType == DATE_TYPE_MONTH) {

                    intent = new Intent(getActivity(), Reception.class);
                    intent.putExtra("action", "set_reception");
                    intent.putExtra("year", Integer.parseInt(date[0]));
                    intent.putExtra("month", Integer.parseInt(date[1]) - 1);
                    intent.putExtra("day", Integer.parseInt(date[2]));
                    startActivity(intent);

                } else {
                    intent = new Intent(getActivity(), CalendarController.class);
                    intent.putExtra("action", "getMonth");
                    intent.putExtra("year", Integer.parseInt(date[0]));
                    intent.putExtra("month", Integer.parseInt(date[1]) - 1);
                    startActivity(intent);
                }
            }
        });

        // Pairs with openDatabase above; setDiagramData and setGraphData open and close on their
        // own in between.
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Adds edit and delete only when the row's root layout is tagged cost_increment or
     * cost_decrement, which are the type values of single cost rows. Income, expected-income and
     * header rows get no items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        LinearLayout item = (LinearLayout)info.targetView;

        if (item.getTag().toString().equals("cost_increment") || item.getTag().toString().equals("cost_decrement")) {
            menu.add(0, MENU_UPDATE, 0, R.string.edit);
            menu.add(0, MENU_DELETE, 0, R.string.delete);
        }
    }

    /**
     * The item ids are MENU_DELETE and MENU_UPDATE from onCreateContextMenu; menuInfo.id is the id
     * of the pressed list row, used as the costs _id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId())
        {
            // Delete only opens the confirmation, carrying the row id and DELETE_COST; nothing
            // changes in the database here.
            case MENU_DELETE:
                Bundle bundle = new Bundle();

                bundle.putInt("id"                  , (int) menuInfo.id);
                bundle.putInt("class"               , HelperDialog.DELETE_COST);
                bundle.putString("title"            , getResources().getString(R.string.balance_cost_delete_title));
                bundle.putString("message"          , getResources().getString(R.string.balance_cost_delete_message));

                delDlg.setArguments(bundle);
                delDlg.show(getActivity().getFragmentManager(), "delDlg");

                break;

            case MENU_UPDATE:
                // Reads the cost row with its date in two forms: date_base in database form for
                // currentDateTime, and date_human in the panel's dd.MM.yyyy form for tvDate.
                Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery("SELECT _id,c.name,c.price,strftime('%Y-%m-%d %H:%M:%S', c.date) as date_base, strftime('%d.%m.%Y %H:%M:%S', c.date) as date_human FROM costs c WHERE _id = " + (int)menuInfo.id, null);
                if (cursor != null){
                    if (cursor.moveToFirst()) {
                        etName.setText(cursor.getString(cursor.getColumnIndex("name")));
                        etPrice.setText(cursor.getString(cursor.getColumnIndex("price")));
                        tvDate.setText(cursor.getString(cursor.getColumnIndex("date_human")));
                        currentDateTime = cursor.getString(cursor.getColumnIndex("date_base"));

                        // Puts the panel in edit mode, so imgEdit updates row idEdit instead of
                        // inserting.
                        currentAction = ACTION_EDIT;
                        idEdit = (int)menuInfo.id;
                        lnAddCost.setVisibility(View.VISIBLE);
                    }
                    cursor.close();
                }

                DatabaseManager.getInstance().closeDatabase();
                break;
        }

        return super.onContextItemSelected(item);
    }
}
