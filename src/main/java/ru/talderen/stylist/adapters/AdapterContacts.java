/*
 * Shows phone contacts from a list of maps and lets the user tick those not marked as existing.
 * getView reuses a recycled row only when its tag is the same contact id. It mirrors each checkbox
 * click into the Contacts activity. It loads the contact photo through HelperPhotos, using a URI
 * found by querying the contacts provider. Two further methods decode a contact's photo or display
 * photo straight into a Bitmap.
 */
package ru.talderen.stylist.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import ru.talderen.stylist.Contacts;
import ru.talderen.stylist.R;
import ru.talderen.stylist.helpers.HelperPhotos;
import ru.talderen.stylist.helpers.HelperRequest;

/**
 * Items are maps with a numeric string "id", "name", "phone" and a Boolean "exist". The context
 * must be a Contacts activity, because selection is kept in its checkedContacts keyed by
 * contact id.
 */
public class AdapterContacts extends BaseAdapter{
    private Context parent_context;
    private LayoutInflater lInflater;
    private HelperRequest helperRequest;
    public ArrayList <java.util.Map<String, Object>> data = new ArrayList<>();
    HelperPhotos helperPhotos;
    Bitmap bmImg = null;

    public AdapterContacts(Context ctx){
        parent_context  = ctx;
        helperRequest   = new HelperRequest(parent_context);
        helperPhotos    = new HelperPhotos(parent_context);
        lInflater       = (LayoutInflater) parent_context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // An empty list yields 0 instead of reading a missing entry; otherwise the id string is
        // parsed, so "42" gives 42.
        long result =0;

        if(data.size() > 0)
            result = Long.parseLong("" + data.get(position).get("id"));

        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Map <String, Object> map = data.get(position);
        String id = "" + map.get("id");

        View view = convertView;

        if (view == null) {
            view = lInflater.inflate(R.layout.contact_item, parent, false);
        }else{
            //представление уже показывает этот контакт
            if(((String)view.getTag()).equals(id)) return view;
        }

        TextView tvName = (TextView) view.findViewById(R.id.tvName);
        tvName.setText((String) map.get("name"));

        TextView tvPhone = (TextView) view.findViewById(R.id.tvPhone);
        tvPhone.setText((String) map.get("phone"));

        ImageView imgExist = (ImageView) view.findViewById(R.id.imgExist);
        ImageView imgContact = (ImageView) view.findViewById(R.id.imgContact);

        CheckBox cbSelect = (CheckBox) view.findViewById(R.id.cbSelect);
        // The id string is parsed to an int to match the keys the click handler writes, so both
        // sides use the same key for one contact.
        cbSelect.setChecked(((Contacts)parent_context).checkedContacts.get(Integer.parseInt((String)map.get("id"))));
        // The id is kept on the checkbox so the single listener stores the state under the contact
        // that was tapped.
        cbSelect.setTag(Integer.parseInt((String)map.get("id")));

        cbSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    if (view.getId() == R.id.cbSelect) {
                        CheckBox checkBox = (CheckBox) view;
                        // The checkbox has already toggled by the time onClick runs, so isChecked
                        // is the new state, and that state is copied into checkedContacts.
                        if (checkBox.isChecked()) {
                            checkBox.setChecked(true);


                            ((Contacts)parent_context).checkedContacts.put((Integer) view.getTag(), true);

                        } else {
                            checkBox.setChecked(false);

                            ((Contacts)parent_context).checkedContacts.put((Integer) view.getTag(), false);
                        }
                    }
            }
        });

        Uri uri = getPhotoUri((String) map.get("id"));

        if(uri != null){
            // Stripping "/photo" turns contacts/<id>/photo back into the contact URI itself, and
            // that URI is what HelperPhotos receives.
            helperPhotos.getImage(uri.toString().replace("/photo", ""), imgContact);
        }else{
            helperPhotos.getImage("drawable://" + R.drawable.qustion_client, imgContact);
        }

        boolean isExist = (Boolean)map.get("exist");
        // The exist flag swaps the two controls: an existing contact shows its marker and no
        // checkbox, and any other contact shows the checkbox.
        imgExist.setVisibility(isExist ? View.VISIBLE : View.GONE);
        cbSelect.setVisibility(isExist ? View.GONE : View.VISIBLE);

        view.setTag(id);

        return view;
    }

    /**
     * Reads the contact's PHOTO_ID, then the photo blob of that Data row, and decodes it. A
     * contact with no rows, a null blob or any exception gives null.
     */
    public Bitmap getContactPhoto(long contactId) {
        Bitmap photo = null;
        try {
            String[] photoIdColumns = new String[]{ContactsContract.Contacts.PHOTO_ID};
            String[] photoColumns = new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO};
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            Cursor cursor = parent_context.getContentResolver().query(contactUri, photoIdColumns, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    Integer photoID = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
                    Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoID);
                    cursor = parent_context.getContentResolver().query(photoUri, photoColumns, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            byte[] data = cursor.getBlob(0);
                            if (data != null) {
                                photo = BitmapFactory.decodeByteArray(data, 0, data.length);
                            }
                        }
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        catch (Exception e) {}
        return photo;
    }

    public Bitmap getPhoto(long id) {
        Bitmap photo = null;

        // Points at the contact's display photo; any failure to open or decode it gives null.
        Uri contactUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id),  ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
        try{
            AssetFileDescriptor afd =
                    parent_context.getContentResolver().openAssetFileDescriptor(contactUri, "r");
            InputStream photo_stream = afd.createInputStream();

            photo = BitmapFactory.decodeStream(photo_stream);
        }catch (Exception ex){}

        return photo;
    }

    private Uri getPhotoUri(String contactId) {
        Cursor cursor = null;

        try {
            // Looks for any Data row of this contact with the photo MIME type. Only whether such a
            // row exists matters, and the cursor is closed in finally whatever the outcome.
            cursor = parent_context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + "=" + contactId + " AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null);

            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    return null; // no photo
                }
            } else {
                return null; // error in cursor process
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
        // Reached only when a photo row exists; the result is contacts/<id>/photo under the
        // Contacts content URI.
        return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    }

}
