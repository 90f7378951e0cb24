package ru.talderen.stylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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

import ru.talderen.stylist.helpers.Helper;

@RunWith(RobolectricTestRunner.class)
public class ReceptionsTest {

    // Shared helpers, also used by ReceptionFormTest, CalendarTest and NotificationCenterTest.

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static long insert(String table, Object... kv) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) cv.put((String) kv[i], String.valueOf(kv[i + 1]));
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        long id = db.insert(table, null, cv);
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    /** The first column of the first row, or null. */
    static String value(String sql) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = db.rawQuery(sql, null);
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return v;
    }

    /** Signs in, adds the hair services (Окрашивание 1000 with paint, Стрижка 500), the groups and a client. */
    static long setUp() {
        StartTest.signIn(1);
        new Helper(app()).insertServices("hair");
        new Helper(app()).insertDefaultGroupsClients();
        value("UPDATE services SET price = 1000 WHERE _id = 1");
        value("UPDATE services SET price = 500 WHERE _id = 3");
        return insert("clients", "id_group", 1, "name", "Анна", "surname", "Иванова", "is_percent_sale", 1, "sale", 10,
                "phone", "[{\"number\":\"+79990001122\",\"main\":true}]");
    }

    static long reception(long client, String in, String out, Object... more) {
        Object[] kv = {"id_client", client, "time_in", in, "time_out", out, "price", 1350, "comment", "",
                "services", "[{\"id\":1,\"count\":1,\"paint\":[],\"paint_user\":[]},{\"id\":3,\"count\":2}]"};
        Object[] all = new Object[kv.length + more.length];
        System.arraycopy(kv, 0, all, 0, kv.length);
        System.arraycopy(more, 0, all, kv.length, more.length);
        return insert("calendar", all);
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    /** The Reception activity for a day, as the calendar and the balance screen open it (0-based month). */
    static Reception day(int year, int month, int day) {
        return open(Reception.class, new Intent().putExtra("action", "set_reception")
                .putExtra("year", year).putExtra("month", month).putExtra("day", day));
    }

    /** Picks an item of the context menu that is showing. */
    static void pick(int title) {
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(app().getString(title))) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        fail("no menu item " + app().getString(title));
    }

    static String menuItems() {
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < items.getCount(); i++) s.append(i > 0 ? ", " : "").append(items.getItem(i));
        return s.toString();
    }

    static final int LOOK = 0, TAP = 1, PRESS = 2;

    /** Finds the row of the day's list that shows the given time, taps or long-presses it; returns its view. */
    static View row(Activity a, String time, int how) {
        ListView list = a.findViewById(R.id.listReceptions);
        for (int i = 0; i < list.getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (text(v, R.id.tvTime).equals(time)) {
                if (how == PRESS) list.getOnItemLongClickListener().onItemLongClick(list, v, i, i);
                if (how == TAP) list.performItemClick(v, i, i);
                idle();
                return v;
            }
        }
        fail("no row " + time);
        return null;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Sets the date-time dialog that is showing and presses its positive button. */
    static void dateTime(int year, int month, int day, int hour, int slot) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) d.findViewById(R.id.datePicker)).updateDate(year, month, day);
        ((NumberPicker) d.findViewById(R.id.numberHours)).setValue(hour);
        ((NumberPicker) d.findViewById(R.id.numberMinuts)).setValue(slot);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void slideMenuShowsTodaysSlotsAndPagesDays() throws Exception {
        long client = setUp();
        OptionsBase.putInt("hour_min", 10);
        OptionsBase.putInt("hour_max", 12);
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date());
        reception(client, today + " 10:30:00", today + " 11:30:00");
        MainActivity main = (MainActivity) StartTest.start();
        main.findViewById(R.id.imgMenu).performClick();
        main.findViewById(R.id.lnMenuReception).performClick();
        idle();
        ListView list = main.findViewById(R.id.listReceptions);
        // 10:00 … 12:00 by 30 minutes; the hour from 10:30 covers the 11:00 slot.
        assertEquals(4, list.getCount());
        View booked = row(main, "10:30", TAP);
        assertEquals("Анна Иванова", text(booked, R.id.tvClientName));
        assertEquals("Окрашивание, Стрижка x2", text(booked, R.id.tvServices));
        assertEquals(ReceptionView.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        String date = ((TextView) main.findViewById(R.id.tvDate)).getText().toString();
        main.findViewById(R.id.btDate_next).performClick();
        assertEquals(5, list.getCount());
        main.findViewById(R.id.btDate_prev).performClick();
        assertEquals(date, ((TextView) main.findViewById(R.id.tvDate)).getText().toString());
    }

    @Test
    public void emptySlotOffersAddAndPrivateTime() {
        setUp();
        Reception a = day(2030, 4, 15);
        assertEquals("15 мая 2030 (Ср)", ((TextView) a.findViewById(R.id.tvDate)).getText().toString());
        row(a, "09:30", TAP);
        assertEquals("Новая запись, Личное время", menuItems());
        pick(R.string.reception_add);
        Intent add = shadowOf(a).getNextStartedActivity();
        assertEquals(ReceptionForm.class.getName(), add.getComponent().getClassName());
        assertEquals("add", add.getStringExtra("action"));
        assertEquals(2030, add.getIntExtra("y", 0));
        assertEquals(5, add.getIntExtra("m", 0));
        assertEquals(15, add.getIntExtra("d", 0));
        assertEquals(9, add.getIntExtra("h", 0));
        assertEquals(30, add.getIntExtra("min", 0));
        shadowOf(a).receiveResult(add, Activity.RESULT_OK, new Intent().putExtra("save", true));
        assertEquals(app().getString(R.string.reception_added), ShadowToast.getTextOfLatestToast());

        row(a, "12:00", PRESS);
        pick(R.string.reception_private_add);
        Intent priv = shadowOf(a).getNextStartedActivity();
        assertEquals("add_private", priv.getStringExtra("action"));
        assertEquals(12, priv.getIntExtra("h", 0));
    }

    @Test
    public void receptionMenuEditsDuplicatesViewsAndMarksAttendance() {
        long client = setUp();
        long past = reception(client, "2020-03-02 10:00:00", "2020-03-02 11:30:00");
        Reception a = day(2020, 2, 2);
        row(a, "10:00", PRESS);
        assertEquals("Просмотр, Изменить, Перенести, Повторить, Не пришёл, Удалить", menuItems());
        pick(R.string.reception_edit);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals("update", edit.getStringExtra("action"));
        assertEquals(past, edit.getIntExtra("id_rec", 0));
        row(a, "10:00", PRESS);
        pick(R.string.reception_duplicate);
        assertEquals("duplicate", shadowOf(a).getNextStartedActivity().getStringExtra("action"));
        row(a, "10:00", PRESS);
        pick(R.string.reception_view);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(ReceptionView.class.getName(), view.getComponent().getClassName());
        assertEquals(past, view.getIntExtra("id_rec", 0));

        row(a, "10:00", PRESS);
        pick(R.string.reception_no_come);
        assertEquals("0", value("SELECT status_come FROM calendar WHERE _id = " + past));
        row(a, "10:00", PRESS);
        pick(R.string.reception_come);
        assertEquals("1", value("SELECT status_come FROM calendar WHERE _id = " + past));

        // A reception still to come offers no attendance.
        reception(client, "2045-03-02 10:00:00", "2045-03-02 11:00:00");
        row(day(2045, 2, 2), "10:00", PRESS);
        assertEquals("Просмотр, Изменить, Перенести, Повторить, Удалить", menuItems());
    }

    @Test
    public void transferChecksOverlapsAndDeleteAsksFirst() {
        long client = setUp();
        long moved = reception(client, "2030-05-15 10:00:00", "2030-05-15 11:30:00");
        reception(client, "2030-05-16 12:00:00", "2030-05-16 13:00:00");
        Reception a = day(2030, 4, 15);
        row(a, "10:00", PRESS);
        pick(R.string.reception_transfer);
        // 11:00 next day would run into the 12:00 reception.
        dateTime(2030, 4, 16, 11, 0);
        assertEquals(app().getString(R.string.reception_intersection), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("2030-05-15 10:00:00", value("SELECT time_in FROM calendar WHERE _id = " + moved));
        // 13:00 touches it only.
        dateTime(2030, 4, 16, 13, 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app().getString(R.string.reception_transfered), ShadowToast.getTextOfLatestToast());
        assertEquals("2030-05-16 13:00:00|2030-05-16 14:30:00",
                value("SELECT time_in || '|' || time_out FROM calendar WHERE _id = " + moved));

        a = day(2030, 4, 16);
        row(a, "13:00", PRESS);
        pick(R.string.reception_delete);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.reception_deleting_message), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1", value("SELECT del FROM calendar WHERE _id = " + moved));
        assertEquals("", text(row(a, "13:00", LOOK), R.id.tvClientName).trim());
    }

    @Test
    public void shareAndSmsSendTheDefaultTextsAndMarkTheClientNotified() {
        long client = setUp();
        long id = reception(client, "2030-05-15 10:00:00", "2030-05-15 11:00:00");
        OptionsBase.putString("default_share_message", "%n, ждём вас %d в %t: %u");
        Reception a = day(2030, 4, 15);
        row(a, "10:00", LOOK).findViewById(R.id.btShare).performClick();
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Анна, ждём вас 15.05.2030 в 10:00: Окрашивание,Стрижка x2", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("1", value("SELECT notify FROM calendar WHERE _id = " + id));

        value("UPDATE calendar SET notify = 0");
        OptionsBase.putBoolean("notification_center_only_center", true);
        row(a, "10:00", LOOK).findViewById(R.id.btMess).performClick();
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+79990001122", sms.getDataString());
        assertEquals("Анна, напоминаю: вы записаны ко мне 15.05.2030 в 10:00.", sms.getStringExtra("sms_body"));
        // Marking is left to the notification centre.
        assertEquals("0", value("SELECT notify FROM calendar WHERE _id = " + id));
    }

    @Test
    public void viewShowsTheDetailsEditsDeletesAndMarksAttendance() throws Exception {
        long client = setUp();
        insert("paints", "id_site", 501, "type", "Estel", "name", "7/1", "color", "#8a5a3c");
        long own = insert("paints_user", "id_group", insert("paint_groups_user", "name", "Мои"), "name", "Медный");
        long id = reception(client, "2020-03-02 10:00:00", "2020-03-02 11:30:00", "length_hair", 2, "comment", "Чай",
                "services", "[{\"id\":1,\"count\":1,\"paint\":[501],\"paint_user\":[{\"id\":" + own
                        + ",\"text\":\"Мои - Медный\"}]},{\"id\":3,\"count\":2}]");
        Reception day = day(2020, 2, 2);
        row(day, "10:00", TAP);
        Activity v = StartTest.follow(day);
        assertEquals("2 марта 2020 10:00", text(v.getWindow().getDecorView(), R.id.tvDate) + " "
                + text(v.getWindow().getDecorView(), R.id.tvTime));
        assertEquals("1 час  30 мин.", ((TextView) v.findViewById(R.id.tvTimerText)).getText().toString());
        assertEquals("Анна Иванова", ((TextView) v.findViewById(R.id.tvClient)).getText().toString());
        assertEquals("Окрашивание (Estel - 7/1, Мои - Медный)\nСтрижка x2", ((TextView) v.findViewById(R.id.tvService)).getText().toString());
        assertEquals("1350.00", ((TextView) v.findViewById(R.id.tvPriceText)).getText().toString());
        assertEquals("Средние", ((TextView) v.findViewById(R.id.tvLength)).getText().toString());
        assertEquals("Чай", ((TextView) v.findViewById(R.id.tvComment)).getText().toString());

        TextView come = v.findViewById(R.id.tvClientCommon);
        assertEquals("Пришёл", come.getText().toString());
        come.performClick();
        assertEquals("Не пришёл", come.getText().toString());
        assertEquals("0", value("SELECT status_come FROM calendar WHERE _id = " + id));

        v.findViewById(R.id.imgEdit).performClick();
        Intent edit = shadowOf(v).getNextStartedActivity();
        assertEquals(ReceptionForm.class.getName(), edit.getComponent().getClassName());
        assertEquals("update", edit.getStringExtra("action"));
        assertEquals(id, edit.getIntExtra("id_rec", 0));

        v.findViewById(R.id.imgBarDelete).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1", value("SELECT del FROM calendar WHERE _id = " + id));
        assertEquals(app().getString(R.string.reception_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(v.isFinishing());

        // Still to come: attendance waits. Private time: no client, services or price.
        long future = reception(client, "2045-03-02 10:00:00", "2045-03-02 11:00:00");
        v = open(ReceptionView.class, new Intent().putExtra("id_rec", (int) future));
        come = v.findViewById(R.id.tvClientCommon);
        come.performClick();
        assertEquals("Ожидается", come.getText().toString());
        assertEquals("1", value("SELECT status_come FROM calendar WHERE _id = " + future));
        long own2 = reception(-1, "2045-03-02 12:00:00", "2045-03-02 13:00:00", "comment", "Обед");
        v = open(ReceptionView.class, new Intent().putExtra("id_rec", (int) own2));
        assertEquals("Личное время", ((TextView) v.findViewById(R.id.actionbar_title)).getText().toString());
        assertEquals(View.GONE, v.findViewById(R.id.tvService).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.lnClient).getVisibility());
    }
}
