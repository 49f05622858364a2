/*
 * Drives the diary screen's per-row dialogs through Robolectric and checks what each one writes to
 * the database, to the alarm manager and to the screen. Before each test a fresh database holds
 * one patient, one drug with a stock of 10, a one-off reminder and a daily repeating one. The
 * helpers open the diary for a drug, tap a row's area or a dialog's button, and then run the main
 * looper so that posted work completes. Stored columns are read back through TestData.value and
 * alarms through the shadow AlarmManager, so every assertion relies on the click helpers idling
 * after each tap.
 */
package cyralix.medlist;

import static cyralix.medlist.TestData.at;
import static cyralix.medlist.TestData.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The dialogs of a diary row: its options, edit reminder, intake time and history, notes, snooze. */
@RunWith(RobolectricTestRunner.class)
public class DiaryDialogsTest
{
	/**
	 * Shared application context, used to grant permissions, reach system services and list the
	 * scheduled alarms.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private AccountsActivity.Patient ann;
	/**
	 * Row ids of the drug and of its two reminders, set by the setup and used later to read their
	 * columns back.
	 */
	private long aspirin, once, daily;

	@Before
	public void patientWithAOneOffAndADailyReminder() throws Exception {
		// Every test starts from an empty database, so row counts and alarm counts begin from a
		// known state.
		TestData.freshDatabase();
		ann = TestData.patient("Ann");
		aspirin = TestData.insertDrug(ann.id, "Aspirin", "100", 1, 0);
		// The stock starts at 10, so a tick or the return of a dose shows up as 9, 8 or 10 in the
		// tests.
		TestData.set("drugs", aspirin, "numLeft", 10);
		// A repeat interval of 0 makes this a one-off. The tests use it as row 0 of the diary.
		once = TestData.insertReminder(ann.id, "Aspirin", at(0, -3, 0), 0);
		// Repeats every 24 * 3600000 = 86,400,000 ms, one day. The tests use it as row 1 of the
		// diary.
		daily = TestData.insertReminder(ann.id, "Aspirin", at(0, 1, 0), 24 * 3600000L);
	}

	private DiaryActivity open(String drug) {
		return TestData.openDiary(ann, drug, 0);
	}

