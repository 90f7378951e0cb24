/*
 * Puts a client on the waiting list, or edits that client's waiting-list comment, by updating a
 * row of the local clients table. The "action" extra picks the mode. "update" loads the client
 * given by "idClient" right away. Any other value, or none, opens the Clients screen to pick a
 * client, whose id comes back in onActivityResult. A picked client already on the list closes the
 * form with a toast. Saving writes the comment, sets updated to 0 and, when adding, stamps
 * waiting_list_date. RESULT_OK with a non-null Intent then makes the caller reload its list.
 */
package ru.talderen.stylist;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.helpers.HelperPhotos;

public class WaitingListForm extends Activity implements View.OnClickListener {

	/**
	 * onActivityResult handles only this request code, used each time the Clients picker is
	 * started.
	 */
	final int   	REQUEST_CODE_GET_CLIENT_WAITING_LIST = 1;
	
	/**
	 * Row id of the chosen client, and the row that save updates. 0 means no client chosen yet,
	 * which is what lets a tap on lnClient reopen the picker.
	 */
	long			clientID;
	
	EditText		etComment;
	TextView		tvClient;
	ImageView 		imgClient;
	LinearLayout	lnClient;
	
	Button	btSave;
	
	Helper			helper;
	HelperPhotos	helperPhotos;
	
	/**
	 * Holds the "action" extra. "update" means edit; any other non-null value means add. Null
	 * opens the picker, but saving then leaves waiting_list_date untouched.
	 */
	String			actionDB;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.waiting_list_form);

		helperPhotos    = new HelperPhotos(this);
		helper          = new Helper(this);

		helper.setTitle(getResources().getString(R.string.waiting_list_form_title));

		lnClient		= (LinearLayout) findViewById(R.id.lnClient);
		etComment		= (EditText) findViewById(R.id.etComment);
		tvClient		= (TextView) findViewById(R.id.tvClient);
		imgClient		= (ImageView) findViewById(R.id.imgClient);
		btSave			= (Button) findViewById(R.id.btSave);

		lnClient.setOnClickListener(this);
		btSave.setOnClickListener(this);

	    // проверяем какое действие, добавление или обновление
	    Intent intent		= getIntent();
	    actionDB			= intent.getStringExtra("action");

	    // соединение в базе
	    SQLiteDatabase db	= DatabaseManager.getInstance().openDatabase();

	    if(actionDB != null && actionDB.equals("update")){

	    		// Falls back to 0 when the extra is missing.
	    		clientID		= intent.getLongExtra("idClient", 0);

                    // The comment, the "surname name" label and the photo are filled only when a
                    // row matches.
                    Cursor cursorClient = db.query("clients", null, "_id = " + clientID, null, null, null, null);
                    if (cursorClient.moveToFirst()) {
                        etComment.setText(cursorClient.getString(cursorClient.getColumnIndex("waiting_list_comment")));
                        tvClient.setText(String.format("%s %s", cursorClient.getString(cursorClient.getColumnIndex("surname")), cursorClient.getString(cursorClient.getColumnIndex("name"))));
                        helperPhotos.getClientPhoto(clientID, imgClient);
                    }
                    cursorClient.close();
	    }
	    else{
	    		// Add mode opens the picker at once; the chosen id arrives in onActivityResult.
	    		Intent intentClients = new Intent(this, Clients.class);
	    		intentClients.putExtra("action", "getClient");
	    		startActivityForResult(intentClients, REQUEST_CODE_GET_CLIENT_WAITING_LIST);
	    }

		// закрыть соединение с базой
		DatabaseManager.getInstance().closeDatabase();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // A picker that returns no Intent leaves clientID and the form as they were.
	    if(data == null) {return;}

	    SQLiteDatabase 					db = null;

	    switch (requestCode){
	    	case REQUEST_CODE_GET_CLIENT_WAITING_LIST:
	    		// A missing extra gives 0, which is ignored, so the form stays without a client.
	    		clientID  = data.getLongExtra("id_client", 0);
	    		// если id не 0
	    		if(clientID != 0){
	    			// соединение с базой
	    			db = DatabaseManager.getInstance().openDatabase();
	    			
	    			Cursor cursor = db.rawQuery("SELECT * FROM clients WHERE _id = "+clientID, null);
	    			if (cursor != null) {
	        	        if (cursor.moveToFirst()) {

                            // The zero date marks a client who is not on the list, and only such a
                            // client is shown. A listed client closes the form with RESULT_OK and
                            // an empty Intent, so the caller still reloads.
                            if(cursor.getString(cursor.getColumnIndex("waiting_list_date")).equals("0000-00-00 00:00:00")){
                                tvClient.setText(String.format("%s %s",cursor.getString(cursor.getColumnIndex("surname")),cursor.getString(cursor.getColumnIndex("name"))));
                                // фото
                                helperPhotos.getClientPhoto(clientID, imgClient);
                            }
                            else{
                                Toast.makeText(this, R.string.waiting_list_duplicate_client, Toast.LENGTH_LONG).show();
                                setResult(RESULT_OK, new Intent());
                                finish();
                            }
	        	        }
                        cursor.close();
	        	    }

                    // закрыть соединение с базой
                    DatabaseManager.getInstance().closeDatabase();

	    		}
	    		break;
	}
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btSave:

                SQLiteDatabase db		= DatabaseManager.getInstance().openDatabase();

                String comment					= etComment.getText().toString().trim();

                // запись в базу клиента
                ContentValues values	= new ContentValues();
                // если добавление нового
                if(actionDB != null){
                    // Only a present action other than "update" stamps the date. In edit mode the
                    // first date stays, so the time on the list shown by the list screen keeps
                    // counting from it.
                    if(!actionDB.equals("update")){
                        SimpleDateFormat sdf        = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());

                        // Stored as "yyyy-MM-dd HH:mm:ss" in the device's default zone, the same
                        // pattern the list parses to compute time on the list.
                        values.put("waiting_list_date", sdf.format(new Date()));
                    }
                }

                values.put("waiting_list_comment", comment);
                // Same marker removeWaitList in the list fragment writes when it changes a row.
                values.put("updated", 0);

                db.update("clients", values,"_id = "+ clientID, null);

                // закрыть соединение с базой
                DatabaseManager.getInstance().closeDatabase();

                // повторное получение списка
                Intent data = new Intent();

                // The list fragment ignores a null result Intent, so this empty one is what makes
                // it reload.
                setResult(RESULT_OK, data);

                finish();
                break;
            case R.id.lnClient:
                // если id не 0, значит в режиме редактирования
                if(clientID == 0){
                    Intent intentClients = new Intent(this, Clients.class);
                    intentClients.putExtra("action", "getClient");
                    startActivityForResult(intentClients, REQUEST_CODE_GET_CLIENT_WAITING_LIST);
                }
        }
    }
}
