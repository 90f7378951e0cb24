/*
 * Shows the waiting list: clients not deleted whose waiting_list_date is not the zero date, oldest
 * first, in a ListView backed by a SimpleCursorAdapter. getWaitingList rebuilds the adapter. It
 * runs from onCreateView and onResume, after WaitingListForm returns, and after a removal. A tap
 * or long tap stores the row id in currentClient and opens a context menu. Its items open the
 * client card, a new reception, the edit form, or a confirmation dialog for removal. The inner
 * Binder fills three row views with values other than their bound columns: the comment, the time
 * on the list, and the main photo.
 */
package ru.talderen.stylist;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.helpers.HelperDialog;
import ru.talderen.stylist.helpers.HelperPhotos;
import ru.talderen.stylist.helpers.HelperRequest;

public class WaitingListFragment extends Fragment {

	/**
	 * Used for both the add start from the action bar button and the edit start from the menu; any
	 * result with data reloads the list.
	 */
	final int   	REQUEST_CODE_SET_CLIENT_WAITING_LIST = 1;
	
	ImageView   imgBarAdd;
	
	/**
	 * Item ids that onContextItemSelected switches on; they must stay distinct.
	 */
	final int		MENU_CLIENT 		= 1;
	final int		MENU_RECEPTION 		= 2;
	final int		MENU_REMOVE			= 3;
	final int		MENU_EDIT 		    = 4;

	Binder binder;

	Helper          helper;
	HelperPhotos    helperPhotos;
	HelperRequest 	request;
	HelperDialog	delDlg;

	TextView	tvWhiteListEmpty;
	ListView	listWaitList;
	
	/**
	 * Row _id last tapped, set by both item listeners before the menu opens. Every menu action
	 * does nothing while it is 0.
	 */
	long		currentClient=0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View view			= inflater.inflate(R.layout.waiting_list, null);
		
		helper      	= new Helper(getActivity());
		
		helper.setTitle(getResources().getString(R.string.waiting_list_title));
		helperPhotos    = new HelperPhotos(getActivity());
		request         = new HelperRequest(getActivity());
		delDlg          = new HelperDialog();

		listWaitList      = (ListView) view.findViewById(R.id.listWaitList);
		tvWhiteListEmpty  = (TextView) view.findViewById(R.id.tvWhiteListEmpty);
		
		binder = new Binder();

		getWaitingList();