	/** The screen's loops post themselves again and again: run them for a while only. */
	private static void idle() {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private static View row(DiaryActivity diary, int index) {
		// Rows are the container's children, in the order the diary lays them out.
		return ((ViewGroup) diary.findViewById(R.id.container)).getChildAt(index);
	}

	private static String text(DiaryActivity diary, int index) {
		return ((TextView) row(diary, index).findViewById(R.id.account2)).getText().toString();
	}

	private static void click(View view, int id) {
		// Every tap is followed by idling, so database writes, dialogs and alarms posted to the
		// handler are in place before the next step reads them.
		view.findViewById(id).performClick();
		idle();
	}

	private static void click(Dialog dialog, int id) {
		// Goes through the decor view so that both the dialog's own buttons and the views of its
		// custom layout can be found by id.
		click(dialog.getWindow().getDecorView(), id);
	}

	/** Taps the row's options area, then a button of the Options dialog. */
	private static void option(DiaryActivity diary, int index, int button) {
		// The tap must come first: it opens the Options dialog that diary.dialog then refers to.
		click(row(diary, index), R.id.elel1);
		click(diary.dialog, button);
	}

	private static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	private List<ScheduledAlarm> alarms() {
		// Lists the alarms that were set and not cancelled, so an empty list means the reminder's
		// alarm is gone.
		return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
	}

	private static int requestCode(ScheduledAlarm alarm) {
		// The tests tell which reminder an alarm belongs to by the request code of its
		// PendingIntent.
		return shadowOf(alarm.operation).getRequestCode();
	}

	/** Opens the Measurement & notes dialog of a one-off reading of a new tracker; the dialog is the latest. */
	private DiaryActivity measure(String name, int measurementType) {
		// The tracker gets a stock of 0 and the given measurementType, which decides the fields
		// its notes dialog shows.
		long tracker = TestData.insertDrug(ann.id, name, "", 0, 0);
		TestData.set("drugs", tracker, "measurementType", measurementType);
		// Its single reading becomes row 0, so option(diary, 0, R.id.button5) opens that reading's
		// dialog.
		TestData.insertReminder(ann.id, name, at(0, -1, 0), 0);
		DiaryActivity diary = open(name);
		option(diary, 0, R.id.button5);
		return diary;
	}

	private static long reminderOf(String name) {
		// Each tracker made by measure has exactly one reminder, so the first row found is that
		// reading.
		try (Cursor c = TestData.db().query("reminders", new String[] {"id"}, "drug=?",
				new String[] {name}, null, null, null)) {
			c.moveToFirst();
			return c.getLong(0);
		}
	}

	@Test
	public void optionsPauseAndResumeTheRepeatingReminderAndItsAlarm() {
		// Sets alarms from the database first, so pausing has an alarm to cancel. The delete test
		// shows this leaves exactly one alarm.
		AccountsActivity.rescheduleAlarms(app, false, "test");
		DiaryActivity diary = open("Aspirin");
		click(row(diary, 1), R.id.elel1);
		// The repeating row's options hide button6, the intake-time button that the one-off row
		// uses below.
		assertEquals(View.GONE, diary.dialog.findViewById(R.id.button6).getVisibility());
		Button pause = diary.dialog.findViewById(R.id.button1);
		assertEquals("Pause reminder", pause.getText().toString());
		// The button itself is passed as the view: findViewById on a view returns that view when
		// its own id matches.
		click(pause, R.id.button1);
		assertEquals("1", value("reminders", daily, "paused"));
		assertTrue(text(diary, 1).contains("PAUSED"));
		// Pausing cancels the only alarm, so none remain.
		assertEquals(0, alarms().size());

		option(diary, 1, R.id.button1);
		assertEquals("0", value("reminders", daily, "paused"));
		assertFalse(text(diary, 1).contains("PAUSED"));
		// Resuming sets the alarm again with request code daily * 2 + 1 (a reminder id of 2 would
		// give 5). It is due at the reminder's stored time turned into a Calendar.
		assertEquals(daily * 2 + 1, requestCode(alarms().get(0)));
		assertEquals(DateFormatter.toCalendar(at(0, 1, 0)).getTimeInMillis(), alarms().get(0).getTriggerAtMs());
	}

	@Test
	public void deleteAsksFirstNoKeepsTheReminderYesRemovesItAndItsAlarm() {
		AccountsActivity.rescheduleAlarms(app, false, "test");
		assertEquals(1, alarms().size());
		DiaryActivity diary = open("Aspirin");

		option(diary, 1, R.id.button2);
		((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(String.valueOf(daily), value("reminders", daily, "id"));

		option(diary, 1, R.id.button2);
		((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// After the positive button the row is gone, so value returns null. The diary keeps one
		// row and no alarm is left.
		assertNull(value("reminders", daily, "id"));
		assertEquals(1, ((ViewGroup) diary.findViewById(R.id.container)).getChildCount());
		assertEquals(0, alarms().size());
	}

	@Test
	public void editReminderSavesItsSettingsAndSetsItsAlarmAgain() {
		// Granted up front so that the edit dialog's recording and sound buttons run without
		// asking for permission.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every MediaPlayer created is collected, so the player started by the listen button can
		// be found by its place in the list.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// The launcher tells where voice messages are kept.
		Robolectric.buildActivity(AccountsActivity.class).setup();
		DiaryActivity diary = open("Aspirin");
		// Ticking the daily row takes one dose, leaving 9 in stock.
		click(row(diary, 1), R.id.checkBox);
		assertEquals(9, Double.parseDouble(value("drugs", aspirin, "numLeft")), 0);

		option(diary, 1, R.id.button3);
		Dialog edit = diary.currentDialog;
		((EditText) edit.findViewById(R.id.howManyUnitsToTakeEditText)).setText("2");
		// DAY_OF_WEEK runs from 1 for Sunday to 7, so today's button is child today - 1, and
		// clicking it unticks today.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		((ViewGroup) edit.findViewById(R.id.day_picker)).getChildAt(today - 1).performClick();
		click(edit, R.id.dateButton);
		diary.calendarView.setSelectedDate(DateFormatter.toCalendar(at(2, 0, 0)));
		// Applies the date picked two days ahead.
		click(diary.dateTimeDialog, R.id.update);
		click(edit, R.id.timeButton);
		View times = diary.dateTimeDialog.getWindow().getDecorView();
		// The time dialog shows no afternoon button here.
		assertEquals(View.GONE, times.findViewById(R.id.afternoonTimeButton).getVisibility());
		// Bedtime puts 23 in the picker. The evening button then replaces it, and update shows
		// 6:00 PM on the edit dialog.
		click(times, R.id.bedtimeButton);
		assertEquals(23, (int) diary.timePicker.getCurrentHour());
		click(times, R.id.eveningTimeButton);
		click(times, R.id.update);
		assertTrue(((TextView) edit.findViewById(R.id.timeButton)).getText().toString().endsWith("6:00 PM"));
		click(edit, R.id.dateButton);
		diary.calendarView.setSelectedDate(DateFormatter.toCalendar(at(5, 0, 0)));
		// Cancel discards this second date, so the first picked date is the one saved.
		click(diary.dateTimeDialog, R.id.cancel);

		TextView sound = edit.findViewById(R.id.ringtoneTextView);
		click(edit, R.id.ringtoneButton);
		ShadowActivity.IntentForResult picker = shadowOf(diary).getNextStartedActivityForResult();
		// The sound button starts the system ringtone picker for result with request code 105.
		assertEquals(105, picker.requestCode);
		shadowOf(diary).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Settings.System.DEFAULT_ALARM_ALERT_URI));
		assertTrue(sound.getText().toString(), sound.getText().toString().endsWith(" selected."));
		click(edit, R.id.ringtoneButton);
		// A cancelled picker keeps the sound chosen before.
		shadowOf(diary).receiveResult(shadowOf(diary).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(sound.getText().toString(), sound.getText().toString().endsWith(" selected."));
		// The label follows the latest option ticked: voice, then vibration.
		click(edit, R.id.voiceCheckBox);
		assertEquals("Speak the reminder", sound.getText().toString());
		click(edit, R.id.vibrateCheckBox);
		assertEquals("Vibrate", sound.getText().toString());
		click(edit, R.id.recorderButton);
		((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals("Recorded message", sound.getText().toString());
		int played = players.size();
		// Listening creates exactly one more player. Its data source is checked after saving.
		click(edit, R.id.listenButton);
		assertEquals(played + 1, players.size());
		ShadowMediaPlayer listened = players.get(played);
		click(edit, R.id.continuousCheckBox);
		click(edit, R.id.adjustReminderCheckBox);
		click(edit, R.id.update);

		// Keeps the picked day's digits above the last six and puts 180000 there, the 18:00:00 of
		// 6:00 PM in the hhmmss form that DiaryReportTest's dose helper also uses.
		long due = at(2, 0, 0) / 1000000 * 1000000 + 180000;
		assertEquals(String.valueOf(due), value("reminders", daily, "date"));
		assertEquals(2, Double.parseDouble(value("reminders", daily, "numToTake")), 0);
		// Raising the amount to 2 on a dose already taken recounts the stock as 10 - 2 = 8.
		assertEquals(8, Double.parseDouble(value("drugs", aspirin, "numLeft")), 0);
		// Today is missing from the saved weekdays, and the column's text is checked to be 12
		// characters long.
		assertFalse(value("reminders", daily, "weekdays").contains(String.valueOf(today)));
		assertEquals(12, value("reminders", daily, "weekdays").length());
		assertEquals("1", value("reminders", daily, "nonstop"));
		assertEquals("1", value("reminders", daily, "autoAdjustTime"));
		String recording = value("reminders", daily, "ringtone");
		// "RECORDED_MESSAGE" is 16 characters long, so substring(16) keeps the slash and yields
		// the recording's absolute path. That file must exist and must be the source the player
		// was given.
		assertTrue(recording, recording.startsWith("RECORDED_MESSAGE/") && new File(recording.substring(16)).exists());
		assertEquals(DataSource.toDataSource(recording.substring(16)), listened.getDataSource());
		// Saving leaves one alarm, for the daily reminder, due at the new date, and it closes the
		// dialog.
		assertEquals(1, alarms().size());
		assertEquals(daily * 2 + 1, requestCode(alarms().get(0)));
		assertEquals(DateFormatter.toCalendar(due).getTimeInMillis(), alarms().get(0).getTriggerAtMs());
		assertFalse(edit.isShowing());
	}

	@Test
	public void editIntakeTimeTurnsTheTakenDoseIntoAMissedOneAndGivesItBack() {
		DiaryActivity diary = open("Aspirin");
		// Ticking the one-off dose takes one from stock, leaving 9.
		click(row(diary, 0), R.id.checkBox);
		assertEquals(9, Double.parseDouble(value("drugs", aspirin, "numLeft")), 0);

		option(diary, 0, R.id.button6);
		View intake = diary.currentDialog.getWindow().getDecorView();
		// The toggle starts on the taken state. Clicking it switches the dialog to record a missed
		// dose, as the saved values show.
		assertEquals("Took At:", ((TextView) intake.findViewById(R.id.toggleButton)).getText().toString());
		click(intake, R.id.toggleButton);
		click(intake, R.id.dateButton);
		// Yesterday's date is applied, then the morning time is applied.
		diary.calendarView.setSelectedDate(DateFormatter.toCalendar(at(-1, 0, 0)));
		click(diary.dateTimeDialog, R.id.update);
		click(intake, R.id.timeButton);
		click(diary.dateTimeDialog, R.id.morningTimeButton);
		click(diary.dateTimeDialog, R.id.update);
		click(intake, R.id.timeButton);
		// The evening choice is cancelled, so the morning time stays.
		click(diary.dateTimeDialog, R.id.eveningTimeButton);
		click(diary.dateTimeDialog, R.id.cancel);
		click(intake, R.id.update);

		// Yesterday's date with 090000, the morning time, in its last six digits.
		long yesterdayAtNine = at(-1, 0, 0) / 1000000 * 1000000 + 90000;
		// A missed intake is stored as the negative of its time, and the dose goes back to stock:
		// 9 + 1 = 10.
		assertEquals(String.valueOf(-yesterdayAtNine), value("reminders", once, "hasTaken"));
		assertEquals("1", value("reminders", once, "missed"));
		assertEquals(10, Double.parseDouble(value("drugs", aspirin, "numLeft")), 0);
		assertTrue(((CheckBox) row(diary, 0).findViewById(R.id.checkBoxMissed)).isChecked());
		assertTrue(text(diary, 0).contains("Missed: "));
	}

	@Test
	public void editIntakeHistoryDeletesTheTickedEntriesThenAll() {
		// History entries are "taken>due:" pairs joined end to end. A negative taken time marks an
		// entry as missed, and the dialog shows it as "Missed: ".
		String took = at(0, 0, 0) + ">" + value("reminders", daily, "date") + ":";
		String missed = -at(0, 0, 1) + ">" + at(1, 1, 0) + ":";
		TestData.set("reminders", daily, "takenHistory", took + missed);
		DiaryActivity diary = open("Aspirin");

		option(diary, 1, R.id.button4);
		ViewGroup entries = diary.currentDialog.findViewById(R.id.container);
		assertEquals(2, entries.getChildCount());
		// The latest entry comes first.
		assertTrue(((TextView) entries.getChildAt(0).findViewById(R.id.description1)).getText().toString().startsWith("Missed: "));
		// Ticking the first entry, the missed one, and updating leaves only the taken entry.
		click(entries.getChildAt(0), R.id.checkBox1);
		click(diary.currentDialog, R.id.update);
		assertEquals(took, value("reminders", daily, "takenHistory"));

		option(diary, 1, R.id.button4);
		// The master box ticks every entry, so updating empties the history, resets hasTaken to 0
		// and closes the dialog.
		click(diary.currentDialog, R.id.checkBoxMaster);
		click(diary.currentDialog, R.id.update);
		assertEquals("", value("reminders", daily, "takenHistory"));
		assertEquals("0", value("reminders", daily, "hasTaken"));
		assertFalse(diary.currentDialog.isShowing());
	}

	@Test
	public void notesAndBothReadingsAreSavedAndTickTheRow() {
		// With measurementType 3 the first field's hint reads "Systolic reading". Both readings
		// and the notes are saved, and a positive hasTaken ticks the row.
		measure("Blood Pressure", 3);
		Dialog notes = latestDialog();
		assertEquals("Systolic reading", ((TextInputLayout) notes.findViewById(R.id.textInputLayout1)).getHint().toString());
		((EditText) notes.findViewById(R.id.editTextMeasurement1)).setText("120");
		((EditText) notes.findViewById(R.id.editTextMeasurement2)).setText("80");
		((EditText) notes.findViewById(R.id.editTextNotes)).setText("after a walk");
		click(notes, R.id.save);

		long reading = reminderOf("Blood Pressure");
		assertEquals("after a walk", value("reminders", reading, "notes"));
		assertEquals(120, Double.parseDouble(value("reminders", reading, "measurement1")), 0);
		assertEquals(80, Double.parseDouble(value("reminders", reading, "measurement2")), 0);
		assertTrue(Long.parseLong(value("reminders", reading, "hasTaken")) > 0);
	}

	@Test
	public void moodPainInjectionSiteAndCheckBoxesFillTheReading() {
		// Each measure call makes a new tracker and opens its dialog, so the latest dialog is
		// always the one just opened.
		measure("Pain", 16);
		Dialog pain = latestDialog();
		assertEquals("Pain (0-10)", ((TextInputLayout) pain.findViewById(R.id.textInputLayout1)).getHint().toString());

		measure("Mood", 13);
		// Mood button 4 stores 4 as the first reading.
		click(latestDialog(), R.id.buttonMood4);
		click(latestDialog(), R.id.save);
		assertEquals(4, Double.parseDouble(value("reminders", reminderOf("Mood"), "measurement1")), 0);

		measure("Injection Site", 17);
		Dialog site = latestDialog();
		View body = site.findViewById(R.id.bodyImageView);
		// Both events share the down time t, so they form one tap. It lands at half the width and
		// a quarter of the height and is stored as 0.5 and 0.25.
		long t = SystemClock.uptimeMillis();
		body.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, body.getWidth() / 2f, body.getHeight() / 4f, 0));
		body.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, body.getWidth() / 2f, body.getHeight() / 4f, 0));
		click(site, R.id.save);
		long injection = reminderOf("Injection Site");
		assertEquals(0.5, Double.parseDouble(value("reminders", injection, "measurement1")), 0);
		assertEquals(0.25, Double.parseDouble(value("reminders", injection, "measurement2")), 0);

		measure("Sex Drive", 18);
		Dialog drive = latestDialog();
		// This type hides the fifth box. Ticking the first and third boxes stores 101.
		assertEquals(View.GONE, drive.findViewById(R.id.measurementCheckBox5).getVisibility());
		click(drive, R.id.measurementCheckBox1);
		click(drive, R.id.measurementCheckBox3);
		click(drive, R.id.save);
		assertEquals(101, Double.parseDouble(value("reminders", reminderOf("Sex Drive"), "measurement1")), 0);
	}

	@Test
	public void heartRateButtonAsksForTheSensorWhoseReadingFillsTheFirstField() {
		SensorManager sensors = app.getSystemService(SensorManager.class);
		Sensor heart = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE);
		// Registers a heart-rate sensor so the dialog's button has one to find.
		shadowOf(sensors).addSensor(heart);
		DiaryActivity diary = measure("Heart Rate", 4);
		Dialog notes = latestDialog();

		// The first tap, made without the permission, requests BODY_SENSORS with request code 260.
		click(notes, R.id.launchSensor);
		ShadowActivity.PermissionsRequest request = shadowOf(diary).getLastRequestedPermission();
		assertEquals(260, request.requestCode);
		assertEquals(Manifest.permission.BODY_SENSORS, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
		// Once the permission is granted, the next tap shows the finger prompt and starts
		// listening.
		click(notes, R.id.launchSensor);
		assertEquals("Place your finger on your phone's sensor.",
				((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());

		// A sensor value of 72 fills the first field as "72" and gives a 50 ms vibration.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(heart, new float[] {72}).build());
		assertEquals("72", ((EditText) notes.findViewById(R.id.editTextMeasurement1)).getText().toString());
		assertEquals(50, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());

		// Granted while the dialog is open, the sensor stops when the screen closes.
		diary.onRequestPermissionsResult(260, new String[] {Manifest.permission.BODY_SENSORS}, new int[] {0});
		diary.onDestroy();
		assertFalse(shadowOf(sensors).hasListener(diary));
	}

	@Test
	public void snoozeSetsItsAlarmOrCreatesAOneOffReminderThen() {
		TestData.set("reminders", once, "date", at(0, 0, -10));
		DiaryActivity diary = open("Aspirin");

		// The one-off's date was moved just before the diary loaded, so its row offers the snooze
		// button.
		click(row(diary, 0), R.id.snooze);
		View snooze = latestDialog().getWindow().getDecorView();
		click(snooze, R.id.radioButton2);
		// The expected trigger time is taken just before the tap, and up to 2000 ms of difference
		// is allowed.
		long in15 = System.currentTimeMillis() + 15 * 60000L;
		click(snooze, R.id.update);
		assertEquals(1, alarms().size());
		// Snooze alarms use the reminder id times 2 plus 5001, so an id of 1 gives 5003 rather
		// than the 3 its own alarm code would give.
		assertEquals(once * 2 + 5001, requestCode(alarms().get(0)));
		assertEquals(in15, alarms().get(0).getTriggerAtMs(), 2000);
		assertEquals("Reminder snoozed for 15 minutes.", ShadowToast.getTextOfLatestToast());

		click(row(diary, 0), R.id.snooze);
		snooze = latestDialog().getWindow().getDecorView();
		// With the custom-minutes choice and 45 entered, the create button adds a new one-off
		// reminder instead of setting an alarm.
		click(snooze, R.id.radioButton3LL);
		((EditText) snooze.findViewById(R.id.minsEditText)).setText("45");
		long in45 = System.currentTimeMillis() + 45 * 60000L;
		click(snooze, R.id.snoozeCreateReminderButton);
		// The new reminder takes the next id after the daily one. The diary then shows three rows.
		long created = daily + 1;
		assertEquals("0", value("reminders", created, "repeatInterval"));
		assertEquals(in45, DateFormatter.toCalendar(Long.parseLong(value("reminders", created, "date"))).getTimeInMillis(), 2000);
		assertEquals(3, ((ViewGroup) diary.findViewById(R.id.container)).getChildCount());
	}

	/** A microphone that cannot start. */
	@Implements(MediaRecorder.class)
	public static class FailingRecorder extends ShadowMediaRecorder
	{
		@Implementation
		protected void start() {
			// Start always throws, so the recorder button takes its failure path.
			throw new IllegalStateException("start failed");
		}
	}

	@Test
	@Config(shadows = FailingRecorder.class)
	public void noWeekDayOrNoRecordingShowsItsMessageAndSavesNothing() {
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES);
		Robolectric.buildActivity(AccountsActivity.class).setup();
		DiaryActivity diary = open("Aspirin");
		option(diary, 1, R.id.button3);
		Dialog edit = diary.currentDialog;

		// A failed start closes the recording dialog with a toast. With nothing recorded, the
		// listen button shows its own toast.
		click(edit, R.id.recorderButton);
		assertFalse(latestDialog().isShowing());
		assertEquals("Recording failed!", ShadowToast.getTextOfLatestToast());
		click(edit, R.id.listenButton);
		assertEquals("No recorded message found!", ShadowToast.getTextOfLatestToast());

		ViewGroup days = edit.findViewById(R.id.day_picker);
		for (int i = 0; i < days.getChildCount(); i++)
			days.getChildAt(i).performClick();
		click(edit, R.id.update);
		assertEquals("Please select at least one week day.",
				((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
		// The update shows a message instead of saving: the dialog stays open and the weekdays
		// column is still null.
		assertTrue(edit.isShowing());
		assertNull(value("reminders", daily, "weekdays"));
	}
}
