/*
 * Shows a settings screen that lists the permissions the app uses, with a status icon on each row,
 * and lets a tap either request a runtime permission or open the matching system screen. The JSON
 * string Permission is the one list that all the loops here parse. getPermissions builds the rows
 * and runs from onStart, so the icons are refreshed each time the screen becomes visible. Two
 * static helpers that other code can call count missing entries in different ways.
 * getPermissionCount counts every entry that is not granted, while getNeedPermissionNames lists
 * only those that the saved OptionsBase settings require. Answers to requests arrive in
 * onRequestPermissionsResult, which finds the row by its tag and may start a follow-up request.
 */
package ru.talderen.stylist;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.talderen.stylist.helpers.Helper;

public class PermissionsFragment extends Fragment {

    /**
     * Created in onCreateView from the host activity; the shown code uses it only to set the
     * screen title.
     */
    Helper helper;

    // Разрешения, их название и описание
    public static String Permission =
                            "[{\t'id': 'BATTERY_WHITE_LIST',"+
            "\t                                'name': 'Батарея. Белый список.',"+
            "\t    'comment':'Особое разрешение. Добавление приложения в белый список необходимо для стабильной работы всех сервисов приложения включая \"Оповещение мастера\".'},"+
            "{\t'id': '"+ Manifest.permission.READ_PHONE_STATE+"',"+
            "\t    'name': 'Телефон',"+
            "\t                    'comment':'Разрешение необходимо для совершения звонков через приложение'},"+
            "{\t'id': 'android.permission.POST_NOTIFICATIONS',"+
            "\t        'name': 'Уведомления',"+
            "\t                'comment':'Разрешение необходимо для оповещения вас о записи клиента, о его дне рождения и др.'},"+
            "{\t'id': '"+ Manifest.permission.READ_CALENDAR+"',"+
            "\t        'name': 'Календарь',"+
            "\t                'comment':'Разрешение необходимо для возможности записи в ваши Сторонние Календари (например: Google).'},"+
            "{\t'id': '"+ Manifest.permission.READ_CONTACTS+"',"+
            "\t        'name': 'Контакты',"+
            "\t                    'comment':'Разрешение необходимо для доступа к вашим контактам, для добавления их в клиенты.'},"+
                            "{\t'id': '"+ Manifest.permission.CAMERA+"',"+
                            "\t                'name': 'Камера',"+
                            "\t                    'comment':'Разрешение необходимо для возможности фотографировать ваших клиентов.'},"+
            "{\t'id': '"+ Manifest.permission.ACCESS_COARSE_LOCATION +"',"+
            "\t'name': 'Местоположение',"+
            "\t            'comment':'Разрешение необходимо для сбора очень необходимой статистики. Беруться самые неточные данные, для определения города.'}"+
            "]";

    /**
     * Container that getPermissions clears and refills with one row per entry;
     * onRequestPermissionsResult later searches its children by tag.
     */
    LinearLayout lnPermissions;
    /**
     * Warning text, made visible only while getPermissionCount reports at least one missing entry.
     */
    TextView tvPermissionAlert;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        helper = new Helper(getActivity());
        helper.setTitle( getResources().getString(R.string.permissions_title) );

