/*
 * Shows dismissible alert rows from a list of maps holding a "name" and a "message". Each row is
 * tagged with its alert name, so a recycled row that already shows that alert is reused. Tapping a
 * row's close icon stores a closed flag for that name in OptionsBase, drops the alert from data,
 * redraws the list and asks the MainStatistic fragment in the activity's content frame to recount
 * alerts. The context must be a MainActivity.
 */
package ru.talderen.stylist.adapters;

import android.app.FragmentManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import ru.talderen.stylist.MainActivity;
import ru.talderen.stylist.MainStatistic;
import ru.talderen.stylist.OptionsBase;
import ru.talderen.stylist.R;

public class AdapterAlerts extends BaseAdapter{
    private Context parent_context;
    private LayoutInflater lInflater;
    public ArrayList <Map<String, Object>> data = new ArrayList<Map<String, Object>>();

    public AdapterAlerts(Context ctx){
        parent_context  = ctx;
        lInflater = (LayoutInflater) parent_context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /** удаление всех значений массива */
    public void removeAll(){
        data.clear();
    }

    public int getCount() {
       return data.size();
    }

    public Map<String, Object> getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Map <String, Object> map = data.get(position);
        // String concatenation turns a missing name into "null" rather than throwing, so the tag
        // comparison still has a string to compare.
        String id = "" + map.get("name");

        View view = convertView;

        if (view == null) {
            view = lInflater.inflate(R.layout.alert_list, parent, false);
        }else{
            //представление уже показывает этот элемент
            if(((String)view.getTag()).equals(id)) {
                // The alert may have moved, so its close icon takes the row's current position.
                view.findViewById(R.id.imgClose).setTag(position);
                return view;
            }
        }

        TextView message = (TextView) view.findViewById(R.id.tvMessage);
        message.setText((String) map.get("message"));

        //иконка удалить сообщение
        ImageView imgClose         = (ImageView)view.findViewById(R.id.imgClose);
        // The position is kept on the icon because the listener reads it at click time; reused
        // rows refresh it as well.
        imgClose.setTag(position);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (int)view.getTag();

                // The flag is written before the remove because the name is read from the entry at
                // that position.
                OptionsBase.putBoolean("alert_" + data.get(position).get("name") + "_close", true );
                data.remove(position);
                notifyDataSetChanged();

                //обновляем счетчик
                FragmentManager fm = ((MainActivity) parent_context).getFragmentManager();
                MainStatistic mainStatistic = (MainStatistic) fm.findFragmentById(R.id.content_frame);
                mainStatistic.getCountAlerts();
            }
        });

        view.setTag(id);

        return view;
    }
}
