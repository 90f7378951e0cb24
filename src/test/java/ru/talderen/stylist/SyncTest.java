package ru.talderen.stylist;

import static ru.talderen.stylist.StartTest.value;
import static ru.talderen.stylist.StartTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.View;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import backend.Backend;
import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.services.Synchronization;

/** Sync with the back-end's replacement. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Its accounts and syncError are reset in signedIn, so no account or error from an earlier
     * test carries over.
     */
    Backend backend;
    /**
     * The account the device is signed into; its rows and photos hold what the server has
     * received.
     */
    Backend.Account account;

    @Before
    public void signedIn() throws Exception {
        backend = Backend.start();
        backend.accounts.clear();
        backend.syncError = 0;
        account = backend.register(AccountTest.LOGIN, "secret", "Анна", "Иванова", "", "");
        account.confirmed = true;
        StartTest.signIn(1);
        // The account's token replaces the placeholder password that signIn stored.
        OptionsBase.putString("password", account.token);
    }

    /** A sync round still running on its own thread would close the next test's database. */
    @After
    public void awaitSyncThreads() throws InterruptedException {
        // Any thread with a syncOnce frame on its stack is joined; other threads are left alone.
        // The break stops scanning that thread's frames once it has been joined.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getMethodName().equals("syncOnce")) {
                    // A round that lasts longer than 20 seconds is left running, and the test ends
                    // anyway.
                    thread.join(20000);
                    break;
                }
            }
        }
    }

    @AfterClass
    public static void stopBackend() {
        // Stopped only once, after the whole class, so every test uses the same running back-end.
        Backend.stop();
    }


    /** A group, the services, a client and her reception, as the wizard and the forms store them. */
    static long[] someData(Application app) {
        // These calls lay down the groups and services the wizard would. The tests below expect
        // them to upload as 2 groups and 15 services.
        Helper helper = new Helper(app);
        helper.insertDefaultGroupsClients();
        helper.insertServices("hair");
        // The phone is stored as a JSON array of numbers with a main flag. id_group 1 puts the
        // client in a default group.
        long client = insert("clients", "name", "Мария", "surname", "Петрова", "id_group", 1,
                "phone", "[{\"number\":\"+79001112233\",\"main\":true}]");
        // The services JSON names service 1 once, with no paints.
        long reception = insert("calendar", "id_client", client, "time_in", "2030-05-06 10:00:00",
                "time_out", "2030-05-06 11:00:00", "services", "[{\"id\":1,\"count\":1,\"paint\":[],\"paint_user\":[]}]", "price", 1500);
        // Returned as the client id followed by the reception id; callers index them 0 and 1.
        return new long[]{client, reception};
    }

    Map<Long, Map<String, String>> rows(String table) {
        // A table the server never received reads as empty rather than null.
        return account.rows.getOrDefault(table, Map.of());
    }

    @Test
    public void firstSyncUploadsEverythingThenOpensTheMainScreen() throws Exception {
        someData(RuntimeEnvironment.getApplication());
        // With READ_PHONE_STATE granted, the launch goes through SyncPage. StartTest's test
        // without this permission reaches MainActivity directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity page = StartTest.start();
        assertTrue(page instanceof SyncPage);
        // peek is used rather than get, so the intent stays queued for the flag check below.
        AccountTest.await(() -> {
            Intent next = shadowOf(page).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
        });
        // The main screen replaces the sync and start screens: Back from it leaves the app.
        assertTrue((shadowOf(page).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(2, rows("clients_groups").size());
        assertEquals(15, rows("services").size());
        assertEquals("Мария", rows("clients").values().iterator().next().get("name"));
        assertEquals("2030-05-06 10:00:00", rows("calendar").values().iterator().next().get("time_in"));
        // A finished first sync clears isFirstSync. The default of true means a missing option
        // would fail this check.
        assertEquals(false, OptionsBase.getBoolean("isFirstSync", true));

        // Stopped because the data length repeated: Retry starts afresh and gets through.
        ((SyncPage) page).countSameDataLength = 3;
        page.findViewById(R.id.tvRetry).performClick();
        AccountTest.await(() -> shadowOf(page).getNextStartedActivity() != null);
    }

    @Test
    public void bootSchedulesTheAlarmAndABroadcastSyncsAChangedRow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // sync_start 1 turns background sync on, so the boot broadcast leads to a scheduled alarm.
        OptionsBase.putInt("sync_start", 1);
        long client = insert("clients", "name", "Мария", "surname", "Петрова", "phone", "[]");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // Ten minutes in milliseconds: 10 × 60 × 1000 = 600000.
        assertEquals(10 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(BootServices.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Waits until the server holds a client row and the device row's updated column reads "1".
        AccountTest.await(() -> !rows("clients").isEmpty() && value("clients", client, "updated").equals("1"));
        // The device row's sync_id must equal the key of the server's only client row.
        assertEquals(rows("clients").keySet().iterator().next().toString(), value("clients", client, "sync_id"));
    }

    static String value(String table, long id, String column) {
        // Returns null when no row has that _id; the sign-out test relies on this.
        return StartTest.value("SELECT " + column + " FROM " + table + " WHERE _id = " + id);
    }

    /** Sync rounds, as the background sync runs them, until the server and the device are level. */
    static void syncAll(Application app) {
        // Runs at most 30 rounds, each on a fresh Synchronization. It returns once the four
        // progress percentages add up to 400, as when each stands at 100.
        for (int i = 0; i < 30; i++) {
            Synchronization sync = new Synchronization(app);
            sync.syncOnce();
            // Any sync error fails at once, instead of running through all 30 rounds.
            assertEquals(0, sync.syncError);
            if (sync.syncServerDataPercent + sync.syncDeviceDataPercent + sync.syncServerPhotoPercent + sync.syncDevicePhotoPercent == 400) return;
        }
        throw new AssertionError("sync did not finish");
    }

    /** The client's main photo, a five-byte file, with photos sent over any network. */
    static File somePhoto(Application app, long client) throws Exception {
        OptionsBase.putBoolean("photo_only_wifi", false);
        long photo = insert("photos", "target_type", "client", "target_id", client, "is_main", 1);
        // The file is named after the photo row's id, under photo_clients in the app's files
        // directory. The sign-out test below expects it to be deleted there and later restored
        // there.
        File file = new File(app.getFilesDir(), "photo_clients/" + photo + ".jpg");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3, 4, 5});
        return file;
    }

    @Test
    public void signingOutEmptiesTheDeviceAndSigningInAgainRestoresIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long[] ids = someData(app);
        File file = somePhoto(app, ids[0]);
        syncAll(app);
        // One photo on the server shows that the photo stage ran before sign-out.
        assertEquals(1, account.photos.size());

        MainActivity main = (MainActivity) StartTest.start();
        // Sign-out is reached from UserFragment's exit control and then confirmed with the
        // dialog's positive button.
        main.switchContent(new UserFragment());
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.tvExit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After sign-out the client row is gone, device_id reads its default "0", and the photo
        // file is deleted.
        assertEquals(null, value("clients", ids[0], "name"));
        assertEquals("0", OptionsBase.getString("device_id", "0"));
        assertTrue(!file.exists());

        UserAuthorization signIn = Robolectric.buildActivity(UserAuthorization.class).setup().get();
        AccountTest.type(signIn, R.id.etEmail, AccountTest.LOGIN);
        AccountTest.type(signIn, R.id.etPassword, "secret");
        // Clears earlier intents, so the await sees only the one that sign-in starts.
        shadowOf(signIn).clearNextStartedActivities();
        signIn.findViewById(R.id.btEnter).performClick();
        AccountTest.await(() -> shadowOf(signIn).getNextStartedActivity() != null);
        OptionsBase.putBoolean("photo_only_wifi", false);
        syncAll(app);
        // The rows come back under their original _id values, so the reception still points at the
        // same client.
        assertEquals("Мария", value("clients", ids[0], "name"));
        assertEquals(String.valueOf(ids[0]), value("calendar", ids[1], "id_client"));
        assertTrue(Arrays.equals(new byte[]{1, 2, 3, 4, 5}, Files.readAllBytes(file.toPath())));
    }

    @Test
    public void serviceSyncFromTheWizardUploadsEveryTableInOnePass() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        someData(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The battery exemption is already granted, so the wizard does not stop at the system
        // settings screen; the next test shows the other case.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // signIn(0) places the user before the wizard, so start lands on Help. The token is stored
        // again because signIn rewrote the password.
        StartTest.signIn(0);
        OptionsBase.putString("password", account.token);
        Help help = (Help) StartTest.start();
        // Clicks Welcome, then Return, then Sync yes. Idling after each click lets the wizard
        // switch pages.
        for (int next : new int[]{R.id.tvWelcomeNext, R.id.tvReturnYes, R.id.tvSyncYes}) {
            help.findViewById(next).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ServiceSync.class.getName(), service.getComponent().getClassName());
        // The service is created and started by hand from the recorded intent; the test does not
        // rely on Robolectric to start it.
        Robolectric.buildService(ServiceSync.class, service).create().startCommand(0, 1);
        // Waits only for the calendar row, then checks that every other table already arrived in
        // the same pass.
        AccountTest.await(() -> rows("calendar").size() == 1);
        assertEquals(2, rows("clients_groups").size());
        assertEquals(15, rows("services").size());
        assertEquals(1, rows("clients").size());
        // Accepting sync in the wizard stores sync_start as 1.
        assertEquals(1, OptionsBase.getInt("sync_start", 0));
    }

    @Test
    public void wizardTurnsSyncOnAndMovesOnWhenTheBatteryExemptionIsDeclined() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        PermissionsTest.exemptionScreen(app);
        ActivityController<Help> wizard = Robolectric.buildActivity(Help.class).setup();
        Help help = wizard.get();
        for (int next : new int[]{R.id.tvWelcomeNext, R.id.tvReturnYes, R.id.tvSyncYes}) {
            help.findViewById(next).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Sync yes sends the user to the system screen that asks to ignore battery optimisations.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(help).getNextStartedActivity().getAction());
        // Back from the system screen without the exemption.
        wizard.pause().resume();
        assertNull(shadowOf(help).getNextStartedActivity());
        assertNotEquals(help.pageSync, help.currentPage);
        // Sync stays turned on even though the exemption was declined.
        assertEquals(1, OptionsBase.getInt("sync_start", 0));
    }

    /** One pass of the background sync, as its alarm starts it, to its end. */
    void serviceSyncPass() throws InterruptedException {
        // Cleared first, so the await waits for this pass's own request and not one left over from
        // an earlier pass.
        backend.received.clear();
        Robolectric.buildService(ServiceSync.class).create().startCommand(0, 1);
        AccountTest.await(() -> !backend.received.isEmpty());
        // A received request does not mean the pass has finished. Joining the syncOnce threads
        // lets the next pass or assertion see the finished state.
        awaitSyncThreads();
    }

    @Test
    public void serviceSyncConfirmsOnItsNextPassTheRowsItsLastPassApplied() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        long client = someData(app)[0];
        syncAll(app);
        // The client is gone from this device, which the server then meets as new: it sends her back.
        DatabaseManager.getInstance().openDatabase().delete("clients", null, null);
        DatabaseManager.getInstance().closeDatabase();
        OptionsBase.putString("device_id", "0");
        serviceSyncPass();
        // The first pass brings the client back and the second confirms her. received is cleared
        // at the start of each pass, so received.get(0) is the second pass's request.
        serviceSyncPass();
        assertEquals("Мария", value("clients", client, "name"));
        // The request's data field is JSON holding a confirm object keyed by table; its clients
        // array lists the row by _id.
        JSONObject confirm = new JSONObject(backend.received.get(0).get("data")).getJSONObject("confirm");
        assertEquals(client, confirm.getJSONArray("clients").getJSONObject(0).getLong("_id"));
    }

    SyncPage syncPage(int error) throws Exception {
        // The error the back-end answers sync with; 0 lets the sync through.
        backend.syncError = error;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return (SyncPage) StartTest.start();
    }

    @Test
    public void syncPageShowsTheUpdateScreenTheMaintenanceMessageOrRetriesThenOffersSkip() throws Exception {
        // Error 50 brings up the update screen, 55 brings up Retry and 1 brings up Skip. Skip
        // stays gone in the first two cases, and Skip on the third page opens MainActivity.
        SyncPage page = syncPage(50);
        AccountTest.await(() -> page.findViewById(R.id.tvUpdate).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.tvSkip).getVisibility());

        SyncPage page2 = syncPage(55);
        AccountTest.await(() -> page2.findViewById(R.id.tvRetry).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page2.findViewById(R.id.tvSkip).getVisibility());

        SyncPage page3 = syncPage(1);
        AccountTest.await(() -> page3.findViewById(R.id.tvSkip).getVisibility() == View.VISIBLE);
        page3.findViewById(R.id.tvSkip).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(page3).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void skipDuringThePhotoStageLeavesOnceThoughAStepIsStillRunning() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The photo gives the sync a photo stage, so Skip can be pressed while a step is still
        // running.
        somePhoto(app, someData(app)[0]);
        SyncPage page = syncPage(0);
        AccountTest.await(() -> page.findViewById(R.id.tvSkip).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.tvSkip).performClick();
        // Waits for the running round to end before checking, so a late step would show up as a
        // second queued start.
        awaitSyncThreads();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // The second read is null, so only one MainActivity start was queued.
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    /** One alarm of BootServices, as the app's schedule sends it. */
    static void runBootServices() {
        Application app = RuntimeEnvironment.getApplication();
        // An explicit broadcast to BootServices; idling the main looper runs the receiver.
        app.sendBroadcast(new Intent(app, BootServices.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootServicesRemindsOfReceptionsBirthdaysAndClientsNotNotifiedThenTextsTheClientsOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device has a SIM: the default SmsManager sends through subscription 1.
        ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // One hour ahead, so the reception falls inside the reminder window.
        String soon = format.format(new Date(System.currentTimeMillis() + 3600 * 1000));
        // The birthday is today's day and month with a year, in dd.MM.yyyy form, so a birthday
        // reminder is due today.
        long client = insert("clients", "name", "Мария", "surname", "Петрова",
                "birthday", new SimpleDateFormat("dd.MM", Locale.US).format(new Date()) + ".1990",
                "phone", "[{\"number\":\"+79001112233\",\"main\":true}]");
        long reception = insert("calendar", "id_client", client, "time_in", soon, "time_out", soon, "services", "[]", "price", 1000);
        // ShadowSmsManager records a sent text instead of sending it; getLastSentTextMessageParams
        // reads it back.
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        sms.clearLastSentTextMessageParams();

        runBootServices();
        Map<String, Intent> opens = new HashMap<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            Intent intent = shadowOf(n.contentIntent).getSavedIntent();
            opens.put(intent.getComponent().getClassName(), intent);
        }
        // The map is keyed by the class each notification opens: NotificationCenter, ReceptionView
        // with id_rec, and ClientView with idClient. Two notifications opening the same class
        // would count once.
        assertEquals(3, opens.size());
        assertTrue(opens.containsKey(NotificationCenter.class.getName()));
        assertEquals(reception, opens.get(ReceptionView.class.getName()).getIntExtra("id_rec", 0));
        assertEquals(client, opens.get(ClientView.class.getName()).getLongExtra("idClient", 0));
        // Without notifyClient set, the first run sends no text.
        assertEquals(null, sms.getLastSentTextMessageParams());

        // The automatic SMS goes by its own option, whatever marks notification from the centre only.
        OptionsBase.putBoolean("notifyClient", true);
        OptionsBase.putBoolean("notification_center_only_center", true);
        runBootServices();
        assertEquals("+79001112233", sms.getLastSentTextMessageParams().getDestinationAddress());
        // After texting, the reception's notify column is "1", and the run below sends nothing
        // more.
        assertEquals("1", value("calendar", reception, "notify"));
        sms.clearLastSentTextMessageParams();
        runBootServices();
        assertEquals(null, sms.getLastSentTextMessageParams());
    }

    @Test
    public void aSavedReceptionBeyondTheNotificationDaysIsTextedOnlyWithTheSaveOption() throws Exception {
        OptionsBase.putBoolean("notifyClient", true);
        ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
        // Three days ahead, further out than the reception texted by the run above.
        String later = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + 3 * 86400 * 1000L));
        long client = insert("clients", "name", "Мария", "surname", "Петрова", "phone", "[{\"number\":\"+79001112233\",\"main\":true}]");
        long reception = insert("calendar", "id_client", client, "time_in", later, "time_out", later, "services", "[]", "price", 1000);
        runBootServices();
        // Without notifyClientSaveReception, this reception keeps notify "0" and gets no text.
        assertEquals("0", value("calendar", reception, "notify"));

        OptionsBase.putBoolean("notifyClientSaveReception", true);
        runBootServices();
        assertEquals("+79001112233", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // With the option set, the same run texts the client's main number and marks the reception
        // as notified.
        assertEquals("1", value("calendar", reception, "notify"));
    }
}
