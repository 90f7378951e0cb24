/*
 * Keeps the app's single local SQLite database named "stylist" and its schema. getInstance hands
 * out one shared helper, and getWritableDatabase caches the open connection, opening the file
 * directly so that the stored schema version is checked on each fresh open. The create step builds
 * the ten tables in the tables array plus paints and status, all through createTable. An older
 * file is brought up to version 27 by onUpgrade, whose switch starts at the stored version and
 * falls through every later case. All of this runs inside one transaction, so a throw anywhere
 * leaves the stored version unchanged.
 */
package ru.talderen.stylist.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talderen.stylist.R;

/**
 * Builds every table through createTable, whose first argument picks the schema and second names
 * the table.
 */
public class HelperDB extends SQLiteOpenHelper {

	/**
	 * Created on the first getInstance call and kept for the process; the Context passed later is
	 * ignored.
	 */
	private static HelperDB helperDB;

	// ВЕРСИЯ БАЗЫ ДАННЫХ
	public static int version = 27;
	/**
	 * Used by onUpgrade to read string resources and the files directory for the photo move.
	 */
	Context parent_context;
	/**
	 * Its file_copy and eraseDir are called only by the version 21 photo move in onUpgrade.
	 */
	Helper helper;
	/**
	 * Shared by the upgrade steps in onUpgrade, each step assigning it a new query.
	 */
	Cursor cursor = null;
	/**
	 * Default preferences that onUpgrade writes flags into and, at version 21, copies into the
	 * options table.
	 */
	SharedPreferences options;
	/**
	 * Names both the tables createDB builds and the tables removeDB drops; paints and status are
	 * handled apart from it in both methods.
	 */
	public static String[] tables = new String[] { "clients_groups",
			"paint_groups_user", "services", "free_days", "costs", "clients",
			"paints_user", "calendar", "photos", "options" };
	/**
	 * Path of the database file. getWritableDatabase checks whether it exists to choose between
	 * opening it itself and letting the base class create it.
	 */
	private File m_DBFile;
	/** The connection last handed out, handed out again until it is closed. */
	private SQLiteDatabase m_DB;

	public HelperDB(Context context) {
		// A null cursor factory selects the platform default.
		super(context, "stylist", null, version);
		parent_context = context;

		helper = new Helper(parent_context);
		
		options = PreferenceManager.getDefaultSharedPreferences(parent_context);
		// Resolved from the name given to super, so it points at the same file the base class
		// would create.
		m_DBFile = context.getDatabasePath(getDatabaseName());
	}

	/**
	 * Synchronized so two threads calling first at once cannot build two helpers with two cached
	 * connections.
	 */
	public static synchronized HelperDB getInstance(Context context) {
		if (helperDB == null) {
			helperDB = new HelperDB(context);
		}
		return helperDB;
	}

	public void onCreate(SQLiteDatabase db) {
		createDB(db);
	}

	/**
	 * Table creation uses IF NOT EXISTS, so running this over a database that already has some of
	 * the tables only adds the missing ones.
	 */
	private void createDB(SQLiteDatabase db) {
		for (String table : tables) {
			createTable(db, table, table);
		}
		createTable(db, "paints", "paints");
		createTable(db, "status", "status");
	}
	

	/**
	 * Drops the same twelve tables createDB builds; tables not named here, such as the
	 * *_sync_backup ones onUpgrade looks for, are left in place.
	 */
	private void removeDB(SQLiteDatabase db) {
		for (String table : tables) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		db.execSQL("DROP TABLE IF EXISTS paints");
		db.execSQL("DROP TABLE IF EXISTS status");
	
	}			

	/**
	 * Empties every table by dropping and rebuilding it. Rows are lost, and the new tables get the
	 * current schema from createTable.
	 */
	public void truncateDB(SQLiteDatabase db) {
		removeDB(db);
		createDB(db);
		
	}
	
