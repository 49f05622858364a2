/*
 * Helpers for Robolectric tests that work on the app's database and screens. freshDatabase must
 * come first in each test: it records the moment at() counts from, drops the ReminderDatabase
 * singleton by reflection and empties FileProvider's cache, so later getInstance calls serve the
 * current test's application. The insert helpers write rows straight into tables and return their
 * ids, and set, one and value change or read them back. menuOf, menuList and pick drive the popup
 * menu through the latest shown popup window, and Contacts answers every query with one fixed
 * contact.
 */
package cyralix.medlist;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.Calendar;

/** Test data: a fresh database for each test, and rows put straight into it. */
class TestData
{
	/** The moment a test starts, from which at() counts, so that one time asked for twice is the same. */
	private static long testStart;

	/** The helper is a singleton: each test's app gets its own database file. */
	static SQLiteDatabase freshDatabase() throws Exception {
		// Set before anything else, so every at() in one test counts from the same moment. Without
		// a freshDatabase call it stays 0, and at() counts from the epoch.
		testStart = System.currentTimeMillis();
		// The stored helper is closed and then nulled, so the getInstance call below builds a new
		// one for this test's application instead of handing back the previous test's.
		Field instance = ReminderDatabase.class.getDeclaredField("instance");
		instance.setAccessible(true);
		if (instance.get(null) != null)
			((ReminderDatabase) instance.get(null)).close();
		instance.set(null, null);
		// FileProvider keeps the folders of the first app it served; each test's app has its own.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		// The writable database of the new helper, bound to this test's application.
		return ReminderDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	/**
	 * Returns the new row's id, or -1 when SQLiteDatabase.insert fails.
	 */
	static long insertPatient(String name) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		return ReminderDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase()
				.insert("patients", null, v);
	}

	/**
	 * unitIndex and formIndex are stored as given, unchecked. The result is the row id, or -1 on
	 * failure.
	 */
	static long insertDrug(long patient, String name, String strength, int unitIndex, int formIndex) {
		ContentValues v = new ContentValues();
		v.put("patient", patient);
		v.put("name", name);
		v.put("strength", strength);
		v.put("unitIndex", unitIndex);
		v.put("formIndex", formIndex);
		return ReminderDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase()
				.insert("drugs", null, v);
	}

	/** A saved patient, as the screens pass it on in the extra "Patient". */
	static AccountsActivity.Patient patient(String name) {
		AccountsActivity.Patient patient = new AccountsActivity.Patient();
		patient.name = name;
		// The id comes from the inserted row, so the object matches what the database holds when a
		// screen receives it.
		patient.id = insertPatient(name);
		return patient;
	}

	/** A reminder of the drug due at time (yyyyMMddHHmmss), every repeatInterval ms (0: once). */
	static long insertReminder(long patient, String drug, long time, long repeatInterval) {
		ContentValues v = new ContentValues();
		v.put("patient", patient);
		v.put("drug", drug);
		v.put("date", time);
		v.put("repeatInterval", repeatInterval);
		return ReminderDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase()
				.insert("reminders", null, v);
	}

	/** Sets one column of the row with that id. */
	static void set(String table, long id, String column, Object value) {
		ContentValues v = new ContentValues();
		// Every value is passed in its String.valueOf text form, so the column's type decides how
		// the database keeps it.
		v.put(column, String.valueOf(value));
		// Only the row with that id changes. If there is none, the update touches nothing and
		// nothing signals it.
		db().update(table, v, "id=?", new String[] {String.valueOf(id)});
	}

