/*
 * Builds the options screen: onCreateView binds every widget, loads each setting from OptionsBase
 * into fields and widgets, then routes all taps through one onClick dispatcher that changes the
 * fields or shows a section. SaveOptions writes the fields and widget states back under the same
 * keys; it runs on the back arrow, on the save button and in onStop, so edits persist however the
 * screen is left. Calendar and SMS features depend on runtime permissions. checkPermissions can
 * start a request whose answer arrives later in onRequestPermissionsResult, which either lists
 * writable calendars through getOtherCalendars or unticks the dependent checkboxes.
 */
package ru.talderen.stylist;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentCompat;

import ru.talderen.stylist.helpers.Helper;

/**
 * The fragment is its own click listener and date-set listener, so every registered view and the
 * date dialog report back to onClick and onDateSet below.
 */
public class OptionsFragment extends Fragment implements DatePickerDialog.OnDateSetListener, View.OnClickListener{

	/**
	 * Section containers: the lnPodmenu rows form the top menu inside lnMenuOptions, and each
	 * opens one of the section layouts, which showPodmenu hides again.
	 */
	LinearLayout lnPodmenuCalendar, lnPodmenuReception, lnPodmenuNotificationClient,
			lnPodmenuNotification, lnPodmenuOther, lnMenuOptions, lnReception, lnCalendar,
			lnNotification, lnNotificationClient, lnOther, lnOtherCalendar, lnGraphXX, lnGraphHand;
	TextView tvDate, tvWork, tvFree, tvHourMin, tvHourMax, tvTimeMax, tvAbsenceDays, tvDaysNotification,
	    tvDaysNotificationCenter, tvWorkMinus, tvWorkPlus, tvFreeMinus, tvFreePlus,
			tvOtherCalendarEmpty, tvCurrentCalendarName;
	Button btSaveOptions;
	/**
	 * Boolean settings; each is read from and written to OptionsBase under its own key, and some
	 * only become enabled when a parent box is ticked.
	 */
	CheckBox cbSale, cbAutoPrice, cbCallDetectReception, cbCallDetect, cbViolatorCalendar,
			cbNotifyReception, cbNotifyBirthday, cbNotifyNotClientNotify, cbNotifyClient,
			cbNotifyClientSaveReception, cbCallDetectNewClient, cbCallDetectNewClientInContact,
			cbCallDetectShowMenu, cbNotificationCenterPrevReception, cbNotificationCenterOnlyCenter, cbSetCalendar,
			cbHairLength, cbComment;
	RadioButton rGraphXX, rGraphHand, rGraphXXandHand, rTimeStep10, rTimeStep15, rTimeStep20, rTimeStep30;
	EditText etSMS, etShareMesasge, etSMSauto, etAbsenceSMS;
	Helper helper;
	ImageView imgBack, imgMenu;
	TextView tvHourMinMinus, tvHourMinPlus, tvHourMaxMinus, tvHourMaxPlus, tvTimeMaxMinus, 
		tvTimeMaxPlus, tvAbsenceDaysMinus, tvAbsenceDaysPlus, tvDaysNotificationMinus, tvDaysNotificationPlus,
		tvDaysNotificationCenterMinus, tvDaysNotificationCenterPlus;
	RadioGroup rgCalendars;
	
	/**
	 * Working copies of the settings. The counters are changed only in onClick, within the bounds
	 * enforced there, and SaveOptions writes them out.
	 */
	String date_work, sms, sms_auto, shareMessage, absenceSMS;
	int work, free, hourMin, hourMax, timeMax, absenceDays, notificationDays, notificationCenterDays;
	/**
	 * Schedule modes: GraphXX shows only lnGraphXX, GraphHand only lnGraphHand, and GraphXXandHand
	 * shows both. Any stored value other than 1 or 2 is treated as both.
	 */
	public static final int GraphXX = 1, GraphHand = 2, GraphXXandHand = 3;
	int typeGraph = GraphXX, timeStep;
	/**
	 * Id of the chosen device calendar; -1 means none is saved yet, so getOtherCalendars falls
	 * back to its first row.
	 */
	long calendarSelectID;

	/**
	 * Distinct request codes let onRequestPermissionsResult tell which of the three permission
	 * requests is answering.
	 */
	final int REQUEST_READ_CALENDAR = 0;
	final int REQUEST_WRITE_CALENDAR = 10;
	final int REQUEST_SEND_SMS = 20;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Helper is built on the host activity and sets the toolbar title for this screen.
		helper = new Helper(getActivity());
		helper.setTitle(getResources().getString(R.string.options_title));

		View viewOptions = inflater.inflate(R.layout.options, null);

