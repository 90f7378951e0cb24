/*
 * Shell activity that places a PaintsFragment into the content_frame container.
 * PaintGroupsFragment starts it for a result with action, type_paint and group_paint extras, which
 * remain available on this activity's intent.
 */
package ru.talderen.stylist;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

public class Paints extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_frame);

        PaintsFragment paintsFragment = new PaintsFragment();
        FragmentManager fragmentManager = getFragmentManager();

        setContentView(R.layout.content_frame);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replace current fragment by paints
        fragmentTransaction.replace(R.id.content_frame, paintsFragment);
        // The replace takes effect after onCreate returns.
        fragmentTransaction.commit();

    }
}
