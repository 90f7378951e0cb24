/*
 * Broadcast receiver that, whenever it gets a broadcast, builds and starts a Notification and a
 * Synchronization bound to the incoming context.
 */
package ru.talderen.stylist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.talderen.stylist.services.Notification;
import ru.talderen.stylist.services.Synchronization;

public class BootServices extends BroadcastReceiver {

    /**
     * Request code for the PendingIntent that BootStart creates, so repeated scheduling always
     * targets the same pending intent.
     */
    public static final int REQUEST_CODE = 777;

    @Override
    public void onReceive(Context context, Intent intent) {
        new Notification(context).start();
        new Synchronization(context).start();
    }
}
