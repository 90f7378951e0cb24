/*
 * Shows floating overlay cards during incoming calls, driven by the call-state callbacks that
 * PhoneReceiver dispatches. When the phone rings, the caller's number is looked up in the clients
 * table. On a match, a card shows the client's photo, name, group and nearest past and upcoming
 * reception. Answering replaces that card with an action menu, and ending an answered call from an
 * unknown number offers to add a new client. The static fields carry the matched client, its last
 * reception and the current overlay view from one callback to the next, and each callback calls
 * closeWindow before assigning a new overlayView.
 */
package ru.talderen.stylist.receiver;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.telecom.TelecomManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.Calendar;
import java.util.Date;

import ru.talderen.stylist.ClientForm;
import ru.talderen.stylist.DatabaseManager;
import ru.talderen.stylist.MainActivity;
import ru.talderen.stylist.OptionsBase;
import ru.talderen.stylist.R;
import ru.talderen.stylist.ReceptionForm;
import ru.talderen.stylist.ReceptionView;
import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.helpers.HelperPhotos;

public class CallReceiver extends PhoneReceiver {

    /**
     * Both IDs use 0 to mean none. They are static so that the client found while ringing is still
     * known when the answer and click callbacks run later.
     */
    private static long clientID = 0, lastReceptionID = 0;
    /**
     * Display name of the ended call's number from the contacts, or empty when the lookup finds
     * nothing or throws; the Add click listener reads it after the method has returned.
     */
    private static String contactName;

    /**
     * Set to "name surname" of the matched client while ringing and never cleared; the answer menu
     * that shows it only opens when clientID is above 0, which is set in the same block.
     */
    private static String clientCallName;

    /**
     * The overlay currently attached to the window manager, or null when none is shown.
     */
    private static View overlayView;

