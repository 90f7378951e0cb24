/*
 * Robolectric tests of the clients list, the client card, the absence and violator lists, history
 * and SMS delivery. They share static helpers that ClientFormTest and ClientGroupsTest also
 * import. main() signs in, starts MainActivity and adds the default groups. Rows are inserted
 * directly through StartTest.insert. Screens are driven by clicks followed by idle(), and dialogs
 * and popups are reached through the latest shadow dialog or popup menu. Intents the screens start
 * are read one at a time with next(). Background senders and loaders are joined before their
 * results are checked.
 */
package ru.talderen.stylist;

import static ru.talderen.stylist.StartTest.value;
import static ru.talderen.stylist.StartTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.database.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.text.SimpleDateFormat;
import java.util.*;

import ru.talderen.stylist.helpers.Helper;

/** Clients list, client card, absence, violators, history and SMS delivery. */
@RunWith(RobolectricTestRunner.class)
public class ClientsTest {

    /** On MainActivity with the wizard's groups 1 "Семья" and 2 "Коллеги". */
    static MainActivity main() throws Exception {
        // Every test in these classes calls main() before it inserts rows or opens screens.
        StartTest.signIn(1);
        MainActivity main = (MainActivity) StartTest.start();
        new Helper(main).insertDefaultGroupsClients();
        return main;
    }

    /**
     * Opens the slide menu and taps the entry. It returns the list with the given id wherever it
     * appears in the activity, or null if the screen has none.
     */
    static ListView open(MainActivity main, int item, int list) {
        click(main, R.id.imgMenu);
        click(main, item);
        return main.findViewById(list);
    }

    /**
     * The idle() after each click makes posted work, such as dialogs, fragment changes and toasts,
     * happen before the next assertion.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void idle() {
        // Runs every task queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }


    /** A non-empty phone is the client's main one. */
    static long client(String name, String surname, int group, String phone) {
        // Also fills the lowercase columns that the searches query. A phone "+79120000009" is
        // stored as [{"number":"+79120000009","main":true}], and an empty phone as "[]". Returns
        // the new row's id.
        return insert("clients", "name", name, "surname", surname, "name_lower", name.toLowerCase(),
                "surname_lower", surname.toLowerCase(), "id_group", group,
                "phone", phone.isEmpty() ? "[]" : "[{\"number\":\"" + phone + "\",\"main\":true}]");
    }

    static String ago(int days) {
        // The long literal keeps the product from overflowing: 100 days is 8,640,000,000 ms, more
        // than an int can hold. A negative count gives a time in the future. Locale.US keeps the
        // digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    static long reception(long client, int daysAgo, int came) {
        String time = ago(daysAgo);
        // Time in and time out are the same moment. came is stored as status_come, where the tests
        // use 1 for came and 0 for missed.
        return insert("calendar", "id_client", client, "time_in", time, "time_out", time, "length_hair", 1,
                "services", "[]", "comment", "", "status_come", came);
    }

    static void sql(String sql) {
        // Each statement gets its own openDatabase and closeDatabase pair.
        DatabaseManager.getInstance().openDatabase().execSQL(sql);
        DatabaseManager.getInstance().closeDatabase();
    }

