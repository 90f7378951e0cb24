/*
 * Renders each reception as a row with the time, client name, services, and call, share and
 * message buttons. The row background marks client id -1 with the positive color, marks statusCome
 * 0 with the negative color, and otherwise alternates two light shades by position. Each button
 * carries its item as a tag. The call button stores the item in currentItem and invokes
 * callSetCall, while share and message build their text through HelperSMS and send it.
 */
package ru.talderen.stylist.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.talderen.stylist.OptionsBase;
import ru.talderen.stylist.R;
import ru.talderen.stylist.helpers.HelperSMS;
import ru.talderen.stylist.holders.HolderReception;

public class AdapterReception extends AbstractAdapter {

    protected AdapterReception(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A new view is inflated for every row and convertView is ignored, so listeners and
        // visibility are set fresh each time.
        view = lInflater.inflate(R.layout.reception_list, parent, false);
        final HolderReception item = (HolderReception) getItem(position); // по позиции получаем выделенный элемент
        //TODO: перенсти цвета в xml:
        if(item.clientId == -1){
            view.setBackgroundResource(R.color.positive);
        }else if (item.statusCome == 0) {
            view.setBackgroundResource(R.color.negative);
        }else{
            // Even positions get the first shade and odd positions the second, so row 0 and row 1
            // differ.
            view.setBackgroundColor(Color.parseColor(
                    ((position % 2) == 0) ? "#fff7eb" : "#fefcf8"));
        }

        TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
        TextView tvClientName = (TextView) view.findViewById(R.id.tvClientName);
        TextView tvServices = (TextView) view.findViewById(R.id.tvServices);
        ImageView btShare = (ImageView) view.findViewById(R.id.btShare);
        ImageView btMess = (ImageView) view.findViewById(R.id.btMess);
        ImageView btCall = (ImageView) view.findViewById(R.id.btCall);

        tvTime.setText(item.time);
        tvClientName.setText(String.format("%s %s", item.clientName, item.clientSurname));
        tvServices.setText(item.services);

        btShare.setTag(item);
        btMess.setTag(item);
        btCall.setTag(item);

        // With no phone number, all three buttons are hidden and get no listeners.
        if (item.clientPhone.equals("")) {
            btShare.setVisibility(View.GONE);
            btMess.setVisibility(View.GONE);
            btCall.setVisibility(View.GONE);
        } else {
            btShare.setVisibility(View.VISIBLE);
            btMess.setVisibility(View.VISIBLE);
            btCall.setVisibility(View.VISIBLE);

            btCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // currentItem is set before callSetCall, so an override can read which
                    // reception was tapped.
                    currentItem = (HolderReception) view.getTag();
                    callSetCall();
                }
            });

            btShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When the notification_center_only_center option is on, this passes false as
                    // the notified argument to HelperSMS; with the default off it passes true.
                    Boolean isNotified = !OptionsBase.getBoolean("notification_center_only_center", false);
                    HolderReception holderReception = (HolderReception) view.getTag();
                    String text = OptionsBase.getString("default_share_message", parentContext.getResources().getString(R.string.content_default_sms));
                    text = HelperSMS.prepareSMS(text, holderReception);
                    HelperSMS.sendShareSmsIntent(parentContext, text, holderReception.receptionId, isNotified);
                }
            });

            btMess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Boolean isNotified = !OptionsBase.getBoolean("notification_center_only_center", false);
                    HolderReception holderReception = (HolderReception) view.getTag();
                    // Messages use the default_sms option rather than the share text, falling back
                    // to the built-in SMS text, and are sent to the client's phone.
                    String text = OptionsBase.getString("default_sms", parentContext.getResources().getString(R.string.content_default_sms));
                    text = HelperSMS.prepareSMS(text, holderReception);
                    HelperSMS.SendWhatsappOrSms(parentContext, holderReception.clientPhone, text, holderReception.receptionId, view, isNotified);
                }
            });
        }
        return view;
    }

    /**
     * This empty hook is invoked by the call button after currentItem is set.
     */
    public void callSetCall(){

    }
}
