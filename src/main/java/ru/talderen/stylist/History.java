/*
 * Lists one client's visits from the calendar table, newest first, and lets the user open, edit or
 * mark a visit deleted. onCreate reads the client id from the intent and calls getHistory, which
 * rebuilds the adapter from a fresh query and re-attaches the list listeners. A tap or long press
 * stores the row position in currentPosition, which onContextItemSelected later reads to find the
 * visit. An edit comes back through onActivityResult, which reloads the list, and deleteReception
 * marks the row and reloads it too.
 */
package ru.talderen.stylist;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ru.talderen.stylist.adapters.AdapterHistory;
import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.helpers.HelperDialog;
import ru.talderen.stylist.helpers.HelperPhotos;
import ru.talderen.stylist.holders.HolderReception;

public class History extends Activity {
	final int MENU_UPDATE = 1;
	final int MENU_DELETE = 2;

	Helper helper;
	HelperPhotos helperPhotos;
	DialogFragment helperDialog;

	ListView listHistory;
	TextView tvHistoryEmpty;
	AdapterHistory historyAdapter;

	/**
	 * Falls back to 0 when the intent has no "id_client" extra, so the query then looks for visits
	 * of client id 0.
	 */
	long id_client;
	/**
	 * Holds the adapter position of the last tapped or long-pressed row. The context menu runs
	 * only after the long-press handler has set it.
	 */
	int currentPosition = 0;

    //Длина волос
    String[] length_hair;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
		tvHistoryEmpty = (TextView) findViewById(R.id.tvHistoryEmpty);
		listHistory = (ListView) findViewById(R.id.listHistory);

        //Длина волос
        length_hair = getResources().getStringArray(R.array.content_hair_length);
		
		//Вызовы классов и библиотек
		helper = new Helper(this);
		//Вызов класса для работы с фото
		helperPhotos = new HelperPhotos(this);
		//Класс кастомного диалога
		helperDialog = new HelperDialog();		

		//Добавляем заголовок
		helper.setTitle(this.getResources().getString(R.string.history_title));

		//Принимаем переданную информацию
		id_client = getIntent().getLongExtra("id_client", 0);
		getHistory();		
	}

	/**
	 * Both items go on every context menu this activity opens. Only the list is registered for
	 * one, so they always refer to the row at currentPosition.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, MENU_UPDATE, 0, R.string.edit);
		menu.add(0, MENU_DELETE, 0, R.string.delete);
	}

	//Задаем действие по нажатию в контекст меню
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The position comes from the long-press handler, which sets it before it calls
		// openContextMenu.
		HolderReception reception = (HolderReception) historyAdapter.getItem(currentPosition);

		switch (item.getItemId()) {
			case MENU_UPDATE: {
				Intent intent = new Intent(History.this, ReceptionForm.class);
				intent.putExtra("action", "update");
				intent.putExtra("id_rec", reception.receptionId);
				// Request code 1 is not checked in onActivityResult. Any result with data reloads
				// the list.
				startActivityForResult(intent, 1);
				break;
			}

			case MENU_DELETE:
				//Класс кастомного диалога
				Bundle bundle = new Bundle();
				// The dialog gets the visit id and a type constant through its arguments, because
				// a DialogFragment is rebuilt from its arguments.
				bundle.putInt("id", reception.receptionId);
				bundle.putInt("class", HelperDialog.DELETE_RECEPTION_HISTORY);
				bundle.putString("title", this.getResources().getString(R.string.reception_deleting));
				bundle.putString("message", this.getResources().getString(R.string.reception_deleting_message));
				helperDialog.setArguments(bundle);
				helperDialog.show(getFragmentManager(), "delDlg");
				break;
		}
		return super.onContextItemSelected(item);
	}
	
	//Выполняется при закрытии представления возвращение результата
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Without data, for example when the form is left with Back, the list is not reloaded and
		// no toast is shown.
		if(data == null){return;}

		//Загружаем список при закрытии предоставления
		getHistory();
			// Shown for any result that carries data, whatever resultCode is.
			Toast toast = Toast.makeText(History.this, R.string.reception_updated, Toast.LENGTH_LONG);
			toast.show();		
	}	

/**
 * Rebuilds the whole list on every call, so it runs at startup, after an edit and after a delete.
 * It starts with a new empty adapter each time so that no rows are repeated.
 */
