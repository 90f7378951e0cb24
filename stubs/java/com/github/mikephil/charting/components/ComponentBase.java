// Stand-in for the MPAndroidChart library (not served by any registry here): only what this app calls.
package com.github.mikephil.charting.components;

/** Shared "enabled" switch of the chart parts. */
public abstract class ComponentBase {

    private boolean enabled = true;

    /**
     * This is never read here; the library skips drawing a disabled part.
     */
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
