/*
 * Runs one two-way data exchange between the app's local SQLite tables and a sync server each time
 * the service is started, then stops the service. onCreate builds the request and helper objects
 * and, on Android 8 and later, moves the service to the foreground; onStartCommand starts syncOnce
 * on a new thread, but only when the phone-state permission is granted. syncOnce reads the login
 * and device settings from OptionsBase, uploads pending rows and at most one photo, then applies
 * what the server confirms or sends back. It keeps the server's new rows in two static fields so
 * the next pass can confirm them, records progress counters and the next sync period, closes the
 * database and calls stopSelf. Each start performs one pass, so a steady sync needs repeated
 * starts.
 */
package ru.talderen.stylist;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.helpers.HelperDB;
import ru.talderen.stylist.helpers.HelperRequest;

/**
 * Started (not bound) service whose work lives in syncOnce; the instance fields are refilled from
 * OptionsBase on every pass, while the two static fields carry state from one pass to the next.
 */
public class ServiceSync extends Service {

    /**
     * Used for the Wi-Fi and network checks and for the form POST that carries the whole payload.
     */
    HelperRequest request;
    NotificationManager nm;
    /**
     * Provides objectToContentValues, which turns each server row into values for insert or
     * update.
     */
    Helper helper;

    /**
     * Read from OptionsBase at the start of every pass and sent as the "uid" form field.
     */
    String UID;
    /**
     * "0" until the server returns an id; that value makes the pass mark every local row as
     * pending.
     */
    String device_id;
    String date_sync;
    String connect_type;
    String user_login;
    String user_password;
    String user_name;
    String user_surname;
    Timer timer;
    /**
     * Rows the previous pass wrote from the server, as local _id paired with server sync_id,
     * grouped by table; sent back under "confirm".
     */
    static JSONObject json_confirm = null;
    /**
     * Photos the previous pass wrote to disk, with their sync_id and written size; sent back under
     * "confirm_photo".
     */
    static JSONArray confirm_device_photo = null;

    /**
     * A no-argument Handler binds to the Looper of the thread that builds the service, which for a
     * service is the main thread; syncOnce posts its toasts through it.
     */
    private Handler handler = new Handler();
    int sync_time = 10000;
    Runnable updateTask = null;

