/*
 * Lists clients from HolderClient values held in the keyed storage of AbstractAdapter. Each
 * getView inflates a new row with name, surname and phone. It wires a history icon that opens the
 * History activity for that client. It then looks up the client's photo in the photos table and
 * loads it through HelperPhotos.
 */
package ru.talderen.stylist.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.talderen.stylist.DatabaseManager;
import ru.talderen.stylist.History;
import ru.talderen.stylist.R;
import ru.talderen.stylist.helpers.HelperPhotos;
import ru.talderen.stylist.holders.HolderClient;

public class AdapterClients extends AbstractAdapter {
    private HelperPhotos helperPhotos;

    public AdapterClients(Context context) {
        super(context);

        helperPhotos = new HelperPhotos(parentContext);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HolderClient holderClient = (HolderClient)getItem(position);

        View v = lInflater.inflate(R.layout.client_item, parent, false);

        TextView name = v.findViewById(R.id.tvClientName);
        name.setText(String.format("%s %s", holderClient.clientName, holderClient.clientSurname));

        TextView phone = v.findViewById(R.id.tvClientPhone);
        phone.setText(holderClient.clientPhone);

        ImageView imgHistory = v.findViewById(R.id.imgHistory);
        // The holder is kept on the icon's tag so the click handler knows which client was tapped.
        imgHistory.setTag(holderClient);
        imgHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HolderClient hc = (HolderClient)v.getTag();

                Intent intent = new Intent(parentContext, History.class);
                intent.putExtra("id_client", hc.clientID);
                parentContext.startActivity(intent);
            }
        });

        ImageView image = v.findViewById(R.id.imageClient);

        // Stays 0 when the client has no photo row, so the path then ends in /photo_clients/0.jpg.
        int main_photo = 0;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Selects non-deleted client photos sorted with is_main first and then by lowest _id, so
        // the first row is the main photo or, if there is none, the photo with the lowest _id.
        Cursor cursor = db.query("photos", null, "del = 0 AND target_type='client' AND target_id = " + holderClient.clientID, null, null, null, "is_main DESC,_id ASC");

        if(cursor.moveToFirst()) {
            main_photo = cursor.getInt(cursor.getColumnIndex("_id"));
        }

        cursor.close();
        // Each row opens and closes the shared database through DatabaseManager, pairing the
        // openDatabase with a closeDatabase after the cursor is closed.
        DatabaseManager.getInstance().closeDatabase();

        String path = "file://" + parentContext.getFilesDir().getAbsolutePath() + "/photo_clients/" + main_photo + ".jpg";
        helperPhotos.getImage(path, image);

        return v;
    }
}
