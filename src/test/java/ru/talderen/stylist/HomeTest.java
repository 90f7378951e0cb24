/*
 * Drives the home screen of MainActivity through Robolectric, with bookings timed relative to the
 * current minute. booking() and at() insert a service, a client and a calendar row whose times
 * fall before, around or well after now. home() signs in, starts the activity and answers the
 * start prompt. The tests then read the card's views and click its buttons. Started intents,
 * toasts, popup menus and calendar rows stand in for what the user would see. Options and
 * permissions are set between steps to steer which branch the screen takes.
 */
package ru.talderen.stylist;

import static ru.talderen.stylist.StartTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talderen.stylist.ServicesTest.confirm;
import static ru.talderen.stylist.ServicesTest.idle;
import static ru.talderen.stylist.ServicesTest.rows;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import ru.talderen.stylist.adapters.AdapterAlerts;
import ru.talderen.stylist.helpers.HelperDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The phone column holds a JSON list of numbers, and one is flagged main. The call and message
     * tests expect this number.
     */
    private static final String PHONE = "[{\"number\":\"+79001234567\",\"main\":true}]";

    /** A moment this many minutes from the current minute, as the calendar table stores it. */
    private static String at(long minutes) {
        // Integer division truncates to the minute, so 12:34:56.789 becomes 12:34:00. Offsets then
        // land on whole minutes.
        long minute = System.currentTimeMillis() / 60000 * 60000;
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(minute + minutes * 60000));
    }


    /** A service "Стрижка" and a booking of Анна Иванова for it from..to minutes from now. */
    private static long booking(long from, long to) {
        // The returned row ids link the booking to the service and the client.
        long service = insert("services", "name", "Стрижка", "price", 1500);
        long client = insert("clients", "name", "Анна", "surname", "Иванова", "phone", PHONE);
        // services is a JSON list of {id, paint} objects, the same form the upgrade test expects.
        return insert("calendar", "id_client", client, "time_in", at(from), "time_out", at(to),
                "services", "[{\"id\":" + service + ",\"paint\":[]}]", "comment", "Кудри", "price", 1500);
    }

    /** MainActivity on its home screen, with the permissions prompt of the start answered OK. */
    private static MainActivity home() throws Exception {
        // Signing in with 1 comes before starting, so the activity opens on home rather than on a
        // sign-in screen.
        StartTest.signIn(1);
        MainActivity main = (MainActivity) StartTest.start();
        // The start shows a permissions prompt, and it must be answered before the home card can
        // be read.
        confirm(AlertDialog.BUTTON_POSITIVE);
        // Clearing the intents started during start-up means each later getNextStartedActivity
        // sees only the test's own click.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Intent menuItem(MainActivity main, int item) {
        // The overflow icon opens a popup menu. The item is fired on the latest popup, and the
        // looper is idled so the handler runs.
        main.findViewById(R.id.imgMore).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        idle();
        // This returns null when the item starts no activity, as delete does.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void currentReceptionCardAndItsMenu() throws Exception {
        // The booking started 10 minutes ago and ends in 50, so the card shows it as the current
        // reception.
        long id = booking(-10, 50);
        MainActivity main = home();
        assertEquals("Анна Иванова", text(main, R.id.tvClient));
        assertEquals("Сейчас у вас|осталось|Стрижка|Кудри",
                text(main, R.id.tvAction) + "|" + text(main, R.id.tvTimeText) + "|" + text(main, R.id.tvService) + "|" + text(main, R.id.tvComment));
        // The remaining time is under an hour, so the hours part is 0. The minutes depend on when
        // the test runs.
        assertTrue(text(main, R.id.tvTime).matches("0ч \\d+мин"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btCall).getVisibility());

        main.findViewById(R.id.imgAddReception).performClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(ReceptionForm.class.getName(), add.getComponent().getClassName());
        // The add intent carries min 0, meaning no preset time.
        assertEquals("add|0", add.getStringExtra("action") + "|" + add.getIntExtra("min", -1));
        // A result with save true is the case that produces the "added" toast.
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, new Intent().putExtra("save", true));
        assertEquals("Запись добавлена", ShadowToast.getTextOfLatestToast());

        assertEquals(id, menuItem(main, R.id.menuView).getIntExtra("id_rec", 0));
        // The client id is 1 because the client is the first row inserted into a fresh clients
        // table.
        assertEquals(1L, menuItem(main, R.id.menuHistory).getLongExtra("id_client", 0));
        assertEquals(1L, menuItem(main, R.id.menuClientForm).getLongExtra("idClient", 0));
        Intent edit = menuItem(main, R.id.menuEdit);
        assertEquals("update|" + id, edit.getStringExtra("action") + "|" + edit.getIntExtra("id_rec", 0));
        // The update result needs no extras to produce the "saved" toast.
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, new Intent());
        assertEquals("Запись сохранена", ShadowToast.getTextOfLatestToast());

        // Delete (class 24): a soft delete that also removes the event from the phone's calendar.
        DatabaseManager.getInstance().openDatabase().execSQL("UPDATE calendar SET calendar_id = 77");
        // The open above must be matched by a close, or the manager's counter stays raised.
        DatabaseManager.getInstance().closeDatabase();
        // Calendar sync must be switched on and write permission granted for the delete to reach
        // the content resolver.
        OptionsBase.putBoolean("setGoogleCalendar", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        assertNull(menuItem(main, R.id.menuDelete));
        confirm(AlertDialog.BUTTON_POSITIVE);
        // The row is kept with del set to 1 and updated reset to 0, rather than deleted.
        assertEquals("1|0", rows("SELECT del, updated FROM calendar"));
        assertEquals(CalendarContract.Events.CONTENT_URI + "/77",
                shadowOf(main.getContentResolver()).getDeleteStatements().get(0).getUri().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvNoReception).getVisibility());
        // With nothing current or upcoming left, the card's client line is hidden and the empty
        // message shows.
        assertEquals(View.GONE, main.findViewById(R.id.tvClient).getVisibility());
    }

    @Test
    public void nextReceptionCallAndMessages() throws Exception {
        // 51 h 30 min is 2 d 3 h 30 min ahead. The card shows "2д 3ч", so the minutes are dropped
        // at that range.
        booking(51 * 60 + 30, 52 * 60 + 30);
        MainActivity main = home();
        // The fragment is fetched to feed it permission results directly, as the system would.
        MainStatistic home = (MainStatistic) main.getFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals("Следующий клиент|через|2д 3ч",
                text(main, R.id.tvAction) + "|" + text(main, R.id.tvTimeText) + "|" + text(main, R.id.tvTime));

        // Call: without the permission it is asked for; the answer decides.
        main.findViewById(R.id.btCall).performClick();
        // Without CALL_PHONE, the click starts the system permission request instead of a call.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getNextStartedActivity()
                .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        // Request code 20 is the one the fragment handles for calling. A denial only shows the
        // toast.
        home.onRequestPermissionsResult(20, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Не дав разрешения, вы не можете пользоваться данным функционалом", ShadowToast.getTextOfLatestToast());
        home.onRequestPermissionsResult(20, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting through the same callback places the call straight away to the client's main
        // number.
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:+79001234567", call.getAction() + " " + call.getData());

        // Message: SMS straight away while no WhatsApp is installed; the reception is marked notified.
        main.findViewById(R.id.btMess).performClick();
        // With no WhatsApp package installed, messaging skips the choice and opens SMS.
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals("smsto:+79001234567", sms.getDataString());
        // The text is the client's first name and the booking time, in the form that the SQL
        // strftime pattern reproduces.
        assertEquals("Анна, напоминаю: вы записаны ко мне " + rows("SELECT strftime('%d.%m.%Y в %H:%M', time_in) FROM calendar")
                + ".", sms.getStringExtra("sms_body"));
        // Sending a reminder marks the calendar row as notified.
        assertEquals("1", rows("SELECT notify FROM calendar"));

        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Once the package manager reports WhatsApp, the message button offers a two-item choice
        // instead.
        shadowOf(main.getPackageManager()).installPackage(whatsapp);
        main.findViewById(R.id.btMess).performClick();
        Menu popup = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertEquals(2, popup.size());
        popup.performIdentifierAction(R.id.Whatsapp, 0);
        Intent wa = shadowOf(main).getNextStartedActivity();
        assertEquals("com.whatsapp", wa.getPackage());
        // The wa.me-style link carries the number without its leading plus, followed by the text.
        assertTrue(wa.getDataString().startsWith("https://api.whatsapp.com/send?phone=79001234567&text=Анна"));
    }

    @Test
    public void privateTimeAndTheTimerRefresh() throws Exception {
        MainActivity main = home();
        // No booking exists yet, so the empty message shows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvNoReception).getVisibility());

        // A fresh home screen starts its timer; a booking made just after shows on its first tick.
        main.findViewById(R.id.imgMenu).performClick();
        // Going to home through the side menu gives a fresh fragment, whose refresh timer starts
        // now.
        main.findViewById(R.id.lnMenuHome).performClick();
        idle();
        // Client id -1 marks private time, with no client. The card shows its comment as the
        // service line.
        insert("calendar", "id_client", -1, "time_in", at(-5), "time_out", at(55), "services", "[]", "comment", "Обед");
        // Each visit to home brings the permissions prompt, and it is answered here as well.
        confirm(AlertDialog.BUTTON_POSITIVE);
        // The booking only shows on the timer's next tick. The test polls for up to 50 × 100 ms,
        // about 5 s, idling the looper each time.
        for (int i = 0; i < 50 && main.findViewById(R.id.tvClient).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            idle();
        }
        // Private time shows a fixed title in place of a name, and no comment.
        assertEquals("Личное время|Обед|", text(main, R.id.tvClient) + "|" + text(main, R.id.tvService) + "|" + text(main, R.id.tvComment));
        // Private time has no phone to call.
        assertEquals(View.GONE, main.findViewById(R.id.btCall).getVisibility());
        main.findViewById(R.id.imgMore).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // The popup drops the client-related items, so 3 remain and history is not among them.
        assertEquals(3, menu.size());
        assertNull(menu.findItem(R.id.menuHistory));
    }

    @Test
    public void tipsSyncRowPermissionsAndNoStandardServices() throws Exception {
        MainActivity main = home();
        ListView tips = main.findViewById(R.id.lvAlerts);
        // A fresh sign-in starts with seven tips.
        assertEquals("7", text(main, R.id.tvCountAlert));
        // The bell slides the tips panel up; its close icon slides it away again.
        View panel = main.findViewById(R.id.lnAlert);
        main.findViewById(R.id.imgAlert).performClick();
        // The slide runs on the main looper. Idling 400 ms lets it finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // A bottom margin of 0 means the panel is fully up.
        assertEquals(0, ((RelativeLayout.LayoutParams) panel.getLayoutParams()).bottomMargin);
        main.findViewById(R.id.imgHideAlert).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(panel.getHeight() > 0);
        // Hidden means pushed down by its own height, so the panel must have been laid out with a
        // positive height.
        assertEquals(-panel.getHeight(), ((RelativeLayout.LayoutParams) panel.getLayoutParams()).bottomMargin);
        idle();
        AdapterAlerts alerts = (AdapterAlerts) tips.getAdapter();
        // The second row's view is built before the first tip is closed, so it can be reused below
        // as a recycled view.
        View second = alerts.getView(1, null, tips);
        // Closing the first tip stores that tip's close flag and lowers the count from 7 to 6.
        tips.getChildAt(0).findViewById(R.id.imgClose).performClick();
        assertEquals("6", text(main, R.id.tvCountAlert));
        assertTrue(OptionsBase.getBoolean("alert_welcome_close", false));
        // A row recycled for the alert that moved up closes that alert.
        String moved = (String) alerts.getItem(0).get("name");
        // Passing the stale view as convertView checks that the close button is bound to the alert
        // now at that position, not to the one the view was built for.
        alerts.getView(0, second, tips).findViewById(R.id.imgClose).performClick();
        assertTrue(OptionsBase.getBoolean("alert_" + moved + "_close", false));
        main.findViewById(R.id.imgClearAlertsAll).performClick();
        // Clearing all asks for confirmation first, and only the positive answer clears.
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.GONE, main.findViewById(R.id.tvCountAlert).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvAlertEmpty).getVisibility());
        // Clearing all sets each tip's close flag, including sync's.
        assertTrue(OptionsBase.getBoolean("alert_sync_close", false));

        // The sync row, refreshed every second.
        OptionsBase.putInt("sync_start", 1);
        // The sync row is refreshed by a one-second tick, so a second of looper time must pass
        // before it reflects the option.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, main.findViewById(R.id.lnSync).getVisibility());
        // Without READ_PHONE_STATE, the row explains that sync is unavailable instead of showing
        // progress.
        assertEquals("Синхронизация недоступна без разрешения на доступ к телефону", text(main, R.id.tvSync));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        OptionsBase.putInt("sync_count_all", 200);
        OptionsBase.putInt("sync_count_updated", 50);
        OptionsBase.putInt("sync_server", 100);
        OptionsBase.putInt("sync_photo_server", 100);
        // With the permission and the counters set, the next tick shows the running state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Идёт синхронизация…", text(main, R.id.tvSync));
        // The expected 93 follows from the four counters set above. Changing any of them changes
        // the bar.
        assertEquals(93, ((ProgressBar) main.findViewById(R.id.pgSync)).getProgress());

        // Help ends the set-up, so no visit to Home offers the standard services; the permissions
        // prompt (class 28) comes with each one.
        assertEquals(View.GONE, main.findViewById(R.id.rlProfession).getVisibility());
        main.findViewById(R.id.imgMenu).performClick();
        main.findViewById(R.id.lnMenuHome).performClick();
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.rlProfession).getVisibility());
        // The prompt is a HelperDialog under tag "delDlg". Its "class" argument selects which
        // dialog it is.
        HelperDialog prompt = (HelperDialog) main.getFragmentManager().findFragmentByTag("delDlg");
        assertEquals(28, prompt.getArguments().getInt("class"));
        // The home fragment is kept so its handler can be checked after it is replaced.
        MainStatistic home = (MainStatistic) main.getFragmentManager().findFragmentById(R.id.content_frame);
        confirm(AlertDialog.BUTTON_NEGATIVE); // "Разрешения"
        // The negative button of this prompt leads to the permissions screen.
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof PermissionsFragment);
        // The home screen it replaced refreshes no more.
        assertFalse(home.handler.hasMessages(0));
    }
}
