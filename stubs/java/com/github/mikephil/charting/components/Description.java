// Stand-in for the MPAndroidChart library (not served by any registry here): only what this app calls.
package com.github.mikephil.charting.components;

/** The chart's description text; the app only switches it off. */
public class Description extends ComponentBase {
}
