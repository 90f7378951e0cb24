/*
 * Lists clients whose latest non-deleted calendar entry falls before a configurable number of days
 * ago, and offers their card, history, a new reception or an SMS/WhatsApp message from a context
 * menu. onCreateView reads the day threshold and sort order from OptionsBase, wires the views and
 * builds the list. onResume and the sort button rebuild it through getClientsAbsenceList, which
 * swaps in a fresh cursor adapter. Row taps store the client id and row view in fields that
 * onContextItemSelected reads afterwards. The nested Binder fills each row's phone, elapsed-time
 * and photo cells.
 */
package ru.talderen.stylist;

import android.app.Fragment;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.helpers.HelperPhotos;
import ru.talderen.stylist.helpers.HelperSMS;
import ru.talderen.stylist.holders.HolderClient;

public class ClientsAbsenceFragment extends Fragment implements View.OnClickListener {

    Helper helper;
    HelperPhotos helperPhotos;
    Binder binder;
    ListView listClientsAbsenceList;
    RelativeLayout rtLegendView;
    Button btAllClear;
    TextView tvDays;
    int absenceDays;
    TextView tvClientsAbsenceEmpty;
    /**
     * Context menu item ids run 1 to 4; onContextItemSelected switches on them, so each must stay
     * distinct.
     */
    final int MENU_CLIENT = 1;
    final int MENU_RECEPTION = MENU_CLIENT + 1;
    final int MENU_SEND_SMS = MENU_CLIENT + 2;
    final int MENU_HISTORY = MENU_CLIENT + 3;
    /**
     * Stored under "absence_sort"; getClientsAbsenceList maps SORT_ASC to ORDER BY time_in DESC
     * and SORT_DESC to ASC.
     */
    final int SORT_ASC = 0;
    final int SORT_DESC = 1;
    ImageView imgBarSort;
    /**
     * Id of the row last tapped, set by the list's click listeners just before the context menu
     * opens; 0 means no row, and the card and reception actions do nothing then.
     */
    long currentClient = 0;
    /**
     * Row view of the last tapped client, handed to the SMS sender as its view argument.
     */
    View currentView = null;
    int sort;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.clients_absence_list, null);

        this.helper = new Helper(getActivity());
        this.helper.setTitle(getResources().getString(R.string.clients_absence_title));
        this.helperPhotos = new HelperPhotos(getActivity());
        // Threshold in days for counting a client as absent, 45 when the option was never stored;
        // it is spliced into the SQL and shown in tvDays.
        this.absenceDays = OptionsBase.getInt("absence_days", 45);
        this.sort = OptionsBase.getInt("absence_sort", SORT_DESC);
        this.listClientsAbsenceList = (ListView) view.findViewById(R.id.listClientsAbsenceList);
        this.tvDays = (TextView) view.findViewById(R.id.tvDays);
        this.tvClientsAbsenceEmpty = (TextView) view.findViewById(R.id.tvClientsAbsenceEmpty);
        this.rtLegendView = (RelativeLayout) view.findViewById(R.id.rtLegendView);
        this.btAllClear = (Button) view.findViewById(R.id.btAllClear);
        this.btAllClear.setOnClickListener(this);
        String days = String.format(getResources().getString(R.string.clients_absence_text_days), absenceDays);
        this.tvDays.setText(days);
        this.binder = new Binder();

        this.getClientsAbsenceList();

        // Once the legend has been dismissed through btAllClear, it stays hidden on later
        // creations.
        boolean legendViewed = OptionsBase.getBoolean("isViewClientsAbsenceLegend", false);
        this.rtLegendView.setVisibility(legendViewed ? View.GONE : View.VISIBLE);

        this.setupActionBarButton();



        return view;
    }


    public void onResume() {
        super.onResume();

        this.getClientsAbsenceList();
    }

    public void getClientsAbsenceList()
    {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // The subquery picks each client's latest non-deleted time_in. HAVING compares only the
        // 'YYYY-MM-DD' parts, which order correctly as strings, and keeps visits strictly before
        // today minus absenceDays in local time. Clients with no visits get a NULL time_in, the
        // comparison yields NULL, and SQLite drops them.
        Cursor cursor = database.rawQuery("SELECT c.*, (SELECT time_in FROM calendar WHERE del = 0 AND c._id = id_client ORDER BY time_in DESC LIMIT 1) as time_in FROM clients c WHERE c.del = 0 GROUP BY c._id HAVING strftime('%Y-%m-%d', time_in) < strftime('%Y-%m-%d',DATETIME('NOW', '-" + this.absenceDays + " days', 'localtime')) ORDER BY time_in " + (this.sort == SORT_ASC ? "DESC" : "ASC"), null);

        // Ties the cursor's lifecycle to the hosting activity, an empty one too. The cursor of the
        // list it replaces is released here.
        getActivity().startManagingCursor(cursor);
        if (this.listClientsAbsenceList.getAdapter() != null) {
            Cursor old = ((SimpleCursorAdapter) this.listClientsAbsenceList.getAdapter()).getCursor();
            getActivity().stopManagingCursor(old);
            old.close();
        }

        // Only toggles the empty-list message; the adapter is set either way so an empty result
        // also replaces the old rows.
        if (cursor.moveToFirst())
        {
            this.tvClientsAbsenceEmpty.setVisibility(View.GONE);
        }
        else
        {
            this.tvClientsAbsenceEmpty.setVisibility(View.VISIBLE);
        }

        // _id is bound twice so Binder gets a callback for both the photo and the waiting-time
        // views; the waiting-time branch ignores its column and reads time_in by name.
        String[] from = new String[] {"name", "surname", "phone", "_id", "_id"};
        int[] to = new int[]{R.id.tvClientName, R.id.tvClientSurname, R.id.tvClientPhone, R.id.imageClient, R.id.tvWaitingTime};
        SimpleCursorAdapter simpleCursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.clients_absence_item, cursor, from, to);
        simpleCursorAdapter.setViewBinder(this.binder);

        registerForContextMenu(this.listClientsAbsenceList);

        this.listClientsAbsenceList.setAdapter(simpleCursorAdapter);
        // A plain tap and a long tap both just record the row and open the same context menu, so
        // onContextItemSelected sees currentClient already set.
        this.listClientsAbsenceList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                currentClient = id;
                currentView = view;
                getActivity().openContextMenu(listClientsAbsenceList);
            }
        });

        this.listClientsAbsenceList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                currentClient = id;
                currentView = view;
                getActivity().openContextMenu(listClientsAbsenceList);

                return true;
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.add(Menu.NONE, MENU_CLIENT, Menu.NONE, R.string.clients_card);
        menu.add(Menu.NONE, MENU_HISTORY, Menu.NONE, R.string.hystory);
        menu.add(Menu.NONE, MENU_SEND_SMS, Menu.NONE, R.string.send_sms);
        menu.add(Menu.NONE, MENU_RECEPTION, Menu.NONE, R.string.reception_add);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_CLIENT:
                if (currentClient != 0)
                {
                    Intent intent_client = new Intent(getActivity(), ClientView.class);
                    intent_client.putExtra("idClient", currentClient);
                    startActivity(intent_client);
                }
                break;
            case MENU_HISTORY:
                Intent intent = new Intent(getActivity(), History.class);
                intent.putExtra("id_client", currentClient);
                startActivity(intent);
                break;
            case MENU_RECEPTION:
                if (currentClient != 0) {
                    Calendar now = Calendar.getInstance();
                    Intent reception = new Intent(getActivity(), ReceptionForm.class);
                    reception.putExtra("action", "add");
                    reception.putExtra("y", now.get(Calendar.YEAR));
                    // Calendar months are zero-based, so 1 is added to give 1 to 12; minutes are
                    // fixed at 0 so the new reception starts on the current hour.
                    reception.putExtra("m", now.get(Calendar.MONTH) + 1);
                    reception.putExtra("d", now.get(Calendar.DAY_OF_MONTH));
                    reception.putExtra("h", now.get(Calendar.HOUR_OF_DAY));
                    reception.putExtra("min", 0);
                    reception.putExtra("idClient", currentClient);
                    startActivity(reception);
                }
                break;
            case MENU_SEND_SMS:
            {
                HolderClient client = new HolderClient();
                // Loads the client's own row to fill the holder, since the list cursor is not
                // positioned on it here; if no row matches, the holder keeps its default fields.
                Cursor cursor = DatabaseManager.getInstance().openDatabase().query("clients", null, "_id = " + currentClient, null, null, null, null);
                if (cursor.moveToFirst())
                {
                    client.clientName = cursor.getString(cursor.getColumnIndex("name"));
                    client.clientSurname = cursor.getString(cursor.getColumnIndex("surname"));
                    client.clientPhone = Helper.getPhoneMain(cursor.getString(cursor.getColumnIndex("phone")));
                }
                cursor.close();
                DatabaseManager.getInstance().closeDatabase();
                // The user's stored template is used when present, otherwise the bundled default
                // text; prepareSMS then fills it with the client's data.
                String defaultSMS = OptionsBase.getString("defaultAbsenceSMS", getResources().getString(R.string.content_default_absence_sms));
                defaultSMS = HelperSMS.prepareSMS(defaultSMS, client);
                HelperSMS.SendWhatsappOrSms(getActivity(), client.clientPhone, defaultSMS, null, currentView, null);
            }
            break;
        }
        // Every handled case still falls through to the superclass result rather than returning
        // true.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v)
    {
        int viewId = v.getId();

        if (viewId == R.id.btAllClear)
        {
            this.rtLegendView.setVisibility(View.GONE);
            // Persisting the flag keeps the legend hidden on later visits; the help icon can still
            // show it again for the current screen.
            OptionsBase.putBoolean("isViewClientsAbsenceLegend", true);
        }
    }

    private void setupActionBarButton()
    {
        // These icons are looked up in the hosting activity's layout, not the fragment view, so
        // the activity must provide R.id.imgBarHelp and R.id.imgBarSort.
        ImageView imgBarHelp = (ImageView) getActivity().findViewById(R.id.imgBarHelp);
        imgBarHelp.setVisibility(View.VISIBLE);
        imgBarHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rtLegendView.setVisibility(View.VISIBLE);
            }
        });
        this.imgBarSort = (ImageView) getActivity().findViewById(R.id.imgBarSort);
        this.imgBarSort.setVisibility(View.VISIBLE);
        this.imgBarSort.setActivated(this.sort == SORT_DESC);
        this.imgBarSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Flips the order, stores it and requeries, so the new order survives a restart;
                // the icon is activated while the order is SORT_DESC.
                sort = sort == SORT_ASC ? SORT_DESC : SORT_ASC;
                imgBarSort.setActivated(sort == SORT_DESC);
                OptionsBase.putInt("absence_sort", sort);
                getClientsAbsenceList();
            }
        });
    }

    /**
     * Returning true from setViewValue means the branch has filled the view itself; false lets
     * SimpleCursorAdapter apply its default text binding to name and surname.
     */
    class Binder implements SimpleCursorAdapter.ViewBinder
    {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex)
        {
            if (view.getId() == R.id.tvClientPhone)
            {
                try
                {
                    // The phone column holds a JSON array of objects with "main" and "number"; the
                    // first entry marked main is shown. A non-empty array with no main entry
                    // leaves the view as it was, while an empty array, bad JSON or a missing key
                    // hides it.
                    JSONArray phones = new JSONArray(cursor.getString(columnIndex));
                    if (phones.length() > 0)
                    {
                        for (int i = 0; i < phones.length(); i++)
                        {
                            JSONObject phone = (JSONObject) phones.get(i);
                            if (phone.getBoolean("main"))
                            {
                                TextView tv = (TextView) view;
                                tv.setText(phone.getString("number"));
                                view.setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                    }
                    else
                    {
                        view.setVisibility(View.GONE);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    view.setVisibility(View.GONE);
                }
                return true;
            }
            else if (view.getId() == R.id.tvWaitingTime)
            {
                SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
                Date dateCurrent = new Date();
                Date dateFrom = null;

                try
                {
                    dateFrom = formater.parse(cursor.getString(cursor.getColumnIndex("time_in")));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }



                // Elapsed whole seconds are split into units, with a month taken as 30 days. For
                // 100000 s: second 40, minute 46, hour 3, day 1, month 0, so the text is "1" with
                // the day suffix. For 45 days (3888000 s) month is 1 and the month form wins.
                long waitingTime = (dateCurrent.getTime() - (dateFrom != null ? dateFrom.getTime() : 0)) / 1000;
                long second = waitingTime %  60;
                long minute = (waitingTime / 60 ) % 60;
                long hour = (waitingTime / 60 / 60) % 24;
                long day = (waitingTime / 60 / 60 / 24) % 30;
                long month = waitingTime / 60 / 60 / 24 / 30;

                TextView tv = (TextView) view;
                // Shows only the largest non-zero unit, checked from months down to seconds.
                tv.setText(month > 0 ? month + "мес" : (day > 0 ? day + "д" : (hour > 0 ? hour + "ч" : (minute > 0 ? minute + "мин" : second + "c\u0435\u043a"))));
                return true;
            }
            else if (view.getId() == R.id.imageClient)
            {
                int idClient = cursor.getInt(columnIndex);
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                // Chooses the photo flagged is_main first, otherwise the lowest _id; with no photo
                // idPhoto stays 0 and the path ends in 0.jpg.
                Cursor cursorPhoto = db.query("photos", null, "del = 0 AND target_type='client' AND target_id = " + idClient, null, null, null, "is_main DESC,_id ASC");
                int idPhoto = 0;
                if (cursorPhoto.moveToFirst())
                {
                    idPhoto = cursorPhoto.getInt(cursorPhoto.getColumnIndex("_id"));
                }
                cursorPhoto.close();
                DatabaseManager.getInstance().closeDatabase();

                // Photos live as <photo id>.jpg under the app's private files directory in
                // photo_clients.
                String uri = "file://" + getActivity().getFilesDir().getAbsolutePath() + "/photo_clients/" + idPhoto + ".jpg";
                helperPhotos.getImage(uri, (ImageView) view);
                return true;
            }
            return false;
        }
    }
}
