/*
 * Robolectric tests that reach ClientForm and Contacts the way a user does. Each test takes the
 * clients list of MainActivity, picks an item from the add icon's menu, builds the activity from
 * the intent MainActivity started, fills views or taps rows, saves, and then reads the stored
 * clients rows back through StartTest.value. Book is registered as a provider under the
 * "com.android.contacts" authority, so contact lookups by the form and by Contacts are answered
 * from BOOK. The helpers add, phone and type build on the statically imported ClientsTest helpers,
 * and those helpers expect main() to have run first.
 */
package ru.talderen.stylist;

import static ru.talderen.stylist.StartTest.value;
import static ru.talderen.stylist.StartTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talderen.stylist.ClientsTest.*;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.database.*;
import android.graphics.*;
import android.net.*;
import android.view.*;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.*;

/** ClientForm (add, update, add_contact) and Contacts, started from the clients list. */
@RunWith(RobolectricTestRunner.class)
public class ClientFormTest {

    /**
     * Expected phone column for Анна after saving both of her numbers. Spaces, brackets and dashes
     * are dropped and a leading plus is kept, so "+7 (912) 000-00-01" is stored as "+79120000001"
     * and "8 912 000 00 02" as "89120000002". Only the second number has main set to true.
     */
    static final String TWO = "[{\"number\":\"+79120000001\",\"main\":false},{\"number\":\"89120000002\",\"main\":true}]";
    /** The address book: contact id, name, number, super-primary. */
    static final String[][] BOOK = {{"1", "Анна Мария Иванова", "+7 (912) 000-00-01", "0"},
            {"1", "Анна Мария Иванова", "8 912 000 00 02", "1"}, {"2", "Борис", "+79120000003", "0"},
            {"3", "Вера Смирнова", "+79120000009", "0"}};

