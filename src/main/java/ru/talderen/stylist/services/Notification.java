/*
 * Does all its work in start: first it sends the automatic client SMS, then it posts the daily
 * reminders. All reminders go to one channel. Each reminder's id comes from its source row, so a
 * later post with the same id replaces the earlier one.
 */
package ru.talderen.stylist.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.talderen.stylist.ClientView;
import ru.talderen.stylist.DatabaseManager;
import ru.talderen.stylist.NotificationCenter;
import ru.talderen.stylist.OptionsBase;
import ru.talderen.stylist.R;
import ru.talderen.stylist.ReceptionView;
import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.helpers.HelperSMS;

/**
 * Run by BootServices on every alarm. Once a day (serviceTimeNotification holds the last day) it
 * reminds the master of coming receptions (notifyReception, notification_days ahead), of clients'
 * birthdays (notifyBirthday) and of clients not yet notified (notifyNotClientNotify). On every
 * run, the client of each reception not yet notified gets the automatic SMS once: within
 * notification_days with notifyClient, any coming one with notifyClientSaveReception.
 */
public class Notification {

    static final String CHANNEL_ID = "stylist_notification";
    // Reminders of receptions are posted under their id (from 1), birthdays under this base plus the
    // client id, and the summary of clients not notified under 0.
    static final int ID_NOT_NOTIFIED = 0;
    static final int ID_BIRTHDAY = 1000000;

    Context context;

    public Notification(Context context) {
        this.context = context;
    }

    public void start() {
        int days = OptionsBase.getInt(OptionsBase.OPTION_NOTIFICATION_DAYS, 1);
        String coming = "strftime('%Y-%m-%d %H:%M', cl.time_in) >= strftime('%Y-%m-%d %H:%M', DATETIME('NOW', 'localtime'))";
        // coming keeps receptions from the current minute on. horizon also ends them at the end of
        // the day that lies days ahead, and days is written into the SQL text as a number.
        // Example: with days 1 at 20:00, it covers the rest of today and all of tomorrow.
        String horizon = coming
                + " AND strftime('%Y-%m-%d', cl.time_in) <= strftime('%Y-%m-%d', DATETIME('NOW', '+" + days + " days', 'localtime'))";

        boolean onSave = OptionsBase.getBoolean(OptionsBase.OPTION_NOTIFY_CLIENT_SAVE_RECEPTION, false);
        if (onSave || OptionsBase.getBoolean(OptionsBase.OPTION_NOTIFY_CLIENT, false)) {
            int id;
            // The loop ends only when sendClientDefaultSMS returns 0. Each id it returns is passed
            // to setNotification before the next call, and the filter asks only for rows with
            // notify 0.
            while ((id = HelperSMS.sendClientDefaultSMS(context, "cl.notify = 0 AND cl.id_client > 0 AND "
                    + (onSave ? coming : horizon))) != 0) {
                HelperSMS.setNotification(id);
            }
        }

        // The SMS step above runs before this check, so it is not limited to once a day.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        if (today.equals(OptionsBase.getString(OptionsBase.OPTION_SERVICE_TIME_NOTIFICATION, ""))) return;
        // The day is stored before anything is posted, so a later run on the same day returns here
        // even if posting stopped halfway.
        OptionsBase.putString(OptionsBase.OPTION_SERVICE_TIME_NOTIFICATION, today);

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        if (OptionsBase.getBoolean(OptionsBase.OPTION_NOTIFY_RECEPTION, true)) {
            // Unlike the SMS filter, reminders cover every non-deleted reception in the horizon,
            // whether or not its client was notified; the inner join drops receptions without a
            // client row.
            Cursor c = db.rawQuery("SELECT cl._id, c.name, c.surname, strftime('%d.%m.%Y %H:%M', cl.time_in) as date"
                    + " FROM calendar cl INNER JOIN clients c ON (c._id = cl.id_client) WHERE cl.del = 0 AND " + horizon, null);
            while (c.moveToNext()) {
                Intent intent = new Intent(context, ReceptionView.class).putExtra("id_rec", c.getInt(0));
                show(c.getInt(0), "Запись " + c.getString(3), c.getString(1) + " " + c.getString(2), intent);
            }
            c.close();
        }
        if (OptionsBase.getBoolean(OptionsBase.OPTION_NOTIFY_BIRTHDAY, true)) {
            String dayMonth = new SimpleDateFormat("dd.MM", Locale.US).format(new Date());
            // Matches birthdays whose text starts with the day and month as dd.MM, so the year and
            // anything after it are ignored.
            Cursor c = db.rawQuery("SELECT _id, name, surname FROM clients WHERE del = 0 AND substr(birthday, 1, 5) = ?",
                    new String[]{dayMonth});
            while (c.moveToNext()) {
                Intent intent = new Intent(context, ClientView.class).putExtra("idClient", c.getLong(0));
                show(ID_BIRTHDAY + c.getInt(0), "День рождения", c.getString(1) + " " + c.getString(2), intent);
            }
            c.close();
        }
        // Closed before the count below, which opens and closes the shared connection itself.
        DatabaseManager.getInstance().closeDatabase();

        if (OptionsBase.getBoolean(OptionsBase.OPTION_NOTIFY_NOT_CLIENT_NOTIFY, true)) {
            int count = Helper.getCountNotNotificationReception();
            if (count > 0) {
                show(ID_NOT_NOTIFIED, "Клиенты не уведомлены", "Не уведомлено о записи: " + count,
                        new Intent(context, NotificationCenter.class));
            }
        }
    }

    private void show(int id, String title, String text, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // The channel is created before every post on Android 8 and later; creating a channel that
        // already exists leaves it unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Stylist",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The notification id doubles as the request code, so each notification keeps its own
        // pending intent; FLAG_UPDATE_CURRENT puts the latest extras into an existing one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        android.app.Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_notifi)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        manager.notify(id, notification);
    }
}
