/*
 * Standalone activity that shows NotificationCenterFragment in content_frame, without
 * MainActivity's sliding menu.
 */
package ru.talderen.stylist;

import android.app.Activity;
import android.os.Bundle;

public class NotificationCenter extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_frame);

        NotificationCenterFragment fragment = new NotificationCenterFragment();

        setContentView(R.layout.content_frame);

        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }
}
