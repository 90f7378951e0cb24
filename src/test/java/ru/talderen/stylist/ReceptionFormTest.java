/*
 * Robolectric tests of the ReceptionForm activity. Each test opens the form with an intent that
 * carries an action and date extras, then fills it the way a user would: the client is picked in
 * Clients, services and paints are clicked by their shown text, and the date comes from the
 * date-time dialog. After saving, the tests check the rows written to the calendar and photos
 * tables, the toasts shown, and the statements sent to the phone calendar's content resolver.
 * Picker activities are never really started: their intents are opened with open() and their
 * results handed back with receiveResult. Seeding, dialogs and day-list rows come from the
 * ReceptionsTest helpers.
 */
package ru.talderen.stylist;

import static ru.talderen.stylist.StartTest.value;
import static ru.talderen.stylist.StartTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talderen.stylist.ReceptionsTest.*;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ReceptionFormTest {

    /**
     * Extras come in name/value pairs: a String key, then its Integer. An odd count throws
     * ArrayIndexOutOfBoundsException, and a non-Integer value throws ClassCastException. A null
     * action is stored as a null extra, which one test uses to reach the form's default mode.
     */
    static ReceptionForm form(String action, Object... extras) {
        Intent intent = new Intent().putExtra("action", action);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
        return open(ReceptionForm.class, intent);
    }

    /**
     * Add mode on day d of month 5 at hour h:00. The "15 мая" assertions show that m is 1-based
     * here, unlike the 0-based months of day() and dateTime().
     */
    static ReceptionForm add(int d, int h) {
        return form("add", "y", 2030, "m", 5, "d", d, "h", h, "min", 0);
    }

    /** Hands the result of the picker to the activity that started it. */
    static void result(Activity from, Activity picker) {
        // started() removes the next started intent of from, so the picker must be the latest
        // unconsumed start. Its set code and intent are then delivered as if it had finished.
        shadowOf(from).receiveResult(started(from), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /**
     * Clicks position 0 only. getView with a null convertView builds a fresh row, which is passed
     * as the clicked view.
     */
    static void tap(Activity a, int list) {
        AdapterView<?> v = a.findViewById(list);
        v.performItemClick(v.getAdapter().getView(0, null, v), 0, v.getAdapter().getItemId(0));
        idle();
    }

    /** The view of the activity (or under the view) that shows the text, or null. */
    static View find(Object in, String text) {
        // Depth-first search that returns the first TextView, or subclass such as a button or
        // checkbox, whose text matches exactly. Callers click the result without a null check, so
        // a missing label ends in a NullPointerException.
        View root = in instanceof Activity ? ((Activity) in).getWindow().getDecorView() : (View) in;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), text);
            if (v != null) return v;
        }
        return null;
    }

    /** Picks the client in Clients (getClient mode) and the services by name. */
    static ReceptionForm booked(ReceptionForm form, String... services) {
        // peekNextStartedActivity leaves the Clients intent queued, so result() can later take it
        // through started(). Swapping the two calls would lose it.
        form.findViewById(R.id.tvClient).performClick();
        Clients clients = open(Clients.class, shadowOf(form).peekNextStartedActivity());
        tap(clients, R.id.listClient);
        result(form, clients);
        // Each service is toggled by its label. A label clicked twice is unchecked again.
        for (String service : services) find(form, service).performClick();
        return form;
    }

    static void save(ReceptionForm form) {
        form.findViewById(R.id.btSaveReception).performClick();
        idle();
    }

    @Test
    public void bookAClientWithServicesAPaintAPhotoAndADate() throws Exception {
        // setUp prices service 1 (Окрашивание) at 1000 and service 3 (Стрижка) at 500, so booking
        // both gives 1500. The client's 10 % off then makes 1350.
        setUp();
        // This single paints row is what the first grid cell of Paints picks. Its id_site 501
        // appears later in the saved services JSON.
        insert("paints", "id_site", 501, "type", "Estel", "name", "7/1", "color", "#8a5a3c");
        ReceptionForm form = add(15, 10);
        assertEquals("15 мая 2030 10:00", t(form, R.id.tvDate) + " " + t(form, R.id.tvTime));
        booked(form, "Окрашивание", "Стрижка");
        // With the client's 10 % off.
        assertEquals("Анна Иванова 1500.00 1350.00", t(form, R.id.tvClient) + " " + t(form, R.id.etPrice) + " " + t(form, R.id.etTotalPrice));

        find(form, "+ краска").performClick();
        // Paints are chosen two levels deep. Results are relayed from the innermost screen
        // outward: Paints to PaintGroups, then PaintGroups to the form.
        PaintGroups paintGroups = open(PaintGroups.class, shadowOf(form).peekNextStartedActivity());
        tap(paintGroups, R.id.listPaintInternet);
        Paints paints = open(Paints.class, shadowOf(paintGroups).peekNextStartedActivity());
        tap(paints, R.id.gvPaints);
        result(paintGroups, paints);
        result(form, paintGroups);
        assertTrue(find(form, "Estel - 7/1") != null);

        // radioLength3 is stored as length_hair 3. The 1:30 length added to the 11:30 start gives
        // the 13:00 time_out asserted below.
        form.findViewById(R.id.radioLength3).performClick();
        find(form, "1:30").performClick();
        ((EditText) form.findViewById(R.id.etComment)).setText("Чай");
        form.findViewById(R.id.lnDate).performClick();
        idle();
        // Month 4 is May in the dialog's 0-based terms, and slot 1 shows as 11:30.
        dateTime(2030, 4, 16, 11, 1);
        assertEquals("16 мая 2030 11:30", t(form, R.id.tvDate) + " " + t(form, R.id.tvTime));

        // Choosing the gallery starts a crop intent. The test writes the empty temp file that crop
        // would leave, then answers RESULT_OK, and the form lists one photo.
        form.findViewById(R.id.imgAddPhoto).performClick();
        menu(R.string.select_from_galery);
        Intent crop = shadowOf(form).peekNextStartedActivity();
        File temp = new File(form.getFilesDir(), "photo_receptions_temp/1.jpg");
        new FileOutputStream(temp).close();
        shadowOf(form).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertEquals(1, ((AdapterView<?>) form.findViewById(R.id.listPhoto)).getCount());

        // The expected row reads: price 1350 is 1500 less 10 %, price_no_sale is 1500.0, sale is
        // 10.0 with is_percent_sale 1, and the services JSON lists ids 1 and 3 in the order they
        // were clicked.
        save(form);
        assertTrue(form.isFinishing() && shadowOf(form).getResultIntent().getBooleanExtra("save", false));
        assertEquals("1|2030-05-16 11:30:00|2030-05-16 13:00:00|3|Чай|1350|1500.0|10.0|1|[{\"id\":1,\"count\":1,"
                        + "\"paint\":[501],\"paint_user\":[]},{\"id\":3,\"count\":1,\"paint\":[],\"paint_user\":[]}]",
                value("SELECT id_client||'|'||time_in||'|'||time_out||'|'||length_hair||'|'||comment||'|'||price||'|'"
                        + "||price_no_sale||'|'||sale||'|'||is_percent_sale||'|'||services FROM calendar"));
        // On save the temp photo is moved under photo_receptions and named by its photos row _id,
        // so the temp file no longer exists.
        String photo = value("SELECT _id FROM photos WHERE target_type = 'reception' AND target_id = 1");
        assertTrue(new File(form.getFilesDir(), "photo_receptions/" + photo + ".jpg").exists());
        assertFalse(temp.exists());
        assertEquals("Анна Иванова", t(row(day(2030, 4, 16), "11:30", LOOK), R.id.tvClientName));
    }

    @Test
    public void formRefusesAMissingClientServiceOrAnOverlappingTime() {
        // The existing reception runs 10:00–11:30, and the new one starts at 11:00 inside it.
        reception(setUp(), "2030-05-15 10:00:00", "2030-05-15 11:30:00");
        ReceptionForm form = add(15, 11);
        // Separators alone count as 0, in the price and in a money discount.
        ((EditText) form.findViewById(R.id.etPrice)).setText(",");
        ((EditText) form.findViewById(R.id.etSale)).setText(".");
        assertEquals("0.00", t(form, R.id.etTotalPrice));
        // Checks come in a fixed order: client first, then services, then overlap. Each save is
        // refused with its own toast, and the form stays open.
        save(form);
        assertEquals(app().getString(R.string.select_client), toast());
        save(booked(form));
        assertEquals(app().getString(R.string.select_service), toast());
        // booked() picks the client again; a second Clients round trip is harmless.
        save(booked(form, "Стрижка"));
        assertEquals(app().getString(R.string.reception_intersection), toast());
        assertFalse(form.isFinishing());
        // Private time is checked against the receptions too; right after one it is saved.
        ReceptionForm own = form("add_private", "y", 2030, "m", 5, "d", 15, "h", 11, "min", 30);
        assertEquals(View.GONE, own.findViewById(R.id.lnServices).getVisibility());
        ((EditText) own.findViewById(R.id.etSale)).setText(",");
        save(own);
        // Private time stores id_client -1 and no services.
        assertEquals("-1|2030-05-15 12:30:00|", value("SELECT id_client||'|'||time_out||'|'||ifnull(services,'') FROM calendar WHERE _id = 2"));
        // Without an action the form adds a reception.
        save(booked(form(null, "y", 2030, "m", 5, "d", 16, "h", 10, "min", 0), "Стрижка"));
        assertEquals("2030-05-16 10:00:00", value("SELECT time_in FROM calendar WHERE _id = 3"));
    }

    @Test
    public void editAndDuplicateLoadTheReception() throws Exception {
        insert("paints", "id_site", 501, "type", "Estel", "name", "7/1", "color", "#8a5a3c");
        // Count 2 on service 3 should show as "x2". Sale 10 is shown as entered, and 1800 as the
        // total.
        int id = (int) reception(setUp(), "2030-05-15 10:00:00", "2030-05-15 11:30:00", "length_hair", 2, "sale", 10,
                "price_no_sale", 2000, "price", 1800, "services", "[{\"id\":1,\"count\":1,\"paint\":[501]},{\"id\":3,\"count\":2}]");
        ReceptionForm form = form("update", "id_rec", id);
        assertEquals("Изменение записи: 15 мая 2030 10:00, Анна Иванова 2000.00 10 1800.00", t(form, R.id.actionbar_title) + ": "
                + t(form, R.id.tvDate) + " " + t(form, R.id.tvTime) + ", " + t(form, R.id.tvClient) + " "
                + t(form, R.id.etPrice) + " " + t(form, R.id.etSale) + " " + t(form, R.id.etTotalPrice));
        assertTrue(((CheckBox) find(form, "Окрашивание")).isChecked() && find(form, "Estel - 7/1") != null && find(form, "x2") != null);
        // The checked 1:30 length is derived from 10:00–11:30.
        assertTrue(((RadioButton) find(form, "1:30")).isChecked() && ((RadioButton) form.findViewById(R.id.radioLength2)).isChecked());
        // Its own time does not clash with itself.
        find(form, "2:00").performClick();
        save(form);
        assertEquals("1|2030-05-15 12:00:00", value("SELECT count(1)||'|'||max(time_out) FROM calendar"));

        // del 0 marks this photo live, so the later deletePhoto check can see whether it changed.
        long photo = insert("photos", "target_type", "reception", "target_id", id, "is_main", 1, "del", 0);
        File file = new File(app().getFilesDir(), "photo_receptions/" + photo + ".jpg");
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        ReceptionForm copy = form("duplicate", "id_rec", id);
        // A duplicate keeps the original's time, so it collides with the original.
        save(copy);
        assertEquals(app().getString(R.string.reception_intersection), toast());
        copy.findViewById(R.id.lnDate).performClick();
        idle();
        // Month 5 is June (0-based). The copy keeps the 2-hour length set by the edit above, so it
        // ends at 12:00.
        dateTime(2030, 5, 12, 10, 0);
        save(copy);
        assertEquals("2030-06-12 10:00:00|2030-06-12 12:00:00|1", value("SELECT time_in||'|'||time_out||'|'||id_client FROM calendar WHERE _id = 2"));
        // The copy gets its own photo; the original keeps its.
        assertEquals(id + "|2", value("SELECT group_concat(target_id, '|') FROM photos"));
        assertTrue(file.exists() && new File(file.getParent(), value("SELECT _id FROM photos WHERE target_id = 2") + ".jpg").exists());
        // Removing it from a further copy leaves the original's.
        form("duplicate", "id_rec", id).deletePhoto(0);
        assertEquals("0", value("SELECT del FROM photos WHERE _id = " + photo));
    }

    static String time(ContentValues event) {
        // Formats DTSTART milliseconds in the default time zone, so the result depends on the zone
        // the test has set.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(event.getAsLong(Events.DTSTART)));
    }

    @After
    public void zone() {
        // setDefault(null) returns to the JVM's own default, so the zone set by one test does not
        // leak into later ones.
        TimeZone.setDefault(null);
    }

    @Test
    public void phoneCalendarEventFollowsTheReception() {
        // The phone's zone, not GMT, in which the form stores the wall-clock times.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        setUp();
        ShadowContentResolver phone = shadowOf(app().getContentResolver());
        // Both options are needed for events: the sync switch and the calendar to write to, which
        // comes back as CALENDAR_ID 3.
        OptionsBase.putBoolean("setGoogleCalendar", true);
        OptionsBase.putInt("calendarID", 3);
        // Without WRITE_CALENDAR nothing goes to the phone's calendar.
        save(booked(add(14, 10), "Стрижка"));
        assertEquals(0, phone.getInsertStatements().size());

        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        save(booked(add(15, 10), "Окрашивание", "Стрижка"));
        ContentValues event = phone.getInsertStatements().get(0).getContentValues();
        assertEquals(Events.CONTENT_URI, phone.getInsertStatements().get(0).getUri());
        assertEquals("Stylist - Анна Иванова|Услуги:\nОкрашивание\nСтрижка|3", event.getAsString(Events.TITLE) + "|"
                + event.getAsString(Events.DESCRIPTION) + "|" + event.getAsString(Events.CALENDAR_ID));
        assertEquals("2030-05-15 10:00", time(event));
        // The URI of the linked event is CONTENT_URI plus the calendar_id stored on reception 2.
        String linked = Events.CONTENT_URI + "/" + value("SELECT calendar_id FROM calendar WHERE _id = 2");

        // Editing updates that event; editing a reception made before the option creates one.
        save(form("update", "id_rec", 2));
        assertEquals(linked, phone.getUpdateStatements().get(0).getUri().toString());
        // Reception 1 has no linked event, so updating it inserts one. That makes 2 inserts and
        // still 1 update.
        save(form("update", "id_rec", 1));
        assertEquals("2 1", phone.getInsertStatements().size() + " " + phone.getUpdateStatements().size());

        // Moving and deleting it in the day's list.
        Reception day = day(2030, 4, 15);
        // The transfer re-sends the linked event with the new 15:00 start, and deleting the moved
        // row deletes that same event.
        row(day, "10:00", PRESS);
        menu(R.string.reception_transfer);
        dateTime(2030, 4, 15, 15, 0);
        assertEquals(linked, phone.getUpdateStatements().get(1).getUri().toString());
        assertEquals("2030-05-15 15:00", time(phone.getUpdateStatements().get(1).getContentValues()));
        row(day, "15:00", PRESS);
        menu(R.string.reception_delete);
        positive();
        assertEquals(linked, phone.getDeleteStatements().get(0).getUri().toString());
    }
}
