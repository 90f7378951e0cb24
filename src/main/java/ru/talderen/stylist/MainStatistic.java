/*
 * Home screen fragment. It shows the reception in progress, or else the next booked one, read from
 * the local calendar and clients tables, with its client's name, countdown, services, photo and
 * call or message buttons. It also shows a dismissible tips list with a count badge, a notice
 * fetched from a web service, and a sync progress panel read from OptionsBase counters.
 * onCreateView binds views and fills the tips adapter. onStart runs getNextClient and
 * checkImportantAlerts, then re-runs getNextClient every minute on a Timer and showStatistic every
 * second on a Handler; onStop halts both. getNextClient hands its cursor to setClientInfo, which
 * sets idRec, idClient, the filled sms text and the phone tags that the click, menu and permission
 * callbacks read later.
 */
package ru.talderen.stylist;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.talderen.stylist.adapters.AdapterAlerts;
import ru.talderen.stylist.helpers.Helper;
import ru.talderen.stylist.helpers.HelperDialog;
import ru.talderen.stylist.helpers.HelperOtherCalendar;
import ru.talderen.stylist.helpers.HelperPhotos;
import ru.talderen.stylist.helpers.HelperRequest;
import ru.talderen.stylist.helpers.HelperSMS;

public class MainStatistic extends Fragment implements View.OnClickListener, PopupMenu.OnMenuItemClickListener
{
    TextView tvClient, tvComment, tvTime, tvAction, tvService, tvNoReception, tvTimeText; //Информация о посетителе
    ImageView imgClient, imgMore, btCall, btMess, imgHideAlert, imgClearAlertsAll, imgAddReception, imgImportantAlert; //Кнопки
    LinearLayout rlProfession, lnAlert, lnSync, lnImportantAlert; //Контейнеры
	
    TextView tvCountAlert, tvServicesGet, tvServicesSkip, tvServicesHair, tvServicesManicure, tvSync, tvImportantAlertTitle, tvImportantAlertText, tvImportantAlertLink, tvAlertEmpty; //Индикатор количества оповещений
    ListView lvAlerts;
	ProgressBar pgSync;
	
    RelativeLayout.LayoutParams alertParams;
    AdapterAlerts alertsAdapter;
        
    DialogFragment delDlg;
    
	Helper h;
	HelperPhotos ph;
	
    Button recover;
	Timer timer;
    Handler handler = new Handler();
    /**
     * sms is the template filled in for the shown reception; smsTemplate keeps the unfilled text
     * so each setClientInfo substitutes from scratch. An empty importantAlertLink means the notice
     * has no link and tapping it does nothing.
     */
    String sms, smsTemplate, importantAlertLink = "";
    HelperRequest request;
	
    int idRec = 0; //current reception ID
    /**
     * A value of -1 marks a reception with no client: setClientInfo shows the private-reception
     * label and hides phone buttons, and the popup menu drops the client form and history items.
     */
    long idClient = 0; //current client ID
	
    Intent intent;
    
    /**
     * Set when the call button is pressed, so that a CALL_PHONE grant triggered from
     * setMissingPermissions alone does not start dialing.
     */
    boolean isCall = false;
	
    /**
     * Request codes for startActivityForResult, told apart in onActivityResult.
     */
    final int REQUEST_CODE_EDIT_RECEPTION = 1;
    final int REQUEST_CODE_CLIENT_VIEW = 2;
    final int REQUEST_CODE_ADD = 3;
	
