/*
 * Drives the waiting list through Robolectric on a freshly started MainActivity. An add goes from
 * the main screen to WaitingListForm, then to the Clients picker, and back again, with each
 * started intent handed its result. The first test adds a client, refuses a second add of the same
 * client, edits the comment and removes the entry. The second test books a waiting client through
 * ReceptionForm. Every step is checked both in the list rows and in the clients and calendar
 * tables.
 */
package ru.talderen.stylist;

import static ru.talderen.stylist.StartTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talderen.stylist.ClientsTest.*;

import android.app.*;
import android.content.*;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import ru.talderen.stylist.helpers.Helper;

/** WaitingListFragment and WaitingListForm from the slide menu: add, edit, remove and book. */
@RunWith(RobolectricTestRunner.class)
public class WaitingListTest {

    /** The form asks the Clients picker for a client; the user taps the first one. */
    static WaitingListForm pickFirst(Intent start) {
        WaitingListForm form = Robolectric.buildActivity(WaitingListForm.class, start).setup().get();
        // The form has already started the picker by the end of setup, so the next started intent
        // is the picker request.
        Intent picker = next(form);
        assertEquals("getClient", picker.getStringExtra("action"));
        Clients clients = Robolectric.buildActivity(Clients.class, picker).setup().get();
        idle();
        shadowOf((ListView) clients.findViewById(R.id.listClient)).performItemClick(0);
        // The picker's own request intent is passed back so that Robolectric can match the result
        // to the request the form made.
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, shadowOf(clients).getResultIntent());
        return form;
    }

    @Test
    public void aClientIsPutOnTheListEditedAndRemoved() throws Exception {
        MainActivity main = main();
        long anna = client("Анна", "Петрова", 1, "");
        ListView list = open(main, R.id.lnMenuWaitingList, R.id.listWaitList);
        click(main, R.id.imgBarAdd);
        Intent add = next(main);
        WaitingListForm form = pickFirst(add);
        assertEquals("Петрова Анна", text(form, R.id.tvClient));
        ((EditText) form.findViewById(R.id.etComment)).setText(" после отпуска ");
        click(form, R.id.btSave);
        assertTrue(form.isFinishing());
        // The date is read right after the save, so the edit below can prove it is kept.
        String since = value("SELECT waiting_list_date FROM clients WHERE _id = " + anna);
        // Main gets the form's result the way the system would deliver it, before its rows are
        // read.
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        // The comment is stored without the spaces typed at both ends, and the row shows it in its
        // tvClientPhone field.
        assertEquals("после отпуска", row(list, 0, R.id.tvClientPhone));
        assertTrue(row(list, 0, R.id.tvWaitingTime).endsWith("cек"));

        // A client already on the list is not added twice.
        form = pickFirst(new Intent().putExtra("action", "insert"));
        // A duplicate pick makes the form finish by itself and show a toast, with no save clicked.
        assertTrue(form.isFinishing());
        assertEquals(main.getString(R.string.waiting_list_duplicate_client), ShadowToast.getTextOfLatestToast());

        // Edit keeps the waiting date.
        menu(list, 0, R.string.waiting_list_form_edit);
        form = Robolectric.buildActivity(WaitingListForm.class, next(main)).setup().get();
        assertEquals("после отпуска", text(form, R.id.etComment));
        ((EditText) form.findViewById(R.id.etComment)).setText("в пятницу");
        click(form, R.id.btSave);
        // SQL || joins the two columns with no separator, so the unchanged date followed by the
        // new comment proves both at once; only one client row exists.
        assertEquals(since + "в пятницу", value("SELECT waiting_list_date || waiting_list_comment FROM clients"));

        // Remove (class 29).
        menu(list, 0, R.string.waiting_list_menu_remove);
        confirm();
        // Removal keeps the client row and resets the date to the zero timestamp, which takes the
        // client off the list.
        assertEquals("0000-00-00 00:00:00", value("SELECT waiting_list_date FROM clients"));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void bookingAWaitingClientTakesItOffTheList() throws Exception {
        MainActivity main = main();
        // Services are inserted so the reception form has a checkbox to tick.
        new Helper(main).insertServices("hair");
        long anna = client("Анна", "Петрова", 1, "");
        // A date two days back makes the row show the day count, 2д.
        sql("UPDATE clients SET waiting_list_date = '" + ago(2) + "'");
        ListView list = open(main, R.id.lnMenuWaitingList, R.id.listWaitList);
        assertEquals("2д", row(list, 0, R.id.tvWaitingTime));
        menu(list, 0, R.string.reception_add);
        Intent book = next(main);
        // The booking request carries the client's id and is the intent the reception form is
        // built from below.
        assertEquals(anna, book.getLongExtra("idClient", 0));

        ReceptionForm form = Robolectric.buildActivity(ReceptionForm.class, book).setup().get();
        // Ticks the first service checkbox that the form keeps in cbServices, before saving.
        form.cbServices.values().iterator().next().performClick();
        click(form, R.id.btSaveReception);
        assertTrue(form.isFinishing());
        // Saving the booking both clears the waiting date and writes a calendar row for the same
        // client.
        assertEquals("0000-00-00 00:00:00", value("SELECT waiting_list_date FROM clients"));
        assertEquals(String.valueOf(anna), value("SELECT id_client FROM calendar"));
    }
}