    /** Contacts, their phones and single phone rows (ids 1..4) over BOOK. */
    public static class Book extends ContentProvider {
        /**
         * Serves two URI shapes, each with the columns _id, display_name, data1 and
         * is_super_primary. The path "/contacts" gives one row per contact, and its _id is the
         * contact id. A path matching "/data/phones..." gives phone rows, and their _id is the
         * BOOK index plus one. Any other path, and any path that contains "filter", gives null.
         */
        @Override public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
            boolean people = uri.getPath().equals("/contacts");
            // By operator precedence this reads as (not people and not a phones path) or a filter
            // path.
            if (!people && !uri.getPath().matches("/data/phones.*") || uri.getPath().contains("filter")) return null;
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "display_name", "data1", "is_super_primary"});
            for (int i = 0; i < BOOK.length; i++) {
                String[] p = BOOK[i];
                // For contacts, only the first of a run of rows with the same id is kept, so ids
                // 1, 2 and 3 come out once each. For phones, "/data/phones/1" matches index 0
                // only. The trailing space in "contact_id = 1 " keeps that where clause from also
                // matching contact 10.
                if (people ? (i == 0 || !p[0].equals(BOOK[i - 1][0])) && (where.startsWith("has") || where.equals("_id = " + p[0]))
                        : uri.getLastPathSegment().equals("" + (i + 1)) || where != null && where.startsWith("contact_id = " + p[0] + " "))
                    c.addRow(new Object[]{people ? p[0] : i + 1, p[1], p[2], p[3]});
            }
            // The cursor can be empty if nothing matched, but it is never null at this point.
            return c;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Writes change nothing: insert returns null, and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /** From the clients list of a group, the add icon's menu item. */
    static Intent add(MainActivity main, boolean second, int item) {
        open(main, R.id.lnMenuClients, R.id.listClient);
        if (second) click(main, R.id.btGroupClients_next);
        click(main, R.id.imgBarAdd);
        pick(item);
        return next(main);
    }

    /**
     * Finds a view inside the row-th phone row of lnPhones. If no row exists at that index,
     * getChildAt returns null and the lookup throws.
     */
    static View phone(Activity form, int row, int id) {
        return ((ViewGroup) form.findViewById(R.id.lnPhones)).getChildAt(row).findViewById(id);
    }

    /**
     * Sets the text directly, so no key events are sent.
     */
    static void type(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    @Test
    public void aClientIsAddedFromTheListAndUpdated() throws Exception {
        MainActivity main = main();
        Intent add = add(main, true, R.string.write_in_form);
        assertEquals(2, add.getIntExtra("id_group_clients", 0));
        // setup() runs the form through create, start and resume, so its views exist before the
        // test types into them.
        ClientForm form = Robolectric.buildActivity(ClientForm.class, add).setup().get();
        // The spaces around the name are deliberate: the query below finds the client by
        // name_lower 'анна', which shows that the name is trimmed and lowercased.
        type(form, R.id.etName, " Анна ");
        type(form, R.id.etSurname, "Петрова");
        ((EditText) phone(form, 0, R.id.etPhone)).setText("+7 (912) 000-00-01");
        // Adds a second phone row at index 1.
        click(form, R.id.imgAddPhone);
        ((EditText) phone(form, 1, R.id.etPhone)).setText("8 912 000 00 02");
        // Marking row 1 as main is why TWO has main true on the second number.
        phone(form, 1, R.id.imgMain).performClick();
        click(form, R.id.tvBirthday);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so month 2 is March, and the birthday is stored as
        // '05.03.1990'.
        date.updateDate(1990, 2, 5);
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the dialog's posted callback so tvBirthday is filled before the form is saved.
        idle();
        // Picks the radio button with view id 1. The saved id_group is then 1, even though the
        // form was opened for group 2.
        form.findViewById(R.id.rgClientGroups).findViewById(1).performClick();
        click(form, R.id.client_form_save);
        assertEquals(TWO, value("SELECT phone FROM clients WHERE name_lower = 'анна' AND birthday = '05.03.1990' AND id_group = 1"));

        // Back on the list, the new client's group is shown with it.
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        // Row 0 shows the trimmed name joined to the surname.
        assertEquals("Анна Петрова", row((ListView) main.findViewById(R.id.listClient), 0, R.id.tvClientName));
        assertEquals(main.getString(R.string.client_saved), ShadowToast.getTextOfLatestToast());

        // There is only one client at this point, so the single _id fetched from the table is the
        // one to update. value returns a String, which is why it is parsed to a long.
        form = Robolectric.buildActivity(ClientForm.class, new Intent().putExtra("action", "update")
                .putExtra("idClient", Long.parseLong(value("SELECT _id FROM clients")))).setup().get();
        assertEquals("05.03.1990", text(form, R.id.tvBirthday));
        // Removes the first phone row, leaving only the second, main number.
        phone(form, 0, R.id.imgDelete).performClick();
        type(form, R.id.etSurname, "Сидорова");
        click(form, R.id.client_form_save);
        // COUNT(1) || phone puts the row count in front of the phone JSON. The leading "1" shows
        // that saving updated the existing row and did not insert a new one.
        assertEquals("1[{\"number\":\"89120000002\",\"main\":true}]", value("SELECT COUNT(1) || phone FROM clients"));
    }

    @Test
    public void theFormRefusesAnEmptyNameAndAPhoneOfAnotherClient() throws Exception {
        main();
        // Вера's stored number is the one the form is given again below.
        client("Вера", "Смирнова", 1, "+79120000009");
        ClientForm form = Robolectric.buildActivity(ClientForm.class, new Intent().putExtra("action", "add")).setup().get();
        // A name of only a space is refused, so the name is trimmed before the empty check.
        type(form, R.id.etName, " ");
        click(form, R.id.client_form_save);
        assertEquals(form.getString(R.string.enter_name), ShadowToast.getTextOfLatestToast());
        type(form, R.id.etName, "Анна");
        // The number of another client opens the duplicate dialog (class 18).
        ((EditText) phone(form, 0, R.id.etPhone)).setText("+7 912 000-00-09");
        click(form, R.id.client_form_save);
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("Вера Смирнова"));
        // Confirming the dialog leaves the form open and adds nothing, so only Вера's row remains.
        confirm();
        assertFalse(form.isFinishing());
        assertEquals("1", value("SELECT COUNT(1) FROM clients"));
        // Without an action the form creates a client.
        form = Robolectric.buildActivity(ClientForm.class).setup().get();
        type(form, R.id.etName, "Борис");
        // No phone was typed, so the empty phone row is not stored and the column holds "[]".
        click(form, R.id.client_form_save);
        assertEquals("[]", value("SELECT phone FROM clients WHERE name = 'Борис'"));
    }

    @Test
    public void aPickedContactFillsTheFormWithItsPhoto() throws Exception {
        MainActivity main = main();
        // Must be registered before the picked contact URI is resolved, or the form would find no
        // contact data.
        Robolectric.setupContentProvider(Book.class, "com.android.contacts");
        // The started intent is the contact picker. The result fed back below names phone row 1 in
        // BOOK.
        Intent picker = add(main, false, R.string.add_from_contacts);
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1")));
        // MainActivity starts ClientForm once the pick arrives. The bitmap is attached to that
        // intent as the photo extra.
        Intent add = next(main).putExtra("photo", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // Turning the device recreates the form; the photo is listed once.
        ClientForm form = Robolectric.buildActivity(ClientForm.class, add).setup().recreate().get();
        // Row 1 of BOOK gives "Анна Мария Иванова" and "+7 (912) 000-00-01". The name is split at
        // its first space into "Анна" and "Мария Иванова", and the number is stored without
        // punctuation.
        assertEquals("Анна|Мария Иванова|+79120000001", text(form, R.id.etName) + "|" + text(form, R.id.etSurname)
                + "|" + ((EditText) phone(form, 0, R.id.etPhone)).getText());
        assertEquals(1, ((android.widget.AdapterView<?>) form.findViewById(R.id.listPhoto)).getCount());
        click(form, R.id.client_form_save);
        // The photo row is linked to the new client through target_type 'client' and target_id.
        // The saved file is named after that photo row's id under photo_clients.
        String photo = value("SELECT p._id FROM photos p, clients c WHERE p.target_type = 'client' AND p.target_id = c._id");
        assertTrue(new File(form.getFilesDir(), "photo_clients/" + photo + ".jpg").exists());
    }

    @Test
    public void severalContactsBecomeClientsOfTheGroup() throws Exception {
        MainActivity main = main();
        Robolectric.setupContentProvider(Book.class, "com.android.contacts");
        // Вера's number is the same as contact 3 in BOOK.
        client("Вера", "Смирнова", 1, "+79120000009");
        Intent many = add(main, true, R.string.clients_add_several_contacts);
        // Granted before Contacts is built, so it loads the address book without asking for
        // permission.
        grant(Manifest.permission.READ_CONTACTS);
        java.util.List<Runnable> loading = new java.util.ArrayList<>();
        // Queued AsyncTask work is added to loading instead of being run, so the test decides when
        // loading happens.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        Contacts contacts = Robolectric.buildActivity(Contacts.class, many).setup().get();
        ListView list = contacts.findViewById(R.id.listContacts);
        // While the contacts load in the background the list's data stays as the list last saw it.
        loading.get(0).run();
        assertEquals(0, list.getAdapter().getCount());
        row(list, 0, R.id.tvName);
        // Taps the three contact rows for Анна, Борис and Вера in turn.
        for (int i = 0; i < 3; i++) shadowOf(list).performItemClick(i);
        // Check-all leaves out the contact that already is a client.
        click(contacts, R.id.cbCheckAll);
        // Вера, contact 3 in BOOK, is already a client, so check-all leaves her unchecked.
        assertFalse(contacts.checkedContacts.get(3));
        click(contacts, R.id.tvAdd);
        // Waits for the background insertion to finish. idle() then runs what it posted, including
        // finishing the activity.
        contacts.addThread.join();
        idle();
        assertTrue(contacts.isFinishing());
        assertEquals(2, shadowOf(contacts).getResultIntent().getIntExtra("id_group_clients", 0));
        // Contact 1's two phone rows are merged into one client. The row with is_super_primary "1"
        // becomes the main number, and the display name is split as in the form.
        assertEquals(TWO, value("SELECT phone FROM clients WHERE name = 'Анна' AND surname = 'Мария Иванова' AND id_group = 2"));
        // Борис has only one number, so it is marked main although its is_super_primary is "0".
        assertEquals("[{\"number\":\"+79120000003\",\"main\":true}]", value("SELECT phone FROM clients WHERE name = 'Борис'"));
        // Three rows: Вера, who was already there, plus Анна and Борис. Вера was not added a
        // second time.
        assertEquals("3", value("SELECT COUNT(1) FROM clients"));
    }
}
