/*
 * Builds and runs a confirmation, choice or date-time dialog from its argument Bundle, then sends
 * the user's answer to the screen that opened it. onCreateDialog reads "title", "message", the
 * button labels and flags, "class" and "isDateTime" to assemble an AlertDialog, and may load a
 * reception row to preset the pickers and duration buttons. onStart then takes over the positive
 * button, and its switch on "class" calls a method on the fragment in R.id.content_frame or on the
 * host activity. The negative and neutral buttons go through onClick. The pickers, step, timer,
 * hour_to and min_to are set while the dialog is built and read back on the positive click.
 */
package ru.talderen.stylist.helpers;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import ru.talderen.stylist.BalanceFragment;
import ru.talderen.stylist.ClientForm;
import ru.talderen.stylist.ClientView;
import ru.talderen.stylist.ClientsFragment;
import ru.talderen.stylist.ClientsGroupsFragment;
import ru.talderen.stylist.DatabaseManager;
import ru.talderen.stylist.DonateFragment;
import ru.talderen.stylist.History;
import ru.talderen.stylist.MainActivity;
import ru.talderen.stylist.MainStatistic;
import ru.talderen.stylist.OptionsBase;
import ru.talderen.stylist.PaintGroupsFragment;
import ru.talderen.stylist.PaintsFragment;
import ru.talderen.stylist.PermissionsFragment;
import ru.talderen.stylist.R;
import ru.talderen.stylist.ReceptionForm;
import ru.talderen.stylist.ReceptionFragment;
import ru.talderen.stylist.ReceptionView;
import ru.talderen.stylist.ServicesFragment;
import ru.talderen.stylist.UserFragment;
import ru.talderen.stylist.WaitingListFragment;

/**
 * Serves as the builder's listener for every button and list item, but onStart replaces the
 * positive button's click handling, so onClick only acts on the negative and neutral buttons.
 */
public class HelperDialog extends DialogFragment implements DialogInterface.OnClickListener{

    /**
     * Used here only to generate view ids for the duration radio buttons.
     */
    Helper helper;
    /**
     * Values for the "class" argument; the switches in onStart and onClick key on them to choose
     * an action.
     */
    public final static int DELETE_CLIENT = 1;
    public final static int DELETE_RECEPTION = 2;
    public final static int EXIT_MAIN = 3;
    public final static int DELETE_RECEPTION_HISTORY = 4;
    public final static int SYNC_SELECT_PERIOD = 5;
    public final static int SYNC_ON = 6;
    public final static int SYNC_RESTORE_LOCAL = 7;
    public final static int ___SYNC_CLIENT_CONFIRM = 8;
    public final static int DELETE_PAINT_GROUP = 9;
    public final static int DELETE_PAINT_USER = 10;
    public final static int DELETE_SERVICE = 11;
    public final static int CLOSE_MSG_SERVICE = 12;
    public final static int TRANSFER_RECEPTION = 13;
    public final static int DATE_REPLACE = 14;
    public final static int DELETE_CLIENTS_GROUP = 15;
    public final static int CLOSE_MSG_CLIENTS_GROUP = 16;
    public final static int CLOSE_MSG_UPDATE_ALL_DEVICE = 17;
    public final static int DUPLICATE_PHONE = 18;
    public final static int DELETE_RECEPTION_VIEW = 20;
    public final static int DATE_COST = 21;
    public final static int DELETE_COST = 22;
    public final static int NEW_VERSION = 23;
    public final static int DELETE_CLIENT_MAIN = 24;
    public static final int CLEAR_ALL_ALERTS = 25;
    public static final int DELETE_PHOTO_CLIENT = 26;
    public static final int DELETE_PHOTO_RECEPTION = 27;
    public static final int PERMISSION_FAIL = 28;
    public static final int REMOVE_WAIT_LIST = 29;
    public static final int PROFILE_EXIT = 30;
    public static final int DONATE_MAIN = 31;
    public static final int POLICY_MAIN = 32;
    public static final int DELETE_CLIENT_VIEW = 33;
    public static final int NOT_NOTIFIED_CLIENT_MAIN = 35;
    public static final int SYNC_PROBLEM = 36;

