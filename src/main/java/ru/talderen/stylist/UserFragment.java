/*
 * Shows the user account and background-sync settings screen and refreshes a sync progress panel
 * once a second. onCreateView wires the widgets, fills the panel through showStatistic and starts
 * a Handler loop that calls it again every second until onDestroy removes it. showStatistic reads
 * the counters and percentages kept in OptionsBase and picks one message or a four-line percentage
 * table. The sync switch, Wi-Fi photo toggle and period label are read from OptionsBase in onStart
 * and written by onClick, setSync_period and SyncOn. Turning sync on goes through a HelperDialog;
 * denying READ_PHONE_STATE turns sync off and stops ServiceSync. profileExit clears the stored
 * account fields, the database and the photo folders, keeps the UID, and closes the activity.
 */
package ru.talderen.stylist;

import android.Manifest;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentCompat;

import org.json.JSONArray;

import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.helpers.HelperDB;
import ru.talderen.stylist.helpers.HelperDialog;
import ru.talderen.stylist.helpers.HelperRequest;

/**
 * One onClick method handles every widget registered in onCreateView and tells them apart by view
 * id.
 */
public class UserFragment extends Fragment implements View.OnClickListener{

    /**
     * Holds the self-reposting Runnable so onCreateView and onDestroy can both remove it from
     * handler.
     */
    Runnable updateTask = null;
    Handler handler;

    Button btSyncStart;
    ImageView imgWiFi;
    LinearLayout lnUser, lnStatistic, lnWifi;
    TextView tvEditProfile, tvExit, tvEdit, tvChangePassword, tvName, tvEmail, tvSyncPeriod, tvSyncTextPeriod,tvRestoreSyncLocal,tvNameStatistic,tvStatusStatistic;
    Switch swSync;
    String dir_backup;
    String[] sync_period_text;
    String[] photo = new String[1];
    Helper helper;
    HelperRequest request;
    HelperDialog hDialog;
    ProgressDialog dialog;
    JSONArray photos;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the READ_PHONE_STATE
     * request.
     */
    final int REQUEST_READ_PHONE_STATE = 10;

    /**
     * The no-argument Handler is bound to the Looper of the thread that builds the fragment, so
     * posted tasks run on that thread.
     */
    public UserFragment() {
        handler = new Handler();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.user, null);

        helper = new Helper(getActivity());
        helper.setTitle(getResources().getString(R.string.user_title));
        request = new HelperRequest(getActivity());
        hDialog = new HelperDialog();
        dialog = new ProgressDialog(getActivity());
        dialog.setCancelable(false);
        dialog.setTitle("");

        sync_period_text = getResources().getStringArray(R.array.user_sync_period);
        lnUser = (LinearLayout) view.findViewById(R.id.lnUser);

        // Данные пользователя
        View menu = getFragmentManager().findFragmentById(R.id.menu_frame).getView();
        // The name and email views belong to the fragment in menu_frame, not to this layout; if
        // that fragment has no view yet, both fields stay null.
        if (menu != null) {
            tvName = (TextView) menu.findViewById(R.id.tvNameUser);
            tvEmail = (TextView) menu.findViewById(R.id.tvEmailUser);
        }
        tvEditProfile = (TextView) view.findViewById(R.id.tvEditProfile);
        tvExit = (TextView) view.findViewById(R.id.tvExit);
        tvSyncPeriod = (TextView) view.findViewById(R.id.tvSyncPeriod);
        tvSyncTextPeriod = (TextView) view.findViewById(R.id.tvSyncTextPeriod);
        tvRestoreSyncLocal = (TextView) view.findViewById(R.id.tvRestoreSyncLocal);
        tvChangePassword = (TextView) view.findViewById(R.id.tvChangePassword);
        tvEdit = (TextView) view.findViewById(R.id.tvEdit);
        tvNameStatistic = (TextView) view.findViewById(R.id.tvNameStatistic);
        tvStatusStatistic = (TextView) view.findViewById(R.id.tvStatusStatistic);
        lnStatistic = (LinearLayout) view.findViewById(R.id.lnStatistic);
        imgWiFi = (ImageView) view.findViewById(R.id.imgWiFi);
        lnWifi = (LinearLayout) view.findViewById(R.id.lnWifi);
        swSync = (Switch) view.findViewById(R.id.swSync);
        btSyncStart = (Button) view.findViewById(R.id.btSyncStart);
        // Вешаем слушатель
        tvEditProfile.setOnClickListener(this);
        tvExit.setOnClickListener(this);
        tvSyncPeriod.setOnClickListener(this);
        tvRestoreSyncLocal.setOnClickListener(this);
        lnWifi.setOnClickListener(this);
        swSync.setOnClickListener(this);
        btSyncStart.setOnClickListener(this);

           // When the view is created again, the earlier loop is removed first so two Runnables do
           // not post updates side by side.
           if(updateTask != null){
               handler.removeCallbacks(updateTask);
           }
        // Fills the panel at once instead of leaving it empty until the first one-second tick.
        showStatistic();

