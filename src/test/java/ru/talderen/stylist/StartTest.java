/*
 * Holds shared helpers for the app's Robolectric tests, plus the tests of start-up routing. As the
 * tests below assert, StartActivity goes to UserAuthorization when nobody is signed in, to Help
 * when project_start is 0, and to MainActivity when it is 1. signIn writes those options and start
 * launches StartActivity, then follows the one activity it starts. insert and value write and read
 * the app database directly through DatabaseManager, instead of through the forms.
 */
package ru.talderen.stylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Launches the activity that the given one started, as the host would. */
    static Activity follow(Activity from) throws ClassNotFoundException {
        // The activity must have started an explicit intent. With none, or with one that has no
        // component, this line throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    static Activity start() throws ClassNotFoundException {
        return follow(Robolectric.buildActivity(StartActivity.class).setup().get());
    }

    /** Stores a row as the app's forms would: column, value, column, value… */
    static long insert(String table, Object... pairs) {
        ContentValues cv = new ContentValues();
        // Every value is stored as its String.valueOf text, so 1 becomes "1" and 1500 becomes
        // "1500". An odd number of arguments throws ArrayIndexOutOfBoundsException on the last
        // key.
        for (int i = 0; i < pairs.length; i += 2) cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        // SQLiteDatabase.insert returns the new row id, or -1 when the row is refused.
        long id = DatabaseManager.getInstance().openDatabase().insert(table, null, cv);
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    /** The first column of the query's first row, or null. */
    static String value(String sql) {
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(sql, null);
        // An empty result gives null, and so does a SQL NULL in the first column; the two cases
        // are not told apart.
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return v;
    }

    /** Runs as on an older Android: SDK_INT reads the given level, and is set back after. */
    static void atSdk(int level, Runnable run) {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field. ReflectionHelpers overwrites it so that code reading
        // Build.VERSION.SDK_INT at run time sees the given level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
        try {
            run.run();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    static void signIn(int projectStart) {
        OptionsBase.putString("login", "master@salon.test");
        OptionsBase.putString("password", "token");
        // Routing needs only these options to be present: 0 leads to Help and 1 to MainActivity,
        // as the tests below assert.
        OptionsBase.putInt("project_start", projectStart);
    }

    @Test
    public void freshInstallReachesAuthorizationAndClosesWhenItIsLeftUnsigned() throws Exception {
        assertTrue(start() instanceof UserAuthorization);

        // Back from authorization: the host restarts this screen, then hands it the result.
        ActivityController<StartActivity> router = Robolectric.buildActivity(StartActivity.class).setup();
        // Drops the intent recorded by the first launch, so the assertNull below sees only what
        // happens after the result.
        shadowOf(router.get()).getNextStartedActivity();
        // The restart comes before the result is delivered, the order the host uses when returning
        // from an activity started for a result.
        router.pause().stop().restart();
        shadowOf(router.get()).receiveResult(new Intent(router.get(), UserAuthorization.class), Activity.RESULT_CANCELED, null);
        // A cancelled authorization finishes the router without starting anything, so the app
        // closes.
        assertTrue(router.get().isFinishing());
        assertNull(shadowOf(router.get()).getNextStartedActivity());
    }

    @Test
    public void signedInBeforeTheWizardReachesHelp() throws Exception {
        signIn(0);
        assertTrue(start() instanceof Help);
    }

    @Test
    public void signedInWithoutPhonePermissionReachesMainStatistic() throws Exception {
        signIn(1);
        Activity main = start();
        assertTrue(main instanceof MainActivity);
        assertEquals(MainStatistic.class, main.getFragmentManager().findFragmentById(R.id.content_frame).getClass());
    }
}
