package ru.talderen.stylist;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    @Test
    public void nestedOpenAndCloseKeepTheDatabaseOpenUntilTheLastClose() {
        DatabaseManager manager = DatabaseManager.getInstance();
        SQLiteDatabase outer = manager.openDatabase();
        SQLiteDatabase inner = manager.openDatabase();
        assertSame(outer, inner);
        manager.closeDatabase();
        assertTrue(outer.isOpen());
        manager.closeDatabase();
        assertFalse(outer.isOpen());

        // An extra close does not drive the counter below zero: the next open opens again.
        manager.closeDatabase();
        SQLiteDatabase again = manager.openDatabase();
        manager.openDatabase();
        manager.closeDatabase();
        assertTrue(again.isOpen());
        manager.closeDatabase();
        assertFalse(again.isOpen());
    }
}
