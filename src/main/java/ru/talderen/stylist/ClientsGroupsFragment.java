/*
 * Lists the client groups that are not deleted, each with a count of its clients that are not
 * deleted, and lets the user add, rename, soft-delete and drag-reorder them. Every change to the
 * data ends in getGroups, which runs the query again and builds a new cursor adapter. The inner
 * adapter records drops, and persistChanges writes each row's list index into the sort column.
 * editGroupID and the visibility of three icons switch the single text field between add mode and
 * rename mode. An info banner can be hidden for this view only, or hidden for good through a
 * stored option.
 */
package ru.talderen.stylist;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;

import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.helpers.HelperDialog;

/**
 * Screen for client groups: add, rename and soft-delete groups, and reorder them by dragging.
 * Changes in order are written back in onPause, before a tap opens a group and before the list is
 * read again.
 */
public class ClientsGroupsFragment extends Fragment implements View.OnClickListener {

	Helper helper;
	/**
	 * Id of the group whose name is loaded into etGroupName for renaming. It is 0 in add mode, is
	 * set from the context menu, and goes back to 0 after a successful rename.
	 */
	int editGroupID = 0;

	ImageView imgAdd, imgEdit, imgCancel, imgCloseMsg;
	SimpleDragSortCursorAdapter sAdapter;
	DragSortListView lvGroups;
	EditText etGroupName;
	LinearLayout lnGroupsMessage;

	/**
	 * One dialog instance serves both the delete confirmation and the banner close. Its arguments
	 * are replaced before each show, and the "class" value tells the dialog which action is meant.
	 */
	DialogFragment delDlg;

	/**
	 * Item ids for the context menu, matched again in onContextItemSelected.
	 */
	final int MENU_DELETE_GROUP = 1;
	final int MENU_EDIT_GROUP = 2;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		View rootView = inflater.inflate(R.layout.clients_groups, null);

		lvGroups = (DragSortListView) rootView.findViewById(R.id.lvGroups);
		etGroupName = (EditText) rootView.findViewById(R.id.etGroupName);
		imgAdd = (ImageView) rootView.findViewById(R.id.imgAdd);
		imgEdit = (ImageView) rootView.findViewById(R.id.imgEdit);
		imgCancel = (ImageView) rootView.findViewById(R.id.imgCancel);
		imgCloseMsg = (ImageView) rootView.findViewById(R.id.imgCloseMsg);
		lnGroupsMessage = (LinearLayout) rootView.findViewById(R.id.lnGroupsMessage);

		imgAdd.setOnClickListener(this);
		imgEdit.setOnClickListener(this);
		imgCancel.setOnClickListener(this);
		imgCloseMsg.setOnClickListener(this);

		helper = new Helper(getActivity());
		helper.setTitle(getResources().getString(R.string.clients_groups_title));

		delDlg = new HelperDialog();

		// The default 0 shows the banner. Only closeMsg(2) stores a nonzero value, which keeps it
		// hidden on later visits.
		int closedMessage = OptionsBase.getInt("closed_message_groups", 0);

		lnGroupsMessage.setVisibility(closedMessage==0 ? View.VISIBLE : View.GONE);

		getGroups();
		
