/*
 * Gathers utilities used across screens. The title bar is installed on the activity's action bar
 * once and then reused. Day types come from the options in OptionsBase and the free_days table.
 * Reception texts are built by reading the services JSON stored in calendar rows and resolving
 * each id against the services and paints tables. Every database read borrows the shared
 * connection through DatabaseManager and hands it back when done, so these calls can run inside
 * another caller's open.
 */
package ru.talderen.stylist.helpers;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import ru.talderen.stylist.DatabaseManager;
import ru.talderen.stylist.MainActivity;
import ru.talderen.stylist.OptionsBase;
import ru.talderen.stylist.OptionsFragment;
import ru.talderen.stylist.R;

/**
 * Shared helpers: the title bar, units, work days, default data, files, and the texts built from
 * clients' and receptions' JSON columns.
 */
public class Helper {

    /**
     * Methods that touch the action bar or views cast this to Activity, so those methods need an
     * Activity here.
     */
    Context context;

    // Icons of the title bar that a screen shows only when it needs them.
    static final int[] BAR_OPTIONAL_ICONS = {R.id.imgBack, R.id.imgBarAdd, R.id.imgBarHelp, R.id.imgBarDelete,
            R.id.imgBarSort, R.id.imgBarMenuMore, R.id.imgAlert, R.id.tvCountAlert};

    public Helper(Context context) {
        this.context = context;
    }

