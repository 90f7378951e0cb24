/*
 * Draws a balance list from a cursor whose "type" column picks the layout. "date" rows become
 * headers that show the "date_in" text formatted according to currentDateType. Other rows show a
 * "name" and a signed "price" with an up or down icon. The cursor passed in is kept and moved to
 * each position before it is read. Every call inflates a fresh view, so a header layout is never
 * handed to an item row.
 */
package ru.talderen.stylist.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.talderen.stylist.R;

public class AdapterBalance  extends SimpleCursorAdapter{
    private Context parent_context;
    private LayoutInflater lInflater;
    private Cursor  cursor;
    /**
     * A value of 1 (DATE_TYPE_MONTH) expects "yyyy-MM-dd" dates and shows day, month, year and
     * weekday. Any other value expects "yyyy-MM" and shows month and year.
     */
    public int currentDateType = 1;
    final int DATE_TYPE_MONTH = 1;
    final int DATE_TYPE_YEAR = 2;

    public AdapterBalance(Context context, int layout, Cursor c, String[] from, int[] to)
    {
        super(context, layout, c, from, to, 0);
        parent_context = context;
        cursor = c;
        lInflater = (LayoutInflater) parent_context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        cursor.moveToPosition(position);

        View view;

        if (cursor.getString(cursor.getColumnIndex("type")).equals("date")) {
            view = lInflater.inflate(R.layout.balance_item_header, parent, false);
        }else {
            view = lInflater.inflate(R.layout.balance_item, parent, false);
        }

        String type = cursor.getString(cursor.getColumnIndex("type"));
        view.setTag(type);

        if(type.equals("date")){
            TextView tvDate = (TextView)view.findViewById(R.id.tvDate);

            String date = cursor.getString(cursor.getColumnIndex("date_in"));

            SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd");
            String [] month;
            String [] weeksShort;
            Calendar c = Calendar.getInstance();

            if(currentDateType == DATE_TYPE_MONTH){
                try {
                    // If parsing fails, the error is printed and the calendar keeps the current
                    // time, so the header shows today's date.
                    c.setTime(sdfInput.parse(date));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                month = parent_context.getResources().getStringArray(R.array.mounth_rp);
                weeksShort = parent_context.getResources().getStringArray(R.array.days_week_short);

                // Calendar counts Sunday as 1, so this shifts to a Monday-first index: Monday 2
                // becomes 1 and reads weeksShort[0], while Sunday 1 becomes 0, then 7, and reads
                // weeksShort[6].
                int day = c.get(Calendar.DAY_OF_WEEK) - 1;
                if(day == 0) day = 7;

                // Calendar.MONTH is zero-based and indexes the resource array directly, so January
                // reads element 0.
                tvDate.setText(String.format("%s %s %s, %s", c.get(Calendar.DAY_OF_MONTH), month[c.get(Calendar.MONTH)], c.get(Calendar.YEAR), weeksShort[day - 1]));
            }else{
                // In this mode the header text carries only year and month, so the pattern drops
                // the day.
                sdfInput = new SimpleDateFormat("yyyy-MM");

                try {
                    c.setTime(sdfInput.parse(date));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                month = parent_context.getResources().getStringArray(R.array.mounth);

                tvDate.setText(String.format("%s %s", month[c.get(Calendar.MONTH)], c.get(Calendar.YEAR)));
            }
        }else{
            ImageView imgBalance = (ImageView)view.findViewById(R.id.imgBalance);
            TextView tvPrice     = (TextView)view.findViewById(R.id.tvPrice);

            String sign;

            // Only these three types get the plus sign and up icon. Every other non-header type is
            // shown with a minus sign and a down icon in red.
            if(type.equals("income") || type.equals("willIncome") || type.equals("cost_increment")){
                imgBalance.setImageResource(R.drawable.icon_balance_up);
                sign = String.format("+");
                // willIncome alone is drawn in yellowDark, in the price here and in the name
                // below, which sets it apart from the other two incoming types.
                tvPrice.setTextColor(parent_context.getResources().getColor(type.equals("willIncome") ? R.color.yellowDark : R.color.green_light));
            }else{
                imgBalance.setImageResource(R.drawable.icon_balance_down);
                sign = String.format("-");
                tvPrice.setTextColor(parent_context.getResources().getColor(R.color.red));
            }

            NumberFormat nf = NumberFormat.getInstance();
            // At least two fraction digits with the default locale's grouping, so a price of 12.5
            // is shown as 12.50 after the sign.
            nf.setMinimumFractionDigits(2);

            tvPrice.setText(String.format("%s %s", sign, nf.format(cursor.getFloat(cursor.getColumnIndex("price")))));

            TextView tvName = (TextView)view.findViewById(R.id.tvNameBalance);
            tvName.setTextColor(parent_context.getResources().getColor(type.equals("willIncome") ? R.color.yellowDark : R.color.black));
            tvName.setText(cursor.getString(cursor.getColumnIndex("name")));
        }

        return view;
    }
}
