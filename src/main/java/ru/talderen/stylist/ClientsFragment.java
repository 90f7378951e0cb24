/*
 * Shows the clients of one client group at a time, lets the user step through the groups and
 * narrow the list with a search box, and acts on a chosen client. The group list is read once when
 * the view is built, and each client list is read again on resume, on every search edit and on
 * every group change. All these paths go through getClients, which wraps groupIndex into range
 * before querying. currentPosition is set by a tap or long press and then read by the context
 * menu, setCall and sendSMS. When the host intent's "action" extra is "getClient", a tap returns
 * the client's id to the caller instead of opening it.
 */
package ru.talderen.stylist;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.talderen.stylist.adapters.AdapterClients;
import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.helpers.HelperDialog;
import ru.talderen.stylist.helpers.HelperPhotos;
import ru.talderen.stylist.holders.HolderClient;

public class ClientsFragment extends Fragment implements View.OnClickListener {
    AdapterClients clientAdapter;
    EditText etSearchClient;
    ImageView btGroupClients_next, btGroupClients_prev, imClear;
    ListView listClient;
    InputMethodManager imm;
    TextView tvGroupClients, tvClientsEmpty;
    Helper helper;
    ImageView imgBarAdd;
    /**
     * groupNames and groupIDs are parallel: the same index gives a group's name and its _id.
     * Both stay empty when there are no groups.
     */
    String[] groupNames = new String[0];
    int[] groupIDs = new int[0];
    /**
     * When not -1, this overrides the group index restored from the saved state in onCreateView.
     */
    int selectedGroup = -1;
    RelativeLayout Bottom_Menu;
    HelperPhotos helperPhotos;
    HelperDialog helperDialog;

    /**
     * Holds the host intent's "action" extra, or "client" when that extra is absent. Only the
     * value "getClient" changes behaviour: it switches the screen to picker mode.
     */
    String actionForClient;

    /**
     * Context menu item ids. onContextItemSelected tells the items apart only by these values, so
     * each one must stay unique. Their numeric order does not set the menu order, which follows
     * the order of the add calls.
     */
    final int MENU_UPDATE = 1;
    final int MENU_DELETE = 2;
    final int MENU_HISTORY = 3;
    final int MENU_PHONE = 4;
    final int MENU_ADD_NEW = 5;
    final int MENU_ADD_CONTACT = 6;
    final int MENU_ADD_MANY_CONTACT = 8;
    final int MENU_SMS = 7;


    /**
     * Only REQUEST_CODE_ADD and REQUEST_CODE_CONTACT are handled in onActivityResult. After an
     * update, the list is refreshed by onResume instead.
     */
    final int REQUEST_CODE_ADD = 1;
    final int REQUEST_CODE_UPDATE = 2;
    final int REQUEST_CODE_CONTACT = 5;

    /**
     * Permission request codes. onRequestPermissionsResult uses them to decide which action to
     * retry once access is granted.
     */
    final int REQUEST_SEND_SMS = 10;
    final int REQUEST_CALL_PHONE = 20;

    /**
     * Index into groupIDs/groupNames. The prev/next buttons move it with no bounds check, and
     * getClients wraps it back into range.
     */
    int groupIndex;
    /**
     * Adapter position of the client last tapped or long-pressed. It is read later by the context
     * menu actions.
     */
    int currentPosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new Helper(getActivity());
        helperPhotos = new HelperPhotos(getActivity());

        // The header views and the list are found in this fragment's own layout. The add button is
        // looked up separately in the activity's layout by setupActionBarButton.
        View fragmentView = inflater.inflate(R.layout.clients, null);

        btGroupClients_next = (ImageView) fragmentView.findViewById(R.id.btGroupClients_next);
        btGroupClients_prev = (ImageView) fragmentView.findViewById(R.id.btGroupClients_prev);
        tvGroupClients = (TextView) fragmentView.findViewById(R.id.tvGroupClients);
        tvClientsEmpty = (TextView) fragmentView.findViewById(R.id.tvClientsEmpty);
        imClear = (ImageView) fragmentView.findViewById(R.id.imClear);
        etSearchClient = (EditText) fragmentView.findViewById(R.id.etSearchClient);
        Bottom_Menu = (RelativeLayout) fragmentView.findViewById(R.id.Bottom_Menu);
        listClient = (ListView) fragmentView.findViewById(R.id.listClient);