	/**
	 * Opens the file directly when it exists and runs onCreate or onUpgrade in its own
	 * transaction. setVersion runs only if every step succeeded. Any exception other than a lock
	 * rolls back, closes the connection and leaves this method.
	 */
	public synchronized SQLiteDatabase getWritableDatabase() {
		// A cached connection that has been closed is not reused; the code below opens a new one
		// and caches that instead.
		if (m_DB != null && m_DB.isOpen()) {
			return m_DB;
		}
		SQLiteDatabase db = null;
		for (int i = 0; i < 5; i++) { // 5 попыток
			try {
				// Opening the file directly, instead of through the base class, lets the version
				// check below run on each fresh open within this method's own transaction.
				if (m_DBFile.exists()) {
					db = SQLiteDatabase.openDatabase(m_DBFile.toString(), null,
							SQLiteDatabase.NO_LOCALIZED_COLLATORS);
					// This local variable hides the static field, so the stored version is read
					// here and the target is always written as HelperDB.version.
					int version = db.getVersion();
					if (version != HelperDB.version) {
						db.beginTransaction();
						try {
							// A file whose version is still 0 has no schema yet, so it gets the
							// full create instead of an upgrade.
							if (version == 0) {
								onCreate(db);
							} else {
								if (version < HelperDB.version) {
									onUpgrade(db, version, HelperDB.version);
								}
							}
							// всё успешно - ставим версию
							db.setVersion(HelperDB.version);
							// Without this mark, endTransaction rolls back both the schema work
							// and setVersion, so the next open tries again from the old version.
							db.setTransactionSuccessful();
						} finally {
							db.endTransaction();
						}
					}
				} else {
					// With no file, the base class creates it, calls onCreate and sets the version
					// itself.
					db = super.getWritableDatabase();
				}
				m_DB = db;
				return db;
			} catch (SQLiteDatabaseLockedException e) {
				System.err.println(e.getMessage());
				if (db != null) {
					db.close();
					db = null;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					System.err.println(e1.getMessage());
				}
			} catch (RuntimeException e) {
				if (db != null) {
					db.close();
				}
				throw e;
			}
		}
		return null;
	}

	public boolean isFieldExist(String tableName, String fieldName) {
		boolean isExist = false;
		// Goes through the shared cached connection; only the cursor is closed, and the connection
		// stays open for later callers.
		SQLiteDatabase db = getWritableDatabase();
		Cursor res = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
		// One row per field of the table; its name is in the "name" column.
		while (res.moveToNext()) {
			if (res.getString(res.getColumnIndex("name")).equals(fieldName)) {
				isExist = true;
			}
		}
		res.close();
		return isExist;
	}

