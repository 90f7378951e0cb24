/*
 * Links the app's stored receptions to events in the device calendar provider and updates or
 * deletes those events. A reception ID is first mapped to an event ID through the local "calendar"
 * table (column calendar_id), and the event is then changed through the content resolver at
 * CONTENT_URI with that ID appended.
 */
package ru.talderen.stylist.helpers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import ru.talderen.stylist.DatabaseManager;

public class HelperOtherCalendar {

    public static void updateEventByID(Context context, long eventID, ContentValues values){
        Uri uri;
        uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
        context.getContentResolver().update(uri, values, null, null);
    }

    public static void updateEventByReceptionID(Context context, int receptionID, ContentValues values){
        // An unmatched receptionID yields 0, and updateEventByID appends that ID without checking
        // it.
        updateEventByID(context, getEventIDByReceptionID(context, receptionID), values);
    }

    public static void deleteEventByID(Context context, long eventID){
        // 0 is the value getEventIDByReceptionID returns when no row matches, so an unknown
        // reception deletes nothing.
        if (eventID != 0) {
            Uri uri;
            uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
            context.getContentResolver().delete(uri, null, null);
        }
    }

    public static void deleteEventByReceptionID(Context context, int receptionID){
        deleteEventByID(context, getEventIDByReceptionID(context, receptionID));
    }

    /**
     * Returns 0 when there is no row for receptionID. The value is read with getInt and widened to
     * long.
     */
    public static long getEventIDByReceptionID(Context context, int receptionID){
        long eventID = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("SELECT calendar_id FROM calendar WHERE _id = " + receptionID, null);

        if (cursor != null && cursor.moveToFirst()) {
            eventID = cursor.getInt(cursor.getColumnIndex("calendar_id"));
            cursor.close();
        }
        // Every openDatabase from the shared DatabaseManager is paired with this closeDatabase
        // before returning.
        DatabaseManager.getInstance().closeDatabase();
        return eventID;
    }
}
