// Stand-in for the MPAndroidChart library (not served by any registry here): only what this app calls.
package com.github.mikephil.charting.components;

/** The x axis; only the shared settings are used. */
public class XAxis extends AxisBase {
}
