/*
 * Downloads paint groups from a remote service, lets the user pick groups with checkboxes, then
 * stores the paints of the chosen groups in the local "paints" table. The first button press
 * fetches the groups on a worker thread and posts the checkbox list back to the UI thread through
 * a Handler. The boxes of groups that already have rows in the table start checked, and
 * current_action is set to 1. The second press runs get_colors on a worker thread. It rebuilds the
 * table in one transaction, saves the list of paint types under "paintsInternet", sets the
 * activity result and finishes. groupBoxes and count_groups carry the group list from the first
 * step to the second.
 */
package ru.talderen.stylist;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.helpers.HelperRequest;

public class GetColors extends Activity implements View.OnClickListener {
    HelperRequest request;
    /**
     * Raw response text of the latest infoGet call, overwritten by each request.
     */
    String info;
    TextView tvLoading;
    Button btGetColor;
    /**
     * Length of the last parsed group array; get_colors walks groupBoxes up to this count, so both
     * are set together in get_colors_groups.
     */
    int count_groups = 0;
    CheckBox groupBoxes[];
    /**
     * 0 until the group checkboxes are shown, then 1, so the next press downloads paints. It is
     * written on the UI thread and read on the worker thread.
     */
    int current_action = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // penaltyLog only logs disk and network access made on the main thread and does not stop
        // it; the database queries in the posted runnable below run on the main thread and get
        // logged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites().detectNetwork()
                .penaltyLog().build();
        StrictMode.setThreadPolicy(policy);

        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.get_colors);
        Helper helper = new Helper(this);
        helper.setTitle(getResources().getString(R.string.get_colors_title));

        tvLoading = (TextView) findViewById(R.id.tvLoading);
        btGetColor = (Button) findViewById(R.id.btGetColor);
        btGetColor.setOnClickListener(this);
        // The same HelperRequest serves the connectivity check and both downloads.
        request = new HelperRequest(getBaseContext());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btGetColor:
                // The loading text is shown in both branches. Without a network only its message
                // changes, and the button stays visible for another try.
                tvLoading.setVisibility(View.VISIBLE);
                final LinearLayout rlGroupColors = (LinearLayout) findViewById(R.id.rlGroupColors);
                if (request.isNetworkAvailable()) {
                    tvLoading.setText(R.string.common_message_download);
                    // Hiding the button keeps a second press from starting another worker thread
                    // while one is running.
                    btGetColor.setVisibility(View.GONE);

                    // On the second step the checkbox list is hidden during the download, but the
                    // boxes stay in the layout, so get_colors can still read their checked state.
                    if (current_action == 1) rlGroupColors.setVisibility(View.GONE);

                    // The Handler is created here on the UI thread, so the runnables posted from
                    // the worker thread run where views may be changed.
                    final Handler myHandler = new Handler();
                    new Thread(new Runnable() {
                        public void run() {
                            // Any value other than 0 makes the worker thread run get_colors, which
                            // does its network request and database work off the main thread.
                            if (current_action == 0) {
                                final CheckBox[] result = get_colors_groups();
                                // Null means no group list was parsed: the error is shown and
                                // the button is offered again.
                                if (result == null) {
                                    myHandler.post(new Runnable() {
                                        public void run() {
                                            tvLoading.setText(R.string.common_error_internet);
                                            btGetColor.setVisibility(View.VISIBLE);
                                        }
                                    });
                                } else {
                                    myHandler.post(new Runnable() {
                                        public void run() {
                                            SQLiteDatabase db;
                                            Cursor cursor = null;
                                            // Each openDatabase here is paired with the
                                            // closeDatabase below once all boxes are added.
                                            db = DatabaseManager.getInstance().openDatabase();
                                            for (CheckBox box : result) {
                                                // A box starts checked when the table already holds
                                                // a paint whose type equals the group name. For
                                                // example, rows of type "X" pre-check the box
                                                // labelled "X".
                                                cursor = db.query("paints", null, "type = ?", new String[]{String.valueOf(box.getText())}, null, null, null);
                                                if (cursor.getCount() > 0) box.setChecked(true);
                                                rlGroupColors.addView(box);
                                            }
                                            // Only the cursor from the last loop pass is still
                                            // open at this point.
                                            if (cursor != null) cursor.close();
                                            DatabaseManager.getInstance().closeDatabase();
                                            tvLoading.setVisibility(View.GONE);
                                            btGetColor.setVisibility(View.VISIBLE);
                                            btGetColor.setText(R.string.get_colors_go_download);
                                            // Switch to the second step only after all checkboxes
                                            // are in the layout, because get_colors reads them
                                            // through groupBoxes[].
                                            current_action = 1;
                                        }
                                    });

                                }
                            } else get_colors();
                        }
                    }).start();
                } else {
                    // No thread is started, so current_action and the layout stay as they were.
                    tvLoading.setText(R.string.no_internet);
                }
                break;
        }
    }

    /**
     * Builds one checkbox per group: the text is the group name and the view id is the server id.
     * Returns the groupBoxes field, which keeps its previous value (null at first) when parsing fails.
     */
    public CheckBox[] get_colors_groups() {
        // infoGet is called synchronously on the calling thread, which is why onClick calls this
        // method from a worker thread.
        info = request.infoGet("https://colors-service.example/api/get_color_group/");
        try {
            JSONArray json = new JSONArray(info);
            count_groups = json.length();
            // An empty array sets count_groups to 0 and leaves groupBoxes as it was.
            if (count_groups > 0) {
                groupBoxes = new CheckBox[json.length()];
                for (int i = 0; i < count_groups; i++) {
                    JSONObject group = (JSONObject) json.get(i);
                    if (group != null) {
                        // Boxes are created on the worker thread and are only attached to the
                        // layout later, in the runnable posted to the UI thread.
                        groupBoxes[i] = new CheckBox(this);
                        groupBoxes[i].setText(group.getString("name"));
                        // The view id holds the server's group id; get_colors reads it back with
                        // getId to build the download URL.
                        groupBoxes[i].setId(group.getInt("id"));
                    }
                }
            }
        } catch (Exception e) {
            // A request or parse failure is only logged, and the caller gets whatever groupBoxes
            // already held.
            Log.d("MAS", "Error:" + e.getMessage());
        }


        return groupBoxes;
    }

    /**
     * The table is dropped and recreated before anything is downloaded, in one transaction: a
     * failed download rolls it back to the paints there were and ends with RESULT_CANCELED. If no
     * group is checked, the request is skipped and the table stays empty.
     */
    public void get_colors() {
        SQLiteDatabase db;
        db = DatabaseManager.getInstance().openDatabase();
        int result = RESULT_OK;
        // The drop, the recreate and all inserts share this transaction, so the outcome depends on
        // setTransactionSuccessful below.
        db.beginTransaction();
        db.execSQL("DROP TABLE IF EXISTS paints");
        db.execSQL("create table paints ("
                + "_id integer primary key autoincrement," + "id_site integer," + "color text," + "type text," + "name text," + "sort integer" + ");");
        Cursor existingRows = null;
        String groups = "";
        // Checked ids are joined with a trailing comma. With ids 3 and 7 checked, groups is "3,7,"
        // and the URL ends in "get_colors/3,7,/".
        for (int i = 0; i < count_groups; i++) {
            if (groupBoxes[i].isChecked()) groups += groupBoxes[i].getId() + ",";
        }

        if (!groups.equals("")) {
            info = request.infoGet("https://colors-service.example/api/get_colors/" + groups + "/");
            try {
                JSONArray json = new JSONArray(info);
                int count_paints = json.length();
                if (count_paints > 0) {
                    for (int i = 0; i < count_paints; i++) {
                        JSONObject paint = (JSONObject) json.get(i);
                        if (paint != null) {

                            // The table was just recreated, so this lookup only finds rows
                            // inserted earlier in this loop. A repeated id in the response updates
                            // its row instead of adding a second one.
                            existingRows = db.query("paints", null, "id_site = " + paint.getInt("id"), null, null, null, null);
                            existingRows.moveToFirst();
                            ContentValues cv = new ContentValues();
                            cv.put("type", paint.getString("type"));
                            cv.put("name", paint.getString("name"));
                            cv.put("id_site", paint.getInt("id"));
                            cv.put("sort", paint.getInt("sort"));
                            cv.put("color", paint.getString("color"));
                            if (existingRows.getCount() == 0) db.insert("paints", null, cv);
                            else
                                db.update("paints", cv, "id_site = " + paint.getInt("id"), null);
                            existingRows.close();
                        }
                    }
                }

                // The distinct types left in the table after the download become the stored
                // "paintsInternet" value.
                ArrayList types = new ArrayList();
                Cursor cursor = db.rawQuery("SELECT DISTINCT type FROM paints", null);
                if (cursor.moveToFirst()) {
                    do {
                        types.add(cursor.getString(cursor.getColumnIndex("type")));
                    } while (cursor.moveToNext());
                }
                cursor.close();
                // The list's toString is rewritten into a JSON string array. [Oil, Gouache]
                // becomes [Oil","Gouache], then ["Oil","Gouache], then ["Oil","Gouache"].
                OptionsBase.putString("paintsInternet", types.toString().replaceAll(Pattern.quote(", "), "\",\"").replaceAll(Pattern.quote("["), "[\"").replaceAll(Pattern.quote("]"), "\"]"));
            } catch (Exception e) {
                Log.d("MAS", "Error:" + e.getMessage());
                // Marks the download as failed, so the transaction below is not committed.
                result = RESULT_CANCELED;
            } finally {
                // Closes the cursor left open when an exception interrupts the loop between its
                // query and its close.
                if (existingRows != null) {
                    existingRows.close();
                }
            }
        }
        // Without this call, endTransaction rolls back the drop and the recreate as well, so the
        // old paints remain.
        if (result == RESULT_OK) db.setTransactionSuccessful();
        db.endTransaction();
        DatabaseManager.getInstance().closeDatabase();

        // This runs on the worker thread; finish closes the activity, and the calling screen
        // receives RESULT_OK or RESULT_CANCELED.
        setResult(result, new Intent());
        finish();
    }
}