		setupActionBarButton();
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getWaitingList();
	}

	/**
	 * Отображение списка
	 */
	public void getWaitingList(){

		// соединение с базой
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		// получение из базы списка
		Cursor cursor	= db.rawQuery("SELECT * FROM clients WHERE del = 0 AND waiting_list_date != '0000-00-00 00:00:00' ORDER BY waiting_list_date", null);

		// The cursor is handed to the activity's managed cursors only when it has rows; otherwise
		// the empty-list text is shown instead.
		if (cursor.moveToFirst()) {
			getActivity().startManagingCursor(cursor);
			tvWhiteListEmpty.setVisibility(View.GONE); 
		}
		else {
			tvWhiteListEmpty.setText(R.string.waiting_list_empty);
			tvWhiteListEmpty.setVisibility(TextView.VISIBLE);
		}

		// привязываем поля
		String[] from	= new String[] {"name", "surname", "phone", "_id", "_id"};
		// привязываем данные к ресурсам
		int[] to		= new int[]{R.id.tvClientName, R.id.tvClientSurname, R.id.tvClientPhone, R.id.imageClient, R.id.tvWaitingTime};

		// создаем адаптер и настраиваем список
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.waiting_list_item, cursor,from, to);
		adapter.setViewBinder(binder);

		// Registration is what lets openContextMenu(listWaitList) below show this fragment's menu.
		registerForContextMenu(listWaitList);

		listWaitList.setAdapter(adapter);

		listWaitList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View itemView, int pos, long id) {
				// id is the row's _id value from the cursor, which is why it can be passed on as
				// the client id.
				currentClient = id;
				getActivity().openContextMenu(listWaitList);
			}
		});

		listWaitList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View itemView, int pos, long id) {
				currentClient = id;
				getActivity().openContextMenu(listWaitList);
				// Returning true consumes the long press, so the list does not open the context
				// menu a second time.
				return true;
			}
		});
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // WaitingListForm always returns a non-null Intent with its results, so each of its
	    // results reloads the list.
	    if(data == null) {return;}

		switch (requestCode){
			case REQUEST_CODE_SET_CLIENT_WAITING_LIST:
				this.getWaitingList();
				break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		menu.add(Menu.NONE, MENU_CLIENT, Menu.NONE, R.string.clients_card);
		menu.add(Menu.NONE, MENU_RECEPTION, Menu.NONE, R.string.reception_add);
		menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.waiting_list_form_edit);
		// Edit is added before remove, so the menu order differs from the id order.
		menu.add(Menu.NONE, MENU_REMOVE, Menu.NONE, R.string.waiting_list_menu_remove);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId()){
			case MENU_CLIENT:
				if(currentClient != 0){
					Intent intentClientView=new Intent(getActivity(),ClientView.class);
					intentClientView.putExtra("idClient", currentClient);
					startActivity(intentClientView);
				}
				break;
			case MENU_RECEPTION:
				if(currentClient != 0){
					// Seeds the reception form with today and the current hour, minute 0. Calendar
					// months start at 0, hence the +1. At 14:37 the form gets h=14 and min=0.
					Calendar selectedDay = Calendar.getInstance();

					Intent receptionIntent = new Intent(getActivity(), ReceptionForm.class);

					receptionIntent.putExtra("action", "add");
					receptionIntent.putExtra("y", selectedDay.get(Calendar.YEAR));
					receptionIntent.putExtra("m", selectedDay.get(Calendar.MONTH)+1);
					receptionIntent.putExtra("d", selectedDay.get(Calendar.DAY_OF_MONTH));
					receptionIntent.putExtra("h", selectedDay.get(Calendar.HOUR_OF_DAY));
					receptionIntent.putExtra("min", 0);

					receptionIntent.putExtra("idClient", currentClient);
					startActivity(receptionIntent);
				}
				break;
			case MENU_EDIT:
				if(currentClient != 0){
					Intent editIntent      = new Intent(this.getActivity(), WaitingListForm.class);
					editIntent.putExtra("action", "update");
					editIntent.putExtra("idClient", currentClient);
					startActivityForResult(editIntent, REQUEST_CODE_SET_CLIENT_WAITING_LIST);
				}
				break;
			case MENU_REMOVE:
				if(currentClient != 0){
					Bundle args = new Bundle();
					// The id is narrowed to int for the bundle, matching the int parameter of
					// removeWaitList.
					args.putInt("id", (int) currentClient);
					args.putInt("class", HelperDialog.REMOVE_WAIT_LIST);
					args.putString("title", getString(R.string.waiting_list_deleting_title));
					args.putString("message", getString(R.string.waiting_list_deleting_message));
					delDlg.setArguments(args);
					delDlg.show(getActivity().getFragmentManager(), "delDlg");
				}
				break;
		}

		return super.onContextItemSelected(item);
	}
	
	// удаление клиента из листа ожидания
	public void removeWaitList(int id){
		// база данных
		SQLiteDatabase db 		= DatabaseManager.getInstance().openDatabase();

		SimpleDateFormat sdf	= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
		// date_update is formatted in this fixed zone, unlike waiting_list_date, which
		// WaitingListForm formats in the device's default zone.
		sdf.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));

		// запись в базу клиента
		ContentValues values	= new ContentValues();

		values.put("waiting_list_date", "0000-00-00 00:00:00");
		values.put("date_update", sdf.format(new Date()));
		values.put("updated", 0);

		db.update("clients", values,"_id = "+ id, null);

		// закрыть соединение с базой
		DatabaseManager.getInstance().closeDatabase();

		// повторное получение списка
		getWaitingList();
	}

	private void setupActionBarButton(){

		// Looked up in the activity's view rather than the fragment's, and made visible each time
		// the view is created.
		imgBarAdd = (ImageView) getActivity().findViewById(R.id.imgBarAdd);

		imgBarAdd.setVisibility(View.VISIBLE);

		imgBarAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent		= new Intent(getActivity(), WaitingListForm.class);

				// "insert" is not "update", so the form opens the client picker and stamps
				// waiting_list_date on save.
				intent.putExtra("action", "insert");

				startActivityForResult(intent, REQUEST_CODE_SET_CLIENT_WAITING_LIST);
			}
		});
	}
	
	class Binder implements SimpleCursorAdapter.ViewBinder{
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			
			if( (view.getId() == R.id.tvClientPhone) ){
				TextView tv = (TextView) view;
				// The phone slot shows the waiting-list comment instead.
				tv.setText(cursor.getString(cursor.getColumnIndex("waiting_list_comment")));
				view.setVisibility(View.VISIBLE); 
				return true;
			}
			else
			if(view.getId() == R.id.tvWaitingTime){
				// время
				Date date1              = null;
				Date date2              = null;
				SimpleDateFormat sdf	= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
				date2                   = new Date();
				try {
					// Parsed in the default zone with the same pattern WaitingListForm writes. A
					// failed parse leaves date1 null.
					date1 = sdf.parse(cursor.getString(cursor.getColumnIndex("waiting_list_date")));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				
				// время нахождения в листе ожидания в миллисекундах
				long diff               = date2.getTime()- (date1 != null ? date1.getTime() : 0);

				long diffInSec          = diff / 1000;
				long diffInMinutes 		= diffInSec / 60;
				long diffInHour			= diffInMinutes / 60;
				long diffInDay			= diffInHour / 24;
				
				TextView tv = (TextView) view;
				String value;
				// Shows only the largest non-zero unit, truncated. For example, 12,000,000 ms
				// gives 12000 s, 200 min, 3 h and 0 days, so the hour form "3" is shown.
				if(diffInDay > 0){
					value="" + diffInDay+"д";
				}
				else
				if(diffInHour > 0){
					value="" + diffInHour+"ч";
				}
				else
				if(diffInMinutes > 0){
					value="" + diffInMinutes+"мин";
				}
				else{
					value=""+ diffInSec + "c\u0435\u043a";
				}
				tv.setText(value);

				return true;
			}
			else
			if(view.getId() == R.id.imageClient){

				// соединение с базой
				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				
				// columnIndex here is the _id column, giving the client id.
				int id = cursor.getInt(columnIndex); // id клиента

				// Takes the photo flagged is_main first, otherwise the lowest _id. That photo's
				// _id names the image file. With no photo the id becomes 0 and the path ends in
				// "/0.jpg".
				Cursor photos = db.query("photos", null, "del = 0 AND target_type='client' AND target_id = " + id, null, null, null, "is_main DESC,_id ASC");

				if (photos.moveToFirst()) {
					id = photos.getInt(photos.getColumnIndex("_id"));
				}
				else
					id =0;
				
				photos.close();

			    // закрыть соединение с базой
			    DatabaseManager.getInstance().closeDatabase();
				
				helperPhotos.getImage("file://" + getActivity().getFilesDir().getAbsolutePath() + "/photo_clients/"+id+".jpg", (ImageView)view);

				return true;
			}
			// false lets the adapter bind name and surname as plain text.
			return false;
		}
		
	}

}
