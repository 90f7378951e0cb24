/*
 * Shows two grids of paint groups. The first holds downloaded groups, one per distinct type value
 * in the paints table; the second holds the user's own groups from paint_groups_user that are not
 * marked deleted. Tapping a group opens the Paints activity for a result, passing the action mode,
 * the grid kind and the group's name. When a paint id comes back, it is relayed with the kind and
 * service_id to whoever started the host activity, and the host finishes. The user grid has a
 * context menu for renaming, through the shared name field and the edit/cancel buttons, and for
 * deleting after a HelperDialog confirmation.
 */
package ru.talderen.stylist;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentValues;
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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.helpers.HelperDialog;

public class PaintGroupsFragment extends Fragment implements View.OnClickListener {
    /**
     * Context-menu item ids. They share numbers with the request codes below, but the two sets are
     * never compared with each other.
     */
    final int MENU_DELETE_GROUP = 1;
    final int MENU_EDIT_GROUP = 2;
    /**
     * Request codes that tell onActivityResult which grid the picked paint came from, or that
     * GetColors finished.
     */
    final int REQUEST_CODE_GET_INTERNET_PAINT = 1;
    final int REQUEST_CODE_GET_USER_PAINT = 2;
    final int REQUEST_LOAD_PAINTS = 3;

    DialogFragment delDlg;
    Helper helper;

    GridView listPaintInternet, listPaintUser;
    ImageView imgAddPaintGroup, imgEditPaintGroup, imgCancelPaintGroup, imgDownload;
    Button tvLoadPaints;

    EditText etNameGroup;

    /**
     * id_edit_group_paint is the _id of the user group being renamed, and 0 means no rename is in
     * progress. service_id is echoed back to the caller in getPaint mode.
     */
    int id_edit_group_paint = 0, service_id = 0;
    /**
     * The mode forwarded to Paints. It falls back to "paint" when the host intent has no action
     * extra.
     */
    String actionForPaint;

    /**
     * Fallback for onContextItemSelected when the MenuItem returns no menu info of its own.
     */
    AdapterView.AdapterContextMenuInfo lastMenuInfo = null;


    public PaintGroupsFragment() {
    }

    /**
     * The Fragment's UI is  displayed here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //Set layout
        View view = inflater.inflate(R.layout.paint_groups, null);

        helper = new Helper(getActivity());
        delDlg = new HelperDialog();

        imgAddPaintGroup = (ImageView) view.findViewById(R.id.imgAddPaintGroup);
        imgEditPaintGroup = (ImageView) view.findViewById(R.id.imgEditPaintGroup);
        imgCancelPaintGroup = (ImageView) view.findViewById(R.id.imgCancelPaintGroup);
        tvLoadPaints = (Button) view.findViewById(R.id.tvLoadPaints);
        imgDownload = (ImageView) view.findViewById(R.id.imgDownload);

        etNameGroup = (EditText) view.findViewById(R.id.etNameGroup);
        listPaintInternet = (GridView) view.findViewById(R.id.listPaintInternet);
        listPaintUser = (GridView) view.findViewById(R.id.listPaintUser);


        // Add listener for click event
        imgAddPaintGroup.setOnClickListener(this);
        imgEditPaintGroup.setOnClickListener(this);
        imgCancelPaintGroup.setOnClickListener(this);
        tvLoadPaints.setOnClickListener(this);
        imgDownload.setOnClickListener(this);

        //Get data from intent and view
        Intent intent = getActivity().getIntent();
        // The extras are read from the host activity's intent, because the fragment itself is
        // created without arguments.
        actionForPaint = intent.getStringExtra("action");

        if (actionForPaint == null) {
            actionForPaint = "paint";
        }

        // In getPaint mode the screen is used to pick a paint for a service. service_id defaults
        // to 0 when the extra is absent.
        if (actionForPaint.equals("getPaint")) {
            helper.setTitle(getResources().getString(R.string.paint_groups_title2));
            //Add id_service
            service_id = intent.getIntExtra("service_id", 0);
        } else {
            helper.setTitle(getResources().getString(R.string.paint_groups_title1));
        }

        // Only the user grid gets the context menu, so downloaded groups cannot be renamed or
        // deleted here.
        registerForContextMenu(listPaintUser);

        //init groups
        getGroups();

        //init user groups
        getGroupsUser();

        return view;
    }


    /**
     * Soft-deletes a group and all of its paints (matched by id_group) by setting del to 1 and
     * updated to 0. It then reloads the user grid, whose query hides rows with del set.
     */
    public void delete_group(int group_id) {

        ContentValues cv = new ContentValues();
        cv.put("del", 1);
        cv.put("updated", 0);

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.update("paint_groups_user", cv, "_id = " + group_id, null);
        db.update("paints_user", cv, "id_group = " + group_id, null);
        DatabaseManager.getInstance().closeDatabase();
        getGroupsUser();
    }

