/*
 * Keeps app settings as text rows in an options table keyed by the name column. The typed getters
 * read the stored string through getParam and parse it, using the caller's default only when no
 * row exists. The typed setters turn values into text and pass them to putParam, which updates the
 * matching row or inserts a new one. Every read and write opens the database through the
 * DatabaseManager singleton for one query and closes it again before returning.
 */
package ru.talderen.stylist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Holds only static members: the key constants and the get/put pairs built on one private reader
 * and one private writer.
 */
public class OptionsBase {
    /**
     * Each OPTION_ constant is a value for the name column, passed as the key to the get and put
     * methods. The strings are stored exactly as written, so renaming a constant's value would
     * stop it from finding rows saved under the old text.
     */
    public static final String OPTION_ABSENCE_DAYS = "absence_days";
    public static final String OPTION_ABSENCE_SORT = "absence_sort";
    public static final String OPTION_AUTO_PRICE = "autoPrice";
    public static final String OPTION_CALENDAR_ID = "calendarID";
    public static final String OPTION_CALL_DETECT = "callDetect";
    public static final String OPTION_CALL_DETECT_NEW_CLIENT = "callDetectNewClient";
    public static final String OPTION_CALL_DETECT_NEW_CLIENT_IN_CONTACT = "callDetectNewClientInContact";
    public static final String OPTION_CALL_DETECT_POSITION_Y = "callDetectPositionY";
    public static final String OPTION_CALL_DETECT_RECEPTION = "callDetectReception";
    public static final String OPTION_CALL_DETECT_SHOW_MENU = "callDetectShowMenu";
    public static final String OPTION_CLOSED_MESSAGE_GROUPS = "closed_message_groups";
    public static final String OPTION_CLOSED_MESSAGE_HAND = "closed_message_hand";
    public static final String OPTION_CLOSED_MESSAGE_NOTIFICATION_CENTER = "closed_message_notification_center";
    public static final String OPTION_CLOSED_MESSAGE_SERVICES = "closed_message_services";
    public static final String OPTION_CLOSED_MESSAGE_UPDATE_ALL_DEVICE = "closed_message_update_all_device";
    public static final String OPTION_DATE_SYNC = "date_sync";
    public static final String OPTION_DATE_WORK = "date_work";
    public static final String OPTION_DAY_HOUSE = "day_house";
    public static final String OPTION_DAY_WORK = "day_work";
    public static final String OPTION_DEFAULT_ABSENCE_SMS = "defaultAbsenceSMS";
    public static final String OPTION_DEFAULT_SHARE_MESSAGE = "default_share_message";
    public static final String OPTION_DEFAULT_SMS = "default_sms";
    public static final String OPTION_DEFAULT_SMS_AUTO = "default_sms_auto";
    public static final String OPTION_DEVICE_ID = "device_id";
    public static final String OPTION_DEVICE_MANUFACTURER = "deviceManufacturer";
    public static final String OPTION_DEVICE_MODEL = "deviceModel";
    public static final String OPTION_DEVICE_PRODUCT = "deviceProduct";
    public static final String OPTION_DONATE_IS_SHOW_DIALOG = "donateIsShowDialog";
    public static final String OPTION_HELP_CURRENT_PAGE = "helpCurrentPage";
    public static final String OPTION_HOUR_MAX = "hour_max";
    public static final String OPTION_HOUR_MIN = "hour_min";
    public static final String OPTION_IS_FIRST_SYNC = "isFirstSync";
    public static final String OPTION_IS_SKIP_MESSAGE_PHOTO_WIFI = "isSkipMessagePhotoWifi";
    public static final String OPTION_IS_VIEW_CALENDAR_LEGEND = "isViewCalendarLegend";
    public static final String OPTION_IS_VIEW_CLIENTS_ABSENCE_LEGEND = "isViewClientsAbsenceLegend";
    public static final String OPTION_IS_VIEW_CLIENTS_VIOLATOR_LEGEND = "isViewClientsViolatorLegend";
    public static final String OPTION_IS_VIEW_NOTIFICATION_CENTER_LEGEND = "isViewNotificationCenterLegend";
    public static final String OPTION_LOGIN = "login";
    public static final String OPTION_NAME = "name";
    public static final String OPTION_NOTIFICATION_CENTER_DAYS = "notification_center_days";
    public static final String OPTION_NOTIFICATION_CENTER_ONLY_CENTER = "notification_center_only_center";
    public static final String OPTION_NOTIFICATION_CENTER_PREV_RECEPTION = "notification_center_prev_reception";
    public static final String OPTION_NOTIFICATION_DAYS = "notification_days";
    public static final String OPTION_NOTIFY_BIRTHDAY = "notifyBirthday";
    public static final String OPTION_NOTIFY_CLIENT = "notifyClient";
    public static final String OPTION_NOTIFY_CLIENT_SAVE_RECEPTION = "notifyClientSaveReception";
    public static final String OPTION_NOTIFY_NOT_CLIENT_NOTIFY = "notifyNotClientNotify";
    public static final String OPTION_NOTIFY_RECEPTION = "notifyReception";
    public static final String OPTION_NOT_NOTIFIED_CLIENT_IS_SHOW_DIALOG = "notNotifiedClientIsShowDialog";
    public static final String OPTION_PAINTS_INTERNET = "paintsInternet";
    public static final String OPTION_PAINT_SORT = "paint_sort";
    public static final String OPTION_PASSWORD = "password";
    public static final String OPTION_PHOTO_ONLY_WIFI = "photo_only_wifi";
    public static final String OPTION_POLICY_V2_IS_SHOW_DIALOG = "policyV2IsShowDialog";
    public static final String OPTION_PROJECT_START = "project_start";
    public static final String OPTION_SERVICE_TIME_CALL_DETECT = "serviceTimeCallDetect";
    public static final String OPTION_SERVICE_TIME_NOTIFICATION = "serviceTimeNotification";
    public static final String OPTION_SERVICE_TIME_SYNC = "serviceTimeSync";
    public static final String OPTION_SET_GOOGLE_CALENDAR = "setGoogleCalendar";
    public static final String OPTION_SHOW_COMMENT = "showComment";
    public static final String OPTION_SHOW_HAIR_LENGTH = "showHairLength";
    public static final String OPTION_SHOW_SALE = "showSale";
    public static final String OPTION_SURNAME = "surname";
    public static final String OPTION_SYNC_COUNT_ALL = "sync_count_all";
    public static final String OPTION_SYNC_COUNT_PHOTO_ALL = "sync_count_photo_all";
    public static final String OPTION_SYNC_COUNT_PHOTO_UPDATED = "sync_count_photo_updated";
    public static final String OPTION_SYNC_COUNT_UPDATED = "sync_count_updated";
    public static final String OPTION_SYNC_PERIOD = "sync_period";
    public static final String OPTION_SYNC_PERIOD_ITEM = "sync_period_item";
    public static final String OPTION_SYNC_PHOTO_SERVER = "sync_photo_server";
    public static final String OPTION_SYNC_SERVER = "sync_server";
    public static final String OPTION_SYNC_START = "sync_start";
    public static final String OPTION_TIME_LAST = "time_last";
    public static final String OPTION_TIME_MAX = "time_max";
    public static final String OPTION_TIME_STEP = "timeStep";
    public static final String OPTION_TYPE_GRAPH = "typeGraph";
    public static final String OPTION_UID = "UID";
    public static final String OPTION_VERSION_VALID = "versionValid";
    public static final String OPTION_VIOLATOR_CALENDAR = "violatorCalendar";

