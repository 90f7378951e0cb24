/*
 * Launch router that decides on every onStart where the user goes next, using values kept in
 * OptionsBase. It opens authorization when the login or password is empty, the help screen while
 * project_start is 0, and otherwise the sync page or the main screen. The help and sync branches
 * leave this activity alive, so coming back to it runs onStart again and routes anew with the
 * updated options.
 */
package ru.talderen.stylist;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import ru.talderen.stylist.helpers.HelperRequest;

public class StartActivity extends Activity {
    private static final int
            REQUEST_AUTHORIZATION = 1,
            REQUEST_HELP = 2,
            REQUEST_SYNC = 3;

    HelperRequest request;
    boolean authorizationStarted = false;

    @Override
    protected void onStart() {
        super.onStart();

        request = new HelperRequest(StartActivity.this);

        String login = OptionsBase.getString("login", "");
        String password = OptionsBase.getString("password", "");
        int sync_start = OptionsBase.getInt("sync_start", 0);
        int project_start = OptionsBase.getInt("project_start", 0);

        // Проверка авторизации
        if(login.equals("") || password.equals("")) {
            // onStart runs before onActivityResult: coming back from authorization without saved
            // credentials closes this screen instead of opening authorization again.
            if(authorizationStarted) {
                finish();
            } else {
                authorizationStarted = true;
                Intent intent = new Intent(StartActivity.this, UserAuthorization.class);
                startActivityForResult(intent, REQUEST_AUTHORIZATION);
            }
        } else {
            if(project_start != 0) { // Проверка на запуск основной части приложения
                if (checkReadySync()){
                    Intent intent = new Intent(StartActivity.this, SyncPage.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(StartActivity.this, MainActivity.class);
                    // Clearing the task removes this screen, so Back from the main screen does not
                    // come back here. In the SyncPage branch, SyncPage clears it when it opens the
                    // main screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    startActivity(intent);
                }
            } else {
                Intent intent = new Intent(StartActivity.this, Help.class);
                startActivityForResult(intent, REQUEST_HELP);
            }
        }
    }

    /**
     * True only when READ_PHONE_STATE is granted and either the network is up with a sync due per
     * MainActivity.checkTimeSync, or isFirstSync is set, which defaults to true when never stored.
     * For example, with the permission granted, no network and isFirstSync false, the result is
     * false and the main screen opens without syncing.
     */
    private boolean checkReadySync(){
        return (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED)
                && ((request.isNetworkAvailable() && MainActivity.checkTimeSync(StartActivity.this))
                || OptionsBase.getBoolean("isFirstSync", true));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Repeats the credential check from onStart: if authorization returned without both values
        // saved, the activity finishes here too.
        if(requestCode == REQUEST_AUTHORIZATION) {
            String login = OptionsBase.getString("login", "");
            String password = OptionsBase.getString("password", "");

            if(login.equals("") || password.equals("")) {
                this.finish();
            }
        }
    }
}
