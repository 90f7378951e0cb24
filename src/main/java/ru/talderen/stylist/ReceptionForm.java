/*
 * Runs the form that creates, edits or duplicates a reception in the local `calendar` table, or
 * books a private time slot with no client. `onCreate` builds the screen in a fixed order.
 * `initUI` wires the widgets and calls `getServices`, which adds a checkbox row per active
 * service. `loadForm` then fills the form from the stored row or from the intent extras, builds
 * the duration radio buttons and loads the photo strip. While the form is open, the per-service
 * maps, the price and discount fields and the photo adapter's list hold the shared state; pickers
 * for client, paint and photo report back through `onActivityResult`. `saveReception` validates
 * the form, serializes the chosen services to JSON, rejects overlapping times, can write an event
 * to the device calendar, stores the row and moves temporary photos into the permanent folder.
 */
package ru.talderen.stylist;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lucasr.twowayview.TwoWayView;

import ru.talderen.stylist.adapters.AdapterPhotos;
import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.helpers.HelperDialog;
import ru.talderen.stylist.helpers.HelperOtherCalendar;
import ru.talderen.stylist.helpers.HelperPhotos;
import ru.talderen.stylist.holders.HolderService;

public class ReceptionForm extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{
    Helper helper;
    HelperPhotos helperPhotos;

    /**
     * Start of the reception as separate numbers; `loadForm` or the pickers set them, the date
     * dialog and the labels are built from them, and `saveReception` turns them into `time_in`.
     */
    int year_pub, month_pub, day_pub;
    int hour_pub, minute_pub;
    ImageView imgAddPhoto,expanded_image, imgPhotoMain, imgClient;
    LinearLayout lnPhotos,lnServices,lnRotateLeft,lnRotateRight;
    LinearLayout lnClient, lnPhotoDelete, lnPhotoMain, lnDate;
    LinearLayout lnSale,lnSaleTitle; // Скидка (сумма и процент) и Текст поля
    TwoWayView listPhoto;
    TextView  tvMessageAutoPrice;
    TextView tvNoServices,tvClient,tvClientText, tvReceptionsService,tvHairLength,tvPrice,tvTotalPrice,tvInformer;
    TextView tvDate,tvTime,tvPhotoMain,tvAlertHome;
    TextView tvSalePercentMinus; // минус скидка
    TextView tvSalePercentPlus; // плюс скидка
    CheckBox cbPercent; // Признак наличия процента в скидке
    RadioGroup rgTimer;
    RadioGroup rgLength;
    EditText etComment;
    EditText etSale; // Скидка
    EditText etPrice;
    EditText etTotalPrice;
    Button btSaveReception;
    DialogFragment dialog;

    final int REQUEST_CODE_GET_CLIENT = 7;
    final int REQUEST_CODE_GET_PAINTS = 8;
    final int REQUEST_CODE_GET_RECEPTION = 9;
    final int REQUEST_CODE_SET_SERVICES = 10;
    final int REQUEST_CODE_GET_PHOTO = 1;

    String actionDB;
    LayoutInflater ltInflater;
    String[] month_str;
    AdapterPhotos photosAdapter;

    final int MENU_PHOTO = 1;
    final int MENU_DELETE = 2;
    final int MENU_ROTATE_LEFT = 3;
    final int MENU_ROTATE_RIGHT = 4;
    final int MENU_GALERY = 5;

    /**
     * Bitmap decoded from the photo open in the zoom view; the rotate buttons replace it, and the
     * adapter's `onCloseImage` writes it back to `currentPathPhoto` when the net rotation isn't a
     * multiple of 360.
     */
    Bitmap currentBitMap;
    /**
     * Thumbnail view of the open photo, updated together with the zoom view so the strip shows the
     * rotation at once.
     */
    ImageView currentView;
    /**
     * Net rotation in degrees since the photo was opened; a left then a right turn gives 0, so
     * nothing is rewritten on close.
     */
    int current_rotate = 0;
    /**
     * Index in `photosAdapter.data_photos` of the open photo, used by the delete dialog and by
     * "make main".
     */
    int current_position = 0;
    /**
     * Index of the main photo in the combined list, with -1 while unknown; it is saved across
     * recreation so the choice survives.
     */
    int position_main = -1;
    /**
     * A value of 0 means no client is chosen yet, and `saveReception` refuses to save. A value of
     * -1 marks a private reception, which hides the client, service and price sections. Any other
     * value is a `clients` row id.
     */
    long id_client;
    long id_paint;
    /**
     * Duration chosen in `rgTimer`, added to the start time to get `time_out`.
     */
    int hour_to = 0;
    int min_to = 0;
    final int DATE_DIALOG = 1;
    final int TIME_DIALOG = 2;
    /**
     * Id of the event in the device calendar, read from the `calendar_id` column when editing; it
     * decides between updating that event and inserting a new one.
     */
    long eventID = -1;
    long id_reception;

