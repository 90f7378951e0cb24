/*
 * Lists the device contacts that have phone numbers, marks those with a number already stored as a
 * client, lets the user tick the rest, and copies the ticked ones into the local SQLite "clients"
 * table under a chosen client group. onCreate builds one radio button per group from
 * "clients_groups", then checks the READ_CONTACTS permission before getContacts fills the adapter
 * on an AsyncTask. Row clicks and the check-all box update checkedContacts, the contact id to
 * selection map. The add button counts the ticked entries and starts a thread that inserts each
 * contact with its photo. That thread posts one message per insert to progressHandler, which
 * finishes the activity with the group id once the count is reached.
 */
package ru.talderen.stylist;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.talderen.stylist.adapters.AdapterContacts;
import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.helpers.HelperDialog;

public class Contacts extends Activity implements View.OnClickListener {

	/**
	 * Map built for each contact in doInBackground; it is replaced with a new map before every
	 * add, so the rows never share one map.
	 */
	Map<String, Object> row;
	
	AdapterContacts contactsAdapter;
	ListView listContacts;
	DialogFragment dialog;

	ProgressDialog pg;
	Helper helper;
	Thread addThread;

	TextView tvCount;
	TextView tvAdd;
	
	CheckBox cbCheckAll;
	RadioGroup rgClientGroups;
	ProgressBar pgCount;
	RelativeLayout rlDialog;

	/**
	 * group_clients and group_ids are parallel arrays filled from the first groups query; they
	 * stay empty when there are no groups.
	 */
	String[] group_clients = {};
	int group_index;
	int dialogShow = 0;
	/**
	 * Number of contacts put into both rows and checkedContacts by getContacts; the add button
	 * uses it as the loop bound over checkedContacts.
	 */
	int countContact = 0;
	/**
	 * Number of contacts ticked when the add button was pressed; progressHandler compares its
	 * progress against this value.
	 */
	int count_checked = 0;
	/**
	 * Group id written into every inserted client and returned in the result intent; it comes from
	 * the intent extra, then the first group, then radio clicks.
	 */
	int id_group_clients = 0;

	/**
	 * Replaced by a new instance on every getContacts run, so earlier selections are dropped on
	 * reload.
	 */
	public SparseBooleanArray checkedContacts;
	
	int[] group_ids = {};

