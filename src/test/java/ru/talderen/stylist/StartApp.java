/*
 * Runs as a single Robolectric test whose output is a text dump of a screen. start resolves the
 * launch chain through follow. With a login given, it types the credentials on the sign-in screen
 * and launches the chain again. print then walks the final window's view tree. The back-end
 * replacement is started first and stopped before printing, so every request the app makes falls
 * in between.
 */
package ru.talderen.stylist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/**
 * The app's starter, left out of the test run (README: mvn -B -q test -Dtest=StartApp): starts the
 * back-end's replacement, launches StartActivity in Robolectric, follows each activity that the app
 * starts, and prints the screen it reached. With -Dlogin=… -Dpassword=… it signs in with that
 * account, registered and confirmed on the replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend backend = Backend.start();
        // Both values come from -D system properties. Without a login the password is never used,
        // and the run shows whatever screen an unsigned install reaches.
        String login = System.getProperty("login"), password = System.getProperty("password");
        if (login != null) {
            // An account registered and confirmed on the back-end's replacement, signed in on the first screen.
            backend.register(login, password, "Мастер", "", "", "").confirmed = true;
        }
        Activity activity = follow(Robolectric.buildActivity(StartActivity.class).setup().get());
        if (login != null && activity instanceof UserAuthorization) {
            ((EditText) activity.findViewById(R.id.etEmail)).setText(login);
            ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
            activity.findViewById(R.id.btEnter).performClick();
            // Waits up to 200 rounds of 50 ms, about ten seconds, for sign-in to start its next
            // activity. Each round idles the main looper so posted callbacks run. If nothing is
            // started, the loop just ends and the chain is relaunched anyway.
            for (int i = 0; i < 200 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The chain is launched again from StartActivity instead of following the sign-in
            // screen, so the route is chosen with the credentials now stored.
            activity = follow(Robolectric.buildActivity(StartActivity.class).setup().get());
        }
        Backend.stop();
        TextView title = activity.findViewById(R.id.actionbar_title);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.println("Title: " + (title != null ? title.getText() : activity.getTitle()));
        print(activity.getWindow().getDecorView());
    }

    /** Follows each activity that the app starts, as the host would. */
    static Activity follow(Activity activity) throws ClassNotFoundException {
        Intent next;
        // Stops at an intent with no component, such as an implicit action, because there is no
        // class to build. That intent has already been taken off the queue.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, next).setup().get();
        }
        return activity;
    }

    static void print(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // EditText extends TextView, so it is tested first; a field prints its hint rather than
        // its text.
        if (view instanceof EditText) {
            System.out.println("  field: " + ((EditText) view).getHint());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof Button ? "  button: " : "  ") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
