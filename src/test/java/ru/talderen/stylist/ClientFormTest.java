package ru.talderen.stylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talderen.stylist.ClientsTest.*;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** ClientForm (add, update, add_contact) and Contacts, started from the clients list. */
@RunWith(RobolectricTestRunner.class)
public class ClientFormTest {

    /** The address book: contact id, name, number, super-primary. */
    static final String[][] BOOK = {{"1", "Анна Мария Иванова", "+7 (912) 000-00-01", "0"},
            {"1", "Анна Мария Иванова", "8 912 000 00 02", "1"}, {"2", "Борис", "+79120000003", "0"},
            {"3", "Вера Смирнова", "+79120000009", "0"}};

    /** A contacts provider over BOOK: contacts, their phones and single phone rows. */
    public static class Book extends ContentProvider {
        @Override public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
            boolean contacts = uri.getPath().equals("/contacts");
            if (!contacts && (!uri.getPath().startsWith("/data/phones") || uri.getPath().contains("filter"))) return null;
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "display_name", "data1", "is_super_primary"});
            for (int i = 0; i < BOOK.length; i++) {
                String[] p = BOOK[i];
                boolean pick = contacts ? (i == 0 || !p[0].equals(BOOK[i - 1][0])) && (where == null
                        || !where.startsWith("_id") || where.equals("_id = " + p[0]))
                        : uri.getLastPathSegment().equals(String.valueOf(i + 1))
                        || where != null && where.startsWith("contact_id = " + p[0] + " ");
                if (pick) c.addRow(new Object[]{contacts ? p[0] : i + 1, p[1], p[2], p[3]});
            }
            return c;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    static EditText phone(Activity form, int row) {
        return ((android.view.ViewGroup) form.findViewById(R.id.lnPhones)).getChildAt(row).findViewById(R.id.etPhone);
    }

    static void save(Activity form) {
        form.findViewById(R.id.client_form_save).performClick();
        idle();
    }

    static long count(String where) {
        return Long.parseLong(value("SELECT COUNT(1) FROM clients WHERE " + where));
    }

    @Test
    public void aClientAddedFromTheListIsStoredAndListed() throws Exception {
        MainActivity main = main();
        open(main, R.id.lnMenuClients);
        main.findViewById(R.id.btGroupClients_next).performClick();
        main.findViewById(R.id.imgBarAdd).performClick();
        idle();
        pick(R.string.write_in_form);
        Intent add = next(main);
        assertEquals(2, add.getIntExtra("id_group_clients", 0));
        ClientForm form = Robolectric.buildActivity(ClientForm.class, add).setup().get();

        ((EditText) form.findViewById(R.id.etName)).setText(" Анна ");
        ((EditText) form.findViewById(R.id.etSurname)).setText("Петрова");
        phone(form, 0).setText("+7 (912) 000-00-01");
        form.findViewById(R.id.imgAddPhone).performClick();
        phone(form, 1).setText("8 912 000 00 02");
        ((android.view.View) phone(form, 1).getParent()).findViewById(R.id.imgMain).performClick();
        form.findViewById(R.id.tvBirthday).performClick();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(1990, 2, 5);
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("05.03.1990", text(form, R.id.tvBirthday));
        form.findViewById(R.id.rgClientGroups).findViewById(1).performClick();
        save(form);

        assertTrue(form.isFinishing());
        Intent result = shadowOf(form).getResultIntent();
        assertEquals(1, result.getIntExtra("id_group_clients", 0));
        assertEquals("[{\"number\":\"+79120000001\",\"main\":false},{\"number\":\"89120000002\",\"main\":true}]",
                value("SELECT phone FROM clients WHERE name_lower = 'анна' AND birthday = '05.03.1990' AND id_group = 1"));

        // Back on the list, the group of the new client is shown with it.
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, result);
        idle();
        assertEquals("Семья", text(main, R.id.tvGroupClients));
        assertEquals("Анна Петрова", row((ListView) main.findViewById(R.id.listClient), 0, R.id.tvClientName));
        assertEquals(main.getString(R.string.client_saved), ShadowToast.getTextOfLatestToast());

        // Update: the form opens filled in, a phone is removed, the row is rewritten.
        long id = Long.parseLong(value("SELECT _id FROM clients"));
        form = Robolectric.buildActivity(ClientForm.class, new Intent().putExtra("action", "update")
                .putExtra("idClient", id)).setup().get();
        assertEquals("Анна", ((TextView) form.findViewById(R.id.etName)).getText().toString());
        assertEquals("05.03.1990", text(form, R.id.tvBirthday));
        ((android.view.View) phone(form, 0).getParent()).findViewById(R.id.imgDelete).performClick();
        ((EditText) form.findViewById(R.id.etSurname)).setText("Сидорова");
        save(form);
        assertEquals(1, count("1"));
        assertEquals("[{\"number\":\"89120000002\",\"main\":true}]",
                value("SELECT phone FROM clients WHERE surname = 'Сидорова' AND id_group = 1"));
    }

    @Test
    public void theFormRefusesWhatItChecks() throws Exception {
        main();
        long vera = client("Вера", "Смирнова", 1, "[{\"number\":\"+79120000009\",\"main\":true}]");
        client("Галина", "Без телефона", 1, "[]");
        ClientForm form = Robolectric.buildActivity(ClientForm.class, new Intent().putExtra("action", "add")).setup().get();
        EditText name = form.findViewById(R.id.etName);
        EditText email = form.findViewById(R.id.etEmail);
        Object[][] steps = {{"  ", "", "+79120000005", R.string.enter_name},
                {"Анна", "anna@", "+79120000005", R.string.client_form_incorrect_email},
                {"Анна", "anna@mail.ru", "12-34", R.string.phone_min_digital}};
        for (Object[] step : steps) {
            name.setText((String) step[0]);
            email.setText((String) step[1]);
            phone(form, 0).setText((String) step[2]);
            save(form);
            assertEquals(form.getString((Integer) step[3]), ShadowToast.getTextOfLatestToast());
        }
        // No phone marked main.
        phone(form, 0).setText("+79120000005");
        form.findViewById(R.id.imgAddPhone).performClick();
        ((android.view.View) phone(form, 1).getParent()).findViewById(R.id.imgMain).performClick();
        ((android.view.View) phone(form, 1).getParent()).findViewById(R.id.imgDelete).performClick();
        save(form);
        assertEquals(form.getString(R.string.client_form_change_phone), ShadowToast.getTextOfLatestToast());

        // A number of another client opens the duplicate dialog (class 18) and saves nothing.
        ((android.view.View) phone(form, 0).getParent()).findViewById(R.id.imgMain).performClick();
        phone(form, 0).setText("+7 912 000-00-09");
        save(form);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Вера Смирнова"));
        confirm();
        assertFalse(dialog.isShowing());

        // Without phones, the same name and surname as a phoneless client is refused.
        name.setText("Галина");
        ((EditText) form.findViewById(R.id.etSurname)).setText("Без телефона");
        phone(form, 0).setText("");
        save(form);
        assertEquals(form.getString(R.string.client_form_duplicate_name), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertEquals(2, count("1"));
        assertEquals(vera, Long.parseLong(value("SELECT _id FROM clients WHERE phone LIKE '%09\"%'")));
    }

    @Test
    public void aPickedContactFillsTheFormWithItsPhoto() throws Exception {
        MainActivity main = main();
        Robolectric.setupContentProvider(Book.class, "com.android.contacts");
        open(main, R.id.lnMenuClients);
        main.findViewById(R.id.imgBarAdd).performClick();
        idle();
        pick(R.string.add_from_contacts);
        Intent picker = next(main);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1")));
        Intent add = next(main);
        assertEquals("add_contact", add.getStringExtra("action"));
        assertEquals("+7 (912) 000-00-01", add.getStringExtra("phone"));

        // The picked contact's photo travels in the intent and joins the strip.
        add.putExtra("photo", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        ClientForm form = Robolectric.buildActivity(ClientForm.class, add).setup().get();
        assertEquals("Анна", ((TextView) form.findViewById(R.id.etName)).getText().toString());
        assertEquals("Мария Иванова", ((TextView) form.findViewById(R.id.etSurname)).getText().toString());
        assertEquals("+79120000001", phone(form, 0).getText().toString());
        assertEquals(1, ((android.widget.AdapterView<?>) form.findViewById(R.id.listPhoto)).getCount());
        save(form);
        String photo = value("SELECT _id FROM photos WHERE target_type = 'client' AND target_id = "
                + value("SELECT _id FROM clients WHERE surname = 'Мария Иванова'"));
        assertTrue(new File(form.getFilesDir(), "photo_clients/" + photo + ".jpg").exists());
        assertEquals(0, new File(form.getFilesDir(), "photo_clients_temp").list().length);
    }

    @Test
    public void severalContactsBecomeClientsOfTheGroup() throws Exception {
        MainActivity main = main();
        Robolectric.setupContentProvider(Book.class, "com.android.contacts");
        client("Вера", "Смирнова", 1, "[{\"number\":\"+79120000009\",\"main\":true}]");
        open(main, R.id.lnMenuClients);
        main.findViewById(R.id.btGroupClients_next).performClick();
        main.findViewById(R.id.imgBarAdd).performClick();
        idle();
        pick(R.string.clients_add_several_contacts);
        Intent many = next(main);
        assertEquals(Contacts.class.getName(), many.getComponent().getClassName());

        // Without READ_CONTACTS the screen asks, and a refusal closes it.
        Contacts contacts = Robolectric.buildActivity(Contacts.class, many).setup().get();
        contacts.onRequestPermissionsResult(10, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{-1});
        assertTrue(contacts.isFinishing());

        grant(Manifest.permission.READ_CONTACTS);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        contacts = Robolectric.buildActivity(Contacts.class, many).setup().get();
        idle();
        ListView list = contacts.findViewById(R.id.listContacts);
        assertEquals(3, list.getAdapter().getCount());
        row(list, 0, R.id.tvName);
        for (int i = 0; i < 3; i++) shadowOf(list).performItemClick(i);
        assertFalse(contacts.mSparseBooleanArray.get(3));
        contacts.findViewById(R.id.tvAdd).performClick();
        contacts.myThread.join();
        idle();

        assertTrue(contacts.isFinishing());
        assertEquals(2, shadowOf(contacts).getResultIntent().getIntExtra("id_group_clients", 0));
        assertEquals("[{\"number\":\"+79120000001\",\"main\":false},{\"number\":\"89120000002\",\"main\":true}]",
                value("SELECT phone FROM clients WHERE name = 'Анна' AND surname = 'Мария Иванова' AND id_group = 2"));
        assertEquals("[{\"number\":\"+79120000003\",\"main\":true}]",
                value("SELECT phone FROM clients WHERE name = 'Борис' AND id_group = 2"));
        assertEquals(3, count("1"));
    }
}
