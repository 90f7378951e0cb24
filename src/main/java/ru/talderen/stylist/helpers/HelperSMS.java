/*
 * Fills message templates with data from a reception or client, sends the text either directly
 * through the platform SmsManager or by handing it to an SMS, WhatsApp or share activity, and
 * records in the calendar table that a reception's client was notified. Every intent-based sender
 * first calls setNotification when given a reception id and the status flag is true, then starts
 * the activity. sendClientDefaultSMS ties the pieces together: it queries one reception, builds
 * the text with prepareSMS and sends it with sendSMS. Each database method opens and closes the
 * database through DatabaseManager around its own work.
 */
package ru.talderen.stylist.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;

import ru.talderen.stylist.DatabaseManager;
import ru.talderen.stylist.OptionsBase;
import ru.talderen.stylist.R;
import ru.talderen.stylist.holders.HolderClient;
import ru.talderen.stylist.holders.HolderReception;

public class HelperSMS {

    /**
     * Cursor variant: reads the columns by the aliases that sendClientDefaultSMS's query produces
     * ("date", "time", "name", "surname", "_id", "price"). Replacements run in order, so text
     * inserted by an earlier step is still scanned by later ones. Example: template "%n, %t" with
     * name N and time 10:30 gives "N, 10:30".
     */
    public static String prepareSMS(String defaultSMS, Cursor reception) {
        String result = defaultSMS;

        result = result.replace("%d", reception.getString(reception.getColumnIndex("date")));
        result = result.replace("%t", reception.getString(reception.getColumnIndex("time")));
        result = result.replace("%n", reception.getString(reception.getColumnIndex("name")));
        result = result.replace("%s", reception.getString(reception.getColumnIndex("surname")));
        result = result.replace("%u", Helper.getServices(reception.getInt(reception.getColumnIndex("_id")), ",", true));
        result = result.replace("%p", reception.getString(reception.getColumnIndex("price")));

        return result;
    }

    public static String prepareSMS(String defaultSMS, HolderReception reception) {
        String result = defaultSMS;

        result = result.replace("%d", reception.date);
        result = result.replace("%t", reception.time);
        result = result.replace("%n", reception.clientName);
        result = result.replace("%s", reception.clientSurname);
        result = result.replace("%u", Helper.getServices(reception.receptionId, ",", true));
        // Price is a float, so 1500 becomes "1500.0" in the text.
        result = result.replace("%p", reception.price + "");

        return result;
    }

    /**
     * A client alone has no reception, so date, time, services and price are filled with "?".
     */
    public static String prepareSMS(String defaultSMS, HolderClient holderClient) {
        String result = defaultSMS;

        result = result.replace("%d", "?");
        result = result.replace("%t", "?");
        result = result.replace("%n", holderClient.clientName);
        result = result.replace("%s", holderClient.clientSurname);
        result = result.replace("%u", "?");
        result = result.replace("%p", "?");

        return result;
    }

    /**
     * Returns without sending when phone or msg is empty. No delivery intents are passed, only
     * sent-status broadcasts.
     */
    public static void sendSMS(Context context, String phone, String msg) {

        if (!phone.equals("") && !msg.equals("")) {
            PendingIntent pi;
            SmsManager sm = SmsManager.getDefault();

            if (sm != null) {
                ArrayList<String> parts = sm.divideMessage(msg);

                Intent in = new Intent("android.telephony.SmsManager.STATUS_ON_ICC_SENT");
                // Request code 0 and no flags; the same PendingIntent serves every part.
                pi = PendingIntent.getBroadcast(context, 0, in, 0);

                // divideMessage splits text longer than one SMS; one part uses the single-message
                // call, more parts use the multipart call.
                if (parts.size() == 1)
                    sm.sendTextMessage(phone, null, parts.get(0), pi, null);
                else {
                    // The sent-intent list holds one entry per part, each the same PendingIntent.
                    ArrayList<PendingIntent> sentIntents = new ArrayList<>(parts.size());
                    for (int i = 0; i < parts.size(); i++)
                        sentIntents.add(pi);
                    sm.sendMultipartTextMessage(phone, null, parts, sentIntents, null);
                }
            }
        }
    }

    /**
     * The notify flag is written before the SMS app opens, so it is set whether or not the user
     * actually sends. isSetStatusNotify is only unboxed when idReceptionNotify is not null.
     */
    public static void sendSmsIntent(Context context, String phone, String sms, Integer idReceptionNotify, Boolean isSetStatusNotify) {
        if (sms != null && !sms.equals("")) {

            if (idReceptionNotify != null && isSetStatusNotify)
                setNotification(idReceptionNotify);

            Uri uri = Uri.parse("smsto:" + phone);
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
            smsIntent.putExtra("sms_body", sms);
            context.startActivity(smsIntent);
        }
    }

    public static void sendWhatsappIntent(Context context, String phone, String msg, Integer idReceptionNotify, Boolean isSetStatusNotify) {
        if (msg != null && !msg.equals("")) {

            if (idReceptionNotify != null && isSetStatusNotify)
                setNotification(idReceptionNotify);

            // Only "+" is removed from the number; other characters pass into the URL unchanged.
            String toNumber = phone;
            toNumber = toNumber.replace("+", "");
            // "%" must be escaped before "&", otherwise the "%" in "%26" would become "%2526".
            // Example: "50% & up" becomes "50%25 %26 up".
            msg = msg.replace("%", "%25");
            msg = msg.replace("&", "%26");

            String url = "https://api.whatsapp.com/send?phone=" + toNumber + "&text=" + msg;
            Intent waIntent = new Intent();
            waIntent.setAction(Intent.ACTION_VIEW);
            waIntent.setData(Uri.parse(url));
            waIntent.setPackage("com.whatsapp");
            context.startActivity(waIntent);
        }
    }