        // The two views are cached in fields because getPermissions runs later, from onStart, and
        // needs them there.
        View view = inflater.inflate(R.layout.permissions, null);
        lnPermissions = (LinearLayout) view.findViewById(R.id.lnPermissions);
        tvPermissionAlert = (TextView) view.findViewById(R.id.tvPermissionAlert);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Building the rows here instead of in onCreateView refreshes them after the user returns
        // from the battery settings screen, where no result callback reports the change.
        getPermissions();
    }

    // Список не предоставленных разрешений, разделённых "|"
    public static String getNeedPermissionNames(Context ctx){
        // The result starts with "|" and each name added is followed by "|", so each name is
        // enclosed. For example, missing phone and calendar gives "|Телефон|Календарь|".
        StringBuilder result = new StringBuilder("|");
        int count = 0;
        String packageName = ctx.getPackageName();

        // A parse or lookup failure is only logged, so the method returns what it had collected
        // before the failure, or an empty string if it had collected nothing.
        try{
            JSONArray jPermission = new JSONArray(Permission);
            for(int i = 0; i < jPermission.length(); i++) {
                JSONObject item = jPermission.getJSONObject(i);
                String name = item.getString("id");
                // Only ids that have a case here can be listed, so contacts, camera, location and
                // notifications are never added by this method.
                switch (name){
                    case "ALERT_WINDOW":
                        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            &&
                            ( OptionsBase.getBoolean("callDetect", true)
                              ||
                              OptionsBase.getBoolean("callDetectNewClient", true)
                            )
                            &&
                            !Settings.canDrawOverlays(ctx)
                        ){
                            count++;
                            result.append(item.getString("name"));result.append("|");
                        }
                    break;
                    case "BATTERY_WHITE_LIST":
                        // The whitelist exists only from Marshmallow, so on older versions this
                        // entry is never listed.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                            // && binds tighter than ||, so the entry is skipped either when every
                            // service option shown is off and sync_start is not 1, or when the app
                            // is already exempt. Example: callDetect on and not exempt gives false
                            // || false, so control falls through and the name is added.
                            if( !OptionsBase.getBoolean("callDetect", true)
                               &&
                               !OptionsBase.getBoolean("callDetectNewClient", true)
                               &&
                               !OptionsBase.getBoolean("notifyReception", true)
                               &&
                               !OptionsBase.getBoolean("notifyBirthday", true)
                               &&
                               !OptionsBase.getBoolean("notifyClient", false)
                               &&
                               OptionsBase.getInt("sync_start", 0) != 1
                                    ||
                                powerManager != null
                                &&
                                powerManager.isIgnoringBatteryOptimizations(packageName)
                            ) break;
                            count++;
                            result.append(item.getString("name"));result.append("|");
                        }
                    break;
                    case Manifest.permission.READ_PHONE_STATE:
                        // Phone is needed when either call detection option is on or sync_start
                        // equals 1, and it is listed only if that holds and the permission is not
                        // granted.
                        if( ( OptionsBase.getBoolean("callDetect", true)
                                ||
                                OptionsBase.getBoolean("callDetectNewClient", true)
                                ||
                                OptionsBase.getInt("sync_start", 0) == 1
                            )
                            &&
                            ContextCompat.checkSelfPermission(ctx, name) != PackageManager.PERMISSION_GRANTED
                        ) {
                            count++;
                            result.append(item.getString("name"));result.append("|");
                        }
                    break;
                    case Manifest.permission.READ_CALL_LOG:
                            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                &&
                                ( OptionsBase.getBoolean("callDetect", true)
                                  ||
                                  OptionsBase.getBoolean("callDetectNewClient", true)
                                )
                                &&
                                ContextCompat.checkSelfPermission(ctx, name) != PackageManager.PERMISSION_GRANTED
                            ){
                                count++;
                                result.append(item.getString("name"));result.append("|");
                            }
                    break;
                    case Manifest.permission.ANSWER_PHONE_CALLS:
                             if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                    &&
                                 ( OptionsBase.getBoolean("callDetect", true)
                                   ||
                                   OptionsBase.getBoolean("callDetectShowMenu", true)
                                 )
                                 &&
                                 ContextCompat.checkSelfPermission(ctx, name) != PackageManager.PERMISSION_GRANTED
                             ){
                                 count++;
                                 result.append(item.getString("name"));result.append("|");
                             }
                    break;
                    case Manifest.permission.SEND_SMS:
                            if( OptionsBase.getBoolean("notifyClient", false)
                                &&
                                ContextCompat.checkSelfPermission(ctx, name) != PackageManager.PERMISSION_GRANTED
                            ){
                                count++;
                                result.append(item.getString("name"));result.append("|");
                            }
                    break;
                    case Manifest.permission.READ_CALENDAR:
                            // Calendar is listed only when setGoogleCalendar is on and read access
                            // is missing; WRITE_CALENDAR is not checked here.
                            if( OptionsBase.getBoolean("setGoogleCalendar", false)
                                &&
                                ContextCompat.checkSelfPermission(ctx, name) != PackageManager.PERMISSION_GRANTED
                            ){
                                count++;
                                result.append(item.getString("name"));result.append("|");
                            }
                    break;
                }
            }
        }catch (JSONException exception){ Log.d("TWD", exception.getMessage());}

        // count only records whether anything was appended, so a bare "|" is never returned.
        return count > 0? result.toString() : "";
    }

    // Количество не предоставленных разрешений
    public static int getPermissionCount(Context ctx){
        // Unlike getNeedPermissionNames, this ignores the saved options and counts every entry
        // that is still missing. Example on Android 12 with nothing granted and the app not
        // exempt: whitelist, phone, calendar, contacts, camera and location count, while
        // notifications does not, because isGranted treats it as granted below Android 13, which
        // gives 6.
        int count = 0;
        String packageName = ctx.getPackageName();

        try{
            JSONArray jPermission = new JSONArray(Permission);
            for(int i = 0; i < jPermission.length(); i++) {
                JSONObject item = jPermission.getJSONObject(i);

                String name = item.getString("id");
                // Before Marshmallow the whitelist entry is skipped entirely, so it is neither
                // checked nor counted.
                if( !name.equals("BATTERY_WHITE_LIST")
                    ||
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ){
                    // Inside this switch, continue moves to the next entry and skips the count,
                    // while break leaves only the switch and reaches count++.
                    switch (name){
                        case "ALERT_WINDOW":
                            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(ctx) ) continue;
                            break;
                        case "BATTERY_WHITE_LIST": {
                            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) continue;
                            PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                            // A missing PowerManager makes this condition false, so the entry then
                            // counts as missing.
                            if( powerManager != null && powerManager.isIgnoringBatteryOptimizations(packageName) ) continue;
                            break;
                        }
                        default:
                            // Every other id is taken as a runtime permission name and checked
                            // through isGranted.
                            if( isGranted(ctx, name) ) continue;
                    }
                    count++;
                }
            }
        }catch (JSONException exception){ Log.d("TWD", exception.getMessage());}

        return count;
    }

    private void getPermissions() {
        // Old rows are removed first so the list does not grow on each onStart.
        lnPermissions.removeAllViews();
        final LayoutInflater li = getActivity().getLayoutInflater();

        // The warning uses the option-independent count, so it can show while
        // getNeedPermissionNames returns an empty string, for example when only the camera is
        // missing.
        tvPermissionAlert.setVisibility(getPermissionCount(getActivity()) == 0? View.GONE : View.VISIBLE );

        try {
            JSONArray jPermission = new JSONArray(Permission);
            for(int i = 0; i < jPermission.length(); i++) {
                JSONObject item = jPermission.getJSONObject(i);
                // Each row is inflated without a parent and is added to lnPermissions at the end
                // of the iteration, unless the whitelist check below skips it.
                View vPermission = li.inflate(R.layout.permission_item, null, false);
                final String packageName = getActivity().getPackageName();

                TextView tvPermissionName = (TextView)vPermission.findViewById(R.id.tvPermissionName);
                TextView tvPermissionComment = (TextView)vPermission.findViewById(R.id.tvPermissionComment);
                ImageView imgPermissionStatus = (ImageView)vPermission.findViewById(R.id.imgPermissionStatus);

                String name = item.getString("id");
                // The id is stored as the tag so the default click handler and
                // onRequestPermissionsResult can tell which permission a row belongs to.
                vPermission.setTag(name);

                // Белый список батареи есть только начиная с Marshmallow
                if( name.equals("BATTERY_WHITE_LIST")
                        &&
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    ) continue;

                tvPermissionName.setText( item.getString("name") );
                tvPermissionComment.setText( item.getString("comment") );

                // The icon's activated state stands for granted; each branch sets it and attaches
                // its own tap action.
                switch (name){
                    case "BATTERY_WHITE_LIST":{
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                            // Activated only when a PowerManager is available and reports that the
                            // app is exempt from battery optimization.
                            imgPermissionStatus.setActivated(
                                  powerManager != null
                                  &&
                                  powerManager.isIgnoringBatteryOptimizations(packageName)
                            );
                        }

                        vPermission.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                                    // A tap does nothing once the app is exempt; otherwise it asks
                                    // the system to exempt this package directly.
                                    if( powerManager == null
                                        ||
                                        !powerManager.isIgnoringBatteryOptimizations(packageName)
                                    ) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                        intent.setData(Uri.parse("package:" + packageName));
                                        // resolveActivity returns null when no activity handles
                                        // the direct request. The general battery usage screen is
                                        // then opened, with a toast asking for manual
                                        // whitelisting. If that screen is also unavailable, only a
                                        // toast is shown.
                                        if( intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                            startActivity(intent);
                                        }else{
                                            intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
                                            if(getActivity().getPackageManager().resolveActivity(intent, 0) != null){
                                                startActivity(intent);
                                                Toast.makeText(getActivity(),"К сожалению не удалось сделать автоматически. Отправляем вас в настройку Батареи. Добавьте приложенеи в белый список вручную.", Toast.LENGTH_LONG).show();
                                            } else
                                                Toast.makeText(getActivity(),"К сожалению не удалось автоматически предложить добавить приложение в белый список. Сделайте это в ручную.", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        });
                        break;
                    }
                    case "ALERT_WINDOW":{
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            imgPermissionStatus.setActivated( Settings.canDrawOverlays(getActivity()) );
                        }else{
                            imgPermissionStatus.setActivated(true);
                        }

                        vPermission.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    Intent intent;
                                    if (!Settings.canDrawOverlays(getActivity())) {
                                        intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
                                        startActivity(intent);
                                    }
                                }
                            }
                        });
                        break;
                    }
                    default:{
                        // Passing false only reads the state; the tap passes true to start a
                        // request, taking the id from the row tag.
                        imgPermissionStatus.setActivated( checkPermissions(name, false));
                        vPermission.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                checkPermissions((String)view.getTag(), true);
                            }
                        });
                    }
                }

                lnPermissions.addView(vPermission);
            }
        }catch (JSONException exception){ Log.d("TWD", exception.getMessage());}
    }

    /** A runtime permission granted now. Notifications need no runtime grant before Android 13. */
    private static boolean isGranted(Context ctx, String name) {
        // Example: on Android 12, POST_NOTIFICATIONS counts as granted whatever
        // checkSelfPermission says, while from Android 13 on it must be granted like any other
        // permission.
        return ContextCompat.checkSelfPermission(ctx, name) == PackageManager.PERMISSION_GRANTED
                || name.equals("android.permission.POST_NOTIFICATIONS") && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * Returns whether the permission is granted now. With request set, a request is started, but it
     * still returns false because the answer only comes later through onRequestPermissionsResult.
     */
    private boolean checkPermissions(String permissionName, boolean request) {
        // The row setup and the result handler both call this. The handler passes false to test a
        // permission and true to chain a follow-up request.
        if (isGranted(getActivity(), permissionName)) {
            return true;
        } else { if(request) requestPermissions(permissionName); }
        return false;
    }

    private void requestPermissions(String permissionName) {
        // Each request holds exactly one permission and uses request code 0, so the result handler
        // reads the name from permissions[0] and ignores the code.
        FragmentCompat.requestPermissions(this, new String[]{permissionName}, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty result array matches neither branch, so nothing changes. The follow-up checks
        // below run after any granted request. Granting the camera, for example, also asks for
        // write calendar if read calendar is held and write is not.
        if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {

            // Если дан календарь, просим также запись в него
            if( checkPermissions(Manifest.permission.READ_CALENDAR, false) )
            {  checkPermissions(Manifest.permission.WRITE_CALENDAR, true); }

            // Если дано разрешение Телефон, просим также звонки
            if( checkPermissions(Manifest.permission.READ_PHONE_STATE, false) )
            {  checkPermissions(Manifest.permission.CALL_PHONE, true); }

            // Only a row whose tag equals the requested name is marked granted. When a follow-up
            // result such as WRITE_CALENDAR or CALL_PHONE returns, no row carries that tag, so no
            // icon changes.
            for(int childIndex = 0; childIndex < lnPermissions.getChildCount(); childIndex++){
                View vChild = lnPermissions.getChildAt(childIndex);
                if( vChild.getTag().equals(permissions[0]) ){
                    ImageView img = vChild.findViewById(R.id.imgPermissionStatus);
                    img.setActivated(true);
                }
            }
        }
        else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // After a denial, shouldShowRequestPermissionRationale returning false means the
            // system will no longer show the dialog for this permission, so the user is told to
            // grant it by hand.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
                if (!shouldShowRequestPermissionRationale(permissions[0]))
                {
                    Toast.makeText(getActivity(), "Вы выбрали \"Больше не спрашивать\", вам придется в ручную давать разрешение.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
