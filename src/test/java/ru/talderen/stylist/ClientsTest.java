package ru.talderen.stylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.talderen.stylist.helpers.Helper;

/** Clients list, client card, absence, violators, history and SMS delivery, from the slide menu. */
@RunWith(RobolectricTestRunner.class)
public class ClientsTest {

    static final String PHONE1 = "[{\"number\":\"+79120000001\",\"main\":true}]";

    /** Signed in, on MainActivity, with the wizard's two groups: 1 "Семья" and 2 "Коллеги". */
    static MainActivity main() throws Exception {
        StartTest.signIn(1);
        MainActivity main = (MainActivity) StartTest.start();
        new Helper(main).insertDefaultGroupsClients();
        return main;
    }

    static Fragment open(MainActivity main, int item) {
        main.findViewById(R.id.imgMenu).performClick();
        main.findViewById(item).performClick();
        idle();
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static long insert(String table, Object... pairs) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        long id = DatabaseManager.getInstance().openDatabase().insert(table, null, cv);
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    static long client(String name, String surname, int group, String phones) {
        return insert("clients", "name", name, "surname", surname, "name_lower", name.toLowerCase(),
                "surname_lower", surname.toLowerCase(), "id_group", group, "phone", phones);
    }

    static long reception(long client, String timeIn, int came) {
        return insert("calendar", "id_client", client, "time_in", timeIn, "time_out", timeIn, "length_hair", 1,
                "services", "[]", "comment", "", "status_come", came);
    }

    /** One value of one row. */
    static String value(String sql) {
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(sql, null);
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return v;
    }

    /** Long-presses a row, as the user does, and picks a context-menu item by its title. */
    static void menu(ListView list, int position, int title) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position,
                list.getAdapter().getItemId(position));
        idle();
        pick(title);
    }

    static void pick(int title) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(items).performItemClick(shadowOf(items).findIndexOfItemContainingText(
                RuntimeEnvironment.getApplication().getString(title)));
        idle();
    }

    /** The positive button of the HelperDialog on screen. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of a view in a list row, once the list has laid out its rows. */
    static String row(ListView list, int position, int id) {
        idle();
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void clientsAreListedByGroupSearchedOpenedAndDeleted() throws Exception {
        MainActivity main = main();
        long boris = client("Борис", "Иванов", 1, "[{\"number\":\"+79120000002\",\"main\":true}]");
        long anna = client("Анна", "Петрова", 1, PHONE1);
        client("Вера", "Мария Анна", 2, "[]");
        long visit = reception(anna, "2024-01-10 10:00:00", 1);
        open(main, R.id.lnMenuClients);
        ListView list = main.findViewById(R.id.listClient);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Анна Петрова", row(list, 0, R.id.tvClientName));
        assertEquals("+79120000001", row(list, 0, R.id.tvClientPhone));
        assertEquals("Семья", text(main, R.id.tvGroupClients));

        // The arrows cycle through the groups both ways.
        main.findViewById(R.id.btGroupClients_prev).performClick();
        assertEquals("Коллеги", text(main, R.id.tvGroupClients));
        assertEquals(1, list.getAdapter().getCount());
        main.findViewById(R.id.btGroupClients_next).performClick();
        assertEquals("Семья", text(main, R.id.tvGroupClients));

        // Search: a name prefix, a phone fragment, then nothing found.
        EditText search = main.findViewById(R.id.etSearchClient);
        search.setText("АН");
        assertEquals(1, list.getAdapter().getCount());
        search.setText("0002");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Борис Иванов", row(list, 0, R.id.tvClientName));
        search.setText("Жанна");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(main.getString(R.string.no_find_clients_in_group), text(main, R.id.tvClientsEmpty));
        main.findViewById(R.id.imClear).performClick();
        assertEquals(2, list.getAdapter().getCount());

        // Tap opens the card.
        shadowOf(list).performItemClick(0);
        Intent card = next(main);
        assertEquals(ClientView.class.getName(), card.getComponent().getClassName());
        assertEquals(anna, card.getLongExtra("idClient", 0));

        // Long press: history, SMS, call, edit.
        menu(list, 0, R.string.hystory);
        assertEquals(anna, next(main).getLongExtra("id_client", 0));
        menu(list, 0, R.string.send_sms);
        Intent sms = next(main);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+79120000001", sms.getDataString());
        grant(Manifest.permission.CALL_PHONE);
        menu(list, 1, R.string.call);
        assertEquals("tel:+79120000002", next(main).getDataString());
        menu(list, 1, R.string.edit);
        Intent edit = next(main);
        assertEquals("update", edit.getStringExtra("action"));
        assertEquals(boris, edit.getLongExtra("idClient", 0));

        // Delete (class 1): the client and its receptions are marked deleted and leave the list.
        menu(list, 0, R.string.delete);
        confirm();
        assertEquals("1", value("SELECT del FROM clients WHERE _id = " + anna));
        assertEquals("1", value("SELECT del FROM calendar WHERE _id = " + visit));
        assertEquals("0", value("SELECT del FROM clients WHERE _id = " + boris));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void withoutGroupsClientsSendsTheUserToGroups() throws Exception {
        StartTest.signIn(1);
        MainActivity main = (MainActivity) StartTest.start();
        open(main, R.id.lnMenuClients);
        idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ClientsGroupsFragment);
        assertEquals(main.getString(R.string.clients_groups_no_empty_groups), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickerModeReturnsTheTappedClient() throws Exception {
        main();
        client("Борис", "Иванов", 1, "[]");
        long anna = client("Анна", "Петрова", 1, PHONE1);
        Clients clients = Robolectric.buildActivity(Clients.class,
                new Intent().putExtra("action", "getClient")).setup().get();
        idle();
        assertEquals(clients.getString(R.string.clients_title_select), text(clients, R.id.actionbar_title));
        shadowOf((ListView) clients.findViewById(R.id.listClient)).performItemClick(0);
        assertTrue(clients.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(clients).getResultCode());
        assertEquals(anna, shadowOf(clients).getResultIntent().getLongExtra("id_client", 0));
    }

    static String daysAgo(int days) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                .format(new java.util.Date(System.currentTimeMillis() - days * 86400000L));
    }

    @Test
    public void clientViewShowsTheCardAndHandsOnToItsActions() throws Exception {
        main();
        long anna = client("Анна", "Петрова", 2,
                "[{\"number\":\"+79120000009\",\"main\":false},{\"number\":\"+79120000001\",\"main\":true}]");
        DatabaseManager.getInstance().openDatabase().execSQL("UPDATE clients SET birthday = '05.03.1990', "
                + "address = 'Тверская 1', email = '', comment = 'блонд' WHERE _id = " + anna);
        DatabaseManager.getInstance().closeDatabase();
        ClientView view = Robolectric.buildActivity(ClientView.class,
                new Intent().putExtra("idClient", anna)).setup().get();
        assertEquals("Анна", text(view, R.id.tvName));
        assertEquals("Коллеги", text(view, R.id.tvClientGroup));
        assertEquals("05.03.1990", text(view, R.id.tvBirthday));
        assertEquals(android.view.View.GONE, view.findViewById(R.id.tvEmail).getVisibility());
        android.view.ViewGroup phones = view.findViewById(R.id.lnPhones);
        assertEquals(2, phones.getChildCount());

        // Call: the permission is asked first and the call follows the grant.
        phones.getChildAt(1).findViewById(R.id.imgCall).performClick();
        assertEquals(20, shadowOf(view).getLastRequestedPermission().requestCode);
        next(view);
        view.onRequestPermissionsResult(20, new String[]{Manifest.permission.CALL_PHONE}, new int[]{0});
        Intent call = next(view);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+79120000001", call.getDataString());

        // SMS goes straight to the SMS app without WhatsApp, through the choice with it.
        phones.getChildAt(0).findViewById(R.id.imgSMS).performClick();
        Intent sms = next(view);
        assertEquals("smsto:+79120000009", sms.getDataString());
        assertEquals("Анна, ", sms.getStringExtra("sms_body"));
        android.content.pm.PackageInfo whatsapp = new android.content.pm.PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(view.getPackageManager()).installPackage(whatsapp);
        phones.getChildAt(1).findViewById(R.id.imgSMS).performClick();
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.Whatsapp));
        Intent wa = next(view);
        assertEquals("com.whatsapp", wa.getPackage());
        assertEquals("https://api.whatsapp.com/send?phone=79120000001&text=Анна, ", wa.getDataString());

        view.findViewById(R.id.imgGeolocation).performClick();
        assertEquals("geo:0,0?q=Тверская 1", next(view).getDataString());
        view.findViewById(R.id.imgEdit).performClick();
        Intent edit = next(view);
        assertEquals("update", edit.getStringExtra("action"));
        assertEquals(anna, edit.getLongExtra("idClient", 0));

        // The bar menu: add reception, history, delete (class 33).
        int[] items = {R.id.menuReceptionAdd, R.id.menuHistory, R.id.menuDelete};
        String[] started = {ReceptionForm.class.getName(), History.class.getName()};
        for (int i = 0; i < items.length; i++) {
            view.findViewById(R.id.imgBarMenuMore).performClick();
            popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(items[i]));
            idle();
            if (i < started.length) {
                Intent intent = next(view);
                assertEquals(started[i], intent.getComponent().getClassName());
                assertEquals(anna, i == 0 ? intent.getLongExtra("idClient", 0) : intent.getLongExtra("id_client", 0));
            }
        }
        confirm();
        assertEquals("1", value("SELECT del FROM clients WHERE _id = " + anna));
        assertEquals(view.getString(R.string.client_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(view.isFinishing());
    }

    @Test
    public void absenceListsClientsNotSeenForAbsenceDays() throws Exception {
        MainActivity main = main();
        long anna = client("Анна", "Петрова", 1, PHONE1);
        long boris = client("Борис", "Иванов", 2, "[]");
        long vera = client("Вера", "Смирнова", 1, "[]");
        client("Галина", "Без визитов", 1, "[]");
        reception(anna, daysAgo(100), 1);
        insert("calendar", "id_client", anna, "time_in", daysAgo(5), "del", 1);
        reception(boris, daysAgo(50), 1);
        reception(vera, daysAgo(10), 1);
        open(main, R.id.lnMenuClientsAbsenceList);
        ListView list = main.findViewById(R.id.listClientsAbsenceList);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(anna, list.getAdapter().getItemId(0));
        assertEquals("3мес", row(list, 0, R.id.tvWaitingTime));
        assertEquals("+79120000001", row(list, 0, R.id.tvClientPhone));

        // The sort button flips the order and stores it.
        main.findViewById(R.id.imgBarSort).performClick();
        assertEquals(boris, list.getAdapter().getItemId(0));
        assertEquals(0, OptionsBase.getInt("absence_sort", 1));

        // Row menu: card, history, booking and the absence SMS from its template.
        OptionsBase.putString("defaultAbsenceSMS", "%n %s, ждём! %d");
        int[] titles = {R.string.clients_card, R.string.hystory, R.string.reception_add, R.string.send_sms};
        String[] keys = {"idClient", "id_client", "idClient"};
        for (int i = 0; i < titles.length; i++) {
            shadowOf(list).performItemClick(1);
            idle();
            pick(titles[i]);
            Intent intent = next(main);
            if (i < keys.length) assertEquals(anna, intent.getLongExtra(keys[i], 0));
            else {
                assertEquals("smsto:+79120000001", intent.getDataString());
                assertEquals("Анна Петрова, ждём! ?", intent.getStringExtra("sms_body"));
            }
        }

        // A longer absence_days leaves Boris out.
        OptionsBase.putInt("absence_days", 60);
        open(main, R.id.lnMenuClientsAbsenceList);
        assertEquals(1, ((ListView) main.findViewById(R.id.listClientsAbsenceList)).getAdapter().getCount());
    }

    @Test
    public void violatorsAreCountedByNoShows() throws Exception {
        MainActivity main = main();
        long anna = client("Анна", "Петрова", 1, PHONE1);
        long boris = client("Борис", "Иванов", 1, "[]");
        long vera = client("Вера", "Смирнова", 1, "[]");
        reception(boris, daysAgo(3), 0);
        reception(anna, daysAgo(3), 0);
        reception(anna, daysAgo(2), 0);
        reception(anna, daysAgo(1), 1);
        insert("calendar", "id_client", vera, "time_in", daysAgo(1), "status_come", 0, "del", 1);
        open(main, R.id.lnMenuClientsViolatorList);
        ListView list = main.findViewById(R.id.listClientsViolatorList);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Анна Петрова", row(list, 0, R.id.tvClientName));
        assertEquals("2", row(list, 0, R.id.tvViolateCount));
        assertEquals("1", row(list, 1, R.id.tvViolateCount));
        shadowOf(list).performItemClick(1);
        idle();
        pick(R.string.clients_card);
        assertEquals(boris, next(main).getLongExtra("idClient", 0));
    }

    @Test
    public void historyListsOneClientsReceptionsNewestFirst() throws Exception {
        main();
        long anna = client("Анна", "Петрова", 1, PHONE1);
        long came = reception(anna, daysAgo(20), 1);
        long missed = reception(anna, daysAgo(10), 0);
        long coming = reception(anna, daysAgo(-3), 1);
        reception(client("Борис", "Иванов", 1, "[]"), daysAgo(5), 1);
        History history = Robolectric.buildActivity(History.class,
                new Intent().putExtra("id_client", anna)).setup().get();
        ListView list = history.findViewById(R.id.listHistory);
        assertEquals(3, list.getAdapter().getCount());
        int[] colors = {0xFFFF8800, 0xFFDC143C, 0xFF008000};
        for (int i = 0; i < 3; i++) {
            row(list, i, R.id.tvDateHistory);
            assertEquals(colors[i], ((android.graphics.drawable.ColorDrawable)
                    list.getChildAt(i).findViewById(R.id.tvDateHistory).getBackground()).getColor());
        }
        shadowOf(list).performItemClick(1);
        Intent view = next(history);
        assertEquals(ReceptionView.class.getName(), view.getComponent().getClassName());
        assertEquals(missed, view.getIntExtra("id_rec", 0));
        menu(list, 0, R.string.edit);
        Intent edit = next(history);
        assertEquals("update", edit.getStringExtra("action"));
        assertEquals(coming, edit.getIntExtra("id_rec", 0));

        // Delete (class 4) marks the reception deleted and reloads.
        menu(list, 2, R.string.delete);
        confirm();
        assertEquals("1", value("SELECT del FROM calendar WHERE _id = " + came));
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void deliverySendsOneTextToTheCheckedClients() throws Exception {
        MainActivity main = main();
        client("Анна", "Петрова", 1, PHONE1);
        long boris = client("Борис", "Иванов", 1, "[{\"number\":\"+79120000002\",\"main\":true}]");
        client("Вера", "Смирнова", 1, "[]");
        client("Галина", "Коллега", 2, "[]");
        grant(Manifest.permission.SEND_SMS);
        // Robolectric has no SMS service for SmsManager.divideMessage to ask the subscription.
        Class<?> iSms = Class.forName("com.android.internal.telephony.ISms");
        org.robolectric.shadows.ShadowServiceManager.addBinderService("isms", iSms.asSubclass(android.os.IInterface.class),
                (android.os.IInterface) java.lang.reflect.Proxy.newProxyInstance(iSms.getClassLoader(),
                        new Class<?>[]{iSms}, (proxy, method, args) -> method.getName().equals("asBinder") ? new android.os.Binder()
                                : method.getReturnType() == int.class ? (Object) 1
                                : method.getReturnType() == boolean.class ? (Object) false : null));
        DeliverySMSFragment f = (DeliverySMSFragment) open(main, R.id.lnMenuDelivery);
        assertEquals(main.getString(R.string.delivery_title), text(main, R.id.actionbar_title));
        confirm();
        ListView list = main.findViewById(R.id.listClient);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Семья", text(main, R.id.tvGroupClients));

        // Check all, then untick Boris by tapping his row.
        main.findViewById(R.id.cbCheckAll).performClick();
        row(list, 1, R.id.tvClientName);
        shadowOf(list).performItemClick(1);
        assertFalse(f.mSparseBooleanArray.get((int) boris));

        main.findViewById(R.id.tvSend).performClick();
        assertEquals(main.getString(R.string.enter_text_message), ShadowToast.getTextOfLatestToast());
        ((EditText) main.findViewById(R.id.etMessage)).setText("Скидки всю неделю");
        main.findViewById(R.id.tvSend).performClick();
        f.myThread.join();
        idle();
        assertEquals("2/2", text(main, R.id.tvCountMessage));
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.btOk).getVisibility());
        org.robolectric.shadows.ShadowSmsManager.TextSmsParams sent =
                shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+79120000001", sent.getDestinationAddress());
        assertEquals("Скидки всю неделю", sent.getText());
    }
}
