/*
 * Renders a notification list that mixes date header rows with reception rows, choosing the layout
 * by each item's type. Header rows turn a dd.MM.yyyy date into day, month name, year and short
 * weekday. Reception rows show the client, the time, a notified marker, and share and message
 * buttons. Each button carries its item as a tag, and each click acts on that tagged item through
 * HelperSMS and then calls callReload, which does nothing here.
 */
package ru.talderen.stylist.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.talderen.stylist.OptionsBase;
import ru.talderen.stylist.R;
import ru.talderen.stylist.helpers.HelperSMS;
import ru.talderen.stylist.holders.HolderNotificationCenter;
import ru.talderen.stylist.holders.HolderReception;

public class AdapterNotificationCenter extends AbstractAdapter {

    protected AdapterNotificationCenter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        HolderNotificationCenter item = (HolderNotificationCenter) getItem(position);
        // A fresh view is inflated for every row and convertView is ignored, so a recycled header
        // is never rebound as an item row, or an item row as a header.
        if(item.type.equals("date")){
            view = lInflater.inflate(R.layout.notification_center_item_header, parent, false);
        }else{
            view = lInflater.inflate(R.layout.notification_center_item, parent, false);
        }

        if(item.type.equals("date")){
            TextView tvDate = (TextView) view.findViewById(R.id.tvDate);
            Calendar calendar = Calendar.getInstance();
            try {
                // On a parse failure the stack trace is printed and the calendar keeps the current
                // time, so the header shows today's date.
                calendar.setTime((new SimpleDateFormat("dd.MM.yyyy")).parse(item.date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String[] arrayDayWeek = parentContext.getResources().getStringArray(R.array.days_week_short);
            String[] arrayMounthRp = parentContext.getResources().getStringArray(R.array.mounth_rp);
            // Calendar numbers Sunday 1 through Saturday 7; subtracting 1 and mapping 0 to 7 makes
            // Monday 1 and Sunday 7, so the short-name array is read Monday first. Sunday: 1 - 1 =
            // 0, becomes 7, and reads index 6.
            int day_of_week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            if (day_of_week == 0)
                day_of_week = 7;
            // Calendar.MONTH is zero-based, so it indexes the month-name array directly, while the
            // weekday still needs the minus one.
            tvDate.setText(String.format("%s %s %s, %s",
                    calendar.get(Calendar.DAY_OF_MONTH),
                    arrayMounthRp[calendar.get(Calendar.MONTH)],
                    calendar.get(Calendar.YEAR),
                    arrayDayWeek[day_of_week - 1]));
        }else{
            view.setBackgroundResource(R.color.white);
            TextView tvClientName = (TextView) view.findViewById(R.id.tvClientName);
            TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
            ImageView btShare = (ImageView) view.findViewById(R.id.btShare);
            ImageView btMess = (ImageView) view.findViewById(R.id.btMess);
            ImageView imgOk = (ImageView) view.findViewById(R.id.imgOk);

            tvClientName.setText(String.format("%s %s", item.clientName, item.clientSurname));
            tvTime.setText(item.time);

            btShare.setTag(item);
            btMess.setTag(item);
            imgOk.setTag(item);

            // The marker shows the ok icon once the reception is flagged as notified, and the
            // neutral icon otherwise.
            if(item.isNotified){
                imgOk.setImageResource(R.drawable.ok);
            }else{
                imgOk.setImageResource(R.drawable.neutral);
            }
            // A tap flips the stored notified flag for the reception taken from the view's tag,
            // then asks for a reload so the icon reflects the new state.
            imgOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HolderNotificationCenter holderNotificationCenter = (HolderNotificationCenter) v.getTag();
                    HelperSMS.setNotification(holderNotificationCenter.receptionId, !holderNotificationCenter.isNotified);
                    callReload();
                }
            });

            // With no phone number, both send buttons are hidden and get no listeners.
            if (item.clientPhone.equals("")) {
                btShare.setVisibility(View.GONE);
                btMess.setVisibility(View.GONE);
            } else {
                btShare.setVisibility(View.VISIBLE);
                btMess.setVisibility(View.VISIBLE);

                btShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HolderReception holderReception = (HolderReception) view.getTag();
                        // The share text comes from the default_share_message option, falling back
                        // to the built-in SMS text, and is passed through prepareSMS with this
                        // reception. AdapterReception derives the last argument from
                        // notification_center_only_center, but this list always passes true.
                        String text = OptionsBase.getString("default_share_message", parentContext.getResources().getString(R.string.content_default_sms));
                        text = HelperSMS.prepareSMS(text, holderReception);
                        HelperSMS.sendShareSmsIntent(parentContext, text, holderReception.receptionId, true);
                        callReload();
                    }
                });
                btMess.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HolderReception holderReception = (HolderReception) view.getTag();
                        // Messages use the default_sms option rather than the share text and are
                        // sent to the client's own phone number.
                        String text = OptionsBase.getString("default_sms", parentContext.getResources().getString(R.string.content_default_sms));
                        text = HelperSMS.prepareSMS(text, holderReception);
                        HelperSMS.SendWhatsappOrSms(parentContext, holderReception.clientPhone, text, holderReception.receptionId, view, true);
                        callReload();
                    }
                });
            }
        }

        return view;
    }

    /**
     * This empty hook runs after every marker, share or message click; an override can refresh the
     * list here.
     */
    protected void callReload(){

    };
}
