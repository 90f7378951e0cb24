/*
 * On any broadcast it receives, triggers BootServices immediately and then schedules that same
 * broadcast to repeat roughly every ten minutes through AlarmManager. Notification and
 * synchronization therefore start at once and keep being restarted afterwards.
 */
package ru.talderen.stylist;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class BootStart extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d("MASSERVICE", "Start");
        scheduleAlarm(context);
    }

    public void scheduleAlarm(Context context) {
        Intent intent = new Intent(context, BootServices.class);
        Context appcontext = context.getApplicationContext();
        // Fires BootServices at once, independent of when the alarm first delivers.
        appcontext.sendBroadcast(intent);

        final PendingIntent pIntent;
        // FLAG_IMMUTABLE is only passed from API 23 on. FLAG_UPDATE_CURRENT with the fixed
        // REQUEST_CODE reuses one matching pending intent instead of creating more.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            pIntent = PendingIntent.getBroadcast(context, BootServices.REQUEST_CODE, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pIntent = PendingIntent.getBroadcast(context, BootServices.REQUEST_CODE, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // Interval is 10 × 60 × 1000 = 600000 ms. It is inexact, so the system may shift
            // deliveries, and RTC_WAKEUP wakes the device for them.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis(),
                    10 * 60 * 1000, pIntent);
        }
    }
}
