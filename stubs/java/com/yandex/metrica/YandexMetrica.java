// Stand-in for the Yandex AppMetrica SDK (not served by any registry here): only what this app calls.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

/** Analytics that send nothing: every call is accepted and ignored. */
public final class YandexMetrica {

    private YandexMetrica() {
    }

    public static void activate(Context context, YandexMetricaConfig config) {
    }

    public static void setLocationTracking(boolean enabled) {
    }

    public static void enableActivityAutoTracking(Application application) {
    }
}
