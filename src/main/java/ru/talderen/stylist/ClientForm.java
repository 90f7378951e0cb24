/*
 * Runs a form for creating or editing one client: name, surname, email, address, comment,
 * birthday, group, discount, a variable list of phone rows and a horizontal strip of photos.
 * onCreate finds the views, then loadForm fills them from the "clients" row or from intent extras,
 * builds the group radio buttons and calls getPhotos. That list merges the client's rows in the
 * "photos" table with the files in a temp folder. A save click runs onClick's checks on name,
 * email and phones before saveClient writes the client, moves temp photos into the permanent
 * folder and finishes with RESULT_OK. The photo viewer's state (currentPosition, currentBitMap,
 * currentRotate, positionMain) is shared by onItemClick, the rotate, main and delete handlers,
 * deletePhoto and the adapter's onCloseImage.
 */
package ru.talderen.stylist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lucasr.twowayview.TwoWayView;

import ru.talderen.stylist.adapters.AdapterPhotos;
import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.helpers.HelperDialog;
import ru.talderen.stylist.helpers.HelperPhotos;

/**
 * Acts as the click listener for almost every control, the date listener for the birthday picker
 * and the item listener for the photo strip.
 */
public class ClientForm extends Activity implements OnClickListener, OnDateSetListener, AdapterView.OnItemClickListener {

	Button btSave;
	TextView tvBirthday;
	LayoutInflater ltInflater;
	LinearLayout lnPhones;
	RadioGroup rgClientGroups;

	EditText etName, etSurname, etEmail, etAddress, etComment;

	ImageView imgAddPhone, imgClearBirthday, imgAddPhoto;

	/**
	 * actionDB is the "action" extra: "update" edits the row idClient, "add_contact" fills the
	 * form from contact extras, and any other value, null included, creates a new client. birthday
	 * is "dd.MM.yyyy" text or "" when unset, and is saved as is.
	 */
	String actionDB, birthday;

	Helper helper;
	HelperPhotos helperPhotos;
	/**
	 * Row _id of the client being edited; for a new client it stays 0 until saveClient stores the
	 * insert result, so getPhotos queries target_id = 0 before that.
	 */
	long idClient;
	/**
	 * 0 means no group chosen yet; loadForm replaces it with the first listed group's _id.
	 */
	int idGroupClients = 0;

	/**
	 * One HelperDialog instance shared by the duplicate-phone and delete-photo prompts; its
	 * arguments are replaced before each show.
	 */
	DialogFragment dialog;

	LinearLayout lnPhotos;
	TwoWayView listPhoto;
	ImageView expanded_image;
	LinearLayout lnRotateRight;
	LinearLayout lnRotateLeft;
	LinearLayout lnPhotoDelete;
	LinearLayout lnPhotoMain;
	ImageView imgPhotoMain;
	TextView tvPhotoMain;
	/**
	 * Thumbnail view of the opened photo, kept so rotation also updates the strip.
	 */
	ImageView currentView;
	ImageView imgChange;

	AdapterPhotos photosAdapter;
	/**
	 * currentBitMap is decoded when a photo is opened. currentRotate sums the ±90 steps so
	 * onCloseImage writes the file only when the net turn is not a multiple of 360; right, right,
	 * left, left sums to 0 and writes nothing.
	 */
	Bitmap currentBitMap;
	int currentRotate = 0;
	/**
	 * Index of the opened photo in photosAdapter.data_photos.
	 */
	int currentPosition = 0;
	String currentPathPhoto;
	/**
	 * List index of the main photo, or -1 when none has been picked in this session or found in
	 * the database yet.
	 */
	int positionMain = -1;

	CheckBox cbPercent;
	EditText etSale;
	LinearLayout lnSale;
	LinearLayout lnSaleTitle;
	TextView tvSalePercentPlus, tvSalePercentMinus;

	/**
	 * Request code for the photo-picking activity; MENU_PHOTO and MENU_GALLERY are the two items
	 * added in onCreateContextMenu.
	 */
	final int REQUEST_CODE_GET_PHOTO = 1;
	final int MENU_PHOTO = 1;
	final int MENU_DELETE = 2;
	final int MENU_ROTATE_LEFT = 3;
	final int MENU_ROTATE_RIGHT = 4;
	final int MENU_GALLERY = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// helper, helperPhotos and dialog are created before initUI and loadForm, because loadForm
		// calls helper.eraseDir and needs the views already found.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_form);

		helperPhotos = new HelperPhotos(ClientForm.this);

		// устанавливаем заголовок
		helper = new Helper(this);
		helper.setTitle(getResources().getString(R.string.client_form_title));

		dialog = new HelperDialog();

		initUI();

		loadForm(savedInstanceState);

