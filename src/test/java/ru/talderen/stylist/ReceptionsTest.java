/*
 * Robolectric tests of the day list (Reception) and the detail screen (ReceptionView), plus static
 * helpers that the form and other test classes reuse. setUp signs in and seeds services, groups
 * and one client, and reception() writes calendar rows straight into the database. The tests then
 * open a day, find rows by their time text, and tap or long-press them. They drive the AlertDialog
 * menus and the date-time dialog that appear, and check started intents, toasts and calendar
 * columns. Every helper that clicks ends with idle(), so work posted by the click has run before
 * the next assertion.
 */
package ru.talderen.stylist;

import static ru.talderen.stylist.StartTest.value;
import static ru.talderen.stylist.StartTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.talderen.stylist.helpers.Helper;

@RunWith(RobolectricTestRunner.class)
public class ReceptionsTest {

    // Helpers shared with ReceptionFormTest, CalendarTest and NotificationCenterTest.
    static Application app() {
        // The Robolectric application, used for string resources, file paths and the content
        // resolver.
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Runs every task queued on the main looper, so handlers and dialogs posted by a click
        // have taken effect.
        shadowOf(Looper.getMainLooper()).idle();
    }


    /** Signs in; the hair services (Окрашивание 1000 with paints, Стрижка 500), the groups, a client with 10 % off. */
    static long setUp() {
        // Signing in comes first; the Helper inserts follow it.
        StartTest.signIn(1);
        new Helper(app()).insertServices("hair");
        new Helper(app()).insertDefaultGroupsClients();
        // Prices are set by _id: 1 gets 1000, 3 gets 500, all others 0. value() is called here
        // only for the update's side effect.
        value("UPDATE services SET price = CASE _id WHEN 1 THEN 1000 WHEN 3 THEN 500 ELSE 0 END");
        // Returns the client's row id. Tests pass it as id_client, and some assume it is 1.
        return insert("clients", "id_group", 1, "name", "Анна", "surname", "Иванова", "is_percent_sale", 1, "sale", 10,
                "phone", "[{\"number\":\"+79990001122\",\"main\":true}]");
    }

    static long reception(long client, String in, String out, Object... more) {
        // Defaults: service 1 once with no paints, service 3 twice, price 1350 and an empty
        // comment.
        Object[] kv = {"id_client", client, "time_in", in, "time_out", out, "price", 1350, "comment", "",
                "services", "[{\"id\":1,\"count\":1,\"paint\":[],\"paint_user\":[]},{\"id\":3,\"count\":2}]"};
        // The extra pairs in more are copied after the defaults into one array for insert's
        // key/value list.
        Object[] all = Arrays.copyOf(kv, kv.length + more.length);
        System.arraycopy(more, 0, all, kv.length, more.length);
        return insert("calendar", all);
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume, and makes it visible.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    /** The Reception activity as the calendar and the balance screen open it (0-based month). */
    static Reception day(int year, int month, int day) {
        // month is 0-based, so 4 means May, as in "15 мая".
        return open(Reception.class, new Intent().putExtra("action", "set_reception")
                .putExtra("year", year).putExtra("month", month).putExtra("day", day));
    }

    static String t(Object in, int id) {
        // Looks the id up in an activity or under a view. A view that is not a TextView throws
        // ClassCastException.
        return ((TextView) (in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id))).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void positive() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The context menu's items; with a title, picks that item. */
    static String menu(int... title) {
        // Reads the labels of the latest dialog's list. A title missing from the menu gives
        // indexOf -1 as the item to click.
        ListAdapter items = dialog().getListView().getAdapter();
        List<String> all = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) all.add(items.getItem(i).toString());
        if (title.length > 0) {
            shadowOf(dialog()).clickOnItem(all.indexOf(app().getString(title[0])));
            idle();
        }
        return String.join(", ", all);
    }

    static final int LOOK = 0, TAP = 1, PRESS = 2;

