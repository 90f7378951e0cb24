/*
 * Checks the permissions screen and the donate page shown inside MainActivity under Robolectric.
 * setUp signs in, starts the home screen, and drains the activities it started, so each test sees
 * only the intents its own clicks cause. Rows of the permission list are found by their shown name
 * and read as granted through the activated state of their status icon. exemptionScreen registers
 * a settings activity that can resolve the battery-exemption request; without it, the battery row
 * falls back to a toast.
 */
package ru.talderen.stylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    /**
     * Rebuilt in setUp for each test.
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        StartTest.signIn(1);
        main = (MainActivity) StartTest.start();
        // The home screen asks for notifications as it starts.
        while (shadowOf(main).getNextStartedActivity() != null) ;
    }

    <T> T open(int item) {
        // The result type is inferred from where the result is assigned.
        return OptionsTest.open(main, item);
    }

    /** Row of the list by its shown name. */
    static View row(PermissionsFragment f, String name) {
        // Scans only the direct children of lnPermissions.
        for (int i = 0; i < f.lnPermissions.getChildCount(); i++) {
            View row = f.lnPermissions.getChildAt(i);
            if (BalanceTest.text(row, R.id.tvPermissionName).equals(name)) return row;
        }
        // A missing name gives null, so the caller fails on its next use of the row.
        return null;
    }

    static boolean granted(View row) {
        // An activated status icon is how a row shows a granted permission.
        return row.findViewById(R.id.imgPermissionStatus).isActivated();
    }

    @Test
    public void eachPermissionShowsItsStateAndAsksForIt() {
        // Granted before the screen opens, so the camera row must read granted when first shown.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PermissionsFragment f = open(R.id.lnMenuPermissions);
        assertEquals("Разрешения", BalanceTest.text(main.getWindow().getDecorView(), R.id.actionbar_title));
        assertEquals(7, f.lnPermissions.getChildCount());
        assertTrue(granted(row(f, "Камера")));
        assertFalse(granted(row(f, "Телефон")));
        // The alert is shown because some permissions are still missing.
        assertEquals(View.VISIBLE, f.tvPermissionAlert.getVisibility());

        // Phone granted: its row turns granted and calls are asked for next.
        row(f, "Телефон").performClick();
        // OptionsTest.answer replies to the pending request. Once phone state is granted,
        // CALL_PHONE is the next permission asked for, read from the request intent's names extra.
        OptionsTest.answer(main, Manifest.permission.READ_PHONE_STATE, true);
        assertTrue(granted(row(f, "Телефон")));
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getNextStartedActivityForResult().intent
                .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);

        // Calendar granted: writing to it is asked for once; calls, granted by now, are not asked for again.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        row(f, "Календарь").performClick();
        OptionsTest.answer(main, Manifest.permission.READ_CALENDAR, true);
        OptionsTest.answer(main, Manifest.permission.WRITE_CALENDAR, true);
        // Drains every request started since then. None may ask first for WRITE_CALENDAR, which
        // was already answered, or for CALL_PHONE, which was already granted.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            String[] asked = r.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            assertFalse(asked != null && Arrays.asList(Manifest.permission.WRITE_CALENDAR, Manifest.permission.CALL_PHONE).contains(asked[0]));
        }

        // Denied for good: the user is told to grant it in the settings.
        row(f, "Контакты").performClick();
        // A denied answer leaves the row not granted, and the toast names the "Больше не
        // спрашивать" option.
        OptionsTest.answer(main, Manifest.permission.READ_CONTACTS, false);
        assertFalse(granted(row(f, "Контакты")));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Больше не спрашивать"));
    }

    /** The device has the system screen that asks for the battery-optimisation exemption. */
    static void exemptionScreen(Context context) {
        // This must match what the battery row starts, both the action and the package URI, for
        // the package manager to resolve it.
        Intent exemption = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(android.net.Uri.parse("package:ru.talderen.stylist"));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new android.content.pm.ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Exemption";
        // An activityInfo with a package and class name is enough for the shadow package manager
        // to report that the intent resolves.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(exemption, settings);
    }

    @Test
    public void belowAndroid13NotificationsNeedNoGrant() {
        // Every other row is made granted, including the battery row below, so the alert's
        // visibility depends only on the notifications row.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALENDAR,
                Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((PowerManager) main.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations("ru.talderen.stylist", true);
        // At SDK 32 the notifications row reads granted with no grant at all, and the alert hides.
        StartTest.atSdk(32, () -> {
            PermissionsFragment f = open(R.id.lnMenuPermissions);
            assertTrue(granted(row(f, "Уведомления")));
            assertEquals(View.GONE, f.tvPermissionAlert.getVisibility());
        });
    }

    @Test
    public void theBatteryRowAsksForTheExemptionUnlessGranted() {
        PermissionsFragment f = open(R.id.lnMenuPermissions);
        View battery = row(f, "Батарея. Белый список.");
        // No screen for it on this device, nor the battery summary: only a toast.
        battery.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Сделайте это в ручную"));

        // Once a screen resolves the intent, the click starts it with the app's package URI.
        exemptionScreen(main);
        battery.performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.getAction());
        assertEquals("package:ru.talderen.stylist", started.getDataString());

        // Once exempt, the row shows it.
        shadowOf((PowerManager) main.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations("ru.talderen.stylist", true);
        // The screen is opened again so it re-reads the exemption state.
        assertTrue(granted(row(open(R.id.lnMenuPermissions), "Батарея. Белый список.")));
    }

    @Test
    public void donateOpensThePageWithTheLoginAndGivesTheSwipeBackAtTheFinish() {
        DonateFragment f = open(R.id.lnMenuDonate);
        WebView web = main.findViewById(R.id.wvDonate);
        // The page is loaded with the signed-in account's e-mail as a query parameter.
        assertEquals("https://payhost.example/donate/?email=master@salon.test", shadowOf(web).getLastLoadedUrl());
        assertEquals(2, main.menu.getTouchModeAbove());

        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // Pages on the donation host stay in the WebView (false). Of those, only the finish page
        // changes the slide menu's touch mode.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://payhost.example/donate/pay"));
        assertEquals(2, main.menu.getTouchModeAbove());
        assertFalse(client.shouldOverrideUrlLoading(web, "https://payhost.example/donate/finish?status=ok"));
        assertEquals(1, main.menu.getTouchModeAbove());
        // Other sites open in the browser.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/"));
        // The outside link is started as an activity with the URL as its data.
        assertEquals("https://other.example/", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