    /**
     * Kept from onCreateDialog so the click handlers can read "class" and "id" later.
     */
    Bundle args;
    /**
     * Reset to true on each positive click; only an overlapping transfer sets it to false, which
     * leaves the dialog open so the user can pick another time.
     */
    Boolean wantToCloseDialog = true;
    /**
     * These views exist only when "isDateTime" is 1, and the TRANSFER_RECEPTION, DATE_REPLACE and
     * DATE_COST branches read them, so those classes need that flag.
     */
    TextView tvTimer;
    RadioGroup rgTimer;
    DatePicker datePicker;
    NumberPicker  numberHours, numberMinuts;
    /**
     * Duration in slots of the reception with the given id, read when the date-time view is
     * built; zero without one.
     */
    int timer = 0;
    /**
     * Duration picked from rgTimer, in hours and minutes, which a transfer adds to the start time;
     * it stays 0:00 when no duration button is chosen or preselected, so time_out then equals the
     * start.
     */
    int hour_to = 0;
    int min_to = 0;
    /**
     * Minute slot length from the "timeStep" option; the minute picker holds slot indexes and
     * minutes are index * step, so step 30 gives indexes 0 and 1 for :00 and :30.
     */
    int step = 30;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The fragment must be created with arguments, since every setting below is read from this
        // Bundle.
        args = getArguments();

        // The positive button defaults to the "yes" string when no "positive" label is passed.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity())
                    .setTitle(args.getString("title"))
                    .setPositiveButton(args.getString("positive", getResources().getString(R.string.yes)), this)
                ;

        // With "isCancelable" false, back and outside taps do not close the dialog, so a button
        // must end it.
        setCancelable(args.getBoolean("isCancelable", true));
        Log.d("MAS", "" + args.getBoolean("isCancelable", true));

        helper = new Helper(getActivity());

        // Tapping a list item calls onClick with the item's index (0 or more), which matches no
        // button constant, so it only moves the checked position that the positive click reads.
        if (args.getInt("class") == SYNC_SELECT_PERIOD)
            builder.setSingleChoiceItems(args.getStringArray("text"), args.getInt("data", 0), this);
        else if (args.getString("message") != null)
            builder.setMessage(Html.fromHtml(args.getString("message")));

        // The negative button shows unless "isNegative" is set to something other than 1; the
        // neutral button shows only when "isNeutral" is 1.
        if (args.getInt("isNegative", 1) == 1)
            builder.setNegativeButton(args.getString("negative", getResources().getString(R.string.no)), this);

        if (args.getInt("isNeutral", 0) == 1)
            builder.setNeutralButton(args.getString("neutral", getResources().getString(R.string.cancel)), this);

        // Adds a two-tab view (date, time) with hour and minute pickers and, for a stored
        // reception, a row of duration buttons.
        if (args.getInt("isDateTime", 0) == 1) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            LinearLayout tabs = (LinearLayout) inflater.inflate(R.layout.datetime_dialog, null);

            TabHost tabHost = tabs.findViewById(android.R.id.tabhost);
            tabHost.setup(); // обязательно иначе вкладки не появятся
            TabHost.TabSpec spec = tabHost.newTabSpec("tag1"); // идентификатор таба
            spec.setIndicator(getResources().getString(R.string.date)); // заголовок таба
            spec.setContent(R.id.tab1); // идентефикатор view которое должно показываться
            tabHost.addTab(spec); // добавляем таб
            spec = tabHost.newTabSpec("tag2");
            spec.setIndicator(getResources().getString(R.string.time));
            spec.setContent(R.id.tab2);
            tabHost.addTab(spec);
            tabHost.setCurrentTabByTag("tag1"); // устанавливаем текущим по идентификатору таб

