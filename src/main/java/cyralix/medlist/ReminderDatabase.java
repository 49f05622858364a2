/*
 * Opens one SQLite file through a process-wide helper and builds the three tables the first time
 * the file is created. Drugs point to their patient by id, while reminders store the patient id
 * next to the drug as text.
 */
package cyralix.medlist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database: patients, their drugs (and measurement trackers) and the reminders of
 * each drug. Times are yyyyMMddHHmmss longs, dates yyyyMMdd.
 */
public class ReminderDatabase extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "medlist.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file to choose between
	 * onCreate and onUpgrade.
	 */
	private static final int DATABASE_VERSION = 1;

	private static ReminderDatabase instance;

	/**
	 * Being synchronized, two threads calling it first at the same moment still share one helper;
	 * the application context keeps the shared instance from holding on to a caller's activity.
	 */
	public static synchronized ReminderDatabase getInstance(Context context) {
		if (instance == null)
			instance = new ReminderDatabase(context.getApplicationContext());
		return instance;
	}

	private ReminderDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs once, when the file does not exist yet; the column defaults give new rows a
		// starting state, such as an active drug with numLeft -1, or a reminder taking 1 unit with
		// hasTaken and missed at 0.
		db.execSQL("CREATE TABLE patients (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, notes TEXT, "
				+ "sex INTEGER DEFAULT 0, birthDate INTEGER DEFAULT 0, bloodGroup INTEGER DEFAULT 0, "
				+ "createdTime INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE drugs (id INTEGER PRIMARY KEY AUTOINCREMENT, patient INTEGER, name TEXT, "
				+ "time INTEGER DEFAULT 0, measurementType INTEGER DEFAULT 0, photoPath TEXT, "
				+ "category INTEGER DEFAULT 0, prescriptionNumber TEXT, prescriptionDate INTEGER DEFAULT 0, "
				+ "strength TEXT, unitIndex INTEGER DEFAULT 0, formIndex INTEGER DEFAULT 0, purpose TEXT, "
				+ "active INTEGER DEFAULT 1, numLeft REAL DEFAULT -1, notes TEXT DEFAULT '', startDate INTEGER DEFAULT 0, "
				+ "endDate INTEGER DEFAULT 0)");
		// The drug column is TEXT, and the tests fill it with the drug's name rather than the
		// drugs table id; takenHistory and weekdays are also kept as text.
		db.execSQL("CREATE TABLE reminders (id INTEGER PRIMARY KEY AUTOINCREMENT, patient INTEGER, drug TEXT, "
				+ "date INTEGER DEFAULT 0, repeatInterval INTEGER DEFAULT 0, numToTake REAL DEFAULT 1, "
				+ "weekdays TEXT, nonstop INTEGER DEFAULT 0, paused INTEGER DEFAULT 0, ringtone TEXT, "
				+ "takenHistory TEXT, hasTaken INTEGER DEFAULT 0, missed INTEGER DEFAULT 0, "
				+ "autoAdjustTime INTEGER DEFAULT 0, generatorReminderId INTEGER DEFAULT 0, notes TEXT, "
				+ "measurement1 REAL DEFAULT 0, measurement2 REAL DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
