/*
 * Side navigation panel for MainActivity's sliding menu. onCreateView inflates the menu layout,
 * sends every row and icon click to onClick, and fills the header with the name, surname and login
 * kept in OptionsBase. Most rows become a new content fragment that is handed to
 * MainActivity.switchContent. A few rows start activities instead: the paints download, the rating
 * page, a share intent and the add-client context menu. Their results come back through
 * onActivityResult, keyed by the request codes below, and a picked contact is chained into the
 * client form so both add paths end under the same code.
 */
package ru.talderen.stylist;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import ru.talderen.stylist.helpers.HelperRequest;

public class SlideMenu extends Fragment implements View.OnClickListener {
    /**
     * Each row is found by id in onCreateView and gets this fragment as its click listener;
     * onClick tells the rows apart by view id, not by these fields.
     */
    LinearLayout
            lnMenuHome,
            lnMenuClients,
            lnMenuClientsGroups,
            lnMenuWaitingList,
            lnMenuClientsAbsenceList,
            lnMenuClientsViolatorList,
            lnMenuYear,
            lnMenuCalendar,
            lnMenuReception,
            lnMenuListServices,
            lnMenuPaint,
            lnMenuPaintGroups,
            lnMenuPermissions,
            lnMenuOptions,
            lnMenuNotificationCenter,
            lnMenuUser,
            lnMenuAbout,
            lnMenuDonate,
            lnMenuBalance,
            lnRating,
            lnShare,
            lnMenuStatistics,
            lnMenuDelivery;
    ImageView imgDownload, imgAddClient;
    TextView title_activity, tvUserName, tvUserEmail;
    String title = "";

