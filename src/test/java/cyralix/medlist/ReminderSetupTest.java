/*
 * Covers the reminder set-up dialog opened from a drug's menu and the alarm path that follows it.
 * Each test starts with one patient, one drug and the dialog open. Time slots are buttons that
 * open activity.timeDialog, where quick buttons, the TimePicker or dictation set a time and update
 * writes it back to the slot. Save turns the slots into daily reminders rows with matching
 * AlarmManager alarms. The last test hands an alarm intent straight to AlarmReceiver.
 */
package cyralix.medlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReminderSetupTest
{
	AccountsActivity activity;
	AccountsActivity.Patient ann;
	Dialog setup;

	@Before
	public void start() throws Exception {
		TestData.freshDatabase();
		ann = TestData.patient("Ann");
		TestData.insertDrug(ann.id, "Aspirin", "100", 1, 0);
		activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
		TestData.menuOf(activity, 0);
		TestData.pick(activity, activity.getString(R.string.setup_reminders));
		setup = ShadowDialog.getLatestDialog();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the i-th time-slot button of the set-up dialog.
	 */
	Button slot(int i) {
		return (Button) ((ViewGroup) setup.findViewById(R.id.timeSlots)).getChildAt(i);
	}

	@Test
	public void setTwoDailyTimesWithAQuickButtonAndThePicker() {
		slot(0).performClick();
		// The morning quick button sets the picker, and update writes that time into slot 0.
		activity.timeDialog.findViewById(R.id.morningTimeButton).performClick();
		activity.timeDialog.findViewById(R.id.update).performClick();
		slot(1).performClick();
		activity.timePicker.setCurrentHour(21);
		activity.timePicker.setCurrentMinute(15);
		activity.timeDialog.findViewById(R.id.update).performClick();
		assertTrue(slot(1).getText().toString().startsWith("Time 2: "));
		setup.findViewById(R.id.save).performClick();

		// Two filled slots give two reminders rows, each repeating every 86400000 ms, which is one
		// day.
		assertEquals("2", TestData.one("SELECT count(*) FROM reminders WHERE drug='Aspirin' AND repeatInterval=86400000"));
		// substr(date, 9, 4) takes the HHmm part of the yyyyMMddHHmmss date, so the morning button
		// stored 0900 and the picker stored 2115.
		assertEquals("0900", TestData.one("SELECT substr(date, 9, 4) FROM reminders ORDER BY substr(date, 9, 4)"));
		assertEquals("2115", TestData.one("SELECT substr(date, 9, 4) FROM reminders ORDER BY substr(date, 9, 4) DESC"));
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// One alarm is scheduled for each saved reminder, and save closes the dialog.
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
		assertFalse(setup.isShowing());
	}

	@Test
	public void theBedtimeButtonUsesTheBedtimePref() {
		// bed_time is stored as HHmm, so 2230 becomes 22:30 on the picker.
		activity.getSharedPreferences("user_input", 0).edit().putInt("bed_time", 2230).commit();
		slot(0).performClick();
		Button bedtime = activity.timeDialog.findViewById(R.id.bedtimeButton);
		bedtime.performClick();

		assertEquals(22, (int) activity.timePicker.getCurrentHour());
		assertEquals(30, (int) activity.timePicker.getCurrentMinute());
		// The label passes the time to formatTime as HHmmss, here 223000.
		assertEquals("Night:  " + DateFormatter.formatTime(223000), bedtime.getText().toString());
	}

	@Test
	public void clearingATimeDeletesItsReminderAndAlarm() {
		slot(0).performClick();
		activity.timeDialog.findViewById(R.id.eveningTimeButton).performClick();
		activity.timeDialog.findViewById(R.id.update).performClick();
		setup.findViewById(R.id.save).performClick();
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

		TestData.menuOf(activity, 0);
		TestData.pick(activity, activity.getString(R.string.setup_reminders));
		setup = ShadowDialog.getLatestDialog();
		// A zero time marks the slot empty, so saving removes that reminder and cancels its alarm.
		activity.reminderTimes.set(0, 0);
		setup.findViewById(R.id.save).performClick();

		assertNull(TestData.one("SELECT id FROM reminders"));
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
	}

	@Test
	public void dictateSetsTheSpokenTime() {
		slot(0).performClick();
		activity.timeDialog.findViewById(R.id.dictateButton).performClick();
		// Dictate starts speech recognition and waits for its result.
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());

		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<>(Arrays.asList("after dinner")));
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, heard);
		// A phrase with no clock time in it produces a toast that quotes the phrase.
		assertEquals("No time heard in \"after dinner\".", ShadowToast.getTextOfLatestToast());

		heard.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<>(Arrays.asList("take it at 7:45 p.m.")));
		// "7:45 p.m." is read as a 12-hour time, so the picker becomes 19:45.
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, heard);

		TimePicker picker = activity.timePicker;
		assertEquals(19, (int) picker.getCurrentHour());
		assertEquals(45, (int) picker.getCurrentMinute());
	}

	@Test
	public void unsavedTimesAskBeforeTheyAreDropped() {
		slot(0).performClick();
		activity.timeDialog.findViewById(R.id.morningTimeButton).performClick();
		activity.timeDialog.findViewById(R.id.update).performClick();
		// Cancel with an unsaved time asks first, and negative keeps the dialog open.
		setup.findViewById(R.id.cancel).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(setup.isShowing());

		setup.dismiss();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(setup.isShowing());
		assertFalse(activity.hasUnsavedChanges);
		assertNull(TestData.one("SELECT id FROM reminders"));
	}

	@Test
	public void anAlarmRingsNotifiesAndShowsThePopupOnALockedScreen() {
		// A reminder due now whose ringtone is VIBRATE, so the receiver vibrates.
		long id = TestData.insertReminder(ann.id, "Aspirin", DateFormatter.now(), 0);
		TestData.set("reminders", id, "ringtone", "VIBRATE");
		AccountsActivity.Reminder reminder = new AccountsActivity.Reminder();
		reminder.id = id;
		reminder.name = "Aspirin";
		Context app = RuntimeEnvironment.getApplication();
		// Restricted input mode makes the keyguard report a locked screen.
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		// The alarm intent is built with the activity's own helpers and handed straight to
		// onReceive.
		Intent alarm = AccountsActivity.createAlarmIntent(app, AccountsActivity.getAlarmName(app, ann, reminder), ann, reminder);
		new AccountsActivity.AlarmReceiver().onReceive(app, alarm);

		String message = app.getString(R.string.reminder_due, "Aspirin (Ann)");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted under the reminder id, and its text names the drug and the
		// patient.
		assertEquals(message, shadowOf(notifications).getNotification((int) id).extras.getString("android.text"));
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		// The message is also kept in recentNotifications.
		assertTrue(AccountsActivity.recentNotifications.contains(message));
		// On a locked screen the receiver starts PopupActivity from the application context, and
		// the popup's text begins with the message.
		Intent popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
		assertTrue(popup.getStringExtra("reminderMessage").startsWith(message));
	}
}