    static void menu(ListView list, int position, int title) {
        // Calls the long-click listener directly with the row view and its adapter id, unlike
        // ClientGroupsTest.menu, which opens a context menu. The row must already be laid out, or
        // getChildAt returns null.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position,
                list.getAdapter().getItemId(position));
        idle();
        pick(title);
    }

    static void pick(int title) {
        // Expects the latest dialog to be an AlertDialog with a list. The item is found by the
        // text of the given string resource.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(items).performItemClick(shadowOf(items).findIndexOfItemContainingText(
                RuntimeEnvironment.getApplication().getString(title)));
        idle();
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void popup(Activity activity, int bar, int item) {
        // With bar 0 the popup must already be open, as it is after the SMS icon at the WhatsApp
        // check. The item listener is called directly.
        if (bar != 0) activity.findViewById(bar).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    static Intent next(Activity activity) {
        // Each call takes the next started intent off the shadow's queue, so successive calls see
        // successive intents.
        return shadowOf(activity).getNextStartedActivity();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String row(ListView list, int position, int id) {
        // idle() comes first so the adapter's latest data is laid out before the child view is
        // read.
        idle();
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void clientsAreListedByGroupSearchedOpenedAndDeleted() throws Exception {
        MainActivity main = main();
        long boris = client("Борис", "Иванов", 1, "+79120000002");
        long anna = client("Анна", "Петрова", 1, "+79120000001");
        client("Вера", "Мария Анна", 2, "");
        long visit = reception(anna, 9, 1);
        ListView list = open(main, R.id.lnMenuClients, R.id.listClient);
        // Row 0 is Анна although Борис was inserted first.
        assertEquals("Анна Петрова+79120000001", row(list, 0, R.id.tvClientName) + row(list, 0, R.id.tvClientPhone));
        // Stepping back from "Семья" shows "Коллеги"; the next click returns to "Семья".
        click(main, R.id.btGroupClients_prev);
        assertEquals("Коллеги", text(main, R.id.tvGroupClients));
        click(main, R.id.btGroupClients_next);
        EditText search = main.findViewById(R.id.etSearchClient);
        // "0002" matches Борис by the digits of his phone.
        search.setText("0002");
        assertEquals("Борис Иванов", row(list, 0, R.id.tvClientName));
        // Clearing the search brings back the full list with Анна at row 0.
        click(main, R.id.imClear);

        shadowOf(list).performItemClick(0);
        assertEquals(anna, next(main).getLongExtra("idClient", 0));
        menu(list, 0, R.string.hystory);
        // The history screen takes its client under id_client, while the card and the form use
        // idClient.
        assertEquals(anna, next(main).getLongExtra("id_client", 0));
        menu(list, 0, R.string.send_sms);
        assertEquals("smsto:+79120000001", next(main).getDataString());
        // Granted before the call entry is picked.
        grant(Manifest.permission.CALL_PHONE);
        menu(list, 1, R.string.call);
        assertEquals("tel:+79120000002", next(main).getDataString());
        menu(list, 1, R.string.edit);
        assertEquals(boris, next(main).getLongExtra("idClient", 0));
        menu(list, 0, R.string.delete);
        confirm();
        // Joining both del flags gives "11" only if the client and her reception were both marked
        // deleted.
        assertEquals("11", value("SELECT c.del || r.del FROM clients c, calendar r WHERE r._id = " + visit
                + " AND c._id = " + anna));
        // Only Борис is left in group 1; Вера is in group 2 and never listed here.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void clientViewShowsTheCardAndHandsOnToItsActions() throws Exception {
        main();
        long anna = client("Анна", "Петрова", 2, "+79120000001");
        // substr(phone, 2) drops the opening bracket of Анна's array, so the new non-main
        // "+79120000009" becomes the first element and "+79120000001" stays second and main.
        sql("UPDATE clients SET birthday = '05.03.1990', address = 'Тверская 1', email = '', phone = "
                + "'[{\"number\":\"+79120000009\",\"main\":false},' || substr(phone, 2)");
        ClientView view = Robolectric.buildActivity(ClientView.class, new Intent().putExtra("idClient", anna)).setup().get();
        // The card shows the name alone and the name of group 2.
        assertEquals("АннаКоллеги05.03.1990", text(view, R.id.tvName) + text(view, R.id.tvClientGroup)
                + text(view, R.id.tvBirthday));
        ViewGroup phones = view.findViewById(R.id.lnPhones);
        grant(Manifest.permission.CALL_PHONE);
        // Child 1 is the main number "+79120000001".
        phones.getChildAt(1).findViewById(R.id.imgCall).performClick();
        assertEquals("tel:+79120000001", next(view).getDataString());
        // SMS goes straight to the SMS app; with WhatsApp installed the user chooses.
        phones.getChildAt(0).findViewById(R.id.imgSMS).performClick();
        Intent sms = next(view);
        // The SMS body begins with the client's name followed by a comma and a space.
        assertEquals("smsto:+79120000009Анна, ", sms.getDataString() + sms.getStringExtra("sms_body"));
        android.content.pm.PackageInfo whatsapp = new android.content.pm.PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Once a package named com.whatsapp is installed, the SMS icon opens a popup instead of
        // starting an intent.
        shadowOf(view.getPackageManager()).installPackage(whatsapp);
        phones.getChildAt(1).findViewById(R.id.imgSMS).performClick();
        popup(view, 0, R.id.Whatsapp);
        // For WhatsApp the plus is dropped from the number, and the same text goes in the text
        // parameter.
        assertEquals("https://api.whatsapp.com/send?phone=79120000001&text=Анна, ", next(view).getDataString());

        click(view, R.id.imgGeolocation);
        assertEquals("geo:0,0?q=Тверская 1", next(view).getDataString());
        click(view, R.id.imgEdit);
        assertEquals(anna, next(view).getLongExtra("idClient", 0));
        popup(view, R.id.imgBarMenuMore, R.id.menuReceptionAdd);
        assertEquals(anna, next(view).getLongExtra("idClient", 0));
        popup(view, R.id.imgBarMenuMore, R.id.menuHistory);
        assertEquals(anna, next(view).getLongExtra("id_client", 0));
        popup(view, R.id.imgBarMenuMore, R.id.menuDelete);
        confirm();
        assertEquals("1", value("SELECT del FROM clients"));
        // Deleting from the card closes the card.
        assertTrue(view.isFinishing());
    }

    @Test
    public void absentAndViolatingClientsAreListed() throws Exception {
        MainActivity main = main();
        long anna = client("Анна", "Петрова", 1, "+79120000001");
        long boris = client("Борис", "Иванов", 2, "");
        client("Галина", "Без визитов", 1, "");
        reception(anna, 100, 0);
        reception(anna, 99, 0);
        // The reception from 5 days ago is marked deleted, so Анна's latest counted visit is older
        // than that.
        sql("UPDATE calendar SET del = 1 WHERE _id = " + reception(anna, 5, 0));
        reception(boris, 50, 0);
        // Вера came 10 days ago, and Галина has no receptions at all. Neither appears in either
        // list.
        reception(client("Вера", "Смирнова", 1, ""), 10, 1);
        ListView list = open(main, R.id.lnMenuClientsAbsenceList, R.id.listClientsAbsenceList);
        assertEquals(2, list.getAdapter().getCount());
        // Анна, absent longest, is at row 0. Her gap of about 99 days is shown as "3мес".
        assertEquals("3мес+79120000001", row(list, 0, R.id.tvWaitingTime) + row(list, 0, R.id.tvClientPhone));
        Cursor shown = ((CursorAdapter) list.getAdapter()).getCursor();
        click(main, R.id.imgBarSort);
        // Re-sorting replaces the adapter's cursor and closes the old one.
        assertTrue(shown.isClosed());
        // After the sort Борис leads, and the choice is stored as absence_sort 0.
        assertEquals(boris, list.getAdapter().getItemId(0));
        assertEquals(0, OptionsBase.getInt("absence_sort", 1));
        for (int title : new int[]{R.string.clients_card, R.string.hystory, R.string.reception_add}) {
            menu(list, 1, title);
            Intent intent = next(main);
            // The screens use different extra names, so the two are summed. The missing one reads
            // as 0, which leaves Анна's id.
            assertEquals(anna, intent.getLongExtra("idClient", 0) + intent.getLongExtra("id_client", 0));
        }
        OptionsBase.putString("defaultAbsenceSMS", "%n %s, ждём! %d");
        menu(list, 1, R.string.send_sms);
        // With this template, %n and %s become the name and the surname, and %d gives "?".
        assertEquals("Анна Петрова, ждём! ?", next(main).getStringExtra("sms_body"));

        // Violators: no-shows counted, deleted receptions left out.
        list = open(main, R.id.lnMenuClientsViolatorList, R.id.listClientsViolatorList);
        assertEquals(2, list.getAdapter().getCount());
        // Анна has 2 no-shows, from 100 and 99 days ago. Her deleted reception is not counted.
        // Борис has 1.
        assertEquals("Анна Петрова 2 1", row(list, 0, R.id.tvClientName) + " " + row(list, 0, R.id.tvViolateCount)
                + " " + row(list, 1, R.id.tvViolateCount));
        // A tap opens a dialog of actions instead of starting the card directly.
        shadowOf(list).performItemClick(1);
        idle();
        pick(R.string.clients_card);
        assertEquals(boris, next(main).getLongExtra("idClient", 0));
        // A client replaced under the same key is shown anew.
        ru.talderen.stylist.holders.HolderClient again = new ru.talderen.stylist.holders.HolderClient();
        again.id = "" + anna;
        again.countNoCome = 3;
        ((ClientsViolatorFragment) main.getFragmentManager().findFragmentById(R.id.content_frame)).violatorAdapter.addNewValue(again.id, again);
        // Adding a holder under an existing key replaces that entry, and row 0 shows the new
        // count.
        assertEquals("3", row(list, 0, R.id.tvViolateCount));
    }

    @Test
    public void historyListsOneClientsReceptionsNewestFirst() throws Exception {
        main();
        long anna = client("Анна", "Петрова", 1, "");
        long came = reception(anna, 20, 1);
        long missed = reception(anna, 10, 0);
        // A negative day count puts this reception 3 days in the future.
        long coming = reception(anna, -3, 1);
        reception(client("Борис", "Иванов", 1, ""), 5, 1);
        History history = Robolectric.buildActivity(History.class, new Intent().putExtra("id_client", anna)).setup().get();
        ListView list = history.findViewById(R.id.listHistory);
        // Борис's reception is not counted. Newest first, the rows are coming, missed and came.
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        // The reception id is read back as an int extra named id_rec.
        assertEquals(missed, next(history).getIntExtra("id_rec", 0));
        menu(list, 0, R.string.edit);
        Intent edit = next(history);
        assertEquals("update" + coming, edit.getStringExtra("action") + edit.getIntExtra("id_rec", 0));
        menu(list, 2, R.string.delete);
        confirm();
        // Row 2 is the oldest reception, came.
        assertEquals("1", value("SELECT del FROM calendar WHERE _id = " + came));
        assertEquals(2, list.getAdapter().getCount());
        // A reception replaced under the same key is shown anew.
        ru.talderen.stylist.holders.HolderReception again = new ru.talderen.stylist.holders.HolderReception();
        again.id = "" + coming;
        again.date = "05.03.2024";
        again.comment = "";
        again.services = "Стрижка";
        history.historyAdapter.addNewValue(again.id, again);
        // Replacing the entry for coming changes row 0 in place.
        assertEquals("Стрижка", row(list, 0, R.id.tvServices));
    }

    /** Robolectric has no SMS service for SmsManager.divideMessage to ask. */
    static void smsService() throws Exception {
        // The proxy answers asBinder with a new Binder, methods returning int with 1, methods
        // returning boolean with false, and all other methods with null.
        Class<?> iSms = Class.forName("com.android.internal.telephony.ISms");
        org.robolectric.shadows.ShadowServiceManager.addBinderService("isms", iSms.asSubclass(android.os.IInterface.class),
                (android.os.IInterface) java.lang.reflect.Proxy.newProxyInstance(iSms.getClassLoader(), new Class<?>[]{iSms},
                        (proxy, method, args) -> method.getName().equals("asBinder") ? new android.os.Binder()
                                : method.getReturnType() == int.class ? (Object) 1
                                : method.getReturnType() == boolean.class ? (Object) false : null));
    }

    @Test
    public void deliverySendsOneTextToTheCheckedClients() throws Exception {
        MainActivity main = main();
        client("Анна", "Петрова", 1, "+79120000001");
        client("Борис", "Иванов", 1, "+79120000002");
        client("Вера", "Смирнова", 1, "");
        client("Галина", "Коллега", 2, "");
        grant(Manifest.permission.SEND_SMS);
        smsService();
        ListView list = open(main, R.id.lnMenuDelivery, R.id.listClient);
        DeliverySMSFragment f = (DeliverySMSFragment) main.getFragmentManager().findFragmentById(R.id.content_frame);
        // The delivery screen opens with a dialog, and its positive button is pressed before the
        // list is used.
        confirm();
        // All three clients of group 1 are listed, Вера included although she has no phone. Галина
        // is in group 2.
        assertEquals(3, list.getAdapter().getCount());
        click(main, R.id.cbCheckAll);
        // row() is called for its idle(), so the row views exist before the tap.
        row(list, 1, R.id.tvClientName);
        shadowOf(list).performItemClick(1);
        click(main, R.id.tvSend);
        // Sending with an empty message shows a toast instead of starting to send.
        assertEquals(main.getString(R.string.enter_text_message), ShadowToast.getTextOfLatestToast());
        ((EditText) main.findViewById(R.id.etMessage)).setText("Скидки всю неделю");
        click(main, R.id.tvSend);
        // Sending runs on sendThread. join() waits for it to finish, and idle() applies the
        // updates it posted.
        f.sendThread.join();
        idle();
        assertEquals("2/2", text(main, R.id.tvCountMessage));
        org.robolectric.shadows.ShadowSmsManager.TextSmsParams sent =
                shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+79120000001 Скидки всю неделю", sent.getDestinationAddress() + " " + sent.getText());
    }

    @Test
    public void deliveryWaitsForThePermissionAndCancelStopsTheSending() throws Exception {
        MainActivity main = main();
        client("Анна", "Петрова", 1, "+79120000001");
        client("Борис", "Иванов", 1, "+79120000002");
        smsService();
        open(main, R.id.lnMenuDelivery, R.id.listClient);
        DeliverySMSFragment f = (DeliverySMSFragment) main.getFragmentManager().findFragmentById(R.id.content_frame);
        // Ticking all before the permission is given, while no clients are loaded yet.
        click(main, R.id.cbCheckAll);
        // The permission answer is delivered, and the dialog that follows is confirmed.
        OptionsTest.answer(main, Manifest.permission.SEND_SMS, true);
        confirm();
        ((EditText) main.findViewById(R.id.etMessage)).setText("Скидки всю неделю");
        // Nobody checked: nothing to send, and Cancel closes the progress dialog.
        click(main, R.id.tvSend);
        // With nobody checked, the thread ends without sending anything.
        f.sendThread.join();
        click(main, R.id.btCancel);
        assertEquals(View.GONE, main.findViewById(R.id.rlDialog).getVisibility());
        // Cancel pressed once the first text is reported: the second is not sent.
        click(main, R.id.cbCheckAll);
        ShadowSmsManager sms = shadowOf(android.telephony.SmsManager.getDefault());
        // performClick without idle() leaves the test free to act while sendThread is still
        // sending.
        main.findViewById(R.id.tvSend).performClick();
        while (sms.getLastSentTextMessageParams() == null) Thread.sleep(10);
        // The loop polls every 10 ms until the first text is recorded, and the extra pause comes
        // before Cancel is pressed.
        Thread.sleep(100);
        main.findViewById(R.id.btCancel).performClick();
        idle();
        f.sendThread.join();
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.rlDialog).getVisibility());
        // The last recorded text is still the first client's, so no second text was sent after
        // Cancel.
        assertEquals("+79120000001", sms.getLastSentTextMessageParams().getDestinationAddress());
    }
}
