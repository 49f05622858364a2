/*
 * Robolectric tests of the diary screen for patient Ann, who has Aspirin and Metformin. Each test
 * stores reminders at times relative to now, as yyyyMMddHHmmss keys from TestData.at, and opens
 * the diary through TestData.openDiary. It then runs the main looper for a bounded time and reads
 * either the rows, as "account1 | account2" strings, or the database columns the screen wrote. The
 * tests cover paging, filters, both calendar views, taken and missed doses with stock and history,
 * stepping repeating doses, bulk delete with alarms, and turning a repeating reminder's history
 * into rows.
 */
package cyralix.medlist;

import static cyralix.medlist.TestData.at;
import static cyralix.medlist.TestData.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DiaryActivityTest
{
	/**
	 * Repeat intervals are in milliseconds: 8 * HOUR is 28800000, for a dose every eight hours.
	 */
	private static final long HOUR = 3600000L;
	private AccountsActivity.Patient ann;
	private long aspirin;

	@Before
	public void patientWithTwoDrugs() throws Exception {
		TestData.freshDatabase();
		ann = TestData.patient("Ann");
		aspirin = TestData.insertDrug(ann.id, "Aspirin", "100", 1, 0);
		TestData.insertDrug(ann.id, "Metformin", "500", 1, 0);
	}

	/** The day days from today, at hh:mm:ss. */
	private static long day(int days, long hhmmss) {
		// Dividing and then multiplying by 1000000 zeroes the HHmmss digits of the key, and adding
		// hhmmss sets the clock: 80000 gives 08:00:00, 235950 gives 23:59:50, and 10 gives
		// 00:00:10.
		return at(days, 0, 0) / 1000000 * 1000000 + hhmmss;
	}

	/**
	 * An empty onlyOneDrug opens the diary for all drugs; tookMissed 1 makes the screen record
	 * past doses by itself, as the later tests show.
	 */
	private DiaryActivity open(String onlyOneDrug, int tookMissed) {
		return TestData.openDiary(ann, onlyOneDrug, tookMissed);
	}

	/** The screen's loops post themselves again and again: run them for a while only. */
	private static void idle() {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private static List<String> rows(DiaryActivity diary) {
		ViewGroup container = diary.findViewById(R.id.container);
		List<String> rows = new ArrayList<>();
		// Each row becomes "account1 | account2", for example "Aspirin | " followed by the shown
		// time, so assertions can use startsWith and contains.
		for (int i = 0; i < container.getChildCount(); i++)
			rows.add(((TextView) container.getChildAt(i).findViewById(R.id.account1)).getText() + " | "
					+ ((TextView) container.getChildAt(i).findViewById(R.id.account2)).getText());
		return rows;
	}

	private static View row(DiaryActivity diary, int index) {
		return ((ViewGroup) diary.findViewById(R.id.container)).getChildAt(index);
	}

	private static void click(View row, int id) {
		// The click's effects are posted, so idle runs them before the caller checks the rows.
		row.findViewById(id).performClick();
		idle();
	}

	private static String time(long time, boolean withDate) {
		// Callers pass withDate false only for times that fall today, matching the screen, which
		// shows a date only for other days.
		return DateFormatter.format(RuntimeEnvironment.getApplication(), time, withDate, true, true);
	}

	@Test
	public void listsThePatientsRemindersWithTheirStateFifteenFirstThenMoreOnScroll() {
		// Seventeen past reminders, one per day, get ids 1 to 17, so id 1 is yesterday and id 2
		// the day before.
		for (int day = 1; day <= 17; day++)
			TestData.insertReminder(ann.id, "Aspirin", at(-day, 0, 0), 0);
		// A positive hasTaken is the time the dose was taken; id 2 gets the negated time plus
		// missed=1, which marks a missed dose.
		TestData.set("reminders", 1, "hasTaken", at(-1, 0, 5));
		TestData.set("reminders", 2, "hasTaken", -at(-2, 0, 10));
		TestData.set("reminders", 2, "missed", 1);
		// pending falls slightly before now and is not yet recorded; paused repeats daily but is
		// flagged as paused; the Metformin reminder must not appear under the Aspirin filter.
		long pending = TestData.insertReminder(ann.id, "Aspirin", at(0, 0, -10), 0);
		long paused = TestData.insertReminder(ann.id, "Aspirin", at(0, 1, 0), 24 * HOUR);
		TestData.set("reminders", paused, "paused", 1);
		TestData.insertReminder(ann.id, "Metformin", at(-1, 0, 0), 0);
		// A photo path makes button1 visible, and clicking it shows the drug image.
		TestData.set("drugs", aspirin, "photoPath", "/x.jpg");

		DiaryActivity diary = open("Aspirin", 0);

		assertEquals("List of reminders Aspirin", ((TextView) diary.findViewById(R.id.textView1)).getText().toString());
		assertEquals(View.VISIBLE, row(diary, 0).findViewById(R.id.button1).getVisibility());
		click(row(diary, 0), R.id.button1);
		assertEquals(View.VISIBLE, row(diary, 0).findViewById(R.id.drugImageView).getVisibility());
		List<String> rows = rows(diary);
		// Only 15 rows load at first: the pending dose, then the past ones from the oldest, 17
		// days ago, onward.
		assertEquals(15, rows.size());
		assertTrue(rows.get(0).contains(time(at(0, 0, -10), !DateFormatter.isSameDay(at(0, 0, -10), DateFormatter.now()))));
		assertEquals(View.VISIBLE, row(diary, 0).findViewById(R.id.snooze).getVisibility());
		assertTrue(rows.get(1), rows.get(1).startsWith("Aspirin | " + time(at(-17, 0, 0), true)));

		ScrollView scrollView = diary.findViewById(R.id.diaryScrollView);
		// Scrolling to the bottom loads the rest, 19 Aspirin reminders in all. The list ends with
		// 3 days ago at row 15, the missed dose at row 16, the taken one at row 17 and the paused
		// reminder at row 18, which has no snooze.
		scrollView.scrollTo(0, 100000);
		// The next frame drawn tells the scroll listeners.
		ReflectionHelpers.callInstanceMethod(scrollView.getViewTreeObserver(), "dispatchOnScrollChanged");
		idle();
		rows = rows(diary);
		assertEquals(19, rows.size());
		assertTrue(rows.get(16), rows.get(16).contains("Missed: " + time(at(-2, 0, 10), true)));
		assertTrue(((CheckBox) row(diary, 16).findViewById(R.id.checkBoxMissed)).isChecked());
		assertTrue(rows.get(17), rows.get(17).contains("Took: " + time(at(-1, 0, 5), true)));
		assertTrue(((CheckBox) row(diary, 17).findViewById(R.id.checkBox)).isChecked());
		assertTrue(rows.get(18), rows.get(18).contains("PAUSED"));
		assertEquals(View.GONE, row(diary, 18).findViewById(R.id.snooze).getVisibility());
	}

	@Test
	public void filterSpinnerShowsAllUpcomingOrOneDrug() {
		// Three reminders fall today, at 00:00:10, 00:00:20 and 23:59:50; only the last is still
		// ahead of now, unless the test runs in the day's final seconds.
		TestData.insertReminder(ann.id, "Aspirin", day(0, 10), 0);
		TestData.insertReminder(ann.id, "Metformin", day(0, 20), 0);
		TestData.insertReminder(ann.id, "Aspirin", day(0, 235950), 0);
		DiaryActivity diary = open("", 0);
		Spinner filter = diary.findViewById(R.id.filterSpinner);
		// There are four entries: position 0 shows everything, position 1 only upcoming reminders,
		// and position 3 Metformin alone.
		assertEquals(4, filter.getCount());
		assertEquals("Metformin", filter.getItemAtPosition(3));

		filter.setSelection(3);
		idle();
		assertEquals(1, rows(diary).size());
		assertTrue(rows(diary).get(0).startsWith("Metformin"));

		filter.setSelection(1);
		idle();
		assertEquals(1, rows(diary).size());
		assertTrue(rows(diary).get(0).contains(time(day(0, 235950), false)));

		filter.setSelection(0);
		idle();
		assertEquals(3, rows(diary).size());
	}

	@Test
	public void switchTurnsTheWeekCalendarIntoTheListAndADayClickShowsThatDay() {
		DateTime now = new DateTime();
		// Monday of this week at noon, or Tuesday when today is Monday, so it is always a
		// different day in the same week; Joda-Time counts Monday as 1.
		DateTime otherDay = now.withDayOfWeek(now.getDayOfWeek() == 1 ? 2 : 1).withTime(12, 0, 0, 0);
		TestData.insertReminder(ann.id, "Aspirin", day(0, 10), 0);
		TestData.insertReminder(ann.id, "Metformin", DateFormatter.toTimeKey(otherDay.toGregorianCalendar()), 0);
		TestData.insertReminder(ann.id, "Aspirin", at(-20, 0, 0), 0);
		DiaryActivity diary = open("", 0);
		// The week calendar starts on today, so only today's reminder shows; the one 20 days back
		// and the one on the other weekday are hidden.
		assertEquals(1, rows(diary).size());
		ViewGroup week = diary.findViewById(R.id.weekCalendar);
		assertEquals(View.VISIBLE, week.getVisibility());
		assertTrue(((TextView) diary.findViewById(R.id.monthTextView)).getText().toString().endsWith("(click to change)"));

		// The first child is the arrow back, then Monday to Sunday.
		week.getChildAt(otherDay.getDayOfWeek()).performClick();
		idle();
		assertEquals(1, rows(diary).size());
		assertTrue(rows(diary).get(0).startsWith("Metformin"));

		diary.findViewById(R.id.onlyTodaysSwitch).performClick();
		idle();
		// The switch turns the view into the full list: all three reminders show, and the week
		// strip is hidden.
		assertEquals(3, rows(diary).size());
		assertEquals(View.GONE, week.getVisibility());
	}

	@Test
	public void monthTitlePicksOneDayInTheCalendarAndADateRangeInTheList() {
		// Adds one reminder at 00:00:10 on each of the last six days, today included.
		for (int day = 0; day < 6; day++)
			TestData.insertReminder(ann.id, "Aspirin", day(-day, 10), 0);
		DiaryActivity diary = open("", 0);
		TextView title = diary.findViewById(R.id.monthTextView);

		title.performClick();
		idle();
		MaterialCalendarView calendar = diary.dateTimeDialog.findViewById(R.id.calendarView);
		// In calendar mode the dialog picks a single day, so choosing three days ago leaves one
		// row.
		assertEquals(MaterialCalendarView.SELECTION_MODE_SINGLE, calendar.getSelectionMode());
		Calendar threeDaysAgo = DateFormatter.toCalendar(day(-3, 10));
		calendar.setSelectedDate(threeDaysAgo);
		diary.dateTimeDialog.findViewById(R.id.update).performClick();
		idle();
		assertEquals(1, rows(diary).size());
		assertTrue(rows(diary).get(0).contains(time(day(-3, 10), true)));

		diary.findViewById(R.id.onlyTodaysSwitch).performClick();
		idle();
		title.performClick();
		idle();
		calendar = diary.dateTimeDialog.findViewById(R.id.calendarView);
		// After the switch to the list, the dialog selects a range. Four to three days ago gives
		// two rows, and the title spans from the first day's start, 00:00:00, to the last day's
		// end, 23:59:59.
		assertEquals(MaterialCalendarView.SELECTION_MODE_RANGE, calendar.getSelectionMode());
		calendar.clearSelection();
		calendar.selectRange(CalendarDay.from(DateFormatter.toCalendar(day(-4, 10))), CalendarDay.from(threeDaysAgo));
		diary.dateTimeDialog.findViewById(R.id.update).performClick();
		idle();
		assertEquals(2, rows(diary).size());
		assertEquals(DateFormatter.format(diary, day(-4, 0), true, false, false, false) + " - "
				+ DateFormatter.format(diary, day(-3, 235959), true, false, false, false), title.getText().toString());
	}

	@Test
	public void checkBoxesRecordTakenAndMissedDosesWithStockHistoryAndNextTime() {
		// Stock starts at 10; the three reminders sort by time as rows 0, 1 and 2.
		TestData.set("drugs", aspirin, "numLeft", 10);
		long once = TestData.insertReminder(ann.id, "Aspirin", at(0, -3, 0), 0);
		long missed = TestData.insertReminder(ann.id, "Aspirin", at(0, -2, 0), 0);
		long repeating = TestData.insertReminder(ann.id, "Aspirin", at(0, 1, 0), 8 * HOUR);
		TestData.set("reminders", repeating, "autoAdjustTime", 1);
		DiaryActivity diary = open("Aspirin", 0);

		click(row(diary, 0), R.id.checkBox);
		// Ticking taken stores a time of about now and takes away one unit: 10 becomes 9.
		assertTrue(Long.parseLong(value("reminders", once, "hasTaken")) >= at(0, 0, -1));
		assertEquals(9, Double.parseDouble(value("drugs", aspirin, "numLeft")), 0);
		assertTrue(rows(diary).get(0).contains("Took: "));

		click(row(diary, 1), R.id.checkBoxMissed);
		// Ticking missed stores a negative hasTaken and missed=1, and leaves the stock at 9.
		assertTrue(Long.parseLong(value("reminders", missed, "hasTaken")) < 0);
		assertEquals("1", value("reminders", missed, "missed"));
		assertEquals(9, Double.parseDouble(value("drugs", aspirin, "numLeft")), 0);

		// due is read before the tick so the history entry can be matched against it.
		long due = Long.parseLong(value("reminders", repeating, "date"));
		click(row(diary, 2), R.id.checkBox);
		// A repeating reminder records its doses in takenHistory as "taken>due:" entries. This
		// tick appends the due key and lowers the stock to 8. With autoAdjustTime set, the next
		// date is measured from the take rather than from the old due time.
		assertTrue(value("reminders", repeating, "takenHistory").endsWith(">" + due + ":"));
		assertEquals(8, Double.parseDouble(value("drugs", aspirin, "numLeft")), 0);
		// Counted again from now: about 8 hours on.
		assertTrue(Long.parseLong(value("reminders", repeating, "date")) >= at(0, 8, -1));
	}

	@Test
	public void masterCheckBoxMarksAllPastRemindersTaken() {
		// Yesterday and an hour ago are in the past; two hours ahead is in the future and keeps
		// the column default of 0.
		long first = TestData.insertReminder(ann.id, "Aspirin", at(-1, 0, 0), 0);
		long second = TestData.insertReminder(ann.id, "Aspirin", at(0, -1, 0), 0);
		long future = TestData.insertReminder(ann.id, "Aspirin", at(0, 2, 0), 0);
		DiaryActivity diary = open("Aspirin", 0);

		diary.findViewById(R.id.checkBoxMaster).performClick();
		idle();

		assertTrue(Long.parseLong(value("reminders", first, "hasTaken")) > 0);
		assertTrue(Long.parseLong(value("reminders", second, "hasTaken")) > 0);
		assertEquals("0", value("reminders", future, "hasTaken"));
	}

	@Test
	public void arrowsStepARepeatingReminderThroughItsFutureDoses() {
		long due = at(0, 1, 0);
		// Doses every six hours from one hour ahead: the right arrow moves the row to seven hours
		// ahead, and the left arrow moves it back to one hour.
		TestData.insertReminder(ann.id, "Aspirin", due, 6 * HOUR);
		DiaryActivity diary = open("Aspirin", 0);
		String dose = time(due, !DateFormatter.isSameDay(due, DateFormatter.now()));
		assertTrue(rows(diary).get(0).contains(dose));

		click(row(diary, 0), R.id.arrow_right);
		assertTrue(rows(diary).get(0).contains(time(at(0, 7, 0), !DateFormatter.isSameDay(at(0, 7, 0), DateFormatter.now()))));
		click(row(diary, 0), R.id.arrow_left);
		assertTrue(rows(diary).get(0).contains(dose));
		// A further left arrow would go before the next dose, so the row stays put and a toast
		// says that only future reminders are shown.
		click(row(diary, 0), R.id.arrow_left);
		assertTrue(rows(diary).get(0).contains(dose));
		assertEquals(diary.getString(R.string.only_future_reminders), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bulkDeleteRemovesTheTickedRemindersAndTheirAlarms() {
		long kept = TestData.insertReminder(ann.id, "Aspirin", at(-1, 0, 0), 0);
		long past = TestData.insertReminder(ann.id, "Aspirin", at(0, -1, 0), 0);
		long future = TestData.insertReminder(ann.id, "Aspirin", at(0, 2, 0), 0);
		// One alarm is scheduled among the three reminders; after rows 1 and 2 are deleted none
		// remains, so deleting a reminder also cancels its alarm.
		AccountsActivity.rescheduleAlarms(RuntimeEnvironment.getApplication(), false, "test");
		AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		DiaryActivity diary = open("Aspirin", 0);

		// Row 0 is the reminder kept from yesterday; rows 1 and 2 are ticked, and the confirm
		// dialog's positive button deletes them.
		click(row(diary, 1), R.id.bulkDeleteCheckBox);
		click(row(diary, 2), R.id.bulkDeleteCheckBox);
		diary.findViewById(R.id.bulkDeleteFL).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(1, rows(diary).size());
		// value returns null for a row that no longer exists.
		assertTrue(value("reminders", kept, "id") != null);
		assertNull(value("reminders", past, "id"));
		assertNull(value("reminders", future, "id"));
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
	}

	@Test
	public void openedWithDosesToRecordItMarksThePastRemindersTakenByItself() {
		long past = TestData.insertReminder(ann.id, "Aspirin", at(0, -1, 0), 0);
		// tookMissed 1 records the past dose without any click once the looper runs.
		open("Aspirin", 1);
		idle();
		assertTrue(Long.parseLong(value("reminders", past, "hasTaken")) > 0);
	}

	@Test
	public void repeatingReminderShowsItsNextDoseOnItsWeekDaysAndItsPastDosesAsRecords() {
		// Daily doses at 08:00 starting five days ago are limited to one weekday, the one three
		// days ahead. The weekday is written in Calendar numbering, where Sunday is 1, with a
		// trailing comma.
		long daily = TestData.insertReminder(ann.id, "Aspirin", day(-5, 80000), 24 * HOUR);
		Calendar inThreeDays = DateFormatter.toCalendar(day(3, 80000));
		TestData.set("reminders", daily, "weekdays", inThreeDays.get(Calendar.DAY_OF_WEEK) + ",");
		long takenAt = day(-2, 80500);
		// The history holds one entry: taken at 08:05 two days ago, for that day's 08:00 dose.
		TestData.set("reminders", daily, "takenHistory", takenAt + ">" + day(-2, 80000) + ":");

		List<String> rows = rows(open("Aspirin", 0));

		// Opening the diary shows the next dose on the allowed weekday, three days ahead, plus the
		// past record. The history is emptied and moved into a new reminder row whose
		// generatorReminderId is the daily reminder, with the dose time as date and the taken time
		// as hasTaken.
		assertEquals(2, rows.size());
		assertTrue(rows.get(0), rows.get(0).contains(time(day(3, 80000), true)));
		assertTrue(rows.get(1), rows.get(1).contains("Took: " + time(takenAt, true)));
		assertEquals("", value("reminders", daily, "takenHistory"));
		try (Cursor c = TestData.db().query("reminders", null, "generatorReminderId=" + daily, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(day(-2, 80000), c.getLong(c.getColumnIndexOrThrow("date")));
			assertEquals(takenAt, c.getLong(c.getColumnIndexOrThrow("hasTaken")));
		}
	}
}