    /**
     * Menu item ids and request codes do not clash even though MENU_ADD_NEW and REQUEST_CODE_ADD
     * are both 101 (and the 102 pair also match): the first three are compared only with MenuItem
     * ids, the rest only with requestCode in onActivityResult.
     */
    final int
            MENU_ADD_NEW = 101,
            MENU_ADD_CONTACT = 102,
            MENU_ADD_MANY_CONTACT = 103,
            REQUEST_CODE_ADD = 101,
            REQUEST_CODE_CONTACT = 102,
            REQUEST_LOAD_PAINTS = 107;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.slide_menu, null);

        lnMenuHome = (LinearLayout) view.findViewById(R.id.lnMenuHome);
        lnMenuClients = (LinearLayout) view.findViewById(R.id.lnMenuClients);
        lnMenuClientsGroups = (LinearLayout) view.findViewById(R.id.lnMenuClientsGroups);
        lnMenuWaitingList = (LinearLayout) view.findViewById(R.id.lnMenuWaitingList);
        lnMenuClientsAbsenceList = (LinearLayout) view.findViewById(R.id.lnMenuClientsAbsenceList);
        lnMenuClientsViolatorList = (LinearLayout) view.findViewById(R.id.lnMenuClientsViolatorList);
        lnMenuYear = (LinearLayout) view.findViewById(R.id.lnMenuYear);
        lnMenuCalendar = (LinearLayout) view.findViewById(R.id.lnMenuCalendar);
        lnMenuReception = (LinearLayout) view.findViewById(R.id.lnMenuReception);
        lnMenuListServices = (LinearLayout) view.findViewById(R.id.lnMenuListServices);
        lnMenuPaintGroups = (LinearLayout) view.findViewById(R.id.lnMenuPaintGroups);
        lnMenuUser = (LinearLayout) view.findViewById(R.id.lnMenuUser);
        lnMenuAbout = (LinearLayout) view.findViewById(R.id.lnMenuAbout);
        lnMenuNotificationCenter = (LinearLayout) view.findViewById(R.id.lnMenuNotificationCenter);
        lnMenuOptions = (LinearLayout) view.findViewById(R.id.lnMenuOptions);
        lnMenuPermissions = (LinearLayout) view.findViewById(R.id.lnMenuPermissions);
        lnMenuDonate = (LinearLayout) view.findViewById(R.id.lnMenuDonate);
        lnMenuBalance = (LinearLayout) view.findViewById(R.id.lnMenuBalance);
        lnRating = (LinearLayout) view.findViewById(R.id.lnRating);
        lnShare = (LinearLayout) view.findViewById(R.id.lnShare);
        lnMenuStatistics = (LinearLayout) view.findViewById(R.id.lnMenuStatistics);
        lnMenuDelivery = (LinearLayout) view.findViewById(R.id.lnMenuDelivery);
        tvUserName = (TextView) view.findViewById(R.id.tvNameUser);
        tvUserEmail = (TextView) view.findViewById(R.id.tvEmailUser);
        imgDownload = (ImageView) view.findViewById(R.id.imgDownload);
        // The add icon is kept in imgAddClient although its id is imgAddPaintGropup; onClick
        // matches it by that id and opens the add-client context menu.
        imgAddClient = (ImageView) view.findViewById(R.id.imgAddPaintGropup);

        lnMenuHome.setOnClickListener(this);
        lnMenuClients.setOnClickListener(this);
        lnMenuClientsGroups.setOnClickListener(this);
        lnMenuWaitingList.setOnClickListener(this);
        lnMenuClientsAbsenceList.setOnClickListener(this);
        lnMenuClientsViolatorList.setOnClickListener(this);
        lnMenuYear.setOnClickListener(this);
        lnMenuCalendar.setOnClickListener(this);
        lnMenuReception.setOnClickListener(this);
        lnMenuListServices.setOnClickListener(this);
        lnMenuPaintGroups.setOnClickListener(this);
        lnMenuUser.setOnClickListener(this);
        lnMenuAbout.setOnClickListener(this);
        lnMenuNotificationCenter.setOnClickListener(this);
        lnMenuOptions.setOnClickListener(this);
        lnMenuPermissions.setOnClickListener(this);
        lnMenuDonate.setOnClickListener(this);
        lnMenuBalance.setOnClickListener(this);
        lnRating.setOnClickListener(this);
        lnShare.setOnClickListener(this);
        lnMenuStatistics.setOnClickListener(this);
        lnMenuDelivery.setOnClickListener(this);

        imgDownload.setOnClickListener(this);
        imgAddClient.setOnClickListener(this);

        // This looks up a view in the host activity's own layout, so it finds something only when
        // the activity has already set a content view that contains actionbar_title.
        title_activity = (TextView) getActivity().findViewById(R.id.actionbar_title);

        // All three values default to empty, and the "%s %s" format always inserts the space; for
        // example, name "Ann" with no stored surname shows "Ann ".
        String name = OptionsBase.getString("name", "");
        String surname = OptionsBase.getString("surname", "");
        String email = OptionsBase.getString("login", "");

        tvUserName.setText(String.format("%s %s", name, surname));
        tvUserEmail.setText(email);

        return view;
    }

    /**
     * Does nothing when the fragment is detached or hosted by another activity, so a late callback
     * such as onActivityResult has no host to act on and just returns.
     */
    private void switchFragment(Fragment someFragment) {
        if (getActivity() == null)
            return;

        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.switchContent(someFragment);
        }
    }

    @Override
    public void onClick(View view) {
        Fragment fragment = null;
        // Every click first releases any orientation lock the current screen set, so the next
        // screen starts with free rotation.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // This cast has no instanceof check, unlike switchFragment, so onClick requires the host
        // to be MainActivity.
        MainActivity mainActivity = (MainActivity) getActivity();
        // Allow the sliding menu to be opened by swiping anywhere on the screen
        mainActivity.menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

        // Fragment cases only assign, and the single switch happens after this statement; cases
        // that start an activity or open a menu leave fragment null, so the current content stays.
        switch (view.getId()) {
            case R.id.lnMenuHome:
                fragment = new MainStatistic();
                break;
            case R.id.lnMenuClients:
                fragment = new ClientsFragment();
                break;
            case R.id.lnMenuClientsGroups:
                fragment = new ClientsGroupsFragment();
                break;
            case R.id.lnMenuWaitingList:
                fragment = new WaitingListFragment();
                break;
            case R.id.lnMenuClientsAbsenceList:
                fragment = new ClientsAbsenceFragment();
                break;
            case R.id.lnMenuClientsViolatorList:
                fragment = new ClientsViolatorFragment();
                break;
            case R.id.lnMenuYear:
                // Year and Calendar share CalendarFragment and differ only in currentType, which
                // is 1 here and 2 in the next case, set before the fragment is shown.
                fragment = new CalendarFragment();
                ((CalendarFragment) fragment).currentType = 1;
                break;
            case R.id.lnMenuCalendar:
                fragment = new CalendarFragment();
                ((CalendarFragment) fragment).currentType = 2;
                break;
            case R.id.lnMenuReception:
                fragment = new ReceptionFragment();
                break;

            case R.id.lnMenuPaintGroups:
                fragment = new PaintGroupsFragment();
                break;
            case R.id.lnMenuListServices:
                fragment = new ServicesFragment();
                break;
            case R.id.imgDownload:
                Intent intent = new Intent(getActivity(), GetColors.class);
                // The paints list opens only when the download ended with RESULT_OK.
                startActivityForResult(intent, REQUEST_LOAD_PAINTS);
                break;

            case R.id.lnMenuUser:
                fragment = new UserFragment();
                break;
            case R.id.lnMenuAbout:
                fragment = new AboutFragment();
                break;
            case R.id.lnMenuNotificationCenter:
                fragment = new NotificationCenterFragment();
                break;
            case R.id.lnMenuOptions:
                fragment = new OptionsFragment();
                break;
            case R.id.lnMenuPermissions:
                fragment = new PermissionsFragment();
                break;
            case R.id.lnMenuDonate:
                fragment = new DonateFragment();
                break;
            case R.id.lnMenuBalance:
                fragment = new BalanceFragment();
                break;
            case R.id.lnMenuStatistics:
                fragment = new GraphFrame();
                break;
            case R.id.lnMenuDelivery:
                fragment = new DeliverySMSFragment();
                break;
            case R.id.lnRating:
                new HelperRequest(getActivity()).goToMarket();
                break;
            case R.id.lnShare:
                Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.menu_share_titile));
                // The message ends with a store link built from this app's package name, so the
                // link always matches the installed package id.
                i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.menu_share_message) + " https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
                i.setType("text/plain");
                startActivity(i);
                break;
            case R.id.imgAddPaintGropup:
                // The fragment is registered only for the length of openContextMenu, since
                // onCreateContextMenu builds the menu during that call; unregistering right after
                // keeps a long press on the icon from opening it.
                registerForContextMenu(imgAddClient);
                getActivity().openContextMenu(imgAddClient);
                unregisterForContextMenu(imgAddClient);
                break;
            default:
                break;
        }

        if (fragment != null) {
            switchFragment(fragment);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Both the single-client form and the several-contacts screen report under this code.
            // The toast appears whenever an Intent comes back, whatever the resultCode; a null
            // Intent shows nothing.
            case REQUEST_CODE_ADD :
                if(data == null) {
                    return;
                }
                Toast.makeText(getActivity(), R.string.client_add, Toast.LENGTH_LONG).show();
                break;
            case REQUEST_CODE_CONTACT :
                if (data != null) {
                    Uri contactData = data.getData();
                    String number = "";
                    String name = "";
                    // The reads below use the raw column names display_name and data1, which are
                    // the names behind DISPLAY_NAME and NUMBER in this projection.
                    String[] PROJECTION =  new String[] {
                            ContactsContract.CommonDataKinds.Phone._ID,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER
                    };

                    Cursor cursor = getActivity().getContentResolver().query(contactData, PROJECTION, null, null, null);

                    if(cursor != null) {
                        if (cursor.moveToFirst()) {
                            name = cursor.getString(cursor.getColumnIndex("display_name"));
                            number = cursor.getString(cursor.getColumnIndex("data1"));

                            // The photo is looked up separately by number; if it is null, it is
                            // still put into the extras.
                            Bitmap photoBitmap = getContactPhoto(number);

                            // Same launch as MENU_ADD_NEW, but with action add_contact and the
                            // contact's name, phone and photo. It starts under REQUEST_CODE_ADD,
                            // so the toast case above handles the form's return.
                            Intent intent = new Intent(getActivity(), ClientForm.class);
                            intent.putExtra("action", "add_contact");
                            intent.putExtra("id_group_clients", 0);
                            intent.putExtra("name", name);
                            intent.putExtra("phone", number);
                            intent.putExtra("photo", photoBitmap);
                            startActivityForResult(intent, REQUEST_CODE_ADD);
                        }

                        cursor.close();
                    }

                }
                break;
            case REQUEST_LOAD_PAINTS:
                // Any result other than RESULT_OK, such as a cancelled download, leaves the
                // current screen unchanged; on success the paints list replaces the content and a
                // completion toast follows.
                if (resultCode != Activity.RESULT_OK) break;
                Fragment fragment = new PaintsFragment();
                switchFragment(fragment);
                Toast.makeText(getActivity(), R.string.get_colors_download_complete, Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Finds a contact photo by phone number in two queries. The phone filter URI gives the photo
     * id of the first match, and the Data row with that id gives the image bytes, which are
     * decoded into a Bitmap. Returns null when nothing matches, there are no bytes, decoding
     * fails, or an exception is thrown (it is printed and swallowed).
     */
    private Bitmap getContactPhoto(String phoneNumber) {
        Bitmap bitmap = null;

        try {
            Cursor cursor;
            String[] projection = new String[] {
                    ContactsContract.PhoneLookup.PHOTO_ID
            };

            String[] selection = new String[] {
                    ContactsContract.CommonDataKinds.Photo.PHOTO
            };

            Uri uri = Uri.withAppendedPath(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                    Uri.encode(phoneNumber));

            // When several contacts share the number, the ascending display-name order makes the
            // first one alphabetically supply the photo; for example, "Anna" wins over "Boris".
            cursor = getActivity().getContentResolver().query(uri, projection, null, null, ContactsContract.PhoneLookup.DISPLAY_NAME + " ASC");
            if (cursor != null  && cursor.moveToFirst()) {
                // Photo.PHOTO_ID names the same photo_id column that the projection requested as
                // PhoneLookup.PHOTO_ID.
                Integer photoId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO_ID));
                Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId);

                cursor = getActivity().getContentResolver().query(photoUri,
                        selection, null, null, null);
                if(cursor != null && cursor.moveToFirst()) {
                    // The second query uses selection as its projection, so column 0 is
                    // Photo.PHOTO, the image blob.
                    byte[] data = cursor.getBlob(0);
                    if (data != null) {
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                }
            }

            if(cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // All three items share group 0 and order 0, so they appear in the order they are added;
        // their ids are the MENU_ constants that onContextItemSelected matches.
        menu.add(0, MENU_ADD_NEW, 0, R.string.write_in_form);
        menu.add(0, MENU_ADD_CONTACT, 0, R.string.add_from_contacts);
        menu.add(0, MENU_ADD_MANY_CONTACT, 0, R.string.clients_add_several_contacts);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Manual entry and the several-contacts screen return under REQUEST_CODE_ADD. The contact
        // picker returns under REQUEST_CODE_CONTACT, and onActivityResult then forwards it to the
        // form.
        switch (item.getItemId()) {
            case MENU_ADD_NEW:
                Intent intent = new Intent(getActivity(), ClientForm.class);
                intent.putExtra("action", "add");
                intent.putExtra("id_group_clients", 0);
                startActivityForResult(intent, REQUEST_CODE_ADD);
                break;
            case MENU_ADD_CONTACT :
                // ACTION_GET_CONTENT with the phone item MIME type asks for one phone entry, whose
                // result URI points at the data row that onActivityResult queries.
                Intent intent_contact = new Intent(Intent.ACTION_GET_CONTENT);
                intent_contact.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                startActivityForResult(intent_contact, REQUEST_CODE_CONTACT);
                break;
            case MENU_ADD_MANY_CONTACT :
                Intent intent_contacts = new Intent(getActivity(), Contacts.class);
                startActivityForResult(intent_contacts, REQUEST_CODE_ADD);
                break;
        }
        return super.onContextItemSelected(item);
    }
}
