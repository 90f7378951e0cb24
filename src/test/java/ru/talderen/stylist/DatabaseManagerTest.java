/*
 * Checks DatabaseManager's open counter and HelperDB's schema upgrade under Robolectric. The first
 * test nests opens and closes on the shared manager and checks when the handle really closes. The
 * other two build a raw "stylist" file with old(), stamp it with a version, and then let HelperDB
 * open it. A version 8 file must come out at HelperDB.version with its rows converted. A version 7
 * file must fail to open and keep version 7.
 */
package ru.talderen.stylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.talderen.stylist.helpers.HelperDB;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    @Test
    public void nestedOpenAndCloseKeepTheDatabaseOpenUntilTheLastClose() {
        // The manager is a process-wide singleton, so each open must be matched by a close for the
        // handle to be released.
        DatabaseManager manager = DatabaseManager.getInstance();
        SQLiteDatabase outer = manager.openDatabase();
        SQLiteDatabase inner = manager.openDatabase();
        // A second open hands back the same handle instead of opening another connection.
        assertSame(outer, inner);
        manager.closeDatabase();
        // One close after two opens only lowers the count from 2 to 1, so the handle stays open.
        assertTrue(outer.isOpen());
        manager.closeDatabase();
        assertFalse(outer.isOpen());

        // An extra close does not drive the counter below zero: the next open opens again.
        manager.closeDatabase();
        // The counter was clamped at zero by the extra close, so this open goes from 0 to 1 and
        // opens a new handle. The following open then raises the count to 2.
        SQLiteDatabase again = manager.openDatabase();
        manager.openDatabase();
        manager.closeDatabase();
        assertTrue(again.isOpen());
        manager.closeDatabase();
        assertFalse(again.isOpen());
    }

    /** A database file of the given version holding the tables and rows of version 8. */
    static HelperDB old(int version) {
        Application app = RuntimeEnvironment.getApplication();
        // Deleting first means each test starts from a file that holds only the tables written
        // below.
        app.deleteDatabase("stylist");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("stylist"), null);
        // These tables have the older shape, for example calendar.services as plain text, so the
        // upgrade has something to convert.
        db.execSQL("create table clients (_id integer primary key autoincrement, phone text, email text, name text, surname text, id_group int)");
        db.execSQL("create table calendar (_id integer primary key autoincrement, id_client integer, time_in text, time_out text, timer int,"
                + " length_hair int, id_paint int, services text, comment text, price integer, id_status integer)");
        db.execSQL("create table paints (_id integer primary key autoincrement, id_site integer, color text, type text, name text, sort integer)");
        db.execSQL("create table status (_id integer primary key autoincrement, value text)");
        // A client known by the first name alone, with no phone.
        db.execSQL("insert into clients (name, id_group) values ('Анна', 1)");
        // The old services column is a comma list "3,1" with a single paint id 12, and the price
        // is 900.
        db.execSQL("insert into calendar (id_client, time_in, time_out, id_paint, services, price) values (1, '2014-05-15 10:00:00', '2014-05-15 11:00:00', 12, '3,1', 900)");
        // Only the stamped version decides which upgrade steps HelperDB runs when the database is
        // first opened.
        db.setVersion(version);
        db.close();
        // Constructing the helper opens nothing. The file is only opened and upgraded at the first
        // getWritableDatabase call.
        return new HelperDB(app);
    }

    @Test
    public void aVersion8DatabaseIsUpgradedWithItsRows() {
        HelperDB helper = old(8);
        // This first call runs the upgrade from 8 to the current version.
        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals(HelperDB.version, db.getVersion());
        // In the expected row, name_lower is the lowercased name and the missing surname gives an
        // empty field. "3,1" becomes a JSON list in the same order, with paint 12 attached to the
        // last service, 1. The price reads 0 after the upgrade, not the 900 that was stored.
        assertEquals("анна||[{\"id\":3,\"paint\":[]},{\"id\":1,\"paint\":[12]}]|2014-05-15 10:00:00|0", DatabaseUtils.stringForQuery(db,
                "SELECT name_lower||'|'||ifnull(surname_lower,'')||'|'||services||'|'||time_in||'|'||price FROM clients, calendar", null));
        // The upgrade adds waiting_list_date to clients, while id_paint is expected on neither
        // table.
        assertTrue(helper.isFieldExist("clients", "waiting_list_date"));
        assertFalse(helper.isFieldExist("clients", "id_paint"));
        // The open connection is handed out again, not a new one each time.
        assertSame(db, helper.getWritableDatabase());
        db.close();
    }

    @Test
    public void aDatabaseOlderThanVersion8IsNotMarkedCurrent() {
        HelperDB helper = old(7);
        try {
            // Reaching fail() would mean a version 7 file opened without error.
            helper.getWritableDatabase();
            fail();
        } catch (RuntimeException expected) {
        }
        // Flag 0 is OPEN_READWRITE. The file is reopened directly, without HelperDB, so no upgrade
        // is attempted.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("stylist").getPath(), null, 0);
        // The failed upgrade left the stored version at 7, because SQLiteOpenHelper runs an
        // upgrade and the version bump in one transaction.
        assertEquals(7, db.getVersion());
        db.close();
    }
}
