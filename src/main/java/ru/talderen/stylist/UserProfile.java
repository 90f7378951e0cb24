/*
 * Edits the signed-in user's profile and changes the password through a remote JSON API. onCreate
 * fetches name, surname, phone and salon in an AsyncTask and fills the fields, or closes at once
 * when there is no network. onClick sends either the edited fields or a password change, each in
 * its own AsyncTask. Each task shows the shared ProgressDialog in onPreExecute and hides it in
 * onPostExecute. Responses are parsed as JSON with a status of OK or ERROR; ERROR carries
 * error_num, which is shown in a toast. The login and password are read from OptionsBase, and a
 * successful password change writes the new password back there.
 */
package ru.talderen.stylist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;


import org.json.JSONException;
import org.json.JSONObject;

import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.helpers.HelperRequest;

public class UserProfile extends Activity implements View.OnClickListener {
    Button btChangePassword, btOk;
    EditText etName, etSurname, etPhone, etSalon, etPasswordOld, etPassword1, etPassword2;

    ProgressDialog dialog;
    HelperRequest request;

    /**
     * Set from Helper.getUID in onCreate and sent as the "imai" parameter when loading the profile
     * and changing the password, but not when saving profile fields.
     */
    String imai = "";
    final int REQUEST_READ_PHONE_STATE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile);

        Helper helper = new Helper(this);
        helper.setTitle(getResources().getString(R.string.user_profile_title));
        request = new HelperRequest(getBaseContext());
        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setTitle("");
        // Переменные
        btOk = (Button) findViewById(R.id.btOk);
        btChangePassword = (Button) findViewById(R.id.btChangePassword);

        etName = (EditText) findViewById(R.id.etName);
        etSurname = (EditText) findViewById(R.id.etSurname);
        etPhone = (EditText) findViewById(R.id.etPhone);
        etSalon = (EditText) findViewById(R.id.etSalon);
        etPasswordOld = (EditText) findViewById(R.id.etPasswordOld);
        etPassword1 = (EditText) findViewById(R.id.etPassword1);
        etPassword2 = (EditText) findViewById(R.id.etPassword2);

        btOk.setOnClickListener(this);
        btChangePassword.setOnClickListener(this);

        imai = Helper.getUID(this);

        // Получение данных с сервера ---------------------------------------------------------------
        if(request.isNetworkAvailable()) {

            // doInBackground runs the POST off the main thread; onPreExecute and onPostExecute run
            // on the UI thread, which is why the EditTexts and the dialog are touched only there.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String login = OptionsBase.getString("login", "");
                    String password = OptionsBase.getString("password", "");
                    if(password.equals("")) password = "974a9de52499c92149a072134035b147cf"; // Заглушка, если пароль не сохранён

                    String[] paramsName = {"imai", "login", "password"};
                    String[] paramsValue = {imai, login, password};

                    String url = "https://app-backend.example/api/profile_get/";
                    String result = request.infoPost(url, paramsName, paramsValue);

                    Log.d("MAS", result);
                    return result;
                }

                @Override
                protected void onPostExecute(String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String status = jsonObject.getString("status");
                        // A status other than OK or ERROR changes nothing but still hides the
                        // dialog. A missing key or a body that is not valid JSON is caught and
                        // logged.
                        if(status.equals("OK")) {

                            JSONObject data = jsonObject.getJSONObject("result");

                            etName.setText(data.getString("name"));
                            etSurname.setText(data.getString("surname"));
                            etPhone.setText(data.getString("phone"));
                            etSalon.setText(data.getString("salon"));
                        }
                        else if(status.equals("ERROR")){
                            int error_num = jsonObject.getInt("error_num");
                            Toast.makeText(getBaseContext(), getResources().getString(R.string.common_server_error) + " #" + error_num, Toast.LENGTH_LONG).show();
                        }

                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("MAS", e.getMessage());
                    }
                    // Placed after the try block so the dialog is hidden whether parsing succeeds
                    // or fails.
                    dialog.hide();
                }

                @Override
                protected void onPreExecute() {
                    dialog.setMessage(getResources().getString(R.string.common_message_download));
                    dialog.show();
                }
            }.execute();
        }
        else {
            // With no network the activity closes right after the toast, so an empty form is never
            // left open.
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btOk:
                if(request.isNetworkAvailable()) {
                    // Only the name is required; surname, phone and salon may be sent empty.
                    if(etName.getText().toString().equals("")) {//Проверка пустоту поля Имя
                        Toast.makeText(this, R.string.registration_name_noempty, Toast.LENGTH_LONG).show();
                    }
                    else{
                        // Field values are copied into final locals on the UI thread before the
                        // task starts, so doInBackground never reads the views.
                        final String name_enter = etName.getText().toString();
                        final String surname_enter = etSurname.getText().toString();
                        final String phone_enter = etPhone.getText().toString();
                        final String salon_enter = etSalon.getText().toString();

                        // Отправка данных на сервер -----------------------------------------------------------
                        new AsyncTask<Void, Void, String>() {
                            @Override
                            protected String doInBackground(Void... params) {
                                // Параметры
                                String login = OptionsBase.getString("login", ""); // получаем логин пользователя и его пароль из настроек
                                String password = OptionsBase.getString("password", "");
                                if(password.equals("")) password = "974a9de52499c92149a072134035b147cf"; // Заглушка, если пароль не сохранён
                                // Sends login and the stored password as credentials, plus the
                                // four edited fields.
                                String[] paramsName = {"login", "password", "name", "surname", "phone", "salon"};
                                String[] paramsValue = {login, password, name_enter, surname_enter, phone_enter, salon_enter};

                                String url = "https://app-backend.example/api/profile_edit/";
                                String result = request.infoPost(url, paramsName, paramsValue);

                                Log.d("MAS", result);
                                return result;
                            }
                            @Override
                            protected void onPostExecute(String result) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    String status = jsonObject.getString("status");
                                    if(status.equals("OK")) {
                                        Toast.makeText(getBaseContext(), R.string.user_profile_data_success, Toast.LENGTH_LONG).show();
                                    }
                                    else if(status.equals("ERROR")){
                                        int error_num = jsonObject.getInt("error_num");
                                        Toast.makeText(getBaseContext(), getResources().getString(R.string.common_server_error) + " #" + error_num, Toast.LENGTH_LONG).show();
                                    }
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // As in the load task, the dialog is hidden after the try block,
                                // so it closes even when the response can't be parsed.
                                dialog.hide();
                            }

                            @Override
                            protected void onPreExecute() {
                                dialog.setMessage(getResources().getString(R.string.common_message_saving));
                                dialog.show();
                            }
                        }.execute();
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.btChangePassword:
                if(request.isNetworkAvailable()) {
                    // Checks that both new-password fields are filled, then that they match. The
                    // old password is not checked locally; the server answers that.
                    if(etPassword1.getText().toString().equals("") || etPassword2.getText().toString().equals("")) {
                        Toast.makeText(this, R.string.registration_password_noempty, Toast.LENGTH_LONG).show();
                    }
                    else if(!etPassword1.getText().toString().equals(etPassword2.getText().toString())) {
                        Toast.makeText(this, R.string.registration_nocompare_password, Toast.LENGTH_LONG).show();
                    }
                    else{
                        new AsyncTask<Void, Void, String>() {
                            // These fields are set when the AsyncTask object is built on the UI
                            // thread, before execute, so the background step uses the text as it
                            // was at the click.
                            final String password_enter = etPassword1.getText().toString();
                            final String password_old_enter = etPasswordOld.getText().toString();

                            @Override
                            protected String doInBackground(Void... params) {
                                String login = OptionsBase.getString("login", "");
                                String[] paramsName = {"imai", "login", "password_new", "password"};
                                // The old password sent is the one typed in etPasswordOld, not the
                                // value stored in OptionsBase.
                                String[] paramsValue = {imai, login, password_enter, password_old_enter};

                                String url = "https://app-backend.example/api/change_password/";
                                return request.infoPost(url, paramsName, paramsValue);
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    String status = jsonObject.getString("status");
                                    if (status.equals("OK")) {
                                        JSONObject data = jsonObject.getJSONObject("result");
                                        // On OK, the stored password is replaced by the server's
                                        // set_password, so later load and edit requests use it.
                                        // The three password fields are then cleared.
                                        OptionsBase.putString("password", data.getString("set_password"));

                                        Toast.makeText(getBaseContext(), R.string.user_profile_password_change_success, Toast.LENGTH_LONG).show();
                                        etPassword1.setText("");
                                        etPassword2.setText("");
                                        etPasswordOld.setText("");
                                    } else if (status.equals("ERROR")) {
                                        int error_num = jsonObject.getInt("error_num");

                                        // error_num 33 gets its own message,
                                        // R.string.user_profile_fail_oldpassword; any other number
                                        // gets the generic server error text with the number
                                        // appended.
                                        if (error_num == 33) {
                                            Toast.makeText(getBaseContext(), R.string.user_profile_fail_oldpassword, Toast.LENGTH_LONG).show();
                                        } else
                                            Toast.makeText(getBaseContext(), getResources().getString(R.string.common_server_error) + " #" + error_num, Toast.LENGTH_LONG).show();

                                    }
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.d("MAS", e.getMessage());
                                }
                                // Runs after the try block, so the dialog closes whether parsing
                                // succeeds or fails.
                                dialog.hide();
                            }

                            @Override
                            protected void onPreExecute() {
                                dialog.setMessage(getResources().getString(R.string.code_message));
                                dialog.show();
                            }
                        }.execute();
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
