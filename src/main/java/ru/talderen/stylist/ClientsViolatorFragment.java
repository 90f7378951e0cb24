/*
 * Lists clients who have missed appointments, ranked by how many. The query counts, for each
 * client that is not deleted, the calendar rows with status_come = 0 and del = 0, and orders the
 * clients by that count, largest first. Each row becomes a HolderClient in AdapterViolators. A tap
 * or a long press records the row's position and opens a context menu, whose single item opens
 * ClientView for that client. A legend panel stays visible until the clear button stores a flag,
 * and the action bar help icon shows it again.
 */
package ru.talderen.stylist;

import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.talderen.stylist.adapters.AdapterViolators;
import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.helpers.HelperPhotos;
import ru.talderen.stylist.holders.HolderClient;

public class ClientsViolatorFragment extends Fragment implements View.OnClickListener {
	Helper helper;
	HelperPhotos helperPhotos;

	TextView tvClientsViolatorEmpty;
	ListView listClientsViolatorList;
	RelativeLayout rtLegendView;
	Button btAllClear;

	AdapterViolators violatorAdapter;

	/**
	 * Position of the row last tapped or long-pressed. It is -1 until then, and
	 * onContextItemSelected reads it to find the client.
	 */
	int currentPosition = -1;

	final int MENU_CLIENT = 1;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		View rootView = inflater.inflate(R.layout.clients_violator_list, null);

		helper = new Helper(getActivity());
		helper.setTitle(getResources().getString(R.string.clients_violator_title));

		helperPhotos = new HelperPhotos(getActivity());

		listClientsViolatorList = (ListView) rootView.findViewById(R.id.listClientsViolatorList);
		tvClientsViolatorEmpty = (TextView) rootView.findViewById(R.id.tvClientsViolatorEmpty);
		rtLegendView = (RelativeLayout) rootView.findViewById(R.id.rtLegendView);
		btAllClear = (Button) rootView.findViewById(R.id.btAllClear);

		btAllClear.setOnClickListener(this);

		getClientsViolatorList();

		// The option defaults to false, so the legend shows until the user clears it once.
		boolean legendViewed = OptionsBase.getBoolean("isViewClientsViolatorLegend", false);
		rtLegendView.setVisibility(legendViewed?View.GONE:View.VISIBLE);

		setupActionBarButton();

		return rootView;
	}

	private void getClientsViolatorList(){

		violatorAdapter = new AdapterViolators(getActivity());

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// clients with the number of missed appointments
		Cursor cursor = db.rawQuery(
				"SELECT c.*,"+
				"COUNT(cl._id) as cnt "+
				"FROM clients c "+
				"LEFT JOIN calendar cl ON (cl.id_client = c._id) "+
				"WHERE c.del = 0 AND cl.del=0 AND cl.status_come = 0 GROUP BY c._id "+
				"ORDER BY cnt DESC"
		, null);
		// With no rows, the empty message shows and the list gets an empty adapter.
		if(cursor.moveToFirst()){

			tvClientsViolatorEmpty.setVisibility(View.GONE);

			do{
				HolderClient client = new HolderClient();

				// The string id is the adapter's key, and the int clientID is what ClientView
				// receives.
				client.id = String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));

				client.clientID = cursor.getInt(cursor.getColumnIndex("_id"));
				client.clientName = cursor.getString(cursor.getColumnIndex("name"));
				client.clientSurname = cursor.getString(cursor.getColumnIndex("surname"));
				client.clientPhone = Helper.getPhoneMain(cursor.getString(cursor.getColumnIndex("phone")));
				client.countNoCome = cursor.getInt(cursor.getColumnIndex("cnt"));

				violatorAdapter.addNewValue(client.id, client);
			}while (cursor.moveToNext());
		}else{
			tvClientsViolatorEmpty.setVisibility(View.VISIBLE);
		}
		cursor.close();

		listClientsViolatorList.setAdapter(violatorAdapter);

		// The menu is registered for the whole list. Both listeners below open it themselves, so a
		// short tap also shows the menu.
		registerForContextMenu(listClientsViolatorList);

		listClientsViolatorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id ){
				currentPosition = position;
				getActivity().openContextMenu(listClientsViolatorList);
			}
		});
		listClientsViolatorList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				currentPosition = position;
				getActivity().openContextMenu(listClientsViolatorList);
				// Returning true marks the long press as handled, so the list does not also open
				// the registered context menu on its own.
				return true;
			}
		});

		// The database is closed only after the cursor has been read to the end and closed.
		DatabaseManager.getInstance().closeDatabase();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, MENU_CLIENT, 0, R.string.clients_card);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		HolderClient client = (HolderClient)violatorAdapter.getItem(currentPosition);

		Intent intent;

		switch (item.getItemId()) {
			case MENU_CLIENT:
				if(currentPosition!=-1){
					intent = new Intent(getActivity(), ClientView.class);
					intent.putExtra("idClient", client.clientID);
					startActivity(intent);
				}
				break;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.btAllClear:
				// The stored flag keeps the legend hidden each time this view is created again.
				rtLegendView.setVisibility(View.GONE);
				OptionsBase.putBoolean("isViewClientsViolatorLegend", true);
				break;
		}
	}

	private void setupActionBarButton(){

		// The help icon is looked up in the activity's layout, not in this fragment's view.
		ImageView btHelp = (ImageView) getActivity().findViewById(R.id.imgBarHelp);
		btHelp.setVisibility(View.VISIBLE);
		btHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the legend for this view only. The stored option is left unchanged.
				rtLegendView.setVisibility(View.VISIBLE);
			}
		});
	}
}