    /**
     * Permission request codes passed by requestPermissions; onRequestPermissionsResult reacts
     * only to the SMS and call codes.
     */
    final int REQUEST_SEND_SMS = 10;
    final int REQUEST_CALL_PHONE = 20;
    final int REQUEST_READ_CALENDAR = 30;
	final int REQUEST_POST_NOTIFICATION = 40;    
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {		
		super.onCreate(savedInstanceState);

		// The UID is generated once and stored, so later launches reuse the same value.
		if(OptionsBase.getString("UID", "").equals(""))
            OptionsBase.putString("UID", UUID.randomUUID().toString()); //Если UID пуст

		View view = inflater.inflate(R.layout.activity_main, null);

		request = new HelperRequest(getActivity());

		sms = OptionsBase.getString("default_sms", getResources().getString(R.string.content_default_sms));

		if(sms.equals("Напоминаю, что вы записаны сегодня ко мне на прием.") || sms.equals("Вы записаны ко мне на прием {date} в {time}."))
			OptionsBase.putString("default_sms", sms = getResources().getString(R.string.content_default_sms)); //Заменяем старый шаблон СМС на текущий

		// sms is overwritten for every shown reception, so the raw template with its placeholders
		// is kept here for setClientInfo to start from.
		smsTemplate = sms; //Исходный шаблон СМС с подстановками
		
		h = new Helper(getActivity());
		ph = new HelperPhotos(getActivity());
		delDlg = new HelperDialog();
		
        h.setTitle("Stylist");
		
        // The alert icon and its badge are looked up in the host activity's layout, not in this
        // fragment's view, so the activity's content must already be set.
        ImageView imgAlert = (ImageView) getActivity().findViewById(R.id.imgAlert);
        tvCountAlert = (TextView) getActivity().findViewById(R.id.tvCountAlert);
        
        imgAlert.setVisibility(View.VISIBLE);
        imgAlert.setOnClickListener(this);
        
		tvClient = (TextView) view.findViewById(R.id.tvClient); //Имя посетителя
		tvComment = (TextView) view.findViewById(R.id.tvComment); //Его комментарий
		tvAction = (TextView) view.findViewById(R.id.tvAction); //Действие со временем приёма
		tvTime = (TextView) view.findViewById(R.id.tvTime); //Время до следующего приёма
		tvService = (TextView) view.findViewById(R.id.tvService); //Услуга приёма
        tvNoReception = (TextView) view.findViewById(R.id.tvNoReception); //Надпись: сегодня у вас нет приёмов
        imgClient = (ImageView) view.findViewById(R.id.imgClient); //Фотография клиента
        btCall = (ImageView) view.findViewById(R.id.btCall); //Кнопка позвонить
        btMess = (ImageView) view.findViewById(R.id.btMess); //Кнопка написать Whatsapp
        tvTimeText = (TextView) view.findViewById(R.id.tvTimeText); //Надпись "через":"осталось"
        imgMore = (ImageView) view.findViewById(R.id.imgMore); //Кнопка "ещё"
        imgHideAlert = (ImageView) view.findViewById(R.id.imgHideAlert); //Кнопка скрыть оповещения
        imgClearAlertsAll = (ImageView) view.findViewById(R.id.imgClearAlertsAll); //Кнопка скрыть все оповещения
        lnAlert = (LinearLayout) view.findViewById(R.id.lnAlert); //Список оповещений
        lvAlerts = (ListView) view.findViewById(R.id.lvAlerts); //Список с оповещениями
        tvAlertEmpty = (TextView) view.findViewById(R.id.tvAlertEmpty); //Пустой список с оповещениями
        imgAddReception = (ImageView) view.findViewById(R.id.imgAddReception); //Кнопка добавить запись
        tvServicesGet = (TextView) view.findViewById(R.id.tvServicesGet); //Перейти к выбору услуг
        tvServicesSkip = (TextView) view.findViewById(R.id.tvServicesSkip); //Пропустить этот шаг
        tvServicesHair = (TextView) view.findViewById(R.id.tvServicesHair); //Все услуги для парикмахерской
        tvServicesManicure = (TextView) view.findViewById(R.id.tvServicesManicure); //Все услуги для маникюра
        rlProfession = (LinearLayout) view.findViewById(R.id.rlProfession); //Окошко выбора профессии
        lnSync = (LinearLayout) view.findViewById(R.id.lnSync); //Контейнер состояния синхронизации
        pgSync = (ProgressBar) view.findViewById(R.id.pgSync); //Прогрессбар синхронизации
        tvSync = (TextView) view.findViewById(R.id.tvSync); //Текст состояния синхронизации
        imgImportantAlert = (ImageView) view.findViewById(R.id.imgImportantAlert); //Индикатор важного оповещения
        lnImportantAlert = (LinearLayout) view.findViewById(R.id.lnImportantAlert); //Общий контейнер
        tvImportantAlertTitle = (TextView) view.findViewById(R.id.tvImportantAlertTitle); //Заголовок
        tvImportantAlertText = (TextView) view.findViewById(R.id.tvImportantAlertText); //Текст
        tvImportantAlertLink = (TextView) view.findViewById(R.id.tvImportantAlertLink); //Кнопка с ссылкой
        btMess.setOnClickListener(this);
        btCall.setOnClickListener(this);
        imgMore.setOnClickListener(this);
        imgHideAlert.setOnClickListener(this);
        imgClearAlertsAll.setOnClickListener(this);
        imgAddReception.setOnClickListener(this);
        tvServicesGet.setOnClickListener(this);
        tvServicesSkip.setOnClickListener(this);
        tvServicesHair.setOnClickListener(this);
        tvServicesManicure.setOnClickListener(this);
        lnImportantAlert.setOnClickListener(this);
		recover = (Button) view.findViewById(R.id.Recover);
		recover.setOnClickListener(this);
        
        alertsAdapter = new AdapterAlerts(getActivity());
        
        // Names and messages are parallel arrays matched by index. Index 1 is always skipped. A
        // tip whose name is, say, "x" is left out while the preference "alert_x_close" is true;
        // clearAllAlerts writes that flag.
        String[] alerts_name = getResources().getStringArray(R.array.alerts_name);
        String[] alerts_message = getResources().getStringArray(R.array.alerts_message);
        
        for(int i = 0; i < alerts_name.length; i++)
			if(i != 1 && !OptionsBase.getBoolean("alert_" + alerts_name[i] + "_close", false))
			{
                HashMap<String, Object> dataMap = new HashMap<String, Object>();
                dataMap.put("name", alerts_name[i]);
                dataMap.put("message", alerts_message[i]);
				
                alertsAdapter.data.add(dataMap);
            }
        
        lvAlerts.setAdapter(alertsAdapter);
        
        // Sets the badge only after the adapter is filled, so the count matches the list.
        getCountAlerts();
		
        // project_start becomes non-zero once a services choice is made in onClick; before that,
        // the permission dialog is shown after the choice instead of here.
        if(OptionsBase.getInt("project_start", 0) != 0) getPermissionDialog();
		
		setMissingPermissions();
       
		return view;
	}
	
