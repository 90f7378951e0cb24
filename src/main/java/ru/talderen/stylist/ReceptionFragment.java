/*
 * Shows one day's schedule as a list of fixed time slots and lets the user change the day and
 * view, add, edit, duplicate, transfer, delete or mark attendance on bookings. The chosen day
 * lives in year_pub, month_pub and day_pub, with a zero-based month. getReception rebuilds the
 * adapter from that date: it first fills empty slots from the configured hours and step, then lays
 * booked rows from the calendar table over them and drops the slots each booking's length covers.
 * Context-menu actions act on the row at current_position, which is set by a click or long click
 * before the menu opens. With action "getReception" the fragment works as a picker: tapping a slot
 * returns its date and time to the calling activity.
 */
package ru.talderen.stylist;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.talderen.stylist.adapters.AdapterReception;
import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.helpers.HelperDialog;
import ru.talderen.stylist.helpers.HelperOtherCalendar;
import ru.talderen.stylist.holders.HolderReception;

public class ReceptionFragment extends Fragment implements View.OnClickListener {
	ListView listReceptions;
	Helper helper;
	ImageView btDate_next, btDate_prev;
	TextView tvDate, tvAlertHome;
	int [] colors = new int[3];
	String [] month_str, days_week; 
	Calendar calendar;
	/**
	 * One of "", "set_reception" or "getReception", taken from the "action" argument. onCreateView
	 * turns null into "", so the equals calls below never see null.
	 */
	String actionDB = "";
	/**
	 * Selected date, with a zero-based month as in Calendar.MONTH. Saved in onSaveInstanceState
	 * and restored in onCreateView when no action argument is given.
	 */
	int year_pub, month_pub, day_pub;
	
	LayoutInflater ltInflater;
	
	/**
	 * Context-menu item ids. The third argument of each menu.add sets display order, not these
	 * values.
	 */
	final int MENU_VIEW = 0, MENU_INSERT = 1, MENU_UPDATE = 2, MENU_DELETE = 3, MENU_TRANSFER = 4, MENU_DUPLICATE = 5, MENU_PRIVATE = 6,
	MENU_NO_COME = 7, MENU_COME = 8;
	
	/**
	 * Passed to startActivityForResult through addReception and matched in onActivityResult to
	 * choose the toast.
	 */
	final int REQUEST_CODE_UPDATE_RECEPTION = 4, REQUEST_CODE_ADD_RECEPTION = 5, REQUEST_CODE_DUPLICATE_RECEPTION = 6, REQUEST_CODE_ADD_PRIVATE_RECEPTION = 7; 

	
	/**
	 * One dialog instance serves both delete and transfer. Its arguments are replaced before each
	 * show, and the "class" key tells it which action to perform.
	 */
	DialogFragment delDlg;
	AdapterReception receptionAdapter;
	
	final int REQUEST_SEND_SMS = 10, REQUEST_CALL_PHONE = 20;
	
	/**
	 * Row index read by onCreateContextMenu and onContextItemSelected. The menu is opened on the
	 * ListView as a whole, so the row comes from this field rather than from the menu info.
	 */
	int current_position = 0;
	
	AdapterView.AdapterContextMenuInfo lastMenuInfo = null;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewgr, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		days_week = getResources().getStringArray(R.array.days_week_short);
		month_str = getResources().getStringArray(R.array.mounth_rp);
		
		delDlg = new HelperDialog();
		helper = new Helper(getActivity());
		helper.setTitle(getResources().getString(R.string.reception_title));
		
		View view = inflater.inflate(R.layout.reception, null);
		
		btDate_next = (ImageView) view.findViewById(R.id.btDate_next);
		btDate_prev = (ImageView) view.findViewById(R.id.btDate_prev);
		tvDate = (TextView) view.findViewById(R.id.tvDate);
		tvAlertHome = (TextView) view.findViewById(R.id.tvAlertHome);
		
		btDate_next.setOnClickListener(this);
		btDate_prev.setOnClickListener(this);
		tvDate.setOnClickListener(this);
		
		calendar = Calendar.getInstance();

		
		Bundle args = getArguments();
		
		if(args != null){
			actionDB = args.getString("action");
		}
		
		if(actionDB == null) actionDB = "";
		
