/*
 * Exercises AccountsActivity's options-menu dialogs for patients and drugs. These cover adding and
 * editing a patient, choosing the current one, and adding a drug from a list, a searchable
 * spinner, a scan or a tracker type. menu() clicks an options item and returns the dialog it
 * opened, and type() and text() write and read fields. The dismiss warnings share one pattern:
 * negative keeps editing, positive discards and neutral saves. Drug saves run while activity.busy
 * is set, so waitWhileBusy polls the flag and idles the main looper so results posted back are
 * applied.
 */
package cyralix.medlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PatientDrugDialogsTest
{
	/**
	 * Rebuilt by open() in each test, after rows are seeded.
	 */
	AccountsActivity activity;

	@Before
	public void start() throws Exception {
		TestData.freshDatabase();
	}

	void open() {
		activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
	}

	/**
	 * Clicks an options menu item and returns the newest dialog, which is the one the item opened.
	 */
	Dialog menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		return ShadowDialog.getLatestDialog();
	}

	static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Polls up to 200 times with 10 ms sleeps, about two seconds, and fails if the save is still
	 * busy after that.
	 */
	void waitWhileBusy() throws InterruptedException {
		for (int i = 0; i < 200 && activity.busy; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(activity.busy);
	}

	@Test
	public void addAPatientFromTheMenu() {
		open();
		Dialog dialog = menu(R.id.menuAddPatient);
		type(dialog, R.id.patientNameEditText, "Ann");
		// Saving stores the patient, shows the name in the header and closes the form.
		dialog.findViewById(R.id.save).performClick();

		assertEquals("Ann", TestData.one("SELECT name FROM patients"));
		assertEquals("Ann", text(activity, R.id.patientName));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void dismissingTheNewPatientFormWithInputAsksAndSaveSaves() {
		open();
		Dialog dialog = menu(R.id.menuAddPatient);
		type(dialog, R.id.patientNameEditText, "Ann");
		// Cancel on a form that holds text asks first and leaves the form open.
		dialog.findViewById(R.id.cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Neutral on the warning saves the typed patient and closes the form.
		warning.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Ann", TestData.one("SELECT name FROM patients"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void anEmptyNewPatientFormClosesWithoutAsking() {
		open();
		Dialog dialog = menu(R.id.menuAddPatient);
		dialog.findViewById(R.id.cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(dialog.isShowing());
		// The newest dialog is still the form itself, so no warning was created for an empty form.
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertEquals(null, TestData.one("SELECT name FROM patients"));
	}

	@Test
	public void discardDropsTheEditedPatient() {
		TestData.insertPatient("Ann");
		open();
		Dialog dialog = menu(R.id.menuEditPatient);
		// The edit form opens filled in from the current patient.
		assertEquals("Ann", ((EditText) dialog.findViewById(R.id.patientNameEditText)).getText().toString());
		type(dialog, R.id.patientNameEditText, "Anna");
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotSame(dialog, warning);
		// Positive discards, so the stored name stays unchanged.
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(dialog.isShowing());
		assertEquals("Ann", TestData.one("SELECT name FROM patients"));
	}

	@Test
	public void editThePatientsBirthDateWithTheDatePicker() {
		TestData.insertPatient("Ann");
		open();
		Dialog dialog = menu(R.id.menuEditPatient);
		dialog.findViewById(R.id.birthDateButton).performClick();
		// DatePicker months count from zero, so month 4 is stored as 05 in the yyyyMMdd value
		// checked below.
		activity.datePicker.updateDate(1980, 4, 17);
		// Update copies the picked date back into the form before save stores it.
		activity.dateDialog.findViewById(R.id.update).performClick();
		dialog.findViewById(R.id.save).performClick();

		assertEquals("19800517", TestData.one("SELECT birthDate FROM patients"));
	}

	@Test
	public void chooseWhichPatientIsCurrent() {
		TestData.insertPatient("Ann");
		TestData.insertPatient("Bob");
		open();
		// The first inserted patient is current when the activity opens.
		assertEquals("Ann", text(activity, R.id.patientName));
		shadowOf(activity).clickMenuItem(R.id.menuChoosePatient);
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = chooser.getListView();
		// Clicking list position 1 makes the second patient current and updates the header.
		list.performItemClick(list.getChildAt(1), 1, 1);

		assertEquals("Bob", text(activity, R.id.patientName));
	}

	@Test
	public void addADrugPickedFromTheListWithAnEndDate() throws Exception {
		TestData.insertPatient("Ann");
		open();
		Dialog dialog = menu(R.id.menuAddDrug);
		dialog.findViewById(R.id.chooseDrugButton).performClick();
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		// Picking a name from the list closes the list and fills the name field.
		TestData.findText((ViewGroup) list.getWindow().getDecorView(), "Metformin").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(list.isShowing());
		assertEquals("Metformin", ((EditText) dialog.findViewById(R.id.drugNameEditText)).getText().toString());

		type(dialog, R.id.strengthEditText, "500");
		dialog.findViewById(R.id.endDateButton).performClick();
		// An end date ten days after the current day.
		Calendar end = Calendar.getInstance();
		end.add(Calendar.DAY_OF_MONTH, 10);
		activity.calendarView.setSelectedDate(end);
		activity.dateDialog.findViewById(R.id.update).performClick();
		dialog.findViewById(R.id.save).performClick();
		// The progress spinner shows as soon as save is clicked, before the work ends.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_spinner).getVisibility());
		waitWhileBusy();

		assertEquals("Metformin", TestData.one("SELECT name FROM drugs"));
		// endDate is stored as DateFormatter.dayOf of the picked day, and startDate defaults to
		// today.
		assertEquals(String.valueOf(DateFormatter.dayOf(end)), TestData.one("SELECT endDate FROM drugs"));
		assertEquals(String.valueOf(DateFormatter.today()), TestData.one("SELECT startDate FROM drugs"));
		assertEquals(View.GONE, activity.findViewById(R.id.progress_spinner).getVisibility());
		// After the save the spinner is hidden, a saved toast is shown and the new drug heads the
		// list.
		assertEquals(activity.getString(R.string.saved), ((TextView) ShadowToast.getLatestToast().getView()).getText());
		ViewGroup drugs = activity.findViewById(R.id.drugsContainer);
		assertEquals("Metformin", ((TextView) drugs.getChildAt(0).findViewById(R.id.drugName)).getText().toString());
	}

	@Test
	public void theSearchableSpinnerFillsTheName() {
		TestData.insertPatient("Ann");
		open();
		Dialog dialog = menu(R.id.menuAddDrug);
		// Idling first lets the dialog's queued set-up finish before the spinner is touched.
		shadowOf(Looper.getMainLooper()).idle();
		View spinner = dialog.findViewById(R.id.drugsSpinner);
		// A single ACTION_UP touch opens the spinner's search dialog, a platform AlertDialog
		// rather than the appcompat one.
		spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		android.app.AlertDialog search = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) TestData.findFirst((ViewGroup) search.getWindow().getDecorView(), ListView.class);
		((EditText) TestData.findFirst((ViewGroup) search.getWindow().getDecorView(), EditText.class)).setText("warf");
		list.performItemClick(list.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Warfarin", ((EditText) dialog.findViewById(R.id.drugNameEditText)).getText().toString());

		// A later tap opens the search again.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertNotSame(search, ShadowDialog.getLatestDialog());
	}

	@Test
	public void theScanButtonOpensTheBoxScanForTheNameField() {
		TestData.insertPatient("Ann");
		open();
		Dialog dialog = menu(R.id.menuAddDrug);
		dialog.findViewById(R.id.scanButton).performClick();

		// Scan starts CameraLauncher and stores the form's name field in the static nameInput.
		assertEquals(CameraLauncher.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertSame(dialog.findViewById(R.id.drugNameEditText), AccountsActivity.nameInput);
	}

	@Test
	public void addABloodPressureTrackerAndTakeAReading() throws Exception {
		TestData.insertPatient("Ann");
		open();
		Dialog dialog = menu(R.id.menuAddDrug);
		((Spinner) dialog.findViewById(R.id.trackedSpinner)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Blood Pressure", ((EditText) dialog.findViewById(R.id.drugNameEditText)).getText().toString());
		dialog.findViewById(R.id.save).performClick();
		waitWhileBusy();

		// The tracker is saved with measurementType 3, and its row shows an empty details line.
		assertEquals("3", TestData.one("SELECT measurementType FROM drugs WHERE name='Blood Pressure'"));
		ViewGroup drugs = activity.findViewById(R.id.drugsContainer);
		assertEquals("", ((TextView) drugs.getChildAt(0).findViewById(R.id.drugDetails)).getText().toString());
		TestData.menuOf(activity, 0);
		TestData.pick(activity, activity.getString(R.string.edit));
		// Reopening the tracker for edit restores the tracked spinner to position 1; closeDialog
		// then shuts that form before the reading is taken.
		assertEquals(1, ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.trackedSpinner)).getSelectedItemPosition());
		activity.closeDialog(ShadowDialog.getLatestDialog());

		TestData.menuOf(activity, 0);
		TestData.pick(activity, activity.getString(R.string.take_measurement));
		Dialog reading = ShadowDialog.getLatestDialog();
		// As in the menu tests, "120/80" is split into the two measurement columns.
		type(reading, R.id.readingEditText, "120/80");
		reading.findViewById(R.id.save).performClick();
		assertEquals("120", TestData.one("SELECT measurement1 FROM reminders WHERE drug='Blood Pressure'"));
		assertEquals("80", TestData.one("SELECT measurement2 FROM reminders WHERE drug='Blood Pressure'"));
	}
}
