/*
 * Hosts the main screen: a left sliding menu sits behind a content frame, and switchContent swaps
 * the fragment in that frame. The current fragment is kept across recreation through the
 * saved-state bundle. onCreate sets up the menu and its offset, schedules the repeating
 * BootServices alarm, creates the photo directory and stores device fields in OptionsBase. Each
 * onStart runs the asynchronous version check, may open SyncPage and refreshes the
 * unread-notification badge in the menu. onKeyUp routes Back and Menu: Back first steps back
 * inside the current fragment, then returns to the statistics screen, then opens the menu. One
 * HelperDialog instance carries the version prompt for the whole activity.
 */
package ru.talderen.stylist;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.io.File;

import org.json.JSONObject;

import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.helpers.HelperDialog;
import ru.talderen.stylist.helpers.HelperRequest;

public class MainActivity extends SlidingFragmentActivity {

    /**
     * The sliding menu from SlidingFragmentActivity, configured in onCreate; onKeyUp and
     * switchContent toggle it or close it.
     */
    public SlidingMenu menu;

    /**
     * The fragment now shown in content_frame. onKeyUp dispatches on its concrete type and
     * setCurrentGroup casts it. It is saved under "mContent", so a recreated activity restores the
     * same screen instead of a new MainStatistic.
     */
    private Fragment mContent;

    HelperRequest request;

    HelperDialog helperDialog;

    /**
     * Key in the "service_options" preferences for the epoch-millisecond time the sync page was
     * last shown. checkTimeSync reads it with default 0, so when no value is stored the interval
     * test passes at once.
     */
    static final String TIME_INTERVAL_SHOW_SYNC_VIEW = "timeIntervalShowSyncView";
    /**
     * 1000 * 60 * 60 = 3,600,000 ms, one hour; checkTimeSync needs strictly more than this since
     * the stored time.
     */
    static final int MIN_INTERVAL_SYNC_PAGE = 1000 * 60 * 60; // Единица измерения миллисекунды. Период, с которой будет проверяться переход на страницу синхронизации.

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        setContentView(R.layout.content_frame);