    /** The row of the day's list that shows the time, looked at, tapped or long-pressed. */
    static View row(Activity a, String time, int how) {
        // Each position gets a fresh row from getView, so its tvTime can be read. PRESS calls the
        // long-click listener directly, with the position as id. If no row matches, the test
        // fails.
        ListView list = a.findViewById(R.id.listReceptions);
        for (int i = 0; i < list.getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (!t(v, R.id.tvTime).equals(time)) continue;
            if (how == PRESS) list.getOnItemLongClickListener().onItemLongClick(list, v, i, i);
            if (how == TAP) list.performItemClick(v, i, i);
            idle();
            return v;
        }
        fail("no row " + time);
        return null;
    }

    /** Sets the date-time dialog that is showing (0-based month, minute slot) and presses its positive button. */
    static void dateTime(int year, int month, int day, int hour, int slot) {
        ((DatePicker) dialog().findViewById(R.id.datePicker)).updateDate(year, month, day);
        ((NumberPicker) dialog().findViewById(R.id.numberHours)).setValue(hour);
        ((NumberPicker) dialog().findViewById(R.id.numberMinuts)).setValue(slot);
        // slot is an index of the minute picker, not a minute value: with 30-minute slots, 0 is
        // :00 and 1 is :30.
        positive();
    }

    static Intent started(Activity a) {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // start.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void slideMenuShowsTodaysSlotsAndPagesDays() throws Exception {
        long client = setUp();
        OptionsBase.putInt("hour_min", 10);
        OptionsBase.putInt("hour_max", 12);
        // The reception is put on today so that the list opened from the menu, which shows today,
        // contains it.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        reception(client, today + " 10:30:00", today + " 11:30:00");
        MainActivity main = (MainActivity) StartTest.start();
        main.findViewById(R.id.imgMenu).performClick();
        main.findViewById(R.id.lnMenuReception).performClick();
        idle();
        ListView list = main.findViewById(R.id.listReceptions);
        // 10:00 to 12:00 by 30 minutes; the hour from 10:30 covers the 11:00 slot.
        assertEquals(4, list.getCount());
        View booked = row(main, "10:30", TAP);
        assertEquals("Анна Иванова: Окрашивание, Стрижка x2", t(booked, R.id.tvClientName) + ": " + t(booked, R.id.tvServices));
        // Tapping a booked row starts ReceptionView.
        assertEquals(ReceptionView.class.getName(), started(main).getComponent().getClassName());
        String date = t(main, R.id.tvDate);
        main.findViewById(R.id.btDate_next).performClick();
        // The next day has no reception, so all five slots from 10:00 to 12:00 show.
        assertEquals(5, list.getCount());
        main.findViewById(R.id.btDate_prev).performClick();
        assertEquals(date, t(main, R.id.tvDate));
    }

    @Test
    public void emptySlotOffersAddAndPrivateTime() {
        long client = setUp();
        Reception a = day(2030, 4, 15);
        assertEquals("15 мая 2030 (Ср)", t(a, R.id.tvDate));
        row(a, "09:30", TAP);
        // An empty slot's tap menu offers only a new reception and private time.
        assertEquals("Новая запись, Личное время", menu());
        menu(R.string.reception_add);
        Intent add = started(a);
        // Month 4 in the list goes out as m 5, so the form receives 1-based months.
        assertEquals("add 2030-5-15 9:30", add.getStringExtra("action") + " " + add.getIntExtra("y", 0) + "-" + add.getIntExtra("m", 0)
                + "-" + add.getIntExtra("d", 0) + " " + add.getIntExtra("h", 0) + ":" + add.getIntExtra("min", 0));
        // Only a result with the "save" extra set produces the added toast.
        shadowOf(a).receiveResult(add, Activity.RESULT_OK, new Intent().putExtra("save", true));
        assertEquals(app().getString(R.string.reception_added), toast());

        row(a, "12:00", PRESS);
        menu(R.string.reception_private_add);
        Intent own = started(a);
        assertEquals("add_private 12", own.getStringExtra("action") + " " + own.getIntExtra("h", 0));

        // By 5 minutes the slots read 09:05, and a reception there shows in its slot.
        OptionsBase.putInt("timeStep", 5);
        reception(client, "2030-05-15 09:05:00", "2030-05-15 09:10:00");
        assertEquals("Анна Иванова", t(row(day(2030, 4, 15), "09:05", LOOK), R.id.tvClientName));
    }

