/*
 * Renders calendar cells from HolderCalendar values kept in a LinkedHashMap by string key, with a
 * keys list giving cell order. addNewValue fills or replaces cells and redraws the list. getView
 * writes the day label, the client count and a private-entries marker, then styles the cell by the
 * holder's type constant. The holder becomes the view tag, which lets getView reuse a row only
 * when it still shows the same holder.
 */
package ru.talderen.stylist.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import ru.talderen.stylist.R;
import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.holders.HolderCalendar;

public class AdapterCalendar extends BaseAdapter{
    private Context parent_context;
    private LayoutInflater lInflater;
    private LinkedHashMap<String, HolderCalendar> data = new LinkedHashMap<>();
    /**
     * Keys in insertion order; the cell at position n is data.get(keys.get(n)).
     */
    private ArrayList keys = new ArrayList();
    private Helper helper;

    public AdapterCalendar(Context ctx){
        parent_context  = ctx;
        lInflater       = (LayoutInflater) parent_context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Helper converts dp to pixels for the fixed-height cells drawn by the two month types.
        helper          = new Helper(parent_context);
    }

    public int getCount() {
        return keys.size();
    }

    public Object getItem(int position) {
        return data.get(keys.get(position));
    }

    public Object getItem(String key) { return data.get(key); }

