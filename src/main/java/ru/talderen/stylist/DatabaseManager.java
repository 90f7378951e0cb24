/*
 * Keeps one process-wide SQLite connection from HelperDB and counts how many callers hold it, so
 * code that opens inside another open reuses the same handle. initializeInstance must run before
 * getInstance, which throws otherwise, and every openDatabase should be matched by one
 * closeDatabase.
 */
package ru.talderen.stylist;

import android.database.sqlite.SQLiteDatabase;

import ru.talderen.stylist.helpers.HelperDB;

/**
 * One shared database connection for the whole app. Opens and closes are counted: the database
 * is opened on the first open and closed on the last close, so nested calls share it.
 */
public class DatabaseManager {

    private static DatabaseManager instance;

    private final HelperDB helperDB;

    private int openCounter;
    private SQLiteDatabase database;

    private DatabaseManager(HelperDB helper) {
        helperDB = helper;
    }

    // Called once, when the Application starts.
    public static synchronized void initializeInstance(HelperDB helper) {
        // Calling it again replaces the manager, so the count and connection held by the old one
        // are no longer tracked.
        instance = new DatabaseManager(helper);
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName()
                    + " is not initialized, call initializeInstance(..) first.");
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        openCounter++;
        // Only the first holder fetches the handle; later opens return the one already stored.
        if (openCounter == 1) {
            database = helperDB.getWritableDatabase();
        }
        return database;
    }

    // Callers do not always pair their opens and closes, so the counter never goes below 0.
    public synchronized void closeDatabase() {
        if (openCounter == 0) {
            return;
        }
        openCounter--;
        // Example: open, open, close leaves the count at 1 and the database open; the next close
        // brings it to 0 and closes it.
        if (openCounter == 0 && database != null) {
            database.close();
        }
    }
}
