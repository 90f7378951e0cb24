// Stand-in for the SlidingMenu library's SlidingFragmentActivity (not served by any registry here): only what this app calls.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.app.Activity;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * The window's content view is one SlidingMenu; setContentView fills its content part and
 * setBehindContentView its menu part, so Activity.findViewById finds views of both.
 */
public class SlidingFragmentActivity extends Activity {

    private SlidingMenu slidingMenu;

    /**
     * The menu is built on first use with no check; the library's activity throws after onCreate
     * if setBehindContentView or setContentView was never called.
     */
    public SlidingMenu getSlidingMenu() {
        if (slidingMenu == null) {
            slidingMenu = new SlidingMenu(this);
            super.setContentView(slidingMenu);
        }
        return slidingMenu;
    }

    @Override
    public void setContentView(int layoutResID) {
        SlidingMenu sm = getSlidingMenu();
        sm.setContent(getLayoutInflater().inflate(layoutResID, sm, false));
    }

    @Override
    public void setContentView(View view) {
        getSlidingMenu().setContent(view);
    }

    public void setBehindContentView(int layoutResID) {
        SlidingMenu sm = getSlidingMenu();
        sm.setMenu(getLayoutInflater().inflate(layoutResID, sm, false));
    }
}