	/** The first column of the first row of a query, or null. */
	static String one(String sql, String... args) {
		try (Cursor c = db().rawQuery(sql, args)) {
			// An empty result gives null, and so does a SQL NULL in the first cell, so the two
			// cases look alike.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	static SQLiteDatabase db() {
		return ReminderDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	static void setCurrentPatient(long id) {
		// commit() writes synchronously, so the id is stored before the next activity is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("user_input", 0).edit()
				.putLong("current_patient", id).commit();
	}

	/** Opens the overflow menu of the row-th drug on the main screen and returns the titles it shows. */
	static List<String> menuOf(AccountsActivity activity, int row) {
		ViewGroup drugs = activity.findViewById(R.id.drugsContainer);
		drugs.getChildAt(row).findViewById(R.id.drugMenuButton).performClick();
		// Runs what the click posted to the main looper, so the popup is showing before menuList
		// reads it.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = menuList(activity);
		List<String> titles = new ArrayList<>();
		// Titles come from each adapter item's toString in list order, so a title's index here is
		// the position pick clicks.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(list.getAdapter().getItem(i).toString());
		return titles;
	}

	static ListView menuList(AccountsActivity activity) {
		// Reads the most recently shown popup, so this must run after the menu opened and before
		// any other popup appears. Its content is either the ListView itself or a group holding
		// one.
		View content = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
		return content instanceof ListView ? (ListView) content
				: (ListView) findFirst((ViewGroup) content, ListView.class);
	}

	/** Picks the item with that title from the open overflow menu. */
	static void pick(AccountsActivity activity, String title) {
		ListView list = menuList(activity);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).toString().equals(title)) {
				// The position doubles as the id, and no row view is passed.
				list.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		// Reached only when no item's title matched exactly.
		throw new AssertionError("no menu item " + title);
	}

	/**
	 * Depth-first in child order, matching the whole text exactly. The group itself is never
	 * tested, only its descendants, and null means no match.
	 */
	static View findText(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof TextView && ((TextView) child).getText().toString().equals(text))
				return child;
			// A matching subtree is searched twice: once to test it and once to return the hit.
			if (child instanceof ViewGroup && findText((ViewGroup) child, text) != null)
				return findText((ViewGroup) child, text);
		}
		return null;
	}

	static View findFirst(ViewGroup group, Class<?> type) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// Every subclass of the type counts as a match.
			if (type.isInstance(child))
				return child;
			if (child instanceof ViewGroup && findFirst((ViewGroup) child, type) != null)
				return findFirst((ViewGroup) child, type);
		}
		return null;
	}

	/** The time key of the test's start moved by days, hours and minutes. */
	static long at(int days, int hours, int minutes) {
		// The fields are added in this order, each carrying into larger ones. For example, at(0,
		// 0, 90) is an hour and a half after the test started, possibly on the next day.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(testStart);
		cal.add(Calendar.DAY_OF_MONTH, days);
		cal.add(Calendar.HOUR_OF_DAY, hours);
		cal.add(Calendar.MINUTE, minutes);
		return DateFormatter.toTimeKey(cal);
	}

	/** One column of the row with that id, or null when there is no such row. */
	static String value(String table, long id, String column) {
		// Looks the row up by id, like set.
		try (Cursor c = db().query(table, new String[] {column}, "id=?",
				new String[] {String.valueOf(id)}, null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** The contacts app's data: the picked contact's name and email address. */
	public static class Contacts extends ContentProvider
	{
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor has exactly the requested columns in one row, whatever the uri or
			// selection: DISPLAY_NAME gets the name and every other column the address.
			MatrixCursor c = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < row.length; i++)
				row[i] = projection[i].equals(ContactsContract.Contacts.DISPLAY_NAME) ? "Nurse" : "nurse@example.com";
			c.addRow(row);
			return c;
		}

		/**
		 * The provider serves reads only: type lookup, insert, delete and update all return
		 * nothing.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The diary as a chart opens it (OnlyOneDrug "" as the main screen opens it), its loops run for a while. */
	static DiaryActivity openDiary(AccountsActivity.Patient patient, String onlyOneDrug, int tookMissed) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiaryActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("Patient", patient);
		intent.putExtra("TookMissed", tookMissed);
		intent.putExtra("OnlyOneDrug", onlyOneDrug);
		// setup() takes the activity to resumed with this intent, and the one-second idle runs the
		// work it posted before the test inspects it.
		DiaryActivity diary = Robolectric.buildActivity(DiaryActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return diary;
	}
}