        // Each run reposts itself after 1000 ms, so the loop only ends when removeCallbacks runs
        // in onDestroy.
        updateTask = new Runnable() {
            @Override
            public void run() {
               showStatistic();
                handler.postDelayed(this, 1000);
            }
        };
        handler.postDelayed(updateTask, 1000);

        return view;
    }

    /**
     * Returns true when READ_PHONE_STATE is already granted; otherwise it starts the system
     * request and returns false, and the answer arrives later in onRequestPermissionsResult.
     */
    private boolean checkPermissions() {
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this.getActivity(),
                Manifest.permission.READ_PHONE_STATE)) {
            requestPermissions();
            return false;
        }
        return true;
    }

    private void requestPermissions() {
        FragmentCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_PHONE_STATE},
                REQUEST_READ_PHONE_STATE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant passes the switch's current state to SyncOn. A denial, or an empty grantResults
        // array from a cancelled request, clears sync_start, unchecks the switch and stops
        // ServiceSync.
        if (requestCode == REQUEST_READ_PHONE_STATE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) SyncOn(swSync.isChecked());
            else {
                OptionsBase.putInt("sync_start", 0);
                swSync.setChecked(false);
                getActivity().stopService(new Intent(getActivity(), ServiceSync.class));
                Toast.makeText(getActivity(), R.string.sync_no_if_not_granted_phone_state, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Shows the panel only when sync_start is 1 and sync_count_all is above zero. It then checks,
     * in order, a missing phone permission, no network, and a fully synced state, where both
     * updated counts are 0 and both server percents are 100. Otherwise it shows the table. The
     * start button is hidden first and shown again only when the network check passes.
     */
    public void showStatistic(){   // Заполняем страницу обновления
        int client_count_all=OptionsBase.getInt("sync_count_all",0);
        int client_count_updated= OptionsBase.getInt("sync_count_updated", 0);
        int photo_client_count_all=OptionsBase.getInt("sync_count_photo_all",0);
        int photo_client_count_updated=OptionsBase.getInt("sync_count_photo_updated",0);
        int server_data_percent=OptionsBase.getInt("sync_server",0);
        int server_photo_percent=OptionsBase.getInt("sync_photo_server",0);

        btSyncStart.setVisibility(View.GONE);
        if (client_count_all > 0&& OptionsBase.getInt("sync_start",0)==1 ) {

            boolean phonePermission = ContextCompat.checkSelfPermission(this.getActivity(),
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            if (!phonePermission) {
                tvNameStatistic.setText(R.string.sync_no_if_not_granted_phone_state);
                tvStatusStatistic.setText("");
                lnStatistic.setVisibility(View.VISIBLE);
            } else {
                if(!request.isNetworkAvailable()) {
                    tvNameStatistic.setText("Нет подключения к интернет");
                    tvStatusStatistic.setText("");
                    lnStatistic.setVisibility(View.VISIBLE);
                }
                else {
                    btSyncStart.setVisibility(View.VISIBLE);
                    if ((client_count_updated == 0 && photo_client_count_updated == 0)&&server_data_percent==100&&server_photo_percent==100) {
                        tvNameStatistic.setText("Все данные синхронизированы");
                        tvStatusStatistic.setText("");
                        lnStatistic.setVisibility(View.VISIBLE);
                    } else {
                        tvNameStatistic.setText("Данные c устройства\nФотографии с устройства\nДанные с сервера\nФотографии с сервера");
                        // Local percentages count the records not yet updated. For example, 200
                        // records with 50 updated gives (200-50)/200*100 = 75%. Dividing by
                        // client_count_all is safe here because the outer check needs it above
                        // zero. A photo total of 0 prints "100" to avoid a division by zero. The
                        // two server values are printed as stored.
                        tvStatusStatistic.setText(String.format("%s%%\n%s%%\n%s%%\n%s%%",
                                (int) ((float) (client_count_all - client_count_updated) / client_count_all * 100),
                                photo_client_count_all != 0 ? (int) ((float) (photo_client_count_all - photo_client_count_updated) / photo_client_count_all * 100) : "100",
                                server_data_percent, server_photo_percent));
                        lnStatistic.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            lnStatistic.setVisibility(View.GONE);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this, the handler would keep calling showStatistic on widgets of a destroyed
        // fragment.
        handler.removeCallbacks(updateTask);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Значение переключателя Sync
        boolean isChecked = OptionsBase.getInt("sync_start", 0) == 1;
        // The switch shows whatever sync_start holds each time the fragment starts, so changes
        // made elsewhere, such as in the dialog, are picked up.
        swSync.setChecked(isChecked);

        // Значение переключателя Wi-Fi
        isChecked = OptionsBase.getBoolean("photo_only_wifi", true);
        imgWiFi.setImageResource(isChecked ? R.drawable.wifi_active : R.drawable.wifi);

        // Тект для периода синхронизации
        int number = OptionsBase.getInt("sync_period_item", 0);
        // sync_period_item is an index into the user_sync_period array, default 0; a stored index
        // past the array's end throws ArrayIndexOutOfBoundsException.
        tvSyncTextPeriod.setText(sync_period_text[number]);
    }

    /**
     * Stores the chosen index and updates the label at once; the index must be within
     * user_sync_period, as in onStart.
     */
    public void setSync_period(int number){ // Обработка установки периода синхронизации
        OptionsBase.putInt("sync_period_item", number);
        tvSyncTextPeriod.setText(sync_period_text[number]);
    }

    /**
     * Only the stored flag changes here; ServiceSync is neither started nor stopped. The switch is
     * unchecked only when turning off, since turning on arrives with it already checked.
     */
    public void SyncOn(boolean isOn){ // Обработка установки состояния фоновой синхронизации
        if(isOn) {
            OptionsBase.putInt("sync_start", 1);
        }
        else {
            swSync.setChecked(false);
            OptionsBase.putInt("sync_start", 0);
        }
    }

    @Override
    public void onClick(View v) {
        Bundle bundle;
        switch (v.getId()){
             case R.id.btRegistration:
                 startActivity(new Intent(getActivity(), UserRegistration.class));
                 break;
            // Checks the phone permission before the network, so without permission the network
            // toast never appears. Only when both pass does it open SyncPage with isDidBecome set
            // to true.
            case R.id.btSyncStart:
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), R.string.sync_no_if_not_granted_phone_state, Toast.LENGTH_LONG).show();
                }
                else if (!request.isNetworkAvailable()) Toast.makeText(getActivity(), "Отсутствует подключение к Интернет", Toast.LENGTH_LONG).show();
                else {
                    Intent intent = new Intent(getActivity(), SyncPage.class);
                    intent.putExtra("isDidBecome", true);
                    startActivity(intent);
                }
                 break;
            case R.id.lnWifi:
                // Flips photo_only_wifi, whose default is true; the active Wi-Fi icon always means
                // true, matching onStart.
                if(OptionsBase.getBoolean("photo_only_wifi", true)) {
                    imgWiFi.setImageResource(R.drawable.wifi);
                    OptionsBase.putBoolean("photo_only_wifi", false);
                }
                else {
                    imgWiFi.setImageResource(R.drawable.wifi_active);
                    OptionsBase.putBoolean("photo_only_wifi", true);
                }
                break;
            case R.id.tvEditProfile: // Страница редактирования профиля
                startActivity(new Intent(getActivity(), UserProfile.class));
                break;
            case R.id.swSync:
                // The switch has already changed state when the click arrives. Turning on does not
                // write sync_start here; it opens a non-cancelable confirmation of class SYNC_ON,
                // and the message resource gets "<br>" as its format argument. Turning off stops
                // the service and clears the flag at once.
                if(swSync.isChecked()){
                    hDialog = new HelperDialog();
                    hDialog.setCancelable(false);
                    bundle = new Bundle();
                    bundle.putInt("class", HelperDialog.SYNC_ON);
                    bundle.putString("title", getResources().getString(R.string.attention));
                    bundle.putString("positive", getResources().getString(R.string.on));
                    bundle.putString("negative", getResources().getString(R.string.cancel));
                    bundle.putString("message", getResources().getString(R.string.user_sync_message, "<br>"));
                    hDialog.setArguments(bundle);
                    hDialog.show(getFragmentManager(), "Dialog");
                    btSyncStart.setVisibility(View.VISIBLE);
                }
                else {
                    btSyncStart.setVisibility(View.GONE);
                    getActivity().stopService(new Intent(getActivity(), ServiceSync.class));
                    OptionsBase.putInt("sync_start", 0);
                }
                break;
            // Reuses the hDialog field with class PROFILE_EXIT; only a positive button label is
            // given.
            case R.id.tvExit:
                bundle = new Bundle();
                bundle.putInt("class", HelperDialog.PROFILE_EXIT);
                bundle.putString("title", getResources().getString(R.string.user_profile_exit_title));
                bundle.putString("message", getResources().getString(R.string.user_profile_exit_mesage));
                bundle.putString("positive", getResources().getString(R.string.yes));
                hDialog.setArguments(bundle);
                hDialog.show(getActivity().getFragmentManager(), "hDialog");
                break;
        }
    }

    public void profileExit() {

        // UID is read before the wipe and written back after the database is truncated, so it
        // keeps its earlier value after logout.
        String uid= OptionsBase.getString("UID","");
        OptionsBase.putString("login", "");
        OptionsBase.putString("name", "");
        OptionsBase.putString("surname", "");
        // device_id is reset to "0" rather than empty.
        OptionsBase.putString("device_id", "0");
        getActivity().stopService(new Intent(getActivity(), ServiceSync.class));
        OptionsBase.putInt("sync_start", 0);
        swSync.setChecked(false);

        // Очистка БД
        new HelperDB(getActivity()).truncateDB(DatabaseManager.getInstance().openDatabase());
        OptionsBase.putString("UID",uid);
        String dir_photo_clients = getActivity().getFilesDir().getAbsolutePath() + "/photo_clients/";
        String dir_photo_receptions = getActivity().getFilesDir().getAbsolutePath() + "/photo_receptions/";

        // Passes both photo folders under the app files directory to eraseDir before finish closes
        // the hosting activity.
        helper.eraseDir(dir_photo_clients, false);
        helper.eraseDir(dir_photo_receptions, false);
        getActivity().finish();
    }
}