public void getHistory(){
	//Быстрый адаптер
	historyAdapter = new AdapterHistory(History.this);

	//Получаем историю записей клиента
	String sql = "SELECT c._id, c.services, c.length_hair, c.comment, c.status_come, strftime('%d.%m.%Y', time_in) AS date, "
			+ "strftime('%H:%M', time_in) AS time, strftime('%Y-%m-%d %H:%M', time_in) AS time_sort,"
			+ " (strftime('%s',datetime('now','localtime')) - strftime('%s',time_in)) as diff_data_common"
			+ " FROM calendar as c"
			+ " WHERE c.del=0 AND c.id_client=" + id_client + " ORDER BY time_sort DESC";

	final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
	Cursor historyCursor = db.rawQuery(sql, null);
	if(historyCursor.moveToFirst()){
		tvHistoryEmpty.setVisibility(View.GONE);
		do {
			HolderReception holderReception = new HolderReception();

			holderReception.id = historyCursor.getInt(historyCursor.getColumnIndex("_id")) + "";
			holderReception.date = historyCursor.getString(historyCursor.getColumnIndex("date"));
			holderReception.time = historyCursor.getString(historyCursor.getColumnIndex("time"));
			holderReception.receptionId = historyCursor.getInt(historyCursor.getColumnIndex("_id"));
			holderReception.hairLength = historyCursor.getInt(historyCursor.getColumnIndex("length_hair"));
			// Stored hair lengths start at 1 and the array starts at 0. A stored 1 maps to the
			// first entry, so the value must be between 1 and the array length.
			holderReception.hairLengthText = length_hair[holderReception.hairLength - 1];
			holderReception.comment = historyCursor.getString(historyCursor.getColumnIndex("comment"));
			// Gets the service names for this visit with Helper.getServices, one per line.
			holderReception.services = Helper.getServices(historyCursor.getInt(historyCursor.getColumnIndex("_id")), "\n", false);
			holderReception.statusCome = historyCursor.getInt(historyCursor.getColumnIndex("status_come"));

			//Отрицательная разница означает, что запись ещё впереди
			int diffDate = historyCursor.getInt(historyCursor.getColumnIndex("diff_data_common"));
			holderReception.isFuture = diffDate < 0;

			// Rows are added with the visit id as a string key, in the order the query returns
			// them.
			historyAdapter.addNewValue(holderReception.id, holderReception);
		} while (historyCursor.moveToNext());
	}else{
		tvHistoryEmpty.setVisibility(View.VISIBLE);
	}
	//Закрываем курсор
	historyCursor.close();

	//Создаём вьюшки для каждого элемента списка
	listHistory.setAdapter(historyAdapter);

	//Контекстное меню
	registerForContextMenu(listHistory);

	//Обработка нажатия на пункт списка
	listHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			currentPosition = position;
			HolderReception holderReception = (HolderReception) historyAdapter.getItem(currentPosition);

			Intent in = new Intent(getBaseContext(), ReceptionView.class);
			in.putExtra("id_rec", holderReception.receptionId);
			startActivity(in);
		}
	});

	//Обработка длинного нажатия на пункт списка
	listHistory.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
			currentPosition = position;
			openContextMenu(listHistory);
			return true;
		}
	});

}
	
	//Удаление записи
	public void deleteReception(int id){
		//выполняем удаление
		final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ContentValues recValues = new ContentValues();
		recValues.put("del", 1);
		recValues.put("updated", 0);
		// Marks the row rather than removing it. Rows with del=1 are left out by the del=0 filter
		// in getHistory, so the reload hides them.
		db.update("calendar", recValues, "_id = " + id, null);
		DatabaseManager.getInstance().closeDatabase();
		//обновить список
		getHistory();
	}	
	
}