    /**
     * Same as sendWhatsappIntent, but targets the Business app package.
     */
    public static void sendWhatsappBusinessIntent(Context context, String phone, String msg, Integer idReceptionNotify, Boolean isSetStatusNotify) {
        if (msg != null && !msg.equals("")) {

            if (idReceptionNotify != null && isSetStatusNotify)
                setNotification(idReceptionNotify);

            String toNumber = phone;
            toNumber = toNumber.replace("+", "");
            msg = msg.replace("%", "%25");
            msg = msg.replace("&", "%26");

            String url = "https://api.whatsapp.com/send?phone=" + toNumber + "&text=" + msg;
            Intent waIntent = new Intent();
            waIntent.setAction(Intent.ACTION_VIEW);
            waIntent.setData(Uri.parse(url));
            waIntent.setPackage("com.whatsapp.w4b");
            context.startActivity(waIntent);
        }
    }

    /**
     * No phone is used; the user chooses the receiving app from the system chooser.
     */
    public static void sendShareSmsIntent(Context context, String msg, Integer idReceptionNotify, Boolean isSetStatusNotify) {
        if (msg != null && !msg.equals("")) {

            if (idReceptionNotify != null && isSetStatusNotify)
                setNotification(idReceptionNotify);

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
            shareIntent.setType("text/plain");
            context.startActivity(shareIntent);
        }
    }

    public static void SendWhatsappOrSms(Context context, final String phone, final String message, final Integer idReceptionNotify, View view, final Boolean isSetStatusNotify) {
        boolean isWAInstall = false;

        PopupMenu popup = new PopupMenu(context, view);

        // SMS has order NONE (0) and the WhatsApp items orders 1 and 2, so SMS is listed first.
        popup.getMenu().add(Menu.FIRST, R.id.SMS, Menu.NONE, "SMS");
        if (Helper.isAppInstalled(context, "com.whatsapp")) {
            popup.getMenu().add(Menu.FIRST, R.id.Whatsapp, Menu.FIRST, "Whatsapp");
            isWAInstall = true;
        }
        if (Helper.isAppInstalled(context, "com.whatsapp.w4b")) {
            popup.getMenu().add(Menu.FIRST, R.id.WhatsappBusiness, Menu.FIRST + 1, "Whatsapp Business");
            isWAInstall = true;
        }

        // Without any WhatsApp client there is nothing to choose from, so SMS is sent directly
        if (isWAInstall) {
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Every click is reported as handled; ids other than the three added items do
                    // nothing.
                    switch (item.getItemId()) {
                        case R.id.SMS:
                            sendSmsIntent(context, phone, message, idReceptionNotify, isSetStatusNotify);
                            break;
                        case R.id.Whatsapp:
                            sendWhatsappIntent(context, phone, message, idReceptionNotify, isSetStatusNotify);
                            break;
                        case R.id.WhatsappBusiness:
                            sendWhatsappBusinessIntent(context, phone, message, idReceptionNotify, isSetStatusNotify);
                            break;
                    }
                    return true;
                }
            });

            popup.show();
        }
        else
            sendSmsIntent(context, phone, message, idReceptionNotify, isSetStatusNotify);
    }

    /**
     * Only the first matching row is used. Returns its reception _id, or 0 when no row matches;
     * the id is returned even when no SMS is sent for lack of a phone. This method does not change
     * the notify flag.
     */
    public static int sendClientDefaultSMS(Context context, String sqlWhere) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int id = 0;

        // sqlWhere is appended after "AND", so it must be a complete SQL condition. The LEFT JOIN
        // keeps receptions without a client, whose phone and name columns are then null.
        String sql = "SELECT cl._id, c.phone, c.name, c.surname, cl.price, strftime('%d.%m.%Y', cl.time_in) as date, " +
                "strftime('%H:%M', cl.time_in) as time " +
                " FROM calendar cl LEFT JOIN clients c ON (c._id = cl.id_client) WHERE cl.del = 0 AND " +
                sqlWhere;

        Cursor reception = db.rawQuery(sql, null);

        if(reception.moveToFirst()) {
            id =  reception.getInt(reception.getColumnIndex("_id") );
            // Helper.getPhoneMain picks the phone to use; an empty result skips sending.
            String sPhone = Helper.getPhoneMain(reception.getString(reception.getColumnIndex("phone")));

            if (!sPhone.equals("")) {
                // The template comes from the "default_sms_auto" option, falling back to the app's
                // default SMS text resource.
                String sReferenceSMS = OptionsBase.getString("default_sms_auto", context.getResources().getString(R.string.content_default_sms));
                String sms = prepareSMS(sReferenceSMS, reception);
                String text = "StylistApp. " + sms;

                sendSMS(context, sPhone, text);
            }
        }
        // Cursor and database are closed on both paths, found row or not.
        reception.close();
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    /**
     * Shortcut that marks the reception as notified.
     */
    public static void setNotification(long idReception) {
        setNotification(idReception, true);
    }

    public static void setNotification(long idReception, boolean status) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // Besides notify, the update also resets updated to 0.
        String sql = "UPDATE calendar " +
                " SET notify = " + (status ? "1" : "0") + ", updated = 0" +
                " WHERE _id = " + idReception + ";";

        db.execSQL(sql);
        DatabaseManager.getInstance().closeDatabase();
    }
}
