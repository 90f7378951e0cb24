package ru.talderen.stylist;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import ru.talderen.stylist.helpers.Helper;

/**
 * Setup wizard. Pages change only through the buttons, and the page reached is saved under
 * "helpCurrentPage" so the wizard resumes there on the next launch.
 */
public class Help extends Activity implements View.OnClickListener {
	Helper helper;

	MyPagerAdapter pagerAdapter;
	ViewPager viewPager;

	/**
	 * Each index is the page's position in the pager and is fixed by the order pages are added
	 * below: welcome 0, return 1, sync 2, clients groups 3, services 4, finish 5. nextPage() steps
	 * by +1, so that order is also the order of the wizard.
	 */
	int pageWelcome, pageReturn, pageClientsGroups, pageSync, pageServices, pageFinish;
    TextView tvSyncNo;

    final int REQUEST_READ_PHONE_STATE = 10;
	int currentPage = 0;

    boolean isNewUser = true;
	boolean whiteListRequested = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Блокируем переворот экрана
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.help);
		helper = new Helper(this);


		// Initialising views
		List<View> pages = new ArrayList<View>();
		viewPager = (ViewPager) findViewById(R.id.view_pager);

		//Листание пальцем отключено, страницы переключаются только кнопками
		viewPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch, so swiping cannot move the pager and page
				// changes go only through nextPage.
				return true;
			}
		});

        //ИНИЦИАЛИЗАЦИЯ ПЕРЕКЛЮЧАТЕЛЯ СТРАНИЦ
        LayoutInflater inflater = LayoutInflater.from(this);

        //Страница "Приветствие"
		View page = inflater.from(this).inflate(R.layout.help_page_welcome, null);
		TextView tvWelcomeNext = (TextView) page.findViewById(R.id.tvWelcomeNext);
		tvWelcomeNext.setOnClickListener(this);
        // Taking the size before add makes the index equal the position the page gets in the list.
        pageWelcome = pages.size();
        pages.add(page);

        //Страница "Клиент новый или старый?"
		page = inflater.from(this).inflate(R.layout.help_page_return, null);
		TextView tvReturnNo = (TextView) page.findViewById(R.id.tvReturnNo);
		TextView tvReturnYes = (TextView) page.findViewById(R.id.tvReturnYes);
		tvReturnNo.setOnClickListener(this);
		tvReturnYes.setOnClickListener(this);
        pageReturn = pages.size();
        pages.add(page);

        //Страница "Синхронизация"
		page = inflater.from(this).inflate(R.layout.help_page_sync, null);
		tvSyncNo = (TextView) page.findViewById(R.id.tvSyncNo);
		TextView tvSyncYes = (TextView) page.findViewById(R.id.tvSyncYes);
		tvSyncNo.setOnClickListener(this);
		tvSyncYes.setOnClickListener(this);
        pageSync = pages.size();
        pages.add(page);

        //Страница "Добавить список групп клиентов?"
		page = inflater.from(this).inflate(R.layout.help_page_clients_groups, null);
		TextView tvClientsGroupNo = (TextView) page.findViewById(R.id.tvClientsGroupNo);
		TextView tvClientsGroupYes = (TextView) page.findViewById(R.id.tvClientsGroupYes);
		tvClientsGroupNo.setOnClickListener(this);
		tvClientsGroupYes.setOnClickListener(this);
        pageClientsGroups = pages.size();
        pages.add(page);

        //Страница "Добавить услуги?"
		page = inflater.from(this).inflate(R.layout.help_page_services, null);
		TextView tvServicesNo = (TextView) page.findViewById(R.id.tvServicesNo);
		TextView tvServicesHair = (TextView) page.findViewById(R.id.tvServiceHair);
		TextView tvServicesManicure = (TextView) page.findViewById(R.id.tvServiceManicure);
		tvServicesNo.setOnClickListener(this);
		tvServicesHair.setOnClickListener(this);
		tvServicesManicure.setOnClickListener(this);
        pageServices = pages.size();
        pages.add(page);

        //Страница "Завершение"
		page = inflater.from(this).inflate(R.layout.help_page_finish, null);
		TextView tvFinish = (TextView) page.findViewById(R.id.tvFinish);
		tvFinish.setOnClickListener(this);
        pageFinish = pages.size();
        pages.add(page);

		 //END ИНИЦИАЛИЗАЦИЯ ПЕРЕКЛЮЧАТЕЛЯ СТРАНИЦ
		 
		//Cоздаём адаптер для перелистывания
		pagerAdapter = new MyPagerAdapter(pages);
		viewPager.setAdapter(pagerAdapter);

		//Выводим актуальную страницу впоследний раз посещенную
		currentPage = OptionsBase.getInt("helpCurrentPage", 0);
		if(currentPage > 0){
			nextPage(currentPage);
		} //END Выводим последнюю просмотренную страницу
	}

	//Выполняем при возврате в приложение
	@Override
	protected void onResume() {
		super.onResume();
		// whiteListRequested is set only in permissionWhiteList. This branch therefore runs when the user
		// comes back from the battery-optimisation screen: whether or not the exemption was
		// given, sync is on and the wizard moves on.
		if(currentPage == pageSync) {
			if(whiteListRequested){
				whiteListRequested = false;
				setSync(true);
				nextPage();
			}
		}
		//END выполняем при возврате в приложение
	}

	//Проверяем выдано ли разрешение
	private boolean checkPermissions(String permission){
        return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
	}

	//Запрашиваем разрешение на доступ к состоянию телефона
	private void requestPermissions(){
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
	}

	//Обрабатываем ответ на запрос разрешения
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_READ_PHONE_STATE: {
				//Если запрос не был отменён
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setSync(true);
					//Если нет контроля батареи добавляем проект в исключения
					if(!checkWhiteList()) {
						permissionWhiteList();
					}else{
						nextPage();
					}
				} else {
					setSync(false);
					nextPage();
				}
				break;
			}
		}
	}

	//Проверяем, находится ли приложение в исключениях энергосбережения
    private boolean checkWhiteList(){
        boolean whiteList = true;
        // Battery optimisation exists only from API 23, so older devices count as already exempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            whiteList = pm.isIgnoringBatteryOptimizations(packageName);
        }else whiteList = true;
        return whiteList;
    }

	//Если приложения нет в списке исключений запрашиваем включение
	private void permissionWhiteList(){
        // Makes onResume check again once the user returns from the system settings screen.
        whiteListRequested = true;
		String packageName = getPackageName();
		Intent i = new Intent();
		i.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
		i.setData(Uri.parse("package:" + packageName));
		// If no activity handles the intent, the wizard moves on instead of getting stuck on the
		// sync page.
		if (i.resolveActivity(getPackageManager()) != null) {
			startActivity(i);
		} else {
            nextPage();
		}
	}

	//Событие по нажатию, определяем нажатый View
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			//Действия при нажатии на элемент"Приветствие"
			case R.id.tvWelcomeNext:
				nextPage();
				break;

			case R.id.tvReturnNo:
                isNewUser = true;
				nextPage();
				break;

			case R.id.tvReturnYes:
				//Для вернувшегося пользователя скрываем отказ от синхронизации, после неё переходим к завершению
                isNewUser = false;
				nextPage();
				break;

			//Действия при нажатии на элемент "Запустить синхронизацию"
			case R.id.tvSyncNo:
				nextPage();
				break;

			case R.id.tvSyncYes:
				//Запускаем сервис синхронизации
				if(!checkPermissions(Manifest.permission.READ_PHONE_STATE)) requestPermissions();
				else{
					//Если приложения нет в исключениях энергосбережения, запрашиваем
					if(!checkWhiteList()) {
						permissionWhiteList();
					}
					else{
						setSync(true);
						//Переходим на следующую страницу
						nextPage();
					}
				}
				break;

			case R.id.tvClientsGroupNo:
				nextPage();
				break;

			case R.id.tvClientsGroupYes:
				helper.insertDefaultGroupsClients();
				//Переходим на следующую страницу
				nextPage();
				break;

			case R.id.tvServicesNo:
				// showHairLength is true only when the hair services are chosen.
				OptionsBase.putBoolean("showHairLength", false);
				nextPage();
				break;

			case R.id.tvServiceHair:
				helper.insertServices("hair");
				OptionsBase.putBoolean("showHairLength", true);
				nextPage();
				break;

			case R.id.tvServiceManicure:
				helper.insertServices("manicure");
				OptionsBase.putBoolean("showHairLength", false);
				nextPage();
				break;

			//Действия при нажатии на элемент "Finish"
			case R.id.tvFinish:
				//Закрываем настройку
				helpClose();
				break;
		}
	}	
	
	//Запускаем или отстанавливаем сервис синхронизации
	private void setSync(boolean start){
		if(start){
			startService(new Intent(this, ServiceSync.class));
			// sync_start keeps the choice (1 running, 0 stopped) beyond this screen.
			OptionsBase.putInt("sync_start", 1);
		}else{
			stopService(new Intent(this, ServiceSync.class));
			OptionsBase.putInt("sync_start", 0);
		}
	}	
	
	//Если все разрешения проверены и выданы, включаем синхронизацию
	private void setPermission(){
		if(!checkPermissions(Manifest.permission.READ_PHONE_STATE)) requestPermissions();
		else{
			//Если приложения нет в исключениях энергосбережения, запрашиваем
			if(!checkWhiteList()) {
				permissionWhiteList();
			}
			else{
				setSync(true);
				//Переходим на следующую страницу				
				nextPage();
			}
		}
	}


	//Переход на следующую страницу
	private void nextPage() {
        //Если не новый пользователь скрываем отказ от синхронизации
        if(!isNewUser && viewPager.getCurrentItem() == pageReturn) tvSyncNo.setVisibility(View.GONE);

		//Условие для перехода синхронизации
		if(!isNewUser && viewPager.getCurrentItem() == pageSync){
            nextPage(pageFinish);
        }else{
			//Переходим на следующую страницу помощи и текущую сохраняем
            currentPage = viewPager.getCurrentItem() + 1;
			viewPager.setCurrentItem(currentPage);
			OptionsBase.putInt("helpCurrentPage", currentPage);
		}
	}

	//Переходим на указанную страницу
	private void nextPage(int page){
        currentPage = page;
		// Saved before switching, so an interrupted session resumes on this page.
		OptionsBase.putInt("helpCurrentPage", page);
		viewPager.setCurrentItem(page);
	}
	
	//Редактирование настройки что проект запущен
	private void projectStart(){
		OptionsBase.putInt("project_start", 1);
	}
	
	//Закрываем настройку проекта
	private void helpClose(){
		//Получаем разрешение на звонки с телефона под звонок с одной кнопки
		ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
		// Request code 77 is not handled in onRequestPermissionsResult, so the answer does not
		// affect the wizard.
		ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CALL_PHONE}, 77);
		projectStart();
		//Открываем главное окно приложения
		Intent in = new Intent(this, StartActivity.class);
		// Clearing the task removes the wizard from the back stack, so Back from StartActivity
		// does not return here.
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(in);
	}
	
}
