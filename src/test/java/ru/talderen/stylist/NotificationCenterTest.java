/*
 * Tests the notification centre, which lists bookings within a horizon of days and lets the user
 * mark each one as notified or send a reminder. bookings() writes two receptions inside the
 * default one-day horizon, plus others that must be left out. The side-menu badge counts the
 * listed receptions that are not yet notified. The tests check that the badge follows the notify
 * toggle and the SMS button. They also check that the standalone activity pages by month when the
 * horizon spans months, and that it reloads on resume.
 */
package ru.talderen.stylist;

import static ru.talderen.stylist.StartTest.value;
import static ru.talderen.stylist.StartTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.talderen.stylist.ReceptionsTest.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.holders.HolderNotificationCenter;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

    /** Today plus the given days, in the given form. */
    static String date(int plus, String form) {
        // Calendar.add rolls over month and year ends, so -1 on the 1st gives the last day of the
        // previous month.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, plus);
        return new SimpleDateFormat(form, Locale.US).format(c.getTime());
    }

    static View item(Activity a, int position) {
        ListView list = a.findViewById(R.id.listNotification);
        // Each row is built fresh from the adapter. A view is never reused, so the row always
        // shows the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    static String badge(MainActivity main) {
        return t(main.getSlidingMenu(), R.id.tvCountUnnotification);
    }

    /** Anna at 10:00 tomorrow, not yet notified, and Boris at 12:00, notified; then what the centre leaves out. */
    static long bookings() {
        long anna = setUp();
        // Boris has an empty phone list.
        long boris = insert("clients", "id_group", 1, "name", "Борис", "surname", "Петров", "phone", "[]");
        String tomorrow = date(1, "yyyy-MM-dd ");
        // Only this reception's id is returned. It is the one the tests toggle and then delete.
        long id = reception(anna, tomorrow + "10:00:00", tomorrow + "11:00:00");
        reception(boris, tomorrow + "12:00:00", tomorrow + "13:00:00", "notify", 1);
        // Three days ahead and yesterday both fall outside the default one-day horizon.
        reception(anna, date(3, "yyyy-MM-dd 10:00:00"), date(3, "yyyy-MM-dd 11:00:00"));
        reception(anna, date(-1, "yyyy-MM-dd 10:00:00"), date(-1, "yyyy-MM-dd 11:00:00"));
        // A deleted reception must never be listed.
        reception(anna, tomorrow + "14:00:00", tomorrow + "15:00:00", "del", 1);
        // Private time, with client id -1, is not a client row.
        reception(-1, tomorrow + "16:00:00", tomorrow + "17:00:00");
        return id;
    }

    static int clients(Activity center) {
        ListView list = center.findViewById(R.id.listNotification);
        int n = 0;
        for (int i = 0; i < list.getCount(); i++) {
            // Day headers are rows too, so only rows of type "client" are counted.
            if (((HolderNotificationCenter) list.getAdapter().getItem(i)).type.equals("client")) n++;
        }
        return n;
    }

    @Test
    public void comingReceptionsShowWithTheBadgeThatNotifyTogglesFollow() throws Exception {
        long id = bookings();
        MainActivity main = (MainActivity) StartTest.start();
        // Of the two receptions inside the horizon, only Anna's is not notified, so the badge
        // reads +1.
        assertEquals("+1", badge(main));
        main.findViewById(R.id.imgMenu).performClick();
        main.findViewById(R.id.lnMenuNotificationCenter).performClick();
        idle();
        assertEquals("Клиенты, записанные в течение следующего дня. Нажмите на клиента, чтобы отправить напоминание.",
                t(main, R.id.tvTopMessage));
        // A day's header, then its receptions from the latest.
        assertEquals(3, ((ListView) main.findViewById(R.id.listNotification)).getCount());
        // Rows run header, then Boris at 12:00, then Anna at 10:00, because the latest comes
        // first.
        assertEquals("12:00 Борис Петров", t(item(main, 1), R.id.tvTime) + " " + t(item(main, 1), R.id.tvClientName));
        // An already notified reception offers no message button.
        assertEquals(View.GONE, item(main, 1).findViewById(R.id.btMess).getVisibility());
        assertEquals("10:00 Анна Иванова", t(item(main, 2), R.id.tvTime) + " " + t(item(main, 2), R.id.tvClientName));

        item(main, 2).findViewById(R.id.imgOk).performClick();
        // Marking Anna notified leaves nothing unnotified, and the badge then shows empty rather
        // than +0.
        assertEquals("1 ", value("SELECT notify FROM calendar WHERE _id = " + id) + " " + badge(main));
        item(main, 2).findViewById(R.id.imgOk).performClick();
        // The same button toggles back, restoring notify 0 and the badge.
        assertEquals("0 +1", value("SELECT notify FROM calendar WHERE _id = " + id) + " " + badge(main));

        item(main, 2).findViewById(R.id.btMess).performClick();
        Intent sms = started(main);
        assertEquals("smsto:+79990001122", sms.getDataString());
        // The reminder uses the default text with tomorrow's date and Anna's booking time.
        assertEquals("Анна, напоминаю: вы записаны ко мне " + date(1, "dd.MM.yyyy") + " в 10:00.", sms.getStringExtra("sms_body"));
        // Sending the SMS marks the reception notified, just as the tick does.
        assertEquals("", badge(main));
        // notify is reset so the share check starts from an unnotified reception again.
        value("UPDATE calendar SET notify = 0 WHERE _id = " + id);
        // In this template, %n becomes the first name, %u the services and %p the price, as the
        // expected text shows.
        OptionsBase.putString("default_share_message", "%n: %u, %p");
        item(main, 2).findViewById(R.id.btShare).performClick();
        assertEquals("Анна: Окрашивание,Стрижка x2, 1350.0", started(main).getStringExtra(Intent.EXTRA_TEXT));
        // Sharing also counts as notifying, so the badge empties again.
        assertEquals("", badge(main));
    }

    @Test
    public void activityHorizonPastReceptionsAndMonthPaging() {
        long id = bookings();
        // The NotificationCenter activity, the target of the app's notification, has no badge to refresh.
        item(open(NotificationCenter.class, new Intent()), 2).findViewById(R.id.imgOk).performClick();
        assertEquals("1", value("SELECT notify FROM calendar WHERE _id = " + id));
        OptionsBase.putInt("notification_center_days", 3);
        // With a three-day horizon, the unnotified count stays 1 after Anna's reception for
        // tomorrow was marked.
        assertEquals(1, Helper.getCountNotNotificationReception());
        // Past receptions are included now, and the top message gains its second part.
        OptionsBase.putBoolean("notification_center_prev_reception", true);
        NotificationCenter center = open(NotificationCenter.class, new Intent());
        assertTrue(t(center, R.id.tvTopMessage).contains(app().getString(R.string.notification_center_top_message_part_2)));
        // Yesterday to the horizon spans the month shown and at most the one before.
        int shown = clients(center);
        center.findViewById(R.id.btPrev).performClick();
        // The four client rows, yesterday's, both of tomorrow's and the one three days out, are
        // split between the month shown and the month before.
        assertEquals(4, shown + clients(center));

        // A horizon in the next year, as late December has: paging back, then forward again.
        OptionsBase.putInt("notification_center_days", 400);
        center = open(NotificationCenter.class, new Intent());
        String last = t(center, R.id.tvDate);
        // The last month of the horizon opens first, and no next page exists.
        assertEquals(View.INVISIBLE, center.findViewById(R.id.btNext).getVisibility());
        center.findViewById(R.id.btPrev).performClick();
        assertEquals(View.VISIBLE, center.findViewById(R.id.btNext).getVisibility());
        center.findViewById(R.id.btNext).performClick();
        // Paging back then forward returns to the same month label.
        assertEquals(last, t(center, R.id.tvDate));
        assertEquals(View.INVISIBLE, center.findViewById(R.id.btNext).getVisibility());

        // Back on the screen after a booking was deleted elsewhere: it is no longer listed.
        OptionsBase.putInt("notification_center_days", 1);
        // setup runs create, start and resume, so the list loads once here.
        ActivityController<NotificationCenter> back = Robolectric.buildActivity(NotificationCenter.class).setup();
        int before = clients(back.get());
        value("UPDATE calendar SET del = 1 WHERE _id = " + id);
        // Pausing and resuming reloads the list, so the row deleted meanwhile drops out.
        back.pause().resume();
        assertEquals(before - 1, clients(back.get()));
    }
}
