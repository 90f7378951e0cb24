/*
 * Collects a new user's registration details on one screen, checks them on the device, and posts
 * them to a remote registration endpoint. Pressing OK runs the checks in a fixed order and shows a
 * toast for the first one that fails. Only when every check passes does an AsyncTask send the form
 * fields, plus an id from Helper.getUID, off the main thread. The progress dialog built in
 * onCreate is shown before the request and hidden after the reply is handled. A reply with status
 * OK closes the activity.
 */
package ru.talderen.stylist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.helpers.HelperRequest;

public class UserRegistration extends Activity implements View.OnClickListener {

	EditText	etEmail,etName,etSurname,etPhone,etSalon,etPassword1,etPassword2;
	Button		btOk;
	CheckBox	cbPrivacy;
	
	/**
	 * Built non-cancelable in onCreate, shown in the task's onPreExecute and hidden in
	 * onPostExecute, so the user cannot dismiss it while the request runs.
	 */
	ProgressDialog	dialog;

	HelperRequest	request;
	
	String			imai="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_registration);

		new Helper(this).setTitle(getResources().getString(R.string.registration_title));

		// Serves both the network check in onClick and the POST made by the background task.
		request = new HelperRequest(getBaseContext());
		dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setTitle("");
		
		btOk = (Button) findViewById(R.id.btOk);
		
		etEmail = (EditText) findViewById(R.id.etEmail);
		etName = (EditText) findViewById(R.id.etName);
		etSurname = (EditText) findViewById(R.id.etSurname);
		etPhone = (EditText) findViewById(R.id.etPhone);
		etSalon = (EditText) findViewById(R.id.etSalon);
		etPassword1 = (EditText) findViewById(R.id.etPassword1);
		etPassword2 = (EditText) findViewById(R.id.etPassword2);
		cbPrivacy = (CheckBox) findViewById(R.id.cbPrivaty);
		
		TextView tvPrivaty			= (TextView) findViewById(R.id.tvPrivaty);
		tvPrivaty.setClickable(true);
		// Without LinkMovementMethod the anchors produced by Html.fromHtml would display but would
		// not respond to taps.
		tvPrivaty.setMovementMethod(LinkMovementMethod.getInstance());
		String text					= "<a href='https://service.example/privacy'> Политика конфиденциальности </a> и <a href='https://service.example/terms'> Условия использования </a>";
		tvPrivaty.setText(Html.fromHtml(text));

		btOk.setOnClickListener(this);
	}

	public static boolean checkEmail(String email) { 
	    return Pattern.compile("^[-a-z0-9_\\.]+@[-a-z0-9_\\.]+\\.[a-z]{2,4}$").matcher(email.toLowerCase()).matches(); 
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.btOk:
			
			// With no network nothing else runs beyond the no_internet toast.
			if(request.isNetworkAvailable())
			{
				// Checks run in order: email format, both passwords non-empty, name non-empty,
				// passwords equal, privacy box checked. Surname, phone and salon may be empty.
				if(!checkEmail(etEmail.getText().toString())){
					Toast.makeText(this, R.string.registration_fail_format_email, Toast.LENGTH_LONG).show();
		        }
				else
				if((etPassword1.getText().toString().equals("")) || (etPassword2.getText().toString().equals(""))) {
					Toast.makeText(this, R.string.registration_password_noempty, Toast.LENGTH_LONG).show();
				}
				else
				if((etName.getText().toString().equals(""))) {
					Toast.makeText(this, R.string.registration_name_noempty, Toast.LENGTH_LONG).show();
				}
				else
				if(!etPassword1.getText().toString().equals(etPassword2.getText().toString())) {
					Toast.makeText(this, R.string.registration_nocompare_password, Toast.LENGTH_LONG).show();
				}
				else
				// если политика не одибрена
				if(!cbPrivacy.isChecked()) {
					Toast.makeText(this, R.string.registration_nochecked_privaty, Toast.LENGTH_LONG).show();
				}
				else
				{
					// Read into final locals on the UI thread so the background task never touches
					// views; the password alone is kept untrimmed.
					final String				password_enter 	= etPassword1.getText().toString();
					final	String				login_enter 	= etEmail.getText().toString().trim();
					final	String				name_enter 		= etName.getText().toString().trim();
					final	String				surname_enter 	= etSurname.getText().toString().trim();
					final	String				phone_enter		= etPhone.getText().toString().trim();
					final	String				salon_enter		= etSalon.getText().toString().trim();
					
					new AsyncTask<Void, Void, String>() {
						@Override
						protected String doInBackground(Void... params) {
							
							// Names and values pair up by position, so both arrays must keep the
							// same length and order.
							String[]				paramsName		= {"imai", "unique_id", "password", "name", "surname", "phone", "login", "salon"};
							String[]				paramsValue		= {Helper.getUID(getBaseContext()), "", password_enter, name_enter, surname_enter, phone_enter, login_enter, salon_enter};
							
							String url = "https://service.example/api/registration/";
							// The raw response string goes to onPostExecute, which parses it.
							return request.infoPost(url, paramsName, paramsValue);
						}

						@Override
						protected void onPostExecute(String result) {
							try
							{
								JSONObject json_obj = new JSONObject(result);
								String status 		= json_obj.getString("status");
								
							    if (status.equals("OK"))
							    {
									Toast.makeText(UserRegistration.this.getBaseContext(), R.string.registration_success, Toast.LENGTH_LONG).show();
									UserRegistration.this.finish();
							    }
							    else
							    {
							    	// Only codes 21, 23, 30 and 55 have a toast; any other code
							    	// closes nothing and shows no message.
							    	int error_number = json_obj.getInt("error_num");
									switch (error_number){
									case 21:
										Toast.makeText(UserRegistration.this.getBaseContext(), R.string.registration_isset_email, Toast.LENGTH_LONG).show();
										break;
									case 23:
										Toast.makeText(UserRegistration.this.getBaseContext(), R.string.registration_many_registration, Toast.LENGTH_LONG).show();
										break;
									case 30:
										Toast.makeText(UserRegistration.this.getBaseContext(), R.string.common_server_error, Toast.LENGTH_LONG).show();
										break;
									// идут техн работы
									case 55:
										Toast.makeText(UserRegistration.this.getBaseContext(), R.string.common_technical_work, Toast.LENGTH_LONG).show();
										break;
									}
							    }
							}
							catch (JSONException e) {
								// A reply that is not valid JSON or lacks "status" ends up here
								// and is only logged.
								Log.d("MAS", e.getMessage());
							}
							// Placed after the try/catch so the dialog is hidden on success, on
							// error codes and on parse failure alike.
							dialog.hide();
						}
						
						// Runs on the UI thread before doInBackground, so the dialog covers the
						// whole request.
						protected void onPreExecute(){
							dialog.setMessage(UserRegistration.this.getResources().getString(R.string.common_message_working));
							dialog.show();
						}
						

					}.execute();
					
				}
			}
			else
			{
				Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
			}
			break;
		}		
	}

}