		lnPodmenuCalendar = (LinearLayout) viewOptions.findViewById(R.id.lnPodmenuCalendar);
		lnPodmenuReception = (LinearLayout) viewOptions.findViewById(R.id.lnPodmenuReception);
		lnPodmenuNotificationClient = (LinearLayout) viewOptions.findViewById(R.id.lnPodmenuNotificationClient);
		lnPodmenuNotification = (LinearLayout) viewOptions.findViewById(R.id.lnPodmenuNotification);
		lnPodmenuOther = (LinearLayout) viewOptions.findViewById(R.id.lnPodmenuOther);
		lnMenuOptions = (LinearLayout) viewOptions.findViewById(R.id.lnMenuOptions);
		lnCalendar = (LinearLayout) viewOptions.findViewById(R.id.lnCalendar);
		lnReception = (LinearLayout) viewOptions.findViewById(R.id.lnReception);
		lnNotification = (LinearLayout) viewOptions.findViewById(R.id.lnNotification);
		lnNotificationClient = (LinearLayout) viewOptions.findViewById(R.id.lnNotificationClient);
		lnOther = (LinearLayout) viewOptions.findViewById(R.id.lnOther);
		lnOtherCalendar = (LinearLayout) viewOptions.findViewById(R.id.lnOtherCalendar);
		lnGraphXX = (LinearLayout) viewOptions.findViewById(R.id.lnGraphXX);
		lnGraphHand = (LinearLayout) viewOptions.findViewById(R.id.lnGraphHand);

		rGraphXX = (RadioButton) viewOptions.findViewById(R.id.rGraphXX);
		rGraphHand = (RadioButton) viewOptions.findViewById(R.id.rGraphHand);
		rGraphXXandHand = (RadioButton) viewOptions.findViewById(R.id.rGraphXXandHand);
		rTimeStep10 = (RadioButton) viewOptions.findViewById(R.id.rTimeStep10);
		rTimeStep15 = (RadioButton) viewOptions.findViewById(R.id.rTimeStep15);
		rTimeStep20 = (RadioButton) viewOptions.findViewById(R.id.rTimeStep20);
		rTimeStep30 = (RadioButton) viewOptions.findViewById(R.id.rTimeStep30);

		tvDate = (TextView) viewOptions.findViewById(R.id.tvDate);
		tvWork = (TextView) viewOptions.findViewById(R.id.tvWork);
		tvFree = (TextView) viewOptions.findViewById(R.id.tvFree);
		tvHourMin = (TextView) viewOptions.findViewById(R.id.tvHourMin);
		tvHourMax = (TextView) viewOptions.findViewById(R.id.tvHourMax);
		tvTimeMax = (TextView) viewOptions.findViewById(R.id.tvTimeMax);
		tvAbsenceDays = (TextView) viewOptions.findViewById(R.id.tvAbsenceDays);
		tvDaysNotification = (TextView) viewOptions.findViewById(R.id.tvDaysNotification);
		tvDaysNotificationCenter = (TextView) viewOptions.findViewById(R.id.tvDaysNotificationCenter);

		tvWorkMinus = (TextView) viewOptions.findViewById(R.id.tvWorkMinus);
		tvWorkPlus = (TextView) viewOptions.findViewById(R.id.tvWorkPlus);
		tvFreeMinus = (TextView) viewOptions.findViewById(R.id.tvFreeMinus);
		tvFreePlus = (TextView) viewOptions.findViewById(R.id.tvFreePlus);
		tvHourMinMinus = (TextView) viewOptions.findViewById(R.id.tvHourMinMinus);
		tvHourMinPlus = (TextView) viewOptions.findViewById(R.id.tvHourMinPlus);
		tvHourMaxMinus = (TextView) viewOptions.findViewById(R.id.tvHourMaxMinus);
		tvHourMaxPlus = (TextView) viewOptions.findViewById(R.id.tvHourMaxPlus);
		tvTimeMaxMinus = (TextView) viewOptions.findViewById(R.id.tvTimeMaxMinus);
		tvTimeMaxPlus = (TextView) viewOptions.findViewById(R.id.tvTimeMaxPlus);
		tvAbsenceDaysMinus = (TextView) viewOptions.findViewById(R.id.tvAbsenceDaysMinus);
		tvAbsenceDaysPlus = (TextView) viewOptions.findViewById(R.id.tvAbsenceDaysPlus);
		tvDaysNotificationMinus = (TextView) viewOptions.findViewById(R.id.tvDaysNotificationMinus);
		tvDaysNotificationPlus = (TextView) viewOptions.findViewById(R.id.tvDaysNotificationPlus);
		tvDaysNotificationCenterMinus = (TextView) viewOptions.findViewById(R.id.tvDaysNotificationCenterMinus);
		tvDaysNotificationCenterPlus = (TextView) viewOptions.findViewById(R.id.tvDaysNotificationCenterPlus);

		cbHairLength = (CheckBox) viewOptions.findViewById(R.id.cbHairLength);
		cbComment = (CheckBox) viewOptions.findViewById(R.id.cbComment);
		cbSale = (CheckBox) viewOptions.findViewById(R.id.cbSale);
		cbAutoPrice = (CheckBox) viewOptions.findViewById(R.id.cbAutoPrice);
		cbViolatorCalendar = (CheckBox) viewOptions.findViewById(R.id.cbViolatorCalendar);
		cbCallDetect = (CheckBox) viewOptions.findViewById(R.id.cbCallDetect);
		cbCallDetectReception = (CheckBox) viewOptions.findViewById(R.id.cbCallDetectReception);
		cbCallDetectNewClient = (CheckBox) viewOptions.findViewById(R.id.cbCallDetectNewClient);
		cbCallDetectNewClientInContact = (CheckBox) viewOptions.findViewById(R.id.cbCallDetectNewClientInContact);
		cbCallDetectShowMenu = (CheckBox) viewOptions.findViewById(R.id.cbCallDetectShowMenu);
		cbNotifyReception = (CheckBox) viewOptions.findViewById(R.id.cbNotifyReception);
		cbNotifyBirthday = (CheckBox) viewOptions.findViewById(R.id.cbNotifyBirthday);
		cbNotifyNotClientNotify = (CheckBox) viewOptions.findViewById(R.id.cbNotifyNotClientNotify);
		cbNotifyClient = (CheckBox) viewOptions.findViewById(R.id.cbNotifyClient);
		cbNotifyClientSaveReception = (CheckBox) viewOptions.findViewById(R.id.cbNotifyClientSaveReception);
		cbNotificationCenterPrevReception = (CheckBox) viewOptions.findViewById(R.id.cbNotificationCenterPrevReception);
		cbNotificationCenterOnlyCenter = (CheckBox) viewOptions.findViewById(R.id.cbNotificationCenterOnlyCenter);
		cbSetCalendar = (CheckBox) viewOptions.findViewById(R.id.cbSetCalendar);

