/*
 * Runs one round of two-way exchange between the local SQLite tables and a remote sync endpoint,
 * either directly or on a background thread through start(). A round gathers the pending rows of
 * only one table (up to 100) and, when no table rows or only options rows go out, at most one
 * pending photo; it adds the confirmations saved from the previous round and posts everything with
 * the stored credentials. The reply confirms server ids for sent rows and photos, and carries rows
 * and photos to write locally; rows and photos written here produce new confirmations that are
 * kept in shared preferences and sent with the next round. Afterwards it counts rows and photos
 * still marked unsent and publishes progress percentages and an error code through public fields
 * and options. The database is opened near the start of syncOnce and closed at its end.
 */
package ru.talderen.stylist.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.talderen.stylist.DatabaseManager;
import ru.talderen.stylist.OptionsBase;
import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.helpers.HelperDB;
import ru.talderen.stylist.helpers.HelperRequest;

/**
 * Holds no lock; the public status fields are plain fields written by whichever thread runs
 * syncOnce.
 */
public class Synchronization {
    private Context context;
    /**
     * Shared-preference key for the confirmations built from the server's row updates, stored as a
     * JSON object keyed by table name and sent as confirm in the next round.
     */
    private final String KEY_OPTION_JSON_CONFIRM = "service_sync_json_confirm";
    /**
     * Same for downloaded photos, stored as a JSON array of objects with _id, sync_id, target_type
     * and size, and sent as confirm_photo.
     */
    private final String KEY_OPTION_JSON_CONFIRM_PHOTO = "service_sync_json_confirm_photo";
    /**
     * Local error codes are negative; otherwise syncError holds 0 or the server's own error_num.
     */
    static final int SYNC_ERROR_GENERAL = -100;
    static final int SYNC_ERROR_CONNECTION = -80;
    static final int SYNC_ERROR_PARSE_JSON = -90;

    /**
     * Percentages from the last successful reply; 100 when the reply omits them.
     */
    public int syncServerDataPercent = 0;
    public int syncServerPhotoPercent = 0;
    /**
     * Share of local rows and photos no longer waiting to be sent, computed from the tables after
     * each round.
     */
    public int syncDeviceDataPercent = 0;
    public int syncDevicePhotoPercent = 0;
    /**
     * Length of the last raw response string, 0 when the request threw.
     */
    public int syncDataLength = 0;
    /**
     * Reset to 0 at the start of each round; the last assignment within the round wins.
     */
    public int syncError = 0;
    /**
     * Sent to the server as the isSyncView request field, as the text true or false.
     */
    public boolean isSyncView = false;


    /**
     * The context is kept for preferences, the files directory, package info and the toast.
     */
    public Synchronization(Context context) {
        this.context = context;
    }