            datePicker = tabs.findViewById(R.id.datePicker);
            numberHours = tabs.findViewById(R.id.numberHours);
            numberMinuts = tabs.findViewById(R.id.numberMinuts);

            // Builds one label per slot: step 15 gives i = 0..3 and the labels "00", "15", "30",
            // "45", with 3 as the highest picker index.
            step = OptionsBase.getInt("timeStep", 30);
            String[] minuts = new String[60/step];
            for(int i = 0; i < 60/step; i++){
                minuts[i] = (i*step == 0) ? "00" : i*step + "";
            }
            numberHours.setMinValue(0);
            numberHours.setMaxValue(23);
            numberHours.setFormatter(new TwoDigitFormatter());

            numberMinuts.setMinValue(0);
            numberMinuts.setMaxValue(60/step-1);
            // Because displayed values are set, the minute picker shows these labels instead of
            // the formatter's output.
            numberMinuts.setDisplayedValues(minuts);
            numberMinuts.setFormatter(new TwoDigitFormatter());

            rgTimer = tabs.findViewById(R.id.rgTimer);
            tvTimer = tabs.findViewById(R.id.tvTimer);

            int dialogClass = args.getInt("class");
            // These two classes need only a point in time, so the duration buttons and their label
            // are hidden.
            if (dialogClass == DATE_REPLACE || dialogClass == DATE_COST) {
                rgTimer.setVisibility(View.GONE);
                tvTimer.setVisibility(View.GONE);
            }
            // The field timer takes the stored reception's slot count below, which a transfer
            // writes back.
            timer = 0;
            String currentDateTime = "";

            // A nonzero "id" makes the stored reception's time_in override any "currentDateTime"
            // passed in.
            int rid = args.getInt("id", 0);
            Calendar cal = Calendar.getInstance();
            currentDateTime = args.getString("currentDateTime", "");