    @Test
    public void receptionMenuEditsDuplicatesViewsAndMarksAttendance() {
        long client = setUp();
        long past = reception(client, "2020-03-02 10:00:00", "2020-03-02 11:30:00");
        Reception a = day(2020, 2, 2);
        row(a, "10:00", PRESS);
        // This menu is for a past reception, so it includes attendance items.
        assertEquals("Просмотр, Изменить, Перенести, Повторить, Не пришёл, Удалить", menu());
        menu(R.string.reception_edit);
        Intent edit = started(a);
        assertEquals("update " + past, edit.getStringExtra("action") + " " + edit.getIntExtra("id_rec", 0));
        row(a, "10:00", PRESS);
        menu(R.string.reception_duplicate);
        assertEquals("duplicate", started(a).getStringExtra("action"));
        row(a, "10:00", PRESS);
        menu(R.string.reception_no_come);
        // "Не пришёл" stores status_come 0, and "Пришёл" then stores 1.
        assertEquals("0", value("SELECT status_come FROM calendar"));
        row(a, "10:00", PRESS);
        menu(R.string.reception_come);
        assertEquals("1", value("SELECT status_come FROM calendar"));

        // One still to come offers no attendance.
        reception(client, "2045-03-02 10:00:00", "2045-03-02 11:00:00");
        row(day(2045, 2, 2), "10:00", PRESS);
        // For a future reception the attendance item is left out.
        assertEquals("Просмотр, Изменить, Перенести, Повторить, Удалить", menu());
    }

    @Test
    public void transferChecksOverlapsAndDeleteAsksFirst() {
        long client = setUp();
        long moved = reception(client, "2030-05-15 10:00:00", "2030-05-15 11:30:00");
        reception(client, "2030-05-16 12:00:00", "2030-05-16 13:00:00");
        Reception a = day(2030, 4, 15);
        row(a, "10:00", PRESS);
        menu(R.string.reception_transfer);
        // 11:00 the next day runs into the 12:00 reception; 13:00 only touches it.
        dateTime(2030, 4, 16, 11, 0);
        assertEquals(app().getString(R.string.reception_intersection), toast());
        assertTrue(dialog().isShowing());
        assertEquals("2030-05-15 10:00:00", value("SELECT time_in FROM calendar WHERE _id = " + moved));
        // 13:00 is exactly where the other reception ends, so the move is allowed.
        dateTime(2030, 4, 16, 13, 0);
        assertFalse(dialog().isShowing());
        assertEquals(app().getString(R.string.reception_transfered), toast());
        // The 90 minutes keep their three 30-minute slots.
        assertEquals("2030-05-16 13:00:00|2030-05-16 14:30:00|3", value("SELECT time_in||'|'||time_out||'|'||timer FROM calendar WHERE _id = " + moved));

        a = day(2030, 4, 16);
        row(a, "13:00", PRESS);
        menu(R.string.reception_delete);
        positive();
        // Deletion only sets del to 1. The slot then shows a blank name.
        assertEquals("1", value("SELECT del FROM calendar WHERE _id = " + moved));
        assertEquals(" ", t(row(a, "13:00", LOOK), R.id.tvClientName));
    }