	/**
	 * Because of IF NOT EXISTS, calling this for a table that is already there changes nothing.
	 * Missing columns in an old table are not added, which is why onUpgrade adds them with ALTER.
	 * A first argument matching none of the names below creates nothing.
	 */
	public void createTable(SQLiteDatabase db, String createTable,
			String tableName) {
		// Holds every column the upgrades add to clients, so a fresh install matches a fully
		// upgraded one.
		if (createTable.equals("clients")) {
			db.execSQL("create table IF NOT EXISTS "
					+ tableName
					+ " (_id integer primary key autoincrement,"
					+ "del integer default 0,"
					+ "updated integer default 0,"
					+ "sync_id integer default 0,"
					+ "phone text,"
					+ "address text,"
					+ "email text,"
					+ "name text,"
					+ "surname text,"
					+ "name_lower text,"
					+ "surname_lower text,"
					+ "comment text,"
					+ "is_percent_sale INT default 1,"
					+ "sale FLOAT default 0,"
					+ "birthday text,"
					+ "standard_reception text,"
					+ "id_group INT,"
					+ "photo_updated INT default 0,"
					+ "waiting_list_date TEXT default '0000-00-00 00:00:00',"
					+ "waiting_list_comment TEXT default '',"
					+ "date_update TEXT default '0000-00-00 00:00:00');");
		}
		// Matches calendar as it stands after all upgrades, including the sale columns added at
		// the end of onUpgrade.
		if (createTable.equals("calendar")) {
			db.execSQL("create table IF NOT EXISTS "
					+ tableName
					+ " (_id integer primary key autoincrement,"
					+ "del integer default 0,"
					+ "updated int default 0,"
					+ "sync_id int default 0,"
					+ "notify integer default 0,"
					+ "id_client integer,"
					+ "time_in text,"
					+ "time_out text,"
					+ "timer int,"
					+ "length_hair int,"
					+ "services text,"
					+ "comment text,"
					+ "is_percent_sale INT default 1,"
					+ "sale FLOAT default 0,"
					+ "price_no_sale FLOAT default 0,"
					+ "price decimal(20,2),"
					+ "id_status int,"
					+ "status_come int default 1,"
					+ "calendar_id int default 0,"
					+ "date_update TEXT default '0000-00-00 00:00:00');");
		}
		if (createTable.equals("paint_groups_user")) {
			db.execSQL("create table IF NOT EXISTS " + tableName
					+ " (_id integer primary key autoincrement,"
					+ "del integer default 0,"
					+ "updated int default 0,"
					+ "sync_id int default 0,"
					+ "name text);");
		}
		if (createTable.equals("paints_user")) {
			db.execSQL("create table IF NOT EXISTS " + tableName
					+ " (_id integer primary key autoincrement,"
					+ "del integer default 0,"
					+ "updated int default 0,"
					+ "sync_id int default 0,"
					+ "color text," + "id_group integer," + "name text,"
					+ "sort integer);");
		}
		if (createTable.equals("services")) {
			db.execSQL("create table IF NOT EXISTS "
					+ tableName
					+ " (_id integer primary key autoincrement,"
					+ "del integer default 0,"
					+ "updated int default 0,"
					+ "sync_id int default 0," + "name text,"
					+ "price float default 0," + "paint int default 0,"
					+ "sort integer);");
		}
		if (createTable.equals("clients_groups")) {
			db.execSQL("create table IF NOT EXISTS " + tableName
					+ " (_id integer primary key autoincrement,"
					+ "del integer default 0,"
					+ "updated int default 0,"
					+ "sync_id int default 0,"
					+ "name text,"
					+ "sort integer);");
		}
		if (createTable.equals("free_days")) {
			db.execSQL("create table IF NOT EXISTS " + tableName
					+ " (_id integer primary key autoincrement,"
					+ "del integer default 0,"
					+ "updated int default 0,"
					+ "sync_id int default 0,"
					+ "date text);");
		}
		if (createTable.equals("costs")) {
			db.execSQL("create table IF NOT EXISTS " + tableName
					+ " (_id integer primary key autoincrement,"
					+ "del integer default 0,"
					+ "updated int default 0,"
					+ "sync_id int default 0,"
					+ "name text,"
					+ "price float default 0,"
					+ "sign int default 0,"
					+ "date text);");
		}
		if (createTable.equals("photos")) {
			db.execSQL("create table IF NOT EXISTS " + tableName
					+ " (_id integer primary key autoincrement,"
					+ "del integer default 0,"
					+ "updated int default 0,"
					+ "updated_photo int default 0,"
					+ "sync_id int default 0,"
					+ "is_main int default 0,"
					+ "target_type text,"
					+ "target_id int,"
					+ "size int default 0);");
		}
		if (createTable.equals("options")) {
			db.execSQL("create table IF NOT EXISTS " + tableName
					+ " (_id integer primary key autoincrement,"
					+ "updated int default 0,"
					+ "sync_id int default 0,"
					+ "name text,"
					+ "value text);");
		}
		
		// Like status below, this table is not in the tables array; createDB and removeDB handle
		// it separately.
		if (createTable.equals("paints")) {
			db.execSQL("create table IF NOT EXISTS " + tableName
					+ " (_id integer primary key autoincrement,"
					+ "id_site integer," + "color text," + "type text,"
					+ "name text," + "sort integer);");
		}
		if (createTable.equals("status")) {
			db.execSQL("create table IF NOT EXISTS " + tableName
					+ " (_id integer primary key autoincrement," + "value text);");
		}
	}

