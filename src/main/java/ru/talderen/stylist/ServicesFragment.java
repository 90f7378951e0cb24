/*
 * Shows the rows of the SQLite table "services" that are not soft-deleted in a drag-sortable list,
 * and lets the user add, edit, soft-delete and reorder them. onCreateView wires the views and
 * calls getServices. getServices queries the table and attaches a fresh MAdapter, which uses
 * Binder to draw the paint flag and the price. The context menu either loads a row into the form,
 * switching it to edit mode, or opens a HelperDialog for deletion. The fields isPaint and
 * editServiceID carry the form's state between clicks. Every openDatabase here is paired with a
 * closeDatabase, and the list's own cursor holds one open until getServices replaces it or the
 * fragment is destroyed.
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
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;

import java.util.Locale;

import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.helpers.HelperDialog;

/**
 * The form at the top has two modes. In add mode only imgAddService is visible. In edit mode
 * imgEditService and imgCancelService are visible instead. Editing, cancelling and a successful
 * edit save switch between the two by changing visibility.
 */
public class ServicesFragment extends Fragment implements View.OnClickListener{

    DragSortListView lvServices;
    EditText etServiceName, etServicePrice;
    ImageView imgAddService;
    ImageView imgEditService;
    ImageView imgCancelService;
    ImageView imgCloseMsg;
    ImageView imgPaint;
    SimpleDragSortCursorAdapter sAdapter;
    Helper helper;
    DialogFragment helperDialog;
    LinearLayout lnServiceMessage;
    /**
     * A single binder is reused by every adapter that getServices builds.
     */
    private Binder binder;

    /**
     * These ids are given to the context menu items and matched in onContextItemSelected.
     */
    final int MENU_DELETE_SERVICE = 1;
    final int MENU_EDIT_SERVICE = 2;

    /**
     * Paint flag for the next insert or update, either 0 or 1. imgPaint toggles it, loading a row
     * copies it, and a save or cancel resets it.
     */
    int isPaint = 0;
    /**
     * _id of the row loaded for editing, or 0 when none is loaded. It is used in the UPDATE's
     * WHERE clause and in the duplicate-name check.
     */
    int editServiceID = 0;

