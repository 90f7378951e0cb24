// Stand-in for the MPAndroidChart library (not served by any registry here): only what this app calls.
package com.github.mikephil.charting.animation;

/** Only the easing names the app passes to animateY. */
public class Easing {
    /**
     * There are only two constants here; the library's EasingOption has many more.
     */
    public enum EasingOption { EaseInOutQuad, EaseInOutQuart }
}