	/**
	 * The switch has no breaks until case 26, so an old version runs its own case and every later
	 * one. For example, version 20 runs cases 20 through 26, then the sale columns at the end.
	 * Each step expects the schema left by the steps before it.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Versions below 8 reach the default case and throw.
		switch (oldVersion) {
		case 8:
			// Конвертирование услуг
			cursor = db.query("calendar", null, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					String[] tmp_services = cursor.getString(cursor
							.getColumnIndex("services")).split(",");
					int paint_count = 0;
					String new_val_services = "[";
					for (int i = 0; i < tmp_services.length; i++) {
						int paint;
						// краска привязывается только к первой подходящей услуге
						if (paint_count == 0
								&& (tmp_services[i].equals("1")
										|| tmp_services[i].equals("2")
										|| tmp_services[i].equals("4") || tmp_services[i]
											.equals("5"))) {
							paint = cursor.getInt(cursor
									.getColumnIndex("id_paint"));
							paint_count++;
						} else {
							paint = 0;
						}
						new_val_services += "{\"id\":" + tmp_services[i]
								+ ",\"paint\":" + paint + "},";
					}

					// Removes the comma left after the last object before closing the array.
					new_val_services = new_val_services.substring(0,
							new_val_services.length() - 1)
							+ "]";

					db.execSQL("UPDATE calendar SET services = '"
							+ new_val_services + "' WHERE _id = "
							+ cursor.getInt(cursor.getColumnIndex("_id")) + ";");
				} while (cursor.moveToNext());
			}
			// The table is rebuilt through a temporary copy to drop the old columns: the first copy
			// names the 10 columns kept, so the old paint column stays behind.
			db.execSQL("create temporary table calendar_temp (_id integer primary key autoincrement,id_client integer,time_in text,time_out text,timer int,length_hair int,services text,comment text,price integer,id_status integer);");
			db.execSQL("insert into calendar_temp select _id,id_client,time_in,time_out,timer,length_hair,services,comment,price,id_status from calendar;");
			db.execSQL("drop table calendar;");
			db.execSQL("create table calendar (_id integer primary key autoincrement,id_client integer,time_in text,time_out text,timer int,length_hair int,services text,comment text,price integer,id_status integer);");
			db.execSQL("insert into calendar select * from calendar_temp;");
			db.execSQL("drop table calendar_temp;");
			// Each row's price is set to 0 after the rebuild.
			db.execSQL("UPDATE calendar SET price = 0;");
			
		case 9:
			
			
			// Changes each service's single paint number into a list. {"id":1,"paint":7} becomes
			// {"id":1,"paint":[7]}, and paint 0 becomes an empty list. If a row's services text
			// cannot be parsed, that row's services are set to an empty string.
			cursor = db.query("calendar", null, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					String new_services = "";
					try {
						JSONArray array;
						array = new JSONArray(cursor.getString(cursor
								.getColumnIndex("services")));
						JSONArray new_array = new JSONArray();
						JSONObject _obj, new_obj;

						int length = array.length();
						if (length > 0) {
							for (int i = 0; i < length; i++) {
								_obj = (JSONObject) array.get(i);
								new_obj = new JSONObject();
								if (_obj != null) {
									new_obj.put("id", _obj.getInt("id"));
									JSONArray paint_array = new JSONArray();
									if (_obj.getInt("paint") != 0) {
										paint_array.put(_obj.getInt("paint"));
									}
									new_obj.put("paint", paint_array);
								}
								new_array.put(new_obj);
							}
						}

						new_services = new_array.toString();
					} catch (Exception e) {
						new_services = "";
						Log.d("MAS", "Error:" + e.getMessage());
					}
					db.execSQL("UPDATE calendar SET services = '" + new_services
							+ "' WHERE _id = "
							+ cursor.getInt(cursor.getColumnIndex("_id")) + ";");

				} while (cursor.moveToNext());
			}

		// Adds the lower-case name columns before filling them from each client's current name and
		// surname.
		case 10:
			db.execSQL("ALTER TABLE clients ADD COLUMN name_lower TEXT");
			db.execSQL("ALTER TABLE clients ADD COLUMN surname_lower TEXT");

			db.execSQL("ALTER TABLE clients ADD COLUMN birthday TEXT");
			db.execSQL("ALTER TABLE clients ADD COLUMN standard_reception TEXT");

			cursor = db.query("clients", null, null, null, null, null,
					null);
			if (cursor.moveToFirst()) {
				do {
					String name = cursor.getString(cursor
							.getColumnIndex("name"));
					String surname = cursor
							.getString(cursor.getColumnIndex("surname"));

					// Lower-case copies are stored alongside the names so they can be compared
					// without regard to case; a name not stored has no copy.
					name = name == null ? null : name.toLowerCase();
					surname = surname == null ? null : surname.toLowerCase();

					db.execSQL("UPDATE clients SET name_lower = ?, surname_lower = ? WHERE _id = ?;",
							new Object[] { name, surname,
									cursor.getInt(cursor.getColumnIndex("_id")) });
				} while (cursor.moveToNext());
			}

		case 11:
			// These ALTERs are not wrapped in try, so a column that already exists throws and the
			// whole upgrade rolls back.
			db.execSQL("ALTER TABLE clients ADD COLUMN date_update TEXT default '0000-00-00 00:00:00'");
			db.execSQL("ALTER TABLE calendar ADD COLUMN date_update TEXT default '0000-00-00 00:00:00'");
			db.execSQL("ALTER TABLE clients ADD COLUMN updated int default 0");
			db.execSQL("ALTER TABLE clients ADD COLUMN photo_updated int default 0");
			db.execSQL("ALTER TABLE calendar ADD COLUMN updated int default 0");
			db.execSQL("ALTER TABLE clients ADD COLUMN del int default 0");
			db.execSQL("ALTER TABLE calendar ADD COLUMN del int default 0");
		case 12:
			// Built without sync_id; case 21 adds that column to both tables.
			db.execSQL("create table paint_groups_user (_id integer primary key autoincrement,"
					+ "del integer default 0,"
					+ "updated int default 0,"
					+ "name text);");
			
			db.execSQL("create table paints_user (_id integer primary key autoincrement,"
							+ "del integer default 0,"
							+ "updated int default 0,"
							+ "color text,"
							+ "id_group integer,"
							+ "name text,"
							+ "sort integer);");
		case 13:
			// Creates services with its full current schema, then seeds fifteen default services
			// with fixed ids and names taken from string resources. The sort order differs from
			// the id for ids 9 to 15. The paint flag is 1 for ids 1, 2, 4, 5 and 15.
			createTable(db, "services", "services");
			
			db.execSQL("insert into services (_id,sort,updated,name,paint) VALUES (1,1,1,'"
					+ parent_context.getResources().getString(
							R.string.content_service_hair_1) + "',1);");
			db.execSQL("insert into services (_id,sort,updated,name,paint) VALUES (2,2,1,'"
					+ parent_context.getResources().getString(
							R.string.content_service_hair_2) + "',1);");
			db.execSQL("insert into services (_id,sort,updated,name,paint) VALUES (3,3,1,'"
					+ parent_context.getResources().getString(
							R.string.content_service_hair_3) + "',0);");
			db.execSQL("insert into services (_id,sort,updated,name,paint) VALUES (4,4,1,'"
					+ parent_context.getResources().getString(
							R.string.content_service_hair_4) + "',1);");
			db.execSQL("insert into services (_id,sort,updated,name,paint) VALUES (5,5,1,'"
					+ parent_context.getResources().getString(
							R.string.content_service_hair_5) + "',1);");
			db.execSQL("insert into services (_id,sort,updated,name,paint) VALUES (6,6,1,'"
					+ parent_context.getResources().getString(
							R.string.content_service_hair_6) + "',0);");
			db.execSQL("insert into services (_id,sort,updated,name,paint) VALUES (7,7,1,'"
					+ parent_context.getResources().getString(
							R.string.content_service_hair_7) + "',0);");
			db.execSQL("insert into services (_id,sort,updated,name,paint) VALUES (8,8,1,'"
					+ parent_context.getResources().getString(
							R.string.content_service_hair_8) + "',0);");
			db.execSQL("insert into services (_id,sort,updated,name,paint) VALUES (9,13,1,'"
					+ parent_context.getResources().getString(
							R.string.content_service_hair_9) + "',0);");
			db.execSQL("insert into services (_id,sort,updated,name,paint) VALUES (10,14,1,'"
					+ parent_context.getResources().getString(
							R.string.content_service_hair_10) + "',0);");
			db.execSQL("insert into services (_id,sort,updated,name,paint) VALUES (11,9,1,'"
					+ parent_context.getResources().getString(
							R.string.content_service_hair_11) + "',0);");
			db.execSQL("insert into services (_id,sort,updated,name,paint) VALUES (12,15,1,'"
					+ parent_context.getResources().getString(
							R.string.content_service_hair_12) + "',0);");
			db.execSQL("insert into services (_id,sort,updated,name,paint) VALUES (13,10,1,'"
					+ parent_context.getResources().getString(
							R.string.content_service_hair_13) + "',0);");
			db.execSQL("insert into services (_id,sort,updated,name,paint) VALUES (14,11,1,'"
					+ parent_context.getResources().getString(
							R.string.content_service_hair_14) + "',0);");
			db.execSQL("insert into services (_id,sort,updated,name,paint) VALUES (15,12,1,'"
					+ parent_context.getResources().getString(
							R.string.content_service_hair_15) + "',1);");
			// Written through preferences, which the transaction does not cover, so this stays set
			// even if the upgrade later rolls back.
			options.edit().putInt("project_start", 1).commit();
		case 14:
			// Seeds two default client groups with ids 1 and 2. The counts below decide how the
			// old group numbers are mapped onto them.
			createTable(db, "clients_groups", "clients_groups");
			
			db.execSQL("insert into clients_groups (_id,sort,updated,name) VALUES (1,1,0,'"
					+ parent_context.getResources().getString(
							R.string.content_client_group_home) + "');");
			db.execSQL("insert into clients_groups (_id,sort,updated,name) VALUES (2,2,0,'"
					+ parent_context.getResources().getString(
							R.string.content_client_group_work) + "');");

			int countClientGroup_0 = 0;
			int countClientGroup_1 = 0;
			int countClientGroup_2 = 0;

			cursor = db.rawQuery(
					"SELECT * FROM clients WHERE id_group = 0", null);
			countClientGroup_0 = cursor.getCount();

			cursor = db.rawQuery(
					"SELECT * FROM clients WHERE id_group = 1", null);
			countClientGroup_1 = cursor.getCount();

			cursor = db.rawQuery(
					"SELECT * FROM clients WHERE id_group = 2", null);
			countClientGroup_2 = cursor.getCount();

			// клиенты группы 1 переносятся в группу 2, если она пуста
			if (countClientGroup_1 > 0 && countClientGroup_2 == 0)
			{
				db.execSQL("UPDATE clients SET id_group = 2, updated = 0 WHERE id_group = 1;");
			}
			if (countClientGroup_0 > 0) {
				db.execSQL("UPDATE clients SET id_group = 1, updated = 0 WHERE id_group = 0;");
			}
		case 15: // конвертируем номера
			options.edit()
					.putBoolean("closed_message_update_all_device", false)
					.commit();
			cursor = db.query("clients", null, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					String phone = cursor.getString(cursor
							.getColumnIndex("phone"));
					// Phones already in JSON form, or not stored, are skipped, so rerunning is
					// harmless. Example: "555-0100" becomes [{"number":"555-0100","main":true}].
					if (phone != null && phone.indexOf("[{") == -1) {
						String new_val = "[{\"number\":\"" + phone
								+ "\",\"main\":true}]";
						db.execSQL("UPDATE clients SET phone = ?, updated = 0 WHERE _id = ?;",
								new Object[] { new_val,
										cursor.getInt(cursor.getColumnIndex("_id")) });
					}
				} while (cursor.moveToNext());
			}
		case 16: //делаем таблицу свободных дней
			// With IF NOT EXISTS, this and the next step also get the full current schema, sync_id
			// included.
			createTable(db, "free_days", "free_days");
		case 17: //делаем таблицу расходов
			createTable(db, "costs", "costs");
		case 18: //добавляем в клиентов адрес и коментарий, также добавляем прайс в услуги
			try{
				db.execSQL("ALTER TABLE clients ADD COLUMN address TEXT");
				db.execSQL("ALTER TABLE clients ADD COLUMN comment TEXT");
				db.execSQL("ALTER TABLE services ADD COLUMN price FLOAT default 0");
				
				//добавляем это поле в бэкапные таблицы!
				Cursor cursor = db.rawQuery(
						"SELECT name FROM sqlite_master WHERE type='table' AND name='clients_sync_backup';",
						null);
	
				if (cursor.getCount() > 0) {
					db.execSQL("ALTER TABLE clients_sync_backup ADD COLUMN address TEXT");
					db.execSQL("ALTER TABLE clients_sync_backup ADD COLUMN comment TEXT");
				}
	
				Cursor cursor2 = db.rawQuery(
						"SELECT name FROM sqlite_master WHERE type='table' AND name='services_sync_backup';",
						null);
	
				if (cursor2.getCount() > 0) {
					db.execSQL("ALTER TABLE services_sync_backup ADD COLUMN price FLOAT default 0");
				}
				cursor2.close();
			}
			catch(Exception e){}
		case 19: //добавляем в календарь поле для уведомлений
			try{
				// Same pattern as case 18, for the notify column in calendar and in its backup
				// copy.
				db.execSQL("ALTER TABLE calendar ADD COLUMN notify INT default 0");
				
				//добавляем это поле в бэкапные таблицы!
				Cursor cursor = db.rawQuery(
						"SELECT name FROM sqlite_master WHERE type='table' AND name='calendar_sync_backup';",
						null);
	
				if (cursor.getCount() > 0) {
					db.execSQL("ALTER TABLE calendar_sync_backup ADD COLUMN notify INT default 0");
				}
				cursor.close();
			}
			catch(Exception e){}
		case 20:
			try{
				db.execSQL("ALTER TABLE calendar ADD COLUMN calendar_id INT default 0");
				
				//добавляем это поле в бэкапные таблицы!
				Cursor cursor = db.rawQuery(
						"SELECT name FROM sqlite_master WHERE type='table' AND name='calendar_sync_backup';",
						null);
	
				if (cursor.getCount() > 0) {
					db.execSQL("ALTER TABLE calendar_sync_backup ADD COLUMN calendar_id INT default 0");
				}
				cursor.close();
			}
			catch(Exception e){}
		case 21: //делаем синхронизацию
			try{	
				// Adds sync_id to the eight tables that existed before this version. A throw stops
				// the rest of the list silently.
				db.execSQL("ALTER TABLE clients ADD COLUMN sync_id INT default 0");
				db.execSQL("ALTER TABLE calendar ADD COLUMN sync_id INT default 0");
				db.execSQL("ALTER TABLE paint_groups_user ADD COLUMN sync_id INT default 0");
				db.execSQL("ALTER TABLE paints_user ADD COLUMN sync_id INT default 0");
				db.execSQL("ALTER TABLE services ADD COLUMN sync_id INT default 0");
				db.execSQL("ALTER TABLE clients_groups ADD COLUMN sync_id INT default 0");
				db.execSQL("ALTER TABLE free_days ADD COLUMN sync_id INT default 0");
				db.execSQL("ALTER TABLE costs ADD COLUMN sync_id INT default 0");
			}					
			catch(Exception e){}

			createTable(db, "photos", "photos");
			createTable(db, "options", "options");
			
			/*** Обрабатываем clients ***/
			cursor = db.query("clients", null, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					long client_id = cursor.getLong(cursor
							.getColumnIndex("_id"));

					String old_photo_path = parent_context.getFilesDir().getAbsolutePath()
							+ "/photo/" + client_id + ".jpg";
					String photo_clients_path = parent_context.getFilesDir().getAbsolutePath()
							+ "/photo_clients/";

					File dir = new File(photo_clients_path);
					if (!dir.isDirectory()) {
						dir.mkdirs();
					}

					File old_photo = new File(old_photo_path);

					if (old_photo.exists()) {
						// делаем запился в таблицу фоток
						ContentValues new_values = new ContentValues();

						new_values.put("target_type", "client");
						new_values.put("target_id", client_id);
						new_values.put("is_main", 1);
						new_values.put("size", old_photo.length());

						long photo_id = db.insert("photos", null,
								new_values);

						File new_photo = new File(photo_clients_path + photo_id + ".jpg");

						try {
							helper.file_copy(old_photo, new_photo);
						} catch (IOException e) {
							// A photo not copied rolls the upgrade back before photo/ is erased.
							throw new SQLiteException("Client photo not copied: " + old_photo, e);
						}
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
			
			// Runs only after every copy has finished. File changes are outside the database
			// transaction, so a later rollback does not restore these folders.
			helper.eraseDir(parent_context.getFilesDir().getAbsolutePath()
					+ "/photo/", true);
			helper.eraseDir(parent_context.getFilesDir().getAbsolutePath()
					+ "/photo_sync/", true);
			
			/*** Обрабатываем настройки ***/
			Map<String, ?> prefs = options.getAll();
			
			    for (Map.Entry<String, ?> entry : prefs.entrySet()) {
			    	ContentValues new_values = new ContentValues();
			    	new_values.put("updated", "0");
			    	new_values.put("name", entry.getKey());
			    	
			    	if(entry.getKey().equals("device_id")){
			    		new_values.put("value", "0");
			    	}
			    	else{
			    		new_values.put("value", entry.getValue().toString());
			    	}
			    	
					db.insert("options", null, new_values);
			    }
			    
			// Resets the updated flags in the listed tables after the migration, photo flags
			// included.
			db.execSQL("UPDATE clients_groups SET updated = 0;");
			db.execSQL("UPDATE clients SET updated = 0, photo_updated = 0;");
			db.execSQL("UPDATE calendar SET updated = 0;");
			db.execSQL("UPDATE paint_groups_user SET updated = 0;");
			db.execSQL("UPDATE paints_user SET updated = 0;");
			db.execSQL("UPDATE services SET updated = 0;");
			db.execSQL("UPDATE free_days SET updated = 0;");
			db.execSQL("UPDATE options SET updated = 0;");
			db.execSQL("UPDATE photos SET updated = 0, updated_photo = 0;");
		// Versions 22 and 23 have no steps of their own and fall through to the waiting-list
		// columns. A duplicate-column error is ignored.
		case 22:
		case 23:
		case 24:
			try {
				db.execSQL("ALTER TABLE clients ADD COLUMN waiting_list_date TEXT default '0000-00-00 00:00:00'");
				db.execSQL("ALTER TABLE clients ADD COLUMN waiting_list_comment TEXT default ''");
			} catch (Exception e) {
			}

		case 25:
			try {
				db.execSQL("ALTER TABLE calendar ADD COLUMN status_come int default 1");
				db.execSQL("ALTER TABLE costs ADD COLUMN sign int default 0");
			} catch (Exception e) {
			}
		// Version 26 differs from 27 only in the columns added after the switch, so it just leaves
		// the switch. Steps for a later version need a case placed before this break.
		case 26:
			break;
		// Versions outside 8..26 have no upgrade: the throw rolls the caller's transaction back,
		// so the stored version stays as it was.
		default:
			throw new SQLiteException("No upgrade from database version " + oldVersion);
		}
		
		// Runs after every upgrade that does not throw. Each ALTER fails on a column that already
		// exists, and the catch then skips the ALTERs after it. For example, if calendar already
		// has is_percent_sale, none of the five columns are added.
		try {
			db.execSQL("ALTER TABLE calendar ADD COLUMN is_percent_sale INT default 1");
			db.execSQL("ALTER TABLE calendar ADD COLUMN sale FLOAT default 0");
			db.execSQL("ALTER TABLE calendar ADD COLUMN price_no_sale FLOAT default 0");
			db.execSQL("ALTER TABLE clients ADD COLUMN is_percent_sale INT default 1");
			db.execSQL("ALTER TABLE clients ADD COLUMN sale FLOAT default 0");
		} catch (Exception e) {
		}
	}
}
