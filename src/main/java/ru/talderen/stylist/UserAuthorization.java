/*
 * Drives a single sign-in screen with three panels that are swapped by visibility: login,
 * confirmation-code entry and password recovery. Each button click in onClick builds request
 * parameters from the fields and sends them through HelperHTTP to a named endpoint. A
 * JsonHttpResponseHandler then reads the "status" field and either shows a localized Toast chosen
 * by the numeric "error_num" or acts on the "result" object. A successful login or code check
 * stores the returned profile in OptionsBase and calls nextAction, which replaces the task with
 * StartActivity. One non-cancelable ProgressDialog is shared by all requests, and the back key
 * steps from the code or recovery panel back to the login panel before it closes the screen.
 */
package ru.talderen.stylist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.helpers.HelperHTTP;

/**
 * Listens for clicks on its own views, so every clickable control is routed through the single
 * onClick switch by view id.
 */
public class UserAuthorization extends Activity implements View.OnClickListener {

    EditText etEmail, etPassword, etCode, etEmailRecovery;
    Button btEnter, btRegistration, btRecovery, btCheckCode, btShowRecovery;

    /**
     * Remaining resends of the confirmation code. It is decremented before the check in onClick,
     * so starting from 5 the user gets five resend requests (4, 3, 2, 1 and 0 all pass) and the
     * sixth tap only shows an error. It is never reset while the activity lives.
     */
    int count_resend = 5;

    /**
     * Created once in onCreate and reused by every request handler; each handler sets its own
     * message before calling show.
     */
    ProgressDialog dialog;

    /**
     * Only one of these panels is meant to be visible at a time; onClick and onKeyUp switch
     * between them by setting VISIBLE and GONE rather than starting new screens.
     */
    LinearLayout lnAuthorization, lnCode, lnRecovery;

    TextView tvMainText, tvResendCode;

    ImageView imgBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setTheme(R.style.AppTheme);
        setContentView(R.layout.user_authorization);

        new Helper(this).setTitle("Stylist");

        /*
        * Получаем ссылки на элементы и добавляем слушатели
        * */
        tvResendCode = (TextView) findViewById(R.id.tvResendCode);

        etEmail = (EditText) findViewById(R.id.etEmail);
        etPassword = (EditText) findViewById(R.id.etPassword);
        etCode = (EditText) findViewById(R.id.etCode);
        etEmailRecovery = (EditText) findViewById(R.id.etEmailRecovery);

        btEnter = (Button) findViewById(R.id.btEnter);
        btRegistration = (Button) findViewById(R.id.btRegistration);
        btRecovery = (Button) findViewById(R.id.btRecovery);
        btShowRecovery = (Button) findViewById(R.id.btShowRecovery);
        btCheckCode = (Button) findViewById(R.id.btCheckCode);

        lnAuthorization = (LinearLayout) findViewById(R.id.lnAuthorization);
        lnCode = (LinearLayout) findViewById(R.id.lnCode);
        lnRecovery = (LinearLayout) findViewById(R.id.lnRecovery);

        tvMainText = (TextView) findViewById(R.id.tvMainText);

        // All listeners point at this activity, so a new clickable view needs both a listener here
        // and a case in onClick.
        tvResendCode.setOnClickListener(this);
        btEnter.setOnClickListener(this);
        btRegistration.setOnClickListener(this);
        btRecovery.setOnClickListener(this);
        btShowRecovery.setOnClickListener(this);
        btCheckCode.setOnClickListener(this);

        imgBack = (ImageView) findViewById(R.id.imgBack);
        // The back arrow stays hidden while the login panel shows and is made visible only when
        // the recovery panel opens.
        imgBack.setVisibility(View.GONE);

        // The intro text depends on the stored "project_start" integer: when it is missing or 0,
        // the plain authorization text is shown, and any other value selects the text saying
        // authorization is required.
        tvMainText.setText(
                (OptionsBase.getInt("project_start", 0) == 0)
                        ? R.string.authorization_main_text
                        : R.string.authorization_main_required
        );