		etSMS = (EditText) viewOptions.findViewById(R.id.etSMS);
		etAbsenceSMS = (EditText) viewOptions.findViewById(R.id.etAbsenceSMS);
		etShareMesasge = (EditText) viewOptions.findViewById(R.id.etShareMesasge);
		etSMSauto = (EditText) viewOptions.findViewById(R.id.etSMSauto);

		rgCalendars = (RadioGroup) viewOptions.findViewById(R.id.rgCalendars);

		tvOtherCalendarEmpty = (TextView) viewOptions.findViewById(R.id.tvOtherCalendarEmpty);
		tvCurrentCalendarName = (TextView) viewOptions.findViewById(R.id.tvCurrentCalendarName);

		btSaveOptions = (Button) viewOptions.findViewById(R.id.btSaveOptions);

		// Only the views registered here reach onClick. A new control needs both a listener here
		// and a case in the switch below.
		lnPodmenuCalendar.setOnClickListener(this);
		lnPodmenuReception.setOnClickListener(this);
		lnPodmenuNotificationClient.setOnClickListener(this);
		lnPodmenuNotification.setOnClickListener(this);
		lnPodmenuOther.setOnClickListener(this);

		rGraphXX.setOnClickListener(this);
		rGraphHand.setOnClickListener(this);
		rGraphXXandHand.setOnClickListener(this);
		rTimeStep10.setOnClickListener(this);
		rTimeStep15.setOnClickListener(this);
		rTimeStep20.setOnClickListener(this);
		rTimeStep30.setOnClickListener(this);

		tvDate.setOnClickListener(this);

		tvWorkMinus.setOnClickListener(this);
		tvWorkPlus.setOnClickListener(this);
		tvFreeMinus.setOnClickListener(this);
		tvFreePlus.setOnClickListener(this);
		tvHourMinMinus.setOnClickListener(this);
		tvHourMinPlus.setOnClickListener(this);
		tvHourMaxMinus.setOnClickListener(this);
		tvHourMaxPlus.setOnClickListener(this);
		tvTimeMaxMinus.setOnClickListener(this);
		tvTimeMaxPlus.setOnClickListener(this);
		tvAbsenceDaysMinus.setOnClickListener(this);
		tvAbsenceDaysPlus.setOnClickListener(this);
		tvDaysNotificationMinus.setOnClickListener(this);
		tvDaysNotificationPlus.setOnClickListener(this);
		tvDaysNotificationCenterMinus.setOnClickListener(this);
		tvDaysNotificationCenterPlus.setOnClickListener(this);

		// Only these checkboxes get listeners, because they either enable sub-options or need a
		// permission; the rest are just read in SaveOptions.
		cbCallDetect.setOnClickListener(this);
		cbCallDetectNewClient.setOnClickListener(this);
		cbSetCalendar.setOnClickListener(this);
		cbNotifyClient.setOnClickListener(this);
		cbNotifyClientSaveReception.setOnClickListener(this);
		cbNotificationCenterPrevReception.setOnClickListener(this);
		cbNotificationCenterOnlyCenter.setOnClickListener(this);

		btSaveOptions.setOnClickListener(this);

		// Work and rest day counts are stored as strings, and SaveOptions writes them back as
		// strings. Integer.parseInt throws NumberFormatException if the stored text is not
		// numeric.
		date_work = OptionsBase.getString("date_work", "01.01.2015");
		work = Integer.parseInt(OptionsBase.getString("day_work", "2"));
		free = Integer.parseInt(OptionsBase.getString("day_house", "2"));
		hourMin = OptionsBase.getInt("hour_min", 9);
		hourMax = OptionsBase.getInt("hour_max", 22);
		timeMax = OptionsBase.getInt("time_max", 4);
		absenceDays = OptionsBase.getInt("absence_days", 45);
		notificationDays = OptionsBase.getInt("notification_days", 1);
		notificationCenterDays = OptionsBase.getInt("notification_center_days", 1);
		sms = OptionsBase.getString("default_sms", getResources().getString(R.string.content_default_sms));
		shareMessage = OptionsBase.getString("default_share_message", getResources().getString(R.string.content_default_sms));
		// When unset, the absence SMS defaults to the absence text, as on the absence screen.
		absenceSMS = OptionsBase.getString("defaultAbsenceSMS", getResources().getString(R.string.content_default_absence_sms));
		sms_auto = OptionsBase.getString("default_sms_auto", getResources().getString(R.string.content_default_sms));
		// The id is stored as an int and widened to long here; SaveOptions narrows it back with an
		// int cast.
		calendarSelectID = OptionsBase.getInt("calendarID", -1);
		typeGraph = OptionsBase.getInt("typeGraph", GraphXX);

