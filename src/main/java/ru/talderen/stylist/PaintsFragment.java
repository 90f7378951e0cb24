/*
 * Lists paints from the SQLite database in a grid, one group at a time, and lets the user pick a
 * paint or add, edit and soft-delete their own paints. Intent extras choose the mode: type_paint
 * selects the catalog table paints or the user tables paints_user and paint_groups_user, and
 * action getPaint turns a tap on an item into a result for the calling activity. getPaints rebinds
 * the grid for one group and records it in groupPaint, which the sort buttons, the add and edit
 * form and deletePaint use to reload. The group array, filled by getGroups, drives next and
 * previous navigation through the index currentGroup, which survives recreation through the saved
 * state. Colors are written as #RRGGBB strings and parsed back with Color.parseColor, both in the
 * form and in the inner Binder.
 */
package ru.talderen.stylist;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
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
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;

import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.helpers.HelperDialog;

public class PaintsFragment extends Fragment implements View.OnClickListener {

    /**
     * Passed as the ORDER BY clause of the catalog query in getPaints and persisted under the
     * option key paint_sort; the code sets it to "sort" or "name", with "sort" as the default.
     */
    String sort;
    /**
     * Group names in query order, indexed by currentGroup; it stays empty with groupCount 0 until
     * getGroups fills both, so next and previous do nothing before that.
     */
    String[] group = new String[0];
    /**
     * editPaintID holds the _id of the user paint loaded into the form for editing; 0 means no
     * edit is in progress.
     */
    int groupCount = 0, currentGroup = 0, editPaintID = 0;
    final int MENU_DELETE_PAINT_USER = 1;
    final int MENU_EDIT_PAINT_USER = 2;

    final int COLOR_DEFAULT = 0;
    /**
     * Colour chosen in the form as an ARGB int; the value 0 (COLOR_DEFAULT) stands for "nothing
     * chosen yet", which adding replaces with a fixed colour and editing refuses.
     */
    int color = COLOR_DEFAULT;

    String groupPaint, actionForPaint, typePaint;

    GridView gvPaints;

    ImageView btGroup_next;
    ImageView btGroup_prev;
    TextView tvNameGroup;
    TextView tvInformer;
    Button btGetColors;
    EditText etColorName;
    ImageView imgAddPaint;
    ImageView imgEditPaint;
    ImageView imgCancelPaint;
    ImageView imgColorOk;
    ImageView imgColorCancel;
    TextView tvSortStend;
    TextView tvSortName;
    RelativeLayout Bottom_Menu;
    RelativeLayout rlColorDialog;
    RelativeLayout rlAddPaint;

    // цвет
    TextView tvGetColor;
    ColorPicker picker;
    SaturationBar saturationBar;
    ValueBar valueBar;

    Helper helper;
    HelperDialog helperDialog;
    private Binder binder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View myView = inflater.inflate(R.layout.paints, null);

        btGroup_next = myView.findViewById(R.id.btGroup_next);
        btGroup_prev = myView.findViewById(R.id.btGroup_prev);
        tvNameGroup = myView.findViewById(R.id.tvNameGroup);
        tvInformer = myView.findViewById(R.id.tvInformer);
        btGetColors = myView.findViewById(R.id.btGetColor);
        tvSortStend = myView.findViewById(R.id.tvSortStend);
        tvSortName = myView.findViewById(R.id.tvSortName);
        Bottom_Menu = myView.findViewById(R.id.Bottom_Menu);
        rlColorDialog = myView.findViewById(R.id.rlColorDialog);
        rlAddPaint = myView.findViewById(R.id.rlAddPaint);
        gvPaints = myView.findViewById(R.id.gvPaints);
        etColorName = myView.findViewById(R.id.etColorName);
        imgAddPaint = myView.findViewById(R.id.imgAddPaint);
        imgEditPaint = myView.findViewById(R.id.imgEditPaint);
        imgCancelPaint = myView.findViewById(R.id.imgCancelPaint);

        tvGetColor = myView.findViewById(R.id.tvGetColor);
        imgColorOk = myView.findViewById(R.id.imgColorOk);
        imgColorCancel = myView.findViewById(R.id.imgColorCancel);

        picker = (ColorPicker) myView.findViewById(R.id.colorPicker);
        saturationBar = (SaturationBar) myView.findViewById(R.id.SaturationBar);
        valueBar = (ValueBar) myView.findViewById(R.id.valueBar);