		return rootView;
	}

	@Override
	public void onPause(){
		super.onPause();
		// make permanent changes in adapter
		((MAdapter) sAdapter).persistChanges();
		// Read again, so a drag after resuming is compared with the sort values now stored.
		getGroups();
	}

	public void getGroups(){
		// A drag not yet stored is stored before the new adapter replaces it.
		if (sAdapter != null && ((MAdapter) sAdapter).dragged) ((MAdapter) sAdapter).persistChanges();

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		// The correlated subquery counts only clients with del = 0 in each group. SQLite sorts
		// NULL first in ascending order, so groups that were never sorted appear above the others,
		// ordered by name among themselves.
		String sql = "SELECT cg.*, (SELECT COUNT(1) FROM clients c WHERE c.id_group = cg._id AND c.del = 0) as clientCount "+
				"FROM clients_groups cg "+
				"WHERE cg.del = 0 ORDER BY cg.sort, cg.name";

		Cursor groupsCursor = db.rawQuery(sql, null);

		registerForContextMenu(lvGroups);

		// Columns and view ids pair up by index: name goes to tvGroupName and clientCount goes to
		// tvClientCount.
		String[] from = new String[] { "name", "clientCount" };
		int[] to = new int[] { R.id.tvGroupName, R.id.tvClientCount };

		sAdapter = new MAdapter(getActivity(), R.layout.clients_groups_list, groupsCursor, from, to, 0);

		lvGroups.setAdapter(sAdapter);
		lvGroups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id ) {
				// The new list reads the groups before this fragment pauses, so a drag is stored first.
				((MAdapter) sAdapter).persistChanges();
				((MainActivity) getActivity()).switchContent(new ClientsFragment());
				((MainActivity) getActivity()).setCurrentGroup(position);
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, MENU_EDIT_GROUP, 0, R.string.edit);
		menu.add(0, MENU_DELETE_GROUP, 0, R.string.delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// For a cursor-backed list, acmi.id is the _id of the row that was long-pressed.
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
			case MENU_DELETE_GROUP:
				Bundle bundle = new Bundle();
				bundle.putInt("id", (int) acmi.id);
				bundle.putInt("class", HelperDialog.DELETE_CLIENTS_GROUP);
				bundle.putString("title", getString(R.string.deleting_clients_groups));
				bundle.putString("message", getString(R.string.deleting_clients_groups_message));
				delDlg.setArguments(bundle);
				delDlg.show(getActivity().getFragmentManager(), "delDlg");
				break;
			case MENU_EDIT_GROUP:
				editGroupID = (int) acmi.id;

				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				// Loads the group's current name into the field and switches to rename mode: the
				// edit and cancel icons are shown and the add icon is hidden.
				Cursor cursor = db.query("clients_groups", null, "_id = '"+editGroupID+"'", null, null, null, "name");
				if(cursor!=null){
					if(cursor.moveToFirst()){
						etGroupName.setText(cursor.getString(cursor.getColumnIndex("name")));
						imgEdit.setVisibility(View.VISIBLE);
						imgCancel.setVisibility(View.VISIBLE);
						imgAdd.setVisibility(View.GONE);
					}
					cursor.close();
				}
				DatabaseManager.getInstance().closeDatabase();
				break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Soft-deletes the group and every client in it by setting del = 1, and resets updated to 0,
	 * as the other writes here do. Reloading afterwards removes the row from the list.
	 */
	public void deleteGroup(int id){
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		ContentValues cv = new ContentValues();
		cv.put("del", 1);
		cv.put("updated", 0);
		db.update("clients_groups", cv, "_id = " + id, null);

		ContentValues clientValues = new ContentValues();
		clientValues.put("del", 1);
		clientValues.put("updated", 0);
		db.update("clients", clientValues, "id_group = " + id, null);
		
		DatabaseManager.getInstance().closeDatabase();

		getGroups();
	}

	/**
	 * Result 1 hides the banner only until the view is created again. Result 2 also stores the
	 * option so it stays hidden. Any other value does nothing.
	 */
	public void closeMsg(int result){
		switch (result){
			case 1:
				lnGroupsMessage.setVisibility(View.GONE);
				break;
			case 2:
				int closedMessage = 1;
				lnGroupsMessage.setVisibility(View.GONE);
				OptionsBase.putInt("closed_message_groups", closedMessage);
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.imgAdd:
				// The text is not trimmed, so a name made only of spaces passes this check.
				if(!etGroupName.getText().toString().equals("")){

					SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
					// The name must be unique among groups that are not deleted. A deleted group
					// with the same name does not block it.
					Cursor checkCursor = db.rawQuery("SELECT * FROM clients_groups WHERE name = ? AND del = 0", new String[] { etGroupName.getText().toString()} );
					if(checkCursor.getCount()==0){
						ContentValues cv = new ContentValues();
						cv.put("name", etGroupName.getText().toString());
						etGroupName.setText("");
						// The new row has no sort value, so it lists at the top until
						// persistChanges gives it its list index.
						db.insert("clients_groups", null, cv);
						getGroups();
					}else{
						Toast.makeText(getActivity(), R.string.clients_groups_isset_groups, Toast.LENGTH_LONG).show();
					}
					checkCursor.close();
					DatabaseManager.getInstance().closeDatabase();
				}else{
					Toast.makeText(getActivity(), R.string.no_empty_name_clients_groups, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.imgEdit:
				if(!etGroupName.getText().toString().equals("")){
					boolean nameFree = true;

					SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
					Cursor checkCursor = db.rawQuery("SELECT * FROM clients_groups WHERE name = ? AND del = 0", new String[] { etGroupName.getText().toString()} );
					// a group with this name may only be the one being edited
					if(checkCursor.getCount()!=0){
						checkCursor.moveToFirst();
						// Example: renaming group 5 to its own current name finds the row with _id
						// 5, so nameFree stays true and the update runs.
						if (checkCursor.getInt(checkCursor.getColumnIndex("_id")) != editGroupID) nameFree = false;
					}

					if(nameFree){
						ContentValues cv = new ContentValues();
						cv.put("name", etGroupName.getText().toString());
						cv.put("updated", 0);
						etGroupName.setText("");
						db.update("clients_groups", cv, "_id = " + editGroupID, null);
						getGroups();
						editGroupID = 0;

						imgEdit.setVisibility(View.GONE);
						imgCancel.setVisibility(View.GONE);
						imgAdd.setVisibility(View.VISIBLE);
					}else{
						Toast.makeText(getActivity(), R.string.clients_groups_isset_groups, Toast.LENGTH_LONG).show();
					}
					checkCursor.close();
					DatabaseManager.getInstance().closeDatabase();
				}else{
					Toast.makeText(getActivity(), R.string.no_empty_name_clients_groups, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.imgCancel:
				// Restores add mode. The old editGroupID is not read again, because the edit icon
				// only shows after the context menu sets a new one.
				etGroupName.setText("");
				imgEdit.setVisibility(View.GONE);
				imgCancel.setVisibility(View.GONE);
				imgAdd.setVisibility(View.VISIBLE);
				break;
			case R.id.imgCloseMsg:
					Bundle bundle = new Bundle();
					bundle.putInt("isNeutral", 1);
					bundle.putInt("class", HelperDialog.CLOSE_MSG_CLIENTS_GROUP);
					bundle.putString("title", getString(R.string.close_msg_clients_groups));
					bundle.putString("message", getString(R.string.close_msg_clients_groups_message));
					delDlg.setArguments(bundle);
					delDlg.show(getActivity().getFragmentManager(), "delDlg");
				break;
		}
	}

	/**
	 * getListPosition, inherited from the drag-sort adapter, maps a cursor row to where it
	 * currently sits in the list after drags.
	 */
	private class MAdapter extends SimpleDragSortCursorAdapter{
		/** True once a row was dropped in a new place. */
		boolean dragged = false;

		private MAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
		}

		@Override
		public void drop(int from, int to) {
			super.drop(from, to);
			dragged = true;
		}

		private void persistChanges(){
			Cursor cursor = this.getCursor();

			// Rewinds to before the first row, so the loop visits every row starting at position
			// 0.
			cursor.moveToPosition(-1);

			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

			while (cursor.moveToNext()){
				// Example: with A (sort 0), B (1) and C (2), dragging C to the top maps cursor
				// positions 0, 1 and 2 to list positions 1, 2 and 0. All three rows differ from
				// their stored sort, so A=1, B=2 and C=0 are written.
				int listPosition = this.getListPosition(cursor.getPosition());

				// Only rows whose stored sort differs from their list index get it as new sort value.
				if(cursor.isNull(cursor.getColumnIndex("sort")) || listPosition!=cursor.getInt(cursor.getColumnIndex("sort"))){
					db.execSQL("UPDATE clients_groups SET sort = " + listPosition + ", updated = 0 WHERE _id = " + cursor.getInt(cursor.getColumnIndex("_id")));
				}
			}

			DatabaseManager.getInstance().closeDatabase();
		}
	}

}