		etName.requestFocus();
	}

	/**
	 * Finds every view, routes clicks to onClick and hides the discount block when the "showSale"
	 * option is off.
	 */
	private void initUI() {
		btSave = findViewById(R.id.client_form_save);
		tvBirthday = findViewById(R.id.tvBirthday);
		lnPhones = findViewById(R.id.lnPhones);
		etName = findViewById(R.id.etName);
		etSurname = findViewById(R.id.etSurname);
		etEmail = findViewById(R.id.etEmail);
		etAddress = findViewById(R.id.etAddress);
		etComment = findViewById(R.id.etComment);
		imgAddPhone = findViewById(R.id.imgAddPhone);
		rgClientGroups = findViewById(R.id.rgClientGroups);
		imgClearBirthday = findViewById(R.id.imgClearBirthday);

		imgAddPhoto = findViewById(R.id.imgAddPhoto);
		lnPhotos = findViewById(R.id.lnPhotos);
		listPhoto = findViewById(R.id.listPhoto);
		expanded_image = findViewById(R.id.expanded_image);
		lnRotateRight = findViewById(R.id.lnRotateRight);
		lnRotateLeft = findViewById(R.id.lnRotateLeft);
		lnPhotoDelete = findViewById(R.id.lnPhotoDelete);
		lnPhotoMain = findViewById(R.id.lnPhotoMain);
		imgPhotoMain = findViewById(R.id.imgPhotoMain);
		tvPhotoMain = findViewById(R.id.tvPhotoMain);
		imgChange = findViewById(R.id.imgChange);

		cbPercent = findViewById(R.id.cbPercent);
		lnSale = findViewById(R.id.lnSale);
		lnSaleTitle = findViewById(R.id.lnSaleTitle);
		etSale = findViewById(R.id.etSale);
		tvSalePercentMinus = findViewById(R.id.tvSalePercentMinus);
		tvSalePercentPlus = findViewById(R.id.tvSalePercentPlus);

		btSave.setOnClickListener(this);
		imgAddPhoto.setOnClickListener(this);
		imgAddPhone.setOnClickListener(this);
		tvBirthday.setOnClickListener(this);
		imgClearBirthday.setOnClickListener(this);
		imgChange.setOnClickListener(this);

		lnRotateRight.setOnClickListener(this);
		lnRotateLeft.setOnClickListener(this);
		lnPhotoDelete.setOnClickListener(this);
		lnPhotoMain.setOnClickListener(this);
		tvSalePercentMinus.setOnClickListener(this);
		tvSalePercentPlus.setOnClickListener(this);
		cbPercent.setOnClickListener(this);

		// Настраиваем текстовые поля
		final TextWatcher watcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				checkValidPercent();
			}
		};
		etSale.addTextChangedListener(watcher);

		// Запрещаем отображение скидок в зависимости от настроек
		Boolean showSale = OptionsBase.getBoolean("showSale", true);
		if (!showSale) {
			lnSaleTitle.setVisibility(View.GONE);
			lnSale.setVisibility(View.GONE);
		}

		// A second save control, handled by the same case as btSave.
		ImageView imgSave = findViewById(R.id.imgSave);
		imgSave.setVisibility(View.VISIBLE);
		imgSave.setOnClickListener(this);
	}

	/**
	 * Fills the form in one pass over a single open database, which is closed after the group
	 * query. Photos are listed last, once idClient and positionMain are set.
	 */
	private void loadForm(Bundle savedInstanceState) {
		Intent intent = getIntent();
		actionDB = intent.getStringExtra("action");

		ltInflater = getLayoutInflater();

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		// Если actionDB = "update", значит корректируем клиента
		if (actionDB != null && actionDB.equals("update")) {
			idClient = intent.getLongExtra("idClient", 0);
			Log.d("MAS", idClient + "");

			// The filter is built from the numeric id, so it matches at most the one row with that
			// _id.
			String query = "_id = " + idClient;
			Cursor cursorClient = db.query("clients", null, query, null, null, null, null);
			if (cursorClient.moveToFirst()) {
				// обрабатываем phone
				try {
					JSONArray jsonPhones = new JSONArray(cursorClient.getString(cursorClient.getColumnIndex("phone")));
					for (int i=0; i<jsonPhones.length(); i++) {
						JSONObject jsonPhone = jsonPhones.getJSONObject(i);
						phoneAdd(jsonPhone.getString("number"), jsonPhone.getBoolean("main"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// With is_percent_sale 1 the sale is shown as a whole percent; otherwise as an
				// amount with two decimals in the US locale, so 150.5 shows as "150.50".
				// setTypeSale runs first so the field's input type matches the mode.
				int percentSale = cursorClient.getInt(cursorClient.getColumnIndex("is_percent_sale"));
				cbPercent.setChecked(percentSale == 1);
				setTypeSale();
				if (percentSale == 1) {
					etSale.setText(String.valueOf(cursorClient.getInt(cursorClient.getColumnIndex("sale"))));
				} else {
					etSale.setText(String.format(Locale.US, "%.2f", cursorClient.getFloat(cursorClient.getColumnIndex("sale"))));
				}
				etName.setText(cursorClient.getString(cursorClient.getColumnIndex("name")));
				etSurname.setText(cursorClient.getString(cursorClient.getColumnIndex("surname")));
				etEmail.setText(cursorClient.getString(cursorClient.getColumnIndex("email")));
				etAddress.setText(cursorClient.getString(cursorClient.getColumnIndex("address")));
				etComment.setText(cursorClient.getString(cursorClient.getColumnIndex("comment")));
				birthday = cursorClient.getString(cursorClient.getColumnIndex("birthday"));
				// A null or empty birthday leaves the label and the clear icon as laid out.
				if (birthday != null && !birthday.equals("")) {
					tvBirthday.setText(birthday);
					imgClearBirthday.setVisibility(View.VISIBLE);
				}
				idGroupClients = cursorClient.getInt(cursorClient.getColumnIndex("id_group"));
			}
			cursorClient.close();
		}
		else {
			// New client: no birthday, and the group comes from the "id_group_clients" extra, or 0
			// when that extra is absent.
			birthday = "";
			idGroupClients = intent.getIntExtra("id_group_clients", 0);

			// Заносим переданные данные, если пришли не из контактов
			if (actionDB != null && !actionDB.equals("add_contact")) {
				String phoneText = intent.getStringExtra("phone");
				if (phoneText == null) {
					phoneText = "";
				}
				phoneAdd(phoneText, true);

				String name = intent.getStringExtra("name");
				String surname = intent.getStringExtra("surname");
				etName.setText(name);
				etSurname.setText(surname);
			}
		}

		// Формируем список групп клиентов
		RadioButton radioButton;
		String query = "del = 0";
		Cursor cursorGroups = db.query("clients_groups", null, query, null, null, null, "sort,name");
		if (cursorGroups.moveToFirst()) {
			int index = 0;
			do {
				radioButton = new RadioButton(this);
				radioButton.setId(cursorGroups.getInt(cursorGroups.getColumnIndex("_id")));

				if (index == 0 && idGroupClients == 0) {
					idGroupClients = cursorGroups.getInt(cursorGroups.getColumnIndex("_id"));
				}

				index++;
				radioButton.setText(cursorGroups.getString(cursorGroups.getColumnIndex("name")));
				radioButton.setTag(cursorGroups.getInt(cursorGroups.getColumnIndex("_id")));
				radioButton.setOnClickListener(new OnClickListener() {
					@Override public void onClick(View v) {
						idGroupClients = (Integer) v.getTag();
					}
				});
				rgClientGroups.addView(radioButton);
			} while (cursorGroups.moveToNext());
			rgClientGroups.check(idGroupClients);
		}
		// Without any group the client cannot be saved, so the form shows a message and closes.
		if (cursorGroups.getCount() == 0) {
			Toast.makeText(this, R.string.clients_groups_no_empty_groups, Toast.LENGTH_LONG).show();

			finish();
		}
		cursorGroups.close();

		DatabaseManager.getInstance().closeDatabase();

		// The temp folder is emptied only on a fresh start, so photos added before a recreation
		// survive it.
		String pathTemp = getFilesDir().getAbsolutePath() + "/photo_clients_temp/";
		if (savedInstanceState == null) {
			helper.eraseDir(pathTemp, false);
		}
		// The contact name is split on spaces: the first word becomes the name and the rest,
		// rejoined with single spaces, the surname. "Anna Maria Petrova" gives "Anna" and "Maria
		// Petrova".
		if (actionDB != null && actionDB.equals("add_contact")) {
			String name = intent.getStringExtra("name");
			String[] names = name.split(" ");
			etName.setText(names[0]);
			if (names.length > 1) {
				String surname = "";
				for (int i=1; i<names.length; i++) {
					surname += names[i];
					if (i != names.length - 1) {
						surname += " ";
					}
				}
				etSurname.setText(surname);
			}
			String phones = intent.getStringExtra("phone");
			// Everything except digits and '+' is dropped, so "+7 (912) 345-67-89" becomes
			// "+79123456789"; the whole extra becomes one main phone row.
			phones = phones.replaceAll("[^\\d\\+]+", "");
			phoneAdd(phones, true);
			try {
				// The contact's "photo" Bitmap is saved as a quality-100 JPEG named by the current
				// milliseconds, so getPhotos lists it as a temp photo. Any exception is printed
				// and the form still opens.
				File dirTmp = new File(getFilesDir().getAbsolutePath() + "/photo_clients_temp/");
				if (!dirTmp.isDirectory()) {
					dirTmp.mkdirs();
				}
				Bitmap photo = (Bitmap) intent.getExtras().get("photo");
				// After recreation the photo written on the first start is still in the kept temp folder.
				if (photo != null && savedInstanceState == null) {
					String photoPath = getFilesDir().getAbsolutePath() + "/photo_clients_temp/" + System.currentTimeMillis() + ".jpg";
					FileOutputStream out = new FileOutputStream(photoPath);
					photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (savedInstanceState != null) {
			// Restores the main-photo choice made before recreation; getPhotos gives it priority
			// over the database flag.
			positionMain = savedInstanceState.getInt("position_main");
		}

		getPhotos();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// position_main is the only saved key read back, by loadForm.
		super.onSaveInstanceState(outState);//Сохранить

		outState.putInt("del_temp", 1);
		outState.putInt("position_main", positionMain);
	}

	@Override
	public void onClick(View v) {
		// Name, surname and email are read on every click, but only the save case uses them.
		int id = v.getId();

		// собираем данные для ключевых полей
		String name = etName.getText().toString().trim();
		String surname = etSurname.getText().toString().trim();
		String email = etEmail.getText().toString().trim();

		final String phones;
		switch (id) {
		case R.id.client_form_save:
		case R.id.imgSave:
			// проверка данных
			if (name.equals("")) {
				Toast.makeText(this, R.string.enter_name, Toast.LENGTH_LONG).show();
			} else if (!email.equals("") && !checkEmail(email)) {
				Toast.makeText(this, R.string.client_form_incorrect_email, Toast.LENGTH_LONG).show();
			} else {

				// existPhone runs before the empty check and returns either "" or an HTML message
				// that names the duplicates.
				phones = existPhone();
				// When every phone row is empty, uniqueness falls back to name plus surname among
				// clients stored with phone '[]', which is what getPhones writes when no numbers
				// are given; an update excludes its own row. A match shows a message and break
				// skips saveClient.
				if (isPhoneEmpty()) {
					SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
					Cursor cursor;
					if (actionDB != null && actionDB.equals("update")) {
						cursor = db.rawQuery("SELECT * FROM clients WHERE name = ? AND surname = ? AND phone = '[]' AND _id != ?",
								new String[] { name, surname, idClient + "" });
					} else {
						cursor = db.rawQuery("SELECT * FROM clients WHERE name = ? AND surname = ? AND phone = '[]' ",
								new String[] { name, surname });
					}
					if (cursor.getCount() > 0) {
						Toast.makeText(this, R.string.client_form_duplicate_name, Toast.LENGTH_LONG).show();
						cursor.close();
						break;
					}
					cursor.close();
					DatabaseManager.getInstance().closeDatabase();
				} else {
					// Otherwise every row must pass the length check, one row must be marked main
					// and no number may belong to another client. Each failure shows a message,
					// and break skips saveClient.
					if (isPhoneVerify()){

						if (isMain()) {
							if (!phones.equals("")) {
								// The duplicate prompt has only a positive button, and its message
								// is the HTML text built by existPhone.
								Bundle args = new Bundle();
								args.putInt("class", HelperDialog.DUPLICATE_PHONE);
								args.putInt("isNegative", 0);
								args.putString("positive", getResources().getString(R.string.ok));
								args.putString("title", getResources().getString(R.string.client_form_reply_phone_title));
								args.putString("message", phones);
								dialog.setArguments(args);
								dialog.show(getFragmentManager(), "delDlg");
								break;
							}
						} else {
							Toast.makeText(this, R.string.client_form_change_phone, Toast.LENGTH_LONG).show();
							break;
						}
					} else {
						Toast.makeText(this, R.string.phone_min_digital, Toast.LENGTH_LONG).show();
						break;
					}
				}

				saveClient();
			}
			break;
		case R.id.imgAddPhone:
			// Adds an empty row that is not marked main.
			phoneAdd("", false);
			break;
		case R.id.tvBirthday:
			// birthday is "dd.MM.yyyy", so the parts are day, month and year; the month is lowered
			// by one because DatePicker months start at 0. "05.03.1990" opens at 1990, 2, 5. With
			// no birthday the picker opens at 1 January 2000.
			String varsDate = birthday;
			if (varsDate != null && !varsDate.equals("")) {
				String[] birthdayParts = varsDate.split("\\.");
				new DatePickerDialog(this, this, Integer.parseInt(birthdayParts[2]), Integer.parseInt(birthdayParts[1])-1, Integer.parseInt(birthdayParts[0])).show();
			} else {
				new DatePickerDialog(this, this, 2000, 0, 1).show();
			}
			break;
		case R.id.imgClearBirthday:
			// Sets birthday to "", which saveClient stores as no birthday.
			birthday = "";
			tvBirthday.setText(R.string.common_no_set);
			imgClearBirthday.setVisibility(View.GONE);
			break;
		case R.id.imgAddPhoto:
			// The menu is registered only while it opens, so a long press on the icon does not
			// show it.
			registerForContextMenu(imgAddPhoto);
			openContextMenu(imgAddPhoto);
			unregisterForContextMenu(imgAddPhoto);
			break;
		case R.id.lnPhotoMain:
			// Every photo is set to 0 and then the opened one to 1, so exactly one photo is main
			// and positionMain follows it.
			for (Map<String, Object> photo : photosAdapter.data_photos) {
				photo.remove("main");
				photo.put("main", 0);
			}
			photosAdapter.data_photos.get(currentPosition).remove("main");
			photosAdapter.data_photos.get(currentPosition).put("main", 1);
			positionMain = currentPosition;
			photosAdapter.notifyDataSetChanged();
			tvPhotoMain.setText(R.string.photo_button_main_active);
			imgPhotoMain.setActivated(true);
			break;
		case R.id.lnPhotoDelete:
			// Asks for confirmation, passing the opened photo's position as "id".
			Bundle args = new Bundle();
			args.putInt("class", HelperDialog.DELETE_PHOTO_CLIENT);
			args.putInt("id", currentPosition);
			args.putString("title", getString(R.string.deleting_photo));
			args.putString("message", getString(R.string.deleting_photo_message));
			dialog.setArguments(args);
			dialog.show(getFragmentManager(), "delDlg");
			break;
		case R.id.lnRotateLeft:
		case R.id.lnRotateRight:
			// Left turns by -90 degrees and right by +90. createBitmap returns a rotated copy, and
			// the previous bitmap is recycled only when a different object came back. The file is
			// written later by onCloseImage.
			int angle = 90;
			if (v.getId() == R.id.lnRotateLeft) {
				angle *= -1;
			}
			Matrix matrix = new Matrix();
			matrix.postRotate(angle);
			currentRotate += angle;
			Bitmap old = currentBitMap;
			currentBitMap = Bitmap.createBitmap(currentBitMap, 0, 0, currentBitMap.getWidth(), currentBitMap.getHeight(), matrix, true);
			if (!old.equals(currentBitMap)){
				old.recycle();
			}
			expanded_image.setImageBitmap(currentBitMap);
			currentView.setImageBitmap(currentBitMap);

			break;
		case R.id.imgChange:
			// Swaps the raw text of the name and surname fields.
			String tmpName = etName.getText().toString();
			String tmpSurname = etSurname.getText().toString();
			etName.setText(tmpSurname);
			etSurname.setText(tmpName);
			break;
		case R.id.cbPercent:
			// The stored value means a percent or an amount depending on the box, so switching
			// mode resets it to 0 after changing the input type.
			setTypeSale();
			etSale.setText("0");
			break;
		case R.id.tvSalePercentMinus:
			// Steps down by 5 and stops at 0: 3 gives -2, which becomes 0. An empty field counts
			// as 0.
			int percentMinus = etSale.getText().toString().isEmpty() ? 0 : Integer.parseInt(etSale.getText().toString());
			percentMinus -= 5;
			percentMinus = percentMinus > 0 ? percentMinus : 0;
			etSale.setText(String.valueOf(percentMinus));
			break;
		case R.id.tvSalePercentPlus:
			// Steps up by 5 and stops at 100: 97 gives 102, which becomes 100.
			int percentPlus = etSale.getText().toString().isEmpty() ? 0 : Integer.parseInt(etSale.getText().toString());
			percentPlus += 5;
			percentPlus = percentPlus > 100 ? 100 : percentPlus;
			etSale.setText(String.valueOf(percentPlus));
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Map<String,Object> item;
		item = photosAdapter.data_photos.get(position);
		String path = (String) item.get("path");
		if (item.get("main").toString().equals("1")) {
			imgPhotoMain.setActivated(true);
			tvPhotoMain.setText(R.string.photo_button_main_active);
		} else {
			imgPhotoMain.setActivated(false);
			tvPhotoMain.setText(R.string.photo_button_main);
		}
		currentPosition = position;
		currentRotate = 0;
		currentPathPhoto = path;
		currentBitMap = BitmapFactory.decodeFile(path);
		currentView = (ImageView) view.findViewById(R.id.imgPhoto);
		photosAdapter.zoomImageFromThumb(view, path);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any non-null result rebuilds the whole photo list, which rereads the temp folder;
		// resultCode is not checked.
		switch (requestCode) {

			case (REQUEST_CODE_GET_PHOTO): {
				if (data != null) {
					getPhotos();
				}
				break;
			}
			default:
				break;
		}

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back while a photo is zoomed clicks the large image and consumes the key; otherwise the
		// form closes without saving.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (expanded_image.getVisibility() == View.VISIBLE) {
				expanded_image.performClick();
				return true;
			} else {
				this.finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		String day, month;

		monthOfYear++;
		day = "";
		month = "";

		if (dayOfMonth < 10) {
			day += "0" + dayOfMonth;
		} else {
			day += dayOfMonth + "";
		}

		if (monthOfYear < 10) {
			month += "0" + monthOfYear;
		} else {
			month += monthOfYear + "";
		}

		birthday = day + "." + month + "." + year;
		tvBirthday.setText(birthday);
		imgClearBirthday.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenuInfo menuInfo) {
		// Only these two items are added, so MENU_PHOTO and MENU_GALLERY are the only ids this
		// menu can return.
		menu.add(0, MENU_PHOTO, 0, R.string.make_photo);

		menu.add(0, MENU_GALLERY, 0, R.string.select_from_galery);

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
			// Both picking items open PhotoCrop with target_type "client", using resource "photo"
			// or "galery", and the result comes back to onActivityResult.
			case MENU_PHOTO:
				intent = new Intent(this, PhotoCrop.class).putExtra("resource", "photo");
				intent.putExtra("target_type", "client");
				startActivityForResult(intent, REQUEST_CODE_GET_PHOTO);
				break;
			case MENU_ROTATE_LEFT:
			case MENU_ROTATE_RIGHT:
				int angle = 90;
				if (item.getItemId() == MENU_ROTATE_LEFT) {
					angle *= -1;
				}
				Matrix matrix = new Matrix();
				matrix.postRotate(angle);
				break;
			case MENU_GALLERY:
				intent = new Intent(this, PhotoCrop.class).putExtra("resource", "galery");
				intent.putExtra("target_type", "client");
				startActivityForResult(intent, REQUEST_CODE_GET_PHOTO);
				break;
			default:
				break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Percent mode shows the ±5 buttons and takes whole numbers only; amount mode hides them and
	 * allows a decimal point.
	 */
	private void setTypeSale() {
		tvSalePercentMinus.setVisibility(cbPercent.isChecked() ? View.VISIBLE : View.GONE);
		tvSalePercentPlus.setVisibility(cbPercent.isChecked() ? View.VISIBLE : View.GONE);
		etSale.setInputType((cbPercent.isChecked() ?  0 :  InputType.TYPE_NUMBER_FLAG_DECIMAL) |  InputType.TYPE_CLASS_NUMBER);
	}

	/**
	 * Builds the strip from two sources in order. First come the client's non-deleted rows in
	 * "photos" whose file photo_clients/<id>.jpg exists. Then come every file in the temp folder,
	 * whatever its name. Each entry holds id, path, main and type ("base" or "temp"), and a
	 * replacement adapter is set on the strip each time.
	 */
	public void getPhotos() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ArrayList<Map<String, Object>> data_photos = new ArrayList<Map<String, Object>>();

		Map<String, Object> picture;
		String path;
		File fileCheck;

		Cursor cursor = db.query("photos", null, "del=0 AND target_type='client' AND target_id = " + idClient, null, null, null, null);
		// Counts only entries that were added, so photoPosition always equals the entry's index in
		// data_photos.
		int photoPosition = 0;
		if (cursor.moveToFirst()) {
			int idPhoto;
			do {
				idPhoto = cursor.getInt(cursor.getColumnIndex("_id"));
				path = getFilesDir().getAbsolutePath() + "/photo_clients/" + idPhoto + ".jpg";
				fileCheck = new File(path);
				if (fileCheck.exists()) {
					picture = new HashMap<String, Object>();
					picture.put("id", idPhoto);
					picture.put("path", path);
					// A chosen positionMain wins; otherwise the row's is_main is used. With
					// positionMain -1 and is_main 1 on the second row, that entry gets 1 and
					// positionMain becomes 1, which the later entries then use.
					picture.put("main", positionMain == photoPosition ? 1 : (positionMain != -1 ? 0 : cursor.getInt(cursor.getColumnIndex("is_main"))));
					picture.put("type", "base");
					data_photos.add(picture);
					if (cursor.getInt(cursor.getColumnIndex("is_main")) == 1 && positionMain == -1) {
						positionMain = photoPosition;
					}
					photoPosition++;
				}
			} while (cursor.moveToNext());
		}
		cursor.close();

		String[] tempFiles;
		File myFile = new File(getFilesDir().getAbsolutePath() + "/photo_clients_temp/");
		if (!myFile.isDirectory()) {
			myFile.mkdirs();
		}
		tempFiles = myFile.list();
		for (String item : tempFiles) {
			path = getFilesDir().getAbsolutePath() + "/photo_clients_temp/" + item;
			fileCheck = new File(path);
			if (fileCheck.exists()) {
				picture = new HashMap<String, Object>();
				// Temp photos have id -1 and are main only when a restored positionMain points at
				// them.
				picture.put("id", -1);
				picture.put("path", path);
				picture.put("main", positionMain == photoPosition ? 1 : 0);
				picture.put("type", "temp");
				data_photos.add(picture);
				photoPosition++;
			}
		}

		photosAdapter = new AdapterPhotos(this, data_photos) {
			// When the zoom closes after a net turn, the rotated bitmap overwrites the photo file
			// as a quality-100 JPEG. A database photo also gets updated_photo = 0, while a temp
			// photo (id -1) has only its file. Write errors are printed and the list is left as it
			// was.
			@Override public void onCloseImage() {
				if (currentRotate % 360 != 0) {
					try {
						FileOutputStream out = new FileOutputStream(currentPathPhoto);
						currentBitMap.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.close();

						// Помечаем фото как необновленное
						if (!photosAdapter.data_photos.get(currentPosition).get("id").toString().equals("-1")) {
							ContentValues values = new ContentValues();
							values.put("updated_photo", 0);
							SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
							db.update("photos", values, "_id = " + photosAdapter.data_photos.get(currentPosition).get("id"), null);
							DatabaseManager.getInstance().closeDatabase();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};

		listPhoto.setAdapter(photosAdapter);
		listPhoto.setOnItemClickListener(this);

		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * A temp photo has its file deleted, using currentPathPhoto, the path of the photo last
	 * opened, rather than the entry's own path. A database photo is only marked del = 1 and
	 * updated = 0. The entry is then removed from the list, and clicking the large image closes
	 * the zoom.
	 */
	public void deletePhoto(int position) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		Map<String, Object> item = photosAdapter.data_photos.get(position);

		String type = (String) item.get("type");
		if (type.equals("temp")) {
			File myFile = new File(currentPathPhoto);
			if (myFile.exists()) {
				myFile.delete();
			}
		}
		if (type.equals("base")) {
			ContentValues values = new ContentValues();
			values.put("del", 1);
			values.put("updated", 0);
			db.update("photos", values, "_id = " + item.get("id"), null);
		}

		photosAdapter.data_photos.remove(position);
		photosAdapter.notifyDataSetChanged();
		// positionMain keeps pointing at the main photo, or at none once that one is deleted.
		if (position < positionMain) positionMain--; else if (position == positionMain) positionMain = -1;

		ImageView expanded_image = (ImageView) findViewById(R.id.expanded_image);
		expanded_image.performClick();

		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Adds one phone row to lnPhones. The main icon's activated state is what isMain and getPhones
	 * read; alpha only shows it. Tapping a main icon clears every row first, so at most one row
	 * stays main. The delete icon removes its row from the row's parent.
	 */
	public void phoneAdd(String number, boolean isMain) {
		LinearLayout lnPhone = (LinearLayout) ltInflater.inflate(R.layout.phone_item, lnPhones, false);
		EditText phone = lnPhone.findViewById(R.id.etPhone);
		ImageView imgDelete = lnPhone.findViewById(R.id.imgDelete);
		final ImageView imgMain = lnPhone.findViewById(R.id.imgMain);

		phone.setText(number);

		if (isMain) {
			imgMain.setAlpha((float) 1);
			imgMain.setActivated(true);
		} else {
			imgMain.setAlpha((float) 0.2);
			imgMain.setActivated(false);
		}

		imgMain.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				phoneMainClear();
				v.setAlpha((float) 1);
				v.setActivated(true);
			}
		});

		imgDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewManager viewMan = (ViewManager) v.getParent().getParent();
				viewMan.removeView((View) v.getParent());
			}
		});

		lnPhones.addView(lnPhone);
	}

	/**
	 * Dims and deactivates the main icon of every row, using alpha 0.3.
	 */
	protected void phoneMainClear() {
		int childCount = lnPhones.getChildCount();
		if (childCount > 0) {
			for (int i = 0; i < childCount; i++) {
				LinearLayout lnPhone = (LinearLayout) lnPhones.getChildAt(i);
				ImageView imgMain = lnPhone.findViewById(R.id.imgMain);
				imgMain.setAlpha((float) 0.3);
				imgMain.setActivated(false);
			}
		}
	}

	/**
	 * True when any row's main icon is activated; with no rows it returns false.
	 */
	protected boolean isMain() {
		int childCount = lnPhones.getChildCount();
		if (childCount > 0) {
			for (int i = 0; i < childCount; i++) {
				LinearLayout lnPhone = (LinearLayout) lnPhones.getChildAt(i);
				ImageView imgMain = lnPhone.findViewById(R.id.imgMain);
				if (imgMain.isActivated()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when there are no rows or every row's raw text is empty; a row with only spaces counts
	 * as filled.
	 */
	protected boolean isPhoneEmpty() {
		int childCount = lnPhones.getChildCount();
		if (childCount > 0) {
			for (int i = 0; i < childCount; i++) {
				LinearLayout lnPhone = (LinearLayout) lnPhones.getChildAt(i);
				EditText phone = lnPhone.findViewById(R.id.etPhone);
				if (!phone.getText().toString().equals("")) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Each row, empty or not, must keep at least 9 characters once everything but digits and '+'
	 * is stripped: "+7 912" leaves "+7912", five characters, and fails. With no rows it returns
	 * true.
	 */
	protected boolean isPhoneVerify() {
		int childCount = lnPhones.getChildCount();
		if (childCount > 0) {
			for (int i = 0; i < childCount; i++) {
				LinearLayout lnPhone = (LinearLayout) lnPhones.getChildAt(i);
				EditText phone = lnPhone.findViewById(R.id.etPhone);
				String phoneTextField = phone.getText().toString();
				phoneTextField = phoneTextField.replaceAll("[^\\d\\+]+", "");
				// считаем только цифры и плюс (знак для международных кодов)
				if (phoneTextField.length() < 9) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Serialises the non-empty rows as JSON, e.g. [{"number":"+79123456789","main":true}]; with no
	 * such rows it returns "[]", the value the duplicate-name query looks for. A JSON error stops
	 * at that row.
	 */
	protected String getPhones() {
		int childCount = lnPhones.getChildCount();

		JSONArray jsonPhones = new JSONArray();
		if (childCount > 0) {
			for (int i = 0; i < childCount; i++) {
				try {
					LinearLayout lnPhone = (LinearLayout) lnPhones.getChildAt(i);
					EditText phone = lnPhone.findViewById(R.id.etPhone);
					ImageView imgMain = lnPhone.findViewById(R.id.imgMain);
					if (!phone.getText().toString().equals("")) {
						JSONObject jsonPhoneItem = new JSONObject();
						jsonPhoneItem.put("number", phone.getText().toString().replaceAll("[^\\d\\+]+", ""));
						jsonPhoneItem.put("main", imgMain.isActivated());
						jsonPhones.put(jsonPhoneItem);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					break;
				}
			}
		}
		return jsonPhones.toString();
	}

	/**
	 * Searches each stripped number among other non-deleted clients; the quotes in the LIKE
	 * pattern make it match a whole JSON string value. For each hit it records the number and the
	 * first owner's name and surname. Trailing commas are trimmed, and one hit or several picks a
	 * different message resource, with bold and <br> markup. It returns "" when nothing matches.
	 */
	protected String existPhone() {
		String phones = "";
		String fios = "";
		int countDupl = 0;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		int childCount = lnPhones.getChildCount();
		if (childCount > 0) {
			for (int i = 0; i < childCount; i++) {
				LinearLayout lnPhone = (LinearLayout) lnPhones.getChildAt(i);
				EditText phone = lnPhone.findViewById(R.id.etPhone);
				String phoneTextField = phone.getText().toString().replaceAll("[^\\d\\+]+", "");
				String query = " del = 0 AND phone LIKE '%\"" + phoneTextField + "\"%' AND _id != " + idClient;
				Cursor phoneOwners = db.query("clients", null, query, null, null, null, null);
				if (phoneOwners.getCount() > 0) {
					countDupl++;
					phoneOwners.moveToFirst();
					String fio = phoneOwners.getString(phoneOwners.getColumnIndex("name")) + " " + phoneOwners.getString(phoneOwners.getColumnIndex("surname"));
					phones += phoneTextField + ",";
					fios += fio + ",";
				}
				phoneOwners.close();
			}
		}
		if (countDupl != 0) {
			phones = phones.substring(0, phones.length()-1);
			fios = fios.substring(0, fios.length()-1);
			if (countDupl == 1) {
				phones = getResources().getString(R.string.client_form_reply_phone_message1, "<b>" + phones + "</b>", "<br>", "<b>" + fios + "</b>", "<br>");
			}
			if (countDupl > 1) {
				phones = getResources().getString(R.string.client_form_reply_phone_message2, "<b>" + phones + "</b>", "<br>", "<b>" + fios + "</b>", "<br>");
			}
		} else {
			phones = "";
		}

		DatabaseManager.getInstance().closeDatabase();
		return phones;
	}

	public static boolean checkEmail(String s) {
		return Pattern.compile("^[-a-z0-9_\\.]+@[-a-z0-9_\\.]+\\.[a-z]{2,4}$").matcher(s.toLowerCase()).matches();
	}

	protected void saveClient() {
		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		// date_update is always written in Moscow time, whatever the device's zone.
		sdf.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));

		// собираем данные для сохранения клиента
		String name = etName.getText().toString().trim();
		String surname = etSurname.getText().toString().trim();
		String address = etAddress.getText().toString().trim();
		String email = etEmail.getText().toString().trim();
		String comment = etComment.getText().toString().trim();
		int isPercentSale = cbPercent.isChecked() ? 1 : 0;
		String saleStr = etSale.getText().toString();
		// An empty discount field is saved as 0.
		saleStr = saleStr.isEmpty() ? "0" : saleStr;
		float sale = Float.parseFloat(saleStr);

		ContentValues cv = new ContentValues();
		cv.put("phone",         getPhones());
		cv.put("name",          name);
		cv.put("surname",       surname);
		cv.put("name_lower",    name.toLowerCase());
		cv.put("surname_lower", surname.toLowerCase());
		cv.put("email",         email);
		cv.put("address",       address);
		cv.put("comment",       comment);
		cv.put("is_percent_sale", isPercentSale);
		cv.put("sale", sale);
		cv.put("birthday",      birthday);
		cv.put("id_group",      idGroupClients);
		cv.put("date_update",   sdf.format(new Date()));
		cv.put("updated",       0);

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// An insert stores the new _id in idClient, so the photo rows below point at the new
		// client.
		if (actionDB != null && actionDB.equals("update")) {
			db.update("clients", cv, "_id = " + idClient, null);
		} else {
			idClient = db.insert("clients", null, cv);
		}

		String pathTemp = getFilesDir().getAbsolutePath() + "/photo_clients_temp/";
		File myFile = new File(pathTemp);
		if (!myFile.isDirectory()) {
			myFile.mkdirs();
		}

		// Only photos whose file still exists are stored, each with the client's id, its main
		// flag, size and updated = 0. A temp photo gets a new row, and its file is copied to
		// photo_clients/<newId>.jpg, the path getPhotos reads; a database photo has its row
		// updated. A copy error is printed and the loop continues.
		for (Map<String, Object> item : photosAdapter.data_photos) {
			myFile = new File(item.get("path").toString());
			if (myFile.exists()) {
				ContentValues values = new ContentValues();
				values.put("target_type", "client");
				values.put("target_id", idClient);
				values.put("is_main", item.get("main").toString());
				values.put("size", myFile.length());
				values.put("updated", 0);
				if (item.get("type").toString().equals("temp")) { //если фото еще во временной папке
					long idPhoto = db.insert("photos", null, values);
					String path = getFilesDir().getAbsolutePath() + "/photo_clients/";
					File myFileNew = new File(path);
					if (!myFileNew.isDirectory()) {myFileNew.mkdirs();}
					myFileNew = new File(path + idPhoto + ".jpg");
					try {
						helper.file_copy(myFile, myFileNew);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					String query = "_id = " + item.get("id");
					db.update("photos", values, query, null);
				}
			}
		}
		DatabaseManager.getInstance().closeDatabase();

		// Temp files are erased only after being copied, and the caller gets the action and group
		// back.
		helper.eraseDir(pathTemp, false);

		Intent intent = new Intent();
		intent.putExtra("action",            actionDB);
		intent.putExtra("id_group_clients",  idGroupClients);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Caps a percent value at 100. setText fires the watcher again, but 100 passes the check, so
	 * the recursion stops there; amount mode is not capped.
	 */
	private void checkValidPercent() {
		if (cbPercent.isChecked()) {
			int percent = etSale.getText().toString().isEmpty() ? 0 : Integer.parseInt(etSale.getText().toString());
			if (percent > 100) {
				etSale.setText(String.valueOf(100));
			}
		}
	}
}