        // Linking the saturation and value bars to the picker makes their changes feed into
        // picker.getColor(), which the OK button reads.
        picker.addSaturationBar(saturationBar);
        picker.addValueBar(valueBar);
        picker.setShowOldCenterColor(false);
        
        imgAddPaint.setOnClickListener(this);
        imgEditPaint.setOnClickListener(this);
        imgCancelPaint.setOnClickListener(this);
        tvGetColor.setOnClickListener(this);
        imgColorOk.setOnClickListener(this);
        imgColorCancel.setOnClickListener(this);
        btGetColors.setOnClickListener(this);

        btGroup_next.setOnClickListener(this);
        btGroup_prev.setOnClickListener(this);

        tvSortStend.setOnClickListener(this);
        tvSortName.setOnClickListener(this);

        // The stored order is restored here and shown by highlighting one of the two sort labels;
        // the same pair of backgrounds is swapped in onClick when the order changes.
        sort = OptionsBase.getString("paint_sort", "sort");
        if (sort.equals("sort")) {
            tvSortStend.setBackgroundResource(R.drawable.border_call_detect_2);
            tvSortName.setBackgroundResource(R.drawable.border_bg_white_radius);
        } else {
            tvSortStend.setBackgroundResource(R.drawable.border_bg_white_radius);
            tvSortName.setBackgroundResource(R.drawable.border_call_detect_2);
        }

        helper = new Helper(getActivity());

        binder = new Binder();
        helperDialog = new HelperDialog();

        // Defaults for absent extras: action "paint" (plain browsing), type_paint "internet"
        // (catalog) and group_paint "Topshic".
        Intent intent = getActivity().getIntent();
        actionForPaint = intent.getStringExtra("action");
        if (actionForPaint == null) actionForPaint = "paint";
        if (actionForPaint.equals("getPaint")) {
            helper.setTitle(getResources().getString(R.string.paints_title2));
        } else {
            helper.setTitle(getResources().getString(R.string.paints_title1));
        }

        typePaint = intent.getStringExtra("type_paint");
        if (typePaint == null) typePaint = "internet";

        groupPaint = intent.getStringExtra("group_paint");
        if (groupPaint == null) groupPaint = "Topshic";

        // Only the index of the group is restored; the group list itself is not saved, so it is
        // valid again only after getGroups has refilled group.
        if (savedInstanceState == null) {
            currentGroup = 0;
        } else {
            currentGroup = savedInstanceState.getInt("current_group");
        }

        // User paints hide Bottom_Menu and show the add form; catalog paints do the reverse.
        if (typePaint.equals("user")) {
            Bottom_Menu.setVisibility(View.GONE);
            rlAddPaint.setVisibility(View.VISIBLE);
        } else {
            Bottom_Menu.setVisibility(View.VISIBLE);
            rlAddPaint.setVisibility(View.GONE);
        }

        // The first list shown is the group named in the intent, not group[currentGroup], because
        // group is still empty at this point.
        getPaints(groupPaint);

