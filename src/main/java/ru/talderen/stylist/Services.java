/*
 * Hosts ServicesFragment: the activity sets the content_frame layout and, in one committed
 * transaction, replaces its content_frame container with a new fragment.
 */
package ru.talderen.stylist;

import android.app.Activity;
import android.os.Bundle;

public class Services extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_frame);

        ServicesFragment fragment = new ServicesFragment();

        setContentView(R.layout.content_frame);

        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }
}