    /**
     * Row ids are positions, so they follow cell order rather than keys.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HolderCalendar holder = (HolderCalendar)getItem(position);
        // The holder itself is the row tag. A recycled row already showing this holder is returned
        // unchanged, while a holder replaced under the same key is drawn anew.
        View view = convertView;

        if (view == null) {
            view = lInflater.inflate(R.layout.calendar_item, parent, false);
        }else{
            if(view.getTag() == holder) return view;
            // The cases below set only some properties, so a row drawn for another cell is
            // replaced by a fresh one rather than keeping that cell's styling.
            view = lInflater.inflate(R.layout.calendar_item, parent, false);
        }

        TextView tvDay = (TextView)view.findViewById(R.id.tvDay);
        tvDay.setText(holder.day);

        TextView tvClients = (TextView)view.findViewById(R.id.tvClients);
        // A count of 0 leaves the counter text empty instead of showing 0. The orange set here is
        // overridden only by the grey of TYPE_DAY_OTHER.
        tvClients.setText(holder.clients_count > 0 ? holder.clients_count + "" : "");
        tvClients.setTextColor(Color.parseColor("#ff8a00"));

        LinearLayout lnlPrivate = (LinearLayout)view.findViewById(R.id.lnPrivate);

        // GONE rather than INVISIBLE, so the marker takes no space when the holder has no private
        // entries.
        lnlPrivate.setVisibility((holder.private_count > 0 ? View.VISIBLE : View.GONE));

        // One centered wrap-content params object, used only by the two week-day cases to center
        // the day label in the cell.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.CENTER_VERTICAL);

        // Each case sets only some properties: size 20, bold, counter border, 100dp height,
        // centered gravity. Anything a case leaves untouched keeps the layout's value. A type with
        // no case gets only day, count and the private marker.
        switch (holder.type){
            //день от текущего месяца
            case HolderCalendar.TYPE_WEEK_DAY_WORK:
                    view.setBackgroundColor(Color.parseColor("#eeeeee"));
                    tvDay.setTextColor(Color.parseColor("#000000"));
                    tvDay.setLayoutParams(params);
                break;
            //сегоднящний день
            case HolderCalendar.TYPE_WEEK_DAY_FREE:
                    view.setBackgroundColor(Color.parseColor("#eeeeee"));
                    tvDay.setTextColor(Color.parseColor("#aa0000"));
                    tvDay.setLayoutParams(params);
                break;
            //день от текущего месяца осноновное время работы
            case HolderCalendar.TYPE_DAY_WORK:
                    view.setBackgroundColor(ContextCompat.getColor(parent_context, R.color.work));
                    tvDay.setTextColor(Color.parseColor("#000000"));
                    tvDay.setTextSize(20);
                    // The counter is bold in the day, month-work and special cases.
                    // TYPE_DAY_OTHER, TYPE_DAY_CURRENT and TYPE_MONTH_CURRENT keep the layout's
                    // typeface.
                    tvClients.setTypeface(null, Typeface.BOLD);

                    if(holder.clients_count > 0){
                        // The circle border appears only behind a non-zero count, so an empty
                        // counter gets no circle; each case that draws the circle repeats this
                        // check.
                        tvClients.setBackgroundResource(R.drawable.border_circle);
                    }
                break;
            //день от текущего месяца свободное время
            case HolderCalendar.TYPE_DAY_FREE:
                    view.setBackgroundColor(ContextCompat.getColor(parent_context, R.color.free));
                    tvDay.setTextColor(Color.parseColor("#000000"));
                    tvDay.setTextSize(20);
                    tvClients.setTypeface(null, Typeface.BOLD);
                
                    if(holder.clients_count > 0){
                        tvClients.setBackgroundResource(R.drawable.border_circle);
                    }
                break;
            //день от другого месяца
            case HolderCalendar.TYPE_DAY_OTHER:
                    view.setBackgroundColor(Color.parseColor("#f0f0f0"));
                    tvDay.setTextColor(Color.parseColor("#cccccc"));
                    // This is the one case that changes the counter colour, greying it together
                    // with the day.
                    tvClients.setTextColor(Color.parseColor("#cccccc"));
                break;
            //текущий месяц: день ранее текущего
            case HolderCalendar.TYPE_DAY_CURRENT:
                view.setBackgroundColor(Color.parseColor("#c6caff"));
                tvDay.setTextColor(Color.parseColor("#000000"));

                //меняем фон счетчика если есть клиенты
                if(holder.clients_count > 0){
                    tvClients.setBackgroundResource(R.drawable.border_circle);
                }
                break;
            //день попадающий в основное время работы
            case HolderCalendar.TYPE_MONTH_WORK:

                    // Alternates by position: even positions get the work colour and odd ones
                    // silver, so positions 0 and 2 match and position 1 differs.
                    if(position % 2 == 0){
                        view.setBackgroundColor(ContextCompat.getColor(parent_context, R.color.work));
                    }else{
                        view.setBackgroundColor(ContextCompat.getColor(parent_context, R.color.silver));
                    }

                    ViewGroup.LayoutParams llp = view.getLayoutParams();
                    // The 100 dp height is converted by helper and written into the row's existing
                    // layout params, which are set back so the change is applied.
                    llp.height = (int) helper.convertDpToPixel(100);
                    view.setLayoutParams(llp);

                    // Here the day label fills the whole cell and is centered by gravity instead
                    // of by the shared centered params.
                    tvDay.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    tvDay.setTextColor(Color.parseColor("#000000"));
                    tvDay.setGravity(Gravity.CENTER);
                    tvDay.setTextSize(20);
                    tvClients.setTypeface(null, Typeface.BOLD);

                    //меняем фон счетчика если есть клиенты
                    if(holder.clients_count > 0){
                        tvClients.setBackgroundResource(R.drawable.border_circle);
                    }

                break;
            //день не попадающий в основное время работы
            case HolderCalendar.TYPE_MONTH_CURRENT:
                    // Unlike TYPE_MONTH_WORK, this colour does not alternate with position.
                    view.setBackgroundColor(Color.parseColor("#c6caff"));

                    ViewGroup.LayoutParams llpNWT = view.getLayoutParams();
                    llpNWT.height = (int) helper.convertDpToPixel(100);
                    view.setLayoutParams(llpNWT);

                    tvDay.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    tvDay.setTextColor(Color.parseColor("#000000"));
                    tvDay.setGravity(Gravity.CENTER);
                    tvDay.setTextSize(20);

                    //меняем фон счетчика если есть клиенты
                    if(holder.clients_count > 0){
                        tvClients.setBackgroundResource(R.drawable.border_circle);
                    }
                break;
            case HolderCalendar.TYPE_DAY_SPECIAL:

                    view.setBackgroundColor(ContextCompat.getColor(parent_context, R.color.special));
                    tvDay.setTextColor(Color.parseColor("#000000"));
                    tvDay.setTextSize(20);
                    tvClients.setTypeface(null, Typeface.BOLD);

                    //меняем фон счетчика если есть клиенты
                    if(holder.clients_count > 0){
                        tvClients.setBackgroundResource(R.drawable.border_circle);
                    }
                break;
        }

        // The tag is set only after all styling, so a recycled row matched by the check above
        // always shows a fully drawn holder.
        view.setTag(holder);

        return view;
    }

    /**
     * A key already present keeps its position in keys and only its holder is swapped; a new key
     * becomes the last cell. Either way the list is notified, so getView runs again.
     */
    public void addNewValue(String key, HolderCalendar value) {
        if(data.containsKey(key)){
            data.put(key, value);
        }else{
            data.put(key, value);
            keys.add(key);
        }

        notifyDataSetChanged();
    }
}
