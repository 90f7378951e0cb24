/*
 * Shows one client's saved record, read by the id in the intent extra "idClient", and offers
 * calls, messages, a map lookup, editing, history, a new reception and deletion. onCreate binds
 * the views once, and onResume calls loadView each time, so returning from another screen shows
 * fresh data. loadView reads the clients row and passes each column to helpers that fill or hide a
 * value with its title, build phone rows from a JSON array and list the client's photos. The call
 * button stores its number in currentPhone before the permission check, so
 * onRequestPermissionsResult can still dial after the user answers.
 */
package ru.talderen.stylist;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lucasr.twowayview.TwoWayView;

import ru.talderen.stylist.adapters.AdapterPhotos;
import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.helpers.HelperDialog;
import ru.talderen.stylist.helpers.HelperSMS;

public class ClientView extends Activity implements AdapterView.OnItemClickListener, PopupMenu.OnMenuItemClickListener, View.OnClickListener
{
	private TextView tvName, tvNameTitle;
	private TextView tvSurname, tvSurnameTitle;
	private TextView tvBirthday, tvBirthdayTitle;
	private TextView tvPhoneTitle;
	private TextView tvEmail, tvEmailTitle;
	private TextView tvClientGroup, tvClientGroupTitle;
	private TextView tvAddress, tvAddressTitle;
	private TextView tvComment, tvCommentTitle;
	private TextView tvSale, tvSaleTitle;
	private LinearLayout lnPhones;
	LinearLayout lnAddressTitle;
	ImageView imgGeolocation;
	ImageView expandedImage;
	private TwoWayView listPhoto;
	AdapterPhotos photosAdapter;
	LinearLayout lnContentPhotos;
	Context context;
	HelperDialog helperDialog;
	Helper helper;
	/**
	 * Id of the shown client; reread from the intent on each loadView and reused by the edit
	 * button tag, the menu actions and the photo query.
	 */
	long idClient;
	/**
	 * Number of the last tapped phone button; setCall and sendSMS use this value, so it must be
	 * set before they run.
	 */
	String currentPhone;
	/**
	 * Stays empty until a clients row is found; the SMS button starts its message with it.
	 */
	String clientName = "";
	/**
	 * Default SMS template, resolved by getSms on each load.
	 */
	String sms;