    /**
     * Shows the caller card when the callDetect option is on (default true) and the number matches
     * a non-deleted client. If the callDetectReception option is also on, the card adds the
     * client's latest reception at or before now and the earliest at or after now. The card can be
     * dragged vertically. Nothing is shown when the number is null or empty.
     */
    @Override
    protected void onIncomingCallReceived(final Context context, String number, Date start) {

        // Reset before any lookup, so a number that matches no client leaves clientID at 0 and the
        // answer menu stays hidden.
        clientID = 0;
        lastReceptionID = 0;

        if((OptionsBase.getBoolean("callDetect", true))) {

            if(number != null && !number.isEmpty()) {

                SQLiteDatabase db;

                db = DatabaseManager.getInstance().openDatabase();

                // Stored phones are compared with dashes and spaces removed, against three forms
                // of the incoming number. For "+79161234567" the patterns are %+79161234567%,
                // %89161234567% and %79161234567%, so a stored "8 916-123-45-67" becomes
                // "89161234567" and matches the second. Only the first matching row is used.
                Cursor cursorClient = db.rawQuery("SELECT c.*,g.name as group_name FROM clients c" +
                        " LEFT JOIN clients_groups g ON (c.id_group = g._id) WHERE c.del = 0 AND (REPLACE(REPLACE(c.phone,'-',''),' ','') LIKE ?" +
                        " OR REPLACE(REPLACE(c.phone,'-',''),' ','') LIKE ?" +
                        " OR REPLACE(REPLACE(c.phone,'-',''),' ','') LIKE ?)",
                        new String[]{"%" + number + "%", "%" + number.replace("+7", "8") + "%", "%" + number.replace("+", "") + "%"});

                if (cursorClient.moveToFirst()) {

                    // Kept in the static field so that onIncomingCallAnswered can build the menu
                    // for this client.
                    clientID = cursorClient.getLong(cursorClient.getColumnIndex("_id"));

                    LayoutInflater lInflater = LayoutInflater.from(context);

                    // An overlay still shown from the last call, such as the new-client prompt, is
                    // removed before overlayView is reassigned.
                    closeWindow(context);

                    // Inflated with no parent, because the view is attached straight to the window
                    // manager, not to a view hierarchy.
                    overlayView = lInflater.inflate(R.layout.call_detect, null);

                    ImageView imageClient = (ImageView)overlayView.findViewById(R.id.imageClient);

                    TextView tvName = (TextView)overlayView.findViewById(R.id.tvName);
                    TextView tvSurname = (TextView)overlayView.findViewById(R.id.tvSurname);
                    TextView tvDatePrev = (TextView)overlayView.findViewById(R.id.tvDatePrev);
                    TextView tvDateNext = (TextView)overlayView.findViewById(R.id.tvDateNext);
                    TextView tvServicesPrev = (TextView)overlayView.findViewById(R.id.tvServicesPrev);
                    TextView tvServicesNext = (TextView)overlayView.findViewById(R.id.tvServicesNext);
                    TextView tvGroupName = (TextView)overlayView.findViewById(R.id.tvGroupName);

                    LinearLayout lnLine = (LinearLayout)overlayView.findViewById(R.id.lnLine);
                    LinearLayout lnReception = (LinearLayout)overlayView.findViewById(R.id.lnReception);
                    LinearLayout lnShadow = (LinearLayout)overlayView.findViewById(R.id.lnShadow);
                    LinearLayout lnReceptionPrev = (LinearLayout)overlayView.findViewById(R.id.lnReceptionPrev);
                    LinearLayout lnReceptionNext = (LinearLayout)overlayView.findViewById(R.id.lnReceptionNext);

                    HelperPhotos helperPhotos = new HelperPhotos(context);

                    // The client's main photo, photo_clients/<photo id>.jpg under the app's private
                    // files directory.
                    helperPhotos.getClientPhoto(cursorClient.getLong(cursorClient.getColumnIndex("_id")), imageClient);

                    tvName.setText(cursorClient.getString(cursorClient.getColumnIndex("name")));
                    tvSurname.setText(cursorClient.getString(cursorClient.getColumnIndex("surname")));
                    tvGroupName.setText(cursorClient.getString(cursorClient.getColumnIndex("group_name")));

                    clientCallName = cursorClient.getString(cursorClient.getColumnIndex("name"))+" "+cursorClient.getString(cursorClient.getColumnIndex("surname"));

                    int foundReceptions = 0;

                    if(OptionsBase.getBoolean("callDetectReception", true)) {

                        // Latest reception whose start is not after the current local minute. The
                        // year-first format makes the string comparison follow time order, so a
                        // reception starting in the current minute satisfies both this query and
                        // the next one.
                        Cursor cursor = db.rawQuery("SELECT _id, strftime('%d.%m.%Y %H:%M', time_in) as date FROM calendar " +
                                "WHERE del = 0 AND id_client = " + cursorClient.getLong(cursorClient.getColumnIndex("_id")) +
                                " AND strftime('%Y-%m-%d %H:%M', datetime('now','localtime')) >= strftime('%Y-%m-%d %H:%M', time_in)" +
                                " ORDER BY strftime('%Y-%m-%d %H:%M', time_in) DESC LIMIT 1", null);

                        if (cursor.moveToFirst()) {

                            tvDatePrev.setText(cursor.getString(cursor.getColumnIndex("date")));

                            // The reception id is narrowed to int for Helper.getServices, which
                            // gets ", " as the separator for the services shown under the date.
                            tvServicesPrev.setText(Helper.getServices((int)cursor.getLong(cursor.getColumnIndex("_id")), ", ", true));

                            lnReceptionPrev.setVisibility(View.VISIBLE);

                            foundReceptions++;
                        }

                        cursor.close();

                        // Earliest reception whose start is not before the current local minute,
                        // sorted ascending with LIMIT 1.
                        cursor = db.rawQuery("SELECT _id, strftime('%d.%m.%Y %H:%M', time_in) as date FROM calendar " +
                                "WHERE del = 0 AND id_client = " + cursorClient.getLong(cursorClient.getColumnIndex("_id")) +
                                " AND strftime('%Y-%m-%d %H:%M', datetime('now','localtime')) <= strftime('%Y-%m-%d %H:%M', time_in)" +
                                " ORDER BY strftime('%Y-%m-%d %H:%M', time_in) ASC LIMIT 1", null);

                        if (cursor.moveToFirst()) {

                            tvDateNext.setText(cursor.getString(cursor.getColumnIndex("date")));
                            tvServicesNext.setText(Helper.getServices((int)cursor.getLong(cursor.getColumnIndex("_id")), ", ", true));

                            lnReceptionNext.setVisibility(View.VISIBLE);

                            foundReceptions++;
                        }

                        cursor.close();

                        // foundReceptions counts the blocks found, from 0 to 2. The section shows
                        // when at least one is found; the separator line shows only when both are
                        // present.
                        if (foundReceptions > 0) {
                            lnReception.setVisibility(View.VISIBLE);
                            lnShadow.setVisibility(View.VISIBLE);
                        }

                        if(foundReceptions == 2) {

                            lnLine.setVisibility(View.VISIBLE);

                        }
                    }

                    WindowManager windowManager = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);

                    // A fresh params object per card, so a drag that changes y here does not move
                    // any other card.
                    WindowManager.LayoutParams myParams = getParams();

                    // The last dragged position is reused; before the first drag the card sits 100
                    // pixels below the top edge.
                    myParams.y = OptionsBase.getInt("callDetectPositionY", 100);

                    windowManager.addView(overlayView, myParams);

                    try {

                        // The touch listener lets the user slide the card up and down. The new y
                        // is persisted on release, so the next card opens where this one was left.
                        overlayView.setOnTouchListener(new View.OnTouchListener() {
                            private int initialY;
                            private float initialTouchY;

                            @Override
                            public boolean onTouch(final View view, MotionEvent event) {

                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        // The window's y and the finger's raw screen y are
                                        // recorded at touch-down, so moves are measured from this
                                        // point.
                                        initialY = myParams.y;
                                        initialTouchY = event.getRawY();
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        OptionsBase.putInt("callDetectPositionY",myParams.y);
                                        break;
                                    case MotionEvent.ACTION_MOVE:

                                        // The window moves by the finger's offset. With initialY
                                        // 100, a touch-down at rawY 500 and a move to 560, y
                                        // becomes 160.
                                        myParams.y = initialY + (int) (event.getRawY() - initialTouchY);

                                        try {

                                            windowManager.updateViewLayout(view, myParams);

                                        } catch (IllegalArgumentException e) {

                                            // updateViewLayout throws IllegalArgumentException
                                            // when the view is not attached to the window manager;
                                            // the view is then added again at the new position.
                                            windowManager.addView(overlayView, myParams);

                                        } catch (Exception e) {

                                            e.printStackTrace();
                                        }
                                        break;
                                }

                                // Returning false leaves the event to the view's own touch
                                // handling after the listener has run.
                                return false;
                            }
                        });

                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
                // The client cursor is closed whether or not a client matched, and closeDatabase
                // pairs with the openDatabase call above.
                cursorClient.close();

                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Replaces the ring card with an action menu for the client found while ringing. The menu
     * opens only when a client matched, and only if callDetectShowMenu is on. When that option was
     * never saved, callDetect decides, defaulting to true. The menu offers to add a reception,
     * open the last one, open the app, end the call or just close the menu.
     */
    @Override
    protected void onIncomingCallAnswered(final Context context, String number, Date start) {

        Log.d(TAG, "Ответ");

        // The ring card must be removed first. overlayView is reassigned below, and the old view
        // would otherwise stay attached with nothing referring to it.
        closeWindow(context);

        // Example: with neither option saved, both defaults resolve to true and the menu shows;
        // once the user ticks "don't show" and closes, callDetectShowMenu is stored as false and
        // the callDetect fallback no longer applies.
        if((clientID > 0) && (OptionsBase.getBoolean("callDetectShowMenu", OptionsBase.getBoolean("callDetect", true)))) {

            // Unlike the ringing queries, this takes the latest reception by start time with no
            // bound on now, so it can be a future one.
            Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery("SELECT _id FROM calendar " +
                    "WHERE del = 0 AND id_client = " + clientID +
                    " ORDER BY strftime('%Y-%m-%d %H:%M', time_in) DESC LIMIT 1", null);

            if(cursor.moveToFirst()) {

                lastReceptionID = cursor.getLong(cursor.getColumnIndex("_id"));

            }

            cursor.close();

            DatabaseManager.getInstance().closeDatabase();

            LayoutInflater lInflater = LayoutInflater.from(context);

            // The same layout as the ring card is reused; its info and reception sections are
            // hidden further down, leaving only the menu.
            overlayView = lInflater.inflate(R.layout.call_detect, null);

            LinearLayout lnCallMenu = (LinearLayout) overlayView.findViewById(R.id.lnCallMenu);
            LinearLayout lnReception = (LinearLayout) overlayView.findViewById(R.id.lnReception);
            LinearLayout lnShadow = (LinearLayout) overlayView.findViewById(R.id.lnShadow);
            LinearLayout lnInfo = (LinearLayout) overlayView.findViewById(R.id.lnInfo);
            LinearLayout lnAddReception = (LinearLayout) lnCallMenu.findViewById(R.id.lnAddReception);
            LinearLayout lnOpenLastReception = (LinearLayout) lnCallMenu.findViewById(R.id.lnOpenLastReception);
            LinearLayout lnOpenApp = (LinearLayout) lnCallMenu.findViewById(R.id.lnOpenApp);
            LinearLayout lnStopCall = (LinearLayout) lnCallMenu.findViewById(R.id.lnStopCall);

            LinearLayout lnCloseWindow = (LinearLayout) lnCallMenu.findViewById(R.id.lnCloseWindow);

            final CheckBox cbNoShow = (CheckBox) lnCallMenu.findViewById(R.id.cbNoShow);

            TextView tvPhone = (TextView) lnCallMenu.findViewById(R.id.tvPhone);
            TextView tvClientName = (TextView) lnCallMenu.findViewById(R.id.tvClientName);

            String simplePhoneNumber = "";

            // With an empty region, only numbers written with a leading + can be parsed; those are
            // shown in international format, and anything else throws NumberParseException and is
            // shown as received.
            try {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                PhoneNumber phoneNumberProto = null;

                phoneNumberProto = phoneUtil.parse(number, "");
                simplePhoneNumber = phoneUtil.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            } catch (NumberParseException e) {
                simplePhoneNumber = number;
                e.printStackTrace();
            }

            tvPhone.setText(simplePhoneNumber);

            tvClientName.setText(clientCallName);

            // Without any reception for this client, the "open last reception" entry is removed.
            if(lastReceptionID == 0) lnOpenLastReception.setVisibility(View.GONE);

            // Opens the reception form in add mode, prefilled with the current year, month, day
            // and hour. The month gets +1 because Calendar months count from 0, so March is 2 and
            // is sent as 3.
            lnAddReception.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(context, ReceptionForm.class);
                    intent.putExtra("action", "add");
                    // передаем параметры
                    intent.putExtra("y", Calendar.getInstance().get(Calendar.YEAR));
                    intent.putExtra("m", Calendar.getInstance().get(Calendar.MONTH) + 1);
                    intent.putExtra("d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                    intent.putExtra("h", Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                    // clientID is the static field read at click time, which is still this call's
                    // client unless another call has rung since.
                    intent.putExtra("idClient", clientID);

                    // A new task is needed because the activity is started from a receiver
                    // context, not from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);

                    closeWindow(context);
                }
            });

            lnOpenLastReception.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The guard repeats the visibility rule, so a click can never open a reception
                    // with id 0.
                    if(lastReceptionID > 0) {

                        Intent intent;
                        intent = new Intent(context, ReceptionView.class);
                        intent.putExtra("id_rec", (int)lastReceptionID);

                        // флаг нужен, так как мы вызыываем активити из не активити
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);

                    }

                    closeWindow(context);
                }
            });

            lnOpenApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    intent = new Intent(context, MainActivity.class);

                    // флаг нужен, так как мы вызыываем активити из не активити
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);

                    closeWindow(context);
                }
            });

            lnStopCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Ends the ongoing call by the method that matches the Android version, then
                    // removes the menu.
                    disconnectCall(context);

                    closeWindow(context);

                }
            });

            lnCloseWindow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A ticked box stores callDetectShowMenu as false, which turns the menu off
                    // for later calls, as traced above.
                    if(cbNoShow.isChecked()) OptionsBase.putBoolean("callDetectShowMenu", false);

                    closeWindow(context);
                }
            });

            // Only the menu section stays visible; the caller details shown while ringing are
            // hidden.
            lnInfo.setVisibility(View.GONE);
            lnReception.setVisibility(View.GONE);
            lnShadow.setVisibility(View.GONE);

            lnCallMenu.setVisibility(View.VISIBLE);

            WindowManager windowManager = (WindowManager)context.getSystemService(context.WINDOW_SERVICE);

            // No saved y is applied and no drag listener is attached, so the menu always opens at
            // the top edge.
            WindowManager.LayoutParams params = getParams();

            windowManager.addView(overlayView, params);
        }
    }

    /**
     * Runs when an answered incoming call ends. It offers to create a client when the
     * callDetectNewClient option is on (default true) and no non-deleted client has this number.
     * By default the offer is only made for numbers missing from the contacts; the
     * callDetectNewClientInContact option (default false) extends it to contacts.
     */
    @Override
    protected void onIncomingCallEnded(final Context context, String number, Date start, Date end) {

        Log.d(TAG, "Сброс после ответа");

        // Removes the answer menu if it is still open before any new prompt is attached.
        closeWindow(context);

        if((OptionsBase.getBoolean("callDetectNewClient", true))) {

            if(number != null && !number.isEmpty()) {

                // Cleared first, so a name left from an earlier call is never reused when the
                // lookup below throws.
                contactName = "";

                try {

                    // If the contact lookup throws, contactName stays empty and the number is
                    // treated as not being in contacts.
                    contactName = Helper.getContactDisplayNameByNumber(context, number);

                } catch (Exception e) {

                    e.printStackTrace();
                }

                // This reduces to: the number is not in the contacts, or the in-contact option is
                // on.
                if(contactName.equals("") || (!contactName.equals("") && OptionsBase.getBoolean("callDetectNewClientInContact", false))) {

                    Log.d(TAG, "Сброс после ответа 1");

                    SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

                    // Same three-pattern phone match as on ringing, without the group join, used
                    // only to test whether any client exists.
                    Cursor cursorIsClient = db.rawQuery("SELECT * FROM clients WHERE del = 0 AND (REPLACE(REPLACE(phone,'-',''),' ','') LIKE ?" +
                            " OR REPLACE(REPLACE(phone,'-',''),' ','') LIKE ?" +
                            " OR REPLACE(REPLACE(phone,'-',''),' ','') LIKE ?)",
                            new String[]{"%" + number + "%", "%" + number.replace("+7", "8") + "%", "%" + number.replace("+", "") + "%"});


                    // The prompt appears only when no client matched; a known client gets nothing
                    // here.
                    if (!cursorIsClient.moveToFirst()) {

                        Log.d(TAG, "Сброс после ответа 2");

                        LayoutInflater lInflater = LayoutInflater.from(context);

                        overlayView = lInflater.inflate(R.layout.call_new_client, null);

                        TextView tvAdd = (TextView) overlayView.findViewById(R.id.tvNewClientOk);
                        TextView tvCancel = (TextView) overlayView.findViewById(R.id.tvNewClientCancel);

                        final CheckBox cbNoShow = (CheckBox) overlayView.findViewById(R.id.cbNoShow);


                        TextView tvPhone = (TextView) overlayView.findViewById(R.id.tvPhone);
                        TextView tvClientName = (TextView) overlayView.findViewById(R.id.tvClientName);

                        // The number is shown as received, without the formatting used in the
                        // answer menu.
                        tvPhone.setText(number);

                        if (!contactName.equals("")) {
                            tvClientName.setText(contactName);
                            tvClientName.setVisibility(View.VISIBLE);
                        } else
                            tvClientName.setVisibility(View.GONE);


                        tvCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Ticking the box and cancelling turns the new-client prompt off
                                // for later calls; Add below does the same.
                                if (cbNoShow.isChecked())
                                    OptionsBase.putBoolean("callDetectNewClient", false);

                                closeWindow(context);
                            }
                        });

                        tvAdd.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (cbNoShow.isChecked())
                                    OptionsBase.putBoolean("callDetectNewClient", false);

                                Intent intent = new Intent(context, ClientForm.class);
                                intent.putExtra("action", "add");
                                // Group 0 is passed to the client form as the group.
                                intent.putExtra("id_group_clients", 0);

                                if (!contactName.equals("")) {

                                    // The contact name is split on single spaces: "Anna Ivanova"
                                    // gives name Anna and surname Ivanova, a single word fills
                                    // only the name, and any third word is dropped.
                                    String[] contactNameArr = contactName.split(" ");

                                    if (contactNameArr.length > 0) intent.putExtra("name", contactNameArr[0]);
                                    if (contactNameArr.length > 1) intent.putExtra("surname", contactNameArr[1]);

                                }

                                intent.putExtra("phone", number);

                                // флаг нужен, так как мы вызыываем активити из не активити
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // The form is started from the application context with a new
                                // task, as the prompt lives outside any activity.
                                context.getApplicationContext().startActivity(intent);

                                closeWindow(context);
                            }
                        });

                        WindowManager windowManager = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);

                        WindowManager.LayoutParams myParams = getParams();

                        // The prompt shares the saved vertical position with the caller card, so
                        // dragging either moves both from then on.
                        myParams.y = OptionsBase.getInt("callDetectPositionY", 100);

                        windowManager.addView(overlayView, myParams);

                        try {

                            // Same drag handling as on the caller card. If the view is no longer
                            // attached, it is added again, and a failure of that add is only
                            // printed.
                            overlayView.setOnTouchListener(new View.OnTouchListener() {
                                private int initialY;
                                private float initialTouchY;

                                @Override
                                public boolean onTouch(final View view, MotionEvent event) {

                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                            initialY = myParams.y;
                                            initialTouchY = event.getRawY();
                                            break;
                                        case MotionEvent.ACTION_UP:
                                            OptionsBase.putInt("callDetectPositionY", myParams.y);
                                            break;
                                        case MotionEvent.ACTION_MOVE:

                                            myParams.y = initialY + (int) (event.getRawY() - initialTouchY);

                                            try {

                                                windowManager.updateViewLayout(view, myParams);

                                            } catch (IllegalArgumentException e) {

                                                try {
                                                    windowManager.addView(overlayView, myParams);
                                                } catch (Exception ea) {
                                                    e.printStackTrace();
                                                }

                                            }
                                            break;
                                    }

                                    return false;
                                }
                            });

                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                    }
                    // The cursor is closed and the database released whether or not a prompt was
                    // shown.
                    cursorIsClient.close();

                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        }
    }

    /**
     * Outgoing calls only produce a log entry and show no overlay.
     */
    @Override
    protected void onOutgoingCallStarted(Context context, String number, Date start) {

        Log.d(TAG, "TEST3");

    }

    @Override
    protected void onOutgoingCallEnded(final Context context, String number, Date start, Date end) {

        Log.d(TAG, "TEST4");

    }

    /**
     * A call that rang and was not answered only removes the caller card; no new-client prompt
     * follows a missed call.
     */
    @Override
    protected void onMissedCall(final Context context, String number, Date start) {

        Log.d(TAG, "Сброс без ответа");

        closeWindow(context);


    }

    /**
     * On Android 9 and later the call is ended through TelecomManager. Earlier versions reach the
     * telephony service's endCall through reflection. Any failure along that path is only logged,
     * and the call then stays connected.
     */
    private void disconnectCall(Context context) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            TelecomManager telecomManager = (TelecomManager) context.getSystemService(context.TELECOM_SERVICE);

            if (telecomManager != null) telecomManager.endCall();

        } else {

            try {

                String serviceManagerName = "android.os.ServiceManager";
                String serviceManagerNativeName = "android.os.ServiceManagerNative";
                String telephonyName = "com.android.internal.telephony.ITelephony";
                Class<?> telephonyClass;
                Class<?> telephonyStubClass;
                Class<?> serviceManagerClass;
                Class<?> serviceManagerNativeClass;
                java.lang.reflect.Method telephonyEndCall;
                Object telephonyObject;
                Object serviceManagerObject;
                // The first nested class of the telephony interface is taken as its Stub, whose
                // asInterface turns the "phone" service binder into an object with endCall.
                telephonyClass = Class.forName(telephonyName);
                telephonyStubClass = telephonyClass.getClasses()[0];
                serviceManagerClass = Class.forName(serviceManagerName);
                serviceManagerNativeClass = Class.forName(serviceManagerNativeName);
                java.lang.reflect.Method getService =
                        serviceManagerClass.getMethod("getService", String.class);
                java.lang.reflect.Method serviceManagerAsInterface = serviceManagerNativeClass.getMethod("asInterface", IBinder.class);
                // получаем сервис "phone" через ServiceManagerNative, затем вызываем endCall у ITelephony
                Binder binder = new Binder();
                binder.attachInterface(null, "fake");
                serviceManagerObject = serviceManagerAsInterface.invoke(null, binder);
                IBinder phoneBinder = (IBinder) getService.invoke(serviceManagerObject, "phone");
                java.lang.reflect.Method telephonyAsInterface = telephonyStubClass.getMethod("asInterface", IBinder.class);
                telephonyObject = telephonyAsInterface.invoke(null, phoneBinder);
                telephonyEndCall = telephonyClass.getMethod("endCall");
                telephonyEndCall.invoke(telephonyObject);

            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
        }
    }

    /**
     * Repeated calls are harmless: after removal overlayView is null, so later calls do nothing.
     */
    private void closeWindow(final Context context) {

        if(overlayView != null) {

            WindowManager windowManager = (WindowManager)context.getSystemService(context.WINDOW_SERVICE);

            // removeView detaches the overlay from the screen; clearing the field right after
            // keeps later calls from removing it twice.
            windowManager.removeView(overlayView);

            overlayView = null;

        }
    }

    /**
     * Builds a full-width, content-high window placed above other apps. It uses
     * TYPE_APPLICATION_OVERLAY from Android 8.0 on and TYPE_SYSTEM_ERROR before. The window is not
     * focusable, so keys and input still reach the call screen behind it. It can also show over
     * the lock screen and turn the screen on.
     */
    private WindowManager.LayoutParams getParams() {

        WindowManager.LayoutParams params;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Параметры окна
            params = new WindowManager.LayoutParams(
                    // Занимаемая ширина
                    WindowManager.LayoutParams.MATCH_PARENT,
                    // Занимаемая высота
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSLUCENT);


        } else {
            params = new WindowManager.LayoutParams(
                    // Занимаемая ширина
                    WindowManager.LayoutParams.MATCH_PARENT,
                    // Занимаемая высота
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSLUCENT);
        }

        // менять позицию View по экрану
        params.gravity= Gravity.START | Gravity.TOP;
        // положение по оси Х
        params.x= 0;

        return params;

    }

}