        dialog = new ProgressDialog(UserAuthorization.this);
        // Not cancelable, so the user cannot close the progress dialog while a request is in
        // flight; only the response handlers hide it.
        dialog.setCancelable(false);
        dialog.setTitle("");

    }

    @Override
    public void onClick(View v) {

        // A fresh parameter set is made per click, so values from one request never carry into
        // another; cases that send no request simply ignore it.
        RequestParams params = new RequestParams();

        switch (v.getId()) {

            case R.id.btEnter:

                // Parameters are filled before validation; if the check below fails, they are
                // discarded.
                params.put("login", Helper.editString(etEmail));
                params.put("password", Helper.editPass(etPassword));

                // Validation reads the raw field text, while the values sent go through
                // Helper.editString and Helper.editPass. Both fields must be non-empty for the
                // request to go out.
                if (!etEmail.getText().toString().equals("") && !etPassword.getText().toString().equals("")) {

                    // Sent as POST, unlike check_code and password_recovery, which use GET.
                    HelperHTTP.post(this, "authorization", params, new JsonHttpResponseHandler() {

                        @Override
                        public void onStart() {

                            dialog.setMessage(getResources().getString(R.string.common_message_working));
                            dialog.show();

                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                            // Any missing key or wrong type in the JSON throws JSONException,
                            // which is only printed. The dialog is still hidden because the hide
                            // call sits after the try block.
                            try {

                                String status = response.getString("status");

                                if (status.equals("OK")) {

                                    JSONObject result = response.getJSONObject("result");

                                    // The server decides whether the account is already confirmed:
                                    // 1 means log in now, and any other value means a confirmation
                                    // code is required, so the code panel is shown instead.
                                    int verificationCode = result.getInt("verification_code");

                                    if (verificationCode == 1) {

                                        String login, name, surname, password;

                                        login = result.getString("login");
                                        name = result.getString("name");
                                        surname = result.getString("surname");
                                        password = result.getString("password");

                                        // The returned login, name, surname and password string
                                        // are written to OptionsBase before leaving this screen.
                                        OptionsBase.putString("login", login);
                                        OptionsBase.putString("name", name);
                                        OptionsBase.putString("surname", surname);
                                        OptionsBase.putString("password", password);

                                        Toast.makeText(getBaseContext(),
                                                R.string.authorization_success, Toast.LENGTH_LONG).show();

                                        // The dialog is dismissed before switching screens, so the
                                        // hide call after the try block has nothing visible left
                                        // to close.
                                        dialog.dismiss();

                                        nextAction();

                                    } else {

                                        // The entered email and password stay in their fields,
                                        // because check_code and resend_code read them again from
                                        // etEmail and etPassword.
                                        lnAuthorization.setVisibility(View.GONE);
                                        lnCode.setVisibility(View.VISIBLE);


                                    }

                                } else  {

                                    // Any status other than "OK" is treated as an error here, so
                                    // the response must carry "error_num". For example, error 25
                                    // shows the too-many-password-attempts message, while an
                                    // unknown number such as 99 falls to the generic server error.
                                    int errorCode = response.getInt("error_num");

                                    switch (errorCode) {
                                        case 20:
                                            // неверный логин,
                                            Toast.makeText(getBaseContext(),
                                                    R.string.authorization_fail_login, Toast.LENGTH_LONG).show();
                                            break;
                                        case 25:
                                            // превышено число неудачных попыток ввода пароля:
                                            // попробуйте еще раз позже или смените пароль,
                                            Toast.makeText(getBaseContext(),
                                                    R.string.authorization_fail_count_password, Toast.LENGTH_LONG).show();
                                            break;
                                        case 55:
                                            // Проводятся технические работы
                                            Toast.makeText(getBaseContext(), R.string.common_technical_work, Toast.LENGTH_LONG).show();
                                            break;
                                        default:
                                            Toast.makeText(getBaseContext(), R.string.common_server_error, Toast.LENGTH_LONG).show();
                                            break;
                                    }

                                }

                            } catch(JSONException e) {
                                e.printStackTrace();
                            }

                            dialog.hide();

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

                            // Every transport or HTTP failure reported through this callback is
                            // shown as the same internet-error message.
                            Toast.makeText(getBaseContext(), R.string.common_error_internet, Toast.LENGTH_LONG).show();

                            dialog.hide();

                        }

                        // Retries are left silent; the progress dialog stays up until the final
                        // success or failure callback.
                        @Override
                        public void onRetry(int retryNo) {}

                    });

                } else {
                    Toast.makeText(this, R.string.common_all_input, Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.btRegistration:
                // Registration opens on top of this activity, so returning from it lands back on
                // whatever panel was showing here.
                startActivity(new Intent(this, UserRegistration.class));
                break;

            case R.id.btCheckCode:

                // The login comes from etEmail, not from the code panel, so it relies on the email
                // typed on the login panel before the code panel was opened.
                params.put("login", Helper.editString(etEmail));
                params.put("code", Helper.editString(etCode));

                // Only the code is checked for emptiness; the email field is expected to still
                // hold the value from the earlier login attempt.
                if (!Helper.editString(etCode).equals("")) {

                    HelperHTTP.get(this, "check_code", params, new JsonHttpResponseHandler() {

                        @Override
                        public void onStart() {
                            dialog.setMessage(getResources().getString(R.string.code_message));
                            dialog.show();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                            try {

                                String status = response.getString("status");

                                // Unlike the login handler, only "ERROR" is read for an error
                                // number; any other status shows the generic server error without
                                // looking for "error_num".
                                if (status.equals("OK")) {

                                    JSONObject result = response.getJSONObject("result");

                                    // Same profile fields and storage as a verified login, so both
                                    // paths leave OptionsBase in the same state before nextAction.
                                    String login, name, surname, password;

                                    login = result.getString("login");
                                    name = result.getString("name");
                                    surname = result.getString("surname");
                                    password = result.getString("password");

                                    OptionsBase.putString("login", login);
                                    OptionsBase.putString("name", name);
                                    OptionsBase.putString("surname", surname);
                                    OptionsBase.putString("password", password);

                                    Toast.makeText(getBaseContext(),
                                            R.string.code_success, Toast.LENGTH_LONG).show();

                                    dialog.dismiss();

                                    nextAction();

                                } else if (status.equals("ERROR")) {

                                    int errorCode = response.getInt("error_num");

                                    switch (errorCode) {
                                        case 24:
                                            // неверный код,
                                            Toast.makeText(getBaseContext(), R.string.code_fail, Toast.LENGTH_LONG).show();
                                            break;
                                        case 55:
                                            // Проводятся технические работы
                                            Toast.makeText(getBaseContext(), R.string.common_technical_work, Toast.LENGTH_LONG).show();
                                            break;
                                        default:
                                            Toast.makeText(getBaseContext(), R.string.common_server_error, Toast.LENGTH_LONG).show();
                                            break;
                                    }

                                } else {
                                    Toast.makeText(getBaseContext(), R.string.common_server_error, Toast.LENGTH_LONG).show();
                                }

                            } catch(JSONException e) {
                                e.printStackTrace();
                            }

                            dialog.hide();

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

                            Toast.makeText(getBaseContext(), R.string.common_error_internet, Toast.LENGTH_LONG).show();

                            dialog.hide();

                        }

                        @Override
                        public void onRetry(int retryNo) {
                        }

                    });

                } else {
                    Toast.makeText(this, R.string.common_all_input, Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.btShowRecovery:

                // Switches to the recovery panel and shows the back arrow; the back key in onKeyUp
                // returns from here to the login panel.
                lnRecovery.setVisibility(View.VISIBLE);
                lnAuthorization.setVisibility(View.GONE);
                imgBack.setVisibility(View.VISIBLE);
                break;

            case R.id.btRecovery:

                // Recovery sends only the login, taken from its own field rather than from
                // etEmail.
                params.put("login", Helper.editString(etEmailRecovery));

                if (!Helper.editString(etEmailRecovery).equals("")) {

                    HelperHTTP.get(this, "password_recovery", params, new JsonHttpResponseHandler() {

                        @Override
                        public void onStart() {
                            dialog.setMessage(getResources().getString(R.string.common_message_working));
                            dialog.show();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                            try {

                                String status = response.getString("status");

                                if (status.equals("OK")) {

                                    // возвращаемся к форме авторизации с введённым email,
                                    lnAuthorization.setVisibility(View.VISIBLE);
                                    lnCode.setVisibility(View.GONE);
                                    lnRecovery.setVisibility(View.GONE);

                                    // On success, the recovery email is copied into the login
                                    // field and the old password is cleared, so the user only has
                                    // to type a password to sign in.
                                    etEmail.setText(etEmailRecovery.getText().toString());
                                    etPassword.setText("");

                                    Toast.makeText(getBaseContext(), R.string.repair_password_resend, Toast.LENGTH_LONG).show();

                                } else if (status.equals("ERROR")) {

                                    int errorCode = response.getInt("error_num");

                                    // Error 30 means the server found no such email and 55 means
                                    // maintenance; every other number gets the generic message.
                                    switch (errorCode) {
                                        case 30:
                                            // неверный email,
                                            Toast.makeText(getBaseContext(), R.string.repair_password_noemail, Toast.LENGTH_LONG).show();
                                            break;
                                        case 55:
                                            // Проводятся технические работы
                                            Toast.makeText(getBaseContext(), R.string.common_technical_work, Toast.LENGTH_LONG).show();
                                            break;
                                        default:
                                            Toast.makeText(getBaseContext(), R.string.common_server_error, Toast.LENGTH_LONG).show();
                                            break;
                                    }

                                } else {
                                    Toast.makeText(getBaseContext(), R.string.common_server_error, Toast.LENGTH_LONG).show();
                                }

                            } catch(JSONException e) {
                                e.printStackTrace();
                            }

                            dialog.hide();

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

                            Toast.makeText(getBaseContext(), R.string.common_error_internet, Toast.LENGTH_LONG).show();

                            dialog.hide();

                        }

                        @Override
                        public void onRetry(int retryNo) {
                        }

                    });

                } else {
                    // An empty recovery field gets its own message instead of the common "fill all
                    // inputs" text.
                    Toast.makeText(getBaseContext(), R.string.repair_email_noempty, Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.tvResendCode:

                // Because the decrement comes before the test, further taps after the limit keep
                // pushing the counter below zero, which only keeps the error branch firing.
                count_resend--;

                if (count_resend >= 0) {

                    // Resend reuses whatever is currently in the login fields, the same values
                    // that the authorization request sent.
                    params.put("login", Helper.editString(etEmail));
                    params.put("password", Helper.editPass(etPassword));

                    HelperHTTP.post(this, "resend_code", params, new JsonHttpResponseHandler() {

                        @Override
                        public void onStart() {

                            dialog.setMessage(getResources().getString(R.string.code_send_message));
                            dialog.show();

                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                            try {

                                String status = response.getString("status");

                                // Only "OK" is checked; no error numbers are read for resend
                                // failures.
                                if (status.equals("OK")) {

                                    Toast.makeText(getBaseContext(),
                                            R.string.code_resended, Toast.LENGTH_LONG).show();

                                } else {
                                    Toast.makeText(getBaseContext(), R.string.common_server_error, Toast.LENGTH_LONG).show();
                                }

                            } catch(JSONException e) {
                                e.printStackTrace();
                            }

                            dialog.hide();

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

                            Toast.makeText(getBaseContext(), R.string.common_error_internet, Toast.LENGTH_LONG).show();

                            dialog.hide();

                        }

                        @Override
                        public void onRetry(int retryNo) {
                        }

                    });

                } else {
                    // Shown once the five allowed resends are used up.
                    Toast.makeText(getBaseContext(), R.string.authorization_resend_code_error, Toast.LENGTH_LONG).show();
                }

                break;

        }

    }

    /**
     * Starts StartActivity in a fresh task and clears the current one, so this screen and anything
     * beneath it are removed and back cannot return to the login form.
     */
    private void nextAction() {

        Intent it = new Intent(getBaseContext(), StartActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(it);

    }

    @Override
    public boolean onKeyUp(int key, KeyEvent event) {

        // Handles the back key on release. From the code or recovery panel it returns to the login
        // panel and consumes the event; otherwise it closes the activity.
        if (key == android.view.KeyEvent.KEYCODE_BACK) {

            // The code panel is checked first; both branches also hide the back arrow, since the
            // login panel never shows it.
            if (lnCode.getVisibility() == View.VISIBLE) {

                lnCode.setVisibility(View.GONE);
                lnAuthorization.setVisibility(View.VISIBLE);
                imgBack.setVisibility(View.GONE);

                return true;

            } else if (lnRecovery.getVisibility() == View.VISIBLE) {

                lnRecovery.setVisibility(View.GONE);
                lnAuthorization.setVisibility(View.VISIBLE);
                imgBack.setVisibility(View.GONE);

                return true;

            } else {
                // Reached when neither the code nor the recovery panel is visible; finish closes
                // only this activity.
                finish();
                return true;
            }
        } return super.onKeyDown(key, event);
    }

}
