package ru.talderen.stylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talderen.stylist.ReceptionsTest.*;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.provider.CalendarContract;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ReceptionFormTest {

    static ReceptionForm add(int y, int m, int d, int h, int min) {
        return open(ReceptionForm.class, new Intent().putExtra("action", "add")
                .putExtra("y", y).putExtra("m", m).putExtra("d", d).putExtra("h", h).putExtra("min", min));
    }

    /** Starts the activity that `from` started, lets the given action pick in it, and hands its result back. */
    static void result(Activity from, Activity picker) {
        Intent started = shadowOf(from).getNextStartedActivity();
        shadowOf(from).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    static void tap(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    static View find(Activity a, String text) {
        return find(a.findViewById(android.R.id.content), text);
    }

    static String field(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Picks the client in Clients (getClient mode) and the services by name. */
    static ReceptionForm booked(ReceptionForm form, String... services) {
        form.findViewById(R.id.tvClient).performClick();
        Clients clients = open(Clients.class, shadowOf(form).peekNextStartedActivity());
        tap((AdapterView<?>) clients.findViewById(R.id.listClient), 0);
        result(form, clients);
        for (String service : services) find(form, service).performClick();
        return form;
    }

    static void save(ReceptionForm form) {
        form.findViewById(R.id.btSaveReception).performClick();
        idle();
    }

    @Test
    public void bookAClientWithServicesAPaintAPhotoAndADate() throws Exception {
        setUp();
        insert("paints", "id_site", 501, "type", "Estel", "name", "7/1", "color", "#8a5a3c");
        ReceptionForm form = add(2030, 5, 15, 10, 0);
        assertEquals("15 мая 2030 10:00", field(form, R.id.tvDate) + " " + field(form, R.id.tvTime));
        booked(form, "Окрашивание", "Стрижка");
        assertEquals("Анна Иванова", field(form, R.id.tvClient));
        // The client's 10 % discount.
        assertEquals("1500.00", field(form, R.id.etPrice));
        assertEquals("1350.00", field(form, R.id.etTotalPrice));

        find(form, "+ краска").performClick();
        Intent groups = shadowOf(form).peekNextStartedActivity();
        assertEquals("getPaint", groups.getStringExtra("action"));
        PaintGroups paintGroups = open(PaintGroups.class, groups);
        tap((AdapterView<?>) paintGroups.findViewById(R.id.listPaintInternet), 0);
        Paints paints = open(Paints.class, shadowOf(paintGroups).peekNextStartedActivity());
        tap((AdapterView<?>) paints.findViewById(R.id.gvPaints), 0);
        result(paintGroups, paints);
        result(form, paintGroups);
        assertTrue(find(form, "Estel - 7/1") != null);

        form.findViewById(R.id.radioLength3).performClick();
        find(form, "1:30").performClick();
        ((EditText) form.findViewById(R.id.etComment)).setText("Чай");
        form.findViewById(R.id.lnDate).performClick();
        idle();
        dateTime(2030, 4, 16, 11, 1);
        assertEquals("16 мая 2030 11:30", field(form, R.id.tvDate) + " " + field(form, R.id.tvTime));

        form.findViewById(R.id.imgAddPhoto).performClick();
        pick(R.string.select_from_galery);
        Intent crop = shadowOf(form).peekNextStartedActivity();
        assertEquals("galery", crop.getStringExtra("resource"));
        File temp = new File(form.getFilesDir(), "photo_receptions_temp/1.jpg");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(new byte[]{1, 2, 3});
        }
        shadowOf(form).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertEquals(1, ((AdapterView<?>) form.findViewById(R.id.listPhoto)).getAdapter().getCount());

        save(form);
        assertTrue(form.isFinishing());
        assertTrue(shadowOf(form).getResultIntent().getBooleanExtra("save", false));
        assertEquals("1|2030-05-16 11:30:00|2030-05-16 13:00:00|3|Чай|1350|1500.0|10.0|1|"
                        + "[{\"id\":1,\"count\":1,\"paint\":[501],\"paint_user\":[]},{\"id\":3,\"count\":1,\"paint\":[],\"paint_user\":[]}]",
                value("SELECT id_client||'|'||time_in||'|'||time_out||'|'||length_hair||'|'||comment||'|'||price||'|'"
                        + "||price_no_sale||'|'||sale||'|'||is_percent_sale||'|'||services FROM calendar"));
        String photo = value("SELECT _id FROM photos WHERE target_type = 'reception' AND target_id = 1");
        assertTrue(new File(form.getFilesDir(), "photo_receptions/" + photo + ".jpg").exists());
        assertFalse(temp.exists());

        // Shown on its day.
        assertEquals("Анна Иванова", text(row(day(2030, 4, 16), "11:30", LOOK), R.id.tvClientName));
    }

    @Test
    public void formRefusesAMissingClientServiceOrAnOverlappingTime() {
        long client = setUp();
        reception(client, "2030-05-15 10:00:00", "2030-05-15 11:30:00");
        ReceptionForm form = add(2030, 5, 15, 11, 0);
        save(form);
        assertEquals(app().getString(R.string.select_client), ShadowToast.getTextOfLatestToast());
        booked(form);
        save(form);
        assertEquals(app().getString(R.string.select_service), ShadowToast.getTextOfLatestToast());
        find(form, "Стрижка").performClick();
        save(form);
        assertEquals(app().getString(R.string.reception_intersection), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // Private time is checked against the receptions too; right after one it is saved.
        ReceptionForm own = open(ReceptionForm.class, new Intent().putExtra("action", "add_private")
                .putExtra("y", 2030).putExtra("m", 5).putExtra("d", 15).putExtra("h", 11).putExtra("min", 30));
        assertEquals(View.GONE, own.findViewById(R.id.lnServices).getVisibility());
        save(own);
        assertTrue(own.isFinishing());
        assertEquals("-1|2030-05-15 12:30:00|", value("SELECT id_client||'|'||time_out||'|'||ifnull(services,'') FROM calendar WHERE _id = 2"));
    }

    @Test
    public void discountFollowsItsTypeAndLimits() {
        setUp();
        ReceptionForm form = booked(add(2030, 5, 15, 10, 0), "Окрашивание");
        form.findViewById(R.id.tvSalePercentPlus).performClick();
        assertEquals("15|850.00", field(form, R.id.etSale) + "|" + field(form, R.id.etTotalPrice));
        ((EditText) form.findViewById(R.id.etSale)).setText("150");
        assertEquals("100|0.00", field(form, R.id.etSale) + "|" + field(form, R.id.etTotalPrice));
        form.findViewById(R.id.tvSalePercentPlus).performClick();
        assertEquals("100", field(form, R.id.etSale));
        form.findViewById(R.id.cbPercent).performClick();
        assertEquals("0|1000.00", field(form, R.id.etSale) + "|" + field(form, R.id.etTotalPrice));
        ((EditText) form.findViewById(R.id.etSale)).setText("250.50");
        ((EditText) form.findViewById(R.id.etPrice)).setText("1500,50");
        assertEquals("1250.00", field(form, R.id.etTotalPrice));
        save(form);
        assertEquals("1250|1500.5|250.5|0", value("SELECT price||'|'||price_no_sale||'|'||sale||'|'||is_percent_sale FROM calendar"));
    }

    @Test
    public void editAndDuplicateLoadTheReception() {
        long client = setUp();
        insert("paints", "id_site", 501, "type", "Estel", "name", "7/1", "color", "#8a5a3c");
        long id = reception(client, "2030-05-15 10:00:00", "2030-05-15 11:30:00", "length_hair", 2, "sale", 10,
                "price_no_sale", 2000, "price", 1800, "services", "[{\"id\":1,\"count\":1,\"paint\":[501]},{\"id\":3,\"count\":2}]");
        ReceptionForm form = open(ReceptionForm.class, new Intent().putExtra("action", "update").putExtra("id_rec", (int) id));
        assertEquals("Изменение записи", field(form, R.id.actionbar_title));
        assertEquals("15 мая 2030 10:00", field(form, R.id.tvDate) + " " + field(form, R.id.tvTime));
        assertTrue(((CheckBox) find(form, "Окрашивание")).isChecked());
        assertTrue(find(form, "Estel - 7/1") != null);
        assertTrue(find(form, "x2") != null);
        assertTrue(((RadioButton) find(form, "1:30")).isChecked());
        assertTrue(((RadioButton) form.findViewById(R.id.radioLength2)).isChecked());
        assertEquals("Анна Иванова|2000.00|10|1800.00", field(form, R.id.tvClient) + "|" + field(form, R.id.etPrice)
                + "|" + field(form, R.id.etSale) + "|" + field(form, R.id.etTotalPrice));
        // Its own time does not clash with itself.
        find(form, "2:00").performClick();
        save(form);
        assertTrue(form.isFinishing());
        assertEquals("1|2030-05-15 12:00:00", value("SELECT count(1)||'|'||max(time_out) FROM calendar"));

        ReceptionForm copy = open(ReceptionForm.class, new Intent().putExtra("action", "duplicate").putExtra("id_rec", (int) id));
        assertEquals("Повтор записи", field(copy, R.id.actionbar_title));
        save(copy);
        assertEquals(app().getString(R.string.reception_intersection), ShadowToast.getTextOfLatestToast());
        copy.findViewById(R.id.lnDate).performClick();
        idle();
        dateTime(2030, 5, 12, 10, 0);
        save(copy);
        assertEquals("2030-06-12 10:00:00|2030-06-12 12:00:00|1", value("SELECT time_in||'|'||time_out||'|'||id_client FROM calendar WHERE _id = 2"));
    }

    @Test
    public void phoneCalendarEventFollowsTheReception() {
        long client = setUp();
        ShadowContentResolver phone = shadowOf(app().getContentResolver());
        OptionsBase.putBoolean("setGoogleCalendar", true);
        OptionsBase.putInt("calendarID", 3);
        // Without WRITE_CALENDAR nothing goes to the phone's calendar.
        save(booked(add(2030, 5, 14, 10, 0), "Стрижка"));
        assertEquals(0, phone.getInsertStatements().size());

        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        save(booked(add(2030, 5, 15, 10, 0), "Окрашивание", "Стрижка"));
        ShadowContentResolver.InsertStatement insert = phone.getInsertStatements().get(0);
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getUri());
        ContentValues event = insert.getContentValues();
        assertEquals("Stylist - Анна Иванова", event.getAsString(CalendarContract.Events.TITLE));
        assertEquals("Услуги:\nОкрашивание\nСтрижка", event.getAsString(CalendarContract.Events.DESCRIPTION));
        assertEquals(3L, (long) event.getAsLong(CalendarContract.Events.CALENDAR_ID));
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(event.getAsLong(CalendarContract.Events.DTSTART));
        assertEquals("2030-05-15 10:00", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(start.getTime()));
        String linked = value("SELECT calendar_id FROM calendar WHERE _id = 2");
        assertEquals(insert.getUri() + "/" + linked, "content://com.android.calendar/events/" + linked);

        // Editing updates that event; editing a reception made before the option creates one.
        save(open(ReceptionForm.class, new Intent().putExtra("action", "update").putExtra("id_rec", 2)));
        assertEquals(CalendarContract.Events.CONTENT_URI + "/" + linked, phone.getUpdateStatements().get(0).getUri().toString());
        save(open(ReceptionForm.class, new Intent().putExtra("action", "update").putExtra("id_rec", 1)));
        assertEquals(2, phone.getInsertStatements().size());
        assertEquals(1, phone.getUpdateStatements().size());

        // Moving and deleting it in the day's list.
        Reception day = day(2030, 4, 15);
        row(day, "10:00", PRESS);
        pick(R.string.reception_transfer);
        dateTime(2030, 4, 15, 15, 0);
        assertEquals(2, phone.getUpdateStatements().size());
        row(day, "15:00", PRESS);
        pick(R.string.reception_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(CalendarContract.Events.CONTENT_URI + "/" + linked, phone.getDeleteStatements().get(0).getUri().toString());
    }
}