        helper = new Helper(getActivity());
        helperDialog = new HelperDialog();

        //получаем группы клиентов из базы (для работы с кнопками [<] и [>])
        Cursor cGroups = DatabaseManager.getInstance().openDatabase().query("clients_groups", null, "del = 0", null, null, null, "sort,name");

        // Loads the groups that are not soft-deleted, ordered by sort and then name. They are
        // copied into the parallel arrays before the cursor is closed. If no row is found, both
        // arrays stay empty, and getClients later sends the user to the groups screen.
        if (cGroups.moveToFirst()) {
            groupNames = new String[cGroups.getCount()];
            groupIDs = new int[cGroups.getCount()];

            int j = 0;
            do {
                groupNames[j] = cGroups.getString(cGroups.getColumnIndex("name"));
                groupIDs[j] = cGroups.getInt(cGroups.getColumnIndex("_id"));
                j++;
            } while (cGroups.moveToNext());
        }
        cGroups.close();
        // Each openDatabase in this file is matched by a closeDatabase once its cursor work is
        // done.
        DatabaseManager.getInstance().closeDatabase();

        //проверка для search поля
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start,
                                       int end, Spanned dest, int dstart, int dend) {
                // The typed text is dropped only when the whole text appears as one run inside the
                // blocked string. A single typed '%' is dropped, and so is a pasted "%&", but a
                // pasted "a%" is kept. An empty source, as in a deletion, also returns "", which
                // leaves the deletion unchanged.
                if (source != null && "~#^|$%&*!'".contains("" + source))
                    return "";
                return null;
            }
        };

        TextWatcher filterTextWatcher = new TextWatcher() {
            // Every change to the search text, including the clear done by imClear, reloads the
            // list and scrolls it back to the top.
            public void afterTextChanged(Editable s) {
                getClients(true);
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        };

        //Слушатели
        etSearchClient.setOnClickListener(this);
        etSearchClient.setFilters(new InputFilter[]{filter});
        etSearchClient.addTextChangedListener(filterTextWatcher);
        btGroupClients_next.setOnClickListener(this);
        btGroupClients_prev.setOnClickListener(this);
        imClear.setOnClickListener(this);

        //восстанавливаем переменные
        if (savedInstanceState == null) {
            groupIndex = 0;
        } else {
            groupIndex = savedInstanceState.getInt("group_index");
        }
        if (selectedGroup != -1) {
            groupIndex = selectedGroup;
        }

        Intent intent = getActivity().getIntent();
        actionForClient = intent.getStringExtra("action");

        if (actionForClient == null) {
            actionForClient = "client";
        }

        // The client context menu is registered only outside picker mode. The title also tells the
        // user which mode they are in.
        if (!actionForClient.equals("getClient")) {
            registerForContextMenu(listClient);
            helper.setTitle(getResources().getString(R.string.clients_title));
        } else {
            helper.setTitle(getResources().getString(R.string.clients_title_select));
        }

        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        clientAdapter = new AdapterClients(getActivity());
        listClient.setAdapter(clientAdapter);

        listClient.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                currentPosition = position;
                HolderClient clientInfo = (HolderClient) clientAdapter.getItem(currentPosition);

                // In picker mode, the tapped client's id goes back to the calling activity as
                // "id_client" with RESULT_OK, and this screen closes. Otherwise the client's
                // detail screen opens.
                if (actionForClient.equals("getClient")) {
                    Intent i = new Intent();
                    i.putExtra("id_client", clientInfo.clientID);
                    getActivity().setResult(Activity.RESULT_OK, i);
                    getActivity().finish();
                } else {
                    Intent intentView = new Intent(getActivity(), ClientView.class);
                    intentView.putExtra("idClient", clientInfo.clientID);
                    startActivityForResult(intentView, REQUEST_CODE_UPDATE);
                }
            }
        });

        listClient.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent,
                                           View view, int position, long id) {
                // The position is stored before the menu opens, because onContextItemSelected has
                // no other way to know which client was pressed.
                currentPosition = position;
                getActivity().openContextMenu(listClient);
                return true;
            }
        });

        setupActionBarButton();

        return fragmentView;
    }

    /**
     * Reloads the list without scrolling, so it shows any edits or deletions made on other screens
     * while this one was paused.
     */
    public void onResume() {
        super.onResume();
        getClients();
    }

    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        // Saved under the key that onCreateView reads back.
        saveInstanceState.putInt("group_index", groupIndex);
    }

    // -----обработчик onClick-----
    @Override
    public void onClick(View view) {
        // Prev and next only move groupIndex, and getClients wraps it. With 3 groups, pressing
        // prev at index 0 gives -1, which becomes 2. Pressing next at index 2 gives 3, which
        // becomes 0.
        switch (view.getId()) {
            //назад на группу
            case R.id.btGroupClients_prev:
                groupIndex--;
                getClients(true);
                break;
            //вперед на группу
            case R.id.btGroupClients_next:
                groupIndex++;
                getClients(true);
                break;
            case R.id.imClear:
                // Clearing the text already triggers one reload through the text watcher, and the
                // explicit call adds another. TYPE_NULL stops text entry until the field is tapped
                // again, which restores TYPE_CLASS_TEXT in the case below.
                etSearchClient.setText("");
                etSearchClient.setInputType(InputType.TYPE_NULL);
                getClients(true);
                break;
            case R.id.etSearchClient:
                etSearchClient.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            default:
                break;
        }
    }

    //КОНТЕКСТНОЕ МЕНЮ
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The add button gets the three ways to add a client. Any other registered view, which
        // here is only the client list, gets the per-client actions.
        if (v.getId() == R.id.imgBarAdd) {
            menu.add(0, MENU_ADD_NEW, 0, R.string.write_in_form);
            menu.add(0, MENU_ADD_CONTACT, 0, R.string.add_from_contacts);
            menu.add(0, MENU_ADD_MANY_CONTACT, 0, R.string.clients_add_several_contacts);
        } else {
            menu.add(0, MENU_HISTORY, 0, R.string.hystory);
            menu.add(0, MENU_PHONE, 0, R.string.call);
            menu.add(0, MENU_SMS, 0, R.string.send_sms);
            menu.add(0, MENU_UPDATE, 0, R.string.edit);
            menu.add(0, MENU_DELETE, 0, R.string.delete);
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        // Every per-client case reads the item at currentPosition, as set by the last tap or long
        // press on the list.
        switch (item.getItemId()) {
            case MENU_UPDATE:
                HolderClient clientInfo = (HolderClient) clientAdapter.getItem(currentPosition);
                Intent intent = new Intent(getActivity(), ClientForm.class);
                intent.putExtra("action", "update");
                intent.putExtra("idClient", clientInfo.clientID);
                startActivityForResult(intent, REQUEST_CODE_UPDATE);
                break;
            case MENU_DELETE:
                // The single helperDialog instance gets new arguments on each delete: the client's
                // id narrowed to int, the action type, and the title and message.
                clientInfo = (HolderClient) clientAdapter.getItem(currentPosition);
                Bundle bundle = new Bundle();
                bundle.putInt("id", (int) clientInfo.clientID);
                bundle.putInt("class", HelperDialog.DELETE_CLIENT);
                bundle.putString("title", getString(R.string.deleting_client));
                bundle.putString("message", getString(R.string.deleting_client_message));
                helperDialog.setArguments(bundle);
                helperDialog.show(getActivity().getFragmentManager(), "delDlg");
                break;
            case MENU_HISTORY:
                clientInfo = (HolderClient) clientAdapter.getItem(currentPosition);
                Intent i = new Intent(getActivity(), History.class);
                i.putExtra("id_client", clientInfo.clientID);
                startActivity(i);
                break;
            case MENU_ADD_NEW:
                // Adding needs a target group, so the current group's id is passed to the form.
                // With no groups, the user is sent to the groups screen to create one.
                if (groupIDs.length > 0) {
                    intent = new Intent(getActivity(), ClientForm.class);
                    intent.putExtra("action", "add");
                    intent.putExtra("id_group_clients", groupIDs[groupIndex]);
                    startActivityForResult(intent, REQUEST_CODE_ADD);
                } else {
                    Toast.makeText(getActivity(), R.string.clients_groups_no_empty_groups, Toast.LENGTH_LONG).show();
                    switchFragment(new ClientsGroupsFragment());
                }
                break;
            case MENU_ADD_MANY_CONTACT:
                if (groupIDs.length > 0) {
                    intent = new Intent(getActivity(), Contacts.class);
                    intent.putExtra("id_group_clients", groupIDs[groupIndex]);
                    startActivityForResult(intent, REQUEST_CODE_ADD);
                } else {
                    Toast.makeText(getActivity(), R.string.clients_groups_no_empty_groups, Toast.LENGTH_LONG).show();
                    switchFragment(new ClientsGroupsFragment());
                }
                break;
            // Opens the system picker for a single phone entry. The chosen contact comes back in
            // onActivityResult under REQUEST_CODE_CONTACT.
            case MENU_ADD_CONTACT:
                Intent intentContact = new Intent(Intent.ACTION_GET_CONTENT);
                intentContact.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                startActivityForResult(intentContact, REQUEST_CODE_CONTACT);
                break;
            case MENU_SMS:
                // ACTION_SENDTO only hands the number to a messaging app, so sendSMS is called
                // directly without a permission check.
                sendSMS();
                break;
            case MENU_PHONE:
                // If CALL_PHONE is missing, checkPermissions asks for it and returns false. The
                // call then happens in onRequestPermissionsResult if the user grants it.
                boolean granted = checkPermissions(android.Manifest.permission.CALL_PHONE);
                if (granted) {
                    setCall();
                }
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }



    // ----- Результаты вызванных экранов -----
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_CODE_ADD covers the plain add form, the multi-contact screen and the add_contact
        // form. The group id sent back is matched against groupIDs to switch to that group. If
        // nothing matches, or the extra is missing and defaults to 0, groupIndex stays unchanged.
        if (requestCode == REQUEST_CODE_ADD) {
            if (data == null) {
                return;
            }
            for (int i = 0; i < groupIDs.length; i++) {
                if (groupIDs[i] == data.getIntExtra("id_group_clients", 0)) {
                    groupIndex = i;
                }
            }
            getClients();
            Toast.makeText(getActivity(), R.string.client_saved, Toast.LENGTH_LONG).show();
        } else if (requestCode == REQUEST_CODE_CONTACT) {
            if (data == null) {
                return;
            }
            // Only the first row of the picked entry is read. Its name and number, plus a photo
            // looked up by that number, prefill a new ClientForm. That form's result returns here
            // as REQUEST_CODE_ADD.
            Uri contactData = data.getData();
            String phone = "";
            String contactName = "";
            final String[] PROJECTION = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
            Cursor contactsCursor = null;
            if (contactData != null) {
                contactsCursor = getActivity().getContentResolver().query(contactData, PROJECTION, null, null, null);
                if (contactsCursor != null) {
                    if (contactsCursor.moveToFirst()) {
                        // получаем имя контакта
                        contactName = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        // получаем телефон
                        phone = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                        Bitmap photo = getContactPhoto(phone);
                        //запускаем форму Сохранить нового клиента
                        Intent intent = new Intent(getActivity(), ClientForm.class);
                        intent.putExtra("action", "add_contact");
                        // Falls back to group id 0 when no groups are loaded. The other add paths
                        // send the user to the groups screen in that case instead.
                        intent.putExtra("id_group_clients", groupIDs.length > 0 ? groupIDs[groupIndex] : 0);
                        intent.putExtra("name", contactName);
                        intent.putExtra("phone", phone);
                        intent.putExtra("photo", photo);
                        startActivityForResult(intent, REQUEST_CODE_ADD);
                    }
                    contactsCursor.close();
                }
            }

        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode,
                                            String permissions[],
                                            int[] grantResults) {
        // Each request asks for exactly one permission, so only grantResults[0] is checked. An
        // empty array, which Android returns when the request is interrupted, counts as a denial.
        switch (requestCode) {
            case REQUEST_SEND_SMS: {
                // если отправка SMS разрешена
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    sendSMS();

                } else {
                    Toast.makeText(getActivity(), "Не дав разрешения, вы не можете пользоваться данным функционалом", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case REQUEST_CALL_PHONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setCall();

                } else {
                    Toast.makeText(getActivity(), "Не дав разрешения, вы не можете пользоваться данным функционалом", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }



    //******************************************************************
    //Получение фотографии клиена
    private Bitmap getContactPhoto(String phone) {
        // Gets the contact's photo in two lookups. First it matches the phone number through the
        // phone filter URI to get PHOTO_ID. Then it reads that Data row's PHOTO blob and decodes
        // it. The result is null when no contact matches, when there is no blob, or when any
        // exception is caught and printed.
        Bitmap pic = null;
        try {
            Cursor cursor = null;
            Integer photoId = null;
            final String[] PHOTO_ID_PROJECTION = new String[]{
                    ContactsContract.Contacts.PHOTO_ID
            };
            final String[] PHOTO_BITMAP_PROJECTION = new String[]{
                    ContactsContract.CommonDataKinds.Photo.PHOTO
            };
            // Uri.encode lets numbers with spaces, '+' or other symbols be used as a path segment
            // of the filter URI.
            Uri uriPhone = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(phone));

            cursor = getActivity().getContentResolver().query(uriPhone, PHOTO_ID_PROJECTION, null, null, "display_name ASC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // This holds the PHOTO_ID value, which is the id of
                    // the Data row that stores the photo, so it is appended to Data.CONTENT_URI
                    // rather than to a contacts URI.
                    photoId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));

                    Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId);

                    cursor = getActivity().getContentResolver().query(uri, PHOTO_BITMAP_PROJECTION, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            byte[] data = cursor.getBlob(0);
                            if (data != null) {
                                pic = BitmapFactory.decodeByteArray(data, 0, data.length);

                            }
                        }
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return pic;
    }

    //Удаление клиента----------------------------------------------
    public void deleteClient(int clientId) {
        // Soft delete: the client row is kept with del = 1, which every query in this file filters
        // out. date_update is written as "yyyy-MM-dd HH:mm:ss" in the Europe/Moscow time zone,
        // whatever the device's zone is. The same values mark the client's calendar rows deleted
        // too. The list then reloads without scrolling.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        TimeZone timeZone = TimeZone.getTimeZone("Europe/Moscow");
        sdf.setTimeZone(timeZone);
        ContentValues cv = new ContentValues();
        cv.put("del", 1);
        cv.put("date_update", sdf.format(new Date()));
        cv.put("updated", 0);

        // помечаем клиента удалённым
        db.update("clients", cv, "_id = " + clientId, null);
        //удаляем записи в Календаре, связанные с ним
        db.update("calendar", cv, "id_client = " + clientId, null);

        DatabaseManager.getInstance().closeDatabase();

        getClients();
    }


    /**
     * Reloads the list and keeps the current scroll position. Resume, delete and activity results
     * use this form.
     */
    public void getClients() {
        getClients(false);
    }

    //обновить список клиентов----------------------------------------------
    public void getClients(boolean scrollToTop) {
        // The adapter is emptied first, so a failed or empty query leaves the list blank instead
        // of stale.
        String where = "", search = "";
        String[] arg = null;
        clientAdapter.removeAll();
        if (scrollToTop) {
            listClient.smoothScrollToPosition(0);
        }

        //Получаем клиентов из базы-----------------------------------------
        if (groupIDs.length > 0) {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            search = etSearchClient.getText().toString().toLowerCase();

            // Search text is lowercased to match the lowercase name columns. For "ann", name and
            // surname match on "ann%" (starts with) or "% ann%" (a later word starts with it), so
            // both "anna" and "mary ann" are found, while phone matches "%ann%" anywhere. With no
            // search, arg stays null, because the query then has no placeholders.
            if (!search.equals("")) {
                where = " AND (name_lower LIKE ? OR name_lower LIKE ? OR surname_lower LIKE ? " +
                        "OR surname_lower LIKE ? OR phone LIKE ?)";

                arg = new String[]{search + "%",
                        "% " + search + "%",
                        search + "%",
                        "% " + search + "%",
                        "%" + search + "%"};
            }

            // Wraps an out-of-range groupIndex around to the other end. This must happen before
            // groupIDs and groupNames are indexed below.
            if (groupIndex < 0) {
                groupIndex = groupIDs.length - 1;
            }

            if (groupIndex > (groupIDs.length - 1)) {
                groupIndex = 0;
            }
            Cursor c = db.rawQuery(
                    "SELECT * FROM clients WHERE id_group = " +
                            groupIDs[groupIndex]
                            + where
                            + " AND del = 0"
                            + " ORDER BY name", arg);

            tvGroupClients.setText(groupNames[groupIndex]);

            if (c.moveToFirst()) {
                tvClientsEmpty.setVisibility(View.GONE);
                do {
                    HolderClient clientInfo = new HolderClient();
                    clientInfo.id = c.getInt(c.getColumnIndex("_id")) + "";
                    clientInfo.clientID = c.getInt(c.getColumnIndex("_id"));
                    clientInfo.clientName = c.getString(c.getColumnIndex("name"));
                    clientInfo.clientSurname = c.getString(c.getColumnIndex("surname"));
                    // The raw phone column is passed through Helper.getPhoneMain before it is
                    // stored. setCall and sendSMS dial this value as it is.
                    clientInfo.clientPhone = Helper.getPhoneMain(c.getString(c.getColumnIndex("phone")));
                    clientAdapter.addNewValue(clientInfo.id, clientInfo);
                } while (c.moveToNext());
                c.close();
            } else {
                // The empty-list message tells a search with no hits apart from a group that has
                // no clients.
                if (!search.equals("")) {
                    tvClientsEmpty.setText(R.string.no_find_clients_in_group);
                } else {
                    tvClientsEmpty.setText(R.string.no_clients_in_group);
                }
                tvClientsEmpty.setVisibility(View.VISIBLE);
            }
            DatabaseManager.getInstance().closeDatabase();
            clientAdapter.notifyDataSetChanged();
            listClient.invalidateViews();
        } else {
            // With no groups there is nothing to list, so the user is moved to the groups screen.
            Toast.makeText(getActivity(), R.string.clients_groups_no_empty_groups, Toast.LENGTH_LONG).show();
            switchFragment(new ClientsGroupsFragment());
        }

    }

    private void setCall() {
        HolderClient clientInfo = (HolderClient) clientAdapter.getItem(currentPosition);
        // ACTION_CALL places the call directly, which is why the CALL_PHONE runtime permission is
        // checked before this runs. An empty phone shows a toast instead.
        if (clientInfo != null) {
            if (!clientInfo.clientPhone.equals("")) {
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + clientInfo.clientPhone));
                startActivity(callIntent);
            } else {
                Toast.makeText(getActivity(), R.string.no_phone_client, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void sendSMS() {
        HolderClient clientInfo = (HolderClient) clientAdapter.getItem(currentPosition);
        if (clientInfo != null) {
            if (!clientInfo.clientPhone.equals("")) {
                // The smsto: URI and the empty sms_body extra open a new message to the client in
                // the user's messaging app.
                Uri smsUri = Uri.parse("smsto:" + clientInfo.clientPhone);
                Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
                intent.putExtra("sms_body", "");
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), R.string.no_phone_client, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it starts the runtime
     * request and returns false, so the caller must not act yet.
     */
    private boolean checkPermissions(String permission) {
        String[] permissions = new String[] {
                permission
        };

        int permissionState = PackageManager.PERMISSION_DENIED;

        for (String p : permissions) {
            permissionState = ContextCompat.checkSelfPermission(getActivity(), p);
            if (permissionState == PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            requestPermissions(p);
            return false;
        }
        return true;
    }

    /**
     * Maps the permission to the request code that onRequestPermissionsResult handles. Any other
     * permission is not requested at all.
     */
    private void requestPermissions(String p) {
        if (p.equals(android.Manifest.permission.SEND_SMS)) {
            FragmentCompat.requestPermissions(this, new String[]{p}, REQUEST_SEND_SMS);
        }
        if (p.equals(android.Manifest.permission.CALL_PHONE)) {
            FragmentCompat.requestPermissions(this, new String[]{p}, REQUEST_CALL_PHONE);
        }
    }

    /**
     * Replaces this fragment only while it is attached to a MainActivity. In any other host, or
     * when detached, it does nothing.
     */
    private void switchFragment(Fragment fragment) {
        if (getActivity() == null)
            return;

        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.switchContent(fragment);
        }

    }

    //Actionbar кнопка добавиь нового клиента----------------------------------------------
    private void setupActionBarButton() {
        // The button belongs to the activity's own layout. It is registered only for the moment
        // the menu opens, so onCreateContextMenu sees its id and builds the add menu.
        // Unregistering afterwards keeps it from also opening the menu on a long press.
        imgBarAdd = (ImageView) getActivity().findViewById(R.id.imgBarAdd);
        imgBarAdd.setVisibility(View.VISIBLE);
        imgBarAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerForContextMenu(imgBarAdd);
                getActivity().openContextMenu(imgBarAdd);
                unregisterForContextMenu(imgBarAdd);
            }
        });
    }
}
