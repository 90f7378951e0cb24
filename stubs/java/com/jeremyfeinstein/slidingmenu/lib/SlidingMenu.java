// Stand-in for the SlidingMenu library (not served by any registry here): only what this app calls.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds the content and, on top of it, the menu. No sliding or touch handling: the menu is either
 * shown (menu VISIBLE, content GONE) or hidden (menu GONE, content VISIBLE). Setters only keep
 * their values.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    private final FrameLayout content;
    private final FrameLayout menu;

    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_FULLSCREEN;
    private int shadowWidth;
    private int shadowDrawableRes;
    private int behindOffset;
    private float fadeDegree;

    public SlidingMenu(Context context) {
        super(context);
        content = new FrameLayout(context);
        menu = new FrameLayout(context);
        menu.setVisibility(GONE);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Replaces the content part (used by SlidingFragmentActivity.setContentView). */
    public void setContent(View view) {
        content.removeAllViews();
        content.addView(view, paramsOf(view));
    }

    /** Replaces the menu part (used by SlidingFragmentActivity.setBehindContentView). */
    public void setMenu(View view) {
        menu.removeAllViews();
        menu.addView(view, paramsOf(view));
    }

    private static ViewGroup.LayoutParams paramsOf(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        return lp != null ? lp : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void toggle() {
        // The view switches at once; the library animates the slide when toggling.
        if (isMenuShowing()) showContent(); else showMenu();
    }

    public void showMenu() {
        menu.setVisibility(VISIBLE);
        content.setVisibility(GONE);
    }

    public void showContent() {
        menu.setVisibility(GONE);
        content.setVisibility(VISIBLE);
    }

    public boolean isMenuShowing() {
        return menu.getVisibility() == VISIBLE;
    }

    /**
     * The mode and the shadow, offset and fade values below are only stored; the library lays out
     * and draws the menu with them.
     */
    public void setMode(int mode) { this.mode = mode; }

    public void setTouchModeAbove(int touchModeAbove) { this.touchModeAbove = touchModeAbove; }

    /** Not called by the app; lets tests see the last touch mode set (1 full screen, 2 as DonateFragment sets). */
    public int getTouchModeAbove() { return touchModeAbove; }

    public void setShadowWidth(int shadowWidth) { this.shadowWidth = shadowWidth; }

    public void setShadowDrawable(int resId) { this.shadowDrawableRes = resId; }

    public void setBehindOffset(int behindOffset) { this.behindOffset = behindOffset; }

    public void setFadeDegree(float fadeDegree) { this.fadeDegree = fadeDegree; }
}
