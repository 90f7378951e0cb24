/*
 * Hosts PaintGroupsFragment in the content_frame container after setting the title to
 * paint_groups_title2. The fragment sets the title again in its onCreateView, using the launching
 * intent's action extra.
 */
package ru.talderen.stylist;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import ru.talderen.stylist.helpers.Helper;

public class PaintGroups extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_frame);

        final Helper helper = new Helper(PaintGroups.this);
        helper.setTitle(getResources().getString(R.string.paint_groups_title2));

        PaintGroupsFragment paintGroupsFragment = new PaintGroupsFragment();
        FragmentManager fragmentManager = getFragmentManager();

        setContentView(R.layout.content_frame);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replace current fragment by paint groups
        fragmentTransaction.replace(R.id.content_frame, paintGroupsFragment);
        // commit schedules the replace rather than running it at once, so the fragment's views are
        // created after onCreate has returned.
        fragmentTransaction.commit();


    }
}
