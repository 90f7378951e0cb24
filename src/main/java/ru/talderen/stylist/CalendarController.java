/*
 * Activity that hosts a CalendarFragment in its content frame, passing the action, year and month
 * extras of the starting intent on as the fragment's arguments.
 */
package ru.talderen.stylist;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

public class CalendarController extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        Intent intent = getIntent();

        Fragment calendarFragment = new CalendarFragment();

        Bundle bundle = new Bundle();
        bundle.putString("action", intent.getStringExtra("action"));
        // Year defaults to 2018 and month to 0, which is January in Calendar's zero-based
        // indexing.
        bundle.putInt("year", intent.getIntExtra("year", 2018));
        bundle.putInt("month", intent.getIntExtra("month", 0));
        calendarFragment.setArguments(bundle);

        setContentView(R.layout.content_frame);

        getFragmentManager().beginTransaction().replace(R.id.content_frame, calendarFragment).commit();
    }
}
