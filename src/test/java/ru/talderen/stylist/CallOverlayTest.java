/*
 * Robolectric tests of CallReceiver's overlay windows. Call states are fed straight into
 * onCallStateChanged, and the windows held by ShadowWindowManagerImpl are filtered down to
 * TYPE_APPLICATION_OVERLAY ones. A known client's ringing call shows a card, and answering swaps
 * in an action menu. An unknown number whose answered call ends is offered as a new client.
 * Started activities are read from the application's shadow. Each test gets a new CallReceiver,
 * but its state carries across calls within one test, so the helpers send IDLE first to end any
 * earlier call.
 */
package ru.talderen.stylist;

import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ru.talderen.stylist.receiver.CallReceiver;

@RunWith(RobolectricTestRunner.class)
public class CallOverlayTest {

    /**
     * The default time zone is captured when the test object is built, before any test changes it,
     * and tearDown restores it.
     */
    Application app = RuntimeEnvironment.getApplication();
    CallReceiver receiver = new CallReceiver();
    TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        StartTest.signIn(1);
        // Overlays may be drawn, and the phone state and call log permissions are granted, before
        // any call event arrives.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Hands the receiver the call events that PhoneReceiver makes of the phone's broadcasts. */
    void call(String number, int... states) {
        // All states are sent in order, with the same number.
        for (int state : states) receiver.onCallStateChanged(app, state, number);
    }

    /** The overlay windows (activities' windows left out). */
    List<View> overlays() {
        // getViews also returns activity windows, so only the overlay type is kept.
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews());
        views.removeIf(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        return views;
    }

    View overlay() {
        // Exactly one overlay is expected, which checks that a new window replaces the old one
        // rather than stacking on it.
        assertEquals(1, overlays().size());
        return overlays().get(0);
    }

    /** Ends the current call of the client and answers the next one: the menu. */
    View answered() {
        // IDLE ends the previous call, so RINGING then OFFHOOK is a new answered incoming call.
        call("+79161234567", CALL_STATE_IDLE, CALL_STATE_RINGING, CALL_STATE_OFFHOOK);
        return overlay();
    }