    /**
     * Every map is keyed by service `_id`. Insertion order follows `getServices`, which reads
     * `ORDER BY sort`, so the saved services JSON and `getPrice` go through services in that
     * order. `servicesCount` starts at 1 for each service.
     */
    Map<Integer, CheckBox> cbServices = new LinkedHashMap<>();
    Map<Integer, LinearLayout> servicesCountLayout = new LinkedHashMap<>();
    Map<Integer, Integer> servicesCount = new LinkedHashMap<>(); //Кол-во услуг
    Map<Integer, LinearLayout> llPaints = new LinkedHashMap<>();
    Map<Integer, TextView> tvServicesCount = new LinkedHashMap<>();
    Map<Integer, TextView> tvAddPaints = new LinkedHashMap<>();
    String currentPathPhoto;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// `initUI` has to run before `loadForm`, because `loadForm` ticks the checkboxes and fills
		// the count labels that `getServices` creates inside `initUI`. In the other order the map
		// lookups would return null.
		super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    setContentView(R.layout.reception_form);
        helper = new Helper(this);
        helperPhotos = new HelperPhotos(this);
        dialog = new HelperDialog();
        ltInflater = getLayoutInflater();
        month_str = getResources().getStringArray(R.array.mounth_rp);
        initUI();
        loadForm(savedInstanceState);
    }

	/**
	 * Finds the widgets, routes their clicks to `onClick`, hooks the price recalculation, applies
	 * the visibility options and builds the service rows.
	 */
	private void initUI (){
        tvMessageAutoPrice = (TextView)findViewById(R.id.tvMessageAutoPrice);
        lnDate = (LinearLayout)findViewById(R.id.lnDate);
        lnServices = (LinearLayout)findViewById(R.id.lnServices);
        imgAddPhoto = (ImageView)findViewById(R.id.imgAddPhoto);
        lnPhotos = (LinearLayout)findViewById(R.id.lnPhotos);
        listPhoto = (TwoWayView)findViewById(R.id.listPhoto);
        expanded_image = (ImageView)findViewById(R.id.expanded_image);
        tvNoServices = (TextView)findViewById(R.id.tvNoServices);
        lnRotateRight = (LinearLayout)findViewById(R.id.lnRotateRight);
        lnRotateLeft = (LinearLayout)findViewById(R.id.lnRotateLeft);
        lnPhotoDelete = (LinearLayout)findViewById(R.id.lnPhotoDelete);
        lnPhotoMain = (LinearLayout)findViewById(R.id.lnPhotoMain);
        imgPhotoMain = (ImageView)findViewById(R.id.imgPhotoMain);
        tvPhotoMain = (TextView)findViewById(R.id.tvPhotoMain);
        tvAlertHome = (TextView)findViewById(R.id.tvAlertHome);
        tvReceptionsService = (TextView)findViewById(R.id.tvReceptionsService);
        tvPrice = (TextView)findViewById(R.id.tvPrice);
        tvClientText = (TextView)findViewById(R.id.tvClientText);
        lnClient = (LinearLayout)findViewById(R.id.lnClient);
        tvHairLength = (TextView)findViewById(R.id.tvHairLength);
        tvInformer =(TextView)findViewById(R.id.tvInformer);
        tvDate = (TextView)findViewById(R.id.tvDate);
        tvTime = (TextView)findViewById(R.id.tvTime);
        etComment = (EditText)findViewById(R.id.etComment);
        cbPercent = (CheckBox) findViewById(R.id.cbPercent);
        etSale = (EditText) findViewById(R.id.etSale);
        tvSalePercentMinus = (TextView) findViewById(R.id.tvSalePercentMinus);
        tvSalePercentPlus = (TextView) findViewById(R.id.tvSalePercentPlus);
        lnSaleTitle = (LinearLayout) findViewById(R.id.lnSaleTitle);
        lnSale = (LinearLayout) findViewById(R.id.lnSale);
        etPrice = (EditText) findViewById(R.id.etPrice);
        tvTotalPrice = (TextView) findViewById(R.id.tvTotalPrice);
        etTotalPrice = (EditText) findViewById(R.id.etTotalPrice);
        tvClient = (TextView)findViewById(R.id.tvClient);
        imgClient = (ImageView)findViewById(R.id.imgClient);
        rgTimer = (RadioGroup)findViewById(R.id.rgTimer);
        rgLength = (RadioGroup)findViewById(R.id.rgLength);
        btSaveReception = (Button)findViewById(R.id.btSaveReception);
        tvNoServices.setOnClickListener(this);
        imgAddPhoto.setOnClickListener(this);
        lnRotateRight.setOnClickListener(this);
        lnRotateLeft.setOnClickListener(this);
        lnPhotoDelete.setOnClickListener(this);
        lnPhotoMain.setOnClickListener(this);
        lnDate.setOnClickListener(this);
        tvClient.setOnClickListener(this);
        tvSalePercentMinus.setOnClickListener(this);
        tvSalePercentPlus.setOnClickListener(this);
        cbPercent.setOnClickListener(this);
        btSaveReception.setOnClickListener(this);

        // Both the price field and the discount field share this watcher, so editing either one
        // recomputes the total. When `checkValidPercent` rewrites the discount to 100, the watcher
        // fires once more; on that pass the value is no longer above 100, so there is no loop.
        // `etTotalPrice` has no watcher, so writing to it triggers nothing.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Пересчитываем итоговую сумму при изменении цены или скидки
            @Override
            public void afterTextChanged(Editable s) {
                checkValidPercent();
                etTotalPrice.setText(getTotalPrice());
            }
        };
        etPrice.addTextChangedListener(textWatcher);
        etSale.addTextChangedListener(textWatcher);
        // Для установки точки в поле с ценой
        etPrice.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));

        // Each OptionsBase flag defaults to true; turning it off only hides the section, and the
        // hidden fields are still read on save.
        if(!OptionsBase.getBoolean("showHairLength", true)){
            tvHairLength.setVisibility(View.GONE);
            rgLength.setVisibility(View.GONE);
        }
        if(!OptionsBase.getBoolean("showComment", true)){
            tvInformer.setVisibility(View.GONE);
            etComment.setVisibility(View.GONE);
        }
        if(!OptionsBase.getBoolean("showSale", true)){
            lnSaleTitle.setVisibility(View.GONE);
            lnSale.setVisibility(View.GONE);
        }

        getServices();
    }

    /**
     * `actionDB` comes from the "action" extra and may be "update", "duplicate", "add",
     * "add_private" or null. The first two load an existing row; the others start from the date
     * and time in the intent.
     */
    private void loadForm(final Bundle savedInstanceState){
        Intent intent = getIntent();
        actionDB = intent.getStringExtra("action");
        id_client = 0;
        id_reception = 0;

        // Slot length in minutes; the duration labels are counted in these steps, so 60 /
        // `timeStep` is the number of steps per hour.
        int timeStep = OptionsBase.getInt("timeStep",30);

        // Устанавливаем заголовок
        if(actionDB!=null && actionDB.equals("duplicate"))
            helper.setTitle(getResources().getString(R.string.reception_form_title_duplicate));
        else if(actionDB!=null && actionDB.equals("update"))
            helper.setTitle(getResources().getString(R.string.reception_form_title));
        else if(actionDB!=null && actionDB.equals("add_private"))
            helper.setTitle(getResources().getString(R.string.reception_form_title_add_private));
        else
            helper.setTitle(getResources().getString(R.string.reception_form_title_add));

        // Отображаем кнопку и устанавливаем обработчик
        ImageView imgSave = (ImageView)findViewById(R.id.imgSave);
        imgSave.setVisibility(View.VISIBLE);
        imgSave.setOnClickListener(this);

        String time_reception = "";
        if(actionDB!=null && (actionDB.equals("update") || actionDB.equals("duplicate"))){

            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            id_reception = intent.getIntExtra("id_rec",0);

            // `time_reception` is the stored length in minutes, from the difference of the two
            // timestamps in seconds divided by 60.
            Cursor cursor = db.rawQuery("SELECT *, (strftime('%s',time_out) - strftime('%s',time_in))/60 as time_reception FROM calendar WHERE _id = " + id_reception, null);

            if(cursor.moveToFirst()){
                // Turns the minutes into the same "h:mm" label the duration buttons use, so the
                // matching button can be checked later. With a 30-minute step, 90 minutes gives 3
                // steps, 3 / 2 = 1 hour and a remainder of 1 step, so "1:30". 60 minutes gives
                // "1:00".
                int steps = cursor.getInt(cursor.getColumnIndex("time_reception")) / timeStep;
                time_reception = steps/(60/timeStep) +":";
                int num = steps%(60/timeStep);
                time_reception += num == 0?"00": (num*timeStep);

                String string_date = cursor.getString(cursor.getColumnIndex("time_in")); // дата
                // Fills the date fields and labels from the stored `time_in` string.
                setDate(string_date);

                // Stored hair length 1 to 3 selects the matching radio button; any other value
                // leaves the group unchecked.
                switch (cursor.getInt(cursor.getColumnIndex("length_hair"))){
                    case 1:
                        rgLength.check(R.id.radioLength1);
                        break;
                    case 2:
                        rgLength.check(R.id.radioLength2);
                        break;
                    case 3:
                        rgLength.check(R.id.radioLength3);
                        break;
                }

                // The services column holds a JSON array of objects with "id", "count", "paint"
                // (site ids) and "paint_user" (objects with "id" and "text"), as written by
                // `saveReception`. Any exception in this block is logged and the remaining
                // services are skipped, but the fields after the catch still load.
                try{
                    String str_services = cursor.getString(cursor.getColumnIndex("services"));
                    JSONArray jsonServices = new JSONArray(str_services);

                    boolean paint_missing = false;
                    int count = jsonServices.length();

                    if(count > 0){
                        for (int i=0; i<count; i++){
                            JSONObject object = (JSONObject) jsonServices.get(i);


                            String service_json = object.toString();

                            int id_service = object.getInt("id");
                            // Services marked deleted are skipped, because `getServices` creates
                            // no checkbox for rows with `del` not 0 and the map lookups below
                            // would find nothing.
                            Cursor c = db.query("services", null, "_id = " + id_service, null, null, null, null);
                            c.moveToFirst();
                            if(c.getInt(c.getColumnIndex("del"))==0){
                                cbServices.get(id_service).setChecked(true);
                                servicesCountLayout.get(id_service).setVisibility(View.VISIBLE);
                                // An entry without "count" is treated as one unit.
                                setServiceCount(id_service, object.isNull("count") ? 1 : object.getInt("count"));

                                TextView tvAddPaint = tvAddPaints.get(id_service);
                                if(tvAddPaint!=null)
                                    tvAddPaint.setVisibility(View.VISIBLE);
                                LinearLayout ll = llPaints.get(id_service);

                                if(ll!=null){
                                    // Entries in "paint" are site ids looked up in `paints` by
                                    // `id_site`. An id with no local row sets `paint_missing`,
                                    // which shows a single toast after the loop, instead of adding
                                    // a row.
                                    boolean isset_paint = service_json.contains("paint") && object.getJSONArray("paint").length()!=0;

                                    if(isset_paint){
                                        JSONArray paints = object.getJSONArray("paint");
                                        final int count_paints = paints.length();

                                        if(count_paints > 0){
                                            for (int ii=0; ii < count_paints; ii++) {
                                                Cursor c_paints = db.query("paints", null, "id_site = " + paints.getInt(ii), null, null, null, null);

                                                if(c_paints.getCount()>0){
                                                    c_paints.moveToFirst();
                                                    // берем представление из макета
                                                    final View view_paint = ltInflater.inflate(R.layout.paint_item, null, false);
                                                    // заполняем представление
                                                    TextView tvPaintName = (TextView)view_paint.findViewById(R.id.tvPaintName);
                                                    // Each paint row keeps its id and a hidden type
                                                    // ("internet" or "user"). `saveReception` reads both
                                                    // back from these views to rebuild the two paint
                                                    // arrays.
                                                    TextView tvPaintId = (TextView)view_paint.findViewById(R.id.tvPaintId);
                                                    TextView tvPaintType = (TextView)view_paint.findViewById(R.id.tvPaintType);
                                                    ImageView btDelete = (ImageView)view_paint.findViewById(R.id.btDelete);
                                                    ImageView imgType = (ImageView)view_paint.findViewById(R.id.imgType);

                                                    tvPaintName.setText(String.format("%s - %s",c_paints.getString(c_paints.getColumnIndex("type")),c_paints.getString(c_paints.getColumnIndex("name"))));
                                                    tvPaintId.setText(String.valueOf(c_paints.getInt(c_paints.getColumnIndex("id_site"))));
                                                    tvPaintType.setText("internet");
                                                    imgType.setImageResource(R.drawable.internet);

                                                    // The delete icon's parent is the row and the row's
                                                    // parent is the paint list, so the row is removed. A
                                                    // removed paint is then left out when the services
                                                    // are serialized on save.
                                                    btDelete.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            View lnRow = (View)v.getParent();
                                                            ViewManager lnMain = (ViewManager)lnRow.getParent();
                                                            lnMain.removeView(lnRow);
                                                        }
                                                    });

                                                    ll.addView(view_paint);
                                                }else{
                                                    paint_missing = true;
                                                }
                                                c_paints.close();
                                            }
                                        }
                                    }

                                    boolean isset_paint_user = service_json.contains("paint_user") && object.getJSONArray("paint_user").length()!=0;
                                    if(isset_paint_user){
                                        JSONArray paints_user = object.getJSONArray("paint_user");
                                        final int count_paints_user = paints_user.length();

                                        if(count_paints_user > 0){
                                            for (int ii=0; ii < count_paints_user; ii++) {

                                                JSONObject paint_user = (JSONObject)paints_user.get(ii);

                                                // A user paint is read together with its group name,
                                                // which is exposed as "type" so the label matches
                                                // the "type - name" format used for site paints.
                                                Cursor c_user_paint = db.rawQuery("SELECT p.*,pg.name as type FROM paints_user p LEFT JOIN paint_groups_user pg ON (pg._id = p.id_group) WHERE p._id = '"+paint_user.getInt("id")+"'", null);

                                                if(c_user_paint.getCount()>0) {
                                                    c_user_paint.moveToFirst();
                                                    // берем представление из макета
                                                    final View view_paint = ltInflater.inflate(R.layout.paint_item, null, false);

                                                    // заполняем представление
                                                    TextView tvPaintName = (TextView)view_paint.findViewById(R.id.tvPaintName);
                                                    TextView tvPaintId = (TextView)view_paint.findViewById(R.id.tvPaintId);
                                                    TextView tvPaintType = (TextView)view_paint.findViewById(R.id.tvPaintType);
                                                    ImageView btDelete = (ImageView)view_paint.findViewById(R.id.btDelete);
                                                    ImageView imgType = (ImageView)view_paint.findViewById(R.id.imgType);

                                                    // When the user paint is marked deleted, the text
                                                    // stored with the reception is shown with a
                                                    // "deleted" suffix; `saveReception` strips that
                                                    // suffix so the stored text stays unchanged on the
                                                    // next save.
                                                    if(c_user_paint.getInt(c_user_paint.getColumnIndex("del"))==0)
                                                        tvPaintName.setText(String.format("%s - %s", c_user_paint.getString(c_user_paint.getColumnIndex("type")), c_user_paint.getString(c_user_paint.getColumnIndex("name"))));
                                                    else
                                                        tvPaintName.setText(String.format(
                                                                "%s (%s)",
                                                                paint_user.getString("text"),
                                                                getResources().getString(R.string.common_deleted)
                                                        ));

                                                    tvPaintId.setText(String.valueOf(c_user_paint.getInt(c_user_paint.getColumnIndex("_id"))));
                                                    tvPaintType.setText("user");
                                                    imgType.setImageResource(R.drawable.people);

                                                    btDelete.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            View lnRow = (View)v.getParent();
                                                            ViewManager lnMain = (ViewManager)lnRow.getParent();
                                                            lnMain.removeView(lnRow);
                                                        }
                                                    });

                                                    ll.addView(view_paint);
                                                }
                                                c_user_paint.close();
                                            }
                                        }
                                    }
                                }
                            }
                            c.close();
                        }

                        if(paint_missing)
                            Toast.makeText(ReceptionForm.this, R.string.reception_form_isset_internet_paints, Toast.LENGTH_LONG).show();
                    }
                }catch (Exception e){Log.d("MAS","Error:"+e.getMessage());}

                // For a private reception the stored client id is -1, which later hides the client
                // section.
                id_client = cursor.getInt(cursor.getColumnIndex("id_client"));

                eventID = cursor.getInt(cursor.getColumnIndex("calendar_id"));

                etComment.setText(cursor.getString(cursor.getColumnIndex("comment")));

                // Если скидка в процентах
                int is_percent_sale = cursor.getInt(cursor.getColumnIndex("is_percent_sale"));
                // The discount type is set first so that the field's input type matches the value
                // written next.
                setTypeSale(is_percent_sale == 1); // если скидка в процентах, равно true

                // A percentage is written as a whole number, so the integer parsing in
                // `getTotalPrice` and the ±5 buttons accepts it. An amount is written with a dot,
                // for example 250.5 becomes "250.50".
                if(is_percent_sale == 1){ // Если скидка в %
                    etSale.setText(String.valueOf(cursor.getInt(cursor.getColumnIndex("sale")))); // пишем её без точки
                }else{ // Если скидка не в %
                    etSale.setText(String.format(Locale.US, "%.2f", cursor.getFloat(cursor.getColumnIndex("sale")))); // пишем её с точкой
                }

                float price = cursor.getFloat(cursor.getColumnIndex("price"));
                float price_no_sale = cursor.getFloat(cursor.getColumnIndex("price_no_sale"));

                // Если цена без скидки не установлена
                if(price_no_sale == 0f){
                    etPrice.setText(price == 0? "" : String.format(Locale.US, "%.2f",price));
                }else{
                    etPrice.setText(String.format(Locale.US, "%.2f",price_no_sale));
                }

                etTotalPrice.setText(getTotalPrice());
            }else{
                Toast.makeText(this, "Что-то пошло не так, свяжитесь с разработчиками.", Toast.LENGTH_LONG).show();
                finish();
            }
            // Shows the client's name and photo for any reception with a client; private ones are
            // skipped.
            if(id_client!=-1) {
                cursor = db.query("clients", null, "_id = " + id_client, null, null, null, null);
                cursor.moveToFirst();
                tvClient.setText(String.format("%s %s", cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("surname"))));
                helperPhotos.getClientPhoto(id_client, imgClient);
            }
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }else{
            // A new reception takes its start from the intent extras, falling back to the defaults
            // shown when an extra is missing.
            year_pub = intent.getIntExtra("y", 2018);
            month_pub = intent.getIntExtra("m", 1);
            day_pub = intent.getIntExtra("d", 1);
            hour_pub = intent.getIntExtra("h", 0);
            minute_pub = intent.getIntExtra("min", 0);

            // Если в этот день неактивный день
            String m = month_pub + "";
            String d = day_pub + "";
            if(month_pub < 10)
                m = "0"+month_pub;
            if(day_pub < 10)
                d = "0"+day_pub;
            tvAlertHome.setVisibility(helper.isWorkDay(year_pub +"-"+ m +"-"+ d)? View.GONE : View.VISIBLE);
            if(actionDB!=null){
                // Если добавление из карточки клиента, тогда сразу будет стоять в  листе нужный нам клиент
                if(actionDB.equals("add")){
                    // When opened from a client card, the "idClient" extra preselects that client;
                    // 0 leaves the form without one.
                    id_client = intent.getLongExtra("idClient", 0);
                    if (id_client > 0) {
                        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                        Cursor cursor = db.query("clients", null, "_id = " + id_client, null, null, null, null);
                        cursor.moveToFirst();
                        tvClient.setText(String.format("%s %s", cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("surname"))));
                        cursor.close();
                        DatabaseManager.getInstance().closeDatabase();
                    }
                }
                if(actionDB.equals("add_private"))
                    id_client = -1;
            }
        }

        // A private reception hides every client, service, price and discount widget;
        // `saveReception` then skips the service JSON and the price columns for it.
        if(id_client == -1){
            tvReceptionsService.setVisibility(View.GONE);
            tvMessageAutoPrice.setVisibility(View.GONE);
            tvNoServices.setVisibility(View.GONE);
            lnServices.setVisibility(View.GONE);
            tvHairLength.setVisibility(View.GONE);
            rgLength.setVisibility(View.GONE);
            tvPrice.setVisibility(View.GONE);
            etPrice.setVisibility(View.GONE);
            tvClientText.setVisibility(View.GONE);
            lnClient.setVisibility(View.GONE);
            lnSaleTitle.setVisibility(View.GONE);
            lnSale.setVisibility(View.GONE);
            tvTotalPrice.setVisibility(View.GONE);
            etPrice.setVisibility(View.GONE);
            etTotalPrice.setVisibility(View.GONE);
        }

        // заполняем время

        int time_max = OptionsBase.getInt("time_max", 4);

        // Rebuilds the duration buttons from 1 step up to `time_max` hours. With `time_max` 4 and
        // a 30-minute step the loop makes 8 buttons, "0:30" through "4:00". For i = 1: 1 / 2 = 0
        // hours with a remainder of 1, so "0:30".
        rgTimer.removeAllViews();
        RadioButton rb;
        for (int i=1; i<=time_max*60/timeStep; i++){
            rb = new RadioButton(this);
            String str = i/(60/timeStep) + ":";
            int num = i%(60/timeStep);
            str += num == 0?"00": (num*timeStep);
            rb.setText(str);
            // A generated id is set on each button so `rgTimer.check` can select it.
            rb.setId(helper.generateViewId());
            // A click parses the label back into `hour_to` and `min_to` and stores it as
            // "time_last", which preselects it for the next new reception.
            rb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String selected_time = ((RadioButton)v).getText().toString();
                    String[] hours_to = selected_time.split(":");
                    hour_to = Integer.parseInt(hours_to[0]);
                    min_to = Integer.parseInt(hours_to[1]);
                    OptionsBase.putString("time_last",selected_time);
                }
            });
            rgTimer.addView(rb);

            // отмечаем последний выбранный диапазон
            if(time_reception.equals(""))
                time_reception = OptionsBase.getString("time_last", "1:00");

            if(str.equals(time_reception)){
                String[] last_time = rb.getText().toString().split(":");
                hour_to = Integer.parseInt(last_time[0]);
                Log.d("MAS","1 "+hour_to);
                min_to = Integer.parseInt(last_time[1]);
                rgTimer.check(rb.getId());
            }
        }

        // Minutes below 10 are shown as "00", so 9:05 reads "9:00"; other minutes are shown as
        // they are. `month_str` is indexed with `month_pub - 1` because the month here is 1-based.
        String m = minute_pub +"";
        if(minute_pub<10)
            m = "00";
        tvDate.setText(String.format("%s %s %s", day_pub, month_str[month_pub-1], year_pub));
        tvTime.setText(String.format("%s:%s", hour_pub, m));

        // Удаляем файлы из временной папки
        String dir = getFilesDir().getAbsolutePath()+"/photo_receptions_temp/";
        // The temporary photo folder is emptied only on a fresh start. After recreation, photos
        // taken so far are kept, and `position_main` is restored before `getPhotos` so the main
        // flag lands on the same item.
        if(savedInstanceState==null)
            helper.eraseDir(dir, false);

        if(savedInstanceState!=null){
            position_main = savedInstanceState.getInt("position_main");
        }

        getPhotos();
    }

    @Override
    protected void onResume() {
        // `getServices` appends rows, so it runs only while the "no services" text is visible; in
        // that state no service rows exist yet and none are duplicated.
        super.onResume();
        //Если нет услуг, значит был переход в форму услуг
        //Перезагружаем список услуг
        if(tvNoServices.getVisibility()==View.VISIBLE)
            getServices();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the chosen client, the last paint, the client label and the main photo index
        // across recreation; `onRestoreInstanceState` runs after `onCreate`, so these values
        // override what `loadForm` set.
        super.onSaveInstanceState(outState);

        outState.putLong("id_client", id_client);
        outState.putLong("id_paint", id_paint);
        outState.putString("tvClient", tvClient.getText().toString());
        outState.putInt("position_main", position_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        id_client = savedInstanceState.getLong("id_client");
        id_paint = savedInstanceState.getLong("id_paint");
        tvClient.setText(savedInstanceState.getString("tvClient"));
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A missing result intent, as on cancel, leaves the form unchanged for every request code.
		if(data==null) return;
        switch (requestCode){
            case REQUEST_CODE_GET_PHOTO:
                // Rebuilds the photo list from the database and the temporary folder so a newly
                // added file shows up.
                getPhotos();
                break;
            case REQUEST_CODE_GET_CLIENT: {
                // A chosen client brings its stored discount. The discount type and value replace
                // those on the form, and the total is recomputed with the new discount.
                id_client = data.getLongExtra("id_client", 0);
                tvClient.setTextColor(Color.BLACK);
                // Получаем скидку клиента
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                Cursor c = db.query("clients", null, "_id="+id_client, null, null, null, null);
                if(c.moveToFirst()){
                    tvClient.setText(String.format("%s %s", c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("surname"))));

                    // Если скидка хранится в процентах
                    int is_percent_sale = c.getInt(c.getColumnIndex("is_percent_sale"));
                    setTypeSale(is_percent_sale == 1); // если скидка в % равно true

                    if(is_percent_sale == 1){ // Если скидка в %
                        etSale.setText(String.valueOf(c.getInt(c.getColumnIndex("sale")))); // так же пишем без тчки
                    }else{ // Если скидка в руб
                        etSale.setText(String.format(Locale.US, "%.2f", c.getFloat(c.getColumnIndex("sale"))));
                    }

                    // пересчитываем сумму с учетом скидки
                    etTotalPrice.setText(getTotalPrice());

                    helperPhotos.getClientPhoto(id_client, imgClient);
                }
                c.close();
                DatabaseManager.getInstance().closeDatabase();
                break;
            }
            case REQUEST_CODE_SET_SERVICES:
                break;
            case REQUEST_CODE_GET_RECEPTION:
                // The "time" extra is an "H:mm" string split into the hour and minute; the date
                // extras fall back to the defaults shown.
                String[] time = data.getStringExtra("time").split(":");
                year_pub = data.getIntExtra("year_pub", 2013);
                month_pub = data.getIntExtra("month_pub", 0);
                day_pub = data.getIntExtra("day_pub", 1);
                hour_pub = Integer.parseInt(time[0]);
                minute_pub = Integer.parseInt(time[1]);

                tvDate.setText(String.format("%s.%s.%s", day_pub, month_pub + 1, year_pub));
                tvTime.setText(String.format("%s:%s", hour_pub, minute_pub));

                break;
            case REQUEST_CODE_GET_PAINTS: {
                // A `service_id` of 0 means no target service, so the picked paint is ignored.
                id_paint = data.getLongExtra("id_paint", 0);
                final String typePaint = data.getStringExtra("type_paint");
                int service_id = data.getIntExtra("service_id", 0);

                if (service_id != 0) {
                    final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                    Cursor cursor;
                    // A site paint is found by local `_id`, while a user paint is found only if it
                    // isn't marked deleted.
                    if(typePaint.equals("internet"))
                        cursor = db.query("paints", null, "_id = " + id_paint, null, null, null, null);
                    else
                        cursor = db.rawQuery("SELECT p.*,pg.name as type FROM paints_user p LEFT JOIN paint_groups_user pg ON (pg._id = p.id_group) WHERE p._id = '"+id_paint+"' AND p.del = 0", null);

                    cursor.moveToFirst();

                    // для краски из интернета берем идентификатор с сайта
                    if(typePaint.equals("internet"))
                        id_paint = cursor.getInt(cursor.getColumnIndex("id_site"));

                    // берем представление из макета
                    final View view_paint = ltInflater.inflate(R.layout.paint_item, null, false);

                    // заполняем представление
                    TextView tvPaintName = (TextView)view_paint.findViewById(R.id.tvPaintName);
                    TextView tvPaintId = (TextView)view_paint.findViewById(R.id.tvPaintId);
                    TextView tvPaintType = (TextView)view_paint.findViewById(R.id.tvPaintType);
                    ImageView btDelete = (ImageView)view_paint.findViewById(R.id.btDelete);
                    ImageView imgType = (ImageView)view_paint.findViewById(R.id.imgType);

                    tvPaintName.setText(String.format("%s - %s", cursor.getString(cursor.getColumnIndex("type")), cursor.getString(cursor.getColumnIndex("name"))));
                    tvPaintId.setText(String.valueOf(id_paint));
                    tvPaintType.setText(typePaint);

                    if(typePaint.equals("internet")) {
                        imgType.setImageResource(R.drawable.internet);
                    }else{
                        imgType.setImageResource(R.drawable.people);
                    }

                    btDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            View lnRow = (View)v.getParent();
                            ViewManager lnMain = (ViewManager)lnRow.getParent();
                            lnMain.removeView(lnRow);
                        }
                    });

                    // The new row goes into the paint list of the service that opened the picker,
                    // so it is serialized with that service on save.
                    LinearLayout ll = llPaints.get(service_id);
                    ll.addView(view_paint);
                    cursor.close();
                    DatabaseManager.getInstance().closeDatabase();
                }
                break;
            }
        }
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imgSave: // сохраняем запись
            case R.id.btSaveReception:
                saveReception();
                break;
            case R.id.imgAddPhoto: // добавляем фото
                // The context menu is registered only long enough to open it, so a long press on
                // the add-photo icon shows no menu.
                registerForContextMenu(imgAddPhoto);
                openContextMenu(imgAddPhoto);
                unregisterForContextMenu(imgAddPhoto);
                break;

            case R.id.lnRotateRight:
            case R.id.lnRotateLeft:
                // Rotates by 90 degrees, or by -90 for the left button, and tracks the net angle.
                int degrees = 90;
                if (v.getId() == R.id.lnRotateLeft) {
                    degrees = -degrees;
                }

                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                current_rotate += degrees;

                Bitmap tmp = currentBitMap;
                // `createBitmap` may return the same bitmap when nothing changes, so the old one
                // is recycled only when a different object came back.
                currentBitMap = Bitmap.createBitmap(currentBitMap, 0, 0, currentBitMap.getWidth(), currentBitMap.getHeight(), matrix, true);

                if(tmp!=null && !tmp.equals(currentBitMap))
                    tmp.recycle();

                expanded_image.setImageBitmap(currentBitMap);
                currentView.setImageBitmap(currentBitMap);
                break;
            case R.id.lnPhotoDelete:
                // ДИАЛОГ УДАЛЕНИЯ ЭЛЕМЕНТА ИЗ ЛИСТА
                Bundle args = new Bundle();
                // The dialog gets the open photo's index. The one `HelperDialog` instance is
                // shared with the date dialog, and the `isAdded` check keeps it from being shown
                // twice.
                args.putInt("class", HelperDialog.DELETE_PHOTO_RECEPTION);
                args.putInt("id", current_position);
                args.putString("title", getString(R.string.deleting_photo));
                args.putString("message", getString(R.string.deleting_photo_message));
                if(!dialog.isAdded()){
                    dialog.setArguments(args);
                    dialog.show(getFragmentManager(), "delDlg");
                }
                break;
            case R.id.lnPhotoMain:
                // Clears the main flag on every photo, then sets it on the open one, so exactly
                // one entry carries 1; `saveReception` stores these flags as `is_main`.
                for (Map<String, Object> hash : photosAdapter.data_photos) {
                    hash.remove("main");
                    hash.put("main", 0);
                }

                // помечаем текущую запись как главную
                photosAdapter.data_photos.get(current_position).remove("main");
                photosAdapter.data_photos.get(current_position).put("main",1);

                position_main = current_position;

                photosAdapter.notifyDataSetChanged();
                tvPhotoMain.setText(R.string.photo_button_main_active);
                imgPhotoMain.setActivated(true);
                break;
            case R.id.tvNoServices:
                // Opens the service editor; `onResume` reloads the service rows when the form
                // comes back with none shown.
                Intent intent = new Intent(this, Services.class);
                startActivityForResult(intent, REQUEST_CODE_SET_SERVICES);
                break;
            case R.id.tvClient:
                intent = new Intent(this, Clients.class);
                intent.putExtra("action","getClient");
                startActivityForResult(intent, REQUEST_CODE_GET_CLIENT);
                break;
            case R.id.lnDate: // при нажатии на дату появлчется диалог
                args = new Bundle();
                args.putInt("class", HelperDialog.DATE_REPLACE);
                args.putInt("isDateTime", 1);
                String m = minute_pub +"";
                if(minute_pub<10)
                    m = "00";

                // Sends the current start as a "y-m-d h:mm:00" string without zero padding, with
                // "00" for minutes under 10 as on the time label.
                args.putString("currentDateTime", year_pub+"-"+month_pub+"-"+day_pub+" "+hour_pub+":"+m+":00");
                args.putString("positive", getResources().getString(R.string.transfer));
                args.putString("negative", getResources().getString(R.string.cancel));
                args.putString("title", getString(R.string.reception_transfering));

                if(!dialog.isAdded()){
                    dialog.setArguments(args);
                    dialog.show(getFragmentManager(), "delDlg");
                }
                break;
            case R.id.cbPercent:
                // Switching between percent and amount resets the discount to "0". A value kept
                // from amount mode, such as "250.50", would not parse as an integer in percent
                // mode.
                tvSalePercentMinus.setVisibility(cbPercent.isChecked()?View.VISIBLE:View.GONE);
                tvSalePercentPlus.setVisibility(cbPercent.isChecked()?View.VISIBLE:View.GONE);
                etSale.setInputType(InputType.TYPE_CLASS_NUMBER | (cbPercent.isChecked()?0:InputType.TYPE_NUMBER_FLAG_DECIMAL));
                etSale.setText("0");
                etTotalPrice.setText(getTotalPrice());
                break;
            case R.id.tvSalePercentMinus:
                // The minus button steps the percentage down by 5 with a floor of 0, so 3 becomes
                // 0. The plus button steps up by 5 with a cap of 100, so 98 becomes 100. An empty
                // field counts as 0.
                int sale;

                if(etSale.getText().toString().isEmpty()){ // Если скидка не установлена
                    sale = 0;
                }else{ // Если скидка установлена
                    sale = Integer.parseInt(etSale.getText().toString());
                }
                sale -= 5;

                if(sale <= 0)
                    sale = 0;

                etSale.setText(String.valueOf(sale)); // Устанавливаем скидку
                etTotalPrice.setText(getTotalPrice());
                break;
            case R.id.tvSalePercentPlus:
                if(etSale.getText().toString().isEmpty()){ // Если скидка не установлена
                    sale = 0;
                }else{ // Если скидка установлена
                    sale = Integer.parseInt(etSale.getText().toString());
                }
                sale += 5;

                if(sale > 100)
                    sale = 100;

                etSale.setText(String.valueOf(sale)); // Устанавливаем скидку
                etTotalPrice.setText(getTotalPrice());
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opening a thumbnail records it as the current photo: its index, its path and a fresh
        // decode for rotation, with the rotation count reset. The main-photo button is set to
        // match the entry's flag.
        Map<String,?> photo = photosAdapter.data_photos.get(position);
        String path = (String)photo.get("path");

        if(photo.get("main").toString().equals("1")){
            imgPhotoMain.setActivated(true);
            tvPhotoMain.setText(R.string.photo_button_main_active);
        }else{
            imgPhotoMain.setActivated(false);
            tvPhotoMain.setText(R.string.photo_button_main);
        }

        current_position = position;
        current_rotate = 0;
        currentPathPhoto = path;
        currentBitMap = BitmapFactory.decodeFile(path);
        currentView = ((ImageView)view.findViewById(R.id.imgPhoto));
        photosAdapter.zoomImageFromThumb(view,path);
        return;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        // While the enlarged image is visible, back is consumed and passed to that view as a
        // click; otherwise the activity finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(expanded_image.getVisibility()==View.VISIBLE) {
                expanded_image.performClick();
                return true;
            }
            else{
                finish();
            }
        }
        return super.onKeyDown(keyCode, msg);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id){
            case DATE_DIALOG:
                // Builds the dialogs for the ids `DATE_DIALOG` and `TIME_DIALOG`, seeded from the
                // current start fields; other ids get null.
                return new DatePickerDialog(this, mDateSetListener, year_pub, month_pub, day_pub);
            case TIME_DIALOG:
                return new TimePickerDialog(this, mTimeSetListener, hour_pub, minute_pub, true);
        }
        return null;
    }

    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            year_pub = year;
            month_pub = monthOfYear;
            day_pub = dayOfMonth;
            // The picked date replaces the start fields and is shown as "d.m.y" with `month_pub +
            // 1`.
            tvDate.setText(String.format("%s.%s.%s",day_pub,month_pub+1,year_pub));
        }
    };

    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener(){
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            hour_pub = hourOfDay;
            minute_pub = minute;

            // Snaps the minutes to a half hour without touching the hour. Minutes 0 to 14 and 46
            // to 59 become 0, and 15 to 45 become 30, so 14:50 becomes 14:00 and 14:20 becomes
            // 14:30.
            if((minute_pub>=0 && minute_pub < 15) || minute_pub > 45)
                minute_pub = 0;
            else
                minute_pub = 30;

            tvTime.setText(String.format("%s:%s", hour_pub, minute_pub));
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu opened from the add-photo icon offers two sources; both start `PhotoCrop` for a
        // reception with `REQUEST_CODE_GET_PHOTO`.
        menu.add(0, MENU_PHOTO, 0, R.string.make_photo);
        menu.add(0, MENU_GALERY, 0, R.string.select_from_galery);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case MENU_PHOTO: // сделать фото
                intent = new Intent(this, PhotoCrop.class);
                intent.putExtra("resource", "photo");
                intent.putExtra("target_type", "reception");
                startActivityForResult(intent,REQUEST_CODE_GET_PHOTO);
                break;
            case MENU_GALERY:
                intent = new Intent(this, PhotoCrop.class);
                intent.putExtra("resource", "galery");
                intent.putExtra("target_type", "reception");
                startActivityForResult(intent,REQUEST_CODE_GET_PHOTO);
                break;
            // The rotate items only build a matrix here; turning the photo is done by the rotate
            // buttons in `onClick`.
            case MENU_ROTATE_LEFT:
            case MENU_ROTATE_RIGHT:
                int degrees = 90;
                if (item.getItemId() == MENU_ROTATE_LEFT) {
                    degrees = -degrees;
                }

                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);

                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Получаем список активных услуг
     */
    public void getServices(){
        // Each active service, in sort order, gets a row with a checkbox and a hidden counter.
        // Services that take paint also get a paint list and a hidden "add paint" link below that
        // row.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM services WHERE del = 0 ORDER BY sort", null);

        if(cursor.getCount() > 0){
            if(cursor.moveToFirst()){
                LinearLayout.LayoutParams lpwwTmp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams lpwwPlusMinus = new LinearLayout.LayoutParams(helper.dpToWholePixels(35),helper.dpToWholePixels(35));
                LinearLayout.LayoutParams lpwwCount = new LinearLayout.LayoutParams(helper.dpToWholePixels(30),helper.dpToWholePixels(35));
                LinearLayout.LayoutParams lpmwTmp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams lpwwWeight = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, 1);

                do {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    float price = cursor.getFloat(cursor.getColumnIndex("price"));
                    boolean isset_paint = cursor.getInt(cursor.getColumnIndex("paint")) == 1;
                    String name = cursor.getString(cursor.getColumnIndex("name"));

                    // The checkbox tag carries the id, unit price and paint flag that `getPrice`
                    // and `saveReception` read back.
                    final HolderService hService = new HolderService();
                    hService.id = id;
                    hService.price = price;
                    hService.isService = isset_paint;

                    // строка услуга + краска
                    LinearLayout lnTmp = new LinearLayout(this);
                    lnTmp.setLayoutParams(lpmwTmp);
                    lnTmp.setOrientation(LinearLayout.HORIZONTAL);

                    final CheckBox cbService = new CheckBox(this);
                    cbService.setText(name); // name
                    cbService.setLayoutParams(lpwwWeight);
                    cbService.setTag(hService);  // идентификатор услуги
                    cbService.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HolderService h = (HolderService)v.getTag();

                            // Checking a service shows its counter and, for paint services, its
                            // paint list and link; unchecking hides them without clearing count or
                            // paints. The price is recalculated either way.
                            int visible = ((CheckBox)v).isChecked()? View.VISIBLE:View.GONE;

                            if(h.isService){
                                TextView tvAddPaint = tvAddPaints.get(h.id);
                                tvAddPaint.setVisibility(visible);

                                LinearLayout llPaint = llPaints.get(h.id);
                                llPaint.setVisibility(visible);
                            }

                            LinearLayout lnTmp = servicesCountLayout.get(h.id);
                            lnTmp.setVisibility(visible);

                            setTextPrice();
                        }
                    });
                    cbServices.put(id, cbService);

                    lnTmp.addView(cbService);

                    final LinearLayout lnCount = new LinearLayout(this);
                    lnCount.setLayoutParams(lpwwTmp);
                    lnCount.setVisibility(View.GONE);
                    lnCount.setOrientation(LinearLayout.HORIZONTAL);

                    TextView tvTmp = new TextView(this);
                    tvTmp.setLayoutParams(lpwwPlusMinus);
                    tvTmp.setGravity(Gravity.CENTER);
                    tvTmp.setBackgroundResource(R.drawable.bg_plus_minus);
                    tvTmp.setTextColor(getResources().getColor(R.color.red));
                    tvTmp.setTextSize(20);
                    tvTmp.setTag(id);
                    tvTmp.setText("-");
                    tvTmp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The counter never drops below 1; at 1 the minus click does nothing.
                            int id = (int)v.getTag();
                            int count = servicesCount.get(id);

                            if(count>1){
                                count--;
                                setServiceCount(id, count);
                                setTextPrice();
                            }
                        }
                    });

                    lnCount.addView(tvTmp);

                    // Every service starts at a count of 1, matching the "x1" label created next.
                    servicesCount.put(id,1);

                    tvTmp = new TextView(this);
                    tvTmp.setLayoutParams(lpwwCount);
                    tvTmp.setGravity(Gravity.CENTER);
                    tvTmp.setBackgroundResource(R.drawable.bg_plus_minus);
                    tvTmp.setTextSize(16);
                    tvTmp.setText("x1");
                    tvServicesCount.put(id, tvTmp);

                    lnCount.addView(tvTmp);

                    tvTmp = new TextView(this);
                    tvTmp.setLayoutParams(lpwwPlusMinus);
                    tvTmp.setGravity(Gravity.CENTER);
                    tvTmp.setBackgroundResource(R.drawable.bg_plus_minus);
                    tvTmp.setTextColor(getResources().getColor(R.color.green_light));
                    tvTmp.setTextSize(20);
                    tvTmp.setTag(id);
                    tvTmp.setText("+");
                    tvTmp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int id = (int)v.getTag();
                            int count = servicesCount.get(id);

                            count++;
                            setServiceCount(id, count);
                            setTextPrice();
                        }
                    });

                    lnCount.addView(tvTmp);

                    servicesCountLayout.put(id, lnCount);
                    lnTmp.addView(lnCount);
                    lnServices.addView(lnTmp);

                    // Only services flagged for paint get a paint list and an "add paint" row.
                    // Elsewhere llPaints and tvAddPaints return null for the others.
                    if(isset_paint){ // индикатор того, что это услуга и тут может быть краска

                        LinearLayout llTmp = new LinearLayout(this);
                        llTmp.setTag(id);
                        llTmp.setLayoutParams(lpmwTmp);
                        llTmp.setOrientation(LinearLayout.VERTICAL);

                        llPaints.put(id, llTmp);
                        lnServices.addView(llTmp);

                        TextView tvAddPaint = new TextView(this);
                        tvAddPaint.setTag(id);
                        tvAddPaint.setLayoutParams(lpmwTmp);
                        tvAddPaint.setPadding(20, 0, 20, 0);
                        tvAddPaint.setTextSize(16);
                        tvAddPaint.setBackgroundResource(R.color.row2);
                        tvAddPaint.setTextColor(getResources().getColor(R.color.blue_light));
                        tvAddPaint.setVisibility(View.GONE);
                        tvAddPaint.setMinLines(2);
                        tvAddPaint.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        tvAddPaint.setText(String.format("+ %s", getResources().getString(R.string.reception_form_paint_add)));

                        tvAddPaint.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The service id goes out as "service_id" and comes back in the
                                // paint result, so the chosen paint lands in this service's list.
                                Intent intent = new Intent(getBaseContext(), PaintGroups.class);
                                intent.putExtra("action", "getPaint");
                                intent.putExtra("service_id", Integer.parseInt(v.getTag().toString()));
                                startActivityForResult(intent,REQUEST_CODE_GET_PAINTS);
                            }
                        });
                        tvAddPaints.put(id, tvAddPaint);

                        lnServices.addView(tvAddPaint);
                    }
                }while(cursor.moveToNext());
            }
            // Shows the auto-price note only when services exist and the "autoPrice" option is on.
            if(OptionsBase.getBoolean("autoPrice",true)) {
                tvMessageAutoPrice.setVisibility(View.VISIBLE);
            } else{
                tvMessageAutoPrice.setVisibility(View.GONE);
            }
            tvNoServices.setVisibility(View.GONE);
        }else{
            tvMessageAutoPrice.setVisibility(View.GONE);
            tvNoServices.setVisibility(View.VISIBLE);
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Установить кол-во услуг
     *
     * @param id идентификатор услуги
     * @param count кол-во
     */
    private void setServiceCount(int id, int count){
        // The count map and the "xN" label are updated together so the price and the display
        // agree.
        servicesCount.put(id, count);
        setTextServiceCount(id,count);
    }

    private void setTextServiceCount(int id, int count){
        tvServicesCount.get(id).setText(String.format("x%s", count));
    }

    /**
     * Выводим фотографии
     */
    public void getPhotos()
    {
        // Builds one list from stored photos of this reception, then from files in the temporary
        // folder. `num` counts positions across both parts, so `position_main` indexes the
        // combined list.
        ArrayList<Map<String, Object>> data_photos = new ArrayList<>();
        Map<String, Object> hashPhoto;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Only stored photos not marked deleted are used, and only when their file still exists
        // under photo_receptions/<id>.jpg; rows without a file are skipped and not counted.
        Cursor cursor = db.query("photos", null, "del=0 AND target_type='reception' AND target_id = "+id_reception, null, null, null, null);

        int num = 0;
        if(cursor.moveToFirst()){
            do{
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                String path = getFilesDir().getAbsolutePath()+"/photo_receptions/"+id+".jpg";
                File file = new File(path);

                if(file.exists()){
                    hashPhoto = new HashMap<>();
                    hashPhoto.put("id", id);
                    hashPhoto.put("path", path);

                    // While `position_main` is -1 the stored `is_main` decides the flag, and the
                    // first row with `is_main` 1 fixes `position_main` so later rows get 0. For
                    // example, rows with flags 0, 1, 0 yield 0, 1, 0 and `position_main` becomes
                    // 1. Once `position_main` is set, only that index gets 1.
                    int position_main_tmp = position_main; // Главное фото передаем сверху
                    if(position_main_tmp == -1) // если главное фото входящие еще не выбрано, то берем из базы
                        position_main_tmp = cursor.getInt(cursor.getColumnIndex("is_main"));
                    hashPhoto.put("main", (position_main == num ? 1 : (position_main == -1 ? position_main_tmp : 0))); // указываем флаг главного фото

                    hashPhoto.put("type", "base");
                    data_photos.add(hashPhoto);

                    //Если это главное фото, запоминаем его
                    int main_photo = cursor.getInt(cursor.getColumnIndex("is_main"));
                    if(main_photo==1 && position_main == -1)
                        position_main = num;
                    num++;
                }
            }while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        // Дополнительно получаем все фотографии из tamp
        File file = new File(getFilesDir().getAbsolutePath()+"/photo_receptions_temp/");
        // если нет папки, делаем ее
        if (!file.isDirectory()) {
            // The folder is created first so `list()` has a directory to read.
            file.mkdirs();
        }
        // выводим фото, если такие имеются
        for (String s: file.list()) {
            String path = getFilesDir().getAbsolutePath()+"/photo_receptions_temp/"+s;
            file = new File(path);

            // если найден файл, добавляем его
            if (file.exists()) {
                hashPhoto = new HashMap<>();
                // Temporary photos have no row yet, so their id is -1; they become main only if
                // `position_main` points at them.
                hashPhoto.put("id", -1);
                hashPhoto.put("path", path);

                hashPhoto.put("main", (position_main == num ? 1 : 0)); // если из временных фото выбрали как главное
                hashPhoto.put("type", "temp");
                data_photos.add(hashPhoto);

                num++;
            }
        }
        // заполняем список Adapter
        photosAdapter = new AdapterPhotos(this, data_photos) {
            @Override
            public void onCloseImage() {
                // если текущая картинка повернута, тогда нужно ее сохранить
                if(current_rotate%360!=0){
                    try {
                        FileOutputStream out = new FileOutputStream(currentPathPhoto);

                        currentBitMap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                    } catch (FileNotFoundException e2) {
                        e2.printStackTrace();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        };

        listPhoto.setAdapter(photosAdapter);
        listPhoto.setOnItemClickListener(this);
    }

    /**
     Удаляем фотографию
     */
    public void deletePhoto(int position) {
        Map<String,?> photo = photosAdapter.data_photos.get(position);
        String photo_type = (String)photo.get("type");

        // For a temporary photo, the file at `currentPathPhoto` (the photo open in the zoom view)
        // is deleted.
        if(photo_type.equals("temp")){
            File file = new File(currentPathPhoto);
            if(file.exists())
                file.delete();
        }
        // A duplicate's photos are still the original's, so removing one from the copy only
        // drops it from the list.
        if(photo_type.equals("base") && !"duplicate".equals(actionDB)) { // если база
            // A stored photo is marked deleted rather than removed, with `updated` reset to 0.
            ContentValues values = new ContentValues();
            values.put("del", 1);
            values.put("updated", 0);
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            db.update("photos", values, "_id = " + photo.get("id"), null);
            DatabaseManager.getInstance().closeDatabase();
        }
        photosAdapter.data_photos.remove(position);
        photosAdapter.notifyDataSetChanged();

        // закрываем приближение
        ImageView imgClose = (ImageView)findViewById(R.id.expanded_image);
        // After the entry is removed, a click on the enlarged image is sent so it leaves the zoom
        // view.
        imgClose.performClick();
    }

    private void setTextPrice(){
        // Only with "autoPrice" on does the sum of checked services overwrite the typed price; a
        // sum of 0 leaves the field empty. The watcher on that field then recomputes the total.
        if(OptionsBase.getBoolean("autoPrice",true)) {
            float p = getPrice();
            etPrice.setText((p != 0 ? "" + String.format(Locale.US, "%.2f", p) : ""));
        }
    }

    /**
     * Получаем стоимость
     * @return сумма всех услуг
     */
    public float getPrice(){
        float price = 0;

        // Sums count times unit price over the checked services. For example, a 500 service twice
        // and a 300 service once give 1300.
        for (CheckBox cbService: cbServices.values()) {
            if(cbService.isChecked()){
                HolderService holderService = (HolderService)cbService.getTag();
                price += (servicesCount.get(holderService.id) * holderService.price);
            }
        }
        return price;
    }

    /**
     * Получаем день, месяц, год
     * @param string_date строка с датой
     */
    public void setDate(String string_date){
        // Expects "yyyy-MM-dd HH:mm..." with a space between date and time, so "2019-03-07
        // 09:30:00" gives 2019, 3, 7, 9 and 30. A string without a space throws
        // ArrayIndexOutOfBoundsException at `tmp[1]`.
        String tmp[] = string_date.split(" ");

        // День месяц год
        String[] date = tmp[0].split("-");
        String[] time = tmp[1].split(":");

        year_pub = Integer.parseInt(date[0]);
        month_pub = Integer.parseInt(date[1]);
        day_pub = Integer.parseInt(date[2]);

        hour_pub = Integer.parseInt(time[0]);
        minute_pub = Integer.parseInt(time[1]);

        String m = minute_pub +"";
        if(minute_pub<10)
            m = "00";

        String d = day_pub + "";
        if(day_pub < 10)
            d = "0"+day_pub;

        String mn = month_pub + "";
        if(month_pub < 10)
            mn = "0"+month_pub;

        tvDate.setText(String.format("%s %s %s", day_pub, month_str[month_pub - 1], year_pub));
        tvTime.setText(String.format("%s:%s", hour_pub, m));

        Log.d("MAS", year_pub +"-"+ mn +"-"+ d);

        // Если в этот день неактивный день
        tvAlertHome.setVisibility(helper.isWorkDay(year_pub +"-"+ mn +"-"+ d)? View.GONE : View.VISIBLE);
    }

    /**
     * Проверка пермиссий
     *
     * @param permission пермиссия 
     * @return Значения: true - разрешние установлено, false - не установлено.
     */
    private boolean checkPermissions(final String permission) {
        // Returns true only when the permission is granted.
        int result = ContextCompat.checkSelfPermission(this, permission);

        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }

    /**
     * Сохраняем запись в календаре
     */
    private void saveReception(){
        String services = "";

        // The checks run in order: a client or private mode, then a duration, then, for clients,
        // at least one service. The first failure shows a toast and stops the save.
        if(id_client==0){
            Toast.makeText(this, R.string.select_client, Toast.LENGTH_LONG).show();
            return;
        }

        int check = rgTimer.getCheckedRadioButtonId();
        if(check==-1){
            Toast.makeText(this, R.string.select_time_reception, Toast.LENGTH_LONG).show();
            return;
        }

        // Сериализуем услуги
        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Private receptions keep an empty services string; for clients, each checked service
        // becomes an object holding its id, its count and its two paint arrays.
        if(id_client!=-1L){
            int count = 0;
            try {
                JSONArray ja = new JSONArray();
                JSONObject jo;
                for (CheckBox cbService: cbServices.values()) {
                    if(cbService.isChecked()){
                        String id = ((HolderService)cbService.getTag()).id+"";

                        jo=new JSONObject();
                        jo.put("id", Integer.parseInt(id));
                        jo.put("count", servicesCount.get(Integer.parseInt(id)));

                        JSONArray ja_paint_site = new JSONArray();
                        JSONArray ja_paint_user = new JSONArray();
                        int service_id = Integer.valueOf(id);
                        LinearLayout llPaint = llPaints.get(service_id);
                        if(llPaint!=null){
                            int count_paint = llPaint.getChildCount();

                            if(count_paint > 0){
                                View view;

                                for (int i = 0; i < count_paint; i++) {
                                    view = llPaint.getChildAt(i);
                                    TextView tvPaintId = (TextView)view.findViewById(R.id.tvPaintId);
                                    TextView tvPaintType = (TextView)view.findViewById(R.id.tvPaintType);
                                    TextView tvPaintName = (TextView)view.findViewById(R.id.tvPaintName);
                                    // Site paints are stored as bare site ids and user paints as
                                    // objects with the id and the visible name, the same format
                                    // `loadForm` reads.
                                    if(tvPaintType.getText().equals("internet")){
                                        ja_paint_site.put(Integer.parseInt((String)tvPaintId.getText()));
                                    }else{
                                        JSONObject joPaint = new JSONObject();
                                        joPaint.put("id",Integer.parseInt((String)tvPaintId.getText()));

                                        // Если краска удалена, убираем из названия пометку об удалении
                                        joPaint.put("text",tvPaintName.getText().toString().replace(" ("+getResources().getString(R.string.common_deleted)+")", ""));

                                        ja_paint_user.put(joPaint);
                                    }
                                }
                            }
                        }
                        count++;
                        jo.put("paint", ja_paint_site);
                        jo.put("paint_user", ja_paint_user);
                        ja.put(jo);
                    }
                }
                services = ja.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(count==0){
                Toast.makeText(this, R.string.select_service, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Дата начала записи
        Calendar cal = Calendar.getInstance();
        // Both start and end are built and formatted in GMT, so the wall time on the form is
        // stored without a zone shift. A 09:30 start with a 1:30 duration gives "…09:30:00" and
        // "…11:00:00".
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        // month_pub holds a 1-based month at this point, as read from the intent or from setDate,
        // and Calendar months are 0-based.
        cal.set(year_pub, (month_pub-1), day_pub, hour_pub, minute_pub, 0);

        // дата окончания
        Calendar calEnd = Calendar.getInstance();
        calEnd.setTimeZone(TimeZone.getTimeZone("GMT"));
        calEnd.setTime(cal.getTime());
        calEnd.add(Calendar.HOUR, hour_to);
        calEnd.add(Calendar.MINUTE, min_to);

        SimpleDateFormat gmtSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        gmtSdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        SimpleDateFormat updateSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Only `date_update` uses the Europe/Moscow zone; `time_in` and `time_out` use the GMT
        // formatter.
        updateSdf.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));

        String time_in = gmtSdf.format(cal.getTime());
        String time_out = gmtSdf.format(calEnd.getTime());

        int is_percent_sale = cbPercent.isChecked() ? 1 : 0; // Если скидка в процентах
        // A comma discount is read with a dot, and an empty value or separators alone count as 0.
        String sale_text = etSale.getText().toString().replace(",",".");
        if(sale_text.replace(".","").isEmpty()) sale_text = "0";
        float sale = Float.parseFloat(sale_text); // Скидка

        // Length defaults to 1 when no button is checked, as happens when the length group is
        // hidden.
        int length = 1;
        switch (rgLength.getCheckedRadioButtonId()){
            case R.id.radioLength1:
                length = 1;
                break;
            case R.id.radioLength2:
                length = 2;
                break;
            case R.id.radioLength3:
                length = 3;
                break;
        }

        ContentValues values = new ContentValues();
        values.put("id_client", id_client);
        values.put("time_in", time_in);
        values.put("time_out", time_out); // Time out
        values.put("id_status", 1);
        values.put("timer", 0);
        values.put("length_hair", length);
        values.put("comment", etComment.getText().toString());
        values.put("date_update", updateSdf.format(new Date()));
        values.put("updated", 0);

        // Если для клиента
        if(id_client != -1){
            // The typed price is stored as the pre-discount price and the computed total as the
            // final price, so `loadForm` can show the typed value again.
            float price = getTypedPrice();

            values.put("services", services);
            values.put("price_no_sale", price); // стоимость без скидки
            values.put("price", getTotalPrice()); // итоговую стоимость
            values.put("is_percent_sale", is_percent_sale);
            values.put("sale", sale); // скидка
        }

        // проверка на пересечение по времени
        Cursor c;
        // Finds non-deleted rows that contain the new start, contain the new end, or lie strictly
        // inside the new range, compared to the minute. An update leaves out its own row. A
        // duplicate doesn't, so a copy at the same time as its original is rejected. Back-to-back
        // slots pass: an existing 10:00–11:00 and a new 11:00–12:00 match none of the three tests.
        c = db.rawQuery(
                "SELECT * FROM calendar WHERE " +
                        "del=0 " +
                        ("update".equals(actionDB)?"AND _id != "+ id_reception+" ":"") +
                        "AND (" +
                        "(strftime('%Y-%m-%d %H:%M', time_in) <= strftime('%Y-%m-%d %H:%M', '" + time_in + "') AND strftime('%Y-%m-%d %H:%M', time_out) > strftime('%Y-%m-%d %H:%M', '" + time_in + "'))" +
                        "OR (strftime('%Y-%m-%d %H:%M', time_out) >= strftime('%Y-%m-%d %H:%M', '" + time_out + "') AND strftime('%Y-%m-%d %H:%M', time_in) < strftime('%Y-%m-%d %H:%M', '" + time_out + "'))" +
                        "OR (strftime('%Y-%m-%d %H:%M', time_in) > strftime('%Y-%m-%d %H:%M', '" + time_in + "') AND strftime('%Y-%m-%d %H:%M', time_out) < strftime('%Y-%m-%d %H:%M', '" + time_out + "'))" +
                        ")",
                null
        );
        if(c!=null){
            if(c.moveToFirst()){
                Toast.makeText(this, R.string.reception_intersection, Toast.LENGTH_LONG).show();
                c.close();
                DatabaseManager.getInstance().closeDatabase();
                return;
            }
            c.close();
        }

        Helper helper = new Helper(this);

        // A device calendar event is written only when the option is on, WRITE_CALENDAR is granted
        // and a writable calendar id is found.
        if(OptionsBase.getBoolean("setGoogleCalendar",false) && checkPermissions(Manifest.permission.WRITE_CALENDAR)){
            // получаем ID первого календаря
            long calID = getCalendarId();

            // если календарей более чем 0, пишем туда
            if (calID != -1) {
                // Event start and end reuse the same field values in the default zone, so the
                // event shows the wall time typed on the form; the end fields come from the GMT
                // end calendar.
                cal = Calendar.getInstance();
                cal.set(year_pub, (month_pub - 1), day_pub, hour_pub, minute_pub);
                long startMillis = cal.getTimeInMillis();

                Calendar calEventEnd = Calendar.getInstance();
                calEventEnd.set(calEnd.get(Calendar.YEAR), calEnd.get(Calendar.MONTH), calEnd.get(Calendar.DAY_OF_MONTH), calEnd.get(Calendar.HOUR_OF_DAY), calEnd.get(Calendar.MINUTE));
                long endMillis = calEventEnd.getTimeInMillis();

                ContentResolver cr = getContentResolver();
                TimeZone timeZone = TimeZone.getDefault();

                String desc = "";
                // Формируем тект услуг
                if (!"add_private".equals(actionDB))
                    desc = getResources().getString(R.string.reception_services) + "\n" + Helper.getServices(services, "\n", false);

                if (!etComment.getText().toString().equals(""))
                    desc += "\n\n" + getResources().getString(R.string.reception_comment) + "\n" + etComment.getText().toString();

                ContentValues cvEvent = new ContentValues();
                cvEvent.put(CalendarContract.Events.DTSTART, startMillis);
                cvEvent.put(CalendarContract.Events.DTEND, endMillis);
                // Если для частной
                if (id_client == -1)
                    cvEvent.put(CalendarContract.Events.TITLE, "Stylist - " + getResources().getString(R.string.reception_private));
                else
                    cvEvent.put(CalendarContract.Events.TITLE, "Stylist - " + tvClient.getText());
                cvEvent.put(CalendarContract.Events.DESCRIPTION, desc);
                cvEvent.put(CalendarContract.Events.CALENDAR_ID, calID);
                cvEvent.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());

                // Либо обновляем старое событие, либо создаем новое.
                if (eventID > 0 && !"duplicate".equals(actionDB)) {
                    HelperOtherCalendar.updateEventByID(this, eventID, cvEvent);
                } else {
                    Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, cvEvent);
                    eventID = Long.parseLong(uri.getLastPathSegment());
                }
                values.put("calendar_id", eventID);
            }
        }

        // Проверяем, был ли клиент в листе ожидания
        // Если был, то убираем его оттуда.
        c = db.rawQuery("SELECT * FROM clients WHERE strftime('%Y-%m-%d %H:%M', waiting_list_date) <= strftime('%Y-%m-%d %H:%M', '"+time_in+"') AND _id = "+id_client, null);
        if(c!=null){
            if(c.moveToFirst()){
                ContentValues values_wl = new ContentValues();

                values_wl.put("waiting_list_date", "0000-00-00 00:00:00"); // Выбранное время
                values_wl.put("updated", 0);

                db.update("clients", values_wl, "_id = "+id_client, null);
            }
            c.close();
        }

        // Only "update" rewrites the existing row; every other action inserts, and the new id is
        // then used as `target_id` for the photos.
        if("update".equals(actionDB)){ // Если обновляем
            db.update("calendar", values, "_id = "+ id_reception, null);
        }else{ // если добавляем
            id_reception = db.insert("calendar", null, values);
        }

        // папка временных фотографий
        String dir = getFilesDir().getAbsolutePath()+"/photo_receptions_temp/";
        File d = new File(dir);

        // если нет папки, делаем ее
        if (!d.isDirectory()) {
            d.mkdirs();
        }

        // Сохраняем все фото
        for (Map<String, Object> photo : photosAdapter.data_photos) {

            // Entries whose file no longer exists are skipped.
            File file_tmp = new File(photo.get("path").toString());

            // Если не найден файл, то это не фотка и запись не добавляем
            if (file_tmp.exists()) {
                values = new ContentValues();
                values.put("target_type", "reception");
                values.put("target_id", id_reception);
                values.put("is_main", photo.get("main").toString());
                values.put("size", file_tmp.length());
                values.put("updated", 0);

                // A duplicate gets copies of the original's photos, which stay with the original.
                if(photo.get("type").toString().equals("temp") || "duplicate".equals(actionDB)){ // если это фотка из временной папки
                    // Each new photo row's id names its file in photo_receptions, so the row is
                    // inserted before the copy.
                    long photo_id = db.insert("photos", null, values);

                    String dir_photo = getFilesDir().getAbsolutePath()+"/photo_receptions/";
                    File d_photo = new File(dir_photo);

                    // если нет папки, делаем ее
                    if (!d_photo.isDirectory()) {
                        d_photo.mkdirs();
                    }

                    file_tmp = new File(dir_photo+photo_id+".jpg");

                    try {
                        helper.file_copy(new File(photo.get("path").toString()) , file_tmp);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }else{ // если обновляем фотку, тогда просто вносим изменения (по id)
                    // Stored photos of an edited reception keep their row; only the main flag,
                    // size and sync flag are rewritten.
                    db.update("photos", values, "_id = "+photo.get("id"), null);
                }
            }
        }

        // очищаем временную папку
        helper.eraseDir(dir, false);

        DatabaseManager.getInstance().closeDatabase();

        // The caller gets the action and a "save" flag with `RESULT_OK`.
        Intent result = new Intent();
        result.putExtra("action",actionDB);
        result.putExtra("save",true);
        setResult(RESULT_OK, result);
        finish();
    }

    private void checkValidPercent(){
        // In percent mode a value above 100 is replaced by 100; amount mode has no upper limit
        // here.
        if(cbPercent.isChecked()) {
            int sale = 0; // Скидка
            if (!etSale.getText().toString().isEmpty()) {
                sale = Integer.parseInt(etSale.getText().toString());
            }
            if (sale > 100) {
                etSale.setText(String.valueOf(100));
            }
        }
    }

    /**
     * Установка типа скидки
     * @param percent
     */
    private void setTypeSale(boolean percent){
        // Only percent mode shows the ±5 buttons and blocks a fraction in the field.
        cbPercent.setChecked(percent); // если скидка в процентах
        tvSalePercentMinus.setVisibility(percent ? View.VISIBLE:View.GONE);
        tvSalePercentPlus.setVisibility(percent ? View.VISIBLE:View.GONE);
        etSale.setInputType(InputType.TYPE_CLASS_NUMBER | (percent ? 0 : InputType.TYPE_NUMBER_FLAG_DECIMAL)); // чтобы не добавлять к тексту в поле с скидкой % дробную часть, когда скидка в процентах и вообще запрет ввода знака "-"
    }

    /**
     * The typed price. The first '.' or ',' is kept as the decimal point, any later separators and
     * spaces are dropped, and "1500,50" becomes 1500.50. An empty field, or separators alone, give 0.
     */
    private float getTypedPrice(){
        String priceText = etPrice.getText().toString();
        return priceText.replaceAll("[., ]","").isEmpty()?0: Float.parseFloat(priceText.replaceFirst("[.,]","*").replaceAll("[.,]","").replaceAll(" ","").replace("*","."));
    }

    private String getTotalPrice(){
        // For example, a price of 2000 with a 15 percent discount gives 300 off and "1700.00".
        // With a discount amount of 250.50 the result is "1749.50". The result is not clamped at
        // zero.
        float price = getTypedPrice();
        float total = 0;
        float sale; // скидка
        if(cbPercent.isChecked()){ // Если скидка в процентах
            int sale_discount = 0; // процент скидки
            if(!etSale.getText().toString().isEmpty()){
                sale_discount = Integer.parseInt(etSale.getText().toString());
            }
            // The percent mode field holds a whole number, so it is parsed as an integer before
            // taking that share of the price.
            sale = (price * sale_discount) / 100f;
        }else{
            // A lone separator counts as 0, and a comma is the decimal point.
            if(etSale.getText().toString().replaceAll("[.,]","").isEmpty()){
                sale = 0;
            }else{
                sale = Float.parseFloat(etSale.getText().toString().replace(",","."));
            }
        }
        total = price - sale;

        return String.format(Locale.US, "%.2f", total);
    }

    private long getCalendarId(){
        // The calendar id is cached in OptionsBase. Only when none is cached does this query for
        // calendars with owner, editor, contributor or root access, take the first one and store
        // it. If no calendar matches, it returns -1 and nothing is cached.
        long calID = OptionsBase.getInt("calendarID",-1);
        if(calID == -1){
            String[] l_projection = new String[] { CalendarContract.Calendars._ID };

            // календари с правом записи
            String[] l_selArgs = new String[] { Integer.toString(CalendarContract.Calendars.CAL_ACCESS_OWNER), Integer.toString(CalendarContract.Calendars.CAL_ACCESS_EDITOR), Integer.toString(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR), Integer.toString(CalendarContract.Calendars.CAL_ACCESS_ROOT) };

            Cursor l_managedCursor = getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, l_projection, "(" + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " =  ? OR " + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " =  ? OR " + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " =  ? OR " + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " =  ?)", l_selArgs, null);

            // берем первый найденный календарь
            if(l_managedCursor != null && l_managedCursor.moveToFirst()) {
                calID = (int) l_managedCursor.getLong(0);
                OptionsBase.putInt("calendarID",(int)calID);
                l_managedCursor.close();
            }
        }
        return calID;
    }
}