		// "set_reception" reads keys year/month/day, while "getReception" reads the same *_pub
		// keys this fragment saves and returns.
		if(actionDB.equals("set_reception")) {
			if(args != null){
				year_pub = args.getInt("year", 2018);
				month_pub = args.getInt("month", 1);
				day_pub = args.getInt("day", 1);
			}
		} else if(actionDB.equals("getReception")) {
			if(args != null){
				year_pub = args.getInt("year_pub", 2018);
				month_pub = args.getInt("month_pub", 1);
				day_pub = args.getInt("day_pub", 1);
			}
		} else {
			// Without an action, a restored state wins over today's date, so rotation keeps the
			// chosen day.
			if (savedInstanceState != null) {
				year_pub = savedInstanceState.getInt("year_pub");
				month_pub = savedInstanceState.getInt("month_pub");
				day_pub = savedInstanceState.getInt("day_pub");
			} else {
				year_pub = calendar.get(Calendar.YEAR);
				month_pub = calendar.get(Calendar.MONTH);
				day_pub = calendar.get(Calendar.DAY_OF_MONTH);
			}
		}
		
		
		listReceptions = (ListView) view.findViewById(R.id.listReceptions);
		ltInflater = getActivity().getLayoutInflater();
		
		
		colors[0] = Color.parseColor("#fefcf8");
		colors[1] = Color.parseColor("#fff7eb");
		colors[2] = Color.parseColor("#c6caff");
		
		// Routes the adapter's call request through the permission check. When CALL_PHONE is not
		// granted yet, the call is made later from onRequestPermissionsResult.
		receptionAdapter = new AdapterReception(getActivity()) {
            @Override
            public void callSetCall() {
                if(checkPermissions(Manifest.permission.CALL_PHONE)) {
                	setCall();
				}
            }
        };

		if(!actionDB.equals("getReception")) {
			registerForContextMenu(listReceptions);
		}
		
		listReceptions.setAdapter(receptionAdapter);
		
		listReceptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				HolderReception holderReception = (HolderReception) receptionAdapter.getItem(position);
				