    @Override
	public void onStart()
    {
		super.onStart();
		
		// Fills the card at once, since the timer's first run comes only a second later.
		getNextClient(); //Запускаем запрос клиента сразу же
        
        checkImportantAlerts();
		
		final Runnable updateTask = new Runnable()
        {
			public void run()
            {
				getNextClient();
			}
		};
		
        // A new Timer is made on each start because onStop cancels and drops it. The first run is
        // after 1 s, then every 60 s. TimerTask runs on the timer's own thread, so the view update
        // is passed to the UI thread with runOnUiThread.
        timer = new Timer();
		TimerTask task = new TimerTask()
        {
			@Override
			public void run()
            {
				getActivity().runOnUiThread(updateTask);
			}
		};
		
        timer.scheduleAtFixedRate(task, 1000, 60 * 1000); //Таймер на 1 минуту запросов
        
        // The sync panel is drawn once right away; getTask then repeats it every 1000 ms by
        // posting itself again from inside run.
        if(getActivity() != null)
            showStatistic();
        
	    final Runnable getTask = new Runnable()
	    {
		    @Override
		    public void run()
		    {
                if(getActivity() != null)
                    showStatistic();
				
			    handler.postDelayed(this, 1000);
		    }
	    };
        
	    handler.postDelayed(getTask, 1000);
	}
	
	@Override
	public void onStop()
    {
		super.onStop();
		
		// cancel stops further runs and purge clears the cancelled task from the queue; the field
		// is nulled because onStart builds a fresh timer.
		timer.cancel();
		timer.purge();
		timer = null;
		// The once-a-second refresh reposts itself; onStart posts it again.
		handler.removeCallbacksAndMessages(null);
	}
	
    @Override
	public void onClick(View view)
    {		
        switch(view.getId())
        {
            case R.id.btMess:
                // The tag holds the main phone number stored by setClientInfo; the button is
                // visible only when such a number was found.
                String number = (String) btMess.getTag();
                
                boolean onlyCenter = OptionsBase.getBoolean("notification_center_only_center", false);
                // The last argument is the inverse of the notification_center_only_center option.
                HelperSMS.SendWhatsappOrSms(getActivity(), number, sms, idRec, view, !onlyCenter);
            break;
            
            case R.id.imgAlert:
                // A bottom margin of 0 means the panel is fully shown; any other margin (negative
                // when hidden) makes this tap show it, and 0 makes it hide.
                alertParams = (RelativeLayout.LayoutParams) lnAlert.getLayoutParams();
                animationAlert(alertParams.bottomMargin != 0);
            break;
            
            case R.id.imgHideAlert:
                animationAlert(false);
            break;
            
            case R.id.imgClearAlertsAll:
                Bundle args = new Bundle();
                
                args.putInt("class", HelperDialog.CLEAR_ALL_ALERTS);
                args.putString("title", getString(R.string.alerts_deleting));
                args.putString("message", getString(R.string.alerts_deleting_message));

                delDlg.setArguments(args);
                delDlg.show(getFragmentManager(), "delDlg");
            break;
            
            case R.id.imgMore:
                PopupMenu popup = new PopupMenu(getActivity(), view);
                popup.setOnMenuItemClickListener(this);
                popup.inflate(R.menu.current_client);
                
                // For a reception without a client (idClient -1), the menu items that need a
                // client are removed before showing.
                if(idClient == -1)
                {
                    Menu menu = popup.getMenu();
                    menu.removeItem(R.id.menuClientForm);
                    menu.removeItem(R.id.menuHistory);
                }

                popup.show();
            break;
            
            case R.id.imgAddReception:
                // The new reception form is prefilled with today's date and the current hour at
                // minute 0. Calendar months start at 0, hence +1: at 14:37 in March it sends m=3,
                // h=14, min=0.
                Intent add_intent = new Intent(getActivity(), ReceptionForm.class);
                Calendar c = Calendar.getInstance();

                add_intent.putExtra("action", "add");
                add_intent.putExtra("y", c.get(Calendar.YEAR));
                add_intent.putExtra("m", c.get(Calendar.MONTH) + 1);
                add_intent.putExtra("d", c.get(Calendar.DAY_OF_MONTH));
                add_intent.putExtra("h", c.get(Calendar.HOUR_OF_DAY));
                add_intent.putExtra("min", 0);

                startActivityForResult(add_intent, REQUEST_CODE_ADD); //Открываем окно создания записи
            break;
            
            // Assumes the host activity is MainActivity; the cast fails for any other host.
            case R.id.tvServicesGet:
                ((MainActivity) getActivity()).switchContent(new ServicesFragment());
            break;
            
            case R.id.tvServicesHair:
                h.insertServices("hair"); //Создаём все услуги для парикмахерской
                Toast.makeText(getActivity(), R.string.main_services_hair_added, Toast.LENGTH_LONG).show();
                getPermissionDialog(); //Диалог с разрешениями
            break;
		    
            case R.id.tvServicesManicure:
                h.insertServices("manicure"); //Создаём все услуги для маникюра
                Toast.makeText(getActivity(), R.string.main_services_manicure_added, Toast.LENGTH_LONG).show();
                getPermissionDialog(); //Диалог с разрешениями
            break;
		    
            case R.id.tvServicesSkip:
                getPermissionDialog(); //Диалог с разрешениями
            break;
		    
            case R.id.lnImportantAlert:
                if(!importantAlertLink.isEmpty())
                {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(importantAlertLink));
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    
                    startActivity(browserIntent);
                }
            break;
		    
            case R.id.btCall:
                // The flag is set before the permission check so that, if a request is started,
                // onRequestPermissionsResult knows to dial after the grant.
                isCall = true;
                if(checkPermissions(Manifest.permission.CALL_PHONE))
                {
                    setCall();
                }
            break;
        }
		
