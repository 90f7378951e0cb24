/*
 * Lets the user pick a client group, tick clients and send one SMS text to each ticked client.
 * onCreateView loads the non-deleted groups into the parallel arrays groupClients and groupIDs.
 * Once SEND_SMS permission is held, getStart shows a one-time notice and get_clients fills the
 * list for groupIndex. checkedClients, keyed by client _id, is shared by row clicks, Binder's
 * checkboxes, the check-all box and the sending thread. The thread posts one message per ticked
 * client to progressHandler, which drives the progress dialog, and accessSend carries a cancel
 * between btCancel, the thread and the handler.
 */
package ru.talderen.stylist;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.helpers.HelperDialog;
import ru.talderen.stylist.helpers.HelperPhotos;
import ru.talderen.stylist.helpers.HelperSMS;

/**
 * Screen for sending one SMS text to the checked clients of a single client group. Sending runs on
 * a worker thread, and progress is reported through progressHandler.
 */
public class DeliverySMSFragment extends Fragment implements View.OnClickListener {
	/**
	 * Maps each client _id of the current group to its ticked state. get_clients replaces it with
	 * all entries false whenever the group changes, so ticks do not carry over between groups.
	 */
	SparseBooleanArray checkedClients = new SparseBooleanArray();
	Button btOk, btCancel;
	EditText etMessage;
	private Binder binder;
	TextView tvClientsEmpty, tvGroupClients, tvCountMessage, tvCountChar, tvSend;
	CheckBox cbCheckAll;
	RelativeLayout Bottom_Menu,rlShaded,rlDialog;
	ListView listClient;
	/**
	 * Index into groupIDs and groupClients. get_clients wraps it, so "next" from the last group
	 * goes to index 0 and "prev" from index 0 goes to the last group.
	 */
	int groupIndex;
	ProgressBar pgMessage;
	ImageView btGroupClients_next, btGroupClients_prev;
	/**
	 * groupClients[k] is the name of the group whose id is groupIDs[k]. Both stay empty when no
	 * group exists, and get_clients then does nothing.
	 */
	String message = "",groupClients[]={};
	/**
	 * accessSend stays 1 while sending may go on. btCancel sets it to 0, the worker stops before
	 * the next client and posts a message with what = 1, and the handler sets it back to 1.
	 */
	int groupIDs[]={},dialogShow = 0,clientsCount=0,clientsCheckedCount=0,accessSend=1;
	Helper helper;
	HelperDialog helperDialog;
	Thread sendThread;
	HelperPhotos helperPhotos;
	
	/**
	 * Request code passed to FragmentCompat.requestPermissions; onRequestPermissionsResult ignores
	 * results that carry any other code.
	 */
	final int REQUEST_SEND_SMS = 10;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helper = new Helper(getActivity());
		helperPhotos = new HelperPhotos(getActivity());
		helperDialog = new HelperDialog();
		binder = new Binder();
		helper.setTitle(getResources().getString(R.string.delivery_title));
		View v = inflater.inflate(R.layout.clients_delivery,null);
		btGroupClients_next = (ImageView) v.findViewById(R.id.btGroupClients_next);
		btGroupClients_prev = (ImageView) v.findViewById(R.id.btGroupClients_prev);
		tvGroupClients = (TextView) v.findViewById(R.id.tvGroupClients);
		tvClientsEmpty = (TextView) v.findViewById(R.id.tvClientsEmpty);
		tvCountMessage = (TextView) v.findViewById(R.id.tvCountMessage);
		tvCountChar = (TextView) v.findViewById(R.id.tvCountChar);
		Bottom_Menu = (RelativeLayout) v.findViewById(R.id.Bottom_Menu);
		rlShaded = (RelativeLayout) v.findViewById(R.id.rlShaded);
		rlDialog = (RelativeLayout) v.findViewById(R.id.rlDialog);
		listClient = (ListView) v.findViewById(R.id.listClient);
		pgMessage = (ProgressBar) v.findViewById(R.id.pgMessage);
		btOk = (Button) v.findViewById(R.id.btOk);
		btCancel = (Button) v.findViewById(R.id.btCancel);
		cbCheckAll = (CheckBox) v.findViewById(R.id.cbCheckAll);
		tvSend = (TextView) v.findViewById(R.id.tvSend);
		etMessage = (EditText) v.findViewById(R.id.etMessage);
		btGroupClients_next.setOnClickListener(this);
		btGroupClients_prev.setOnClickListener(this);
		cbCheckAll.setOnClickListener(this);
		tvSend.setOnClickListener(this);
		btOk.setOnClickListener(this);
		btCancel.setOnClickListener(this);
		
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Groups are ordered by the sort column first and by name second, and this fixes the order
		// that next and prev walk through.
		Cursor groupCursor = db.query("clients_groups", null, "del = 0", null, null, null, "sort,name");
		