				// Picker mode: hands the chosen day and slot time back to the calling activity and
				// closes it. No editing menu is used here.
				if(actionDB.equals("getReception")){
					Intent i = new Intent();
					
					i.putExtra("year_pub", year_pub);
					i.putExtra("month_pub", month_pub);
					i.putExtra("day_pub", day_pub);
					i.putExtra("time", holderReception.time);
					
					getActivity().setResult(Activity.RESULT_OK, i);
					getActivity().finish();
					
				} else {
					// receptionId 0 marks an empty slot, which opens the add menu. A booked slot
					// opens its detail screen directly.
					if(holderReception.receptionId == 0){
						current_position = position;
						getActivity().openContextMenu(listReceptions);
					} else {
						Intent intent = new Intent(getActivity(), ReceptionView.class);
						intent.putExtra("id_rec", holderReception.receptionId);
						startActivity(intent);
					}
				}
			}
		});
		
		listReceptions.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
				// Stored before the menu opens, because onCreateContextMenu reads the row from
				// this field.
				current_position = position;
				getActivity().openContextMenu(listReceptions);
				// Returning true consumes the long press, so the normal item click does not also
				// fire.
				return true;
			}
			
		});

		// Scrolls to the top on the first load. onResume loads again each time the fragment
		// returns to the foreground, so changes made in other screens show up.
		getReception(true);

		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		getReception();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("year_pub", year_pub);
		outState.putInt("month_pub", month_pub);
		outState.putInt("day_pub", day_pub);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// With no result data, the list is not reloaded and no toast appears.
		if (intent == null) {
			return;
		}

		getReception();
		
		// A toast appears only when the child activity set "save" to true. The list is reloaded
		// whenever data comes back.
		if(intent.getBooleanExtra("save", false)) {
			if(requestCode == REQUEST_CODE_ADD_RECEPTION || requestCode == REQUEST_CODE_ADD_PRIVATE_RECEPTION){
				Toast.makeText(getActivity(), R.string.reception_added, Toast.LENGTH_LONG).show();
			}
			
			if(requestCode == REQUEST_CODE_UPDATE_RECEPTION){
				Toast.makeText(getActivity(), R.string.reception_updated, Toast.LENGTH_LONG).show();
			}
			if(requestCode == REQUEST_CODE_DUPLICATE_RECEPTION){
				Toast.makeText(getActivity(), R.string.reception_duplicated, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		switch (requestCode) {
			case REQUEST_CALL_PHONE:
			{
				// An empty grantResults array counts as a refusal. On a grant, the pending call
				// goes to the adapter's current item.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					setCall();
				} else {
					Toast.makeText(getActivity(), "Не дав разрешения, вы не можете пользоваться данным функционалом", Toast.LENGTH_LONG).show();
				}
				return;
			}
		}
		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		lastMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		// The row comes from current_position rather than menuInfo, so the menu always matches the
		// last clicked or long-pressed slot.
		HolderReception holderReception = (HolderReception) receptionAdapter.getItem(current_position);
		
		if(holderReception.receptionId == 0) {
			menu.add(0, MENU_INSERT, 1, R.string.reception_add);
			menu.add(0, MENU_PRIVATE, 2, R.string.reception_private_add);
		} else {
			menu.add(0, MENU_VIEW, 0, R.string.reception_view);
			menu.add(0, MENU_UPDATE, 1, R.string.reception_edit);
			menu.add(0, MENU_TRANSFER, 2, R.string.reception_transfer);
			menu.add(0, MENU_DUPLICATE, 3, R.string.reception_duplicate);
			
			// Attendance can be toggled only once the booking's start time has passed. Rows with
			// statusCome 1 offer "did not come", and any other value offers "came".
			if(!holderReception.isFuture) {
				if(holderReception.statusCome == 1){
					menu.add(0, MENU_NO_COME, 4, R.string.reception_no_come);
				} else {
					menu.add(0, MENU_COME, 4, R.string.reception_come);
				}
			}
			
			menu.add(0, MENU_DELETE, 5, R.string.reception_delete);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		HolderReception holderReception = (HolderReception) receptionAdapter.getItem(current_position);
		
		switch (item.getItemId()) {
			case MENU_VIEW:
			{
				Intent intent = new Intent(getActivity(), ReceptionView.class);
				intent.putExtra("id_rec", holderReception.receptionId);
				startActivity(intent);
				break;
			}
			case MENU_INSERT:
			{
				addReception(holderReception, REQUEST_CODE_ADD_RECEPTION);
				break;
			}
			case MENU_PRIVATE:
			{
				addReception(holderReception, REQUEST_CODE_ADD_PRIVATE_RECEPTION);
				break;
			}
			case MENU_UPDATE:
			{
				addReception(holderReception, REQUEST_CODE_UPDATE_RECEPTION);
				break;
			}
			case MENU_DUPLICATE:
			{
				addReception(holderReception, REQUEST_CODE_DUPLICATE_RECEPTION);
				break;
			}
			case MENU_DELETE:
			{
				Bundle bundle = new Bundle();

				bundle.putInt("id", holderReception.receptionId);
				bundle.putInt("class", HelperDialog.DELETE_RECEPTION);
				bundle.putString("title", getString(R.string.reception_deleting));
				bundle.putString("message", getString(R.string.reception_deleting_message));
				delDlg.setArguments(bundle);
				delDlg.show(getFragmentManager(), "delDlg");
			    break;
			}
			case MENU_COME:
			case MENU_NO_COME:
			{
				ContentValues cv = new ContentValues();
				// Writes 1 for came and 0 for did not come, and resets "updated" to 0 as
				// delete_reception also does. The list is then rebuilt from the database.
				cv.put("status_come", item.getItemId() == MENU_COME ? 1 : 0);
				cv.put("updated", 0);
				
				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				db.update("calendar", cv, "_id = " + holderReception.receptionId, null);
				DatabaseManager.getInstance().closeDatabase();
				
				getReception();
				break;
			}
			
			case MENU_TRANSFER:
			{
				Bundle bundle = new Bundle();
				bundle.putInt("id", holderReception.receptionId);
				bundle.putInt("class", HelperDialog.TRANSFER_RECEPTION);
				bundle.putInt("isDateTime", 1);
				bundle.putString("positive", getResources().getString(R.string.transfer));
				bundle.putString("negative", getResources().getString(R.string.cancel));
				bundle.putString("title", getString(R.string.reception_transfering));
				delDlg.setArguments(bundle);
				delDlg.show(getFragmentManager(), "delDlg");
			    break;
			}
		}
		
		// The superclass result is returned even when one of the cases above handled the item.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onClick(View clickedView) {
		switch(clickedView.getId()) {
			case R.id.btDate_prev: {
				// calendar.add rolls across month and year borders, for example day 1 of month 0
				// minus one day gives day 31 of month 11 of the previous year. The three date
				// fields are then read back from the calendar.
				calendar.add(Calendar.DATE, -1);
				
				year_pub = calendar.get(Calendar.YEAR);
				month_pub = calendar.get(Calendar.MONTH);
				day_pub = calendar.get(Calendar.DAY_OF_MONTH);
				getReception(true);
				
				break;
			}
			case R.id.btDate_next: {
				calendar.add(Calendar.DATE, 1);
				
				year_pub = calendar.get(Calendar.YEAR);
				month_pub = calendar.get(Calendar.MONTH);
				day_pub = calendar.get(Calendar.DAY_OF_MONTH);
				getReception(true);
				
				break;
			}
			
			default: break;
		}
	}
	
	private void getReception(){
		getReception(false);
	}
	
	private void getReception(boolean scrollToTop){
		// Each reload starts from an empty adapter, so stale slots and bookings never survive a
		// day change.
		receptionAdapter.removeAll();
		
		if(scrollToTop){
			listReceptions.smoothScrollToPosition(0);
		}
		
		String date = day_pub + " " + month_str[month_pub] + " " + year_pub;
		// The month is shown as month_pub+1, so padding tests month_pub < 9. month_pub 8 gives
		// "09" and 9 gives "10"; day 5 of month_pub 2 gives "05.03.yyyy" here and "yyyy-03-05" in
		// date_DB.
		String date_time = (day_pub < 10 ? "0" : "") + day_pub + "." + (month_pub < 9 ? "0" : "") + (month_pub+1) + "." + year_pub;
		String date_DB = year_pub + (month_pub < 9 ? "-0" : "-") + (month_pub+1) + (day_pub < 10 ? "-0" : "-") + day_pub;
		
		// The notice is shown when the helper reports the day as a non-working day.
		tvAlertHome.setVisibility(helper.isWorkDay(date_DB) ? View.GONE : View.VISIBLE);
		
		// Resets the shared calendar to the chosen date so the arrow buttons step from it and the
		// weekday below is correct.
		calendar.set(Calendar.YEAR, year_pub);
		calendar.set(Calendar.MONTH, month_pub);
		calendar.set(Calendar.DAY_OF_MONTH, day_pub);
		
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. The shift makes Monday 1 and
		// Sunday 7, and days_week is then indexed from 0 at Monday.
		int week_day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		week_day = week_day == 0 ? 7 : week_day;
		
		tvDate.setText(String.format("%s (%s)", date, days_week[week_day-1]));
		
		// Working hours and slot length come from stored options, with defaults of 9, 22 and 30
		// minutes.
		final int TIME_START = OptionsBase.getInt("hour_min", 9);
		final int TIME_END = OptionsBase.getInt("hour_max", 22);
		final int MINUTES = OptionsBase.getInt("timeStep", 30);
		
		String str_time = "";
		String str_query = "";
		
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		
		// One empty slot per time step between the start and end hours
		for(int i = 0; i <= ((TIME_END - TIME_START) * (60 / MINUTES)); i++){

			// Slot i has hour i / (60/MINUTES) + TIME_START and minute (i % (60/MINUTES)) *
			// MINUTES, both zero-padded. With the defaults there are 2 slots an hour and i runs
			// from 0 to 26, giving 27 slots from 09:00 to 22:00; i = 3 gives "10:30". A timeStep
			// of 0 would throw ArithmeticException.
			str_time = ((i / (60 / MINUTES)) + TIME_START < 10 ? "0" + ((i / (60 / MINUTES)) + TIME_START) : "" + ((i / (60 / MINUTES)) + TIME_START)) + ":" + ((i % (60 / MINUTES))*MINUTES < 10 ? "0" + ((i % (60 / MINUTES))*MINUTES) : "" + ((i % (60 / MINUTES))*MINUTES));
			
			HolderReception holderReception = new HolderReception();
			
			// The key is date_time plus time, for example "05.03.yyyy10:30". It must match the key
			// built from the query's strftime date and time columns, or bookings will not find
			// their slot.
			holderReception.id = date_time + str_time;
			holderReception.date = date_time;
			holderReception.time = str_time;
			// Fields are reset so an empty slot shows no client or price and counts as attended by
			// default.
			holderReception.receptionId = 0;
			holderReception.price = 0;
			holderReception.statusCome = 1;
			holderReception.clientPhone = "";
			holderReception.clientName = "";
			holderReception.clientSurname = "";
			
			receptionAdapter.addNewValue(holderReception.id, holderReception);
		}
		
		// Loads the day's non-deleted bookings whose id_client is not 0, where -1 marks a private
		// booking. time_reception is the length in minutes, and diff_data_common is seconds from
		// the start until now, negative for future bookings. GROUP BY keeps one row per start
		// time.
		str_query = "SELECT c.*, cl.phone as phone, cl.name AS name, cl.surname AS surname, c.price, strftime('%d.%m.%Y', time_in) AS date, strftime('%H:%M', time_in) AS time, "
				+ "(strftime('%s',time_out) - strftime('%s',time_in))/60 as time_reception, "
				+ "(strftime('%s',datetime('now','localtime')) - strftime('%s',time_in)) as diff_data_common "
				+ "FROM calendar as c LEFT JOIN clients as cl ON c.id_client = cl._id "
				+ "WHERE c.del=0 AND c.id_client!=0 AND strftime('%Y-%m-%d', time_in) = strftime('%Y-%m-%d', '" +  date_DB  + "')"
				+ "GROUP BY strftime('%H:%M', time_in)"
				+ "ORDER BY strftime('%H:%M', time_in)";

		Cursor cursor = db.rawQuery(str_query, null);
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				do {
					String key =
							cursor.getString(cursor.getColumnIndex("date"))
							+ cursor.getString(cursor.getColumnIndex("time"));
					HolderReception holderReception = (HolderReception) receptionAdapter.getItem(key);
					// A booking whose start is not on the slot grid, or lies outside the working
					// hours, has no slot and is skipped.
					if(holderReception != null) {
						long id_client = cursor.getInt(cursor.getColumnIndex("id_client"));
						
						holderReception.clientId = (int) id_client;
						holderReception.receptionId = cursor.getInt(cursor.getColumnIndex("_id"));
						// Private bookings (id_client -1) get a fixed label and no surname or
						// phone, and show their comment in place of the service list.
						holderReception.clientName = id_client == -1 ? getResources().getString(R.string.reception_private) : cursor.getString(cursor.getColumnIndex("name"));
						holderReception.clientSurname = id_client == -1 ? "" : cursor.getString(cursor.getColumnIndex("surname"));
						holderReception.clientPhone = id_client == -1 ? "" : Helper.getPhoneMain(cursor.getString(cursor.getColumnIndex("phone")));
						holderReception.services = id_client == -1 ? cursor.getString(cursor.getColumnIndex("comment")) : Helper.getServices(cursor.getInt(cursor.getColumnIndex("_id")), ", ", true);
						holderReception.price = cursor.getFloat(cursor.getColumnIndex("price"));
						holderReception.statusCome = cursor.getInt(cursor.getColumnIndex("status_come"));
						holderReception.isFuture = cursor.getInt(cursor.getColumnIndex("diff_data_common")) < 0;
						
						receptionAdapter.addNewValue(holderReception.id, holderReception);
						
						// Remove the slots covered by the reception's duration
						int del_entries = cursor.getInt(cursor.getColumnIndex("time_reception"));
						// The number of steps the booking covers, minus its own slot, is the count
						// passed to deleteValues. For 90 minutes at a 30-minute step this gives 3
						// - 1 = 2. 45 minutes gives 1 - 1 = 0, and 20 minutes gives 0 and stays 0.
						del_entries = del_entries / MINUTES;
						
						if(del_entries > 0){
							del_entries = del_entries - 1;
						} else {
							del_entries = 0;
						}
						
						Log.d("MAS", cursor.getString(cursor.getColumnIndex("date")) + cursor.getString(cursor.getColumnIndex("time")));
						
						receptionAdapter.deleteValues(key, del_entries);
					}
					
				} while (cursor.moveToNext());
			}

			cursor.close();
		}
		
		// The shared database handle is released only after the cursor is closed.
		// notifyDataSetChanged then redraws the rebuilt list once.
		DatabaseManager.getInstance().closeDatabase();
		receptionAdapter.notifyDataSetChanged();		
	}

	
	public void addReception(HolderReception holderReception, int requestCode) {
		// The form opens for an empty slot, or for update and duplicate. An add request on a
		// booked slot does nothing.
		if(holderReception.receptionId == 0 || requestCode == REQUEST_CODE_UPDATE_RECEPTION || requestCode == REQUEST_CODE_DUPLICATE_RECEPTION) {
			Intent intent = new Intent(getActivity(), ReceptionForm.class);

			if(requestCode == REQUEST_CODE_ADD_RECEPTION) {
				intent.putExtra("action", "add");
				intent.putExtra("y", year_pub);
				// The form receives a one-based month, unlike month_pub. The hour and minute come
				// from splitting the slot's "HH:mm" time.
				intent.putExtra("m", month_pub + 1);
				intent.putExtra("d", day_pub);

				String[] time = holderReception.time.split(":");
				intent.putExtra("h", Integer.parseInt(time[0]));
				intent.putExtra("min", Integer.parseInt(time[1]));
			} else if(requestCode == REQUEST_CODE_ADD_PRIVATE_RECEPTION) {
				intent.putExtra("action", "add_private");
				intent.putExtra("y", year_pub);
				intent.putExtra("m", month_pub + 1);
				intent.putExtra("d", day_pub);

				String[] time = holderReception.time.split(":");
				intent.putExtra("h", Integer.parseInt(time[0]));
				intent.putExtra("min", Integer.parseInt(time[1]));
			} else if(requestCode == REQUEST_CODE_DUPLICATE_RECEPTION) {
				// Duplicate and update pass no date or time, only id_rec, which identifies the
				// source booking.
				intent.putExtra("action", "duplicate");
				
			} else {
				intent.putExtra("action", "update");
			}
			
			// id_rec is 0 for both add modes, since empty slots carry receptionId 0.
			intent.putExtra("id_rec", holderReception.receptionId);
			startActivityForResult(intent, requestCode);
		}
	}
	
	private void setCall(){
		// Uses the adapter's currentItem rather than current_position, and does nothing when it is
		// null.
		if(receptionAdapter.currentItem != null) {
			HolderReception holderReception = (HolderReception) receptionAdapter.currentItem;
			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+holderReception.clientPhone));
			startActivity(callIntent);
		}
    }
	
	/**
	 * Returns false whenever the permission is missing, so the caller skips the action. Any
	 * follow-up has to happen in onRequestPermissionsResult.
	 */
	private boolean checkPermissions(String permission){
		if(ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			requestPermissions(permission);
		}
		
		return false;
	}
	
	private void requestPermissions(String permission){
		
		// Requests are issued only for SEND_SMS and CALL_PHONE. Any other permission makes
		// checkPermissions return false without prompting.
		if(permission.equals(Manifest.permission.SEND_SMS)){
			FragmentCompat.requestPermissions(this, new String[]{permission}, REQUEST_SEND_SMS);
		}
		
		if(permission.equals(Manifest.permission.CALL_PHONE)){
			FragmentCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE);
		}
	}

	/**
	 * Marks the booking deleted instead of removing the row, stamping date_update in the
	 * Europe/Moscow zone and resetting "updated" to 0. It then removes the linked calendar event
	 * when that option is on and the permission check passes, and reloads the list.
	 */
	public void delete_reception(int id_rec){
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
		Date date = new Date();
		
		/* Update reception */
		ContentValues cv = new ContentValues();
		cv.put("del", 1);
		cv.put("date_update", dateFormat.format(date));
		cv.put("updated", 0);
		
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		db.update("calendar", cv, "_id = " + id_rec, null);
		DatabaseManager.getInstance().closeDatabase();
		
		/* Event delete */
		if(OptionsBase.getBoolean("setGoogleCalendar", false)) {
			if(checkPermissions(Manifest.permission.WRITE_CALENDAR)) {
				HelperOtherCalendar.deleteEventByReceptionID(getActivity(), id_rec);
			}
		}

		getReception();
	}
	
	/**
	 * Only reports the transfer and reloads the list. The booking is moved elsewhere.
	 */
	public void transferReception() {
		Toast.makeText(getActivity(), R.string.reception_transfered, Toast.LENGTH_LONG).show();
		getReception();
	}
}
