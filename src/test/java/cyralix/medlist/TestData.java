package cyralix.medlist;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Calendar;

/** Test data: a fresh database for each test, and rows put straight into it. */
class TestData
{
	/** The helper is a singleton: each test's app gets its own database file. */
	static SQLiteDatabase freshDatabase() throws Exception {
		Field instance = ReminderDatabase.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		return ReminderDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	static long insertPatient(String name) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		return ReminderDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase()
				.insert("patients", null, v);
	}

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
		v.put(column, String.valueOf(value));
		db().update(table, v, "id=?", new String[] {String.valueOf(id)});
	}

	static SQLiteDatabase db() {
		return ReminderDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	static void setCurrentPatient(long id) {
		RuntimeEnvironment.getApplication().getSharedPreferences("user_input", 0).edit()
				.putLong("current_patient", id).commit();
	}

	/** The time key of now moved by days, hours and minutes. */
	static long at(int days, int hours, int minutes) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, days);
		cal.add(Calendar.HOUR_OF_DAY, hours);
		cal.add(Calendar.MINUTE, minutes);
		return DateFormatter.toMillis(cal);
	}

	/** One column of the row with that id, or null when there is no such row. */
	static String value(String table, long id, String column) {
		try (android.database.Cursor c = db().query(table, new String[] {column}, "id=?",
				new String[] {String.valueOf(id)}, null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}
}
