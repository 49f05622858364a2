package cyralix.medlist;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.transition.Explode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.material.chip.Chip;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import noman.weekcalendar.WeekCalendar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DiaryActivity extends AppCompatActivity implements SensorEventListener
{
	private static ReminderDatabase dbHelper;
	private static SharedPreferences prefs;
	private static SharedPreferences.Editor prefsEditor;
	private static AccountsActivity.Patient patient;
	private static long onCreateTime;
	private static boolean sentToPopupActivity;

	Activity activity;

	private List<CheckBox> checkBoxes = null;

	FrameLayout bulkDeleteFrame;

	Dialog currentDialog;

	private AppCompatDialog emailDialog = null;

	View.OnTouchListener swipeListener = createSwipeListener();

	WeekCalendar weekCalendar = null;

	private boolean destroyed = false;

	private String reminderSound = "";

	String describeReminder(AccountsActivity.ReadingSummary readingSummary, AccountsActivity.Reminder reminder)
	{
		// A repeating reminder shows its interval. Otherwise the reading summary is shown, or
		// nothing when there is none.
		if(reminder.repeatInterval > 0) {
			return formatInterval(activity, reminder.repeatInterval);
		}

		return readingSummary == null ? "" : AccountsActivity.describeReadingSummary(activity, readingSummary);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		System.out.println("onAccuracyChanged - accuracy: " + accuracy);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		Log.i("Rou", "onActivityResult: " + requestCode + "," + resultCode + "," + data);

		// Cursor is closed in finally whatever happens. On failure the email stays empty and the
		// user sees the no-data toast.
		if (requestCode == 110 && resultCode == Activity.RESULT_OK) {
			// Get the URI and query the content provider
			Cursor cursor = null;
			String email = "";
			try {
				Uri contactData = data.getData();
				String[] projection = {
						ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Email.DATA
				};
				cursor = activity.getContentResolver()
						.query(contactData, projection, null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);
					int emailIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
					email = cursor.getString(emailIndex);
					String name = cursor.getString(nameIndex);
					Log.i("Rou", "Got email: " + email + " for " + name);
				}
			} catch (Throwable t) {
				Log.e("Rou", "Failed to get email data", t);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			Log.i("Rou", "contact email: " + email);
			EditText emailDialogEditText = null;
			if (emailDialog != null && emailDialog.isShowing()) {
				emailDialogEditText = emailDialog.findViewById(R.id.editText);
			}
			if(emailDialogEditText != null) {
				// Picked addresses are joined with ';'. A field holding "a@x" plus a picked "b@y"
				// becomes "a@x;b@y".
				emailDialogEditText.setText(emailDialogEditText.getText().toString().length() == 0 ? email : emailDialogEditText.getText().toString() + ";" + email);
			}
			else {
				showToast("Dialog closed due to low memory.");
			}
			if(email.length() == 0) {
				showToast("No data for the selected contact");
			}
			return;
		}

		if (requestCode == 105) {
			Uri uri = null;
			if (data != null) {
				uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			}
			if (uri != null) {
				reminderSound = uri.toString();
			} else {
				reminderSound = "";
			} // the user selected silent ringtone

			Log.i("Rou","Chosen Ringtone = " + reminderSound);
			
			updateRingtoneLabel();
		}

		if (requestCode == 231 && resultCode == AppCompatActivity.RESULT_OK) {
			if (data == null) {
				return;
			}
			
			final Uri treeUri = data.getData();
			if (treeUri == null) {
				return;
			}
			
			// Persisting the grant lets the folder stay usable after restarts.
			getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

			// Saved before exportReports, because getPickedDirectory reads the folder back from
			// prefs.
			prefsEditor.putString("treeUri", treeUri.toString());
			prefsEditor.commit();
			Log.i("Rou", "Got folder URI: " + treeUri);
			
			exportReports();
		}
	}
	
	/**
	 * Marks the app as not visible. Failures are only logged, so stopping never crashes.
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded()
    {
        try {
			AccountsActivity.setAppVisible(getApplicationContext(), false, "from onAppBackgrounded DiaryActivity");
        } catch (Throwable t) {
            Log.e("Rou", t.toString(), t);
        }

    }

    @Override
	public void onBackPressed()
	{
		AccountsActivity.markUserActive();
    	Log.i("Rou","onBackPressed()");
    	
    	Intent intent = new Intent(activity, AccountsActivity.class);
		// finishAfterTransition plays the exit transition set in onCreate.
		if (Build.VERSION.SDK_INT > 20) {
			finishAfterTransition();
		}
		else {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		readIntentExtras();
		activity = this;
		onCreateTime = AppTime.now();

		// With no patient the screen closes before any view is built.
		if(patient == null) {
			showToast("Patient not found!");
			Log.e("Rou", "patient was null");
			finish();
			return;
		}

		prefs = getSharedPreferences("user_input", Context.MODE_PRIVATE);
		// prefs, prefsEditor, dbHelper and patient are static and shared by every instance of this
		// screen.
		prefsEditor = prefs.edit();
		dbHelper = ReminderDatabase.getInstance(this);

		// Window features must be requested before setContentView, or the platform throws.
		if (Build.VERSION.SDK_INT > 20) {
			getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
			Explode explode = new Explode();
			explode.setInterpolator(new DecelerateInterpolator());
			getWindow().setExitTransition(explode);
			getWindow().setEnterTransition(explode);
		}

		setContentView(R.layout.activity_diary);
		setTitle(R.string.menu_diary);

		try {
			if(prefs.getBoolean("portrait_mode", true)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} catch(Throwable t) {
			Log.e("Rou", t.toString(), t);
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.B(true);
		actionBar.u(true);
		actionBar.r(new ColorDrawable(Color.parseColor("#00006A")));
		actionBar.w(true);
		actionBar.v(false);
		actionBar.x(true);

		setupViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.activity_diary, menu);
		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		AccountsActivity.isDiaryOpen = false;
		destroyed = true;
		setResult(RESULT_OK, new Intent());

		// Dismissed here so an open dialog does not outlive its window.
		Dialog dialog = currentDialog;
		if(dialog != null) {
			try {
				dialog.dismiss();
			} catch(Throwable t) {
				Log.e("Rou", t.toString(), t);
			}
		}

		// The database is closed only when AccountsActivity asks for it.
		if(AccountsActivity.closeDatabaseOnDestroy) {
			try {
				dbHelper.getWritableDatabase().close();
			} catch(Exception e) {
				Log.e("Rou", e.toString(), e);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		Log.i("Rou","onNewIntent() DiaryActivity");
		
		if(intent == null) {
			return;
		}
		
		super.onNewIntent(intent);
		
		setIntent(intent);
		
		// Cleared so setupViews builds the calendar again for the new intent.
		weekCalendar = null;

		// A restart finishes this instance and relaunches it with the same intent.
		if(intent.getBooleanExtra("RESTART_ACTIVITY",false)) {
			Log.i("Rou","onNewIntent() restarting DiaryActivity");
			finish();
			startActivity(intent);
		}
		else {
			// we should get the new data here
			readIntentExtras();
			setupViews();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if(itemId == android.R.id.home) {
			onBackPressed();
			return true;
		}
		if(itemId != R.id.menuSendEmail) {
			return super.onOptionsItemSelected(item);
		}

		final AppCompatDialog dialog = new AppCompatDialog(this);
		emailDialog = dialog;
		// A layout that fails to inflate ends the action with an error alert instead of a broken
		// dialog.
		try {
			dialog.setContentView(R.layout.diary_report_dialog);
		} catch(Throwable t) {
			Log.e("Rou", t.toString(), t);
			showAlertDialog(getString(R.string.error), "Your device does not support this feature.");
			return true;
		}
		dialog.setTitle(R.string.diary_report);
		AccountsActivity.applyFont((TextView) dialog.findViewById(R.id.title));
		dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;

		final Chip medicationChip = dialog.findViewById(R.id.medicationChip);
		final Chip measurementChip = dialog.findViewById(R.id.measurementChip);

		// Each chip starts checked only when there is data of its kind to report.
		boolean withMedication = countUntakenReminders() > 0;
		boolean withMeasurement = countMeasurements() > 0;

		medicationChip.setChipBackgroundColor(ColorStateList.valueOf(Color.parseColor("#ffc6e2ff")));
		medicationChip.setChecked(withMedication);
		medicationChip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked)
			{
				// Both chip states are passed so the dialog always reflects the current
				// combination.
				updateReportDialog(dialog, medicationChip.isChecked(), measurementChip.isChecked());
			}
		});

		measurementChip.setChipBackgroundColor(ColorStateList.valueOf(Color.parseColor("#ffd1f1e1")));
		measurementChip.setChecked(withMeasurement);
		measurementChip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked)
			{
				updateReportDialog(dialog, medicationChip.isChecked(), measurementChip.isChecked());
			}
		});

		updateReportDialog(dialog, withMedication, withMeasurement);

		Button saveButton = dialog.findViewById(R.id.save);
		Button cancelButton = dialog.findViewById(R.id.cancel);
		Button exportButton = dialog.findViewById(R.id.exportReports);
		Button printButton = dialog.findViewById(R.id.printReport);

		try {
			dialog.show();
		} catch(Throwable t) {
			Log.e("Rou", t.toString(), t);
		}

		saveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendDiaryReport();
				dialog.dismiss();
			}
		});
		exportButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				exportReports();
				dialog.dismiss();
			}
		});
		printButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				printReport(medicationChip.isChecked(), measurementChip.isChecked());
				dialog.dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		try {
			AccountsActivity.setAppVisible(getApplicationContext(), false, "from onPause DiaryActivity");
		} catch(Throwable t) {
			Log.e("Rou", t.toString(), t);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// A value of 0 is PackageManager.PERMISSION_GRANTED. Only the first requested permission
		// is checked.
		if(requestCode == 260 && grantResults.length > 0 && grantResults[0] == 0) {
			SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			Sensor heartRateSensor = sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
			if(heartRateSensor != null) {
				sensorManager.registerListener((SensorEventListener) activity, heartRateSensor, SensorManager.SENSOR_DELAY_FASTEST);
			}
		}
	}

	@Override
	protected void onResume()
	{
		try {
			super.onResume();
			AccountsActivity.isDiaryOpen = true;
			AccountsActivity.markUserActive();
			try {
				y().e0();
			} catch(Throwable t) {
				Log.e("Rou", t.toString(), t);
			}
			refreshDiary();
			// Re-enables touch input in case the window was left untouchable.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			swipeListener = createSwipeListener();
			applyPickedMonth();

			// Runs 2 seconds later on the main thread, after the screen has settled, to refresh
			// widgets and clear recent notifications.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					Log.i("Rou", "isPopupActivityOpen = " + PopupActivity.isPopupActivityOpen);
					Log.i("Rou", "sentToPopupActivity = " + DiaryActivity.sentToPopupActivity);
					DiaryActivity.updateWidgets(DiaryActivity.this.activity, AccountsActivity.getWidgetName(DiaryActivity.this.activity));
					DiaryActivity.clearRecentNotifications();
				}
			}, 2000L);
		} catch(Throwable t) {
			Log.e("Rou", t.toString(), t);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	}

	// ---sensor events-- used to auto-fill the heart rate measurement---

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Only heart-rate events are used. Readings are truncated to whole beats, and zero or
		// negative ones are ignored.
		if(event == null || event.sensor.getType() != Sensor.TYPE_HEART_RATE) {
			return;
		}

		int heartRate = (int)event.values[0];
		Log.i("Rou", " Value sensor: " + heartRate);
		if(heartRate <= 0) {
			return;
		}

		// The measurement field is filled only while the report dialog's view exists. A 50 ms
		// vibration confirms the reading.
		if(emailDialog != null) {
			EditText emailDialogEditText = emailDialog.findViewById(R.id.editTextMeasurement1);
			if (emailDialogEditText != null) {
                // update the measurement1 value in the dialog if it exists
                emailDialogEditText.setText("" + heartRate);
			}
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
			} else {
				vibrator.vibrate(50);
			}
		}
	}

	/**
	 * Keeps the same instant and the Calendar's zone. An ID that Joda does not accept falls back
	 * to Joda's default zone.
	 */
	DateTime toDateTime(Calendar gCal)
	{
		TimeZone timeZone = gCal.getTimeZone();
		DateTimeZone dateTimeZone;
		try {
			dateTimeZone = DateTimeZone.forID(timeZone.getID());
		} catch(Throwable t) {
			Log.e("Rou",t.toString(), t);
			dateTimeZone = DateTimeZone.forID(null);
		}
		DateTime dateTime = new DateTime(gCal.getTimeInMillis(), dateTimeZone);
		return dateTime;
	}

	/**
	 * The date column is written only when updateDate is set. Every other listed column is always
	 * overwritten from the object.
	 */
	void updateReminder(AccountsActivity.Reminder updatingReminder, boolean updateDate)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();

		// do we want to update this?
		if(updateDate) {
			values.put("date", updatingReminder.date);
		}
		
		values.put("numToTake", updatingReminder.numToTake);
		values.put("weekdays", updatingReminder.weekdays);
		values.put("nonstop", updatingReminder.nonstop);
		values.put("paused", updatingReminder.paused);
		values.put("ringtone", updatingReminder.ringtone);
		
		values.put("takenHistory", updatingReminder.takenHistory);
		values.put("hasTaken", updatingReminder.hasTaken);
		values.put("missed", updatingReminder.missed);
		
		values.put("autoAdjustTime", updatingReminder.autoAdjustTime);
		values.put("generatorReminderId", updatingReminder.generatorReminderId);
		
		values.put("notes", updatingReminder.notes);
		
		values.put("measurement1", updatingReminder.measurement1);
		values.put("measurement2", updatingReminder.measurement2);

		int rowCount = db.update("reminders", values, "id=" + updatingReminder.id, new String[0]);
		Log.i("Rou", "Updated reminders table for " + rowCount + " rows.");

		db.close();

		if(rowCount <= 0) {
			Log.e("Rou","Error writing to the database!");
			showToast("Updating the reminder info. failed!");
		}

		// Called even when no row changed; it is then passed 0.
		AccountsActivity.onRemindersUpdated(rowCount);
	}
	
	/**
	 * Each call returns a listener with fresh state, so onResume resets y0 and follow.
	 */
	View.OnTouchListener createSwipeListener() {
		return new View.OnTouchListener() {
			float y0 = 0, y1 = 0;
			int prevAction = MotionEvent.ACTION_UP, follow = 1;

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				try {
					final LinearLayout userLL = findViewById(R.id.diaryTopLL);

					// A new start point is also taken when the previous event was an UP. The first
					// event of the next gesture then counts even if no DOWN was seen.
					if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                            || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN
                            || event.getActionMasked() == MotionEvent.ACTION_POINTER_2_DOWN
                            || prevAction == MotionEvent.ACTION_UP) {
						y0 = event.getRawY();
						Log.i("Rou","Action " + event.getActionMasked());
						Log.i("Rou","down y0=" + y0 + " y1=" + y1);
                    }

					if (event.getActionMasked() == MotionEvent.ACTION_UP) {
						y1 = event.getRawY();
						Log.i("Rou", "Action " + event.getActionMasked());
						Log.i("Rou", "up   " + (y1 - y0));
						// Travel is measured in raw screen pixels. Down at 400 and up at 550 gives
						// 150, above the 100 threshold, so the top bar is shown.
						if (y1 - y0 > 100)   //swipe down
						{
							Log.i("Rou", "+");
							// follow is 1 while the top bar is visible and 0 while hidden, so
							// repeated swipes the same way do not re-run the animation.
							if (follow == 0) {
								AccountsActivity.showViewAnimated(userLL);
								follow = 1;
							}
						} else if (y1 - y0 < -100)   //swipe up
						{
							Log.i("Rou", "-");
							if (follow == 1) {
								AccountsActivity.hideViewAnimated(userLL);
								follow = 0;
							}
						}
					}

					prevAction = event.getActionMasked();
				} catch(Throwable t){
					Log.e("Rou", t.toString(),t);
				}
				// Returning false lets the touched views still scroll and receive clicks.
				return false;
			}
		};
	}

	/**
	 * Throws when no usable directory can be built from the stored folder.
	 */
	DocumentFile getPickedDirectory() throws Exception
	{
		Uri treeUri = Uri.parse(prefs.getString("treeUri",""));
		if(treeUri == null) {
			throw new Exception("treeUri was null");
		}
		
		DocumentFile pickedDir = DocumentFile.c(this, treeUri);
		if(pickedDir == null) {
			throw new Exception("pickedDir was null");
		}
		return pickedDir;
	}

	/**
	 * Reads only the first row, sorted by date. Returns null when the id is missing or the row
	 * cannot be read.
	 */
	AccountsActivity.Reminder getReminder(long reminderId)
	{
		Cursor cursor = dbHelper.getWritableDatabase()
				.query("reminders", new String[] { "*" }, "id=" + reminderId, new String[0], null, null, "date");
		Log.i("Rou", "reminders table has " + cursor.getCount() + " records.");
		try {
			if(cursor.moveToFirst()) {
				return AccountsActivity.reminderFromCursor(cursor);
			}
		} catch(Throwable t) {
			Log.e("Rou", t.toString(), t);
		}
		return null;
	}

	/**
	 * Orders reminders by date, with paused or disabled ones moved after all active ones.
	 */
	class ReminderComparator implements Comparator<AccountsActivity.Reminder>
	{
		@Override
		public int compare(AccountsActivity.Reminder r1, AccountsActivity.Reminder r2)
		{
			// show the paused/disabled reminders to the end of the list
			long date1 = (r1.paused <= 0 && !r1.disabled ? 0L : 100000000L) + r1.date;
			// Same test as for r1 with the condition negated, so both sides get the same offset.
			long date2 = (r2.paused > 0 || r2.disabled ? 100000000L : 0L) + r2.date;

			// Math.signum keeps the result at -1, 0 or 1. Casting the long difference straight to
			// int could flip its sign.
			return (int) Math.signum(date1 - date2);
		}
	}

}