    public ServicesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.services_list, null);
        lvServices = (DragSortListView) v.findViewById(R.id.lvServices);
        etServiceName = (EditText) v.findViewById(R.id.etServiceName);
        etServicePrice = (EditText) v.findViewById(R.id.etServicePrice);
        imgAddService = (ImageView) v.findViewById(R.id.imgAddService);
        imgEditService = (ImageView) v.findViewById(R.id.imgEditService);
        imgCancelService = (ImageView) v.findViewById(R.id.imgCancelService);
        imgPaint = (ImageView) v.findViewById(R.id.imgPaint);
        imgCloseMsg = (ImageView) v.findViewById(R.id.imgCloseMsg);

        lnServiceMessage = (LinearLayout) v.findViewById(R.id.lnServiceMessage);

        imgAddService.setOnClickListener(this);
        imgEditService.setOnClickListener(this);
        imgCancelService.setOnClickListener(this);
        imgPaint.setOnClickListener(this);
        imgCloseMsg.setOnClickListener(this);

        helper = new Helper(getActivity());

        binder = new Binder();
        helperDialog = new HelperDialog();

        // A non-zero stored value hides the help block. closeMsg stores 1 when its answer is 2.
        int closed_message = OptionsBase.getInt("closed_message_services", 0);
        lnServiceMessage.setVisibility(closed_message != 0 ? View.GONE : View.VISIBLE);

        helper.setTitle(getResources().getString(R.string.services_title));
        getServices();
        return v;
    }

    /**
     * Drag order is saved here and before a reload that follows a drag, so reordering lands in
     * the database when the fragment pauses. The cast holds because getServices always assigns
     * an MAdapter.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((MAdapter) sAdapter).persistChanges();
    }

    /** Releases the list's cursor and its open of the database. */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // sAdapter is null only if the view was never created, and in that case no cursor or
        // database open is held.
        if (sAdapter == null) return;
        sAdapter.getCursor().close();
        DatabaseManager.getInstance().closeDatabase();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a fresh adapter each time, so every insert, update or delete reloads the list. An
     * order dragged on screen is stored first, and the replaced adapter's cursor and its open of
     * the database are released. Soft-deleted rows (del = 1) are left out.
     */
    public void getServices() {
        // The old cursor is kept so it can be closed after the new adapter takes over.
        Cursor old = sAdapter == null ? null : sAdapter.getCursor();
        // The new query rereads the sort column, so a drag that has not been stored would be lost
        // in the reload.
        if (old != null && ((MAdapter) sAdapter).dragged) ((MAdapter) sAdapter).persistChanges();
        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .query("services", null, "del = 0", null, null, null, "sort,name");
        registerForContextMenu(lvServices);
        // These columns are bound by position to the views in "to". Binder handles paint and price
        // itself, and name falls through to default text binding.
        String[] from = new String[]{"name", "price", "paint"};
        int[] to = new int[]{R.id.tvServiceName, R.id.tvServicePrice, R.id.imgServicePaint};
        sAdapter = new MAdapter(getActivity(), R.layout.service_item, cursor, from, to, 0);
        sAdapter.setViewBinder(binder);
        lvServices.setAdapter(sAdapter);
        // The old cursor is closed only after the list has the new adapter, so the list never
        // holds a closed cursor.
        if (old != null) {
            old.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        lvServices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, MENU_EDIT_SERVICE, 0, R.string.edit);
        menu.add(0, MENU_DELETE_SERVICE, 0, R.string.delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // For a cursor adapter, acmi.id is the row's _id column.
        AdapterView.AdapterContextMenuInfo acmi =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case MENU_EDIT_SERVICE:
                editServiceID = (int) acmi.id;
                Cursor cursor = DatabaseManager.getInstance().openDatabase().query("services", null, "_id = '" + editServiceID + "'", null, null, null, "name");

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // isPaint takes the stored flag so that the imgPaint toggle continues from
                        // the row's value.
                        int paint = cursor.getInt(cursor.getColumnIndex("paint"));
                        isPaint = paint;
                        imgPaint.setActivated(paint == 1);
                        etServiceName.setText(cursor.getString(cursor.getColumnIndex("name")));
                        etServicePrice.setText(cursor.getString(cursor.getColumnIndex("price")));
                        imgEditService.setVisibility(View.VISIBLE);
                        imgCancelService.setVisibility(View.VISIBLE);
                        imgAddService.setVisibility(View.GONE);
                    }
                    cursor.close();
                }
                // This runs even when the cursor is null, which keeps it paired with the
                // openDatabase above.
                DatabaseManager.getInstance().closeDatabase();
                break;
            case MENU_DELETE_SERVICE:
                // The dialog receives the row id and the DELETE_SERVICE action code through its
                // arguments. No row is changed here.
                Bundle args = new Bundle();
                args.putInt("id", (int) acmi.id);
                args.putInt("class", HelperDialog.DELETE_SERVICE);
                args.putString("title", getString(R.string.deleting_service));
                args.putString("message", getString(R.string.deleting_service_message));
                helperDialog.setArguments(args);
                helperDialog.show(getActivity().getFragmentManager(), "delDlg");
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Soft delete: setting del = 1 hides the row from getServices' "del = 0" filter. updated = 0
     * is also written by edits and by reordering.
     */
    public void deleteService(int delete_service_id) {
        ContentValues cv = new ContentValues();
        cv.put("del", 1);
        cv.put("updated", 0);
        DatabaseManager.getInstance().openDatabase().update("services", cv, "_id" + " = " + delete_service_id, null);
        DatabaseManager.getInstance().closeDatabase();
        getServices();
    }

    /**
     * Answer 1 hides the help block for this view only. Answer 2 also stores the flag, so
     * onCreateView keeps it hidden afterwards. Any other answer does nothing.
     */
    public void closeMsg(int dialog_answer) {
        switch (dialog_answer) {
            case 1:
                lnServiceMessage.setVisibility(View.GONE);
                break;
            case 2:
                lnServiceMessage.setVisibility(View.GONE);
                OptionsBase.putInt("closed_message_services", 1);
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgAddService:
                if (!etServiceName.getText().toString().equals("")) {
                    SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
                    // Only non-deleted rows count as duplicates, so a name used by a soft-deleted
                    // row can be reused.
                    Cursor cursor = database.rawQuery("SELECT * FROM services WHERE name = ? AND del = 0", new String[]{etServiceName.getText().toString()});
                    if (cursor.getCount() == 0) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("name", etServiceName.getText().toString());
                        // An empty price is stored as 0.
                        if (etServicePrice.getText().toString().equals("")) {
                            contentValues.put("price", 0);
                        } else {
                            try {
                                // the first separator becomes the decimal point, further separators and spaces are dropped
                                String service_price = etServicePrice.getText().toString();
                                // Example: "1 234,56" becomes "1 234*56", then "1234*56", then
                                // "1234.56". In "1.234,5" the dot comes first, so the result is
                                // "1.2345".
                                service_price = service_price.replaceFirst("[.,]", "*");
                                service_price = service_price.replaceAll("[.,]", "");
                                service_price = service_price.replaceAll(" ", "");
                                service_price = service_price.replace("*", ".");
                                float price = Float.parseFloat(service_price);
                                contentValues.put("price", price);
                            }catch (NumberFormatException e){
                                contentValues.put("price", 0);
                            }
                        }
                        contentValues.put("paint", isPaint);
                        etServiceName.setText("");
                        etServicePrice.setText("");
                        imgPaint.setActivated(false);
                        database.insert("services", null, contentValues);
                        // The list reloads with the new row in place. The form has already been
                        // cleared, but isPaint is reset only after the reload.
                        getServices();
                        isPaint = 0;
                    } else {
                        Toast.makeText(getActivity(), R.string.services_isset_service, Toast.LENGTH_LONG).show();
                    }
                    cursor.close();
                    DatabaseManager.getInstance().closeDatabase();
                } else {
                    Toast.makeText(getActivity(), R.string.no_empty_name_service, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.imgPaint:
                // The activation is set from the old value before the flip. With isPaint at 0 the
                // icon becomes active, and then isPaint becomes 1.
                imgPaint.setActivated(isPaint == 0);
                isPaint = isPaint == 1 ? 0 : 1;
                break;
            case R.id.imgCancelService:
                // Returns the form to add mode without writing anything.
                isPaint = 0;
                etServiceName.setText("");
                etServicePrice.setText("");
                imgPaint.setActivated(false);
                imgEditService.setVisibility(View.GONE);
                imgCancelService.setVisibility(View.GONE);
                imgAddService.setVisibility(View.VISIBLE);
                break;
            case R.id.imgEditService:
                if (!etServiceName.getText().toString().equals("")) {
                    SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
                    Cursor cursor = database.rawQuery("SELECT * FROM services WHERE name = ? AND del = 0", new String[]{etServiceName.getText().toString()});
                    // a service with the same name may only be the one being edited
                    boolean can_save = true;
                    // Only the first match is checked. Example: while editing id 5 named "Cut",
                    // keeping "Cut" matches id 5 and the save proceeds. Renaming it to a name held
                    // by id 7 is refused.
                    if (cursor.getCount() != 0) {
                        cursor.moveToFirst();
                        can_save = cursor.getInt(cursor.getColumnIndex("_id")) == editServiceID;
                    }
                    if (can_save) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("name", etServiceName.getText().toString());
                        if (etServicePrice.getText().toString().equals("")) {
                            contentValues.put("price", 0);
                        } else {
                            try {
                                String service_price = etServicePrice.getText().toString();
                                service_price = service_price.replaceFirst("[.,]", "*");
                                service_price = service_price.replaceAll("[.,]", "");
                                service_price = service_price.replaceAll(" ", "");
                                service_price = service_price.replace("*", ".");
                                float price = Float.parseFloat(service_price);
                                contentValues.put("price", price);
                            }catch (NumberFormatException e){
                                contentValues.put("price", 0);
                            }
                        }
                        contentValues.put("paint", isPaint);
                        contentValues.put("updated", 0);
                        etServiceName.setText("");
                        etServicePrice.setText("");
                        // The row is identified by editServiceID, which was set when the row was
                        // loaded from the context menu.
                        database.update("services", contentValues, "_id = " + editServiceID, null);
                        getServices();
                        isPaint = 0;
                        // Clears the edit state so the next save from the form is an insert again.
                        editServiceID = 0;
                        imgPaint.setActivated(false);
                        imgEditService.setVisibility(View.GONE);
                        imgCancelService.setVisibility(View.GONE);
                        imgAddService.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(getActivity(), R.string.services_isset_service, Toast.LENGTH_LONG).show();
                    }
                    cursor.close();
                    DatabaseManager.getInstance().closeDatabase();
                } else {
                    Toast.makeText(getActivity(), R.string.no_empty_name_service, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.imgCloseMsg:
                // The same dialog instance used for deletion receives a new set of arguments that
                // carries the CLOSE_MSG_SERVICE code.
                Bundle args = new Bundle();
                args.putInt("isNeutral", 1);
                args.putInt("class", HelperDialog.CLOSE_MSG_SERVICE);
                args.putString("title", getString(R.string.dialog_close_help_title));
                args.putString("message", getString(R.string.dialog_close_help_message));
                helperDialog.setArguments(args);
                helperDialog.show(getActivity().getFragmentManager(), "delDlg");
                break;
        }
    }

    /**
     * Adapter that records whether a drag happened and writes the on-screen order back into the
     * sort column.
     */
    private class MAdapter extends SimpleDragSortCursorAdapter {
        private Context mContext;
        /** Set once a row is dragged, so a reload stores the new order first. */
        boolean dragged;

        public MAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flag) {
            super(context, layout, c, from, to, flag);

            mContext = context;
        }

        @Override
        public void drop(int from, int to) {
            // super.drop reorders the adapter's mapping from list positions to cursor positions.
            // The cursor and the database are left as they are.
            super.drop(from, to);
            dragged = true;
        }

        /**
         * Walks the cursor in query order and stores each row's current list position as its sort
         * value. Example: cursor rows A, B, C with C dragged to the top are stored as A = 1, B =
         * 2, C = 0, so the next query returns C, A, B. Every row is rewritten, even when nothing
         * was dragged.
         */
        public void persistChanges() {
            Cursor cursor = MAdapter.this.getCursor();
            // Rewinding to -1 makes moveToNext start at the first row, wherever the adapter left
            // the cursor.
            cursor.moveToPosition(-1);
            int position;
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            while (cursor.moveToNext()) {
                position = cursor.getPosition();
                database.execSQL("UPDATE services SET sort = " + getListPosition(position) + ", updated = " + 0 + " WHERE _id = " + cursor.getInt(cursor.getColumnIndex("_id")));
            }
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Custom binding for the paint icon and the price text. Returning false hands any other view
     * back to the adapter's default binding.
     */
    class Binder implements SimpleDragSortCursorAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            switch (view.getId()) {
                // this is the ImageView
                case R.id.imgServicePaint:
                    // Any non-zero paint value shows the icon as activated.
                    view.setActivated(cursor.getInt(columnIndex) != 0);
                    return true;
            }
            if (view.getId() == R.id.tvServicePrice) {
                // Whole prices are shown without decimals and others with two: 250.0 shows as
                // "250" and 12.5 as "12.50". Locale.US keeps the decimal point a dot on any device
                // locale.
                float service_price = cursor.getFloat(cursor.getColumnIndex("price"));
                String price = (int) service_price != service_price ?
                        String.format(Locale.US, "%.2f", cursor.getFloat(cursor.getColumnIndex("price"))) : "" + (int) service_price ;
                ((TextView) view).setText(price);
                return true;
            }
            return false;
        }
    }
}