    static String date(int days, String time) {
        Calendar c = Calendar.getInstance();
        // A negative day count goes back: -3 gives three days ago at the given time.
        c.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime()) + " " + time;
    }

    @Test
    public void aKnownClientsCallShowsTheCardThenTheActionMenu() throws Exception {
        // A time zone where it is afternoon now: the hour handed to the reception form is 13 or 14.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d",
                13 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY))));
        long group = StartTest.insert("clients_groups", "name", "Постоянные");
        // The number is stored as "8 916-123-45-67" but matched against "+79161234567", so the
        // lookup tolerates different formats.
        long anna = StartTest.insert("clients", "name", "Анна", "surname", "Иванова", "id_group", group,
                "phone", "[{\"number\":\"8 916-123-45-67\",\"main\":true}]");
        long cut = StartTest.insert("services", "name", "Стрижка");
        String services = "[{\"id\":" + cut + "}]";
        StartTest.insert("calendar", "id_client", anna, "time_in", date(-3, "10:00:00"), "services", services);
        // The future reception's id is kept for the lnOpenLastReception check.
        long next = StartTest.insert("calendar", "id_client", anna, "time_in", date(3, "15:30:00"), "services", services);
        // A main photo row plus an empty file at photo_clients/<id>.jpg. The card loads it as a
        // file URI of that path followed by "_".
        long photo = StartTest.insert("photos", "target_type", "client", "target_id", anna, "is_main", 1);
        File file = new File(app.getFilesDir(), "photo_clients/" + photo + ".jpg");
        file.getParentFile().mkdirs();
        file.createNewFile();

        // Ringing: the client card with the group and the last and next receptions.
        call("+79161234567", CALL_STATE_RINGING);
        View card = overlay();
        assertEquals(Arrays.asList("Анна", "Иванова", "Постоянные", "Стрижка", "Стрижка"), Arrays.asList(BalanceTest.text(card, R.id.tvName),
                BalanceTest.text(card, R.id.tvSurname), BalanceTest.text(card, R.id.tvGroupName), BalanceTest.text(card, R.id.tvServicesPrev), BalanceTest.text(card, R.id.tvServicesNext)));
        assertTrue(BalanceTest.text(card, R.id.tvDatePrev).endsWith(" 10:00") && BalanceTest.text(card, R.id.tvDateNext).endsWith(" 15:30"));
        assertEquals(View.VISIBLE, card.findViewById(R.id.lnLine).getVisibility());
        // The card is placed 100 pixels down.
        assertEquals(100, ((WindowManager.LayoutParams) card.getLayoutParams()).y);
        assertTrue(ImageLoader.getInstance().getLoadingUriForView((ImageView) card.findViewById(R.id.imageClient))
                .startsWith("file://" + file.getAbsolutePath() + "_"));

        // Answered: the action menu takes the card's place.
        call("+79161234567", CALL_STATE_OFFHOOK);
        View menu = overlay();
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE, "+7 916 123-45-67", "Анна Иванова"), Arrays.asList(
                menu.findViewById(R.id.lnCallMenu).getVisibility(), menu.findViewById(R.id.lnInfo).getVisibility(),
                BalanceTest.text(menu, R.id.tvPhone), BalanceTest.text(menu, R.id.tvClientName)));
        menu.findViewById(R.id.lnAddReception).performClick();
        Intent add = shadowOf(app).getNextStartedActivity();
        // The hour extra equals the current local hour, which the zone chosen above puts in the
        // afternoon.
        assertEquals(Arrays.asList(ReceptionForm.class.getName(), "add", anna, Calendar.getInstance().get(Calendar.HOUR_OF_DAY)),
                Arrays.asList(add.getComponent().getClassName(), add.getStringExtra("action"), add.getLongExtra("idClient", 0), add.getIntExtra("h", -1)));
        // Choosing an action closes the menu.
        assertTrue(overlays().isEmpty());
        // The call ends: a client's number is not offered as a new client.
        call("+79161234567", CALL_STATE_IDLE);
        // Ending a known client's call offers nothing.
        assertTrue(overlays().isEmpty());

        // The other actions on the next calls: the latest reception, the app, ending the call, and
        // closing with "do not show", after which an answered call gets no menu.
        ((CheckBox) answered().findViewById(R.id.cbNoShow)).setChecked(true);
        overlay().findViewById(R.id.lnOpenLastReception).performClick();
        // The int extra widens to long, so it compares with the row id.
        assertEquals(next, shadowOf(app).getNextStartedActivity().getIntExtra("id_rec", 0));
        answered().findViewById(R.id.lnOpenApp).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        answered().findViewById(R.id.lnStopCall).performClick();
        ((CheckBox) answered().findViewById(R.id.cbNoShow)).setChecked(true);
        overlay().findViewById(R.id.lnCloseWindow).performClick();
        assertTrue(overlays().isEmpty());
        // After "do not show", a full answered call shows neither a menu nor an offer.
        call("+79161234567", CALL_STATE_IDLE, CALL_STATE_RINGING, CALL_STATE_OFFHOOK, CALL_STATE_IDLE);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void anUnknownNumberThatEndsIsOfferedAsANewClient() throws Exception {
        // Ringing and answered: nothing to show for a stranger.
        call("+79990001122", CALL_STATE_RINGING, CALL_STATE_OFFHOOK);
        // Neither ringing nor answering shows anything for an unknown number.
        assertTrue(overlays().isEmpty());
        call("+79990001122", CALL_STATE_IDLE);
        // Only when the answered call ends is the offer shown, with the bare number and no client
        // name.
        View offer = overlay();
        assertEquals("+79990001122", BalanceTest.text(offer, R.id.tvPhone));
        assertEquals(View.GONE, offer.findViewById(R.id.tvClientName).getVisibility());
        offer.findViewById(R.id.tvNewClientOk).performClick();
        assertTrue(overlays().isEmpty());
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals("add", add.getStringExtra("action"));
        // The receiver starts the form from a non-activity context, which Android only allows with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((add.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The form opened from that intent has the number filled in.
        ClientForm form = Robolectric.buildActivity(ClientForm.class, add).setup().get();
        assertEquals("+79990001122", ((EditText) form.findViewById(R.id.etPhone)).getText().toString());

        // A missed call and an outgoing one offer nothing.
        call("+79990001122", CALL_STATE_RINGING, CALL_STATE_IDLE);
        call("+79990001122", CALL_STATE_OFFHOOK, CALL_STATE_IDLE);
        assertTrue(overlays().isEmpty());

        // A number in the contacts is offered only when asked for, with the contact's name.
        RoboCursor contact = new RoboCursor();
        contact.setColumnNames(Arrays.asList(ContactsContract.PhoneLookup.DISPLAY_NAME));
        contact.setResults(new Object[][]{{"Ольга Петрова"}});
        // The contact lookup for this number returns one display name.
        shadowOf(app.getContentResolver()).setCursor(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("+79990003344")), contact);
        call("+79990003344", CALL_STATE_RINGING, CALL_STATE_OFFHOOK, CALL_STATE_IDLE);
        // With callDetectNewClientInContact off, a number found in the contacts gets no offer.
        assertTrue(overlays().isEmpty());
        OptionsBase.putBoolean("callDetectNewClientInContact", true);
        call("+79990003344", CALL_STATE_RINGING, CALL_STATE_OFFHOOK, CALL_STATE_IDLE);
        overlay().findViewById(R.id.tvNewClientOk).performClick();
        add = shadowOf(app).getNextStartedActivity();
        // The contact's display name is split at the space into name and surname extras.
        assertEquals(Arrays.asList("Ольга", "Петрова"), Arrays.asList(add.getStringExtra("name"), add.getStringExtra("surname")));

        // "Do not show" with cancel turns the offer off.
        call("+79990001122", CALL_STATE_RINGING, CALL_STATE_OFFHOOK, CALL_STATE_IDLE);
        ((CheckBox) overlay().findViewById(R.id.cbNoShow)).setChecked(true);
        overlay().findViewById(R.id.tvNewClientCancel).performClick();
        // Cancelling with the box checked stores callDetectNewClient as false.
        assertFalse(OptionsBase.getBoolean("callDetectNewClient", true));
        call("+79990001122", CALL_STATE_RINGING, CALL_STATE_OFFHOOK, CALL_STATE_IDLE);
        assertTrue(overlays().isEmpty());
        // No offer and no started activity follow.
        assertNull(shadowOf(app).getNextStartedActivity());

        // A client rings while the offer is still shown: the client's card takes its place.
        OptionsBase.putBoolean("callDetectNewClient", true);
        call("+79990001122", CALL_STATE_RINGING, CALL_STATE_OFFHOOK, CALL_STATE_IDLE);
        StartTest.insert("clients", "name", "Анна", "surname", "Иванова", "phone", "[{\"number\":\"+79161234567\",\"main\":true}]");
        // The offer for the stranger is still up when the client rings, and overlay() checks that
        // only the card remains.
        call("+79161234567", CALL_STATE_RINGING);
        assertEquals("Анна", BalanceTest.text(overlay(), R.id.tvName));
        call("+79161234567", CALL_STATE_IDLE);
        // A known client's call that ends without being answered leaves no window.
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void anOutgoingCallIsToldFromItsStateBroadcasts() {
        List<String> calls = new ArrayList<>();
        // The subclass records the outgoing callbacks instead of acting on them.
        CallReceiver phone = new CallReceiver() {
            @Override
            protected void onOutgoingCallStarted(Context c, String number, Date start) { calls.add("start " + number); }
            @Override
            protected void onOutgoingCallEnded(Context c, String number, Date start, Date end) { calls.add("end " + number); }
        };
        // The receiver works below Android 9, where an outgoing call's state broadcasts carry no number.
        StartTest.atSdk(27, () -> {
            // NEW_OUTGOING_CALL carries the number. The state broadcasts that follow carry none,
            // yet both callbacks get it.
            phone.onReceive(app, new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "+79161234567"));
            for (String state : new String[]{TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE})
                phone.onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        });
        assertEquals(Arrays.asList("start +79161234567", "end +79161234567"), calls);
    }
}