    /**
     * Does nothing unless the sync_start option is 1; otherwise starts a fresh thread for each
     * call and returns at once.
     */
    public void start() {
        boolean isStartSync = OptionsBase.getInt("sync_start", 0) == 1;

        if (isStartSync) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    syncOnce();
                }
            }).start();
        }
    }

    /**
     * Blocks the caller for the network request and file work; start() calls it from a worker
     * thread.
     */
    public void syncOnce() {
        syncError = 0;
        Log.d("MASSYNC", ">>> НАЧАЛ <<<");
        // This preference file carries the pending confirmations from one round to the next.
        SharedPreferences sharedPref = context.getSharedPreferences("service_options", Context.MODE_PRIVATE);

        // Время начала синхронизации
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Timestamps are written in Moscow time whatever the device zone; the same formatter
        // stamps date_sync after a successful reply.
        sdf.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
        try {
            OptionsBase.putString("serviceTimeSync", sdf.format(new Date()));
        } catch (Exception e) {
            e.printStackTrace();
        }


        HelperRequest helperRequest = new HelperRequest(context);
        Helper helper = new Helper(context);
        // Released by closeDatabase at the end of the method, which also runs when the login is
        // empty.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // These values go with every request; device_id stays 0 until the server assigns one in a
        // successful reply.
        String serviceDeviceId = Helper.getUID(context);
        String serviceUserId = OptionsBase.getString("UID", "");
        String serviceLogin = OptionsBase.getString("login", "");
        String servicePassword = OptionsBase.getString("password", "123");
        String serviceDeviceSyncId = OptionsBase.getString("device_id", "0");
        boolean servicePhotoOnlyWifi = OptionsBase.getBoolean("photo_only_wifi", true);
        // Both photo directories are created on demand when photos arrive from the server.
        String servicePathPhotoClient = context.getFilesDir().getAbsolutePath() + "/photo_clients/";
        String servicePathPhotoReception = context.getFilesDir().getAbsolutePath() + "/photo_receptions/";

        // Photos are exchanged unless the wifi-only option is on and wifi is off; for example,
        // option on while on mobile data gives false here, so no photo is gathered and
        // ready_exchange_photo is sent as false.
        boolean servicePhotoOnlyWifiSelected = servicePhotoOnlyWifi && !helperRequest.isWifiEnabled();
        boolean isReadyExchangePhoto = !servicePhotoOnlyWifiSelected;

        // Если логин пустой, то синхронизировать пока нельзя
        if (!serviceLogin.equals("")) {
            // Device-local option names that are never uploaded; the row loop below drops any
            // options row whose name is in this list.
            String[] ignoreSyncOptions = {"device_id", "date_sync", "sync_period", "sync_count_all", "sync_count_updated", "sync_count_photo_updated", "sync_count_photo_all", "sync_server", "sync_photo_server"};
            String[] allTables = HelperDB.tables;

            // Синхронизация
            if (helperRequest.isNetworkAvailable()) {
                // A device id of 0 means the server has not given this device an id yet, so every
                // row and photo is marked unsent and the whole database is uploaded over the
                // following rounds.
                if(serviceDeviceSyncId.equals("0")) {
                    // Сбросим все данные, для того чтобы все было отправлено на сервер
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
                    JSONObject json = null;
                    boolean tableOptionsUpdated = false;
                    // Confirmations built from the previous reply; they are sent now and replaced
                    // only when this round's reply is handled, so after a failed round they are
                    // sent again.
                    String jsonStringConfirm = sharedPref.getString(KEY_OPTION_JSON_CONFIRM, "");
                    String jsonStringConfirmPhoto = sharedPref.getString(KEY_OPTION_JSON_CONFIRM_PHOTO, "");
                    // An empty stored string means there is nothing to confirm.
                    JSONObject jsonConfirm = jsonStringConfirm.isEmpty() ? null : new JSONObject(jsonStringConfirm);
                    JSONArray jsonConfirmPhoto = jsonStringConfirmPhoto.isEmpty() ? null : new JSONArray(jsonStringConfirmPhoto);

                    // Done once: stores the distinct paint types as a JSON-style string array; for
                    // example, types A and B give "[A, B]" from toString, then ["A","B"] after the
                    // three replacements.
                    if(OptionsBase.getString("paintsInternet", "").equals("")) {
                        List<String> paintTypes = new ArrayList<String>();
                        Cursor queryPaintTypes = db.rawQuery("SELECT DISTINCT type FROM paints", null);
                        if (queryPaintTypes.moveToFirst()) {
                            do {
                                paintTypes.add(queryPaintTypes.getString(queryPaintTypes.getColumnIndex("type")));
                            } while (queryPaintTypes.moveToNext());
                        }
                        queryPaintTypes.close();
                        OptionsBase.putString("paintsInternet", paintTypes.toString().replaceAll(", ", "\",\"").replaceAll("\\[", "\\[\"").replaceAll("]", "\"]"));
                    }

                    json = new JSONObject();
                    JSONObject jsonUpdate = new JSONObject();
                    Log.d("MASSYNC", "-- Собираем --");

                    // Собираем данные для отправки на сервер (за один раз - одна таблица)
                    for (String table : allTables) {
                        // Picks rows never confirmed (sync_id 0) or changed since (updated 0), at
                        // most 100 per table; table names come from HelperDB.tables.
                        Cursor query = db.rawQuery("SELECT * FROM " + table + " WHERE sync_id = 0 OR updated = 0 LIMIT 100", null);

                        JSONArray array = new JSONArray();

                        if (query.moveToFirst()) {
                            do {
                                // Проверка, если параметр не требующий синхронизации (из ignoreSyncOptions), то пропускаем такой параметр
                                if (table.equals("options") && Arrays.asList(ignoreSyncOptions).contains(query.getString(query.getColumnIndex("name")))) { continue; }
                                // Records that options rows are going out, which still lets a
                                // photo be sent alongside them.
                                if (table.equals("options")) tableOptionsUpdated = true;
                                JSONObject jsonItem = new JSONObject();
                                // Every column is sent as a string, whatever its SQLite type.
                                for (int i = 0; i < query.getColumnNames().length; i++) {
                                    jsonItem.put(query.getColumnNames()[i], query.getString(query.getColumnIndex(query.getColumnNames()[i])));
                                }
                                array.put(jsonItem);
                            } while (query.moveToNext());
                        }
                        query.close();

                        // break stops at the first table with pending rows, so one request carries
                        // one table; later tables go in later rounds once these rows are
                        // confirmed.
                        if (array.length() > 0) {
                            jsonUpdate.put(table, array);
                            break;
                        }
                    }

                    JSONArray jsonArrayUpdatePhoto = new JSONArray();
                    Log.d("MASSYNC", "-- Собираем ФОТО --");

                    // Собираем фото для отправки на сервер (за один раз - одно фото)
                    if(jsonUpdate.length() == 0 || tableOptionsUpdated) {
                        if (isReadyExchangePhoto) {
                            Cursor photos = db.rawQuery("SELECT * FROM photos WHERE updated_photo = 0", null);
                            if (photos.moveToFirst()) {
                                do {
                                    JSONObject jsonArrayUpdatePhotoItem = new JSONObject();
                                    String targetPath = "";

                                    // The target type picks the directory; rows of any other type
                                    // are skipped and stay unsent.
                                    if (photos.getString(photos.getColumnIndex("target_type")).equals("client"))
                                        targetPath = servicePathPhotoClient;
                                    if (photos.getString(photos.getColumnIndex("target_type")).equals("reception"))
                                        targetPath = servicePathPhotoReception;

                                    if (!targetPath.equals("")) {
                                        // Photo files are named by the photos row _id; for
                                        // example, _id 42 of a client photo is
                                        // photo_clients/42.jpg under the app files directory.
                                        String filePath = targetPath + photos.getString(photos.getColumnIndex("_id")) + ".jpg";

                                        // Проверяем существует ли файл, и получаем его размер в байтах
                                        File imageFile = new File(filePath);
                                        if(imageFile.exists()) {
                                            // 1024 * 400 = 409600 bytes; a larger file is
                                            // re-encoded as JPEG at quality 80 over the same path
                                            // before upload, so the bytes sent, and the size later
                                            // confirmed, are those of the re-encoded file.
                                            if (imageFile.length() > (1024 * 400)) { // ~400 КБ
                                                Bitmap bmOrg = BitmapFactory.decodeFile(filePath);

                                                // A picture that can't be decoded is sent as it is.
                                                if (bmOrg != null) try {
                                                    // Сохранение
                                                    FileOutputStream out = null;
                                                    try {
                                                        // Opening the stream truncates the file, so the
                                                        // original bytes are gone once this runs.
                                                        out = new FileOutputStream(filePath);
                                                        bmOrg.compress(Bitmap.CompressFormat.JPEG, 80, out);
                                                    } catch (FileNotFoundException e) {
                                                        e.printStackTrace();
                                                    } finally {
                                                        if (out != null) {
                                                            out.flush();
                                                            out.close();
                                                        }
                                                    }
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            try {
                                                File file = new File(filePath);
                                                FileInputStream fs = new FileInputStream(file);
                                                // The buffer is sized to the whole file, whose bytes
                                                // are Base64-encoded into target_data.
                                                byte[] data = new byte[(int) file.length()];
                                                fs.read(data);

                                                String encodedfile = Base64.encodeToString(data, Base64.DEFAULT);
                                                fs.close();

                                                jsonArrayUpdatePhotoItem.put("_id", photos.getString(photos.getColumnIndex("_id")));
                                                jsonArrayUpdatePhotoItem.put("target_type", photos.getString(photos.getColumnIndex("target_type")));
                                                jsonArrayUpdatePhotoItem.put("target_data", encodedfile);
                                                jsonArrayUpdatePhoto.put(jsonArrayUpdatePhotoItem);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            // break follows the try, so at most one photo is
                                            // attempted per round, even when reading it failed.
                                            break;
                                        } else {
                                            // A row whose file is missing is marked done so it
                                            // stops being picked, and the loop moves on to the
                                            // next row.
                                            db.execSQL("UPDATE photos SET updated_photo = 1 WHERE _id = " + photos.getString(photos.getColumnIndex("_id")));
                                        }

                                    }
                                } while (photos.moveToNext());
                            }

                            photos.close();
                        }
                    }

                    // confirm and confirm_photo go only when the previous round left entries;
                    // update and update_photo go only when this round gathered some.
                    if (jsonConfirm != null && jsonConfirm.length() > 0) {
                        json.put("confirm", jsonConfirm);
                    }

                    if (jsonUpdate.length() > 0) {
                        json.put("update", jsonUpdate);
                    }

                    if (jsonConfirmPhoto != null && jsonConfirmPhoto.length() > 0) {
                        json.put("confirm_photo", jsonConfirmPhoto);
                    }

                    if (jsonArrayUpdatePhoto.length() > 0) {
                        json.put("update_photo", jsonArrayUpdatePhoto);
                    }

                    // Tells the server whether this device takes part in photo exchange in this
                    // round.
                    json.put("ready_exchange_photo", isReadyExchangePhoto);

                    int versionCode;
                    try {
                        // versionCode is the int field of PackageInfo; 0 is sent when the package
                        // lookup fails.
                        versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        versionCode = 0;
                    }

                    // Keys and values are matched by index, so both arrays must change together.
                    String[] requestKeys = {"data", "login", "password", "imai", "device_id", "version_code", "isSyncView", "uid"};
                    String[] requestValues = {json.toString(), serviceLogin, servicePassword, serviceDeviceId, serviceDeviceSyncId, "" + versionCode, String.valueOf(isSyncView), serviceUserId};
                    Log.d("MASSYNC", "Отправляем: " + json.toString().length() + " - - - " + serviceDeviceSyncId);

                    // Отправляем запрос на сервер
                    String response;
                    try {
                        // Any exception here sets SYNC_ERROR_GENERAL and an empty response; new
                        // JSONObject on that empty string then throws, so the catch below ends the
                        // round with SYNC_ERROR_PARSE_JSON.
                        response = helperRequest.infoPostHttpsException("https://sync-service.example/api/sync_upload/", requestKeys, requestValues);
                    } catch (Exception e) {
                        syncError = SYNC_ERROR_GENERAL;
                        response = "";
                    }
                    // Records the raw reply length before parsing, so it is set even when the
                    // reply cannot be parsed.
                    syncDataLength = response.length();
                    Log.d("MASSYNC", "Получаем: " + syncDataLength);

                    // A missing status or sync_data key throws JSONException and is handled like a
                    // malformed reply.
                    JSONObject jsonResponse = new JSONObject(response);
                    if (!jsonResponse.getString("status").equals("OK")) {
                        // On a server-side failure its error_num becomes syncError and nothing
                        // local changes, including the stored confirmations.
                        syncError = jsonResponse.getInt("error_num");
                    } else {
                        JSONObject syncData = jsonResponse.getJSONObject("sync_data");
                        // Only logs whether the reply carried any sync content.
                        if (!syncData.has("confirm") && !syncData.has("confirm_photo") && !syncData.has("update") && !syncData.has("update_photo")) {
                            Log.d("MASSYNC", ">>> 60 <<<");
                        } else {
                            Log.d("MASSYNC", ">>> 10 <<<");
                        }

                        // Сохраняем подтверждения ID
                        if (syncData.has("confirm")) {
                            Log.d("MASSYNC", "-- Подтверждаем --");
                            // Server ids for rows sent earlier: each pair of _id and sync_id marks
                            // the local row as synced, so the gathering query no longer picks it
                            // until it changes again.
                            JSONObject jsonConfirmServer = syncData.getJSONObject("confirm");
                            for (String table : allTables) {
                                if (!jsonConfirmServer.has(table)) continue;
                                // Only logs; it changes nothing.
                                if (jsonConfirmServer.has("options") && !syncData.has("update") && !syncData.has("update_photo")) {
                                    Log.d("MASSYNC", ">>> 60 <<<");
                                }
                                JSONArray jsonArrayIds = jsonConfirmServer.getJSONArray(table);
                                for (int i = 0; i < jsonArrayIds.length(); i++) {
                                    JSONObject jsonArrayIdsItem = jsonArrayIds.getJSONObject(i);
                                    // Table names come from allTables; ids are bound as arguments.
                                    db.execSQL("UPDATE " + table + " SET updated = 1, sync_id = ? WHERE _id = ?",
                                            new Object[]{jsonArrayIdsItem.getString("sync_id"), jsonArrayIdsItem.getString("_id")});
                                }
                            }
                        }

                        // Сохраняем подтверждения ID по фото
                        if (syncData.has("confirm_photo")) {
                            Log.d("MASSYNC", "-- Подтверждаем ФОТО --");
                            // Each entry confirms one photo this device uploaded.
                            JSONArray jsonArrayConfirmPhotoResponse = syncData.getJSONArray("confirm_photo");
                            for (int i = 0; i < jsonArrayConfirmPhotoResponse.length(); i++) {
                                JSONObject confirmPhotoItem = (JSONObject) jsonArrayConfirmPhotoResponse.get(i);
                                String targetPath = "";
                                if (confirmPhotoItem.getString("target_type").equals("client"))
                                    targetPath = servicePathPhotoClient;
                                if (confirmPhotoItem.getString("target_type").equals("reception"))
                                    targetPath = servicePathPhotoReception;

                                if (!targetPath.equals("")) {
                                    File targetDir = new File(targetPath);
                                    if (!targetDir.isDirectory()) {
                                        targetDir.mkdirs();
                                    }
                                    // A missing file or a size mismatch leaves updated_photo at 0,
                                    // so the photo is picked again in a later round.
                                    String filePath = targetPath + confirmPhotoItem.getString("_id") + ".jpg";
                                    File imageFile = new File(filePath);
                                    // Файл подтверждён, если он есть и его размер совпадает с серверным
                                    if (imageFile.exists() && imageFile.length() == confirmPhotoItem.getInt("size")) {
                                        db.execSQL("UPDATE photos SET updated_photo = 1 WHERE _id = ?",
                                                new Object[]{confirmPhotoItem.getString("_id")});
                                    }
                                }
                            }
                        }

                        // Сохраняем новый или обновленный массив данных
                        JSONObject jsonConfirmNew = new JSONObject();
                        // jsonConfirmNew collects, per table, the local _id each server row landed
                        // on together with its sync_id; it becomes the next round's confirm.
                        if (syncData.has("update")) {
                            Log.d("MASSYNC", "-- Обновляем --");
                            JSONObject jsonUpdateServer = syncData.getJSONObject("update");
                            if (jsonUpdateServer.length() > 0) {
                                for (String table : allTables) {
                                    JSONArray jsonArrayConfirmItems = new JSONArray();
                                    if (!jsonUpdateServer.has(table)) continue;
                                    JSONArray jsonArrayItems = jsonUpdateServer.getJSONArray(table);
                                    for (int i = 0; i < jsonArrayItems.length(); i++) {
                                        JSONObject jsonArrayItem = jsonArrayItems.getJSONObject(i);
                                        ContentValues values = helper.objectToContentValues(jsonArrayItem);
                                        // updated = 1 keeps rows received from the server from
                                        // being picked up for upload.
                                        values.put("updated", 1);
                                        // An _id of 0 means the server has no local id for this
                                        // row, so it is matched by content instead.
                                        long id = jsonArrayItem.getInt("_id");
                                        boolean skipConfirm = false;

                                        // With a known id the row is updated if present, otherwise
                                        // inserted.
                                        if (id != 0) {
                                            // Проверим совпадение ID
                                            Cursor queryById = db.rawQuery("SELECT * FROM " + table + " WHERE _id=" + id, null);
                                            try {
                                                if (queryById.getCount() != 0) {
                                                    db.update(table, values, "_id = " + id, null);
                                                    Log.d("MASSYNC", table + " - обновляем - " + id);
                                                } else {
                                                    // insert returns -1 on failure, which suppresses
                                                    // this row's confirmation below.
                                                    id = db.insert(table, null, values);
                                                    Log.d("MASSYNC", table + " - добавляем? - " + id);
                                                }
                                            } catch (Exception e) {
                                                Log.d("MASSYNC", e.getMessage());
                                                skipConfirm = true;
                                            } finally {
                                                queryById.close();
                                            }
                                        } else {
                                            // Without _id, an insert takes its id from the
                                            // database and an update keeps the matched row's id.
                                            values.remove("_id");

                                            // Ищем запись по уникальным полям
                                            Cursor queryUnique;
                                            // Per-table natural keys; for example, a client
                                            // matches on name, surname and phone. A matching row
                                            // is updated in place, so a record arriving again
                                            // without an id is not duplicated.
                                            if (table.equals("clients")) {
                                                queryUnique = db.rawQuery("SELECT * FROM " + table + " WHERE name = ? AND surname = ? AND phone = ?",
                                                        new String[]{jsonArrayItem.getString("name"), jsonArrayItem.getString("surname"), jsonArrayItem.getString("phone")});
                                            } else if (table.equals("costs")) {
                                                queryUnique = db.rawQuery("SELECT * FROM " + table + " WHERE price = ? AND name = ? AND sign = ? AND date = ?",
                                                        new String[]{jsonArrayItem.getString("price"), jsonArrayItem.getString("name"), jsonArrayItem.getString("sign"), jsonArrayItem.getString("date")});
                                            } else if (table.equals("free_days")) {
                                                queryUnique = db.rawQuery("SELECT * FROM " + table + " WHERE date = ?",
                                                        new String[]{jsonArrayItem.getString("date")});
                                            } else if (table.equals("clients_groups") || table.equals("paint_groups_user") || table.equals("services") || table.equals("options")) {
                                                queryUnique = db.rawQuery("SELECT * FROM " + table + " WHERE name = ?",
                                                        new String[]{jsonArrayItem.getString("name")});
                                            } else if (table.equals("paints_user")) {
                                                queryUnique = db.rawQuery("SELECT * FROM " + table + " WHERE name = ? AND id_group = ?",
                                                        new String[]{jsonArrayItem.getString("name"), jsonArrayItem.getString("id_group")});
                                            } else if (table.equals("calendar")) {
                                                queryUnique = db.rawQuery("SELECT * FROM " + table + " WHERE time_in = ? AND id_client = ?",
                                                        new String[]{jsonArrayItem.getString("time_in"), jsonArrayItem.getString("id_client")});
                                            } else if (table.equals("photos")) {
                                                queryUnique = db.rawQuery("SELECT * FROM " + table + " WHERE target_type = ? AND target_id = ? AND size = ?",
                                                        new String[]{jsonArrayItem.getString("target_type"), jsonArrayItem.getString("target_id"), jsonArrayItem.getString("size")});
                                            } else {
                                                queryUnique = null;
                                            }

                                            // A database error on this row skips its confirmation,
                                            // and the loop goes on with the next row.
                                            try {
                                                if (queryUnique.moveToFirst()) {
                                                    id = queryUnique.getLong(queryUnique.getColumnIndex("_id"));
                                                    db.update(table, values, "_id = ?", new String[]{"" + id});
                                                    Log.d("MASSYNC", table + " - обновляем по уникальности - " + id);
                                                } else {
                                                    id = db.insert(table, null, values);
                                                    Log.d("MASSYNC", table + " - добавляем - " + id);
                                                }
                                            } catch (Exception e) {
                                                Log.d("MASSYNC", e.getMessage());
                                                skipConfirm = true;
                                            } finally {
                                                queryUnique.close();
                                            }
                                        }

                                        // Only rows written successfully are confirmed, with the
                                        // local id and the server's sync_id.
                                        if (!skipConfirm && id != -1) {
                                            Log.d("MASSYNC", table + " - Подтверждаем - " + id);
                                            JSONObject jsonConfirmItem = new JSONObject();
                                            jsonConfirmItem.put("_id", id);
                                            jsonConfirmItem.put("sync_id", jsonArrayItem.getInt("sync_id"));
                                            jsonArrayConfirmItems.put(jsonConfirmItem);
                                        }
                                    }
                                    // Each table present in the update gets an entry, which is
                                    // empty if no row was confirmed.
                                    jsonConfirmNew.put(table, jsonArrayConfirmItems);
                                }
                            }
                        }

                        // Сохраняем новый или обновленный массив фото
                        JSONArray jsonConfirmPhotoNew = new JSONArray();
                        // Downloaded photos: each item's Base64 target_data is written to the path
                        // for its _id, replacing any existing file.
                        if (syncData.has("update_photo")) {
                            JSONArray jsonArrayUpdatePhotoResponse = syncData.getJSONArray("update_photo");

                            for (int i = 0; i < jsonArrayUpdatePhotoResponse.length(); i++) {
                                JSONObject jsonArrayUpdatePhotoResponseItem = (JSONObject) jsonArrayUpdatePhotoResponse.get(i);
                                if (jsonArrayUpdatePhotoResponseItem == null) continue;

                                String targetPath = "";
                                if (jsonArrayUpdatePhotoResponseItem.getString("target_type").equals("client"))
                                    targetPath = servicePathPhotoClient;
                                if (jsonArrayUpdatePhotoResponseItem.getString("target_type").equals("reception"))
                                    targetPath = servicePathPhotoReception;

                                // Unknown target types are skipped without confirmation.
                                if (targetPath.equals("")) continue;

                                File targetDir = new File(targetPath);
                                if (!targetDir.isDirectory()) {
                                    targetDir.mkdirs();
                                }
                                String filePath = targetPath + jsonArrayUpdatePhotoResponseItem.getInt("_id") + ".jpg";
                                File imageFile = new File(filePath);
                                try {
                                    if (imageFile.exists()) {
                                        imageFile.delete();
                                    }
                                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
                                    // The whole decoded image is written in one call.
                                    bos.write(Base64.decode(jsonArrayUpdatePhotoResponseItem.getString("target_data"), Base64.DEFAULT));
                                    bos.flush();
                                    bos.close();

                                    File savedFile = new File(filePath);
                                    // Once the file exists, the photo is marked done and confirmed
                                    // with the file length as written.
                                    if (savedFile.exists()) {
                                        db.execSQL("UPDATE photos SET updated_photo = 1 WHERE _id = " + jsonArrayUpdatePhotoResponseItem.getInt("_id"));
                                        JSONObject jsonConfirmPhotoItem = new JSONObject();
                                        jsonConfirmPhotoItem.put("_id", jsonArrayUpdatePhotoResponseItem.getInt("_id"));
                                        jsonConfirmPhotoItem.put("sync_id", jsonArrayUpdatePhotoResponseItem.getInt("sync_id"));
                                        jsonConfirmPhotoItem.put("target_type", jsonArrayUpdatePhotoResponseItem.getString("target_type"));
                                        jsonConfirmPhotoItem.put("size", savedFile.length());
                                        jsonConfirmPhotoNew.put(jsonConfirmPhotoItem);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Log.d("MASSYNC", e.getMessage());
                                    // A write failure is logged and shown as a toast; the photo is
                                    // not confirmed and the loop continues.
                                    final String message = e.getMessage();
                                    // The round runs on a worker thread: the toast is shown on the main one.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }

                        // Сохраняем данные для подтверждения при следующей синхронизации
                        sharedPref.edit().putString(KEY_OPTION_JSON_CONFIRM, jsonConfirmNew.toString()).apply();
                        sharedPref.edit().putString(KEY_OPTION_JSON_CONFIRM_PHOTO, jsonConfirmPhotoNew.toString()).apply();
                        OptionsBase.putString("date_sync", sdf.format(new Date()));
                        // Storing the server's device id stops the full reset at the top of later
                        // rounds; a reply without device_id throws here, after the confirmations
                        // are already saved.
                        OptionsBase.putString("device_id", syncData.getString("device_id"));
                        // Missing percentages count as 100.
                        syncServerDataPercent = syncData.has("sync_percent") ? syncData.getInt("sync_percent") : 100;
                        syncServerPhotoPercent = syncData.has("sync_photo_percent") ? syncData.getInt("sync_photo_percent") : 100;
                        OptionsBase.putInt("sync_server", syncServerDataPercent);
                        OptionsBase.putInt("sync_photo_server", syncServerPhotoPercent);
                    }

                } catch (JSONException e) {
                    // A malformed reply or a JSON error ends the round wherever it occurs;
                    // database changes already made stay.
                    syncError = SYNC_ERROR_PARSE_JSON;
                    e.printStackTrace();
                    Log.d("MASSYNC", e.getMessage());
                } catch (IllegalAccessException e) {
                    syncError = SYNC_ERROR_GENERAL;
                    e.printStackTrace();
                    Log.d("MASSYNC", e.getMessage());
                } catch (Exception e) {
                    // Any other failure in the round also ends it with SYNC_ERROR_GENERAL.
                    syncError = SYNC_ERROR_GENERAL;
                    e.printStackTrace();
                    Log.d("MASSYNC", e.getMessage());
                }
            } else {
                // Without a network nothing is sent, and only the counts below run.
                syncError = SYNC_ERROR_CONNECTION;
            }

            // Counting runs after every round that has a login, successful or not, over all tables
            // except options.
            int countAll = 0;
            int countUnUpdate = 0;
            for (String table : allTables) {
                if (table.equals("options")) continue;
                Cursor query = null;

                try {
                    // A failure of this count is swallowed, which leaves that table's pending rows
                    // out of the total.
                    query = db.rawQuery("SELECT COUNT(1) as cnt FROM " + table + " WHERE updated = 0", null);
                    if (query.moveToFirst()) {
                        countUnUpdate += query.getInt(query.getColumnIndex("cnt"));
                    }

                    if(table.equals("options")) { countUnUpdate = countUnUpdate - 9; }
                } catch (Exception e) {
                } finally {
                    if (query != null) query.close();
                }

                query = null;
                try {
                    query = db.rawQuery("SELECT COUNT(1) as cnt FROM " + table, null);
                    if (query.moveToFirst()) {
                        countAll += query.getInt(query.getColumnIndex("cnt"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (query != null) query.close();
                }
            }

            // Посчитаем фото, которые ожидают обмена и все фото
            Cursor query = null;
            int countPhotoUnUpdate = 0;
            int countPhotoAll = 0;
            try {
                // Photos waiting for upload, counted against all photo rows.
                query = db.rawQuery("SELECT COUNT(1) as cnt FROM photos WHERE updated_photo = 0", null);
                if (query.moveToFirst()) {
                    countPhotoUnUpdate += query.getInt(query.getColumnIndex("cnt"));
                }

                query = db.rawQuery("SELECT COUNT(1) as cnt FROM photos", null);
                if (query.moveToFirst()) {
                    countPhotoAll += query.getInt(query.getColumnIndex("cnt"));
                }
            } catch(Exception e){
            } finally {
                if(query != null){
                    query.close();
                }
            }

            Log.d("MASSYNC", ">>> "+countUnUpdate+" <<< "+countAll);
            Log.d("MASSYNC", ">>> ЗАКОНЧИЛ <<<");

            int syncDeviceDataPercentResult;
            if(countAll == 0) {
                syncDeviceDataPercentResult = 100;
            } else {
                // For example, 25 of 200 rows pending gives 100 − 12.5 = 87.5, floored to 87; an
                // empty database counts as 100.
                syncDeviceDataPercentResult = (int) Math.floor(100 - ((double) countUnUpdate / countAll) * 100);
            }
            syncDeviceDataPercent = syncDeviceDataPercentResult;

            int syncDevicePhotoPercentResult;
            if(countPhotoAll == 0) {
                syncDevicePhotoPercentResult = 100;
            } else {
                // Same rule for photos; for example, 1 of 3 pending gives floor(66.67) = 66.
                syncDevicePhotoPercentResult = (int) Math.floor(100 - ((double) countPhotoUnUpdate / countPhotoAll) * 100);
            }
            syncDevicePhotoPercent = syncDevicePhotoPercentResult;

            OptionsBase.putInt("sync_count_all", countAll);
            // Stores countUnUpdate, the number of rows still waiting to be sent.
            OptionsBase.putInt("sync_count_updated", countUnUpdate);
            OptionsBase.putInt("sync_count_photo_all", countPhotoAll);
            OptionsBase.putInt("sync_count_photo_updated", countPhotoUnUpdate);
        }

        // Reached whether or not a login is set, matching the openDatabase call near the top.
        DatabaseManager.getInstance().closeDatabase();
    }
}