		// The radio check and the two graph panels must agree. The same three-way mapping is
		// repeated in onClick for rGraphXX, rGraphHand and rGraphXXandHand.
		if (typeGraph == GraphXX) {
			rGraphXX.setChecked(true);
			lnGraphXX.setVisibility(View.VISIBLE);
			lnGraphHand.setVisibility(View.GONE);
		} else if (typeGraph == GraphHand) {
			rGraphHand.setChecked(true);
			lnGraphXX.setVisibility(View.GONE);
			lnGraphHand.setVisibility(View.VISIBLE);
		} else {
			rGraphXXandHand.setChecked(true);
			lnGraphXX.setVisibility(View.VISIBLE);
			lnGraphHand.setVisibility(View.VISIBLE);
		}

		// Only 10, 15, 20 and 30 have a button, so any other stored step leaves all four
		// unchecked, while timeStep keeps that value until a button is tapped.
		timeStep = OptionsBase.getInt("timeStep", 30);
		if (timeStep == 10) rTimeStep10.setChecked(true);
		if (timeStep == 15) rTimeStep15.setChecked(true);
		if (timeStep == 20) rTimeStep20.setChecked(true);
		if (timeStep == 30) rTimeStep30.setChecked(true);

		tvDate.setText(date_work);
		tvWork.setText(String.valueOf(work));
		tvFree.setText(String.valueOf(free));
		tvHourMin.setText(String.valueOf(hourMin));
		tvHourMax.setText(String.valueOf(hourMax));
		tvTimeMax.setText(String.valueOf(timeMax));
		tvAbsenceDays.setText(String.valueOf(absenceDays));
		tvDaysNotification.setText(String.valueOf(notificationDays));
		tvDaysNotificationCenter.setText(String.valueOf(notificationCenterDays));

		etSMS.setText(sms);
		etShareMesasge.setText(shareMessage);
		etAbsenceSMS.setText(absenceSMS);
		etSMSauto.setText(sms_auto);

		// Without both calendar permissions the calendar list stays hidden, and setGoogleCalendar
		// is forced to false. Because this runs before cbSetCalendar reads that key below, the box
		// then shows unticked.
		if (!checkPermissions(Manifest.permission.READ_CALENDAR, false) ||
				!checkPermissions(Manifest.permission.WRITE_CALENDAR, false)) {
			tvOtherCalendarEmpty.setText(R.string.options_other_calendar_permission);
			lnOtherCalendar.setVisibility(View.GONE);
			OptionsBase.putBoolean("setGoogleCalendar", false);
		} else {
			getOtherCalendars();
		}

		// Same ordering rule for SMS: both notify flags are cleared before their checkboxes read
		// them, so they never appear ticked without SEND_SMS.
		if (!checkPermissions(Manifest.permission.SEND_SMS, false)) {
			OptionsBase.putBoolean("notifyClient", false);
			OptionsBase.putBoolean("notifyClientSaveReception", false);
		}

		cbHairLength.setChecked(OptionsBase.getBoolean("showHairLength", true));
		cbComment.setChecked(OptionsBase.getBoolean("showComment", true));
		cbSale.setChecked(OptionsBase.getBoolean("showSale", true));
		cbAutoPrice.setChecked(OptionsBase.getBoolean("autoPrice", true));
		cbViolatorCalendar.setChecked(OptionsBase.getBoolean("violatorCalendar", false));
		cbCallDetect.setChecked(OptionsBase.getBoolean("callDetect", true));
		cbCallDetectReception.setChecked(OptionsBase.getBoolean("callDetectReception", true));
		cbCallDetectNewClient.setChecked(OptionsBase.getBoolean("callDetectNewClient", true));
		cbCallDetectNewClientInContact.setChecked(OptionsBase.getBoolean("callDetectNewClientInContact", false));
		// When callDetectShowMenu was never saved, it takes the current callDetect value as its
		// default.
		cbCallDetectShowMenu.setChecked(OptionsBase.getBoolean("callDetectShowMenu", OptionsBase.getBoolean("callDetect", true)));
		cbNotifyReception.setChecked(OptionsBase.getBoolean("notifyReception", true));
		cbNotifyBirthday.setChecked(OptionsBase.getBoolean("notifyBirthday", true));
		cbNotifyNotClientNotify.setChecked(OptionsBase.getBoolean("notifyNotClientNotify", true));
		cbNotifyClient.setChecked(OptionsBase.getBoolean("notifyClient", false));
		cbNotifyClientSaveReception.setChecked(OptionsBase.getBoolean("notifyClientSaveReception", false));
		cbNotificationCenterPrevReception.setChecked(OptionsBase.getBoolean("notification_center_prev_reception", false));
		cbNotificationCenterOnlyCenter.setChecked(OptionsBase.getBoolean("notification_center_only_center", false));
		cbSetCalendar.setChecked(OptionsBase.getBoolean("setGoogleCalendar", false));

