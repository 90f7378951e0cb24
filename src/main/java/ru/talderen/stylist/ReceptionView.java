/*
 * Shows one calendar reception, found by its row id. On every resume, getReceptionInfo reads the
 * calendar row. It formats the date, start time and length, and fills in the client, services,
 * price and hair length, or hides them for an entry with no client. It then always calls
 * getPhotos, which lists that reception's photo files. Each query opens and closes the database
 * through DatabaseManager. Tapping the attendance label toggles status_come on screen and in the
 * row. The delete button opens a HelperDialog, and deleteReception soft-deletes the row and closes
 * the screen.
 */
package ru.talderen.stylist;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.lucasr.twowayview.TwoWayView;

import ru.talderen.stylist.adapters.AdapterPhotos;
import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.helpers.HelperDialog;
import ru.talderen.stylist.helpers.HelperOtherCalendar;
import ru.talderen.stylist.helpers.HelperPhotos;

public class ReceptionView extends Activity implements android.view.View.OnClickListener, AdapterView.OnItemClickListener {

    ImageView imgClient, expanded_image;
    LinearLayout lnClient, lnContentPhotos;
    TextView tvDate, tvTime, tvComment, tvPriceLabel, tvPriceText, tvClient, tvInformer, tvHairLength,
            tvReceptionsService, tvPrice, tvClientText, tvService, tvLength, tvClientCommon, tvTimerText;
    /**
     * receptionID comes from the "id_rec" extra. clientID is read from the reception row, and -1
     * there marks an entry with no client.
     */
    long receptionID, clientID;
    TwoWayView listPhoto;
    HelperPhotos helperPhotos;
    AdapterPhotos photosAdapter;
    HelperDialog helperDialog;
    /**
     * Holds status_come only once the reception start has passed. It stays -1 while the reception
     * is still ahead, and then taps on the attendance label do nothing.
     */
    int statusCome = -1;
    /**
     * Date and time parts parsed from time_in on each load.
     */
    int minute_pub, hour_pub, day_pub, month_pub, year_pub;
    Helper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reception_view);

        helperPhotos = new HelperPhotos(this);
        helper = new Helper(this);
        helper.setTitle(getResources().getString(R.string.reception_view_title));

        tvDate = (TextView) findViewById(R.id.tvDate);
        tvTime = (TextView) findViewById(R.id.tvTime);
        tvComment = (TextView) findViewById(R.id.tvComment);
        tvPriceLabel = (TextView) findViewById(R.id.tvPriceLabel);
        tvPriceText = (TextView) findViewById(R.id.tvPriceText);
        tvClient = (TextView) findViewById(R.id.tvClient);
        imgClient = (ImageView) findViewById(R.id.imgClient);
        tvInformer = (TextView) findViewById(R.id.tvInformer);
        tvTimerText = (TextView) findViewById(R.id.tvTimerText);
        tvHairLength = (TextView) findViewById(R.id.tvHairLength);
        tvLength = (TextView) findViewById(R.id.tvLength);
        tvService = (TextView) findViewById(R.id.tvService);
        listPhoto = (TwoWayView) findViewById(R.id.listPhoto);
        expanded_image = (ImageView) findViewById(R.id.expanded_image);
        lnContentPhotos = (LinearLayout) findViewById(R.id.lnContentPhotos);
        tvReceptionsService = (TextView) findViewById(R.id.tvReceptionsService);
        tvPrice = (TextView) findViewById(R.id.tvPrice);
        tvClientText = (TextView) findViewById(R.id.tvClientText);
        lnClient = (LinearLayout) findViewById(R.id.lnClient);
        tvClientCommon = (TextView) findViewById(R.id.tvClientCommon);
        tvClientCommon.setOnClickListener(this);

        imgClient.setOnClickListener(this);
        tvClient.setOnClickListener(this);

        // Both options are read once here, with true as the default when they are unset.
        if (!OptionsBase.getBoolean("showHairLength", true)) {
            tvHairLength.setVisibility(View.GONE);
            tvLength.setVisibility(View.GONE);
        }
        if (!OptionsBase.getBoolean("showComment", true)) {
            tvInformer.setVisibility(View.GONE);
            tvComment.setVisibility(View.GONE);
        }

        // Получаем данные из другой Activity (ID приёма)
        Intent intent = getIntent();
        clientID = 0;
        // The extra is read as an int and widened to long. A missing extra gives 0.
        receptionID = intent.getIntExtra("id_rec", 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loading here rather than in onCreate means changes saved in ReceptionForm, opened from
        // the edit button, appear when the user comes back.
        getReceptionInfo();
    }

    /*
        Получаем информацию по приёму
     */
    public void getReceptionInfo() {
        SQLiteDatabase mDb = DatabaseManager.getInstance().openDatabase();

        // time_reception is the length in whole minutes, because the seconds difference is divided
        // by 60 as integers. diff_data_common is the number of seconds from time_in to local now,
        // and it is positive once the start has passed.
        Cursor cursor = mDb.rawQuery("SELECT *, " +
                "(strftime('%s',time_out) - strftime('%s',time_in))/60 as time_reception, " +
                "(strftime('%s',datetime('now','localtime')) - strftime('%s',time_in)) as diff_data_common " +
                "FROM calendar WHERE _id = " + receptionID, null);

        // With no matching row every view keeps its layout text, but the cursor is still closed
        // and photos are still queried.
        if (cursor.moveToFirst()) {
            int timeStep = OptionsBase.getInt("timeStep", 30);
            // Расчитываем время приёма
            int timeSteps = cursor.getInt(cursor.getColumnIndex("time_reception"))/timeStep;
            // time_in is split on the space into date and time, and then on "-" and ":", so it
            // must look like "yyyy-MM-dd HH:mm".
            String dateText[] = cursor.getString(cursor.getColumnIndex("time_in")).split(" ");
            String dateTextTmp[] = dateText[0].split("-");
            String timeTextTmp[] = dateText[1].split(":");

            year_pub = Integer.parseInt(dateTextTmp[0]);
            month_pub = Integer.parseInt(dateTextTmp[1]);
            day_pub = Integer.parseInt(dateTextTmp[2]);
            hour_pub = Integer.parseInt(timeTextTmp[0]);
            minute_pub = Integer.parseInt(timeTextTmp[1]);
            // Only minutes are zero-padded, so 9 hours and 5 minutes prints as 9:05.
            String minText = (minute_pub < 10) ? "0" + minute_pub : minute_pub + "";

            String[] mounthRP = getResources().getStringArray(R.array.mounth_rp);
            String[] lengthHair = getResources().getStringArray(R.array.content_hair_length);

            // month_pub is 1-based, so month 1 reads the first entry of mounth_rp.
            tvDate.setText(String.format("%s %s %s", day_pub, mounthRP[month_pub-1], year_pub));
            tvTime.setText(String.format("%s:%s", hour_pub, minText));
            // Example: 90 minutes, step 30 gives timeSteps 3, stepsPerHour 2, timeToHours 1,
            // mod 1, timeToMinute 30, shown as one hour and 30 minutes.
            int stepsPerHour = 60/timeStep;
            int mod = timeSteps%stepsPerHour;
            int timeToHours = timeSteps/stepsPerHour;
            int timeToMinute = mod*timeStep;
            // The singular hour string is used only for exactly one hour, and each part is left
            // blank when it is zero. So 30 minutes shows only minutes, and a zero length shows
            // nothing.
            tvTimerText.setText(String.format("%s %s",
                    ((timeToHours > 0) ? timeToHours + " " + ((timeToHours == 1) ? getResources().getString(R.string.common_hour) : getResources().getString(R.string.common_hours)) : ""),
                    ((timeToMinute != 0) ? " " + timeToMinute + " " + getResources().getString(R.string.common_minuts) : "")));

            // Получаем ID клиента
            // и если нет ничего в поле с клиентом, убираем его с Activity
            clientID = cursor.getInt(cursor.getColumnIndex("id_client"));

            // Статус прихода клиента
            if (cursor.getInt(cursor.getColumnIndex("diff_data_common")) > 0) {
                statusCome = cursor.getInt(cursor.getColumnIndex("status_come"));
                tvClientCommon.setText((cursor.getInt(cursor.getColumnIndex("status_come")) == 1) ?
                        R.string.reception_come : R.string.reception_no_come);
                tvClientCommon.setBackgroundColor(Color.parseColor((cursor.getInt(cursor.getColumnIndex("status_come")) == 1) ?
                        "#008000" : "#DC143C"));
            } else {
                statusCome = -1;
                tvClientCommon.setText(R.string.reception_wait_come);
                tvClientCommon.setBackgroundColor(Color.parseColor("#FF8800"));
            }

            // An empty comment hides both the label and the text. This is set again on every load.
            tvInformer.setVisibility((cursor.getString(cursor.getColumnIndex("comment")).equals("")) ? View.GONE : View.VISIBLE);
            tvComment.setText(cursor.getString(cursor.getColumnIndex("comment")));
            tvComment.setVisibility((cursor.getString(cursor.getColumnIndex("comment")).equals("")) ? View.GONE : View.VISIBLE);

            // -1 in id_client marks an entry with no client, handled in the else branch.
            if (clientID != -1) { // если это клиент
                // Получаем назвние услуги и её стоимость
                tvService.setText(Helper.getServices((int) receptionID, "\n", false));

                // A null price, or one whose integer value is 0, shows the "not set" text.
                // Otherwise the price is parsed as a float and printed with two decimals in US
                // locale, so 1500 becomes "1500.00" with a dot.
                if (cursor.getString(cursor.getColumnIndex("price")) == null || cursor.getInt(cursor.getColumnIndex("price")) == 0) {
                    tvPriceText.setText(getResources().getString(R.string.common_no_set_female));
                } else {
                    Float price = Float.parseFloat(cursor.getString(cursor.getColumnIndex("price")));
                    tvPriceText.setText(String.format(Locale.US, "%.2f", price));
                }

                ImageView imgHistory = (ImageView) findViewById(R.id.imgHistory);
                // The tag carries clientID into the listener, which reads it back as a Long for
                // History's "id_client" extra.
                imgHistory.setTag(clientID);
                imgHistory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        Intent historyIntent = new Intent(getBaseContext(), History.class);
                        historyIntent.putExtra("id_client", Long.parseLong(v.getTag().toString()));
                        startActivity(historyIntent);
                    }
                });
                // Выводим данный по доине волос
                switch (cursor.getInt(cursor.getColumnIndex("length_hair"))) {
                    case 1: {
                        tvLength.setText(lengthHair[0]);
                    }
                    break;
                    case 2: {
                        tvLength.setText(lengthHair[1]);
                    }
                    break;
                    case 3: {
                        tvLength.setText(lengthHair[2]);
                    }
                    break;
                }
                // Получаем данные о клиенте
                cursor = mDb.query("clients", null, "_id = " + clientID , null, null, null, null);

                cursor.moveToFirst();

                // И подставляем полученные значения
                tvClient.setText(String.format("%s %s", cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("surname"))));
                helperPhotos.getClientPhoto(clientID, imgClient);
            } else {
                // An entry with no client gets its own title, and every client, service, hair and
                // price view is hidden.
                helper.setTitle(getResources().getString(R.string.reception_view_title_private));
                tvReceptionsService.setVisibility(View.GONE);
                tvService.setVisibility(View.GONE);
                tvHairLength.setVisibility(View.GONE);
                tvLength.setVisibility(View.GONE);
                tvPriceLabel.setVisibility(View.GONE);
                tvPriceText.setVisibility(View.GONE);
                tvClientText.setVisibility(View.GONE);
                lnClient.setVisibility(View.GONE);
            }

            // A new dialog is made on each load and used by the delete button below.
            helperDialog = new HelperDialog();

            ImageView imgEdit = (ImageView) findViewById(R.id.imgEdit);
            imgEdit.setTag(receptionID);
            imgEdit.setVisibility(View.VISIBLE);
            imgEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getBaseContext(), ReceptionForm.class);
                    intent.putExtra("action", "update");
                    // The long tag is parsed back as an int, because "id_rec" is read as an int
                    // extra on this side too.
                    intent.putExtra("id_rec", Integer.parseInt(v.getTag().toString()));
                    startActivity(intent);
                }
            });

            // Кнопка "Удалить"
            ImageView imgBarDelete = (ImageView) findViewById(R.id.imgBarDelete);
            imgBarDelete.setTag(receptionID);
            imgBarDelete.setVisibility(View.VISIBLE);
            imgBarDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    // The dialog gets the reception id, the DELETE_RECEPTION_VIEW case and the
                    // confirmation texts through its arguments.
                    b.putInt("id", Integer.parseInt(v.getTag().toString()));
                    b.putInt("class", HelperDialog.DELETE_RECEPTION_VIEW);
                    b.putString("title", getString(R.string.reception_deleting));
                    b.putString("message", getString(R.string.reception_deleting_message));

                    helperDialog.setArguments(b);
                    helperDialog.show(getFragmentManager(), "delDlg");
                }
            });
        }
        cursor.close();

        // The database is closed only after the cursor, keeping the open and close calls paired
        // for DatabaseManager.
        DatabaseManager.getInstance().closeDatabase();

        // Photos are reloaded on every resume, right after the reception data.
        getPhotos();
    }

    public void getPhotos() {
        // Получим список фотографий приёма
        SQLiteDatabase mDb = DatabaseManager.getInstance().openDatabase();

        ArrayList<Map<String, Object>> data_photos = new ArrayList<>();

        // Only photos not marked deleted that belong to this reception are listed.
        Cursor cursor = mDb.query("photos", null, "del=0 AND target_type='reception' AND target_id = " + receptionID, null, null, null, null);
        // Проверяем список на наличие записей, если записей нет, скрываем блок с фотографиями
        if (cursor.moveToFirst()) {
            do {
                int photoID = cursor.getInt(cursor.getColumnIndex("_id"));

                // Each photo file is expected at the app files directory, under photo_receptions,
                // named by its row id with a .jpg ending.
                String photo_url = String.format("%s", getFilesDir().getAbsolutePath() + "/photo_receptions/"
                        + photoID
                        + ".jpg");

                // Проверим на наличие файла
                File file = new File(photo_url);
                // Rows whose file is missing are skipped. The block is still shown, because its
                // visibility depends on the rows found and not on the files, so a single row with
                // a missing file shows an empty strip.
                if (file.exists()) {
                    Map<String, Object> map_photo = new HashMap<>();
                    map_photo.put("path", photo_url);
                    // These path, main and type keys are what AdapterPhotos gets for each item,
                    // and onItemClick reads "path" back.
                    map_photo.put("main", cursor.getInt(cursor.getColumnIndex("is_main")));
                    map_photo.put("type", "base");
                    data_photos.add(map_photo);
                }
            } while (cursor.moveToNext());
            lnContentPhotos.setVisibility(View.VISIBLE);
        } else lnContentPhotos.setVisibility(View.GONE);
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        // A new adapter replaces the old one on each call, so the list positions match data_photos
        // as it was just built.
        photosAdapter = new AdapterPhotos(this, data_photos);

        listPhoto.setAdapter(photosAdapter);
        listPhoto.setOnItemClickListener(this);
    }

    public void deleteReception(int idReception) {
        // The update timestamp is formatted in the Europe/Moscow zone, whatever the device zone
        // is.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));

        ContentValues values;
        SQLiteDatabase mDb = DatabaseManager.getInstance().openDatabase();

        values = new ContentValues();
        // This is a soft delete: the row stays with del set to 1, and updated is set to 0 so that
        // sync treats it as changed.
        values.put("del", 1);
        values.put("date_update", sdf.format(new Date()));
        values.put("updated", 0); // Чтобы при синхроницации удалили этот приём
        mDb.update("calendar", values, "_id = " + idReception, null);
        DatabaseManager.getInstance().closeDatabase();

        // The linked external calendar event is removed only when the option is on and
        // WRITE_CALENDAR has been granted.
        if (OptionsBase.getBoolean("setGoogleCalendar", false) && ContextCompat.checkSelfPermission(ReceptionView.this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            HelperOtherCalendar.deleteEventByReceptionID(this, idReception);
        }

        Toast.makeText(this, R.string.reception_deleted, Toast.LENGTH_LONG).show();
        // The screen closes because the reception it shows is now deleted.
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter's data_photos, in the order getPhotos built it.
        String path = (String) photosAdapter.data_photos.get(position).get("path");
        photosAdapter.zoomImageFromThumb(view, path);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While a photo is expanded, back clicks the expanded image and consumes the event.
            // Otherwise back finishes the activity.
            if (expanded_image.getVisibility() == View.VISIBLE) {
                expanded_image.performClick();
                return true;
            } else finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgClient:
            case R.id.tvClient: {
                Intent intent = new Intent(this, ClientView.class);
                intent.putExtra("idClient", clientID);
                startActivity(intent);
            }
            break;
            case R.id.tvClientCommon: {
                // Taps while the reception is still ahead (statusCome -1) are ignored. Otherwise 1
                // becomes 0 and any other value becomes 1, and the label text and color follow.
                if (statusCome != -1) {
                    ContentValues values = new ContentValues();
                    if (statusCome == 1) {
                        statusCome = 0;
                        tvClientCommon.setText(R.string.reception_no_come);
                        tvClientCommon.setBackgroundColor(Color.parseColor("#DC143C"));
                    } else {
                        statusCome = 1;
                        tvClientCommon.setText(R.string.reception_come);
                        tvClientCommon.setBackgroundColor(Color.parseColor("#008000"));
                    }
                    values.put("status_come", statusCome);
                    // updated is set to 0 so that sync treats the row as changed. Only the status
                    // and this flag are written, for the current receptionID.
                    values.put("updated", 0); // Синхронизируем приём
                    SQLiteDatabase mDb = DatabaseManager.getInstance().openDatabase();
                    mDb.update("calendar", values, "_id = " + receptionID, null);
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
            break;
        }
    }
}