        // Lay out content as if the navigation bar were hidden
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }

        Helper hp = new Helper(this);
        hp.setTitle("Stylist");

        // Used on the UI thread for network checks and on checkVersion's background thread for the
        // HTTP GET.
        request = new HelperRequest(this);
        // One dialog object for the activity's lifetime, so checkVersion can ask isAdded() before
        // showing it again.
        helperDialog = new HelperDialog();

        ImageView imgMenu = (ImageView) findViewById(R.id.imgMenu);
        imgMenu.setVisibility(View.VISIBLE);

        // After recreation, the fragment manager returns the fragment stored by
        // onSaveInstanceState; on a first start the bundle is null and the statistics screen is
        // used.
        if (savedInstanceState != null)
            mContent = getFragmentManager().getFragment(savedInstanceState, "mContent");

        if (mContent == null)
            mContent = new MainStatistic();

        setContentView(R.layout.content_frame);

        // commitAllowingStateLoss lets the replace run even after state was saved, at the cost of
        // that change not being in the saved state.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).commitAllowingStateLoss();

        // set the Behind View
        setBehindContentView(R.layout.menu_frame);
        // The menu frame always receives a new SlideMenu instance, unlike content_frame, whose
        // fragment comes from mContent.
        getFragmentManager().beginTransaction().replace(R.id.menu_frame, new SlideMenu()).commitAllowingStateLoss();

        // customize the SlidingMenu
        menu = getSlidingMenu();
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setShadowWidth(15);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setBehindOffset(200);
        // In portrait this 50 dp value, converted by Helper.dpToWholePixels, is the offset that
        // stays in effect.
        menu.setBehindOffset(hp.dpToWholePixels(50));
        menu.setFadeDegree(0.35f);

        // В горизонтальной ориентации сдвиг меню - половина ширины экрана
        boolean landscapeMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // In landscape the dp offset is replaced: on a 1920-pixel-wide display, 960 px of content
        // stay visible while the menu is open.
        if (landscapeMode) {
            WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            // getSystemService can return null; the dp offset then stays.
            if (w != null) {
                Display d = w.getDefaultDisplay();
                Point size = new Point();
                d.getSize(size);
                menu.setBehindOffset(size.x / 2);
            }
        }
        scheduleAlarm();

        // Makes sure files/photo exists in app-private storage; mkdirs also creates any missing
        // parent directories.
        File projDir = new File(getFilesDir().getAbsolutePath() + "/photo/");
        if (!(projDir.isDirectory())) {
            projDir.mkdirs();
        }

        SystemClock.sleep(500);

        // Stores model, manufacturer and product in OptionsBase on every create.
        setPhoneModel();
    }

    @Override
    protected void onStart() {
        // Runs each time the activity becomes visible. NotificationCenterFragment's callReload
        // also calls it directly, so the version and sync checks run again then as well.
        super.onStart();

        checkVersion();
        getSync();

        // The badge shows "+N" for N unread notifications and is blank for zero; a count of 3
        // gives "+3".
        int countNotification = Helper.getCountNotNotificationReception();
        // The badge lives in the sliding menu's view, so it is found through getSlidingMenu() and
        // not through the content layout.
        final TextView tvCountUnnotification = ((TextView) getSlidingMenu().findViewById(R.id.tvCountUnnotification));
        tvCountUnnotification.setText(countNotification == 0 ? "" : "+" + countNotification);
    }

    // Возвращает информацию о том, настало ли время показа страницы синхронизации
    static boolean checkTimeSync(Context context) {
        // Static, taking a Context, so it can be called without this activity. True only when
        // option "sync_start" is 1 and more than an hour has passed since the stored time. With
        // 10:00 stored, 11:00:00.001 gives true and exactly 11:00 gives false.
        SharedPreferences prefs = context.getSharedPreferences("service_options", MODE_PRIVATE);
        long timePreviousShowPage = prefs.getLong(TIME_INTERVAL_SHOW_SYNC_VIEW, 0);

        long currentTimeMillis = System.currentTimeMillis();
        boolean isShowSync = (OptionsBase.getInt("sync_start", 0) == 1 ? true : false);
        return isShowSync && ((currentTimeMillis - timePreviousShowPage) > MIN_INTERVAL_SYNC_PAGE);
    }

    private void getSync() {
        // Проверяем времеи перехода на страницу синхрониация
        boolean needStartSync = request.isNetworkAvailable() && checkTimeSync(MainActivity.this);

        if (needStartSync) {
            Intent i = new Intent(MainActivity.this, SyncPage.class);
            // Указываем: переход из основного экрана
            i.putExtra("isDidBecome", true);
            startActivity(i);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current content fragment under the same "mContent" key that onCreate reads
        // back.
        getFragmentManager().putFragment(outState, "mContent", mContent);
    }

    /**
     * Works on key release. Menu toggles the drawer. Back on any screen but MainStatistic first
     * undoes a nested state: web history in DonateFragment, the submenu in OptionsFragment while
     * imgBack is visible, or the add-cost panel in BalanceFragment. Failing those, it returns to
     * MainStatistic. On MainStatistic, Back opens a closed menu and finishes the activity when the
     * menu is already open.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            menu.toggle();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!(mContent instanceof MainStatistic)) {
                if (mContent instanceof DonateFragment && ((DonateFragment) mContent).web.canGoBack()) {
                    ((DonateFragment) mContent).web.goBack();
                } else if (mContent instanceof OptionsFragment && ((ImageView) findViewById(R.id.imgBack)).getVisibility() == View.VISIBLE) {
                    ((OptionsFragment) mContent).showPodmenu();
                } else if (mContent instanceof BalanceFragment && ((LinearLayout) findViewById(R.id.lnAddCost)).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.lnAddCost).setVisibility(View.GONE);
                } else {
                    switchContent(new MainStatistic());
                }
                return true;
            }

            // Если панель открыта и мы жмем назад - закрываем приложение
            if (menu.isMenuShowing()) {
                // Back pressed with the menu already open closes the activity.
                finish();
            } else {
                menu.toggle();
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends BootServices one broadcast at once, then sets a repeating RTC_WAKEUP alarm with the
     * same intent, starting now, every 1000 * 60 * 10 = 600,000 ms (ten minutes).
     * setInexactRepeating lets the system batch firings, so the spacing is approximate. Request
     * code 777 with FLAG_UPDATE_CURRENT gives an equal PendingIntent on every call, and
     * AlarmManager replaces an alarm for an equal PendingIntent, so repeated onCreate calls keep a
     * single alarm.
     */
    public void scheduleAlarm() {
        Intent intent = new Intent(getApplicationContext(), BootServices.class);
        sendBroadcast(intent);

        // FLAG_IMMUTABLE exists from API 23 (M), so older releases get FLAG_UPDATE_CURRENT alone.
        int version = Build.VERSION.SDK_INT;

        // Create a PendingIntent to be triggered when the alarm goes off
        PendingIntent pIntent = version >= Build.VERSION_CODES.M ?
                PendingIntent.getBroadcast(this, 777, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) :
                PendingIntent.getBroadcast(this, 777, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Setup periodic alarm every ten minutes from this point onwards
        long firstMillis = System.currentTimeMillis(); // first run of alarm is immediate
        int intervalMillis = 1000 * 60 * 10;
        AlarmManager alarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

        // With no AlarmManager no alarm is set, but the immediate broadcast above has already gone
        // out.
        if (alarm != null) {
            alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstMillis, intervalMillis, pIntent);
        }
    }

    /**
     * Records the new screen in mContent so Back handling and state saving see it, replaces
     * content_frame, then slides the menu shut to show the content.
     */
    public void switchContent(Fragment fragment) {
        mContent = fragment;
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
        menu.showContent();
    }

    /**
     * Valid only while mContent is a ClientsFragment; any other fragment makes the cast throw
     * ClassCastException.
     */
    public void setCurrentGroup(int idGroup) {
        ((ClientsFragment) mContent).selectedGroup = idGroup;
    }

    // Проверка версии ******
    private void checkVersion() {
        // Asks the server for the current app version on a pool thread and handles the answer on
        // the UI thread. A status "OK" answer with a version_code above the installed one shows
        // the update dialog; when isImportant is true, it also stores versionValid=false. An
        // installed code equal or higher stores versionValid=true. When no JSON arrives, a stored
        // versionValid=false shows the mandatory dialog again, so an important update stays
        // required offline.
        AsyncTask<Void, Void, JSONObject> async = new AsyncTask<Void, Void, JSONObject>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(JSONObject jobject) {
                super.onPostExecute(jobject);
                if (jobject != null) {
                    try {

                        if (jobject.getString("status").equals("OK")) {
                            JSONObject j = jobject.getJSONObject("result");
                            // getString throws JSONException when version_name is missing, so such
                            // an answer reaches the outer catch and nothing is shown.
                            j.getString("version_name");
                            int actualVersionCode = j.getInt("version_code");
                            boolean isImportant = j.getBoolean("isImportant");

                            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

                            String ver_name = "";
                            int installedVersionCode = 0;
                            try {
                                ver_name = packageInfo.versionName;

                                String codename = Build.VERSION.CODENAME;
                                // Before API 28 (P) only the int versionCode exists; from P, or on
                                // a P preview with codename "P", getLongVersionCode is used. Both
                                // branches widen to long and are boxed to Long, and intValue keeps
                                // the low 32 bits, which hold versionCode.
                                Long versionCode = Build.VERSION.SDK_INT < Build.VERSION_CODES.P && !"P".equals(codename) ? packageInfo.versionCode : packageInfo.getLongVersionCode();

                                installedVersionCode = versionCode.intValue();

                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }

                            // Без имени версии считаем установленную версию актуальной
                            if (ver_name.equals("")) {
                                installedVersionCode = actualVersionCode;
                            }

                            // An installed 41 against a server 42 shows the dialog; an installed
                            // 42 or 43 marks the version valid.
                            if (installedVersionCode < actualVersionCode) {
                                // Skipped while the dialog is already added, so repeated onStart
                                // calls do not show the same fragment twice.
                                if (!helperDialog.isAdded()) {
                                    showDialogVersion(isImportant);
                                    if (isImportant) OptionsBase.putBoolean("versionValid", false);
                                }
                            } else {
                                OptionsBase.putBoolean("versionValid", true);
                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A null result means no network or an unparseable answer. The default true
                    // means a device that never stored an important update sees no dialog.
                    if (!OptionsBase.getBoolean("versionValid", true)) {
                        showDialogVersion(true);
                    }
                }
            }

            @Override
            protected JSONObject doInBackground(Void... params) {
                JSONObject jobject = null;
                String sURL = "";
                String output = "";
                // Offline, the task returns null, which onPostExecute handles in its else branch.
                if (request.isNetworkAvailable()) {
                    String uid = Helper.getUID(getBaseContext());
                    String user_login = OptionsBase.getString("login", "");
                    // Получаем модель телефона
                    String modelPhone = Build.MODEL;
                    // Рассиваем двойные ковычи здесь
                    modelPhone = modelPhone.replaceAll("'", "").replaceAll("\"","");

                    sURL = "https://api-host.example/api/get_actual_version/?user_login=" + user_login + "&imei=" + uid + "&model=" + modelPhone;
                    output = request.infoGet(sURL);
                    try {
                        // A parse failure is logged and leaves jobject null, which is the same
                        // outcome as offline.
                        jobject = new JSONObject(output);
                    } catch (Exception e) {
                        Log.d("TWD", e.getMessage());
                    }
                }
                return jobject;
            }
        };
        // THREAD_POOL_EXECUTOR runs this task alongside other AsyncTasks, not queued on the
        // default serial executor.
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fills the shared HelperDialog's arguments: type NEW_VERSION, a title, the important-update
     * message and a positive button, never cancelable. A non-important update also gets a negative
     * button; an important one puts isNegative = 0 instead.
     */
    private void showDialogVersion(boolean isImportant) {
        Bundle arg = new Bundle();

        arg.putInt("class", HelperDialog.NEW_VERSION);
        arg.putString("title", getResources().getString(R.string.dialog_version_title));
        arg.putString("message", getResources().getString(R.string.dialog_version_important_message));

        arg.putString("positive", getResources().getString(R.string.dialog_version_positive));

        arg.putBoolean("isCancelable", false);

        if (!isImportant) {
            arg.putString("negative", getResources().getString(R.string.dialog_version_negative));
        } else {
            arg.putInt("isNegative", 0);
        }

        helperDialog.setArguments(arg);
        helperDialog.show(getFragmentManager(), "hDialog");
    }

    // Сохраняем модель телефона
    private void setPhoneModel() {
        OptionsBase.putString("deviceModel", Build.MODEL);
        OptionsBase.putString("deviceManufacturer", Build.MANUFACTURER);
        OptionsBase.putString("deviceProduct", Build.PRODUCT);
    }
}
