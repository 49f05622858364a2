/*
 * Drives the per-drug popup menu of AccountsActivity under Robolectric and checks what each entry
 * does to the database, to dialogs and to started activities. Each test seeds a fresh database
 * through TestData and then calls open() so the activity reads the seeded rows. It then opens one
 * drug row's menu with TestData.menuOf and chooses an entry by its label with TestData.pick.
 * Dialog flows dismiss and then run idle() before reading the newest dialog, because the warning
 * only appears once queued work runs. Saves that set activity.busy are polled until the flag
 * clears.
 */
package cyralix.medlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.achartengine.GraphicalView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrugMenuTest
{
	/**
	 * Built fresh by open() in every test, so rows seeded before that call appear in the drug
	 * list.
	 */
	AccountsActivity activity;
	/**
	 * The patient every seeded drug and reminder belongs to; its id is also checked in the diary
	 * intent.
	 */
	AccountsActivity.Patient ann;

	@Before
	public void start() throws Exception {
		// freshDatabase runs first so each test starts without rows left by another test.
		TestData.freshDatabase();
		ann = TestData.patient("Ann");
	}

	/**
	 * Must run after seeding: setup() takes the activity through creation, so rows inserted later
	 * only show after a reload such as showDrugs().
	 */
	void open() {
		activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
	}

	/**
	 * Runs every task queued on the main looper, so dismiss and button handlers finish before the
	 * test looks up the newest dialog.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theMenuShowsPhotoOnlyWithAPhotoAndNoRemindersForCategory12() {
		long aspirin = TestData.insertDrug(ann.id, "Aspirin", "100", 1, 0);
		TestData.insertDrug(ann.id, "Bandage", "", 0, 0);
		TestData.set("drugs", aspirin, "photoPath", "/x.jpg");
		TestData.set("drugs", aspirin, "category", 12);
		TestData.insertDrug(ann.id, "Weight", "", 0, 0);
		// The literal 3 is the id the fresh database gives the third drug inserted, the Weight
		// row.
		TestData.set("drugs", 3, "measurementType", 1);
		open();

		// Menu index 0 is the first drug row, Aspirin here; the photo entry appears because
		// photoPath is set, and category 12 hides the reminder set-up entry.
		List<String> aspirinMenu = TestData.menuOf(activity, 0);
		assertTrue(aspirinMenu.contains(activity.getString(R.string.view_photo)));
		assertFalse(aspirinMenu.contains(activity.getString(R.string.setup_reminders)));
		// Bandage has neither photo nor category, so it gets the reminder and take-now entries but
		// no photo entry.
		List<String> bandageMenu = TestData.menuOf(activity, 1);
		assertFalse(bandageMenu.contains(activity.getString(R.string.view_photo)));
		assertTrue(bandageMenu.contains(activity.getString(R.string.setup_reminders)));
		assertTrue(bandageMenu.contains(activity.getString(R.string.take_one_now)));
		// A nonzero measurementType adds the take-measurement entry.
		assertTrue(TestData.menuOf(activity, 2).contains(activity.getString(R.string.take_measurement)));
	}

	@Test
	public void takeOneNowRecordsADoseTakenNow() {
		TestData.insertDrug(ann.id, "Aspirin", "100", 1, 0);
		open();
		// The menu must be open before pick, which chooses among its labels.
		TestData.menuOf(activity, 0);
		TestData.pick(activity, activity.getString(R.string.take_one_now));

		// Taking a dose now adds a reminders row for that drug with hasTaken above zero.
		assertEquals("Aspirin", TestData.one("SELECT drug FROM reminders WHERE hasTaken > 0"));
		assertEquals(activity.getString(R.string.recorded_as_taken), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Shared set-up for the reading tests: adds a blood pressure row with measurementType 3 and
	 * returns the reading dialog opened from its menu.
	 */
	Dialog takeMeasurement() {
		long weight = TestData.insertDrug(ann.id, "Blood pressure", "", 0, 0);
		TestData.set("drugs", weight, "measurementType", 3);
		open();
		TestData.menuOf(activity, 0);
		TestData.pick(activity, activity.getString(R.string.take_measurement));
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void aMeasurementIsSavedWithBothReadings() {
		Dialog dialog = takeMeasurement();
		((EditText) dialog.findViewById(R.id.readingEditText)).setText("120/80");
		// The text "120/80" is split at the slash, so 120 goes to measurement1 and 80 to
		// measurement2; save also closes the dialog.
		dialog.findViewById(R.id.save).performClick();

		assertEquals("120", TestData.one("SELECT measurement1 FROM reminders WHERE drug='Blood pressure'"));
		assertEquals("80", TestData.one("SELECT measurement2 FROM reminders WHERE drug='Blood pressure'"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void dismissingAReadingWithAValueAsksAndCancelKeepsDiscardDropsSaveSaves() {
		Dialog dialog = takeMeasurement();
		((EditText) dialog.findViewById(R.id.readingEditText)).setText("130/85");
		dialog.dismiss();
		idle();
		// Dismissing a form that holds text opens a warning instead of closing quietly.
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// After the negative button the reading form is still showing and no reminders row exists.
		assertTrue(dialog.isShowing());
		assertNull(TestData.one("SELECT id FROM reminders"));

		dialog.dismiss();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		// The positive button closes the form and still writes nothing.
		assertNull(TestData.one("SELECT id FROM reminders"));

		// The form is reopened from the menu because the previous one was discarded.
		TestData.menuOf(activity, 0);
		TestData.pick(activity, activity.getString(R.string.take_measurement));
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.readingEditText)).setText("130/85");
		dialog.dismiss();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		// Neutral saves the typed reading, so its first value, 130, is now stored.
		assertEquals("130", TestData.one("SELECT measurement1 FROM reminders"));
	}

	@Test
	public void viewChartShowsTheReadingsAndItsMenuOpensTheDiary() {
		long bp = TestData.insertDrug(ann.id, "Blood pressure", "", 0, 0);
		TestData.set("drugs", bp, "measurementType", 3);
		long r1 = TestData.insertReminder(ann.id, "Blood pressure", 20260101090000L, 0);
		TestData.set("reminders", r1, "measurement1", 120);
		TestData.set("reminders", r1, "measurement2", 80);
		long r2 = TestData.insertReminder(ann.id, "Blood pressure", 20260102090000L, 0);
		TestData.set("reminders", r2, "measurement1", 130);
		open();
		TestData.menuOf(activity, 0);
		TestData.pick(activity, activity.getString(R.string.view_chart));

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChartActivity.class.getName(), intent.getComponent().getClassName());
		// The series list the later reading first: measurement1 gives [130.0, 120.0], and
		// measurement2 gives [0.0, 80.0] because the later reading has no second value and is
		// charted as 0.0.
		assertEquals("[130.0, 120.0]", ChartActivity.chartValues.get(0).toString());
		assertEquals("[0.0, 80.0]", ChartActivity.chartValues.get(1).toString());
		// Building ChartActivity from the captured intent checks that the static chartValues are
		// drawn as a GraphicalView.
		ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, intent).setup().get();
		ViewGroup layout = chart.findViewById(R.id.chart);
		assertTrue(layout.getChildAt(0) instanceof GraphicalView);
		// isPieChart is static, so it is reset in finally to keep pie mode from reaching later
		// tests.
		ChartActivity.isPieChart = true;
		try {
			ViewGroup pie = Robolectric.buildActivity(ChartActivity.class, intent).setup().get().findViewById(R.id.chart);
			assertTrue(pie.getChildAt(0) instanceof GraphicalView);
		} finally {
			ChartActivity.isPieChart = false;
		}
		// Showing the chart clears the is_first_time_chart flag in the user_input preferences.
		assertFalse(activity.getSharedPreferences("user_input", 0).getBoolean("is_first_time_chart", true));

		// The chart's send-email menu item opens the diary, limited to this one drug and the same
		// patient.
		shadowOf(chart).clickMenuItem(R.id.menuSendEmail);
		Intent diary = shadowOf(chart).getNextStartedActivity();
		assertEquals(DiaryActivity.class.getName(), diary.getComponent().getClassName());
		assertEquals("Blood pressure", diary.getStringExtra("OnlyOneDrug"));
		assertEquals(ann.id, ((AccountsActivity.Patient) diary.getSerializableExtra("Patient")).id);
	}

	@Test
	public void viewChartOfADrugWithNoReadingsSaysSo() {
		TestData.insertDrug(ann.id, "Aspirin", "100", 1, 0);
		open();
		TestData.menuOf(activity, 0);
		TestData.pick(activity, activity.getString(R.string.view_chart));

		// No activity starts; a no-readings toast is shown instead.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.no_readings), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void viewPhotoOpensItThroughTheFileProvider() throws Exception {
		long aspirin = TestData.insertDrug(ann.id, "Aspirin", "100", 1, 0);
		open();
		// The photo is written under imagesDir after open(), so the file exists before its path is
		// stored.
		File photo = new File(AccountsActivity.imagesDir, "aspirin.jpg");
		photo.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write(new byte[] {1, 2, 3});
		}
		TestData.set("drugs", aspirin, "photoPath", photo.getPath());
		// showDrugs() reloads the rows so the menu sees the photoPath that was set after the
		// activity was built.
		activity.showDrugs();
		TestData.menuOf(activity, 0);
		TestData.pick(activity, activity.getString(R.string.view_photo));

		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Opening the view intent's URI through the content resolver shows that it reaches the
		// three bytes written above.
		try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
			assertEquals(3, in.available());
		}
	}

	@Test
	public void viewActiveRemindersOpensTheDiaryOfThatDrug() {
		TestData.insertDrug(ann.id, "Aspirin", "100", 1, 0);
		open();
		TestData.menuOf(activity, 0);
		TestData.pick(activity, activity.getString(R.string.view_active_reminders));

		Intent diary = shadowOf(activity).getNextStartedActivity();
		assertEquals(DiaryActivity.class.getName(), diary.getComponent().getClassName());
		assertEquals("Aspirin", diary.getStringExtra("OnlyOneDrug"));
		// The default of -1 shows the extra is present and that this entry passes TookMissed as 0.
		assertEquals(0, diary.getIntExtra("TookMissed", -1));
		assertNotNull(diary.getSerializableExtra("Patient"));
	}

	@Test
	public void editADrugAndDiscardOrSaveOnDismiss() {
		TestData.insertDrug(ann.id, "Aspirin", "100", 1, 0);
		open();
		TestData.menuOf(activity, 0);
		TestData.pick(activity, activity.getString(R.string.edit));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.strengthEditText)).setText("300");
		dialog.dismiss();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals("100", TestData.one("SELECT strength FROM drugs"));

		TestData.menuOf(activity, 0);
		TestData.pick(activity, activity.getString(R.string.edit));
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.strengthEditText)).setText("300");
		dialog.findViewById(R.id.save).performClick();
		// Saving runs while activity.busy is set; the loop waits up to 200 rounds of 10 ms and
		// idles the looper each round so results posted back get applied.
		for (int i = 0; i < 200 && activity.busy; i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
		assertEquals("300", TestData.one("SELECT strength FROM drugs"));
		// The redrawn first row shows the new strength in its details line.
		assertEquals("300 mg, tablet", ((TextView) ((ViewGroup) activity.findViewById(R.id.drugsContainer)).getChildAt(0)
				.findViewById(R.id.drugDetails)).getText().toString());
	}

	@Test
	public void deleteAsksFirstAndNoKeepsTheDrug() {
		TestData.insertDrug(ann.id, "Aspirin", "100", 1, 0);
		TestData.insertReminder(ann.id, "Aspirin", 20260101090000L, 0);
		open();
		TestData.menuOf(activity, 0);
		TestData.pick(activity, activity.getString(R.string.delete));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Negative leaves the drug row in place.
		assertEquals("Aspirin", TestData.one("SELECT name FROM drugs"));

		TestData.menuOf(activity, 0);
		TestData.pick(activity, activity.getString(R.string.delete));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Positive deletes the drug and its reminders, empties the drug list and shows the
		// empty-list view.
		assertNull(TestData.one("SELECT name FROM drugs"));
		assertNull(TestData.one("SELECT id FROM reminders"));
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.drugsContainer)).getChildCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyDrugs).getVisibility());
	}
}
