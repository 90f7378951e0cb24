/*
 * Drives a full-screen sync screen that runs one synchronization step at a time on a background
 * thread and chains further steps until the combined progress reaches 100%, then leaves. Each
 * step's result is handled on the UI thread, where counters decide whether to continue, retry
 * after an error, or pause with a message and action buttons. Counters, the current phase
 * (dataType) and isStop are kept across steps. Stored options (isFirstSync, photo_only_wifi,
 * isSkipMessagePhotoWifi) decide whether an offline or wifi-less state lets the user leave or
 * holds them here.
 */
package ru.talderen.stylist;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import ru.talderen.stylist.helpers.HelperDialog;
import ru.talderen.stylist.helpers.HelperRequest;
import ru.talderen.stylist.services.Synchronization;

public class SyncPage extends Activity implements View.OnClickListener {

	/**
	 * Phase markers for dataType: the data phase lasts while the averaged data percent is below
	 * 100, and the photo phase follows.
	 */
	final int SYNC_DATA_TYPE_DATA = 1;
	final int SYNC_DATA_TYPE_PHOTO = 2;

	TextView tvStatus, tvDescription, tvSkip, tvMessageDeveloper, tvRetry, tvSkipNotNotify, tvAllNetwork, tvUpdate, tvConnectionStatus;
	LinearLayout llAction, lnSync;

	ProgressBar pgSyncProgress;
	TextView tvSyncPercent;
	ProgressBar pbConnectionStatus;
	HelperDialog dialog;
	HelperRequest request;
	Synchronization sync;

	/**
	 * When countSameDataLength or countSameError reaches 3, isValidSyncParams fails and automatic
	 * steps stop. The prev* values start at 0, so a first step whose data length is 0 already
	 * counts as a repeat.
	 */
	int countSync = 0, countSamePercent = 0, countSameDataLength = 0, countSameError = 0, prevSyncPercent = 0, prevDataLength = 0;
	int dataType = SYNC_DATA_TYPE_DATA;
	/**
	 * isStop is set only by skipSync and is never cleared, so once the user skips, this instance
	 * starts no more steps. isDidBecome comes from the launching intent and chooses how exit()
	 * leaves.
	 */
	boolean isStop = false, isDidBecome = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupUI();
		setupService();

