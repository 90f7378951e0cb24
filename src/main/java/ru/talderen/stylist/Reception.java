/*
 * Opens the reception screen by placing a ReceptionFragment in content_frame. The fragment gets a
 * "set_reception" action and the year, month and day from the launching intent.
 */
package ru.talderen.stylist;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

public class Reception extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        Intent intent = getIntent();

        // Fragment and arguments are built on every create, even when the system restores the old
        // fragment and this one goes unused.
        Fragment fragment = new ReceptionFragment();
        Bundle args = new Bundle();
        args.putString("action","set_reception");
        // Missing extras fall back to 2018, 1 and 1, so the fragment always receives a full date.
        args.putInt("year", intent.getIntExtra("year",2018));
        args.putInt("month", intent.getIntExtra("month",1));
        args.putInt("day", intent.getIntExtra("day",1));
        fragment.setArguments(args);

        setContentView(R.layout.content_frame);
        FragmentManager fragmentManager = getFragmentManager();
        // replace leaves only this fragment in content_frame. A recreated activity keeps the
        // fragment the system restored.
        if (savedInstanceState == null)
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .commit();
    }
}