            if (rid != 0){

                // Получаем номера таймера - начало и конец
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                // time_reception is the reception length in minutes, from the difference of Unix
                // seconds divided by 60; 10:00 to 11:30 gives 5400 / 60 = 90, and with step 30
                // timer becomes 3.
                Cursor c = db.rawQuery(
                        "SELECT *, (strftime('%s',time_out) - strftime('%s',time_in))/60 as time_reception FROM calendar WHERE del=0 AND _id = "  + rid, null);
                // The id must name a row with del=0, since the reads below assume the cursor holds
                // a row.
                c.moveToFirst();
                currentDateTime = c.getString(c.getColumnIndex("time_in"));
                timer = c.getInt(c.getColumnIndex("time_reception")) / step;
                c.close();
                DatabaseManager.getInstance().closeDatabase();

                // Formats the stored length as "h:mm" in the same style as the button labels so
                // they can be compared as strings: timer 3 with step 30 gives 3/2 = 1 and 3%2 = 1,
                // so "1:30".
                String end_hour = timer/(60/step) + ":" + (timer%(60/step) == 0 ? "00" : timer%(60/step) * step);

                rgTimer.removeAllViews();
                // One button per slot up to four hours: step 30 gives 8 buttons, "0:30" through
                // "4:00".
                for(int i = 1; i <= 240/step; i++){

                    RadioButton tv = new RadioButton(getActivity());
                    String hm = i/(60/step) + ":" + (i % (60/step) == 0 ? "00" : i % (60/step) * step);
                    tv.setText(hm);
                    // Each button needs a distinct id for rgTimer.check to select it.
                    tv.setId(helper.generateViewId());

                    // A tap parses the label back into the duration: "1:30" sets hour_to 1 and
                    // min_to 30.
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String[] hm = ((RadioButton) v).getText().toString().split(":");
                            hour_to = Integer.parseInt(hm[0]);
                            min_to = Integer.parseInt(hm[1]);
                        }
                    });

                    rgTimer.addView(tv);
                    if (end_hour.equals(""))
                        end_hour = "1:00";

                    // Preselects the button for the stored length and seeds hour_to and min_to
                    // from it, so confirming without a tap keeps the old duration; a length over
                    // four hours matches no button and the duration stays 0:00.
                    if (hm.equals(end_hour)){
                        String[] hourMinute = tv.getText().toString().split(":");
                        hour_to = Integer.parseInt(hourMinute[0]);
                        min_to = Integer.parseInt(hourMinute[1]);
                        rgTimer.check(tv.getId());
                    }

                }

            }

            // Parses the start in the default time zone; the single H also accepts two-digit hours
            // such as "14".
            if (!currentDateTime.equals("")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd H:mm:ss");

                Date date = null;
                try {
                    date = sdf.parse(currentDateTime);
                } catch (ParseException e) {
                    Log.d("MAS", e.getMessage());
                }
                cal.setTime(date);
            }

            // Splits the start into picker values; the minute picker gets the slot index
            // minute/step, so 10:45 with step 30 shows slot 1, that is 10:30.
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);

            datePicker.updateDate(year, month, day);
            numberHours.setValue(hour);
            numberMinuts.setValue(minute/step);

            builder.setView(tabs);
        }
        return builder.create();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Setting a View click listener on the shown button skips AlertDialog's automatic dismiss,
        // so the dialog closes only through the dismiss call at the end of this handler.
        final AlertDialog d = (AlertDialog)getDialog();
        // Makes HTML links in the message respond to taps.
        TextView message = (TextView) d.findViewById(android.R.id.message);
        if (message != null)
            message.setMovementMethod(LinkMovementMethod.getInstance());

        Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                wantToCloseDialog = true;

                // getInt yields 0 when "id" is absent, as in classes that act on no record.
                int args_id = args.getInt("id");
                // Most branches cast the fragment in R.id.content_frame or the host activity to a
                // fixed type, so each class must be shown over the screen it expects, or the cast
                // fails.
                switch (args.getInt("class")){
                    case DELETE_CLIENT:
                        ((ClientsFragment) getFragmentManager().findFragmentById(R.id.content_frame))
                                .deleteClient(args_id);
                        break;
                    case DELETE_RECEPTION:
                        ((ReceptionFragment) getFragmentManager().findFragmentById(R.id.content_frame))
                                .delete_reception(args_id);
                        break;
                    case EXIT_MAIN:
                        getActivity().finish();
                        break;
                    case DELETE_RECEPTION_HISTORY:
                        ((History) getActivity()).deleteReception(args_id);
                        break;
                    case SYNC_SELECT_PERIOD:
                        // Reads the position checked in the single-choice list, which starts at
                        // the "data" index.
                        ListView lv = d.getListView();
                        ((UserFragment) getFragmentManager().findFragmentById(R.id.content_frame))
                                .setSync_period(lv.getCheckedItemPosition());
                        break;
                    case SYNC_ON:
                        ((UserFragment) getFragmentManager().findFragmentById(R.id.content_frame))
                                .SyncOn(true);
                        break;
                    case DELETE_PAINT_GROUP:
                        ((PaintGroupsFragment) getFragmentManager().findFragmentById(R.id.content_frame))
                                .delete_group(args_id);
                        break;
                    case DELETE_PAINT_USER:
                        ((PaintsFragment) getFragmentManager().findFragmentById(R.id.content_frame))
                                .deletePaint(args_id);
                        break;
                    case DELETE_SERVICE:
                        ((ServicesFragment) getFragmentManager().findFragmentById(R.id.content_frame))
                                .deleteService(args_id);
                        break;
                    case CLOSE_MSG_SERVICE:
                        ((ServicesFragment) getFragmentManager().findFragmentById(R.id.content_frame))
                                .closeMsg(1);
                        break;
                    case TRANSFER_RECEPTION:
                    case DATE_REPLACE:
                        // The picked fields are set and formatted in GMT on both sides, so the
                        // string keeps the exact digits chosen: hour 14 with minute slot 1 and
                        // step 30 gives "yyyy-MM-dd 14:30:00" with no zone shift.
                        Calendar c = Calendar.getInstance();
                        c.setTimeZone(TimeZone.getTimeZone("GMT"));
                        int year = datePicker.getYear();
                        int month = datePicker.getMonth();
                        int day = datePicker.getDayOfMonth();
                        int hours = numberHours.getValue();
                        int minuts = numberMinuts.getValue();
                        c.set(year, month, day, hours ,minuts * step, 0);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                        // This Moscow-time formatter is used only to stamp date_update.
                        SimpleDateFormat sdfMSK = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        sdfMSK.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
                        String date = sdf.format(c.getTime());
                        if (args.getInt("class") == TRANSFER_RECEPTION) {

                            // The end time is the start plus the chosen duration: 14:30 plus 1:30
                            // gives 16:00.
                            Calendar c_to = Calendar.getInstance();
                            c_to.setTimeZone(TimeZone.getTimeZone("GMT"));
                            c_to.setTime(c.getTime());
                            c_to.add(Calendar.HOUR, hour_to);
                            c_to.add(Calendar.MINUTE, min_to);
                            String time_out = sdf.format(c_to.getTime());

                            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                            // Looks for other non-deleted receptions that overlap the new slot, to
                            // the minute: one that spans the new start, one that spans the new
                            // end, or one lying inside it. For 14:30–16:00, rows at 14:00–15:00,
                            // 15:30–17:00 and 15:00–15:30 each match, while 16:00–17:00 does not,
                            // so back-to-back bookings pass.
                            Cursor cursor = db.rawQuery(
                                    "SELECT * FROM calendar WHERE del=0 AND _id != " + args_id +
                                            " AND (" +
                                            "(strftime('%Y-%m-%d %H:%M', time_in) <= strftime('%Y-%m-%d %H:%M', '" + date + "') AND strftime('%Y-%m-%d %H:%M', time_out) > strftime('%Y-%m-%d %H:%M', '" + date + "'))" +
                                            "OR " +
                                            "(strftime('%Y-%m-%d %H:%M', time_out) >= strftime('%Y-%m-%d %H:%M', '" + time_out + "') AND strftime('%Y-%m-%d %H:%M', time_in) < strftime('%Y-%m-%d %H:%M', '" + time_out + "'))" +
                                            "OR " +
                                            "(strftime('%Y-%m-%d %H:%M', time_in) > strftime('%Y-%m-%d %H:%M', '" + date + "') AND strftime('%Y-%m-%d %H:%M', time_out) < strftime('%Y-%m-%d %H:%M', '" + time_out + "'))" +
                                            ")", null);
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    // Any match rejects the transfer and keeps the dialog open.
                                    Toast.makeText(getActivity(), R.string.reception_intersection, Toast.LENGTH_LONG).show();
                                    wantToCloseDialog = false;

                                } else {
                                    // Writes the new times with the slot count loaded when the
                                    // dialog was built, and sets notify and updated to 0.
                                    ContentValues row = new ContentValues();
                                    row.put("time_in", date);
                                    row.put("time_out", time_out);
                                    row.put("timer", timer);
                                    row.put("date_update", sdfMSK.format(new Date()));
                                    row.put("notify", 0);
                                    row.put("updated", 0);
                                    db.update("calendar", row, "_id = " + args_id, null);

                                    // The external event gets the picked wall-clock time in the
                                    // device's zone, as ReceptionForm writes it.
                                    Calendar local = Calendar.getInstance();
                                    local.set(year, month, day, hours, minuts * step, 0);
                                    long dtstart = local.getTimeInMillis();
                                    // The end keeps the same length as the stored range: 90
                                    // minutes adds 5,400,000 ms to dtstart.
                                    long dtend = dtstart + (c_to.getTimeInMillis() - c.getTimeInMillis());
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put(CalendarContract.Events.DTSTART, dtstart);
                                    contentValues.put(CalendarContract.Events.DTEND, dtend);


                                    // The external calendar event changes only when the
                                    // "setGoogleCalendar" option is on and calendar write
                                    // permission has been granted.
                                    if (OptionsBase.getBoolean("setGoogleCalendar",false) && (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)) {
                                        HelperOtherCalendar.updateEventByReceptionID(getActivity(), args_id, contentValues);
                                    }

                                    ((ReceptionFragment) getFragmentManager().findFragmentById(R.id.content_frame))
                                            .transferReception();
                                }
                                cursor.close();
                            }
                            // Closes the connection opened above on every path, whether the
                            // transfer was rejected or written.
                            DatabaseManager.getInstance().closeDatabase();


                        }else
                            ((ReceptionForm) getActivity()).setDate(date);
                        break;
                    case DELETE_CLIENTS_GROUP:
                        ((ClientsGroupsFragment) getFragmentManager().findFragmentById(R.id.content_frame))
                                .deleteGroup(args_id);
                        break;
                    case CLOSE_MSG_CLIENTS_GROUP:
                        ((ClientsGroupsFragment) getFragmentManager().findFragmentById(R.id.content_frame))
                                .closeMsg(1);
                        break;
                    case CLOSE_MSG_UPDATE_ALL_DEVICE:
                        OptionsBase.putBoolean("closed_message_update_all_device", true);
                        break;
                    case DELETE_RECEPTION_VIEW:
                        ((ReceptionView) getActivity()).deleteReception(args_id);
                        break;
                    case DATE_COST:
                        // The minutes are slot * step, as for DATE_REPLACE: slot 1 with step 15 is "15".
                        String hours_ = (numberHours.getValue() < 10) ? "0" + numberHours.getValue() : numberHours.getValue() + "";
                        String minuts_ = (numberMinuts.getValue() * step < 10) ? "0" + numberMinuts.getValue() * step : numberMinuts.getValue() * step + "";
                        // DatePicker months are zero-based, hence the +1, so month 0 becomes "01";
                        // date_ is year-month-day for storage and date_format is day.month.year
                        // for display.
                        String date_ = datePicker.getYear() +
                                "-" + ((datePicker.getMonth() + 1 < 10) ? "0" + (datePicker.getMonth() + 1) : (datePicker.getMonth() + 1)) +
                                "-" + ((datePicker.getDayOfMonth() < 10) ? "0" + datePicker.getDayOfMonth() : datePicker.getDayOfMonth());
                        String date_format = ((datePicker.getDayOfMonth() < 10) ? "0" + datePicker.getDayOfMonth() : datePicker.getDayOfMonth())+
                                "." + ((datePicker.getMonth() + 1 < 10) ? "0" + (datePicker.getMonth() + 1) : (datePicker.getMonth() + 1)) +
                                "." + datePicker.getYear();
                        String date_time_ = date_ + " " + hours_ + ":" + minuts_ + ":00";
                        String date_format_ = date_format + " " + hours_ + ":" + minuts_ + ":00";
                        ((BalanceFragment) getFragmentManager().findFragmentById(R.id.content_frame)).currentDateTime = date_time_;
                        ((BalanceFragment) getFragmentManager().findFragmentById(R.id.content_frame)).tvDate.setText(date_format_);
                        break;
                    case DELETE_COST:
                        ((BalanceFragment) getFragmentManager().findFragmentById(R.id.content_frame)).deleteCost(args_id);
                        break;
                    case NEW_VERSION:
                        new HelperRequest(getActivity()).goToMarket();
                        break;
                    case DELETE_CLIENT_MAIN:
                        ((MainStatistic) getFragmentManager().findFragmentById(R.id.content_frame))
                                .deleteReception(args_id);
                        break;
                    case CLEAR_ALL_ALERTS:
                        ((MainStatistic) getFragmentManager().findFragmentById(R.id.content_frame))
                                .clearAllAlerts();
                        break;
                    case DELETE_PHOTO_CLIENT:
                        ((ClientForm) getActivity()).deletePhoto(args_id);
                        break;
                    case DELETE_PHOTO_RECEPTION:
                        ((ReceptionForm) getActivity()).deletePhoto(args_id);
                        break;
                    case REMOVE_WAIT_LIST:
                        ((WaitingListFragment) getFragmentManager().findFragmentById(R.id.content_frame))
                                .removeWaitList(args_id);
                        break;
                    case PROFILE_EXIT:
                        ((UserFragment) getFragmentManager().findFragmentById(R.id.content_frame))
                                .profileExit();
                        break;
                    // The flag is set on both the positive and the negative answer, so either one
                    // records that the dialog was answered.
                    case DONATE_MAIN:
                        ((MainActivity) getActivity()).switchContent(new DonateFragment());
                        OptionsBase.putBoolean("donateIsShowDialog", true);
                        break;
                    case POLICY_MAIN:
                        OptionsBase.putBoolean("policyV2IsShowDialog", true);
                        break;
                    case DELETE_CLIENT_VIEW:
                        ((ClientView) getActivity()).deleteClient(args_id);
                        break;
                    case NOT_NOTIFIED_CLIENT_MAIN:
                        OptionsBase.putBoolean("notNotifiedClientIsShowDialog", true);
                        break;
                }
                if (wantToCloseDialog)
                    dismiss();
            }
        });
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // The positive case is empty because onStart's listener handles that button.
        int args_class = args.getInt("class");
        switch (which){

            case Dialog.BUTTON_POSITIVE:

                break;

            case Dialog.BUTTON_NEGATIVE:

                switch (args_class){
                    case SYNC_ON:
                        ((UserFragment) getFragmentManager().findFragmentById(R.id.content_frame))
                                .SyncOn(false);
                        break;
                    // The two message-closing classes pass 1 on the positive button, 2 on the
                    // negative and 0 on the neutral to closeMsg.
                    case CLOSE_MSG_SERVICE:
                        ((ServicesFragment) getFragmentManager().findFragmentById(R.id.content_frame))
                                .closeMsg(2);
                        break;
                    case CLOSE_MSG_CLIENTS_GROUP:
                        ((ClientsGroupsFragment) getFragmentManager().findFragmentById(R.id.content_frame))
                                .closeMsg(2);
                        break;
                    // On a permission failure only the negative button opens the permissions
                    // screen; the positive button just closes.
                    case PERMISSION_FAIL:
                        ((MainActivity) getActivity()).switchContent(new PermissionsFragment());
                        break;
                    case DONATE_MAIN:
                        OptionsBase.putBoolean("donateIsShowDialog", true);
                        break;
                }

                break;

            case Dialog.BUTTON_NEUTRAL:

                switch (args_class){
                    case CLOSE_MSG_SERVICE:
                        ((ServicesFragment) getFragmentManager().findFragmentById(R.id.content_frame))
                                .closeMsg(0);
                        break;
                    case CLOSE_MSG_CLIENTS_GROUP:
                        ((ClientsGroupsFragment) getFragmentManager().findFragmentById(R.id.content_frame))
                                .closeMsg(0);
                        break;
                }

                break;

        }
    }

    /**
     * Adds nothing to the base behaviour; dismiss and cancel need no extra cleanup here.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

    }

    /**
     * Pads single-digit values: 7 shows as "07" and 12 as "12". The hour picker shows this output;
     * the minute picker shows its own labels instead.
     */
    private class TwoDigitFormatter implements NumberPicker.Formatter {
        @Override
        public String format(int value) {
            return(value<10 ? "0" : "")+value;
        }
    }
}