		if (groupCursor.moveToFirst()) {
			groupClients = new String[groupCursor.getCount()];
			groupIDs = new int[groupCursor.getCount()];
			int t = 0;
			do {
				groupClients[t] = groupCursor.getString(groupCursor.getColumnIndex("name"));
				groupIDs[t] = groupCursor.getInt(groupCursor.getColumnIndex("_id"));
				t++;
			} while (groupCursor.moveToNext());
		}
		groupCursor.close();
		DatabaseManager.getInstance().closeDatabase();
		// A restored instance keeps the shown group and whether the notice was already displayed,
		// so recreating the screen does not show the notice again.
		if (savedInstanceState == null) {
			groupIndex = 0;
			dialogShow = 0;
		} else {
			groupIndex = savedInstanceState.getInt("group_index");
			dialogShow = savedInstanceState.getInt("dialogShow");
		}
		
		// Without the permission the list is not loaded here; onRequestPermissionsResult calls
		// getStart after a grant.
		if (checkPermissions()) {
			getStart();
		}
		
		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("group_index", groupIndex);
		outState.putInt("dialogShow", dialogShow);
	}
	
	/**
	 * Shows the notice dialog at most once per screen instance, because dialogShow flips to 1 and
	 * is saved with the state, then loads the client list.
	 */
	private void getStart() {
		if (dialogShow == 0) {
			Bundle args = new Bundle();
			args.putInt("class", 0);
			args.putString("title",getString(R.string.attention));
			args.putString("positive", getString(R.string.ok));
			args.putInt("isNegative", 0);
			args.putString("message",getString(R.string.deliverySMS_message,"<br>"));
			helperDialog.setArguments(args);
			helperDialog.show(getFragmentManager(), "Dialog");
			dialogShow = 1;
		}
		get_clients();
	}
	
	/**
	 * Returns true only when SEND_SMS is already granted; otherwise it starts the request and
	 * returns false, and the outcome arrives in onRequestPermissionsResult.
	 */
	private boolean checkPermissions() {
		// Запрашиваем разрешение
		if (ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.SEND_SMS)
				== PackageManager.PERMISSION_GRANTED) {
			// Разрешение уже получено
			return true;
		}		
		requestPermissions();
	return false;
	}

	private void requestPermissions() {

		FragmentCompat.requestPermissions(DeliverySMSFragment.this,
				new String[]{Manifest.permission.SEND_SMS}, REQUEST_SEND_SMS);
	}
	
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Это результат запроса разрешения
		Log.d("MAS", requestCode + "");
		if (requestCode == REQUEST_SEND_SMS) {
			// An empty grantResults array counts as a denial, which leaves this screen for the
			// statistics screen and shows a toast.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Если разрешение получено
				getStart();
			} else {
				// Разрешение не получено
				((MainActivity) getActivity()).switchContent(new MainStatistic());
				Toast.makeText(getActivity(), "Не дав разрешения, вы не cможете воспользоваться данной функцией",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btGroupClients_next:
			// groupIndex may leave the array range here; get_clients wraps it back.
			groupIndex++;
			get_clients();
			break;

		case R.id.btGroupClients_prev:
			groupIndex--;
			get_clients();
			break;		

		case R.id.cbCheckAll:
			// Only rows on screen have child views, so they are ticked directly. Rows bound later
			// take their state from checkedClients in Binder.
			for (int i = 0; i < listClient.getChildCount(); i++) {
				View v_client = listClient.getChildAt(i);
				CheckBox cb = (CheckBox) v_client.findViewById(R.id.cbSelect);
				if (cbCheckAll.isChecked()) {
					cb.setChecked(true);
				} else {
					cb.setChecked(false);
				}
			}
			// Only keys already present are changed, and get_clients adds every client of the
			// current group, so this ticks or unticks the whole group.
			for(int i=0;i<checkedClients.size();i++) {
				if (cbCheckAll.isChecked()) {
					checkedClients.put(checkedClients.keyAt(i), true);
				} else {
					checkedClients.put(checkedClients.keyAt(i), false);
				}
			}
			break;

		case R.id.tvSend:
			btOk.setVisibility(View.GONE);
         	message = etMessage.getText().toString();
         	// With empty text no thread starts and only a toast is shown.
         	if(!message.equals("")){
         		accessSend = 1;
         		clientsCheckedCount = 0;
         		//Получим колличество выбраных клиентов
         		for(int x=0;x<clientsCount;x++){
         			// keyAt(x) walks positions 0 to clientsCount-1, one for each entry get_clients
         			// added. Example: with 5 clients and 2 ticked, the bar max becomes 2 and the
         			// label "0/2".
         			if(checkedClients.get(checkedClients.keyAt(x)))
             			clientsCheckedCount++;
         		}
         		pgMessage.setMax(clientsCheckedCount);
         		tvCountMessage.setText(String.format("0/%s",clientsCheckedCount));
         		rlShaded.setVisibility(View.VISIBLE);
         		rlDialog.setVisibility(View.VISIBLE);
         		// Sending runs off the UI thread because each client waits 0.5 or 3 seconds; all
         		// view updates go through progressHandler.
         		sendThread = new Thread(new Runnable(){
                     @Override
                     public void run() {
                    	 SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                    	 String phone = "";
                    	 Cursor clientCursor = null;
                    	 // Walks every client of the group by position in checkedClients and skips
                    	 // the unticked ones.
                    	 for(int i=0;i<clientsCount;i++){
                    		 // Cancel is checked before each client. The extra message, with what = 1,
                    		 // tells the handler to hide the dialog.
                    		 if(accessSend!=1){
                    			 progressHandler.sendMessage(progressHandler.obtainMessage(1));
                    			 break;
                    		 }
                    		 int key = checkedClients.keyAt(i);
                    		 if(checkedClients.get(key)) {
                    			 //Получим телефоны контакта
	                    		 clientCursor = db.query("clients", null, "_id = "+key, null, null, null, null);
	                    		 phone = "";
	                    		 // The phone column holds a JSON array of objects, and the first
	                    		 // one with main set to true supplies the number. If none is main
	                    		 // or the JSON fails to parse, phone stays empty and no SMS is
	                    		 // sent, but progress still advances.
	                    		 if(clientCursor.getCount()>0){
	                    			 clientCursor.moveToFirst(); 
	                    				 JSONArray jsPhones;
								try {
									jsPhones = new JSONArray(clientCursor.getString(clientCursor.getColumnIndex("phone")));
									for(int p=0;p<jsPhones.length();p++){
									JSONObject jsPhone = (JSONObject) jsPhones.get(p);
										if(jsPhone.getBoolean("main")) {
											phone = jsPhone.getString("number");
											break;
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
	                    		 }
	                    		 clientCursor.close();
	                    		 // The clicked view's context stays valid after the user leaves this screen.
	                    		 if(!phone.equals("")) HelperSMS.sendSMS(v.getContext(), phone, message);
	                    		 // One progress message per ticked client, whether or not an SMS
	                    		 // went out, so the bar can reach clientsCheckedCount.
	                    		 progressHandler.sendMessage(progressHandler.obtainMessage());
	                    		 try {
									// Pauses 3 s when position i is a multiple of 20, including 0,
									// and 0.5 s otherwise. Example: ticked clients at positions 0,
									// 1 and 20 wait 3 s, 0.5 s and 3 s.
									if(i % 20 == 0) Thread.sleep(3000);
									else Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
                    		 }
                    	 }
                    	 if(clientCursor!=null) clientCursor.close();
						// Releases the database handle opened at the start of run.
						DatabaseManager.getInstance().closeDatabase();
                     }
                });
         		sendThread.start();
         	} else {
         		Toast.makeText(getActivity(), R.string.enter_text_message, Toast.LENGTH_LONG).show();
        	}
			break;
		case R.id.btOk:
			// OK only becomes visible once progress reaches the ticked count; it hides the dialog
			// and resets the bar for the next send.
			rlShaded.setVisibility(View.GONE);
     		rlDialog.setVisibility(View.GONE);
			pgMessage.setProgress(0);
			break; 
			
		case R.id.btCancel:
			accessSend = 0;
			// With no worker left to see the flag, the cancel message is posted here.
			if(!sendThread.isAlive()) progressHandler.sendMessage(progressHandler.obtainMessage(1));
			break;
		}
	}

	/**
	 * Each message adds one to the bar and shows "done/total". When the progress equals
	 * clientsCheckedCount, the OK button appears.
	 */
	private Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
        	pgMessage.setProgress(pgMessage.getProgress()+1);
        	tvCountMessage.setText(String.format("%s/%s",pgMessage.getProgress(),clientsCheckedCount));
    		if(clientsCheckedCount==pgMessage.getProgress())
    			btOk.setVisibility(View.VISIBLE);
        	// A cancel message (what = 1) first counts as one step like any other. It then hides
        	// the dialog, resets the bar and sets accessSend back to 1 so a later send can run.
        	if(msg.what==1){
        		rlShaded	.setVisibility(View.GONE);
        		rlDialog.setVisibility(View.GONE);
        		pgMessage.setProgress(0);
        		accessSend =1;
        	}
        }
	};
	
	/**
	 * Rebuilds the list for groupIndex after wrapping it into range, and resets check-all and
	 * every tick to false. Does nothing when there are no groups.
	 */
	public void get_clients() {
		if(groupIDs.length>0){
			// Example: with 3 groups, index -1 becomes 2 and index 3 becomes 0.
			if(groupIndex<0) groupIndex = (groupIDs.length-1);
			if(groupIndex>(groupIDs.length-1)) groupIndex = 0;
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			cbCheckAll.setChecked(false);
			Cursor clients = db.rawQuery("SELECT * FROM clients WHERE id_group = "
						+ groupIDs[groupIndex] + " AND del = 0 ORDER BY name", null);
			tvGroupClients.setText(groupClients[groupIndex]);
			// The activity takes over this cursor's lifecycle, so it is not closed here.
			getActivity().startManagingCursor(clients);
			tvClientsEmpty.setVisibility(clients.getCount() ==0 ? View.VISIBLE : View.GONE);
			// _id is listed twice so Binder receives the client id for both the photo view and the
			// checkbox.
			String[] from = new String[] { "name", "surname", "phone", "_id", "_id" };
			int[] to = new int[] { R.id.tvClientName,R.id.tvClientSurname, R.id.tvClientPhone,R.id.imageClient,R.id.cbSelect };
			// create an adapter from the SimpleCursorAdapter
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),R.layout.client_list_delivery,clients, from, to);
			adapter.setViewBinder(binder);
			
			checkedClients = new SparseBooleanArray();
			clientsCount = clients.getCount();
			if (clients.moveToFirst()) { 
				do {
					checkedClients.put(clients.getInt(clients.getColumnIndex("_id")),false); 
				} while (clients.moveToNext()); 
			}
			
			listClient.setAdapter(adapter);
			
			listClient.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            // Tapping anywhere on a row flips both the row's checkbox and its entry in
	            // checkedClients.
	            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	            	CheckBox checkBox = (CheckBox) v.findViewById(R.id.cbSelect);
	            	// id here is the row's _id from the cursor, which matches the keys of
	            	// checkedClients.
	            	if(checkedClients.get((int)id)){
	            		checkBox.setChecked(false);
		                checkedClients.put((int)id,false);
	            	} else {
	            		checkBox.setChecked(true);
		                checkedClients.put((int)id,true);
	            	}
	            	}
	            } );
		}
	}
	
	/**
	 * Binds the phone, checkbox and photo views itself and returns false for the others, so the
	 * adapter sets name and surname text by default.
	 */
	class Binder implements SimpleCursorAdapter.ViewBinder {
		@Override
		public boolean setViewValue(View view, Cursor cursor, int i) {
			JSONArray jsPhones;
			// Shows the number of the first phone marked main. The view is hidden when the array
			// is empty or cannot be parsed.
			if (view.getId() == R.id.tvClientPhone) {
				try {
					jsPhones = new JSONArray(cursor.getString(i));
					if(jsPhones.length()>0){
						for(int p=0;p<jsPhones.length();p++){
						JSONObject jsPhone = (JSONObject) jsPhones.get(p);
							if(jsPhone.getBoolean("main")) {
								((TextView) view).setText(jsPhone.getString("number"));
								break;
							}
						}
					} else view.setVisibility(View.GONE);
				} catch (JSONException e) {
					e.printStackTrace();
					view.setVisibility(View.GONE);
				}
				return true;
            }					
			// Rows are reused while scrolling, so the checkbox state is reloaded from
			// checkedClients on every bind. The tag carries the client id to the click listener.
			if (view.getId() == R.id.cbSelect) {
				((CheckBox)view).setChecked(checkedClients.get(cursor.getInt(i)));
				view.setTag(cursor.getInt(i));
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(v.getId()==R.id.cbSelect) {
							CheckBox checkBox = (CheckBox) v;
							// The click has already toggled the box; this branch only copies the
							// new state into checkedClients.
							if (checkBox.isChecked()) {
								checkBox.setChecked(true);
								checkedClients.put((Integer)v.getTag(),true);
			        		} else {
			        			checkBox.setChecked(false);
			        			checkedClients.put((Integer)v.getTag(),false);
			        		}
						} 
					}
				});
				return true;
			}
			// Replaces the client id with a photo id: the main photo, else the non-deleted photo
			// with the lowest _id, else 0. The image is loaded from photo_clients/<id>.jpg in the
			// app's files directory.
			if (view.getId() == R.id.imageClient) {
				int idPhoto = cursor.getInt(i);
				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		        Cursor photoCursor = db.query("photos", null, "del = 0 AND target_type='client' AND target_id = "+idPhoto, null, null, null, "is_main DESC,_id ASC");
		      if(photoCursor.moveToFirst()) idPhoto = photoCursor.getInt(photoCursor.getColumnIndex("_id"));
		      else idPhoto = 0;
		        photoCursor.close();
				helperPhotos.getImage("file://" + getActivity().getFilesDir().getAbsolutePath()+"/photo_clients/"+idPhoto+".jpg",(ImageView) view);
				return true;
			}
			return false;
		}
	}
}
