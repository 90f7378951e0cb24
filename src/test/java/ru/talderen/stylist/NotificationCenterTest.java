package ru.talderen.stylist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.talderen.stylist.ReceptionsTest.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.holders.HolderNotificationCenter;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

    /** yyyy-MM-dd of today plus the given days. */
    static String day(int plus) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, plus);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    static View item(Activity a, int position) {
        ListView list = a.findViewById(R.id.listNotification);
        return list.getAdapter().getView(position, null, list);
    }

    static String badge(MainActivity main) {
        return ((TextView) main.getSlidingMenu().findViewById(R.id.tvCountUnnotification)).getText().toString();
    }

    /** Anna at 10:00 tomorrow, not yet notified, and Boris at 12:00, notified; what the centre leaves out. */
    static long bookings() {
        long anna = setUp();
        long boris = insert("clients", "id_group", 1, "name", "Борис", "surname", "Петров", "phone", "[]");
        long id = reception(anna, day(1) + " 10:00:00", day(1) + " 11:00:00");
        reception(boris, day(1) + " 12:00:00", day(1) + " 13:00:00", "notify", 1);
        reception(anna, day(3) + " 10:00:00", day(3) + " 11:00:00");
        reception(anna, day(-1) + " 10:00:00", day(-1) + " 11:00:00");
        reception(anna, day(1) + " 14:00:00", day(1) + " 15:00:00", "del", 1);
        reception(-1, day(1) + " 16:00:00", day(1) + " 17:00:00");
        return id;
    }

    @Test
    public void comingReceptionsShowWithTheBadgeThatNotifyTogglesFollow() throws Exception {
        long id = bookings();
        MainActivity main = (MainActivity) StartTest.start();
        assertEquals("+1", badge(main));
        main.findViewById(R.id.imgMenu).performClick();
        main.findViewById(R.id.lnMenuNotificationCenter).performClick();
        idle();
        assertEquals(3, ((ListView) main.findViewById(R.id.listNotification)).getCount());
        assertEquals("Клиенты, записанные в течение следующего дня. Нажмите на клиента, чтобы отправить напоминание.",
                ((TextView) main.findViewById(R.id.tvTopMessage)).getText().toString());
        assertEquals("12:00 Борис Петров", text(item(main, 1), R.id.tvTime) + " " + text(item(main, 1), R.id.tvClientName));
        assertEquals(View.GONE, item(main, 1).findViewById(R.id.btMess).getVisibility());
        View anna = item(main, 2);
        assertEquals("10:00 Анна Иванова", text(anna, R.id.tvTime) + " " + text(anna, R.id.tvClientName));

        anna.findViewById(R.id.imgOk).performClick();
        assertEquals("1", value("SELECT notify FROM calendar WHERE _id = " + id));
        assertEquals("", badge(main));
        item(main, 2).findViewById(R.id.imgOk).performClick();
        assertEquals("+1", badge(main));

        item(main, 2).findViewById(R.id.btMess).performClick();
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals("smsto:+79990001122", sms.getDataString());
        String date = day(1).substring(8) + "." + day(1).substring(5, 7) + "." + day(1).substring(0, 4);
        assertEquals("Анна, напоминаю: вы записаны ко мне " + date + " в 10:00.", sms.getStringExtra("sms_body"));
        assertEquals("", badge(main));
        value("UPDATE calendar SET notify = 0 WHERE _id = " + id);
        OptionsBase.putString("default_share_message", "%n: %u, %p");
        item(main, 2).findViewById(R.id.btShare).performClick();
        assertEquals("Анна: Окрашивание,Стрижка x2, 1350.0", shadowOf(main).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("", badge(main));
    }

    @Test
    public void theNotificationsActivityTogglesToo() {
        long id = bookings();
        NotificationCenter center = open(NotificationCenter.class, new Intent());
        item(center, 2).findViewById(R.id.imgOk).performClick();
        assertEquals("1", value("SELECT notify FROM calendar WHERE _id = " + id));
        assertEquals(0, Helper.getCountNotNotificationReception());
    }

    static int clients(Activity center) {
        ListView list = center.findViewById(R.id.listNotification);
        int n = 0;
        for (int i = 0; i < list.getCount(); i++) {
            if (((HolderNotificationCenter) list.getAdapter().getItem(i)).type.equals("client")) n++;
        }
        return n;
    }

    @Test
    public void horizonPastReceptionsAndMonthPagingFollowTheOptions() {
        bookings();
        OptionsBase.putInt("notification_center_days", 3);
        assertEquals(2, Helper.getCountNotNotificationReception());
        OptionsBase.putBoolean("notification_center_prev_reception", true);
        NotificationCenter center = open(NotificationCenter.class, new Intent());
        assertEquals("Клиенты, записанные в течение следующих дней. Также показаны прошедшие записи. "
                + "Нажмите на клиента, чтобы отправить напоминание.", ((TextView) center.findViewById(R.id.tvTopMessage)).getText().toString());
        // Yesterday to the horizon spans this month and at most the one before.
        int shown = clients(center);
        center.findViewById(R.id.btPrev).performClick();
        assertEquals(4, shown + clients(center));

        // A horizon in the next year, as late December has: paging back, then forward again.
        OptionsBase.putInt("notification_center_days", 400);
        center = open(NotificationCenter.class, new Intent());
        TextView month = center.findViewById(R.id.tvDate);
        String last = month.getText().toString();
        assertEquals(View.INVISIBLE, center.findViewById(R.id.btNext).getVisibility());
        center.findViewById(R.id.btPrev).performClick();
        assertEquals(View.VISIBLE, center.findViewById(R.id.btNext).getVisibility());
        center.findViewById(R.id.btNext).performClick();
        assertEquals(last, month.getText().toString());
        assertEquals(View.INVISIBLE, center.findViewById(R.id.btNext).getVisibility());
    }
}
