/*
 * At process start, sets up the shared DatabaseManager over HelperDB and activates AppMetrica with
 * location tracking and activity auto-tracking.
 */
package ru.talderen.stylist;

import android.app.Application;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import ru.talderen.stylist.helpers.HelperDB;

public class Stylist extends Application {

    public static int MARKET_GOOGLE_PLAY = 1;
    public static int MARKET_APP_GALLERY = 2;
    /**
     * Public and non-final, so the store in use can be changed at runtime; it starts as Google
     * Play.
     */
    public static int CURRENT_MARKET = MARKET_GOOGLE_PLAY;

    @Override
    public void onCreate() {
        super.onCreate();
        DatabaseManager.initializeInstance(new HelperDB(getBaseContext()));
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build();
        YandexMetrica.activate(getApplicationContext(), config);
        YandexMetrica.setLocationTracking(true);
        YandexMetrica.enableActivityAutoTracking(this);
    }
}
