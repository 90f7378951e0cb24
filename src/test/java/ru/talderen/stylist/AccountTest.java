/*
 * Drives the sign-in, confirmation, recovery, registration, profile, password, version, alert and
 * paint download screens under Robolectric against the in-process Backend. It then checks both the
 * screens and the records the server holds. Server answers arrive on other threads, so each step
 * polls with await while idling the main looper.
 */
package ru.talderen.stylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import backend.Backend;

/** The account jobs, against the back-end's replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    static final String LOGIN = "master@salon.test";
    Backend backend;

    @Before
    public void startBackend() throws Exception {
        // Before each test the server's accounts, alerts and recorded queries are emptied and its
        // version reset to 1 and not important, so no test sees another's data.
        backend = Backend.start();
        backend.accounts.clear();
        backend.alerts.clear();
        backend.versionCode = 1;
        backend.versionImportant = false;
        backend.queries.clear();
    }

    @After
    public void resetShared() {
        ShadowToast.reset();
        // Runs after every test, so any screen that sends password text in a query fails the test
        // that used it; String.valueOf lets a null query be checked without a
        // NullPointerException.
        for (String query : backend.queries) assertFalse(query, String.valueOf(query).contains("password"));
    }

    @AfterClass
    public static void stopBackend() {
        Backend.stop();
    }

    /** Runs the main looper until the condition holds: the app's requests answer on other threads. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 20 seconds, idling the main looper every 20 ms so that posted callbacks
        // run, and then fails with timed out.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    static void awaitToast(int text) throws InterruptedException {
        // A throwaway Activity is built only to resolve the string resource into the expected
        // toast text.
        String expected = Robolectric.setupActivity(Activity.class).getString(text);
        await(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    Backend.Account confirmedAccount() {
        Backend.Account account = backend.register(LOGIN, "secret", "Анна", "Иванова", "+79001234567", "Локон");
        // Marked confirmed directly on the server record, which skips the code step.
        account.confirmed = true;
        return account;
    }

    UserAuthorization signInScreen(String password) {
        // setup runs the activity through resume, so the fields exist before typing.
        UserAuthorization screen = Robolectric.buildActivity(UserAuthorization.class).setup().get();
        type(screen, R.id.etEmail, LOGIN);
        type(screen, R.id.etPassword, password);
        return screen;
    }

    @Test
    public void signInWithAConfirmedAccountStoresItAndRoutesOn() throws Exception {
        Backend.Account account = confirmedAccount();
        UserAuthorization screen = signInScreen("secret");
        click(screen, R.id.btEnter);
        // A started activity marks the end of sign-in. The stored password option must then hold
        // the server's token, not the typed password.
        await(() -> shadowOf(screen).getNextStartedActivity() != null);
        assertEquals(account.token, OptionsBase.getString("password", ""));
        assertEquals("Анна", OptionsBase.getString("name", ""));
        // Once signed in, StartTest.start is expected to yield Help.
        assertTrue(StartTest.start() instanceof Help);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        confirmedAccount();
        click(signInScreen("wrong"), R.id.btEnter);
        awaitToast(R.string.authorization_fail_login);
        // A refused sign-in must leave the login option empty.
        assertEquals("", OptionsBase.getString("login", ""));
    }

    @Test
    public void unconfirmedAccountGetsTheCodePanelUntilTheRightCode() throws Exception {
        Backend.Account account = backend.register(LOGIN, "secret", "Анна", "Иванова", "", "");
        UserAuthorization screen = signInScreen("secret");
        click(screen, R.id.btEnter);
        // An unconfirmed account shows the code panel instead of moving on.
        await(() -> screen.findViewById(R.id.lnCode).getVisibility() == View.VISIBLE);

        click(screen, R.id.tvResendCode);
        awaitToast(R.string.code_resended);

        // A wrong code must leave the account unconfirmed; the account's own code then confirms it
        // and stores the token.
        type(screen, R.id.etCode, "0");
        click(screen, R.id.btCheckCode);
        awaitToast(R.string.code_fail);
        assertFalse(account.confirmed);

        type(screen, R.id.etCode, account.code);
        click(screen, R.id.btCheckCode);
        awaitToast(R.string.code_success);
        assertTrue(account.confirmed);
        assertEquals(account.token, OptionsBase.getString("password", ""));
    }

    @Test
    public void passwordRecoveryKnowsOnlyRegisteredAddressesAndItsNewPasswordSignsIn() throws Exception {
        Backend.Account account = confirmedAccount();
        // The password is left empty because only the recovery panel is used.
        UserAuthorization screen = signInScreen("");
        click(screen, R.id.btShowRecovery);
        type(screen, R.id.etEmailRecovery, "nobody@salon.test");
        click(screen, R.id.btRecovery);
        awaitToast(R.string.repair_password_noemail);

        type(screen, R.id.etEmailRecovery, LOGIN);
        click(screen, R.id.btRecovery);
        awaitToast(R.string.repair_password_resend);
        // After recovery the sign-in panel is shown again and the server holds a new password,
        // which is then typed in to sign in.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lnAuthorization).getVisibility());
        assertNotEquals("secret", account.password);
        type(screen, R.id.etPassword, account.password);
        click(screen, R.id.btEnter);
        await(() -> shadowOf(screen).getNextStartedActivity() != null);
        assertEquals(account.token, OptionsBase.getString("password", ""));
    }

    UserRegistration registrationForm(String email, String name) {
        UserRegistration form = Robolectric.buildActivity(UserRegistration.class).setup().get();
        type(form, R.id.etEmail, email);
        type(form, R.id.etPassword1, "secret");
        type(form, R.id.etPassword2, "secret");
        type(form, R.id.etName, name);
        type(form, R.id.etSurname, "Иванова");
        type(form, R.id.etPhone, "+7 900 123");
        type(form, R.id.etSalon, "Салон Локон");
        ((CheckBox) form.findViewById(R.id.cbPrivaty)).setChecked(true);
        return form;
    }

    @Test
    public void registrationCreatesAnAccountOnceAndNeedsAName() throws Exception {
        UserRegistration form = registrationForm(LOGIN, "");
        // An empty name is refused before any request, so the toast is checked at once without
        // await, and no account exists.
        click(form, R.id.btOk);
        assertEquals(form.getString(R.string.registration_name_noempty), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.accounts.isEmpty());

        UserRegistration form2 = registrationForm(LOGIN, "Анна");
        click(form2, R.id.btOk);
        // A finished form means the account was created; its salon and phone are stored as typed
        // and it stays unconfirmed.
        await(form2::isFinishing);
        Backend.Account account = backend.accounts.get(LOGIN);
        assertEquals("Салон Локон", account.salon);
        assertEquals("+7 900 123", account.phone);
        assertFalse(account.confirmed);

        // A second registration with the same address gets the address-taken toast.
        click(registrationForm(LOGIN, "Анна"), R.id.btOk);
        awaitToast(R.string.registration_isset_email);
    }

    @Test
    public void profileLoadsAndSavesThroughTheUserScreen() throws Exception {
        Backend.Account account = confirmedAccount();
        StartTest.signIn(1);
        // The token is stored under the password option, as sign-in does, so the screens act for
        // this account.
        OptionsBase.putString("password", account.token);
        MainActivity main = (MainActivity) StartTest.start();
        main.switchContent(new UserFragment());
        shadowOf(Looper.getMainLooper()).idle();
        click(main, R.id.tvEditProfile);
        // The edit link starts UserProfile, and await waits until the salon field holds the value
        // loaded from the server.
        UserProfile profile = (UserProfile) StartTest.follow(main);
        await(() -> "Локон".equals(((EditText) profile.findViewById(R.id.etSalon)).getText().toString()));
        assertEquals("Анна", ((EditText) profile.findViewById(R.id.etName)).getText().toString());

        type(profile, R.id.etSurname, "Петрова");
        type(profile, R.id.etPhone, "+79005550000");
        click(profile, R.id.btOk);
        // The saved surname and phone must reach the server's account record.
        awaitToast(R.string.user_profile_data_success);
        assertEquals("Петрова", account.surname);
        assertEquals("+79005550000", account.phone);
    }

    @Test
    public void changePasswordChecksTheOldOneAndStoresTheNewToken() throws Exception {
        Backend.Account account = confirmedAccount();
        StartTest.signIn(1);
        OptionsBase.putString("password", account.token);
        UserProfile profile = Robolectric.buildActivity(UserProfile.class).setup().get();
        type(profile, R.id.etPasswordOld, "wrong");
        type(profile, R.id.etPassword1, "newsecret");
        type(profile, R.id.etPassword2, "newsecret");
        click(profile, R.id.btChangePassword);
        awaitToast(R.string.user_profile_fail_oldpassword);
        // A wrong old password leaves the server password unchanged.
        assertEquals("secret", account.password);

        String oldToken = account.token;
        type(profile, R.id.etPasswordOld, "secret");
        click(profile, R.id.btChangePassword);
        awaitToast(R.string.user_profile_password_change_success);
        assertEquals("newsecret", account.password);
        // A successful change issues a new token, which the app must store in place of the old
        // one.
        assertNotEquals(oldToken, account.token);
        assertEquals(account.token, OptionsBase.getString("password", ""));
    }

    static DialogFragment versionDialog(MainActivity main) {
        // The version dialog is found by its fragment tag; null means it was not shown.
        return (DialogFragment) main.getFragmentManager().findFragmentByTag("hDialog");
    }

    @Test
    public void versionCheckOffersTheUpdateOnlyForAHigherVersion() throws Exception {
        StartTest.signIn(1);
        MainActivity main = (MainActivity) StartTest.start();
        await(() -> OptionsBase.getBoolean("versionValid", false));
        // Server version 1 validates the install, and no dialog appears.
        assertNull(versionDialog(main));

        backend.versionCode = 2;
        backend.versionImportant = true;
        main = (MainActivity) StartTest.start();
        // main is reassigned above, so the lambdas below need this effectively final copy.
        MainActivity second = main;
        await(() -> !OptionsBase.getBoolean("versionValid", true));
        await(() -> versionDialog(second) != null);
        AlertDialog dialog = (AlertDialog) versionDialog(second).getDialog();
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        // An important update leaves only the positive button visible.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void importantAlertBannerFollowsTheAlertsTheServerHolds() throws Exception {
        StartTest.signIn(1);
        backend.alerts.add(new JSONObject().put("title", "Обновление").put("text", "Новая версия").put("link", ""));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View banner = controller.get().findViewById(R.id.lnImportantAlert);
        await(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("Новая версия", ((TextView) controller.get().findViewById(R.id.tvImportantAlertText)).getText().toString());

        backend.alerts.clear();
        // The lifecycle is cycled so the screen asks again; with the server list now empty, the
        // banner must hide.
        controller.pause().stop().restart().start().resume();
        await(() -> banner.getVisibility() == View.GONE);
    }

    @Test
    public void getColorsDownloadsTheChosenGroupsIntoPaints() throws Exception {
        StartTest.signIn(1);
        GetColors screen = Robolectric.buildActivity(GetColors.class).setup().get();
        click(screen, R.id.btGetColor);
        LinearLayout groups = screen.findViewById(R.id.rlGroupColors);
        // The server offers three groups, and the first and third are checked.
        await(() -> groups.getChildCount() == 3);
        ((CheckBox) groups.getChildAt(0)).setChecked(true);
        ((CheckBox) groups.getChildAt(2)).setChecked(true);
        click(screen, R.id.btGetColor);
        await(screen::isFinishing);
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery("SELECT DISTINCT type FROM paints ORDER BY type", null);
        // Checking the first and third groups yields two distinct paint types; the sorted query
        // puts the asserted one first.
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Estel", c.getString(0));
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        // The chosen types are also saved as a JSON array of names in paintsInternet.
        assertEquals("[\"Estel\",\"Wella\"]", OptionsBase.getString("paintsInternet", ""));

        MainActivity main = (MainActivity) StartTest.start();
        main.switchContent(new PaintGroupsFragment());
        shadowOf(Looper.getMainLooper()).idle();
        // The paint groups screen must then list the two downloaded groups.
        assertEquals(2, ((GridView) main.findViewById(R.id.listPaintInternet)).getAdapter().getCount());
    }

    @Test
    public void getColorsOffersTheGroupsAgainAndKeepsThePaintsWhenTheServerFails() throws Exception {
        StartTest.signIn(1);
        // One paint is already stored, and it must survive both failures.
        StartTest.insert("paints", "id_site", 101, "type", "Estel", "name", "8/0", "color", "#D2B48C", "sort", 1);
        GetColors screen = Robolectric.buildActivity(GetColors.class).setup().get();
        // Stopping the server makes the group request fail, and the button comes back with the
        // internet error text.
        Backend.stop();
        click(screen, R.id.btGetColor);
        await(() -> screen.findViewById(R.id.btGetColor).getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.common_error_internet), ((TextView) screen.findViewById(R.id.tvLoading)).getText().toString());

        // backend is reassigned after each restart because the after-test check reads its queries.
        backend = Backend.start();
        click(screen, R.id.btGetColor);
        LinearLayout groups = screen.findViewById(R.id.rlGroupColors);
        await(() -> groups.getChildCount() == 3);
        ((CheckBox) groups.getChildAt(1)).setChecked(true);
        // A failed download closes the screen with RESULT_CANCELED and leaves only the earlier
        // paint.
        Backend.stop();
        click(screen, R.id.btGetColor);
        await(screen::isFinishing);
        backend = Backend.start();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals("Estel", StartTest.value("SELECT group_concat(type) FROM paints"));
    }
}