    /**
     * Puts the title bar into the activity's action bar (once), sets its text and hides the
     * optional icons. The menu icon opens and closes MainActivity's slide menu.
     */
    public void setTitle(String title) {
        ActionBar actionBar = ((Activity) context).getActionBar();
        if (actionBar == null) return;
        View bar = actionBar.getCustomView();
        // The custom bar exists only after the first call, so the layout is inflated and the menu
        // listener attached once per activity; later calls reuse that bar.
        if (bar == null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.actionbar);
            bar = actionBar.getCustomView();
            bar.findViewById(R.id.imgMenu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context instanceof MainActivity) ((MainActivity) context).menu.toggle();
                }
            });
        }
        // Every call hides all optional icons, so a screen must show the ones it needs after
        // calling setTitle, not before.
        for (int id : BAR_OPTIONAL_ICONS) {
            bar.findViewById(id).setVisibility(View.GONE);
        }
        ((TextView) bar.findViewById(R.id.actionbar_title)).setText(title);
    }

    public void setOnlyTitle(String title) {
        // Changes only the text and leaves the icons as they are; before setTitle has installed
        // the bar the view is missing and nothing happens.
        TextView tvTitle = (TextView) ((Activity) context).findViewById(R.id.actionbar_title);
        if (tvTitle != null) tvTitle.setText(title);
    }

    /**
     * Dp to whole pixels, rounded.
     */
    public int dpToWholePixels(int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: at density 1.5, 3 dp is 4.5 px
        // and becomes 5.
        return (int) (convertDpToPixel(dp) + 0.5f);
    }

    public float convertDpToPixel(float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public int generateViewId() {
        return View.generateViewId();
    }

    /**
     * 1 for a work day, 0 for a free day, 2 for a special day. A day marked by hand in the calendar
     * (free_days: del 0 free, 1 work, 2 special) counts unless the graph is the work cycle alone;
     * otherwise the cycle of day_work work days and day_house free days from date_work decides
     * (with hand marks alone an unmarked day is a work day).
     */
    public int getTypeDay(String date) {
        int typeGraph = OptionsBase.getInt(OptionsBase.OPTION_TYPE_GRAPH, OptionsFragment.GraphXX);
        if (typeGraph != OptionsFragment.GraphXX) {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // The newest mark for the date wins, because rows come by descending _id and only the
            // first is read; the stored date is cut to its day, so any time part is ignored.
            Cursor c = db.rawQuery("SELECT del FROM free_days WHERE strftime('%Y-%m-%d', date) = ? ORDER BY _id DESC",
                    new String[]{date});
            int type = c.moveToFirst() ? c.getInt(0) : -1;
            c.close();
            DatabaseManager.getInstance().closeDatabase();
            if (type != -1) return type;
            // With the hand-marked graph, a day that has no mark is a work day and the cycle is
            // never consulted.
            if (typeGraph == OptionsFragment.GraphHand) return 1;
        }
        // The cycle lengths are stored as text and parsed here; a value that is not a number
        // throws NumberFormatException.
        int work = Integer.parseInt(OptionsBase.getString(OptionsBase.OPTION_DAY_WORK, "2"));
        int free = Integer.parseInt(OptionsBase.getString(OptionsBase.OPTION_DAY_HOUSE, "2"));
        String dateWork = OptionsBase.getString(OptionsBase.OPTION_DATE_WORK, "01.01.2015");
        try {
            long start = new SimpleDateFormat("dd.MM.yyyy", Locale.US).parse(dateWork).getTime();
            long day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date).getTime();
            // Rounding the millisecond difference to whole days absorbs an hour lost or gained at
            // a clock change between the two dates.
            long days = Math.round((day - start) / 86400000.0);
            // floorMod also places days before the start date in the cycle. Example with 2 work
            // and 2 free days: the third day after the start gives 3 mod 4 = 3, a free day; the
            // day before the start gives -1 mod 4 = 3, also free; the start day gives 0, a work
            // day.
            return Math.floorMod(days, work + free) < work ? 1 : 0;
        } catch (ParseException e) {
            // If either date is not in its expected pattern, the day counts as a work day.
            return 1;
        }
    }

    public boolean isWorkDay(String date) {
        // Special days (2) count as work days, since only 0 is free.
        return getTypeDay(date) != 0;
    }

    /**
     * Adds the default services of a hair salon ("hair") or a nail studio ("manicure").
     */
    public void insertServices(String type) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Any type other than "hair" gets the nail studio list.
        if (type.equals("hair")) {
            // The same services, order and paint flags as HelperDB's upgrade to version 14.
            int[] names = {R.string.content_service_hair_1, R.string.content_service_hair_2,
                    R.string.content_service_hair_3, R.string.content_service_hair_4,
                    R.string.content_service_hair_5, R.string.content_service_hair_6,
                    R.string.content_service_hair_7, R.string.content_service_hair_8,
                    R.string.content_service_hair_9, R.string.content_service_hair_10,
                    R.string.content_service_hair_11, R.string.content_service_hair_12,
                    R.string.content_service_hair_13, R.string.content_service_hair_14,
                    R.string.content_service_hair_15};
            // sort[i] and paint[i] go with names[i], so the three arrays must stay the same length
            // and in step; for example, the ninth name is stored with sort 13.
            int[] sort = {1, 2, 3, 4, 5, 6, 7, 8, 13, 14, 9, 15, 10, 11, 12};
            int[] paint = {1, 1, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};
            for (int i = 0; i < names.length; i++) {
                insertService(db, context.getResources().getString(names[i]), sort[i], paint[i]);
            }
        } else {
            String[] names = {"Маникюр", "Педикюр", "Покрытие гель-лаком", "Снятие покрытия",
                    "Наращивание ногтей", "Дизайн ногтей"};
            for (int i = 0; i < names.length; i++) {
                insertService(db, names[i], i + 1, 0);
            }
        }
        // Rows are inserted one by one, with no transaction and no check for existing rows, so a
        // second call adds the whole list again.
        DatabaseManager.getInstance().closeDatabase();
    }

    private void insertService(SQLiteDatabase db, String name, int sort, int paint) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("sort", sort);
        cv.put("paint", paint);
        db.insert("services", null, cv);
    }

    public void insertDefaultGroupsClients() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int[] names = {R.string.content_client_group_home, R.string.content_client_group_work};
        for (int i = 0; i < names.length; i++) {
            ContentValues cv = new ContentValues();
            cv.put("name", context.getResources().getString(names[i]));
            cv.put("sort", i + 1);
            db.insert("clients_groups", null, cv);
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Copies every key of the object into a value of the same name. JSON null becomes SQL NULL,
     * and any other value, nested arrays and objects included, is stored as its string form.
     */
    public ContentValues objectToContentValues(JSONObject object) throws JSONException, IllegalAccessException {
        ContentValues values = new ContentValues();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.get(key);
            if (value == JSONObject.NULL) values.putNull(key);
            else values.put(key, value.toString());
        }
        return values;
    }

    public void file_copy(File source, File target) throws IOException {
        // Both streams close when the block ends, even on an exception; an existing target file is
        // overwritten from its start.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 at the end of the source, which ends the loop; only the bytes
            // actually read are written.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        }
    }

    /**
     * Deletes everything inside the folder, and the folder itself when alsoDeleteDir is set.
     */
    public void eraseDir(String path, boolean alsoDeleteDir) {
        File dir = new File(path);
        // listFiles returns null when the path is not a directory or cannot be read; then only the
        // optional delete of the path itself runs.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Subfolders are emptied and then removed first, because a folder must be empty
                // before it can be deleted.
                if (file.isDirectory()) eraseDir(file.getAbsolutePath(), true);
                else file.delete();
            }
        }
        if (alsoDeleteDir) dir.delete();
    }

    /**
     * The names of a reception's services joined by separator; with onlyNames false each service
     * also lists its paints.
     */
    public static String getServices(int receptionId, String separator, boolean onlyNames) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = db.rawQuery("SELECT services FROM calendar WHERE _id = ?", new String[]{String.valueOf(receptionId)});
        // A reception id with no row gives null, which the overload turns into an empty string.
        String services = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return getServices(services, separator, onlyNames);
    }

    public static String getServices(String servicesJson, String separator, boolean onlyNames) {
        StringBuilder result = new StringBuilder();
        // Returns before opening the database, so empty input takes no connection.
        if (servicesJson == null || servicesJson.equals("")) return "";
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            JSONArray services = new JSONArray(servicesJson);
            for (int i = 0; i < services.length(); i++) {
                JSONObject service = services.getJSONObject(i);
                // Each element must hold an id and may hold count, paint and paint_user; an id
                // that has no row in services is skipped, with no separator added.
                Cursor c = db.rawQuery("SELECT name FROM services WHERE _id = ?", new String[]{String.valueOf(service.getInt("id"))});
                if (c.moveToFirst()) {
                    // The separator goes only between names that were found. Example: ids 3 and 5,
                    // with count 2 on the second and separator ", ", give "<name of 3>, <name of
                    // 5> x2".
                    if (result.length() > 0) result.append(separator);
                    result.append(c.getString(0));
                    if (service.optInt("count", 1) > 1) result.append(" x").append(service.getInt("count"));
                    if (!onlyNames) result.append(getPaints(db, service));
                }
                c.close();
            }
        } catch (JSONException e) {
            // Malformed JSON or an element without an id stops the loop, and the names built so
            // far are still returned.
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
        return result.toString();
    }

    // " (type - name, …)" for the downloaded and own paints of one service, or "".
    private static String getPaints(SQLiteDatabase db, JSONObject service) throws JSONException {
        StringBuilder paints = new StringBuilder();
        JSONArray site = service.optJSONArray("paint");
        for (int i = 0; site != null && i < site.length(); i++) {
            Cursor c = db.rawQuery("SELECT type, name FROM paints WHERE id_site = ?", new String[]{String.valueOf(site.getInt(i))});
            // Downloaded paints are looked up by their id_site; an id with no row adds nothing.
            if (c.moveToFirst()) paints.append(paints.length() > 0 ? ", " : "").append(c.getString(0)).append(" - ").append(c.getString(1));
            c.close();
        }
        JSONArray user = service.optJSONArray("paint_user");
        for (int i = 0; user != null && i < user.length(); i++) {
            // Own paints are taken as written, from each object's text field, after the downloaded
            // ones.
            paints.append(paints.length() > 0 ? ", " : "").append(user.getJSONObject(i).optString("text"));
        }
        // Example: one downloaded paint and one own text give " (<type> - <name>, <text>)"; with
        // neither, nothing is appended.
        return paints.length() > 0 ? " (" + paints + ")" : "";
    }

    /**
     * The number of the first phone marked main in a client's phone JSON, else "".
     */
    public static String getPhoneMain(String phonesJson) {
        try {
            // A null string or malformed JSON lands in the catch and gives an empty string.
            JSONArray phones = new JSONArray(phonesJson);
            for (int i = 0; i < phones.length(); i++) {
                JSONObject phone = phones.getJSONObject(i);
                // An element without main or number throws and ends the search, even if a later
                // phone is marked main.
                if (phone.getBoolean("main")) return phone.getString("number");
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The device's Android id, or an id made once for this installation where there is none.
     */
    public static String getUID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing or empty Android id falls back to a random UUID kept in the service_options
        // preferences, so the id stays the same until the app's data is cleared.
        if (id != null && !id.equals("")) return id;
        SharedPreferences prefs = context.getSharedPreferences("service_options", Context.MODE_PRIVATE);
        id = prefs.getString("uid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("uid", id).apply();
        }
        return id;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The Russian plural form for n: one (1, 21), few (2-4, 22-24) or many (5-20, 11-14, 25...).
     */
    public static String declensionOfNum(int n, String one, String few, String many) {
        // Only the last two digits decide, and a negative number uses its absolute value. Example:
        // 112 becomes 12 and gives many; 21 gives one; 104 gives few.
        n = Math.abs(n) % 100;
        // 11 to 14 must be checked before the last digit, or 11 would give one and 12 would give
        // few.
        if (n >= 11 && n <= 14) return many;
        if (n % 10 == 1) return one;
        if (n % 10 >= 2 && n % 10 <= 4) return few;
        return many;
    }

    public static String editString(EditText editText) {
        // Trimmed, so a field holding only spaces reads as empty.
        return editText.getText().toString().trim();
    }

    public static String editPass(EditText editText) {
        // Not trimmed, so spaces in a password are kept.
        return editText.getText().toString();
    }

    public static String getContactDisplayNameByNumber(Context context, String number) {
        String name = "";
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor c = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        // The query may return null, and a row's name may be null; in both cases the result stays
        // empty.
        if (c != null) {
            if (c.moveToFirst() && c.getString(0) != null) name = c.getString(0);
            c.close();
        }
        return name;
    }

    /**
     * The "+N" badge: coming receptions with a client not yet notified, up to the notification
     * centre's horizon (the filter of NotificationCenterFragment).
     */
    public static int getCountNotNotificationReception() {
        int days = OptionsBase.getInt(OptionsBase.OPTION_NOTIFICATION_CENTER_DAYS, 1);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Counts receptions that are not deleted, have a client row (the inner join drops the
        // others), are not yet notified, and start from the current minute up to the end of the
        // day that lies days ahead. The offset is passed as a bound parameter such as "+3 days".
        Cursor c = db.rawQuery("SELECT COUNT(1) FROM calendar cl INNER JOIN clients c ON (c._id = cl.id_client)"
                + " WHERE cl.del = 0 AND cl.id_client != -1 AND cl.notify = 0"
                + " AND strftime('%Y-%m-%d %H:%M', cl.time_in) >= strftime('%Y-%m-%d %H:%M', DATETIME('NOW', 'localtime'))"
                + " AND strftime('%Y-%m-%d', cl.time_in) <= strftime('%Y-%m-%d', DATETIME('NOW', ?, 'localtime'))",
                new String[]{"+" + days + " days"});
        int count = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return count;
    }
}
