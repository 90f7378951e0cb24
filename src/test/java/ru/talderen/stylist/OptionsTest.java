/*
 * Checks the options screen, hosted in MainActivity's content frame, against the stored settings
 * and the screens that read them. open() picks a side-menu item and returns the fragment it shows.
 * The first test sets the work cycle, hours, step, day counts and share text, then saves with
 * Back. It then confirms OptionsBase and the day's reception list follow those values. The second
 * test answers the calendar permission requests through answer() and checks which phone calendars
 * are offered and saved. The last test reads the about screen.
 */
package ru.talderen.stylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.holders.HolderReception;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    /**
     * A fresh activity is started for every test in setUp.
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        StartTest.signIn(1);
        // Signing in first lets the start land on the main screen.
        main = (MainActivity) StartTest.start();
    }

    <T> T open(int item) {
        // The result is cast to whatever fragment type the caller assigns it to.
        return open(main, item);
    }

    /** Opens a slide menu item and returns the screen it puts in the content. */
    static <T> T open(MainActivity main, int item) {
        // The menu must be open so its item is found inside menu_frame.
        main.findViewById(R.id.imgMenu).performClick();
        // The options screen has a view of the same id as the slide menu's item.
        main.findViewById(R.id.menu_frame).findViewById(item).performClick();
        // The item's click commits a fragment transaction, and idling the looper lets it run
        // before the fragment is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (T) main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    static void click(View... views) {
        // Clicks run in the order given, and that order matters for plus and minus buttons with
        // limits.
        for (View v : views) v.performClick();
    }

    @Test
    public void settingsAreSavedAndReadBackByTheScreensThatUseThem() throws Exception {
        OptionsFragment f = open(R.id.lnMenuOptions);
        click(f.lnPodmenuCalendar);
        // Opening the calendar subsection hides the section list.
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE), Arrays.asList(f.lnCalendar.getVisibility(), f.lnMenuOptions.getVisibility()));
        // Work 3 days, rest 1 (it stays at its lowest), hours 10 to 21 in steps of 15 minutes.
        click(f.tvWorkPlus, f.tvFreeMinus, f.tvFreeMinus, f.tvHourMinPlus, f.tvHourMaxMinus, f.rTimeStep15);
        // Two minus clicks leave the rest day count at 1, showing 1 is its lowest value.
        assertEquals("1", f.tvFree.getText().toString());
        // One plus on absence days and notification days, and two on the centre days, give the
        // stored 50, 2 and 3.
        click(f.tvAbsenceDaysPlus, f.tvDaysNotificationPlus, f.tvDaysNotificationCenterPlus, f.tvDaysNotificationCenterPlus);
        // The share message shows the reminder text, the absence SMS its own one (left as it is).
        assertEquals(main.getString(R.string.content_default_sms), f.etShareMesasge.getText().toString());
        // %d and %t in the share text become the booking's date and time, as the final check
        // shows.
        f.etShareMesasge.setText("Жду вас %d в %t");
        // Back saves and returns to the list of sections.
        click(main.findViewById(R.id.imgBack));
        // Back returns from the subsection to the section list.
        assertEquals(View.VISIBLE, f.lnMenuOptions.getVisibility());

        // Work and rest days are stored as strings and the other values as ints. The absence SMS
        // keeps the default because it was not edited.
        assertEquals(Arrays.asList("3", "1", 10, 21, 15, 50, 2, 3, main.getString(R.string.content_default_absence_sms)), Arrays.asList(
                OptionsBase.getString("day_work", ""), OptionsBase.getString("day_house", ""),
                OptionsBase.getInt("hour_min", 0), OptionsBase.getInt("hour_max", 0), OptionsBase.getInt("timeStep", 0),
                OptionsBase.getInt("absence_days", 0), OptionsBase.getInt("notification_days", 0),
                OptionsBase.getInt("notification_center_days", 0), OptionsBase.getString("defaultAbsenceSMS", "")));

        // The work cycle from 01.01.2015: three work days, then one free.
        Helper helper = new Helper(main);
        // With the cycle counted from 2015-01-01, days 01 to 03 are work and 04 is the free day.
        assertTrue(helper.isWorkDay("2015-01-03") && !helper.isWorkDay("2015-01-04"));

        // The day's screen: slots from 10:00 to 21:00 every 15 minutes; the share text is the saved one.
        long anna = StartTest.insert("clients", "name", "Анна", "surname", "Иванова",
                "phone", "[{\"number\":\"+79161234567\",\"main\":true}]");
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // A booking at 10:15 falls on the second 15-minute slot after 10:00.
        StartTest.insert("calendar", "id_client", anna, "time_in", today + " 10:15:00", "time_out", today + " 11:15:00", "price", 1000);
        ReceptionFragment reception = open(R.id.lnMenuReception);
        // The first slot is hour_min and the last is hour_max, both on the hour.
        assertEquals("10:00", ((HolderReception) reception.receptionAdapter.getItem(0)).time);
        assertEquals("21:00", ((HolderReception) reception.receptionAdapter.getItem(reception.receptionAdapter.getCount() - 1)).time);
        // Row 1 is the 10:15 slot holding the booking.
        View row = reception.receptionAdapter.getView(1, null, reception.listReceptions);
        assertEquals("10:15", BalanceTest.text(row, R.id.tvTime));
        click(row.findViewById(R.id.btShare));
        String share = shadowOf(main).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // The share text follows the saved template. The date part varies by day, so only both
        // ends are checked.
        assertTrue(share.startsWith("Жду вас ") && share.endsWith(" в 10:15"));
    }

    @Test
    public void thePhonesWritableCalendarsAreOfferedAndTheChosenOneKept() {
        OptionsFragment f = open(R.id.lnMenuOptions);
        // Without the calendar permissions: no list, and ticking the box asks for reading.
        assertEquals(View.GONE, f.lnOtherCalendar.getVisibility());
        f.cbSetCalendar.performClick();
        answer(main, Manifest.permission.READ_CALENDAR, false);
        assertFalse(f.cbSetCalendar.isChecked());
        assertEquals("Не дав разрешения, вы не можете пользоваться данным функционалом", ShadowToast.getTextOfLatestToast());

        // Granted, reading then writing: the writable calendars that have a name are offered.
        RoboCursor calendars = new RoboCursor();
        calendars.setColumnNames(Arrays.asList(CalendarContract.Calendars._ID, CalendarContract.Calendars.NAME,
                CalendarContract.Calendars.OWNER_ACCOUNT));
        // The calendar with a null name is dropped, leaving two buttons.
        calendars.setResults(new Object[][]{{3L, "Личный", "master@mail.example"}, {5L, null, "Праздники"}, {7L, "Работа", "work@mail.example"}});
        // The resolver returns this cursor for any calendar query, and selectionArgs keeps the
        // arguments passed.
        shadowOf(main.getContentResolver()).setCursor(CalendarContract.Calendars.CONTENT_URI, calendars);
        f.cbSetCalendar.performClick();
        answer(main, Manifest.permission.READ_CALENDAR, true);
        // The write request only comes after reading is granted.
        answer(main, Manifest.permission.WRITE_CALENDAR, true);
        // The buttons show the owner account, and the first one is checked by default.
        assertEquals(Arrays.asList(View.VISIBLE, 2, true, "work@mail.example"), Arrays.asList(f.lnOtherCalendar.getVisibility(),
                f.rgCalendars.getChildCount(), ((RadioButton) f.rgCalendars.getChildAt(0)).isChecked(), ((RadioButton) f.rgCalendars.getChildAt(1)).getText().toString()));
        // Only calendars the user may write to: owner, editor, contributor, root.
        assertEquals(Arrays.asList("700", "600", "500", "800"), Arrays.asList(calendars.selectionArgs));
        // The first one, shown checked, is saved untapped.
        click(f.btSaveOptions);
        // Saving with no tap stores the first offered calendar, id 3.
        assertEquals(3, OptionsBase.getInt("calendarID", -1));
        // Tapping the second button and saving stores id 7 and keeps sync on.
        f.rgCalendars.getChildAt(1).performClick();
        click(f.btSaveOptions);
        assertEquals(7, OptionsBase.getInt("calendarID", -1));
        assertTrue(OptionsBase.getBoolean("setGoogleCalendar", false));

        // Shown again, the stored calendar is the checked one.
        f = open(R.id.lnMenuOptions);
        assertTrue(f.cbSetCalendar.isChecked());
        assertTrue(((RadioButton) f.rgCalendars.getChildAt(1)).isChecked());
    }

    /** Answers the app's pending permission request as the system's dialog does. */
    static void answer(android.app.Activity activity, String permission, boolean grant) {
        // The app's request shows up as a started activity for result, with the requested names as
        // an extra.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(permission, request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        // The grant must be recorded before the result arrives, since the app may check the
        // permission again when it handles the result.
        if (grant) shadowOf(activity.getApplication()).grantPermissions(permission);
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant ? 0 : -1}));
        // The result is dispatched through the looper, so idling lets the fragment act on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aboutShowsTheAppsNameAndVersion() {
        AboutFragment about = open(R.id.lnMenuAbout);
        // The title is read from the activity's action bar and the name and version from the
        // fragment's own view.
        assertEquals(Arrays.asList("О программе", "Stylist", "Версия 1.0"), Arrays.asList(BalanceTest.text(main.getWindow().getDecorView(), R.id.actionbar_title),
                BalanceTest.text(about.getView(), R.id.tvAppName), BalanceTest.text(about.getView(), R.id.tvVersion)));
    }
}