    @Override
    public void onCreate() {
        super.onCreate();
        request = new HelperRequest(getBaseContext());
        helper = new Helper(this);

        // On Android 8 and later the service runs in the foreground, with its notification on a
        // channel of importance NONE, so no visible alert is raised.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelID = "stylist_service_sync";
            final String channelName = "Stylist Service Sync";
            final int channelImportance = NotificationManager.IMPORTANCE_NONE;
            NotificationChannel channel = new NotificationChannel(
                    channelID, channelName, channelImportance);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            Notification notification =
                    new NotificationCompat.Builder(this, channelID)
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setContentTitle("Синхронизация данных...")
                            .setSmallIcon(R.drawable.icon_notifi)
                            .setPriority(NotificationCompat.PRIORITY_MIN)
                            .build();
            // startForeground needs a non-zero id; the same id would update this notification in
            // place.
            startForeground(7773, notification);
        }
    }

    /**
     * Without READ_PHONE_STATE, onStartCommand starts no pass at all.
     */
    private boolean checkPermissions() {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each start command launches its own worker thread, because syncOnce does network and
        // disk work that must stay off the main thread.
        if (checkPermissions()) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    syncOnce();
                }
            }).start();

        }

        // START_STICKY asks the system to recreate the service if it is killed while started.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only used through start commands.
        return null;
    }

    /**
     * Performs one full pass: mark rows, build the upload, post it, apply the reply, store
     * counters. It then closes the database and stops the service. It runs on a worker thread and
     * uses the handler for anything shown in the UI.
     */
    void syncOnce() {

        Log.d("MAS", ">>> НАЧАЛ <<<");

        // The same formatter stamps the start of the pass and, at 538, the successful end, both in
        // Moscow time as "yyyy-MM-dd HH:mm:ss".
        final SimpleDateFormat df_sync = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        df_sync.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
        try {
            // Written before any network work, so the stamp records that a pass began even when it
            // later fails or runs offline.
            OptionsBase.putString("serviceTimeSync", df_sync.format(new Date()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Opened once for the whole pass and paired with closeDatabase at 638, which runs on every
        // path that reaches the end of the method.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // Sent to the server under the form field name "imai".
        final String android_id = Helper.getUID(this);
        UID = OptionsBase.getString("UID", "");
        user_login = OptionsBase.getString("login", "");
        // Stored credentials are re-read on every pass, so a changed login takes effect on the
        // next start.
        user_password = OptionsBase.getString("password", "123");
        device_id = OptionsBase.getString("device_id", "0");
        // Photo exchange is on by default only over Wi-Fi; the resulting flag also goes to the
        // server as "ready_exchange_photo".
        boolean photo_only_wifi = OptionsBase.getBoolean("photo_only_wifi", true);
        String dir_photo_clients = this.getFilesDir().getAbsolutePath() + "/photo_clients/";
        String dir_photo_receptions = this.getFilesDir().getAbsolutePath() + "/photo_receptions/";
        boolean ready_exchange_photo = true;

        if (photo_only_wifi && !request.isWifiEnabled()) {
            ready_exchange_photo = false;
        }

        // With no login, the exchange and the counters are both skipped; the method only closes
        // the database and stops.
        if (!user_login.equals("")) {
            JSONObject jobj = null;

            // Each of these nine names is a key that this method itself writes through OptionsBase
            // below.
            String[] excluded_option_name = {"device_id", "date_sync", "sync_period", "sync_count_all", "sync_count_updated", "sync_count_photo_updated", "sync_count_photo_all", "sync_server", "sync_photo_server"};
            // This table list fixes which tables are uploaded, which confirmations and updates are
            // applied, and which are counted; server keys naming other tables are ignored.
            String[] updated_tables = HelperDB.tables;


            // Если присутствует подключение к интернету, начинаем синхронизацию
            if (request.isNetworkAvailable()) {
                // Первая синхронизация
                if (device_id.equals("0")) {
                    // On a first sync every row of every synced table is marked pending, so the
                    // whole local dataset is uploaded over the following passes. Photos also reset
                    // updated_photo so their files go up again.
                    db.execSQL("UPDATE clients_groups SET updated = 0;");
                    db.execSQL("UPDATE clients SET updated = 0;");
                    db.execSQL("UPDATE calendar SET updated = 0;");
                    db.execSQL("UPDATE paint_groups_user SET updated = 0;");
                    db.execSQL("UPDATE paints_user SET updated = 0;");
                    db.execSQL("UPDATE services SET updated = 0;");
                    db.execSQL("UPDATE free_days SET updated = 0;");
                    db.execSQL("UPDATE costs SET updated = 0;");
                    db.execSQL("UPDATE options SET updated = 0;");
                    db.execSQL("UPDATE photos SET updated = 0, updated_photo = 0;");
                }

                try {
                    // Built only once, while the option is still empty: distinct paint types
                    // become a JSON-style string. For types A and B, "[A, B]" becomes "[A\",\"B]",
                    // then "[\"A\",\"B]", then "[\"A\",\"B\"]", read as ["A","B"].
                    if (OptionsBase.getString("paintsInternet", "").equals("")) {
                        ArrayList<String> localPaintTypes = new ArrayList<>();
                        Cursor cPaintTypes = db.rawQuery("SELECT DISTINCT type FROM paints", null);
                        // ставим позицию курсора на первую строку выборки
                        if (cPaintTypes.moveToFirst()) {
                            do {
                                localPaintTypes.add(cPaintTypes.getString(cPaintTypes.getColumnIndex("type")));
                            } while (cPaintTypes.moveToNext());
                        }
                        cPaintTypes.close();
                        OptionsBase.putString("paintsInternet", localPaintTypes.toString().replaceAll(", ", "\",\"").replaceAll("\\[", "\\[\"").replaceAll("]", "\"]"));
                    }

                    // jobj is the top-level payload; jobj_update maps each table name to its array
                    // of pending rows.
                    jobj = new JSONObject();
                    JSONObject jobj_update = new JSONObject();

                    // Counts only the options rows actually queued, after the excluded names are
                    // dropped.
                    int options_count = 0;
                    for (String table_name : updated_tables) {
                        JSONArray ja_updated = new JSONArray();
                        // A row is pending if it never got a server id (sync_id 0) or was changed
                        // locally (updated 0). At most 300 rows per table go per pass, and the
                        // rest wait for later passes.
                        Cursor c_table = db.rawQuery("SELECT * FROM " + table_name + " WHERE sync_id = 0 OR updated = 0 LIMIT 300", null);
                        // ставим позицию курсора на первую строку выборки
                        if (c_table.moveToFirst()) {
                            do {
                                // Device-local options such as counters, device_id and date_sync
                                // are never uploaded. They are also kept out of options_count, so they alone
                                // cannot let a photo go up.
                                if (table_name.equals("options") && Arrays.asList(excluded_option_name).contains(c_table.getString(c_table.getColumnIndex("name")))) {
                                } else {
                                    if (table_name.equals("options")) {
                                        options_count++;
                                    }
                                    JSONObject jobj_fields = new JSONObject();
                                    // Every column is copied under its own name as text, so the
                                    // server receives whole rows, including _id, sync_id and
                                    // updated.
                                    for (int i = 0; i < c_table.getColumnNames().length; i++) {
                                        jobj_fields.put(c_table.getColumnNames()[i], c_table.getString(c_table.getColumnIndex(c_table.getColumnNames()[i])));
                                    }
                                    ja_updated.put(jobj_fields);
                                }
                            } while (c_table.moveToNext());
                        }
                        c_table.close();

                        // Tables with nothing pending are left out, so jobj_update.length() is the
                        // number of tables that still have data to send.
                        if (ja_updated.length() > 0) {
                            jobj_update.put(table_name, ja_updated);
                        }

                    }

                    JSONArray JA_update_photo = new JSONArray();
                    // A photo goes up only when no table had pending rows, or when pending options
                    // rows were included (options_count != 0), and photo exchange is allowed. So record data
                    // normally drains before photo traffic starts.
                    if ((jobj_update.length() == 0 || options_count != 0) && ready_exchange_photo) {
                        // Rows are walked until the first one whose file exists. Rows with any
                        // other target_type are skipped and stay pending.
                        Cursor c_photo = db.rawQuery("SELECT * FROM photos WHERE updated_photo = 0", null);
                        // ставим позицию курсора на первую строку выборки
                        if (c_photo.moveToFirst()) {
                            do {
                                JSONObject JO_update_photo = new JSONObject();
                                String target_dir_photo = "";
                                // The target_type picks the storage folder; a file is named
                                // "<folder><_id>.jpg".
                                if (c_photo.getString(c_photo.getColumnIndex("target_type")).equals("client")) {
                                    target_dir_photo = dir_photo_clients;
                                }
                                if (c_photo.getString(c_photo.getColumnIndex("target_type")).equals("reception")) {
                                    target_dir_photo = dir_photo_receptions;
                                }
                                if (!target_dir_photo.equals("")) {
                                    String file_img = target_dir_photo + c_photo.getString(c_photo.getColumnIndex("_id")) + ".jpg";
                                    File file = new File(file_img);
                                    if (file.exists()) {
                                        // Ужать фото, если оно больше 400кб
                                        final int MAX_SIZE = 409600;
                                        // The file is overwritten in place as JPEG quality 80
                                        // before it is read. That way the bytes sent, and the size
                                        // the server later confirms at 372, match the file left on
                                        // disk.
                                        if (file.length() > MAX_SIZE) {
                                            try {
                                                Bitmap bImage = BitmapFactory.decodeFile(file_img);
                                                // A picture that can't be decoded is sent as it is.
                                                if (bImage != null) {
                                                    FileOutputStream out = new FileOutputStream(file_img);
                                                    bImage.compress(Bitmap.CompressFormat.JPEG, 80, out);
                                                    out.flush();
                                                    out.close();
                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        try {
                                            File f = new File(file_img);
                                            FileInputStream inputStream = new FileInputStream(f);
                                            // The buffer is sized from the file's length after any
                                            // recompression, and the whole picture is sent as
                                            // Base64 text under "target_data".
                                            byte[] arrayImage = new byte[(int) f.length()];
                                            inputStream.read(arrayImage);
                                            String sImage = Base64.encodeToString(arrayImage, Base64.DEFAULT);
                                            inputStream.close();

                                            JO_update_photo.put("_id", c_photo.getString(c_photo.getColumnIndex("_id")));
                                            JO_update_photo.put("target_type", c_photo.getString(c_photo.getColumnIndex("target_type")));
                                            JO_update_photo.put("target_data", sImage);
                                            JA_update_photo.put(JO_update_photo);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        // За одну синхронизацию отправляется одно фото
                                        break;
                                    }
                                    // Файла нет, помечаем фото как переданное
                                    db.execSQL("UPDATE photos SET updated_photo = 1 WHERE _id = " + c_photo.getString(c_photo.getColumnIndex("_id")));
                                }
                            } while (c_photo.moveToNext());
                        }
                        c_photo.close();
                    }

                    // json_confirm and confirm_device_photo hold what the previous pass applied
                    // from the server; they are static because each pass runs in a new instance.
                    // Until a pass has applied something they are null, and no confirm keys are sent.
                    if (json_confirm != null && json_confirm.length() > 0) {
                        // Each key is added only when it has content, so a quiet pass sends just
                        // date_sync and ready_exchange_photo.
                        jobj.put("confirm", json_confirm);
                    }
                    if (jobj_update.length() > 0) {
                        jobj.put("update", jobj_update);
                    }
                    if (confirm_device_photo != null && confirm_device_photo.length() > 0) {
                        jobj.put("confirm_photo", confirm_device_photo);
                    }
                    if (JA_update_photo.length() > 0) {
                        jobj.put("update_photo", JA_update_photo);
                    }
                    jobj.put("date_sync", date_sync);
                    jobj.put("ready_exchange_photo", ready_exchange_photo);

                    // Получение кода версии для версии данного приложения
                    int version_code = 0;
                    try {
                        PackageInfo pInfo = getBaseContext().getPackageManager().getPackageInfo(getBaseContext().getPackageName(), 0);
                        // The app's version code goes to the server with every upload; if the
                        // package lookup fails it stays 0.
                        version_code = pInfo.versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    // name and value are parallel arrays paired by index, seven form fields in
                    // all; "data" carries the whole JSON payload as text.
                    String[] name = {"data", "login", "password", "imai", "device_id", "version_code", "uid"};
                    String[] value = {jobj.toString(), user_login, user_password, android_id, device_id, version_code + "", UID};
                    Log.d("MAS", "Отправляем: " +  jobj.toString() + " - - - " + device_id);
                    // Blocking POST on this worker thread; the reply must be a JSON object with a
                    // "status" field.
                    String response = request.infoPost("https://sync-service.example/api/sync_upload/", name, value);
                    Log.d("MAS", "Получаем: " + response);

                    // A reply that can't be parsed throws JSONException, which ends the exchange
                    // at 557. The counters below are still computed and stored.
                    JSONObject json_response = new JSONObject(response);
                    if (json_response.getString("status").equals("OK")) {

                        JSONObject jobj_sync_data = json_response.getJSONObject("sync_data");

                        // sync_period becomes 10 if the reply has any of confirm, confirm_photo,
                        // update or update_photo, and 60 if it has none of them.
                        if (!jobj_sync_data.has("confirm")) {
                            if (jobj_sync_data.has("confirm_photo") || jobj_sync_data.has("update") || jobj_sync_data.has("update_photo")) {
                                OptionsBase.putInt("sync_period", 10);
                                Log.d("MAS",">>> 10 <<<");
                            } else {
                                OptionsBase.putInt("sync_period", 60);
                                Log.d("MAS",">>> 60 <<<");
                            }
                        } else {
                            OptionsBase.putInt("sync_period", 10);
                            Log.d("MAS",">>> 10 <<<");
                        }

                        // Confirmed rows get updated = 1 and the server's sync_id, matched by
                        // local _id. This clears them from the pending query at 193.
                        if (jobj_sync_data.has("confirm")) {
                            JSONObject confirm_json = jobj_sync_data.getJSONObject("confirm");
                            for (String updated_table : updated_tables) {
                                if (confirm_json.has(updated_table)) {
                                    // Overrides the period to 60 when the confirmation covers
                                    // options and no update or update_photo came back, even though
                                    // confirm alone set 10 above.
                                    if (confirm_json.has("options") && !jobj_sync_data.has("update") && !jobj_sync_data.has("update_photo")) {
                                        OptionsBase.putInt("sync_period", 60);
                                    }
                                    JSONArray confirm_data = confirm_json.getJSONArray(updated_table);
                                    for (int i = 0; i < confirm_data.length(); i++) {
                                        JSONObject confirm_item = confirm_data.getJSONObject(i);
                                        // Values are bound as arguments; only the table name,
                                        // taken from HelperDB.tables, is put into the SQL text.
                                        db.execSQL("UPDATE " + updated_table + " SET updated = 1, sync_id = ? WHERE _id = ?", new Object[]{confirm_item.getString("sync_id"), confirm_item.getString("_id")});
                                    }
                                }
                            }
                        }

                        // Массив с ID подтверждённых фото
                        if (jobj_sync_data.has("confirm_photo")) {
                            // A local photo counts as delivered only when its file exists and its
                            // length equals the "size" the server reports. On a mismatch it stays
                            // pending and is uploaded again.
                            JSONArray confirm_photo = jobj_sync_data.getJSONArray("confirm_photo");
                            for (int i = 0; i < confirm_photo.length(); i++) {
                                JSONObject jobj_updated_photo = (JSONObject) confirm_photo.get(i);

                                String target_dir_photo = "";
                                if (jobj_updated_photo.getString("target_type").equals("client")) {
                                    target_dir_photo = dir_photo_clients;
                                }
                                if (jobj_updated_photo.getString("target_type").equals("reception")) {
                                    target_dir_photo = dir_photo_receptions;
                                }
                                if (!target_dir_photo.equals("")) {
                                    File photo_dir = new File(target_dir_photo);
                                    // The photo folder is created if missing, before the file
                                    // lookup.
                                    if (!photo_dir.isDirectory()) {
                                        photo_dir.mkdirs();
                                    }
                                    String loc_photo = target_dir_photo + jobj_updated_photo.getString("_id") + ".jpg";
                                    File file = new File(loc_photo);
                                    if (file.exists() && file.length() == jobj_updated_photo.getInt("size")) {
                                        db.execSQL("UPDATE photos SET updated_photo = 1 WHERE _id = ?", new Object[]{jobj_updated_photo.getString("_id")});
                                    }
                                }
                            }
                        }

                        // Если на сервере есть записи, которые ещё нужно обновить на зеркале, заносим их в массив с ID обновленныых записей
                        json_confirm = new JSONObject();
                        // json_confirm was reset just above, even when no update arrives. A pass
                        // with no updates therefore sends no "confirm" on the next pass.
                        if (jobj_sync_data.has("update")) {
                            JSONObject update_json = jobj_sync_data.getJSONObject("update");
                            if (update_json.length() > 0) {
                                for (String updated_table : updated_tables) {
                                    JSONArray updated_array = new JSONArray();
                                    if (update_json.has(updated_table)) {
                                        JSONArray update_data = update_json.getJSONArray(updated_table);

                                        for (int i = 0; i < update_data.length(); i++) {
                                            JSONObject update_item = update_data.getJSONObject(i);
                                            // updated = 1 is added so a row written from the
                                            // server is not treated as a local change and sent
                                            // straight back.
                                            ContentValues cv = helper.objectToContentValues(update_item);
                                            cv.put("updated", 1);
                                            // A non-zero _id is the local id the server already
                                            // knows: the row is updated if it exists, or inserted
                                            // with that same _id if not. id_updated then keeps
                                            // that id, or the insert's result.
                                            int id = update_item.getInt("_id");
                                            long id_updated = id;
                                            boolean is_failed_row = false;
                                            if (id != 0) {
                                                Cursor c = db.rawQuery("SELECT * FROM " + updated_table + " WHERE _id=" + id, null);
                                                // Обновляем запись по _id или вставляем новую
                                                try {
                                                    if (c.getCount() == 0) {
                                                        id_updated = db.insert(updated_table, null, cv);
                                                    } else {
                                                        db.update(updated_table, cv, "_id = " + id, null);
                                                    }
                                                } catch (Exception e) {
                                                    Log.d("MAS", e.getMessage());
                                                    is_failed_row = true;
                                                } finally {
                                                    c.close();
                                                }
                                            } else {
                                                // Удаляем из данных параметр _id
                                                cv.remove("_id");

                                                Cursor c2;
                                                if (updated_table.equals("clients")) {
                                                    String clientName = update_item.getString("name");
                                                    String clientSurname = update_item.getString("surname");
                                                    String clientPhone = update_item.getString("phone");
                                                    c2 = db.rawQuery("SELECT * FROM " + updated_table + " WHERE name = ? AND surname = ? AND phone = ?", new String[]{clientName, clientSurname, clientPhone});
                                                } else if (updated_table.equals("costs")) {
                                                    String cost_price = update_item.getString("price");
                                                    String cost_name = update_item.getString("name");
                                                    String cost_sign = update_item.getString("sign");
                                                    String cost_date = update_item.getString("date");
                                                    c2 = db.rawQuery("SELECT * FROM " + updated_table + " WHERE price = ? AND name = ? AND sign = ? AND date = ?", new String[]{cost_price, cost_name, cost_sign, cost_date});
                                                } else if (updated_table.equals("free_days")) {
                                                    String free_days_date = update_item.getString("date");
                                                    c2 = db.rawQuery("SELECT * FROM " + updated_table + " WHERE date = ?", new String[]{free_days_date});
                                                } else if (updated_table.equals("clients_groups") || updated_table.equals("paint_groups_user") || updated_table.equals("services") || updated_table.equals("options")) {
                                                    String name_value = update_item.getString("name");
                                                    c2 = db.rawQuery("SELECT * FROM " + updated_table + " WHERE name = ?", new String[]{name_value});
                                                } else if (updated_table.equals("paints_user")) {
                                                    String name_value = update_item.getString("name");
                                                    String id_group = update_item.getString("id_group");
                                                    c2 = db.rawQuery("SELECT * FROM " + updated_table + " WHERE name = ? AND id_group = ?", new String[]{name_value, id_group});
                                                } else if (updated_table.equals("calendar")) {
                                                    String time_reg = update_item.getString("time_in");
                                                    String id_client = update_item.getString("id_client");
                                                    c2 = db.rawQuery("SELECT * FROM " + updated_table + " WHERE time_in = ? AND id_client = ?", new String[]{time_reg, id_client});
                                                } else if (updated_table.equals("photos")) {
                                                    String target_type = update_item.getString("target_type");
                                                    String target_id = update_item.getString("target_id");
                                                    String size = update_item.getString("size");
                                                    c2 = db.rawQuery("SELECT * FROM " + updated_table + " WHERE target_type = ? AND target_id = ? AND size = ?", new String[]{target_type, target_id, size});
                                                } else {
                                                    c2 = null;
                                                }
                                                try {
                                                    // With no match the row is inserted and gets a new
                                                    // local id; with a match the first matching row is
                                                    // overwritten and its _id is reused.
                                                    if (!c2.moveToFirst()) {
                                                        id_updated = db.insert(updated_table, null, cv);
                                                    } else {
                                                        id_updated = c2.getLong(c2.getColumnIndex("_id"));
                                                        // Если нашлись записи, то обновляем и добавляем их в массив обновленных записей
                                                        db.update(updated_table, cv, "_id = ?", new String[]{id_updated + ""});
                                                    }
                                                } catch (Exception e) {
                                                    Log.d("MAS", e.getMessage());
                                                    is_failed_row = true;
                                                } finally {
                                                    c2.close();
                                                }
                                            }
                                            // insert returns -1 on failure, so only rows that were
                                            // actually written are confirmed. Example: server row
                                            // {_id:0, sync_id:57} for clients matches local row
                                            // 12, so {_id:12, sync_id:57} goes to the server next
                                            // pass under confirm.clients.
                                            if (!is_failed_row && id_updated != -1) {
                                                JSONObject json_updated = new JSONObject();
                                                json_updated.put("_id", id_updated);
                                                json_updated.put("sync_id", update_item.getInt("sync_id"));
                                                updated_array.put(json_updated);
                                            }
                                        }
                                        // The table key is added even when every row failed, which
                                        // leaves an empty array for that table.
                                        json_confirm.put(updated_table, updated_array);
                                    }
                                }
                            }
                        }


                        // Если на сервере есть записи, которые ещё нужно обновить на зеркале, заносим их в массив с ID обновленныых записей
                        confirm_device_photo = new JSONArray();
                        // Server photos are written to disk, and each one is confirmed on the next
                        // pass through confirm_device_photo.
                        if (jobj_sync_data.has("update_photo")) {
                            JSONArray update_photo = jobj_sync_data.getJSONArray("update_photo");
                            for (int i = 0; i < update_photo.length(); i++) {
                                JSONObject jobj_update_photo = (JSONObject) update_photo.get(i);
                                if (jobj_update_photo != null) {
                                    String target_dir_photo = "";
                                    if (jobj_update_photo.getString("target_type").equals("client")) {
                                        target_dir_photo = dir_photo_clients;
                                    }
                                    if (jobj_update_photo.getString("target_type").equals("reception")) {
                                        target_dir_photo = dir_photo_receptions;
                                    }
                                    if (!target_dir_photo.equals("")) {
                                        File photo_dir = new File(target_dir_photo);
                                        if (!photo_dir.isDirectory()) {
                                            photo_dir.mkdirs();
                                        }
                                        // Downloaded files use the server's _id as the file name,
                                        // matching the "<_id>.jpg" scheme used for uploads.
                                        String loc_photo = target_dir_photo + jobj_update_photo.getInt("_id") + ".jpg";
                                        File file = new File(loc_photo);
                                        try {
                                            // An existing file is replaced by the server copy.
                                            if(file.exists()) {
                                                file.delete();
                                            }
                                            // The Base64 text is decoded and written in one call.
                                            // A decode error is an IllegalArgumentException rather
                                            // than an IOException, so the catch below does not
                                            // handle it.
                                            BufferedOutputStream bStream = new BufferedOutputStream(new FileOutputStream(loc_photo));
                                            Log.d("MAS", "123");
                                            bStream.write(Base64.decode(jobj_update_photo.getString("target_data"), Base64.DEFAULT));
                                            bStream.flush();
                                            bStream.close();

                                            File check_exist_photo = new File(loc_photo);
                                            // Once written, the photo is marked as not pending so
                                            // it isn't uploaded back. The reported size is the
                                            // written file's actual length.
                                            if (check_exist_photo.exists()) {
                                                db.execSQL("UPDATE photos SET updated_photo = 1 WHERE _id = " + jobj_update_photo.getInt("_id"));

                                                JSONObject jobj_confirm_photo = new JSONObject();
                                                jobj_confirm_photo.put("_id", jobj_update_photo.getInt("_id"));
                                                jobj_confirm_photo.put("sync_id", jobj_update_photo.getInt("sync_id"));
                                                jobj_confirm_photo.put("target_type", jobj_update_photo.getString("target_type"));
                                                jobj_confirm_photo.put("size", check_exist_photo.length());
                                                confirm_device_photo.put(jobj_confirm_photo);
                                            }
                                        } catch (IOException e) {
                                            // A failed write is only logged and shown as a toast;
                                            // the photo is left out of confirm_device_photo.
                                            e.printStackTrace();
                                            Log.d("MAS", e.getMessage());
                                            final String message = e.getMessage();
                                            // The pass runs on a worker thread: the toast is shown on the main one.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        }

                        // Stamped only after a reply with status OK has been handled.
                        OptionsBase.putString("date_sync", df_sync.format(new Date()));
                        // The server's device id replaces "0", so the full re-marking at 161
                        // happens only until the server first assigns an id.
                        OptionsBase.putString("device_id", jobj_sync_data.getString("device_id"));
                        // When the server reports no percentage, 100 is stored.
                        if (jobj_sync_data.has("sync_percent")) {
                            OptionsBase.putInt("sync_server", jobj_sync_data.getInt("sync_percent"));
                        } else {
                            OptionsBase.putInt("sync_server", 100);
                        }
                        if (jobj_sync_data.has("sync_photo_percent")) {
                            OptionsBase.putInt("sync_photo_server", jobj_sync_data.getInt("sync_photo_percent"));
                        } else {
                            OptionsBase.putInt("sync_photo_server", 100);
                        }
                    } else {
                        // Only error numbers 33 and 330 change anything, setting the period to 60;
                        // other errors leave the stored period as it was.
                        int error_num = json_response.getInt("error_num");
                        if (error_num == 33 || error_num == 330) {
                            OptionsBase.putInt("sync_period", 60);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("MAS", e.getMessage());
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    Log.d("MAS", e.getMessage());
                }
            }

            // Counting runs even when the device is offline, since it sits outside the network
            // check. It only needs a non-empty login.
            int count_all = 0;
            int count_updated = 0;
            for (String updated_table : updated_tables) {
                // The options table is left out of both totals. Example: clients with 40 rows of
                // which 5 are pending, plus calendar with 100 rows and none pending, give
                // count_all 140 and count_updated 5.
                if (!updated_table.equals("options")) {
                    Cursor cursor = null;
                    try {
                        cursor = db.rawQuery("SELECT COUNT(1) as cnt FROM " + updated_table + " WHERE updated = 0", null);
                        // ставим позицию курсора на первую строку выборки
                        if (cursor.moveToFirst()) {
                            count_updated += cursor.getInt(cursor.getColumnIndex("cnt"));
                        }
                        if (updated_table.equals("options")) {
                            count_updated = count_updated - 9;
                        }
                    } catch (Exception ignored) {
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    Cursor cursor1 = null;
                    try {
                        cursor1 = db.rawQuery("SELECT COUNT(1) as cnt FROM " + updated_table, null);
                        // ставим позицию курсора на первую строку выборки
                        if (cursor1.moveToFirst()) {
                            count_all += cursor1.getInt(cursor1.getColumnIndex("cnt"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor1 != null) {
                            cursor1.close();
                        }
                    }
                }
            }

            int count_photo_updated = 0;
            int count_photo_all = 0;

            Cursor cursor_phot_updated = null;
            Cursor cursor_phot_all = null;
            try {
                // Photo progress is counted separately, by file state (updated_photo) rather than
                // by row state.
                cursor_phot_updated = db.rawQuery("SELECT COUNT(1) as cnt FROM photos WHERE updated_photo = 0", null);
                // ставим позицию курсора на первую строку выборки
                if (cursor_phot_updated.moveToFirst()) {
                    count_photo_updated += cursor_phot_updated.getInt(cursor_phot_updated.getColumnIndex("cnt"));
                }

                cursor_phot_all = db.rawQuery("SELECT COUNT(1) as cnt FROM photos", null);
                // ставим позицию курсора на первую строку выборки
                if (cursor_phot_all.moveToFirst()) {
                    count_photo_all += cursor_phot_all.getInt(cursor_phot_all.getColumnIndex("cnt"));
                }
            } catch (Exception ignored) {
            } finally {
                if (cursor_phot_updated != null) {
                    cursor_phot_updated.close();
                }
                if (cursor_phot_all != null) {
                    cursor_phot_all.close();
                }
            }

            Log.d("MAS", ">>> ЗАКОНЧИЛ <<<");
            // Stored under names from excluded_option_name, so these counters never go up to the
            // server as options rows.
            OptionsBase.putInt("sync_count_all", count_all);
            OptionsBase.putInt("sync_count_updated", count_updated);
            OptionsBase.putInt("sync_count_photo_all", count_photo_all);
            OptionsBase.putInt("sync_count_photo_updated", count_photo_updated);
        }

        // Closing the database and stopping the service happen on every path, including no login
        // and no network. A later start command is needed for the next pass.
        DatabaseManager.getInstance().closeDatabase();
        stopSelf();
    }

}