    /**
     * Returns the value column of the first row whose name equals key. Returns null when no row
     * matches or the cursor is null, which the public getters turn into their defaults.
     */
    private static String getParam(String key) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String param = null;
        // The key is bound as a ? argument rather than concatenated into the SQL text.
        Cursor cursor = db.rawQuery("SELECT * FROM options WHERE name = ? ", new String[]{key});
        if (cursor != null) {
            // If several rows share the same name, only the first one returned is read.
            if (cursor.moveToFirst()) {
                param = cursor.getString(cursor
                        .getColumnIndex("value"));
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        // The value has already been copied into param, so closing the cursor and releasing the
        // database here does not lose the result.
        DatabaseManager.getInstance().closeDatabase();
        return param;
    }

    /**
     * The default is used only for a missing row; a stored empty string is returned as it is.
     */
    public static String getString(String key, String def) {
        String param = getParam(key);
        return (param != null) ? param : def;
    }

    public static int getInt(String key, int def) {
        String param = getParam(key);
        // A stored "30" gives 30. Text that is not an integer, such as "12a", makes
        // Integer.parseInt throw NumberFormatException instead of falling back to def.
        return (param != null) ? Integer.parseInt(param) : def;
    }

    public static boolean getBoolean(String key, boolean def) {
        String param = getParam(key);
        // Boolean.parseBoolean gives true only for "true" in any letter case. Any other stored
        // text, such as "1", yields false rather than def.
        return (param != null) ? Boolean.parseBoolean(param) : def;
    }

    /**
     * Upserts one setting: the same ContentValues serve for either the update or the insert,
     * chosen by whether a row with this name already exists.
     */
    private static void putParam(String key, String val) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        long _id;
        ContentValues cv = new ContentValues();
        // Every write, whether insert or update, sets the updated column to "0".
        cv.put("updated", "0");
        cv.put("name", key);
        cv.put("value", val);

        Cursor cursor = db.rawQuery("SELECT * FROM options WHERE name = ? ", new String[]{key});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The row's _id is taken from the first match, so when duplicates exist only that
                // row is rewritten.
                _id = cursor.getLong(cursor.getColumnIndex("_id"));
                db.update("options", cv, "_id = " + _id, null);
            } else {
                // No row has this name yet, so a new one is created with name, value and updated.
                db.insert("options", null, cv);
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    public static void putString(String key, String val) {
        putParam(key, val);
    }

    public static void putInt(String key, int val) {
        // Stores decimal text, for example 15 becomes "15", which getInt parses back.
        putParam(key, Integer.toString(val));
    }

    public static void putBoolean(String key, boolean val) {
        // Stores "true" or "false", the two forms getBoolean reads back unchanged.
        putParam(key, Boolean.toString(val));
    }

}