        return myView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("current_group", currentGroup);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Same download screen as the btGetColor button, with the same request code 7 that
        // onActivityResult checks.
        if (item.getItemId() == R.id.iPaints) {
            Intent intentGetColors = new Intent(getActivity(), GetColors.class);
            startActivityForResult(intentGetColors, 7);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The query is picked by the argument, not by the field typePaint, while getPaints still
     * branches on the field. The user query aliases name as type so one column read serves both
     * tables. currentGroup must be below the new count, since group[currentGroup] is loaded
     * straight away.
     */
    public void getGroups(String typePaint) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String sQuery;
        // For example, catalog rows with types A, A, B give group = {A, B} and groupCount 2.
        if (typePaint.equals("internet")) sQuery = "SELECT distinct(type) FROM paints";
        else sQuery = "SELECT name as type FROM paint_groups_user WHERE del = 0";

        Cursor c = db.rawQuery(sQuery, null);

        groupCount = c.getCount();
        // With no groups the grid and bottom menu are hidden and the informer text and download
        // button are shown in their place.
        if (groupCount != 0) {
            group = new String[groupCount];
            if (c.moveToFirst()) {
                int i = 0;
                do {
                    group[i] = c.getString(c.getColumnIndex("type"));
                    i++;
                } while (c.moveToNext());
            }

            getPaints(group[currentGroup]);

            tvInformer.setVisibility(View.GONE);
            btGetColors.setVisibility(View.GONE);

            gvPaints.setVisibility(View.VISIBLE);
            Bottom_Menu.setVisibility(View.VISIBLE);

        } else {
            tvNameGroup.setText("");
            tvInformer.setText(R.string.paints_no_load_paints);

            tvInformer.setVisibility(View.VISIBLE);
            btGetColors.setVisibility(View.VISIBLE);

            gvPaints.setVisibility(View.GONE);
            Bottom_Menu.setVisibility(View.GONE);
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    public void getPaints(String group) {

        Cursor c;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        tvNameGroup.setText(group);
        // The sort buttons and the paint form reload the group shown now.
        groupPaint = group;

        // Only the catalog query is ordered by sort; the user query has no ORDER BY, so the sort
        // buttons do not change its order.
        if (typePaint.equals("internet")) {
            c = db.query("paints", null, "type = ?", new String[] {group}, null, null, sort);
        } else {
            // The context menu (edit, delete) is registered only in the user branch, so long
            // presses act only on user paints.
            registerForContextMenu(gvPaints);
            // The LEFT JOIN with pg.name = ? keeps only paints whose group has that name, and
            // p.del = 0 hides soft-deleted paints.
            String sQuery = "SELECT p.* FROM paints_user p " +
                            "LEFT JOIN paint_groups_user pg ON (pg._id = p.id_group) " +
                            "WHERE pg.name = ? AND p.del = 0";

            String[] params = new String[] {group};

            c = db.rawQuery(sQuery, params);
        }

        String[] from = { "name", "color" };
        int[] to = { R.id.tvPaintName, R.id.tvPaintColor };

        // SimpleCursorAdapter needs an _id column in the cursor; its value is the id passed to
        // onItemClick below. The cursor stays open while the adapter uses it.
        SimpleCursorAdapter scAdapter = new SimpleCursorAdapter(getActivity(), R.layout.paint_list, c, from, to);
        // Binder paints tvPaintColor with the stored colour instead of showing the colour string
        // as text.
        scAdapter.setViewBinder(binder);
        gvPaints.setAdapter(scAdapter);

        gvPaints.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In browsing mode a tap does nothing; in getPaint mode the row _id and the paint
                // type are returned and the host activity is finished.
                if (actionForPaint.equals("getPaint")) {
                    Intent intent = new Intent();
                    intent.putExtra("id_paint", id);
                    intent.putExtra("type_paint", typePaint);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, MENU_EDIT_PAINT_USER, 0, R.string.edit);
        menu.add(0, MENU_DELETE_PAINT_USER, 0, R.string.delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        SQLiteDatabase db;
        Cursor c;

        switch (item.getItemId()) {
            case MENU_EDIT_PAINT_USER:
                db = DatabaseManager.getInstance().openDatabase();

                // acmi.id is the _id of the long-pressed row, taken from the adapter's cursor.
                editPaintID = (int)acmi.id;
                c = db.query("paints_user", null, "_id = '" + editPaintID + "'", null, null, null, "name");
                if (c != null) {
                    if (c.moveToFirst()) {
                        // Color.parseColor accepts the #RRGGBB strings this class writes, so the
                        // loaded colour never equals COLOR_DEFAULT and editing can proceed.
                        color = Color.parseColor(c.getString(c.getColumnIndex("color")));

                        tvGetColor.setBackgroundColor(color);
                        etColorName.setText(c.getString(c.getColumnIndex("name")));
                        picker.setColor(color);

                        // Puts the form into edit mode: edit and cancel are shown and add is
                        // hidden until a save or cancel restores it.
                        imgEditPaint.setVisibility(View.VISIBLE);
                        imgCancelPaint.setVisibility(View.VISIBLE);
                        imgAddPaint.setVisibility(View.GONE);
                    }

                    c.close();
                }

                DatabaseManager.getInstance().closeDatabase();
                break;
            case MENU_DELETE_PAINT_USER:
                // The confirmation dialog gets the paint id and the code DELETE_PAINT_USER in its
                // arguments; deletePaint does the delete itself for such an id.
                Bundle args = new Bundle();
                args.putInt("id", (int)acmi.id);
                args.putInt("class", HelperDialog.DELETE_PAINT_USER);
                args.putString("title", getString(R.string.deleting_paint_user));
                args.putString("message", getString(R.string.deleting_paint_user_message));
                helperDialog.setArguments(args);
                helperDialog.show(getActivity().getFragmentManager(),"delDlg");
                break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Soft delete: del = 1 makes the row vanish from the user query, which filters on del = 0;
     * updated is reset to 0, as an edit also does. The grid is then reloaded for groupPaint.
     */
    public void deletePaint(int id) {
        ContentValues cv = new ContentValues();
        cv.put("del", 1);
        cv.put("updated", 0);

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.update("paints_user", cv, "_id = " + id, null);
        DatabaseManager.getInstance().closeDatabase();

        getPaints(groupPaint);
    }

    @Override
    public void onClick(View v) {

        Intent intentGetColors;

        switch (v.getId()) {
            case R.id.btGroup_next:
                // Navigation wraps around: with groupCount 3, next from index 2 gives 3, which is
                // reset to 0; previous from 0 gives -1, which becomes 2.
                if (groupCount != 0) {
                    currentGroup ++;
                    if (currentGroup > groupCount - 1) currentGroup = 0;

                    getPaints(group[currentGroup]);
                }
                break;
            case R.id.btGroup_prev:
                if (groupCount != 0) {
                    currentGroup --;
                    if (currentGroup < 0) currentGroup = groupCount - 1;

                    getPaints(group[currentGroup]);
                }
                break;

            case R.id.btGetColor:
                intentGetColors = new Intent(getActivity(), GetColors.class);
                startActivityForResult(intentGetColors, 7);
                break;

            case R.id.imgAddPaint:
                // An empty name is refused with a toast before the database is opened.
                if (!etColorName.getText().toString().equals("")) {

                    // With no colour picked, a fixed fallback colour is stored instead of 0.
                    if (color == COLOR_DEFAULT) color = Color.parseColor("#feffff");

                    SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                    // The group row is looked up by the shown group's name; if no group has that
                    // name, nothing is inserted and no message is shown.
                    Cursor groupCursor = db.query("paint_groups_user", null, "name = ?", new String[] {groupPaint}, null, null, "name");

                    if (groupCursor != null) {
                        if (groupCursor.moveToFirst()) {

                            // Duplicate check: a name may appear only once within a group, so an
                            // existing row with the same name blocks the insert.
                            String sQuery = "SELECT * FROM paints_user " +
                                            "WHERE id_group = " + groupCursor.getInt(groupCursor.getColumnIndex("_id")) + " AND name = ?";

                            String[] params = new String[] {etColorName.getText().toString()};

                            Cursor c = db.rawQuery(sQuery, params);

                            if (c.getCount() == 0) {
                                ContentValues cv = new ContentValues();
                                cv.put("id_group", groupCursor.getInt(groupCursor.getColumnIndex("_id")));
                                cv.put("name", etColorName.getText().toString());
                                // The mask drops the alpha byte so only six hex digits are stored,
                                // e.g. 0xFF3366CC becomes "#3366CC".
                                cv.put("color", String.format("#%06X", 0xFFFFFF & color));

                                tvGetColor.setBackgroundResource(R.drawable.border_bg_white);
                                etColorName.setText("");

                                db.insert("paints_user", null, cv);
                                // The grid is reloaded after the insert so the new row appears,
                                // and color is then reset so the next add starts with nothing
                                // chosen.
                                getPaints(groupPaint);
                                color = COLOR_DEFAULT;
                            } else {
                                Toast toast = Toast.makeText(getActivity(), R.string.user_paints_isset_paint, Toast.LENGTH_LONG);
                                toast.show();
                            }

                            c.close();
                        }
                        groupCursor.close();
                    }
                    DatabaseManager.getInstance().closeDatabase();

                } else {
                    Toast toast = Toast.makeText(getActivity(), R.string.no_empty_name_color, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            case R.id.imgEditPaint:
                if (!etColorName.getText().toString().equals("")) {

                    // When no colour is set the edit is dropped without a message.
                    if (color != COLOR_DEFAULT) {

                        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                        Cursor groupCursor = db.query("paint_groups_user", null, "name = ?", new String[] {groupPaint}, null, null, "name");

                        if (groupCursor != null) {
                            if (groupCursor.moveToFirst()) {

                                boolean isUpdate;
                                String sQuery = "SELECT * FROM paints_user " +
                                                "WHERE id_group = " + groupCursor.getInt(groupCursor.getColumnIndex("_id")) + " AND name = ?";

                                String[] params = new String[] {etColorName.getText().toString()};

                                Cursor c = db.rawQuery(sQuery, params);

                                // If no paint in the group has the new name the update goes ahead;
                                // otherwise the first match's _id column is compared with
                                // editPaintID, so the edited paint may keep its own name.
                                if (c.getCount() != 0) {
                                    c.moveToFirst();
                                    isUpdate = c.getInt(groupCursor.getColumnIndex("_id")) == editPaintID;
                                } else {
                                    isUpdate = true;
                                }

                                if (isUpdate) {
                                    ContentValues cv = new ContentValues();
                                    cv.put("name", etColorName.getText().toString());
                                    cv.put("color", String.format("#%06X", 0xFFFFFF & color));
                                    cv.put("updated", 0);

                                    tvGetColor.setBackgroundResource(R.drawable.border_bg_white);
                                    etColorName.setText("");

                                    // After the update the form returns to add mode and
                                    // editPaintID to 0, ending the edit.
                                    db.update("paints_user", cv, "_id = " + editPaintID, null);
                                    getPaints(groupPaint);

                                    color = COLOR_DEFAULT;
                                    editPaintID = 0;

                                    imgEditPaint.setVisibility(View.GONE);
                                    imgCancelPaint.setVisibility(View.GONE);
                                    imgAddPaint.setVisibility(View.VISIBLE);
                                } else {
                                    Toast toast = Toast.makeText(getActivity(), R.string.user_paints_isset_paint, Toast.LENGTH_LONG);
                                    toast.show();
                                }

                                c.close();

                            } else {
                                Toast toast = Toast.makeText(getActivity(), R.string.no_change_color, Toast.LENGTH_LONG);
                                toast.show();
                            }
                            groupCursor.close();
                        }

                        DatabaseManager.getInstance().closeDatabase();
                    }

                } else {
                    Toast toast = Toast.makeText(getActivity(), R.string.no_empty_name_color, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            case R.id.imgCancelPaint:
                // Clears the chosen colour and name and returns the form to add mode.
                color = COLOR_DEFAULT;

                tvGetColor.setBackgroundResource(R.drawable.border_bg_white);
                etColorName.setText("");

                imgEditPaint.setVisibility(View.GONE);
                imgCancelPaint.setVisibility(View.GONE);
                imgAddPaint.setVisibility(View.VISIBLE);
                break;

            case R.id.tvGetColor:
                // The picker overlay only opens here; color changes only when OK is pressed, and
                // cancel keeps the previous choice.
                rlColorDialog.setVisibility(View.VISIBLE);
                break;
            case R.id.imgColorCancel:
                rlColorDialog.setVisibility(View.GONE);
                break;
            case R.id.imgColorOk:
                color = picker.getColor();
                tvGetColor.setBackgroundColor(color);
                rlColorDialog.setVisibility(View.GONE);
                break;
            case R.id.tvSortStend:
                // Changing the order saves it, swaps the highlight and reloads the current group;
                // pressing the already active label does nothing.
                if (!sort.equals("sort")) {
                    sort = "sort";
                    OptionsBase.putString("paint_sort", "sort");
                    tvSortStend.setBackgroundResource(R.drawable.border_call_detect_2);
                    tvSortName.setBackgroundResource(R.drawable.border_bg_white_radius);
                    getPaints(groupPaint);
                }
                break;
            case R.id.tvSortName:
                if (!sort.equals("name")) {
                    sort = "name";
                    OptionsBase.putString("paint_sort", "name");
                    tvSortStend.setBackgroundResource(R.drawable.border_bg_white_radius);
                    tvSortName.setBackgroundResource(R.drawable.border_call_detect_2);
                    getPaints(groupPaint);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a returned Intent with request code 7 and RESULT_OK counts as a finished download.
        // Groups are then reloaded from the catalog.
        if (data != null && resultCode == Activity.RESULT_OK) {
            if (requestCode == 7) {
                Toast toast = Toast.makeText(getActivity(), R.string.get_colors_download_complete, Toast.LENGTH_LONG);
                toast.show();
                getGroups("internet");
            }
        }
    }

    /**
     * Maps the colour column to a background colour on tvPaintColor; returning false for other
     * views leaves them to the adapter's default text binding, which shows the name.
     */
    class Binder implements SimpleCursorAdapter.ViewBinder {

        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            if(view.getId() == R.id.tvPaintColor) {
                // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so
                // every row's color must be in a form it accepts, such as #RRGGBB.
                view.setBackgroundColor(Color.parseColor( cursor.getString(columnIndex)));
                return true;
            }
            return false;
        }
    }
}