		trySyncStart(true);
	}

	private void setupUI() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature has to run before setContentView below, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View decorView = getWindow().getDecorView();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
		setContentView(R.layout.sync_page);

		pgSyncProgress = (ProgressBar)findViewById(R.id.pgSyncProgress);
		tvSyncPercent = (TextView)findViewById(R.id.tvSyncPercent);
		tvStatus = (TextView)findViewById(R.id.tvStatus);
		tvDescription = (TextView)findViewById(R.id.tvDescription);
		tvSkip = (TextView)findViewById(R.id.tvSkip);
		tvRetry = (TextView)findViewById(R.id.tvRetry);
		tvMessageDeveloper = (TextView)findViewById(R.id.tvMessageDeveloper);
		tvSkipNotNotify = (TextView)findViewById(R.id.tvSkipNotNotify);
		tvAllNetwork = (TextView)findViewById(R.id.tvAllNetwork);
		tvUpdate = (TextView)findViewById(R.id.tvUpdate);
		llAction = (LinearLayout)findViewById(R.id.llAction);
		lnSync = (LinearLayout)findViewById(R.id.lnSync);
		pbConnectionStatus = (ProgressBar)findViewById(R.id.pbConnectionStatus);
		tvConnectionStatus = (TextView)findViewById(R.id.tvConnectionStatus);

		tvSkip.setOnClickListener(this);
		tvRetry.setOnClickListener(this);
		tvMessageDeveloper.setOnClickListener(this);
		tvSkipNotNotify.setOnClickListener(this);
		tvAllNetwork.setOnClickListener(this);
		tvUpdate.setOnClickListener(this);

		// The sync block stays invisible until a step result, an error screen or the offline
		// message shows it.
		lnSync.setVisibility(View.INVISIBLE);
		isDidBecome = getIntent().getBooleanExtra("isDidBecome", false);
	}

	private void setupService() {

		dialog = new HelperDialog();
		request = new HelperRequest(getBaseContext());
		sync = new Synchronization(getBaseContext());

		sync.isSyncView = true;

		// Stores the time this screen was shown under timeIntervalShowSyncView in the
		// service_options preferences.
		getSharedPreferences("service_options", Context.MODE_PRIVATE).edit().putLong("timeIntervalShowSyncView", System.currentTimeMillis()).apply();
	}

	private void trySyncStart(boolean isFirstTry) {

		if (isStop) {
			return;
		}

		// Fresh starts (onCreate, Retry, All networks) reset the counters and buttons. Chained
		// steps pass false, so repeats keep counting across steps; prevDataLength is not reset.
		if (isFirstTry) {
			countSamePercent = 0;
			countSameError = 0;
			countSameDataLength = 0;

			hideActionButtons();
		}

		showConnectionStatus();

		if (request.isNetworkAvailable()) {
			syncStart();
		} else {
			// When offline, a first sync cannot go on without data, so the user stays here with
			// Retry; after that, the app leaves and works with local data.
			if (OptionsBase.getBoolean("isFirstSync", true)) {
				tvStatus.setText("Отсутствует соединение");
				tvDescription.setText("Для первичной синхронизация обязательно подключение к Интернет.");

				tvDescription.setVisibility(View.VISIBLE);

				showActionButtons(new ArrayList<TextView>(Collections.singletonList(tvRetry)));

				showSyncBlock();
			} else {
				exit();
			}
		}
	}

	private void showSyncBlock() {
		lnSync.setVisibility(View.VISIBLE);
	}

	private void exit() {
		if (isDidBecome) {
			finish();
		} else {
			// Clearing the task removes this screen and the start screen under it, so Back from
			// the main screen does not come back to them.
			startActivity(new Intent(SyncPage.this, MainActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		}
	}

	private void syncStart() {
		// syncOnce runs off the UI thread, and its result is read back through runOnUiThread
		// because views may only be changed there. The next step starts only from this callback.
		new Thread(new Runnable() {
			public void run() {
				sync.syncOnce();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// After Skip the screen has left: a step still running is not processed.
						if (isStop) return;
						// A syncError of 0 counts as a successful step; any other value is an
						// error code.
						if (sync.syncError == 0) {
							didSuccessStepSync();
						} else {
							didErrorSync(sync.syncError);
						}
					}
				});
			}
		}).start();
	}

	private void didSuccessStepSync() {
		countSameError = 0;

		// Averages with integer division truncate. For example, server/device data at 100/60 gives
		// 80 and photos at 40/0 give 20, so the overall value is 50. If each part stays at or
		// below 100, the overall value reaches 100 only when all four do.
		int syncDataPercent = (sync.syncServerDataPercent + sync.syncDeviceDataPercent) / 2;
		int syncPhotoPercent = (sync.syncServerPhotoPercent + sync.syncDevicePhotoPercent) / 2;
		int syncPercent = (syncDataPercent + syncPhotoPercent) / 2;

		countSync += 1;

		pgSyncProgress.setProgress(syncPercent);
		tvSyncPercent.setText(syncPercent + "%");

		tvConnectionStatus.setText("");

		// This check runs before incrementSameDataLength, so it sees the count from earlier steps.
		// Four steps in a row with the same non-zero length push the count to 3, and the fifth
		// successful step then pauses in syncProblem instead of continuing.
		if (isValidSyncParams()) {
			setDescriptionAction(syncDataPercent);

			nextAction(syncPercent);
		} else {
			syncProblem();
		}

		incrementSamePercent(syncPercent);

		incrementSameDataLength(sync.syncDataLength);

		pgSyncProgress.setVisibility(View.VISIBLE);
		tvSyncPercent.setVisibility(View.VISIBLE);
	}

	private void didErrorSync(int codeError) {
		// 50: outdated app version, 55: server maintenance
		if (codeError == 50) {
			versionNotValid();
		} else if (codeError == 55) {
			technicalWork();
		} else {
			// The count resets on any successful step. Errors 1 and 2 retry at once; the third
			// consecutive error fails isValidSyncParams and pauses with the problem screen.
			countSameError += 1;
			tvConnectionStatus.setText(String.format("Ошибка соединения. Повтор %d", countSameError));

			if (isValidSyncParams()) {
				trySyncStart(false);
			} else {
				showSyncBlock();
				syncProblem();
			}
		}
	}

	private boolean isValidSyncParams() {
		return countSameDataLength < 3 && countSameError < 3;
	}

	private void setDescriptionAction(int syncDataPercent) {
		// In the photo phase, photos either keep syncing with Skip offered, or the screen leaves
		// at once (if the user chose not to be told), or it pauses with three choices. Reaching
		// this phase also marks the first sync as done, so later offline launches may exit.
		if (syncDataPercent < 100) {
			dataType = SYNC_DATA_TYPE_DATA;

			tvStatus.setText("Синхронизируем данные");
			tvDescription.setVisibility(View.GONE);
		} else {
			dataType = SYNC_DATA_TYPE_PHOTO;

			if (readyExchangePhoto()) {
				tvStatus.setText("Синхронизируем фотографии");
				tvDescription.setText("Все данные синхронизированы, фотографии можно пропустить, они могут быть загружены в следующий раз.");

				tvDescription.setVisibility(View.VISIBLE);

				showActionButtons(new ArrayList<TextView>(Collections.singletonList(tvSkip)));
			} else {
				if (OptionsBase.getBoolean("isSkipMessagePhotoWifi", false)) {
					skipSync();
				} else {
					tvStatus.setText("Синхронизация фотографий приостановлена");
					tvDescription.setText("На данный момент фотографии загружаются только по wi-fi");

					tvDescription.setVisibility(View.VISIBLE);

					showActionButtons(new ArrayList<>(Arrays.asList(tvSkip, tvSkipNotNotify, tvAllNetwork)));
				}
			}

			if (OptionsBase.getBoolean("isFirstSync", true)) {
				OptionsBase.putBoolean("isFirstSync", false);
			}
		}
	}

	private boolean readyExchangePhoto() {
		// Photos may transfer when the wifi-only option is off (it defaults to on) or when wifi is
		// enabled.
		return !OptionsBase.getBoolean("photo_only_wifi", true) || request.isWifiEnabled();
	}

	private void nextAction(int syncPercent) {
		if (syncPercent < 100) {
			showSyncBlock();

			// In the photo phase without usable wifi, no further step starts, and the buttons set
			// in setDescriptionAction wait for the user.
			if (dataType == SYNC_DATA_TYPE_DATA || (dataType == SYNC_DATA_TYPE_PHOTO && readyExchangePhoto())) {
				trySyncStart(false);
			}
		} else {
			if (OptionsBase.getBoolean("isFirstSync", true)) {
				OptionsBase.putBoolean("isFirstSync", false);
			}

			exit();
		}
	}

	private void syncProblem() {
		tvStatus.setText("Синхронизация приостановлена");
		tvDescription.setText("Обнаружены проблемы с синхронизацией. Свяжитесь с нами.");

		tvStatus.setVisibility(View.VISIBLE);
		tvDescription.setVisibility(View.VISIBLE);

		// Skip lets the user work with partly synced data; Retry starts again with fresh counters.
		showActionButtons(new ArrayList<>(Arrays.asList(tvSkip, tvMessageDeveloper, tvRetry)));

		hideConnectionStatus();

		// The problem dialog gets its arguments and is shown under the tag hDialog.
		Bundle args = new Bundle();
		args.putInt("class", HelperDialog.SYNC_PROBLEM);
		args.putString("title", "Проблема с синхронизацией");
		args.putString("message", "Обнаружены проблемы с синхронизацией. Проверьте подключение к Интернет и попробуйте снова, если повторится свяжитесь с нами. Вы можете пропустить и работать с частично синхронизированными данными.");
		args.putString("positive", "Ок");
		args.putInt("isNegative", 0);

		dialog.setArguments(args);
		dialog.show(getFragmentManager(), "hDialog");
	}

	private void versionNotValid() {
		tvStatus.setText("Доступна новая версия");
		tvDescription.setText("Вы используете устаревшую версию приложения. Необходимо обновить до последней.");

		tvStatus.setVisibility(View.VISIBLE);
		tvDescription.setVisibility(View.VISIBLE);
		pgSyncProgress.setVisibility(View.GONE);
		tvSyncPercent.setVisibility(View.GONE);

		showActionButtons(new ArrayList<TextView>(Collections.singletonList(tvUpdate)));

		hideConnectionStatus();

		showSyncBlock();
	}

	private void technicalWork() {
		tvStatus.setText("На сервере ведутся работы");
		tvDescription.setText("Улучшаем серверную часть, синхронизация временно не доступна. Попробуйте повторить позднее.");

		tvStatus.setVisibility(View.VISIBLE);
		tvDescription.setVisibility(View.VISIBLE);
		pgSyncProgress.setVisibility(View.GONE);
		tvSyncPercent.setVisibility(View.GONE);

		ArrayList<TextView> actionBtns = new ArrayList<>(Collections.singletonList(tvRetry));
		// Skip is offered only after a first sync has completed, so a first sync cannot be
		// bypassed during maintenance.
		if (!OptionsBase.getBoolean("isFirstSync", true)) {
			actionBtns.add(tvSkip);
		}
		showActionButtons(actionBtns);

		hideConnectionStatus();

		showSyncBlock();
	}

	private void incrementSamePercent(int syncPercent) {
		// Counts consecutive steps that report the same value; any change resets the count to 0.
		if (prevSyncPercent == syncPercent) {
			countSamePercent += 1;
		} else {
			countSamePercent = 0;
		}

		prevSyncPercent = syncPercent;
	}

	private void incrementSameDataLength(int syncDataLength) {
		if (prevDataLength == syncDataLength) {
			countSameDataLength += 1;
		} else {
			countSameDataLength = 0;
		}

		prevDataLength = syncDataLength;
	}

	private void hideActionButtons() {
		tvSkip.setVisibility(View.GONE);
		tvMessageDeveloper.setVisibility(View.GONE);
		tvRetry.setVisibility(View.GONE);
		tvSkipNotNotify.setVisibility(View.GONE);
		tvAllNetwork.setVisibility(View.GONE);
		tvUpdate.setVisibility(View.GONE);

		llAction.setBackgroundColor(Color.TRANSPARENT);
	}

	private void showActionButtons(ArrayList<TextView> actionBtns) {
		// Hiding everything first means only the listed buttons end up visible. An empty list
		// leaves all of them hidden and the bar transparent.
		hideActionButtons();

		for (int index=0; index<actionBtns.size(); index++) {
			actionBtns.get(index).setVisibility(View.VISIBLE);
		}

		if (actionBtns.size() > 0) {
			llAction.setBackgroundResource(R.color.black_transparentAA);
		}
	}

	private void showConnectionStatus() {
		tvConnectionStatus.setVisibility(View.VISIBLE);
		pbConnectionStatus.setVisibility(View.VISIBLE);
	}

	private void hideConnectionStatus() {
		tvConnectionStatus.setVisibility(View.GONE);
		pbConnectionStatus.setVisibility(View.GONE);
	}

	private void skipSync() {
		// Setting isStop first makes the pending step callback and any later trySyncStart return
		// early.
		isStop = true;

		exit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tvAllNetwork:

				// Turns the wifi-only option off for good, then starts again with fresh counters
				// so photos go over any network.
				OptionsBase.putBoolean("photo_only_wifi", false);
				trySyncStart(true);
				break;
			case R.id.tvMessageDeveloper:

				// The login and device id go into the mail body to identify the account; the
				// defaults are "" and "0".
				String login = OptionsBase.getString("login", "");
				String deviceID = OptionsBase.getString("device_id", "0");

				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setType("text/plain");
				intent.setData(Uri.parse("mailto:support@app.example"));
				intent.putExtra(Intent.EXTRA_SUBJECT, "Stylist проблема в синхронизации");
				intent.putExtra(Intent.EXTRA_TEXT, String.format("У меня проблемы с синхронизацией.<br><br>*** По возможности опишите ситуацию здесь***<br><br><br>Мой логин: %s<br>#%s", login, deviceID));
				try {
					// If no app can send mail, the chooser start throws ActivityNotFoundException,
					// which shows a toast instead.
					startActivity(Intent.createChooser(intent, "Send Email"));
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(SyncPage.this, "У вас не настроена электронная почта.", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.tvRetry:

				trySyncStart(true);
				break;
			case R.id.tvSkip:

				skipSync();
				break;
			case R.id.tvSkipNotNotify:

				// Remembers the choice so later wifi-less photo phases skip straight out without
				// the message.
				OptionsBase.putBoolean("isSkipMessagePhotoWifi", true);
				skipSync();
				break;
			case R.id.tvUpdate:

				request.goToMarket();
				break;
		}
	}

	/**
	 * The screen is left only through exit(), after success, Skip or the offline path.
	 */
	@SuppressWarnings("EmptyMethod")
	@Override
	public void onBackPressed() {
		// back navigation is disabled on this screen
	}
}