	/**
	 * Request code that onRequestPermissionsResult matches to recognise the READ_CONTACTS request.
	 */
	final int REQUEST_READ_CONTACTS = 10;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contacts);

		new Helper(this).setTitle(getResources().getString(R.string.contacts_title)); // задаем заголовок в соответствующем стиле

		helper = new Helper(this); // класс с полезными функциями
		dialog = new HelperDialog(); // класс с диалоговыми окнами

        pg = new ProgressDialog(this);
        pg.setCancelable(false);
        pg.setTitle("");
        pg.setMessage(getResources().getString(R.string.contacts_message_search));
        
        contactsAdapter = new AdapterContacts(this);

        listContacts = (ListView) findViewById(R.id.listContacts);
        rlDialog = (RelativeLayout) findViewById(R.id.rlDialog);
        
        tvCount = (TextView) findViewById(R.id.tvCount);
        tvAdd = (TextView) findViewById(R.id.tvAdd);
        
        pgCount = (ProgressBar) findViewById(R.id.pgCount);
        
        cbCheckAll = (CheckBox) findViewById(R.id.cbCheckAll);
        rgClientGroups = (RadioGroup) findViewById(R.id.rgClientGroups);
        
        cbCheckAll.setOnClickListener(this);
        tvAdd.setOnClickListener(this);
		
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(); // работа с базой данных Sqlite

		// достаем группы для поля "Группа"
		Cursor groupsCursor = db.query("clients_groups", null, "del = 0", null, null, null, "sort,name");

		if (groupsCursor.moveToFirst()) {
			// Arrays are sized by the cursor count so that index i lines up with the cursor row.
			group_clients = new String[groupsCursor.getCount()];
			group_ids = new int[groupsCursor.getCount()];

			int i = 0;
			
			do {
				group_clients[i] = groupsCursor.getString(groupsCursor.getColumnIndex("name"));
				group_ids[i] = groupsCursor.getInt(groupsCursor.getColumnIndex("_id"));

				i++;
			} while (groupsCursor.moveToNext());
		}
		
		groupsCursor.close();

		// восстанавливаем индекс группы
	    if ( savedInstanceState == null ) {
	    	group_index = 0;
	    } else {
	    	// Bundle.getInt returns 0 when the key is absent; onRestoreInstanceState later sets
	    	// group_index again from the "group_index" key.
	    	group_index = savedInstanceState.getInt("id_group_clients");
	    }

	    // задаем адаптер для списка контактов
	    listContacts.setAdapter(contactsAdapter);

		listContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Only rows whose "exist" flag is false, meaning no number matched a stored
				// client, can be toggled; rows of existing clients ignore clicks.
				if ((Boolean) contactsAdapter.data.get(position).get("exist") == false) {
					CheckBox checkbox = (CheckBox) view.findViewById(R.id.cbSelect);

					// checkedContacts is keyed by contact id, and the toggle uses id, the
					// adapter item id, as that key.
					if (checkedContacts.get((int) id)) {
						checkbox.setChecked(false);
						checkedContacts.put((int) id, false);
					} else {
						checkbox.setChecked(true);
						checkedContacts.put((int) id, true);
					}
				}
			}
		});

		// An extra of 0, or none at all, means no group was passed, so the radio loop below picks
		// the first group.
		id_group_clients = getIntent().getIntExtra("id_group_clients", 0);


		int i = 0;

		// достаем группы, чтобы задать их в качестве радиогруппы
		Cursor colGroup = db.query("clients_groups", null, "del = 0", null, null, null, "sort,name");

		if ( colGroup.moveToFirst() ) {
			
			do {
				RadioButton radio = new RadioButton(this);

				// The button id equals the group _id, so rgClientGroups.check(id_group_clients)
				// can select a group by its id.
				radio.setId(colGroup.getInt(colGroup.getColumnIndex("_id")));
				
				// первая группа в списке ставится по умолчанию, если группа не была передана
				if (i == 0 && id_group_clients == 0) id_group_clients = colGroup.getInt(colGroup.getColumnIndex("_id"));
				i++;
				
				radio.setText(colGroup.getString(colGroup.getColumnIndex("name")));
				// The tag holds the same _id, and the click listener reads it back into
				// id_group_clients.
				radio.setTag(colGroup.getInt(colGroup.getColumnIndex("_id")));

				radio.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						id_group_clients = (Integer) v.getTag();

					}
				});

				rgClientGroups.addView(radio);
				
			} while (colGroup.moveToNext());
			
			// Selects the radio for the current group; for example, if the caller passed 7, the
			// group with _id 7 starts checked.
			rgClientGroups.check(id_group_clients);
		}

		// если нет групп, то сообщаем об этом, а пользователь должен создать сначала группу
		if ( colGroup.getCount() == 0 ) {
			Toast.makeText(this, R.string.clients_groups_no_empty_groups, Toast.LENGTH_LONG).show();

			finish();
		} else {
			// When the permission is missing, checkPermissions starts the request and getContacts
			// runs later from onRequestPermissionsResult.
			if (checkPermissions()) {
				// We have permission to the CONTACT Data, retrieve the data immediately
				getContacts();
			}
		}

		colGroup.close();

		// закрываем базу данных
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Stores group_index and dialogShow; onRestoreInstanceState reads both back under the same
	 * keys.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putInt("group_index", group_index);
		savedInstanceState.putInt("dialogShow", dialogShow);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		group_index = savedInstanceState.getInt("group_index");
		dialogShow = savedInstanceState.getInt("dialogShow");
	}

	/**
	 * A denial shows a message and closes the activity, because the list cannot be loaded without
	 * contact access.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_READ_CONTACTS) {
			//In case of the permission is enabled in response, load the contact list
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				getContacts();
			} else {
				//In case of the permission is denied, make it clear to user that this feature is not available.
				Toast.makeText(this, "\u041d\u0435 \u0434\u0430\u0432 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f, \u0432\u044b \u043d\u0435 \u043c\u043e\u0436\u0435\u0442\u0435 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c\u0441\u044f \u0434\u0430\u043d\u043d\u044b\u043c \u0444\u0443\u043d\u043a\u0446\u0438\u043e\u043d\u0430\u043b\u043e\u043c", Toast.LENGTH_LONG).show();
				this.finish();
			}
		}
	}

	/**
	 * Handles the check-all box and the add button; both act on checkedContacts.
	 */
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.cbCheckAll:

			// дочерние элементы списка соответствуют только видимым позициям
			int firstPosition = listContacts.getFirstVisiblePosition();

			// Child i shows adapter position firstPosition + i; for example, if row 20 is first on
			// screen, child 0 is row 20.
			for (int i = 0; i < listContacts.getChildCount(); i++) {
				if ((Boolean) contactsAdapter.data.get(firstPosition + i).get("exist") == false) {
					CheckBox checkbox = (CheckBox) listContacts.getChildAt(i).findViewById(R.id.cbSelect);

					if (cbCheckAll.isChecked()) {
						checkbox.setChecked(true);
					} else {
						checkbox.setChecked(false);
					}
				}
			}

			// The map is updated for every contact that is not a client yet, so rows that are not
			// on screen follow the check-all state as well.
			for (int i = 0; i < contactsAdapter.data.size(); i++) {
				// Existing clients are skipped, so their entries stay false and are never added.
				if ((Boolean) contactsAdapter.data.get(i).get("exist")) continue;
				// The row stores the id as a String, so it is parsed back to the int key used in
				// checkedContacts.
				int key = Integer.parseInt((String) contactsAdapter.data.get(i).get("id"));
				if (cbCheckAll.isChecked()) {
					checkedContacts.put(key, true);
				} else {
					checkedContacts.put(key, false);
				}
			}

			break;

		case R.id.tvAdd:

			count_checked = 0;

			// The loop runs to countContact, which equals the number of keys put into
			// checkedContacts by getContacts.
			for (int i = 0; i < countContact; i++) {
				// keyAt walks keys in ascending id order; because countContact equals the map
				// size, each key is visited once.
				if (checkedContacts.get(checkedContacts.keyAt(i))) {
					count_checked++;
				}
			}

			// With nothing ticked, no overlay is shown and no thread starts.
			if (count_checked > 0) {

				// The bar maximum equals the ticked count, and progressHandler adds one for each
				// inserted contact.
				pgCount.setMax(count_checked);
				tvCount.setText(String.format("0/%s", count_checked));
				
				rlDialog.setVisibility(View.VISIBLE);

				// Database and content provider work runs off the main thread; every UI change
				// goes through progressHandler.
				addThread = new Thread(new Runnable() {

					@Override
					public void run() {

						// date_update is written as "yyyy-MM-dd HH:mm:ss" in the Europe/Moscow
						// zone, whatever the device zone is.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
						sdf.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
						
						for (int i = 0; i < countContact; i++) {

							// Visits keys in the same ascending order as the counting loop above.
							int id = checkedContacts.keyAt(i);

							if (checkedContacts.get(id)) {
								
								// достаем данные
								Cursor contactCursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,"_id = " + id, null, null);

								if (contactCursor != null) {

									if (contactCursor.moveToFirst())
									{
										String clientName = contactCursor.getString(contactCursor.getColumnIndex("display_name"));
										
										// The first space-separated word becomes the first name
										// and the remaining words, rejoined with single spaces,
										// the surname; "Anna Maria Petrova" gives "Anna" and
										// "Maria Petrova", and a one-word name gives an empty
										// surname.
										String[] arrName = clientName.split(" ");
										
										String firstname = arrName[0];
										String lastname = "";
										
										if ( arrName.length > 1 ) {
											for (int j = 1; j < arrName.length; j++) {
												lastname += arrName[j];
												
												if ( j != (arrName.length - 1) ) lastname += " ";
											}
										}
										
										// Uses the same account-type filter as getContacts, so the
										// stored numbers match those shown in the list.
										Cursor phoneCursor = getContentResolver().query(
												ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
												ContactsContract.CommonDataKinds.Phone.CONTACT_ID
														+ " = " + id + " AND (account_type = 'vnd.sec.contact.sim' OR account_type = 'vnd.sec.contact.phone' OR account_type = 'com.google')"
														, null, null);

										// Phones are stored as a JSON array of {"number","main"}
										// objects with everything except digits and "+" removed;
										// "+7 (900) 123-45-67" becomes "+79001234567", the quoted
										// form that getContacts searches for.
										JSONArray jsonNumbers = new JSONArray();

										if (phoneCursor != null)
										{
											Boolean hasMain = false;
											try {
											    while (phoneCursor.moveToNext()) {
												    JSONObject jsonNumber = new JSONObject();
												    
												    jsonNumber.put("number", phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("[^\\d\\+]+", ""));

												    // IS_SUPER_PRIMARY equal to 1 marks the number the
												    // contact has set as default.
												    boolean isMain = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY)) == 1;

												    if ( isMain == true ) hasMain = true;

												    jsonNumber.put("main", isMain);

												    jsonNumbers.put(jsonNumber);
											    }

											    // When no number is marked default, the first one is
											    // made main.
											    if ( hasMain == false ) {
													JSONObject jsonNumber = (JSONObject) jsonNumbers.get(0);
													jsonNumber.put("main", true);
													jsonNumbers.put(0, jsonNumber);
											    }

											} catch (JSONException e) {
											    e.printStackTrace();
											}

											phoneCursor.close();
										}
										
										String json = jsonNumbers.toString();

										// Both flags are written as 0 to the client row and to the
										// photo row.
										int updated = 0;
										int photo_updated = 0;

										ContentValues cv = new ContentValues();
										
										cv.put("phone", json);
										cv.put("name", firstname);
										cv.put("surname", lastname);
										cv.put("name_lower", firstname.toLowerCase());
										cv.put("surname_lower", lastname.toLowerCase());
										cv.put("id_group", id_group_clients);
										cv.put("date_update", sdf.format(new Date()));
										cv.put("updated", updated);
										cv.put("photo_updated", photo_updated);
										
										// The database is opened for each contact and closed after
										// that contact's inserts.
										SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
										
										// The returned row id links the photo row to this client
										// through target_id.
										long target_id = db.insert("clients", null, cv);

										// A null bitmap means the contact has no photo, so no
										// photo row or file is written.
										Bitmap bmp = contactsAdapter.getContactPhoto(id);
										
										if ( bmp != null ) {
											
											ContentValues cv_photo = new ContentValues();

											cv_photo.put("target_type", "client");
											cv_photo.put("target_id", target_id);
											cv_photo.put("is_main", 1);
											cv_photo.put("size", bmp.getByteCount());
											cv_photo.put("updated", updated);
											cv_photo.put("updated_photo", photo_updated);

											// The file is named after the new photos row id, for
											// example photo_clients/15.jpg under the app files
											// directory, saved as JPEG at quality 100.
											long target_id_photo = db.insert("photos", null, cv_photo);

											String directory = getFilesDir().getAbsolutePath() + "/photo_clients/";
									        File dir = new File(directory);
									        
											if(!dir.isDirectory()) dir.mkdirs();
											
											FileOutputStream os;
											try {
												os = new FileOutputStream(directory
														+ target_id_photo + ".jpg");
												bmp.compress(Bitmap.CompressFormat.JPEG,
														100, os);
												os.flush();
												os.close();
											} catch (IOException e) {
												e.printStackTrace();
											}
											
										}

										DatabaseManager.getInstance().closeDatabase();

										// One message is sent only after a contact was read and
										// inserted; each message moves the progress bar by one.
										progressHandler.sendMessage(progressHandler.obtainMessage());
									}

									contactCursor.close();
								}
							}
						}
					}
				});

				addThread.start();
			}
			
			break;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Секция обработчиков

	Handler progressHandler = new Handler() {
		// Runs on the thread that created the handler, here the main thread, so it may touch
		// views; for example, with 3 ticked, the third message shows "3/3", resets the overlay and
		// finishes with RESULT_OK.
		public void handleMessage(Message msg) {

			pgCount.setProgress(pgCount.getProgress() + 1);

			tvCount.setText(String.format("%s/%s", pgCount.getProgress(), count_checked));

			if (count_checked == pgCount.getProgress()) {
				rlDialog.setVisibility(View.GONE);
				pgCount.setProgress(0);
				tvCount.setText("0/0");
				
				Toast.makeText(getBaseContext(), R.string.contacts_clients_added, Toast.LENGTH_LONG).show();
				Intent intent = new Intent();
				intent.putExtra("id_group_clients", id_group_clients);
				setResult(RESULT_OK, intent);

				finish();
			}
		}
	};

	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Секция функций

	// Checks whether the permission to the CONTACT data is
	// enabled or not
	private boolean checkPermissions() {
		// Returns true when access is already granted; otherwise it starts the request and returns
		// false so the caller waits for the callback.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			// Go ahead and request your permission
			requestPermissions();

			return false;
		}

		return true;
	}

	private void requestPermissions() {
		// Request the permission
		// A callback will be received in onRequestPermissionsResult()
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_CONTACTS }, REQUEST_READ_CONTACTS);
	}

	// Displays the CONTACT data on the screen
	public void getContacts() {
		
		
		// onPreExecute clears check-all and shows the progress dialog, doInBackground builds rows,
		// and onPostExecute hands them to the adapter on the main thread.
		AsyncTask<String, Void, String> contacts = new AsyncTask<String, Void, String>() {
			// The list is filled here in the background and handed to the adapter on the main thread.
			java.util.ArrayList<Map<String, Object>> rows = new java.util.ArrayList<Map<String, Object>>();

			protected void onPreExecute()
			{
				super.onPreExecute();
				
				cbCheckAll.setChecked(false);
				
		        pg.show();
			}
			
			protected void onPostExecute(String result)
			{
				super.onPostExecute(result);
				
				try {
					contactsAdapter.data = rows;
					contactsAdapter.notifyDataSetChanged();	
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				pg.hide();
			}

			protected String doInBackground(String... params)
			{
				
				String result = "";
				
				// Created on the worker thread before any rows exist; the click handlers rely on
				// it only after the list is shown.
				checkedContacts = new SparseBooleanArray();

				rows.clear();
				
				// Only contacts flagged as having a phone number are read, sorted by display name.
				Cursor contacts = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
						ContactsContract.Contacts.HAS_PHONE_NUMBER + "='1'"
								, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
				
				countContact = 0;

				if (contacts != null) {
					while (contacts.moveToNext()) {

						String id = contacts.getString(contacts
								.getColumnIndex(ContactsContract.Contacts._ID));
						String name = contacts.getString(contacts
								.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						StringBuilder phones_string = new StringBuilder();
						

						// Get all phone numbers
						Cursor phones = getContentResolver().query(
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID
										+ " = " + id + " AND (account_type = 'vnd.sec.contact.sim' OR account_type = 'vnd.sec.contact.phone' OR account_type = 'com.google')"
										, null, null);

						if (phones != null) {

							// if contact has phones
							if (phones.getCount() > 0) {
								
								SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

								// loop through phones
								Boolean exist = false;
								Cursor itemCursor;
								
								int i = 0;
								
								while (phones.moveToNext()) {
									String phone = phones.getString(phones
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
											.replaceAll("[^\\d\\+]+", "");
									
									phones_string.append(phone);
									
									
									// Matches the number wrapped in double quotes inside the
									// stored JSON text, so "+79001234567" matches a row containing
									// "number":"+79001234567"; one match among a contact's numbers
									// sets exist.
									String where = " del = 0 AND phone LIKE '%\"" + phone + "\"%'";
									
									i++;
									
									itemCursor = db.query("clients", null, where, null, null, null, null); 
									
                                    if (itemCursor != null) {
										if (itemCursor.getCount() > 0) {
											exist = true;
										}
										
										itemCursor.close();
									}
									
									// i counts the numbers handled so far, so ", " goes between
									// numbers but not after the last one.
									if ( phones.getCount() != i ) phones_string.append(", ");

								}

								// Every listed contact starts unticked, existing clients included.
								checkedContacts.put(Integer.parseInt(id), false);

								row = new HashMap<String, Object>();
								row.put("id", id);
								row.put("name", name);
								row.put("phone", phones_string.toString());
								row.put("exist", exist);
								
								rows.add(row);
								
								countContact++;
								
								// Closes the database opened for this contact's lookups.
								DatabaseManager.getInstance().closeDatabase();
								
							}
							phones.close();
						}
					}
					contacts.close();
				}
				
				return result;
			}
		};

		// Runs from onCreate or the permission callback, and only once access is granted.
		contacts.execute();
	}

}