	/**
	 * Request codes passed to ActivityCompat.requestPermissions and matched again in
	 * onRequestPermissionsResult.
	 */
	final int REQUEST_SEND_SMS = 10;
	final int REQUEST_CALL_PHONE = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_view);
		context = this;
		helperDialog = new HelperDialog();
		helper = new Helper(ClientView.this);
		helper.setTitle(getResources().getString(R.string.client_view_title));
		initUI();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Loading here rather than in onCreate refreshes the fields whenever the user comes back,
		// for example from ClientForm.
		loadView();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				// While a zoomed photo is shown, Back closes it by clicking it instead of leaving
				// the screen.
				if (expandedImage.getVisibility() == View.VISIBLE)
				{
					expandedImage.performClick();
					return true;
				}
				else
				{
					finish();
				}
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// List positions match indexes in the adapter's data_photos, so the stored file path can
		// be read directly for the zoom.
		String path  = (String) photosAdapter.data_photos.get(position).get("path");
		photosAdapter.zoomImageFromThumb(view, path);
	}

	public boolean onMenuItemClick(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menuDelete:
				Bundle args = new Bundle();
				// The client id is a long but is narrowed to an int for the Bundle; the class code
				// and dialog texts travel in the same Bundle.
				args.putInt("id", (int) idClient);
				args.putInt("class", HelperDialog.DELETE_CLIENT_VIEW);
				args.putString("title", getString(R.string.deleting_client));
				args.putString("message", getString(R.string.deleting_client_message));
				helperDialog.setArguments(args);
				helperDialog.show(getFragmentManager(), "delDlg");
				return true;
			case R.id.menuHistory:
				Intent intentHistory = new Intent(ClientView.this, History.class);
				intentHistory.putExtra("id_client", idClient);
				startActivity(intentHistory);
				return true;
			case R.id.menuReceptionAdd:
				Intent intentReception = new Intent(ClientView.this, ReceptionForm.class);
				// Prefills today's date and the current hour at minute zero; Calendar months are
				// zero-based, so 1 is added, e.g. March gives MONTH 2 and m 3.
				Calendar cal = Calendar.getInstance();
				intentReception.putExtra("action", "add");
				intentReception.putExtra("y", cal.get(Calendar.YEAR));
				intentReception.putExtra("m", cal.get(Calendar.MONTH) + 1);
				intentReception.putExtra("d", cal.get(Calendar.DAY_OF_MONTH));
				intentReception.putExtra("h", cal.get(Calendar.HOUR_OF_DAY));
				intentReception.putExtra("min", 0);
				intentReception.putExtra("idClient", idClient);
				startActivity(intentReception);
				return true;
		}
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_SEND_SMS:
				// A granted result retries the action with the currentPhone saved before the
				// request; a denied or cancelled request (empty grantResults) shows a long toast.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) sendSMS();
				else Toast.makeText(this, "Не дав разрешения, вы не можете пользоваться данным функционалом", Toast.LENGTH_LONG).show();
				break;
			case REQUEST_CALL_PHONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setCall();
				else Toast.makeText(this, "Не дав разрешения, вы не можете пользоваться данным функционалом", Toast.LENGTH_LONG).show();
				break;
		}
	}

	/*Метод вызываемый при инициализации класса*/
	private void initUI()
	{
		tvName = (TextView) findViewById(R.id.tvName);
		tvNameTitle = (TextView) findViewById(R.id.tvNameTitle);
		tvSurname = (TextView) findViewById(R.id.tvSurname);
		tvSurnameTitle = (TextView) findViewById(R.id.tvSurnameTitle);
		tvBirthday = (TextView) findViewById(R.id.tvBirthday);
		tvBirthdayTitle = (TextView) findViewById(R.id.tvBirthdayTitle);
		tvPhoneTitle = (TextView) findViewById(R.id.tvPhoneTitle);
		tvEmail = (TextView) findViewById(R.id.tvEmail);
		tvEmailTitle = (TextView) findViewById(R.id.tvEmailTitle);
		tvClientGroup = (TextView) findViewById(R.id.tvClientGroup);
		tvClientGroupTitle = (TextView) findViewById(R.id.tvClientGroupTitle);
		tvAddress = (TextView) findViewById(R.id.tvAddress);
		tvAddressTitle = (TextView) findViewById(R.id.tvAddressTitle);
		lnAddressTitle = (LinearLayout) findViewById(R.id.lnAddressTitle);
		imgGeolocation = (ImageView) findViewById(R.id.imgGeolocation);
		tvComment = (TextView) findViewById(R.id.tvComment);
		tvCommentTitle = (TextView) findViewById(R.id.tvCommentTitle);
		tvSale = (TextView) findViewById(R.id.tvSale);
		tvSaleTitle = (TextView) findViewById(R.id.tvSaleTitle);
		lnPhones = (LinearLayout) findViewById(R.id.lnPhones);
		listPhoto = (TwoWayView) findViewById(R.id.listPhoto);
		expandedImage = (ImageView) findViewById(R.id.expanded_image);
		lnContentPhotos = (LinearLayout) findViewById(R.id.lnContentPhotos);
		// Only the geolocation icon uses this activity as its click listener; see onClick.
		imgGeolocation.setOnClickListener(this);
	}

	/*Метод загружает информацию о кленте */
	private void loadView()
	{
		// A missing extra gives 0; if no clients row has that id, none of the fields, photos or
		// action buttons are set up.
		idClient = getIntent().getLongExtra("idClient", 0);
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = db.query("clients", null, "_id = " + idClient, null, null, null, null);
		if (cursor.moveToFirst())
		{
			clientName = cursor.getString(cursor.getColumnIndex("name"));
			// Phones are stored as JSON array text in one column; see getPhones.
			getPhones(cursor.getString(cursor.getColumnIndex("phone")));
			boolean isPercent = cursor.getInt(cursor.getColumnIndex("is_percent_sale")) == 1;
			// An is_percent_sale value of 1 marks a percent discount; any other value shows the
			// sale as an amount.
			getSale(isPercent, cursor.getFloat(cursor.getColumnIndex("sale")));
			setParamClient(clientName, tvName, tvNameTitle);
			setParamClient(cursor.getString(cursor.getColumnIndex("surname")), tvSurname, tvSurnameTitle);
			// The address uses the lnAddressTitle layout as its title, so that whole layout is
			// hidden when the address is empty.
			setParamClient(cursor.getString(cursor.getColumnIndex("address")), tvAddress, lnAddressTitle);
			setParamClient(cursor.getString(cursor.getColumnIndex("comment")), tvComment, tvCommentTitle);
			setParamClient(cursor.getString(cursor.getColumnIndex("email")), tvEmail, tvEmailTitle);
			setParamClient(cursor.getString(cursor.getColumnIndex("birthday")), tvBirthday, tvBirthdayTitle);
			getClientsGroup(cursor.getInt(cursor.getColumnIndex("id_group")));
			getPhotos();
			// The edit and menu buttons are made visible only after a client row is found.
			getActionBarButton();
		}
		// getClientsGroup and getPhotos run between this open and close and make their own
		// openDatabase and closeDatabase pairs.
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		boolean showSale = OptionsBase.getBoolean("showSale", true);
		// The showSale option defaults to true; when it is off, the sale value and its title are
		// hidden after the row has been loaded.
		if ( !showSale )
		{
			tvSaleTitle.setVisibility(View.GONE);
			tvSale.setVisibility(View.GONE);
		}
		getSms();
	}
	/**
	 * Reads the saved default SMS text, falling back to the resource string; if the saved text is
	 * one of the two fixed texts below, it is replaced by the current resource string and written
	 * back.
	 */
	private void getSms()
	{
		sms = OptionsBase.getString("default_sms", getResources().getString(R.string.content_default_sms));
		if ( sms.equals("Напоминаю, что вы записаны сегодня ко мне на прием.") || sms.equals("Вы записаны ко мне на прием {date} в {time}."))
		{
			sms = getResources().getString(R.string.content_default_sms);
			OptionsBase.putString("default_sms", sms);
		}
	}
	private void getSale(boolean isPercent, float sale)
	{
		if(isPercent)
		{
			// The percent is truncated, not rounded: 12.7 shows as 12%, and %% prints a literal
			// percent sign.
			int s = (int) sale;
			tvSale.setText(String.format("%s%%", s));
		}
		else
		{
			// Amounts show two decimals with a dot because of Locale.US, e.g. 150.5 shows as
			// 150.50.
			tvSale.setText(String.format(Locale.US, "%.2f", sale));
		}
	}

	/**
	 * Rebuilds the phone rows from a JSON array whose elements each need a number string and a
	 * main boolean.
	 */
	private void getPhones(String json)
	{
		// Old rows are removed first because loadView runs on every resume.
		lnPhones.removeAllViews();
		try
		{
			JSONArray jPhones = new JSONArray(json);
			// An empty array hides the phone title.
			if(jPhones.length() != 0)
			{
				for (int i = 0; i < jPhones.length(); i++)
				{
					JSONObject phone = jPhones.getJSONObject(i);
					phoneAdd(phone.getString("number"), phone.getBoolean("main"));
				}
				tvPhoneTitle.setVisibility(View.VISIBLE);
			}
			else tvPhoneTitle.setVisibility(View.GONE);
		}
		catch (JSONException e)
		{
			// Malformed JSON or a missing key ends the loop; rows added before the error stay, and
			// the title keeps its previous visibility.
			e.printStackTrace();
		}
	}

	/**
	 * Shows the name of the group with the given id; when no group row matches, the group views
	 * are left as they were.
	 */
	private void getClientsGroup(int id)
	{
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = db.query("clients_groups", null, "_id = " + id, null, null, null, null);
		if (cursor.moveToFirst())
		{
			String group = cursor.getString(cursor.getColumnIndex("name"));
			setParamClient(group, tvClientGroup, tvClientGroupTitle);
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/*************************************************************************************
	 * Возвращает кнопки редактирования и меню, в случаае удачного поиска информаци о
	 * клиенте.
	 *************************************************************************************/
	private void getActionBarButton()
	{
		ImageView imgEdit = (ImageView) findViewById(R.id.imgEdit);
		// The id is kept in the view tag and parsed back on click, e.g. tag 42 sends 42 as the
		// long idClient extra with action update.
		imgEdit.setTag(idClient);
		imgEdit.setVisibility(View.VISIBLE);
		imgEdit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intentClientForm = new Intent(getBaseContext(), ClientForm.class);
				intentClientForm.putExtra("action", "update");
				intentClientForm.putExtra("idClient", Long.parseLong(view.getTag().toString()));
				startActivity(intentClientForm);
			}
		});
		ImageView imgMenu = (ImageView) findViewById(R.id.imgBarMenuMore);
		imgMenu.setVisibility(View.VISIBLE);
		// This runs on each successful load, and setOnClickListener replaces the earlier listener
		// rather than adding another.
		imgMenu.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				PopupMenu popup = new PopupMenu(context, view);
				// context is this activity, so menu choices arrive in onMenuItemClick.
				popup.setOnMenuItemClickListener((PopupMenu.OnMenuItemClickListener) context);
				popup.inflate(R.menu.client_view);
				popup.show();
			}
		});
	}

	/*************************************************************************************
	 * Устанавливает параметры клиенту.
	 *************************************************************************************/
	private void setParamClient(String str, TextView value, View title)
	{
		// Null or empty text hides both the value and its title with GONE, so blank fields take no
		// space.
		if(str != null && !str.isEmpty())
		{
			value.setText(str);
			value.setVisibility(View.VISIBLE);
			title.setVisibility(View.VISIBLE);
		}
		else
		{
			value.setVisibility(View.GONE);
			title.setVisibility(View.GONE);
		}
	}

	/*проверка прав*/
	private boolean checkPermissions(String p)
	{
		// Returns true only when the permission is already granted; otherwise it starts a request,
		// and the caller's action continues in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED)
		{
			requestPermissions(p);
			return false;
		}
		return true;
	}

	/***************************************************************************************************
	 * Вызов диалога с разрешением при условии, что пользователь не давал данное разрешение приложению
	 ****************************************************************************************************/
	private void requestPermissions(String p)
	{
		// Only SEND_SMS and CALL_PHONE map to a request code; any other permission is not
		// requested.
		if (p.equals(Manifest.permission.SEND_SMS))
			ActivityCompat.requestPermissions(this, new String[]{p}, REQUEST_SEND_SMS);
		if (p.equals(Manifest.permission.CALL_PHONE))
			ActivityCompat.requestPermissions(this, new String[]{p}, REQUEST_CALL_PHONE);
	}

	/*Позвонить на телефон клиенту*/
	private void setCall()
	{
		Uri numberCall = Uri.parse("tel:" + currentPhone);
		// ACTION_CALL places the call at once instead of opening the dialer, which is why
		// CALL_PHONE is checked first.
		Intent intent = new Intent(Intent.ACTION_CALL, numberCall);
		startActivity(intent);
	}

	/*Открыть отправку SMS на текущий номер*/
	private void sendSMS()
	{
		Uri numberSMS = Uri.parse("smsto:" + currentPhone);
		Intent intent = new Intent(Intent.ACTION_SENDTO, numberSMS);
		// An empty sms_body extra opens the messaging app with no prefilled text.
		intent.putExtra("sms_body", "");
		startActivity(intent);
	}


	/**
	 * Inflates one row per number with call and SMS buttons; each button carries its own number in
	 * its tag, so taps use the right number when there are several rows.
	 */
	public void phoneAdd(String phone, boolean isMain)
	{
		LayoutInflater inflater = getLayoutInflater();
		// Passing lnPhones with attach set to false applies the parent's layout params; the row is
		// appended at the end.
		@SuppressLint("InflateParams") LinearLayout view = (LinearLayout) inflater.inflate(R.layout.phone_view_item, lnPhones, false);
		TextView tvPhone = (TextView) view.findViewById(R.id.tvPhone);
		ImageView imgMain = (ImageView) view.findViewById(R.id.imgMain);
		ImageView imgCall = (ImageView) view.findViewById(R.id.imgCall);
		ImageView imgSMS = (ImageView) view.findViewById(R.id.imgSMS);
		imgCall.setTag(phone);
		imgSMS.setTag(phone);
		tvPhone.setText(phone);
		// The main number shows a fully opaque marker, and the others are dimmed to 20%.
		if(isMain) imgMain.setAlpha(1.0f);
		else imgMain.setAlpha(0.2f);
		imgCall.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				currentPhone = view.getTag().toString();
				if (checkPermissions(Manifest.permission.CALL_PHONE)) setCall();
			}
		});
		imgSMS.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The message starts with the client name and a comma; this path hands off to
				// HelperSMS and makes no permission check here.
				String text = clientName + ", ";
				currentPhone = view.getTag().toString();
				HelperSMS.SendWhatsappOrSms(context, currentPhone, text, null, view, false);
			}
		});
		lnPhones.addView(view);
	}

	/**
	 * Lists this client's photos that are not marked deleted, keeping only rows whose file exists
	 * in app storage, e.g. row 7 maps to <filesDir>/photo_clients/7.jpg.
	 */
	public void getPhotos()
	{
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ArrayList<Map<String, Object>> data_photos = new ArrayList<>();
		Cursor cursor = db.query("photos", null, "del=0 AND target_type='client' AND target_id = " + idClient, null, null, null, null);
		if (cursor.moveToFirst())
		{
			do
			{
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				String path = getFilesDir().getAbsolutePath() + "/photo_clients/" + id + ".jpg";
				File f = new File(path);
				if (f.exists())
				{
					Map<String, Object> photo = new HashMap<>();
					photo.put("id", id);
					photo.put("path", path);
					photo.put("main", cursor.getInt(cursor.getColumnIndex("is_main")));
					photo.put("type", "base");
					data_photos.add(photo);
				}
			} while (cursor.moveToNext());
			lnContentPhotos.setVisibility(View.VISIBLE);
		}
		else lnContentPhotos.setVisibility(View.GONE);
		cursor.close();
		// A new adapter is built on each load, so photosAdapter matches the list that onItemClick
		// indexes.
		photosAdapter = new AdapterPhotos(this, data_photos);
		listPhoto.setAdapter(photosAdapter);
		listPhoto.setOnItemClickListener(this);
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Soft delete: sets del to 1 on the client and on every calendar row with its id, stamps
	 * date_update and resets updated to 0, then closes this screen; the rows stay in the database.
	 */
	public void deleteClient(int idClient)
	{
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		// The timestamp is formatted in Europe/Moscow whatever the device zone is, e.g. 12:00 UTC
		// is stored as 15:00:00.
		fmt.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
		ContentValues cv = new ContentValues();
		cv.put("del", 1);
		cv.put("date_update", fmt.format(new Date()));
		cv.put("updated", 0);
		db.update("clients", cv, "_id = " + idClient, null);
		db.update("calendar", cv, "id_client = " + idClient, null);
		DatabaseManager.getInstance().closeDatabase();
		Toast.makeText(this, R.string.client_deleted, Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.imgGeolocation:
				// The address text goes into a geo query with 0,0 coordinates, so the map app
				// searches by that text.
				Uri location = Uri.parse("geo:0,0?q=" + tvAddress.getText().toString());
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, location);
				startActivity(mapIntent);
				break;
		}
	}
}