		// Sub-options are enabled only while their parent setting is on; onClick keeps this in
		// sync when cbCallDetect or cbCallDetectNewClient is toggled.
		cbCallDetectReception.setEnabled(OptionsBase.getBoolean("callDetect", true));
		cbCallDetectShowMenu.setEnabled(OptionsBase.getBoolean("callDetect", true));
		cbCallDetectNewClientInContact.setEnabled(OptionsBase.getBoolean("callDetectNewClient", true));

		// These icons come from the activity layout, not from viewOptions, so the host activity
		// must contain imgMenu and imgBack.
		imgMenu = (ImageView) getActivity().findViewById(R.id.imgMenu);
		imgBack = (ImageView) getActivity().findViewById(R.id.imgBack);		

		// Back returns from a section to the top menu and saves, so edits made in a section
		// persist without pressing the save button.
		imgBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPodmenu();
				SaveOptions();
			}
		});

		tvOtherCalendarEmpty.setOnClickListener(this);
		
		return viewOptions;
	}

	@Override
	public void onStop() {

		// Saving before super.onStop stores the current widget states whenever the fragment leaves
		// the screen.
		SaveOptions();
		super.onStop();
		
	}

	/**
	 * Returns true only when the permission is already granted. With request set, a missing
	 * permission also starts an asynchronous request, but false is returned at once; the outcome
	 * arrives later in onRequestPermissionsResult.
	 */
	private boolean checkPermissions(String permission, boolean request) {
		int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), permission);

		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			if (request) requestPermissions(permission);
			return false;
		}
	}

	/**
	 * Maps each permission to its request code. Only SEND_SMS, READ_CALENDAR and WRITE_CALENDAR
	 * are requested; any other permission is ignored here.
	 */
	private void requestPermissions(String permission) {

		if (permission.equals(Manifest.permission.SEND_SMS))
			FragmentCompat.requestPermissions(this, new String[]{permission}, REQUEST_SEND_SMS);

    if (permission.equals(Manifest.permission.READ_CALENDAR))
			FragmentCompat.requestPermissions(this, new String[]{permission}, REQUEST_READ_CALENDAR);

		if (permission.equals(Manifest.permission.WRITE_CALENDAR))
			FragmentCompat.requestPermissions(this, new String[]{permission}, REQUEST_WRITE_CALENDAR);

	}


	/**
	 * An empty grantResults, as when the request dialog is dismissed, is handled the same as a
	 * denial in every branch.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// The calendar flow is two steps: READ_CALENDAR is asked for first, then WRITE_CALENDAR.
		// The list is built only once both are granted, and a denial at either step unticks
		// cbSetCalendar.
		switch (requestCode) {
			case REQUEST_WRITE_CALENDAR:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					getOtherCalendars();
				} else {
					cbSetCalendar.setChecked(false);
					Toast.makeText(getActivity(), "Не дав разрешения, вы не можете пользоваться данным функционалом" , Toast.LENGTH_LONG).show();
				}
				break;
			case REQUEST_READ_CALENDAR:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Reading is granted; writing is requested next before listing calendars
					if (checkPermissions(Manifest.permission.WRITE_CALENDAR, true)) {
						getOtherCalendars();
					}
				} else {
					cbSetCalendar.setChecked(false);
					Toast.makeText(getActivity(), "Не дав разрешения, вы не можете пользоваться данным функционалом" , Toast.LENGTH_LONG).show();
				}
				break;
			case REQUEST_SEND_SMS:
				// A granted SMS request needs no action, because the box that triggered it is
				// already ticked. Only a denial unticks both SMS options.
				if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					cbNotifyClient.setChecked(false);
					cbNotifyClientSaveReception.setChecked(false);
					Toast.makeText(getActivity(), "Не дав разрешения, вы не можете пользоваться данным функционалом" , Toast.LENGTH_LONG).show();
				}
		}
	}

	/**
	 * One dispatcher for all registered views. Counter cases clamp before updating the label, so a
	 * tap at a limit just redraws the same value.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.tvDate:
				// date_work is expected as day.month.year; the month is reduced by one because
				// DatePickerDialog months start at 0. The dialog opens at the date loaded in
				// onCreateView, because onDateSet updates only tvDate.
				String[] date_array = date_work.split("\\.");
				DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, Integer.parseInt(date_array[2]),
						Integer.parseInt(date_array[1])-1, Integer.parseInt(date_array[0]));
				datePickerDialog.show();
				break;
			// Each section case shows its layout, hides the top menu and swaps the menu icon for
			// the back arrow; showPodmenu reverses all of this.
			case R.id.lnPodmenuCalendar:
				lnCalendar.setVisibility(View.VISIBLE);
				lnMenuOptions.setVisibility(View.GONE);
				helper.setOnlyTitle(getResources().getString(R.string.options_category_work_graph));
				imgBack.setVisibility(View.VISIBLE);
				imgMenu.setVisibility(View.GONE);
				break;
			case R.id.lnPodmenuReception:
				lnReception.setVisibility(View.VISIBLE);
				lnMenuOptions.setVisibility(View.GONE);
				helper.setOnlyTitle(getResources().getString(R.string.options_category_reception));
				imgBack.setVisibility(View.VISIBLE);
				imgMenu.setVisibility(View.GONE);
				break;
			case R.id.lnPodmenuNotificationClient:
				lnNotificationClient.setVisibility(View.VISIBLE);
				lnMenuOptions.setVisibility(View.GONE);
				helper.setOnlyTitle(getResources().getString(R.string.options_category_notification_client));
				imgBack.setVisibility(View.VISIBLE);
				imgMenu.setVisibility(View.GONE);
				break;
			case R.id.lnPodmenuNotification:
				lnNotification.setVisibility(View.VISIBLE);
				lnMenuOptions.setVisibility(View.GONE);
				helper.setOnlyTitle(getResources().getString(R.string.options_category_notification_master));
				imgBack.setVisibility(View.VISIBLE);
				imgMenu.setVisibility(View.GONE);
				break;
			case R.id.lnPodmenuOther:
				lnOther.setVisibility(View.VISIBLE);
				lnMenuOptions.setVisibility(View.GONE);
				helper.setOnlyTitle(getResources().getString(R.string.options_category_other));
				imgBack.setVisibility(View.VISIBLE);
				imgMenu.setVisibility(View.GONE);
				break;
			// Work and rest day counts each stay within 1 to 6.
			case R.id.tvWorkMinus: if(work > 1) work--;
				tvWork.setText(String.valueOf(work));
				break;
			case R.id.tvWorkPlus: if(work < 6) work++;
				tvWork.setText(String.valueOf(work));
				break;
			case R.id.tvFreeMinus: if(free > 1) free--;
				tvFree.setText(String.valueOf(free));
				break;
			case R.id.tvFreePlus: if(free < 6) free++;
				tvFree.setText(String.valueOf(free));
				break;
			// hourMin stays between 0 and hourMax - 1. With the defaults 9 and 22, hourMin can
			// rise to 21 at most.
			case R.id.tvHourMinMinus: if(hourMin > 0) hourMin--;
				tvHourMin.setText(String.valueOf(hourMin));
				break;
			case R.id.tvHourMinPlus: if(hourMin < hourMax - 1) hourMin++;
				tvHourMin.setText(String.valueOf(hourMin));
				break;
			// hourMax stays between hourMin + 1 and 23, so the start hour is always strictly below
			// the end hour.
			case R.id.tvHourMaxMinus: if(hourMax > hourMin + 1) hourMax--;
				tvHourMax.setText(String.valueOf(hourMax));
				break;
			case R.id.tvHourMaxPlus: if(hourMax < 23) hourMax++;
				tvHourMax.setText(String.valueOf(hourMax));
				break;
			case R.id.tvTimeMaxMinus: if(timeMax > 1) timeMax--;
				tvTimeMax.setText(String.valueOf(timeMax));
				break;
			case R.id.tvTimeMaxPlus: if(timeMax < 23) timeMax++;
				tvTimeMax.setText(String.valueOf(timeMax));
				break;
			// Absence days move in steps of 5 and are bounded by the pre-step checks. From the
			// default 45, five taps down give 20 and further taps do nothing, while taps up stop
			// at 180.
			case R.id.tvAbsenceDaysMinus: if(absenceDays > 20) absenceDays -= 5;
				tvAbsenceDays.setText(String.valueOf(absenceDays));
				break;
			case R.id.tvAbsenceDaysPlus: if(absenceDays < 180) absenceDays += 5;
				tvAbsenceDays.setText(String.valueOf(absenceDays));
				break;
			case R.id.tvDaysNotificationMinus: if(notificationDays > 1) notificationDays -= 1;
				tvDaysNotification.setText(String.valueOf(notificationDays));
				break;
			case R.id.tvDaysNotificationPlus: if(notificationDays <10) notificationDays += 1;
				tvDaysNotification.setText(String.valueOf(notificationDays));
				break;
			case R.id.tvDaysNotificationCenterMinus: if(notificationCenterDays > 1) notificationCenterDays -= 1;
				tvDaysNotificationCenter.setText(String.valueOf(notificationCenterDays));
				break;
			case R.id.tvDaysNotificationCenterPlus: if(notificationCenterDays <10) notificationCenterDays += 1;
				tvDaysNotificationCenter.setText(String.valueOf(notificationCenterDays));
				break;

			// Graph mode changes here only update typeGraph and the panel visibility; the new mode
			// is stored by SaveOptions.
			case R.id.rGraphXX:
				typeGraph = GraphXX;
				lnGraphXX.setVisibility(View.VISIBLE);
				lnGraphHand.setVisibility(View.GONE);
				break;
			case R.id.rGraphHand:
				typeGraph = GraphHand;
				lnGraphXX.setVisibility(View.GONE);
				lnGraphHand.setVisibility(View.VISIBLE);
				break;
			case R.id.rGraphXXandHand:
				typeGraph = GraphXXandHand;
				lnGraphXX.setVisibility(View.VISIBLE);
				lnGraphHand.setVisibility(View.VISIBLE);
				break;
			// The time step is not checked against anything else; SaveOptions stores whichever of
			// the four values was tapped last.
			case R.id.rTimeStep10:
				timeStep = 10;
				break;
			case R.id.rTimeStep15:
				timeStep = 15;
				break;
			case R.id.rTimeStep20:
				timeStep = 20;
				break;
			case R.id.rTimeStep30:
				timeStep = 30;
				break;

			// Toggling a parent box enables or disables its sub-options, but their ticked state is
			// kept and still saved.
			case R.id.cbCallDetect:
				cbCallDetectReception.setEnabled(cbCallDetect.isChecked());
				cbCallDetectShowMenu.setEnabled(cbCallDetect.isChecked());
				break;
			case R.id.cbCallDetectNewClient:
				cbCallDetectNewClientInContact.setEnabled(cbCallDetectNewClient.isChecked());
				break;
			// Ticking an SMS option requests SEND_SMS if it is missing; a denial unticks it again
			// in onRequestPermissionsResult.
			case R.id.cbNotifyClient:
				if (cbNotifyClient.isChecked()) checkPermissions(Manifest.permission.SEND_SMS, true);
				break;
			case R.id.cbNotifyClientSaveReception:
				if (cbNotifyClientSaveReception.isChecked()) checkPermissions(Manifest.permission.SEND_SMS, true);
				break;
			// Ticking starts the calendar permission flow at READ_CALENDAR. If READ is already
			// granted, nothing else happens here, even when WRITE is still missing.
			case R.id.cbSetCalendar:
				if (cbSetCalendar.isChecked()) checkPermissions(Manifest.permission.READ_CALENDAR, true);
				break;
			case R.id.btSaveOptions:
				SaveOptions();
				break;
			// Shown when permission is missing or no calendar was found, so tapping it retries the
			// calendar permission flow.
			case R.id.tvOtherCalendarEmpty:
				checkPermissions(Manifest.permission.READ_CALENDAR, true);
				break;
		}

	}
	
	/**
	 * Returns to the top menu: hides every section, restores the screen title and shows the menu
	 * icon instead of the back arrow.
	 */
	public void showPodmenu(){
		
		lnCalendar.setVisibility(View.GONE);
		lnReception.setVisibility(View.GONE);
		lnNotification.setVisibility(View.GONE);
		lnNotificationClient.setVisibility(View.GONE);
		lnOther.setVisibility(View.GONE);
		helper.setOnlyTitle(getResources().getString(R.string.options_title));
		lnMenuOptions.setVisibility(View.VISIBLE);
		imgBack.setVisibility(View.GONE);
		imgMenu.setVisibility(View.VISIBLE);
		
	}

	/**
	 * Writes every setting under the same keys onCreateView reads, so values round-trip. Counters
	 * come from the fields, while texts and checkboxes come straight from the widgets.
	 */
	public void SaveOptions() {
		OptionsBase.putString("day_work", work + "");
		OptionsBase.putString("day_house", free + "");
		OptionsBase.putInt("hour_min", hourMin);
		OptionsBase.putInt("hour_max", hourMax);
		OptionsBase.putInt("time_max", timeMax);
		OptionsBase.putInt("absence_days", absenceDays);
		OptionsBase.putInt("notification_days", notificationDays);
		OptionsBase.putInt("notification_center_days", notificationCenterDays);
		// The date comes from tvDate rather than date_work, so a date picked in the dialog is the
		// one stored.
		OptionsBase.putString("date_work", tvDate.getText().toString());
		OptionsBase.putString("default_sms", etSMS.getText().toString());
		OptionsBase.putString("default_share_message", etShareMesasge.getText().toString());
		OptionsBase.putString("defaultAbsenceSMS", etAbsenceSMS.getText().toString());
		OptionsBase.putString("default_sms_auto", etSMSauto.getText().toString());
		
		OptionsBase.putBoolean("showHairLength", cbHairLength.isChecked());
		OptionsBase.putBoolean("showComment", cbComment.isChecked());
		OptionsBase.putBoolean("showSale", cbSale.isChecked());
		OptionsBase.putBoolean("autoPrice", cbAutoPrice.isChecked());

		OptionsBase.putBoolean("violatorCalendar", cbViolatorCalendar.isChecked());
		OptionsBase.putBoolean("callDetect", cbCallDetect.isChecked());
		OptionsBase.putBoolean("callDetectReception", cbCallDetectReception.isChecked());
		OptionsBase.putBoolean("callDetectNewClient", cbCallDetectNewClient.isChecked());
		OptionsBase.putBoolean("callDetectNewClientInContact", cbCallDetectNewClientInContact.isChecked());
		OptionsBase.putBoolean("callDetectShowMenu", cbCallDetectShowMenu.isChecked());
		
		OptionsBase.putBoolean("notifyReception", cbNotifyReception.isChecked());
		OptionsBase.putBoolean("notifyBirthday", cbNotifyBirthday.isChecked());
		OptionsBase.putBoolean("notifyNotClientNotify", cbNotifyNotClientNotify.isChecked());
		OptionsBase.putBoolean("notifyClient", cbNotifyClient.isChecked());
		OptionsBase.putBoolean("notifyClientSaveReception", cbNotifyClientSaveReception.isChecked());
		OptionsBase.putBoolean("notification_center_prev_reception", cbNotificationCenterPrevReception.isChecked());
		OptionsBase.putBoolean("notification_center_only_center", cbNotificationCenterOnlyCenter.isChecked());

		OptionsBase.putBoolean("setGoogleCalendar", cbSetCalendar.isChecked());
		// The long calendar id is cast to int for storage, matching the getInt read in
		// onCreateView.
		OptionsBase.putInt("calendarID", (int) calendarSelectID);

    OptionsBase.putInt("typeGraph", typeGraph);

    OptionsBase.putInt("timeStep", timeStep);
	}

	/**
	 * Formats the picked date as day.month.year with two-digit day and month, the form the tvDate
	 * case splits on.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		
		// Picker months start at 0. For example, day 5 with monthOfYear 2 becomes month 3, and the
		// label reads 05.03 followed by the year.
		monthOfYear = monthOfYear+1;
		String day = "";
		String month = "";
		
		if(dayOfMonth < 10) day = "0"+dayOfMonth;
		else day = ""+dayOfMonth;
		
		if(monthOfYear < 10) month = "0"+monthOfYear;
		else month = ""+monthOfYear;
		
		tvDate.setText(String.format("%s.%s.%s", day, month, year));
		
	}

	/**
	 * Fills rgCalendars with one radio button per calendar row whose NAME is not null, labelled
	 * with its owner account and tagged with its id. It then checks the saved calendar, or the
	 * first row when none is saved. Both permissions are checked again because this also runs from
	 * permission callbacks.
	 */
	private void getOtherCalendars() {
		if (checkPermissions(Manifest.permission.READ_CALENDAR, false) &&
				checkPermissions(Manifest.permission.WRITE_CALENDAR, false)) {

			String[] projection =
					new String[]{
							CalendarContract.Calendars._ID,
							CalendarContract.Calendars.NAME,
							CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
							CalendarContract.Calendars.CALENDAR_LOCATION,
							CalendarContract.Calendars.ACCOUNT_NAME,
							CalendarContract.Calendars.ACCOUNT_TYPE,
							CalendarContract.Calendars.OWNER_ACCOUNT};
			// Only calendars the user can write events to
			String whereClause = "(" + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " = ? OR " +
					CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " = ? OR " +
					CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " = ? OR " +
					CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " = ?)";
			// The four access levels fill the four placeholders in whereClause, in order.
			String[] selectionArgs = new String[]{Integer.toString(CalendarContract.Calendars.CAL_ACCESS_OWNER),
					Integer.toString(CalendarContract.Calendars.CAL_ACCESS_EDITOR),
					Integer.toString(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR),
					Integer.toString(CalendarContract.Calendars.CAL_ACCESS_ROOT)};
			// The query can return null; that case returns before any view changes, leaving the
			// calendar section as it was.
			Cursor cursor = getActivity().getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, projection, whereClause, selectionArgs, null);
			long calendarID;
			String calendarName;
			String ownerAccount;

			if (cursor == null) return;
			// moveToFirst is false for an empty result, which shows the empty-list message instead
			// of the list.
			if (cursor.moveToFirst()) {
				RadioButton[] arrayRadio = new RadioButton[cursor.getCount()];
				int checkedRadio = 0;

				// arrayRadio is indexed by cursor row, so a row skipped for a null NAME leaves a
				// null slot at its index.
				for (int i = 0; i < cursor.getCount(); i++) {

					calendarID = cursor.getLong(cursor.getColumnIndex(CalendarContract.Calendars._ID));
					calendarName = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.NAME));
					ownerAccount = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.OWNER_ACCOUNT));

					if (calendarName != null) {
						final long id = calendarID;
						arrayRadio[i] = new RadioButton(getActivity());
						arrayRadio[i].setText(ownerAccount);
						arrayRadio[i].setTag(id);
						// Tapping a button copies its tagged id into calendarSelectID, which
						// SaveOptions stores.
						arrayRadio[i].setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								calendarSelectID = (long) v.getTag();
							}
						});
						rgCalendars.addView(arrayRadio[i]);
						// && binds tighter than ||, so this reads as no saved id on the first row,
						// or an id match. For example, rows with ids 3, 7 and 9 and a saved id of
						// 7 give checkedRadio 1. A saved id that matches no row leaves
						// checkedRadio at 0.
						if (calendarSelectID == -1 && i == 0 || calendarSelectID == calendarID)
							checkedRadio = i;
					}
					cursor.moveToNext();
				}

				// checkedRadio is a row index, as arrayRadio is; a row without a NAME has a null slot,
				// so the check avoids a crash when no button matches.
				RadioButton rb = arrayRadio[checkedRadio];
				// The checked calendar is the one saved, even if the user does not tap it.
				if (rb != null) {
					rb.setChecked(true);
					calendarSelectID = (long) rb.getTag();
				}

				// A non-empty result shows the list and hides the empty or permission message that
				// onCreateView may have set.
				lnOtherCalendar.setVisibility(View.VISIBLE);
				tvOtherCalendarEmpty.setVisibility(View.GONE);
				tvCurrentCalendarName.setText(getActivity().getResources().getString(R.string.options_other_calendar_list));
			} else {
				lnOtherCalendar.setVisibility(View.GONE);
				tvOtherCalendarEmpty.setVisibility(View.VISIBLE);
				tvOtherCalendarEmpty.setText(R.string.options_other_calendar_empty);
			}
			// The cursor is closed on both the empty and non-empty paths, but not on the early
			// null return, where there is nothing to close.
			cursor.close();
		}
	}
	
}