    /**
     * Builds the downloaded-groups grid from the paints table with one row per distinct type,
     * ordered by type. The cursor stays open because the adapter reads from it.
     */
    public void getGroups() {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // type is aliased as name so that the same from/to mapping and row layout as the user grid
        // can be used. The _id comes from one of the rows in each type group, which gives
        // SimpleCursorAdapter the _id column it requires.
        Cursor cursor = db.rawQuery("SELECT _id, type as name FROM paints GROUP BY type ORDER BY type", null);

        String[] from = new String[]{"name"};
        int[] to = new int[]{R.id.tvGroupName};
        SimpleCursorAdapter groupsAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.paints_group_list, cursor, from, to);

        listPaintInternet.setAdapter(groupsAdapter);

        // обработчик нажатия на группу
        listPaintInternet.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v,
                                    int position, long id) {

                TextView tvName;
                String itemName;
                // The group is identified to Paints by its displayed name, not by the row id.
                tvName = (TextView) v.findViewById(R.id.tvGroupName);
                itemName = tvName.getText().toString();

                Intent intent = new Intent(getActivity(), Paints.class);
                intent.putExtra("action", actionForPaint);
                intent.putExtra("type_paint", "internet");
                intent.putExtra("group_paint", itemName);
                // The picked paint comes back through onActivityResult under this request code.
                startActivityForResult(intent, REQUEST_CODE_GET_INTERNET_PAINT);
            }
        });
    }

    /**
     * Builds the user-groups grid; it is called again after every add, rename or delete to show
     * the change.
     */
    public void getGroupsUser() {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Groups with del set to 1 are left out, which is how delete_group removes them from view.
        Cursor cursor = db.rawQuery("SELECT * FROM paint_groups_user WHERE del = 0", null);

        String[] from = new String[]{"name"};
        int[] to = new int[]{R.id.tvGroupName};
        SimpleCursorAdapter groupsAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.paints_group_list, cursor, from, to);

        listPaintUser.setAdapter(groupsAdapter);

        // обработчик нажатия на группу
        listPaintUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v,
                                    int position, long id) {

                TextView tvName;
                String itemName;
                tvName = (TextView) v.findViewById(R.id.tvGroupName);
                itemName = tvName.getText().toString();

                Intent intent = new Intent(getActivity(), Paints.class);
                intent.putExtra("action", actionForPaint);
                intent.putExtra("type_paint", "user");
                intent.putExtra("group_paint", itemName);
                startActivityForResult(intent, REQUEST_CODE_GET_USER_PAINT);
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The menu info is saved so that onContextItemSelected can still find the long-pressed row
        // if the MenuItem carries none.
        lastMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

        menu.add(0, MENU_EDIT_GROUP, 0, R.string.edit);
        menu.add(0, MENU_DELETE_GROUP, 0, R.string.delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
// получаем инфу о пункте списка

        AdapterView.AdapterContextMenuInfo acmi =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (acmi == null) {
            acmi = lastMenuInfo;
        }

        if (acmi != null) {
            // распознаем по пункту меню, что нужно делать
            TextView tvName;
            // targetView is the long-pressed grid cell; its text supplies the current name when
            // editing.
            tvName = (TextView) acmi.targetView.findViewById(R.id.tvGroupName);

            switch (item.getItemId()) {

                case MENU_DELETE_GROUP:

                    Bundle params = new Bundle();
                    // acmi.id is the row's _id from the paint_groups_user cursor, narrowed to int.
                    params.putInt("id", (int) acmi.id);
                    // class tells HelperDialog which kind of deletion this confirmation is for.
                    params.putInt("class", HelperDialog.DELETE_PAINT_GROUP);
                    params.putString("title", getString(R.string.deleting_paints_group));
                    params.putString("message", getString(R.string.deleting_paints_group_message));

                    delDlg.setArguments(params);

                    delDlg.show(getActivity().getFragmentManager(), "delDlg");

                    break;

                case MENU_EDIT_GROUP:

                    // Enters rename mode: remembers the group, prefills its name, and swaps the
                    // add button for edit and cancel.
                    id_edit_group_paint = (int) acmi.id;
                    etNameGroup.setText(tvName.getText());
                    imgEditPaintGroup.setVisibility(View.VISIBLE);
                    imgCancelPaintGroup.setVisibility(View.VISIBLE);
                    imgAddPaintGroup.setVisibility(View.GONE);

                    break;
            }
        }

        // The parent's return value is passed on rather than returning true for the handled items.
        return super.onContextItemSelected(item);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // For the two pick codes, only a non-null data intent matters; resultCode is not checked.
        // A return without data leaves this screen open.
        if (requestCode == REQUEST_CODE_GET_INTERNET_PAINT || requestCode == REQUEST_CODE_GET_USER_PAINT) {
            if (data != null) {
                long res_paint_id;

                // A missing id_paint extra yields 0.
                res_paint_id = data.getLongExtra("id_paint", 0);

                Intent intent = new Intent();
                intent.putExtra("id_paint", res_paint_id);

                if (requestCode == REQUEST_CODE_GET_INTERNET_PAINT) {
                    intent.putExtra("type_paint", "internet");
                }
                if (requestCode == REQUEST_CODE_GET_USER_PAINT) {
                    intent.putExtra("type_paint", "user");
                }
                //Add id_service
                intent.putExtra("service_id", service_id);

                // Passes the pick on to the activity that launched the host, then closes the
                // groups screen.
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        } else if (requestCode == REQUEST_LOAD_PAINTS && resultCode == Activity.RESULT_OK) {

            // Reloads the downloaded groups and shows the completion toast once GetColors has
            // downloaded them.
            getGroups();
            Toast toast = Toast.makeText(getActivity(), R.string.get_colors_download_complete, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.imgDownload:
                Intent intentDownload = new Intent(getActivity(), GetColors.class);
                startActivityForResult(intentDownload, REQUEST_LOAD_PAINTS);
                break;

            case R.id.imgAddPaintGroup:

                // Surrounding spaces are trimmed, so "  Blonde " is saved as "Blonde", and a name
                // of only spaces counts as empty.
                String newName = etNameGroup.getText().toString().trim();

                if (!newName.equals("")) {
                    SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                    // The duplicate check has no del filter, so the name of a soft-deleted group
                    // is also rejected.
                    Cursor cursor = db.rawQuery("SELECT * FROM paint_groups_user WHERE name = ?",
                            new String[]{newName});

                    if (cursor.getCount() == 0) {
                        ContentValues cv = new ContentValues();
                        cv.put("name", newName);
                        // Only name is set on the new row.
                        db.insert("paint_groups_user", null, cv);
                        etNameGroup.setText("");
                        getGroupsUser();
                    } else {
                        Toast toast = Toast.makeText(getActivity(), R.string.paint_groups_isset_groups, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    cursor.close();
                    DatabaseManager.getInstance().closeDatabase();
                } else {
                    Toast toast = Toast.makeText(getActivity(), R.string.paint_groups_name_not_empty, Toast.LENGTH_LONG);
                    toast.show();
                }

                break;

            case R.id.imgEditPaintGroup:

                // The edit button does nothing unless a rename was started from the context menu.
                if (id_edit_group_paint != 0) {
                    String editedName = etNameGroup.getText().toString().trim();

                    if (!editedName.equals("")) {
                        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                        Cursor cursor = db.rawQuery("SELECT * FROM paint_groups_user WHERE name = ?",
                                new String[]{editedName});

                        // The same duplicate check applies, so keeping a group's current name also
                        // shows the already-exists toast instead of saving.
                        if (cursor.getCount() == 0) {
                            ContentValues cv = new ContentValues();
                            cv.put("name", editedName);
                            cv.put("updated", 0);
                            db.update("paint_groups_user", cv, "_id = " + id_edit_group_paint, null);
                            etNameGroup.setText("");
                            imgEditPaintGroup.setVisibility(View.GONE);
                            imgCancelPaintGroup.setVisibility(View.GONE);
                            imgAddPaintGroup.setVisibility(View.VISIBLE);
                            getGroupsUser();
                            // Resetting the id ends rename mode after a successful save.
                            id_edit_group_paint = 0;
                        } else {
                            Toast toast = Toast.makeText(getActivity(), R.string.paint_groups_isset_groups, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        cursor.close();
                        DatabaseManager.getInstance().closeDatabase();
                    } else {
                        Toast toast = Toast.makeText(getActivity(), R.string.paint_groups_name_not_empty, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }

                break;

            case R.id.imgCancelPaintGroup:

                // Only the form and buttons are reset. id_edit_group_paint keeps its value, and
                // the edit button stays hidden until the context menu starts a new rename.
                etNameGroup.setText("");
                imgEditPaintGroup.setVisibility(View.GONE);
                imgCancelPaintGroup.setVisibility(View.GONE);
                imgAddPaintGroup.setVisibility(View.VISIBLE);

                break;
        }
    }
}