        // Any of the four setup choices marks setup as done. Only "get services" keeps the
        // profession chooser visible, because it switches to ServicesFragment instead of finishing
        // here.
        if(view.getId() == R.id.tvServicesGet || view.getId() == R.id.tvServicesSkip || view.getId() == R.id.tvServicesHair || view.getId() == R.id.tvServicesManicure) {
            OptionsBase.putInt("project_start", 1); //Инициализация проекта закончена
		    
            if(view.getId() != R.id.tvServicesGet) rlProfession.setVisibility(View.GONE); //Если выбор - сразу удаляем весь интерфейс
        }
	}
	
    /**
     * Every item works on idRec and idClient as set by the last getNextClient. Returning true
     * marks the click as handled; unknown ids return false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.menuView:
                Intent viewIntent = new Intent(getActivity(), ReceptionView.class);
                viewIntent.putExtra("id_rec", idRec);

                startActivity(viewIntent);
            return true;

            case R.id.menuEdit:
                Intent editIntent = new Intent(getActivity(), ReceptionForm.class);
                editIntent.putExtra("action", "update");
                editIntent.putExtra("id_rec", idRec);

                startActivityForResult(editIntent, REQUEST_CODE_EDIT_RECEPTION);
            return true;

            case R.id.menuDelete:
                // The confirmation dialog receives the reception id and the DELETE_CLIENT_MAIN
                // class; delDlg is a single shared dialog instance whose arguments are replaced on
                // each use.
                Bundle args = new Bundle();
                
                args.putInt("id", idRec);
                args.putInt("class", HelperDialog.DELETE_CLIENT_MAIN);
                args.putString("title", getString(R.string.reception_deleting));
                args.putString("message", getString(R.string.reception_deleting_message));
                
                delDlg.setArguments(args);
                delDlg.show(getFragmentManager(), "delDlg");
            return true;
            
            case R.id.menuHistory:
                Intent historyIntent = new Intent(getActivity(), History.class);
                historyIntent.putExtra("id_client", idClient);

                startActivity(historyIntent);
            return true;
            
            case R.id.menuClientForm:
                Intent clientIntent = new Intent(getActivity(), ClientView.class);
                clientIntent.putExtra("idClient", idClient);

                startActivityForResult(clientIntent, REQUEST_CODE_CLIENT_VIEW);
            return true;

            default:
            return false;
        }
    }
	
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		// For the add form, only a toast is shown when it reports save=true; the card is refreshed
		// later by the minute timer. For edit and client view, any non-null result data refreshes
		// the card at once and shows the matching toast; resultCode is not read.
		switch(requestCode)
        {
            case REQUEST_CODE_ADD:
                if(data != null)
                {
                    boolean saved = data.getBooleanExtra("save", false);

                    if(saved)
                        Toast.makeText(getActivity(), R.string.reception_added, Toast.LENGTH_LONG).show();
                }
            break;

            case REQUEST_CODE_EDIT_RECEPTION: case REQUEST_CODE_CLIENT_VIEW:
                if(data != null)
                {
                    getNextClient();
				    
                    Toast.makeText(getActivity(), (requestCode == REQUEST_CODE_CLIENT_VIEW ? R.string.client_saved : R.string.reception_updated), Toast.LENGTH_LONG).show();
                }
            break;
        }
	}
	
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // A result for the SMS code opens the SMS composer whatever the grant outcome; a call
        // result acts only when the call button started it.
        if(requestCode == REQUEST_SEND_SMS) //Если разрешение на отправку СМС предоставлено - можно продолжить
            sendSMS();
        else if(requestCode == REQUEST_CALL_PHONE && isCall)
        {
            // grantResults can be empty when the request is interrupted, so the length is checked
            // before reading the first entry.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setCall(); //Звоним пользователю
            else
                Toast.makeText(getActivity(), "Не дав разрешения, вы не можете пользоваться данным функционалом", Toast.LENGTH_LONG).show();
        }
    }
	
    //Функция просмотра всех разрешений и последующим их затребованием
    private void setMissingPermissions()
    {
        // Each calendar permission is checked for only when its pair is already granted,
        // CALL_PHONE only when READ_PHONE_STATE is granted, and notification permission only on
        // API 33 (TIRAMISU) and above while not yet granted.
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)
            checkPermissions(Manifest.permission.READ_CALENDAR);
        
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED)
            checkPermissions(Manifest.permission.WRITE_CALENDAR);
        
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            checkPermissions(Manifest.permission.CALL_PHONE);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
				checkPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }
	
    /**
     * PermissionsFragment returns the names of missing permissions as one string; an empty string
     * means nothing is missing and no dialog appears. Otherwise the shared delDlg is shown with
     * the PERMISSION_FAIL class and the names in bold inside the message.
     */
    public void getPermissionDialog()
    {
        String missingPermissionsCount = PermissionsFragment.getNeedPermissionNames(getActivity());
        
        if(!missingPermissionsCount.equals(""))
        {
            Bundle bundle = new Bundle();
            
            bundle.putInt("class", HelperDialog.PERMISSION_FAIL);
            bundle.putString("title", "Нехватка разрешений");
            bundle.putString("positive", getResources().getString(R.string.ok));
            bundle.putString("negative", "Разрешения");
            bundle.putString("message", "Для корректной работы служб приложения не хватает разрешений (<b>" + missingPermissionsCount + "</b>), рекоменду" +
                             "ем зайти на страницу 'Разрешения' и исправить ситуацию.");
            
            delDlg.setArguments(bundle);
            delDlg.show(getActivity().getFragmentManager(), "delDlg");
        }
    }
	
    public void checkImportantAlerts()
    {
        // Network is checked before starting the task and again in doInBackground, since it can
        // drop in between.
        if(request.isNetworkAvailable())
        {
            AsyncTask<Void, Void, JSONObject> asyncTask;
            
            // doInBackground fetches JSON for the stored login and onPostExecute updates the
            // notice views on the UI thread.
            asyncTask = new AsyncTask<Void, Void, JSONObject>()
            {
                @Override
                protected void onPreExecute()
                {
                    super.onPreExecute();
                }

                @Override
                protected void onPostExecute(JSONObject o)
                {
                    super.onPostExecute(o);
                    
                    // A null result (no network or unparsable reply) leaves the notice views as
                    // they were. A status other than OK, an empty result array or a missing key
                    // hides the notice; otherwise only the first array element is shown.
                    if(o != null)
                    {
                        try {
                            String status = o.getString("status");
                            
                            if(status.equals("OK"))
                            {
                                JSONArray result = o.getJSONArray("result");
                                
                                if(result.length() > 0)
                                {
                                    JSONObject alert = result.getJSONObject(0);
                                    String title = alert.getString("title");
                                    String message = alert.getString("text");
                                    importantAlertLink = alert.getString("link");
                                    
                                    // The link button is shown only when the link is non-empty;
                                    // the same value is read later in onClick.
                                    tvImportantAlertLink.setVisibility((importantAlertLink.isEmpty() ? View.GONE : View.VISIBLE));
                                    tvImportantAlertTitle.setText(title);
                                    tvImportantAlertText.setText(message);
                                    lnImportantAlert.setVisibility(View.VISIBLE);
                                    imgImportantAlert.setVisibility(View.VISIBLE);
                                }
                                else
                                {
                                    lnImportantAlert.setVisibility(View.GONE);
                                    imgImportantAlert.setVisibility(View.GONE);
                                }
                            }
                            else
                            {
                                lnImportantAlert.setVisibility(View.GONE);
                                imgImportantAlert.setVisibility(View.GONE);
                            }
                        }
                        catch(Exception e)
                        {
                            lnImportantAlert.setVisibility(View.GONE);
                            imgImportantAlert.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                protected JSONObject doInBackground(Void... params)
                {
                    JSONObject jsonObject = null;
                    
                    if(request.isNetworkAvailable()) {
                        String link = "https://service.example/api/importantAlerts/?login=" + OptionsBase.getString("login", ""),
                               result = request.infoGet(link);
						
                        Log.d("MASTEST", result);

                        try {
                            // Parse failures are only logged, leaving jsonObject null for
                            // onPostExecute.
                            jsonObject = new JSONObject(result);
                        } catch(Exception e) {
                            Log.d("TWD", e.getMessage());
                        }
                    }

					return jsonObject;
                }
            };
            
            // Runs on the shared thread pool rather than the serial default executor, so it is not
            // queued behind other AsyncTasks.
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    
	public void getCountAlerts() //Получаем количество оповещений и изменяем
	{		
		// With one or more tips the badge shows the count and the empty text is hidden; with none
		// the badge hides and the empty text shows.
		if(alertsAdapter.getCount() > 0)
        {
            tvCountAlert.setText(String.valueOf(alertsAdapter.getCount()));
            tvCountAlert.setVisibility(View.VISIBLE);
            tvAlertEmpty.setVisibility(View.GONE);
        }
        else
        {
            tvCountAlert.setVisibility(View.GONE);
            tvAlertEmpty.setVisibility(View.VISIBLE);
        }
	}
	
    public void clearAllAlerts()
    {
        // Close flags are written before removeAll because getItem reads from the adapter's data;
        // each flag keeps that tip out of the list on the next onCreateView.
        for(int i = 0; i < alertsAdapter.getCount(); i++)
			OptionsBase.putBoolean("alert_" + alertsAdapter.getItem(i).get("name") + "_close", true);
        
        alertsAdapter.removeAll();
        alertsAdapter.notifyDataSetChanged();
        
        getCountAlerts();
    }
    
    /**
     * Slides the panel by animating its bottom margin from its current value to 0 (shown) or to
     * minus its height (hidden). With a height of 400 px, hiding goes from 0 to -400 over 300 ms.
     */
    public void animationAlert(boolean showAlert)
    {
        alertParams = (RelativeLayout.LayoutParams) lnAlert.getLayoutParams();
        int height = lnAlert.getHeight();
        
        ValueAnimator valueAnimator = ValueAnimator.ofInt(alertParams.bottomMargin, (!showAlert ? height * -1 : 0));
        
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            public void onAnimationUpdate(ValueAnimator animation)
            {
                // Changing the margin field alone does not move the view; requestLayout on every
                // frame applies it.
                alertParams.bottomMargin = (Integer) animation.getAnimatedValue();
                lnAlert.requestLayout();
            }
        });
        
        valueAnimator.setDuration(300);
        valueAnimator.start();
    }
    
    public void showStatistic()
    {
        // The counters come from OptionsBase, written elsewhere. "updated" counts appear to be
        // items still pending, and the two server values are read as percentages out of 100.
        int syncCountAll = OptionsBase.getInt("sync_count_all", 0), syncCountUpdated = OptionsBase.getInt("sync_count_updated", 0),
            syncCountPhotoAll = OptionsBase.getInt("sync_count_photo_all", 0), syncCountPhotoUpdated = OptionsBase.getInt("sync_count_photo_updated", 0),
            syncServer = OptionsBase.getInt("sync_server", 0), syncPhotoServer = OptionsBase.getInt("sync_photo_server", 0);
        
        RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) imgAddReception.getLayoutParams();
        // Each call first resets the add button to a 10 dp margin and hides the panel, so turning
        // sync off takes effect within a second.
        relativeParams.setMargins(0, 0, (int) h.convertDpToPixel(10), (int) h.convertDpToPixel(10));
        
        imgAddReception.setLayoutParams(relativeParams);
        lnSync.setVisibility(View.GONE);
        
        // syncDone is true only when nothing is pending locally and both server counters have
        // reached 100.
        boolean syncOn = OptionsBase.getInt("sync_start", 0) == 1, phoneStateGranted = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED,
                syncDone = syncCountUpdated == 0 && syncCountPhotoUpdated == 0 && syncServer == 100 && syncPhotoServer == 100;
        
        // With sync on, the add button is raised to 50 dp to clear the panel. The panel then shows
        // a phone-state notice, a web-version notice when nothing is counted or all is done, or
        // otherwise a progress bar.
        if(syncOn)
        {
            relativeParams.setMargins(0, 0, (int) h.convertDpToPixel(10), (int) h.convertDpToPixel(50));
            imgAddReception.setLayoutParams(relativeParams); //Поднимаем кнопку добавления
            
            lnSync.setVisibility(View.VISIBLE);
		    
            if(!phoneStateGranted) {
                tvSync.setText(R.string.sync_no_if_not_granted_phone_state);
                pgSync.setVisibility(View.INVISIBLE);
            } else if(!(syncCountAll > 0 && !syncDone)) {
                tvSync.setText("Проверяйте свою синхронизацию на веб-версии.\nhttps://web.service.example");
                pgSync.setVisibility(View.INVISIBLE);
            } else {
		    	if(request.isNetworkAvailable())
		    		tvSync.setText(R.string.main_sync_processing);
		    	else tvSync.setText(R.string.main_sync_no_internet);
                
                // syncCountAll is above 0 in this branch, so the division is safe; no photos
                // counts as 100. Example: 200 records with 50 pending gives 75, no photos gives
                // 100, server 60 and photo server 20 gives (75+100+60+20)/4 = 63 with integer
                // division.
                int records_percent = (int) (((float) (syncCountAll - syncCountUpdated) / syncCountAll) * 100),
                    photos_percent = (syncCountPhotoAll != 0 ? (int) (((float) (syncCountPhotoAll - syncCountPhotoUpdated) / syncCountPhotoAll) * 100) : 100),
                    sync_percent = ((records_percent + photos_percent + syncServer + syncPhotoServer) / 4);
                
                pgSync.setProgress(sync_percent);
                pgSync.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * ACTION_CALL dials directly and needs CALL_PHONE; it is reached only after checkPermissions
     * or a grant result confirms it.
     */
    private void setCall()
    {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + btCall.getTag()));
        startActivity(intent);
    }
	
    /**
     * Opens the SMS app addressed to the number tagged on the message button, with the filled sms
     * text as the body; the user sends it.
     */
    private void sendSMS()
    {
        Uri uri = Uri.parse("smsto:" + btMess.getTag());
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
        smsIntent.putExtra("sms_body", sms);
        
        startActivity(smsIntent);
    }
    
    /**
     * Returns true only when the permission is already granted. Otherwise it starts a request and
     * returns false, and the outcome arrives later in onRequestPermissionsResult.
     */
    private boolean checkPermissions(String permissions)
    {
        if(ContextCompat.checkSelfPermission(getActivity(), permissions) == PackageManager.PERMISSION_GRANTED) //Если разрешение уже дано
		{            
			return true;
		}
		
		requestPermissions(permissions);
        
        return false;
    }
    
    /**
     * Maps each permission to its request code; permissions not matched by any branch start no
     * request.
     */
    private void requestPermissions(String permissions)
    {
        if(permissions.equals(Manifest.permission.SEND_SMS))
            FragmentCompat.requestPermissions(this, new String[]{permissions}, REQUEST_SEND_SMS);
        
        if(permissions.equals(Manifest.permission.CALL_PHONE))
            FragmentCompat.requestPermissions(this, new String[]{permissions}, REQUEST_CALL_PHONE);
        
        if(permissions.equals(Manifest.permission.READ_CALENDAR))
            FragmentCompat.requestPermissions(this, new String[]{permissions}, REQUEST_READ_CALENDAR);
        
        if(permissions.equals(Manifest.permission.POST_NOTIFICATIONS))
            FragmentCompat.requestPermissions(this, new String[]{permissions}, REQUEST_POST_NOTIFICATION);
    }
	
	public void getNextClient()
	{
	    // where_action is the literal "%1$s", so sql becomes a format string where %1$s takes the
	    // extra WHERE text and %2$s takes the column list. Format codes such as '%Y' inside the
	    // arguments are inserted as-is, not parsed again. Deleted rows and id_client 0 are
	    // excluded, while -1 (no client) is allowed.
	    String 	where_action = "%1$s",
				sql = "SELECT %2$s FROM calendar as c LEFT JOIN clients as cl ON c.id_client = cl._id" +
				" WHERE c.del = 0 AND c.id_client!=0" + where_action + " LIMIT 1";
		
	    SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        
		// First looks for a reception in progress, meaning now (local time, to the minute) is at
		// or after time_in and before time_out. For 10:00 to 11:00, 10:59 matches and 11:00 does
		// not.
		Cursor c = db.rawQuery(String.format(sql, " AND strftime('%Y-%m-%d %H:%M', datetime('now','localtime')) >= strftime('%Y-%m-%d %H:%M', time_in)" +
		                                    " AND strftime('%Y-%m-%d %H:%M', datetime('now','localtime')) < strftime('%Y-%m-%d %H:%M', time_out)",
		                                    "c.*, c._id as id_reception, cl._id as client_id, cl.name AS name, cl.surname AS surname, cl.phone as phone, c.price as price," +
		                                    " time_out, strftime('%d.%m.%Y', time_in) AS date, strftime('%H:%M', time_in) AS time"), null); //Ищем действующую запись
						 
		if(c != null) //Если поиск не пуст
		{
            if(c.getCount() > 0) //Если запись найдена
            {
                if(c.moveToFirst())
                {
                    setClientInfo(c, 1); //Заполняем интерфейс данными текущей записи
					
                    tvAction.setText(R.string.main_current_client); //Производим действие
                    tvTimeText.setText(R.string.main_left);
                }
            }
            else
            {
                // If nothing is in progress, takes the earliest reception starting after now,
                // sorted by time_in; LIMIT 1 comes after the ORDER BY added in this argument.
                c = db.rawQuery(String.format(sql, " AND strftime('%Y-%m-%d %H:%M', time_in) > strftime('%Y-%m-%d %H:%M', datetime('now','localtime'))" +
                                              "ORDER BY strftime('%Y-%m-%d %H:%M', time_in)", //Поиск ближайшей записи после текущего времени
                	                          "c.*, c._id as id_reception, cl._id as client_id, cl.name AS name, cl.surname AS surname, cl.phone as phone, c.price as price," +
                	                          " strftime('%d.%m.%Y', time_in) AS date, strftime('%H:%M', time_in) AS time"), null);
				
                if(c != null)
                {
                    if(c.getCount() > 0)
                    {
                        if(c.moveToFirst())
                        {
                            tvAction.setText(R.string.main_next_client); //Следующий клиент
                            tvTimeText.setText(R.string.main_across);
                            setClientInfo(c, 0);
                        }
                    }
                    else //Если записей нет
                    {
                        // With no current or future reception, every part of the card is hidden
                        // and only the no-reception text is shown.
                        tvTime.setVisibility(View.GONE);
                        tvTimeText.setVisibility(View.GONE);
                        tvAction.setVisibility(View.GONE);
                        imgClient.setVisibility(View.GONE);
                        tvService.setVisibility(View.GONE);
                        tvClient.setVisibility(View.GONE);
                        btCall.setVisibility(View.GONE);
                        btMess.setVisibility(View.GONE);
                        imgMore.setVisibility(View.GONE);
						
                        tvNoReception.setVisibility(View.VISIBLE);
                    }
                }
            }
		}
		
		if(c != null) c.close();

        // Each openDatabase here is matched with closeDatabase once the cursors are done.
        DatabaseManager.getInstance().closeDatabase();
	}
	
	/**
	 * check_in_out 1 means a reception in progress, counted down to time_out; 0 means the next
	 * one, counted down to time_in. The passed cursor must be on a row, and it is closed here.
	 */
	public void setClientInfo(Cursor c, int check_in_out)
	{
		if(c != null)
		{
			if(c.getCount() > 0)
            {
                // These ids feed the popup menu, the delete dialog and the message helper.
                idRec = c.getInt(c.getColumnIndex("id_reception"));
                idClient = c.getLong(c.getColumnIndex("id_client"));
                
				tvClient.setText(idClient == -1 ? getResources().getString(R.string.reception_private) :
                                 c.getString(c.getColumnIndex("name")) + " "+ c.getString(c.getColumnIndex("surname"))); //Имя клиента и фамилия
                
                tvTime.setVisibility(View.VISIBLE);
                tvTimeText.setVisibility(View.VISIBLE);
                tvAction.setVisibility(View.VISIBLE);
                imgClient.setVisibility(View.VISIBLE);
                tvService.setVisibility(View.VISIBLE);
                tvClient.setVisibility(View.VISIBLE);
                imgMore.setVisibility(View.VISIBLE);
                // Call and message buttons start invisible and are switched to visible or gone
                // below, depending on whether a main phone is found.
                btCall.setVisibility(View.INVISIBLE);
                btMess.setVisibility(View.INVISIBLE);
                tvNoReception.setVisibility(View.GONE);
                
                String time;
                
				time = (check_in_out == 1 ? c.getString(c.getColumnIndex("time_out")) : c.getString(c.getColumnIndex("time_in")));
                
                // Times are parsed as "yyyy-MM-dd HH:mm:ss" in the device zone. If parsing fails,
                // date stays null and dt_start falls back to 0.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                
                Date date = null, d_now = new Date(); //Текущая дата
                
                try
                {
                    date = sdf.parse(time);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                long dt_start = (date != null ? date.getTime() : 0);
                
                // Minutes truncate toward zero. Example: 1645 minutes ahead gives 27 hours and 1
                // day, shown as days and hours, "1д 3ч". 95 minutes gives 1 hour and 35 minutes,
                // shown as "1ч 35мин".
                long totalMinutes = (dt_start - d_now.getTime()) / 1000 / 60; //Вычитаем из времени приёма текущую дату и высчитываем разницу в минутах

                long diffMinutes;
                long diffHours = totalMinutes / 60;
                long diffDays = diffHours / 24;

                time = "";
                
                if(diffDays > 0) //Если больше одного дня
                {
                    time += diffDays + "д ";
                    time += (diffHours - diffDays * 24) + "ч";
                }
                else
                {
                    diffMinutes = totalMinutes - (diffHours * 60);
                    
                    time += diffHours + "ч ";
                    time += diffMinutes + "мин";
                }
                
                tvTime.setText(time);
                tvService.setText(idClient == -1 ? c.getString(c.getColumnIndex("comment")) :
                                  Helper.getServices(c.getInt(c.getColumnIndex("id_reception")), "\n", false));
                tvComment.setText(idClient == -1 ? "" : c.getString(c.getColumnIndex("comment")));
                
				// The phone column holds a JSON array of objects with number and main; the first
				// entry with main true wins. If none is marked main or the JSON fails to parse,
				// phone stays empty and both buttons are hidden.
				String phone = (idClient == -1 ? "" : c.getString(c.getColumnIndex("phone")));
                
				if(!phone.equals(""))
				{
					phone = "";
					
					JSONArray arr;
					
					try
                    {
                        arr = new JSONArray(c.getString(c.getColumnIndex("phone")));
						
						for(int i = 0; i < arr.length(); i++)
                        {
                            JSONObject obj = (JSONObject) arr.get(i);
							
                            if(obj.getBoolean("main")) //Если хоть один из номеров помечен как основной
                            {
                                phone = obj.getString("number");

                                break;
                            }
						}
                    }
                    catch(JSONException e)
                    {
                        e.printStackTrace();
                    }
					
                    if(!phone.equals(""))
					{
						// Placeholders: %d date, %t time, %n name, %s surname, %u services joined
						// by commas, %p price as float text (1500 becomes "1500.0"). Starting from
						// smsTemplate keeps earlier substitutions from carrying over.
						sms = smsTemplate.replace("%d", c.getString(c.getColumnIndex("date")));
						sms = sms.replace("%t", c.getString(c.getColumnIndex("time")));
						sms = sms.replace("%n", c.getString(c.getColumnIndex("name")));
						sms = sms.replace("%s", c.getString(c.getColumnIndex("surname")));
						sms = sms.replace("%u", Helper.getServices(idRec, ",", true));
						sms = sms.replace("%p", c.getFloat(c.getColumnIndex("price")) + "");
						
						btMess.setTag(phone); //Присваиваем кнопке отправки сообщения
						btCall.setTag(phone); //Присваиваем кнопке звонка
						
						btMess.setVisibility(View.VISIBLE);
						btCall.setVisibility(View.VISIBLE);
					}
					else
					{
						btMess.setVisibility(View.GONE);
						btCall.setVisibility(View.GONE);
					}
				}
				else
				{
					btMess.setVisibility(View.GONE);
					btCall.setVisibility(View.GONE);
				}
                
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                
                // Picks the client's non-deleted photos, the one marked main first, then the
                // lowest id; with no rows photo_id stays 0.
                Cursor cp = db.query("photos", null, "del = 0 AND target_type='client' AND target_id = " +
				                     c.getInt(c.getColumnIndex("id_client")), null, null, null, "is_main DESC,_id ASC");
				
				int photo_id = 0;
                
				if(cp.moveToFirst())
					photo_id = cp.getInt(cp.getColumnIndex("_id"));
				
				if(getActivity() != null)
                {
					String target_url = getActivity().getFilesDir().getAbsolutePath() + "/photo_clients/" + photo_id + ".jpg";
					
					ph.getImage("file://" + target_url, imgClient);
				}
                else ph.getImage("empty", imgClient);
                
				cp.close();
                
                DatabaseManager.getInstance().closeDatabase();
			}
            
			// The caller's cursor is closed here whether or not it had rows.
			c.close();
		}
	}
    
    /**
     * A soft delete: the row stays but gets del=1, which the getNextClient queries exclude. It
     * also gets a date_update stamp in Moscow time and updated=0, then the card is refreshed.
     */
    public void deleteReception(int id)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));

        ContentValues values = new ContentValues();
        values.put("del", 1);
        values.put("date_update", sdf.format(new Date()));
        values.put("updated", 0);
        
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        db.update("calendar", values, "_id = " + id, null);

        DatabaseManager.getInstance().closeDatabase();
		
        // The matching external calendar event is removed only when the setGoogleCalendar option
        // is on and calendar write access is granted.
        if(OptionsBase.getBoolean("setGoogleCalendar", false) && checkPermissions(Manifest.permission.WRITE_CALENDAR))
            HelperOtherCalendar.deleteEventByReceptionID(getActivity(), id);
		
        getNextClient();
    }
}