    @Test
    public void shareAndSmsSendTheDefaultTextsAndMarkTheClientNotified() {
        setUp();
        reception(1, "2030-05-15 10:00:00", "2030-05-15 11:00:00");
        // The template's %n, %d, %t and %u become the first name, the dd.MM.yyyy date, the time
        // and the services.
        OptionsBase.putString("default_share_message", "%n, ждём вас %d в %t: %u");
        Reception a = day(2030, 4, 15);
        row(a, "10:00", LOOK).findViewById(R.id.btShare).performClick();
        Intent share = started(a);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Анна, ждём вас 15.05.2030 в 10:00: Окрашивание,Стрижка x2", share.getStringExtra(Intent.EXTRA_TEXT));
        // Sharing sets notify to 1 on the reception.
        assertEquals("1", value("SELECT notify FROM calendar"));

        value("UPDATE calendar SET notify = 0");
        OptionsBase.putBoolean("notification_center_only_center", true);
        row(a, "10:00", LOOK).findViewById(R.id.btMess).performClick();
        Intent sms = started(a);
        // The number comes from the phone entry marked main in the client's JSON.
        assertEquals("smsto:+79990001122", sms.getDataString());
        assertEquals("Анна, напоминаю: вы записаны ко мне 15.05.2030 в 10:00.", sms.getStringExtra("sms_body"));
        // Marking is then left to the notification centre.
        assertEquals("0", value("SELECT notify FROM calendar"));
    }

    @Test
    public void viewShowsTheDetailsEditsDeletesAndMarksAttendance() throws Exception {
        long client = setUp();
        insert("paints", "id_site", 501, "type", "Estel", "name", "7/1", "color", "#8a5a3c");
        // A user paint in a user group. Its display text is stored in paint_user and shown next to
        // the catalogue paint.
        long own = insert("paints_user", "id_group", insert("paint_groups_user", "name", "Мои"), "name", "Медный");
        long id = reception(client, "2020-03-02 10:00:00", "2020-03-02 11:30:00", "length_hair", 2, "comment", "Чай",
                "services", "[{\"id\":1,\"count\":1,\"paint\":[501],\"paint_user\":[{\"id\":" + own
                        + ",\"text\":\"Мои - Медный\"}]},{\"id\":3,\"count\":2}]");
        Reception day = day(2020, 2, 2);
        row(day, "10:00", TAP);
        // follow() opens the activity that the tap started.
        Activity v = StartTest.follow(day);
        assertEquals("2 марта 2020 10:00, 1 час  30 мин., Анна Иванова, Окрашивание (Estel - 7/1, Мои - Медный)\nСтрижка x2, "
                        + "1350.00, Средние, Чай, Пришёл", String.join(", ", t(v, R.id.tvDate) + " " + t(v, R.id.tvTime),
                t(v, R.id.tvTimerText), t(v, R.id.tvClient), t(v, R.id.tvService), t(v, R.id.tvPriceText),
                t(v, R.id.tvLength), t(v, R.id.tvComment), t(v, R.id.tvClientCommon)));
        // Tapping the attendance line switches it from Пришёл to Не пришёл, with status_come 0.
        v.findViewById(R.id.tvClientCommon).performClick();
        assertEquals("Не пришёл 0", t(v, R.id.tvClientCommon) + " " + value("SELECT status_come FROM calendar"));

        v.findViewById(R.id.imgEdit).performClick();
        Intent edit = started(v);
        assertEquals("update " + id, edit.getStringExtra("action") + " " + edit.getIntExtra("id_rec", 0));
        // Delete asks for confirmation first. After confirming, the row is soft-deleted and the
        // view finishes.
        v.findViewById(R.id.imgBarDelete).performClick();
        idle();
        positive();
        assertEquals("1", value("SELECT del FROM calendar WHERE _id = " + id));
        assertEquals(app().getString(R.string.reception_deleted), toast());
        assertTrue(v.isFinishing());

        // Private time: no client, services or price.
        v = open(ReceptionView.class, new Intent().putExtra("id_rec", (int) reception(-1, "2045-03-02 12:00:00", "2045-03-02 13:00:00")));
        assertEquals("Личное время", t(v, R.id.actionbar_title));
        assertEquals(View.GONE, v.findViewById(R.id.tvService).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.lnClient).getVisibility());
    }
}
