/*
 * Runs the diary screen for one patient. It reads the patient's rows from the reminders table,
 * sorts them into pending, upcoming, taken and expanded history groups, and inflates one row view
 * per reminder: fifteen at first, then ten more each time the list is scrolled near its end. The
 * taken and missed check boxes, the snooze button and the edit dialogs write back through
 * updateReminderHistory, updateReminder and updateDrugCount, and they cancel, set or reschedule
 * alarms. Reminder times are long keys laid out as yyyyMMdd followed by six time-of-day digits. A
 * repeating reminder keeps its events in a colon-separated history string of
 * "takenTime>reminderTime" entries, where a negative taken time marks a missed dose. The patient,
 * preferences and database helper are static fields that onCreate sets before setupViews loads the
 * list, and the same on-screen list feeds the CSV, HTML and plain-text reports used for email,
 * export and printing.
 */
package cyralix.medlist;
import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.transition.Explode;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;

import ca.antonious.materialdaypicker.MaterialDayPicker;

import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputLayout;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import cyralix.medlist.AccountsActivity.Drug;
import cyralix.medlist.AccountsActivity.Patient;
import cyralix.medlist.AccountsActivity.Reminder;

import feedback.Messages;
import feedback.Toaster;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import noman.weekcalendar.WeekCalendar;
import noman.weekcalendar.fragment.WeekFragment;
import noman.weekcalendar.listener.OnDateClickListener;
import noman.weekcalendar.listener.OnWeekChangeListener;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;


public class DiaryActivity extends AppCompatActivity implements SensorEventListener {
	/**
	 * Set in onCreate from ReminderDatabase.getInstance. Every query, update and delete in this
	 * class goes through it, so none of them may run before onCreate has assigned it.
	 */
	private static ReminderDatabase dbHelper;
	/**
	 * Static preferences from the "user_input" file. onCreate assigns them, and showPopupIfNeeded
	 * assigns them itself when an alarm arrives before any diary screen has been created.
	 */
	private static SharedPreferences prefs;
	private static SharedPreferences.Editor prefsEditor;
	/**
	 * The patient whose reminders are listed, read from the "Patient" extra by readIntentExtras.
	 * Its id limits every reminders query, it is part of every drug cache key, and onCreate
	 * finishes the screen when it is null.
	 */
	private static AccountsActivity.Patient patient;
	/**
	 * Read by processCheckBoxClick, which ignores a check change that was not made by a press when
	 * it comes less than 3000 ms after this time and pendingCount is 0.
	 */
	private static long lastCheckClickTime;
	private static long savedTime;
	/**
	 * Stays false until the first onResume, so refreshDiary skips the reload that would repeat the
	 * one setupViews has just done in onCreate.
	 */
	private boolean started;
	/**
	 * Time key of the last taken check. Because it is static, it is shared by every row, and the
	 * taken listener compares the current key against it.
	 */
	private static long lastTakenTime;

	/**
	 * Hex colors without alpha, reassigned by every renderReminderRow call from the light_red,
	 * green and orange resources. buildTakenHtml and the history dialog read them, and they stay
	 * null until at least one row has been rendered.
	 */
	String missedColor, tookColor, overdoseColor;
	/**
	 * Set to this in onCreate. The delayed runnables check activity.isFinishing() through it
	 * before they touch any view.
	 */
	Activity activity;
	
	private WebView webView;
	private TextView ringtoneLabel;
	private Button recordButton, listenButton;
	private CheckBox voiceCheckBox, vibrateCheckBox;
	
	/**
	 * recordedFile holds the voice message recorded or restored in the edit reminder dialog. When
	 * it is non-null at Update, it becomes the reminder's sound as a RECORDED_MESSAGE value.
	 */
	private MediaRecorder recorder;
	private File recordedFile;

	/**
	 * Spinner labels and their text colors, kept index-aligned with each other and with the filter
	 * spinner positions. Both are rebuilt only while initializingDiary is true.
	 */
	private ArrayList<String> filterNames;
	private ArrayList<Integer> colors;
	AlertDialog dialog = null;
	/**
	 * startSnoozeCountdown resets this to false each time it starts a pulse, and the pulse reposts
	 * itself only while it stays false.
	 */
	boolean dataChanged = false;
	boolean busy = false;
	private String searchText = "";
	/**
	 * Id taken from the SnoozeReminderId extra. The row with this id gets its snooze button
	 * clicked one second after it is added, and the field then goes back to -1 so later reloads do
	 * not click again.
	 */
	private int snoozeReminderId = -1;
	/**
	 * Taken and missed boxes of rows that are due and not yet recorded. They are added in pairs,
	 * so index i points at the same row in both lists. The master check box and the first-run
	 * tooltips walk these lists.
	 */
	private List<CheckBox> checkBoxes, missedCheckBoxes;
	/**
	 * Cache from a "patientId_name_dose_form" key to the drug found for it. A null result is
	 * cached as well, so a name with no drug is looked up only once.
	 */
	Map<String, AccountsActivity.Drug> drugsByName;
	/**
	 * Reminder id mapped to its row view for every row whose bulk delete box is checked. The
	 * delete bar is visible exactly while this map is non-empty.
	 */
	private Map<Long, View> bulkDeleteViews;
	/**
	 * Value of the TookMissed extra. When it is above 0, the master check box is clicked one
	 * second after setup, and the three-second guard in processCheckBoxClick no longer applies.
	 */
	private int pendingCount = 0;
	/**
	 * Time key of the day shown in day view. A week calendar tap sets it to yyyyMMdd times
	 * 1000000, which is midnight. hasReminder and advanceCalendarToRefCal measure against it.
	 */
	long displayDateTime;
	/**
	 * A nonzero filterStart or filterEnd bounds the reminder times listed by setupDiaryViews. The
	 * show-only-today switch resets both to 0.
	 */
	long periodStart, periodEnd, filterStart, filterEnd;
	AlertDialog alertDialog;
	MaterialCalendarView calendarView;
	TimePicker timePicker;
	DatePicker datePicker;
	/**
	 * currentDialog is the open edit dialog. Each edit method returns early while it shows, so
	 * only one of them is open at a time. dateTimeDialog is rebuilt by createDateTimeDialog for
	 * every edit.
	 */
	Dialog currentDialog, dateTimeDialog;

	/**
	 * Swipe listener that hides the top bar on an upward swipe and shows it on a downward one. It
	 * is replaced in setupViews and onResume so that its gesture state starts fresh.
	 */
	View.OnTouchListener touchListener = createSwipeListener();
	/**
	 * Null means the week calendar still has to be set up. setupDiaryViews then schedules
	 * setupWeekCalendar, and both the mode switch and onNewIntent reset it to null.
	 */
	WeekCalendar weekCalendar = null;
	private boolean paused = false;
	/**
	 * Runs the pulse runnables of startSnoozeCountdown on the thread that created the activity.
	 */
	Handler handler = new Handler();
	/**
	 * True only while setCheckStates sets the two boxes of a row. Both check listeners return at
	 * once while it is true, so restoring a state records nothing.
	 */
	private boolean suppressChecks = false;
	private String pendingText = "";
	/**
	 * The grey that renderReminderRow uses for every text and status color of a row that is
	 * checked, paused or of an inactive drug.
	 */
	String defaultColorHex = "#999999";
	/**
	 * Cache of dose totals per drug, filled by numTakenWithinHours and read back on later calls
	 * instead of querying again.
	 */
	Map<AccountsActivity.Drug, Double> amountByDrug = new HashMap<AccountsActivity.Drug, Double>();

	/**
	 * Decides whether a reminder belongs on the displayed day. A one-time reminder matches by its
	 * own day. A repeating one is moved by advanceCalendarToRefCal to an occurrence from that day
	 * on, and then it must fall on that day and start no later than it. That move also skips
	 * occurrences that are not after now, so a day already past never matches a repeating
	 * reminder.
	 */
	private boolean hasReminder(AccountsActivity.Reminder reminder) {
		if (reminder.repeatInterval == 0) {
			return DateFormatter.isSameDay(reminder.time, displayDateTime);
		} else {
			Calendar cal = DateFormatter.toCalendar(reminder.time);
			advanceCalendarToRefCal(reminder, cal);
			Log.e("Rou", "advanced cal: " + DateFormatter.toTimeKey(cal) + " refDT: " + displayDateTime + " start: " + reminder.startTime);
			// The start test lets the start day itself pass even when the start time is later that
			// day. With displayDateTime at midnight and a 10:00 start on the same day, the
			// comparison fails but isSameDay passes.
			boolean hasReminder = DateFormatter.isSameDay(DateFormatter.toTimeKey(cal), displayDateTime)
					&& (displayDateTime >= reminder.startTime || DateFormatter.isSameDay(displayDateTime, reminder.startTime));
			Log.e("Rou", "hasReminder: " + hasReminder);
			return hasReminder;
		}
	}

	/**
	 * Posts a reveal of the empty-reminders view 200 ms later, and skips it if the screen is
	 * finishing by then. The notes dialog's dismiss listener is the caller.
	 */
	private void showEmptyRemindersDelayed() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (activity.isFinishing()) {
					return;
				}
				AccountsActivity.revealView(findViewById(R.id.emptyReminders));
			}
		}, 200);
	}

	/**
	 * Builds a fresh date and time dialog and points the shared datePicker, timePicker and
	 * calendarView fields at its pickers. Callers must run it before they preset or read those
	 * fields. Each call replaces the pickers of the previous dialog.
	 */
	final void createDateTimeDialog() {
		// create dateTimePicker Dialog
		dateTimeDialog = new AppCompatDialog(activity);
		dateTimeDialog.setContentView(R.layout.datetime_dialog);

		datePicker = (DatePicker) dateTimeDialog.findViewById(R.id.datePicker);
		AccountsActivity.stylePicker(datePicker);
		timePicker = (TimePicker) dateTimeDialog.findViewById(R.id.timePicker);
		AccountsActivity.stylePicker(timePicker);
		// Follows the device's 12 or 24 hour setting, so the picker matches the clock format used
		// elsewhere on the device.
		timePicker.setIs24HourView(DateFormat.is24HourFormat(activity));
		calendarView = (MaterialCalendarView) dateTimeDialog.findViewById(R.id.calendarView);
	}

	// Due within the last 30 minutes and not yet recorded
	private boolean isPendingReminder(AccountsActivity.Reminder reminder, AccountsActivity.Drug drug) {
		// A null drug counts as active here, so a reminder whose name matches no drug can still be
		// pending.
		if (drug != null && drug.active <= 0) {
			return false;
		}
		// Pending means due at most 1800 seconds ago and not yet in the future. With a 9:00 due
		// time it is pending at 9:29 and not at 9:31. Inactive drugs (active 0 or less) and paused
		// reminders never count.
		return DateFormatter.toSeconds(DateFormatter.now()) - DateFormatter.toSeconds(reminder.time) <= 1800
				&& DateFormatter.now() >= reminder.time
				&& DateFormatter.now() >= reminder.rangeStart
				&& reminder.paused == 0
				&& ((reminder.repeatInterval == 0 && reminder.takenTime == 0)
				|| reminder.repeatInterval > 0
				&& reminder.paused == 0
				&& !AccountsActivity.isTakenAt(reminder, reminder.time));
	}

	/**
	 * Builds one line of the intake CSV in the column order of the header in buildMedicationCsv:
	 * name, due time, recorded time, status, drug description, units, frequency, reminder notes
	 * and drug notes. The fourth argument goes unchanged into the Status column.
	 */
	private String buildCsvRow(AccountsActivity.Reminder r, AccountsActivity.Drug drug, String dueTime, String date, String takenTime) {
		String notes = "", drugNotes = "";
		if (!TextUtils.isEmpty(r.notes)) {
			notes = r.notes;
		}
		drugNotes = "";
		// Read with isEmpty, so a non-null drug must carry non-null notes.
		if (drug != null && !drug.notes.isEmpty()) {
			drugNotes = drug.notes;
		}

		// Commas are removed from every text field so that buildDiaryContent can split cells on
		// commas. Newlines in notes become spaces so that one reminder stays on one line.
		return r.name.replace(",", "")  + "," + dueTime.replace(",", "") + "," + date.replace(",", "") + "," + takenTime + "," +
				describeDrug(drug).replace(",", "") + "," + r.units + "," +
				describeReminder(drug, r).replace(",", "") + "," + notes.replace(",", "").replace("\n", " ") + ","
				+ drugNotes.replace(",", "").replace("\n", " ") + "\n";
	}
	
	/**
	 * True for a reminder that is already due, paused, or deferred. setupDiaryViews sets deferred
	 * for reminders of inactive drugs. The Show upcoming filter drops every reminder for which
	 * this is true.
	 */
	private boolean isDeferred(AccountsActivity.Reminder reminder) {
		return reminder.time < DateFormatter.now() || reminder.paused > 0 || reminder.deferred;
	}
	
	/**
	 * Turns a cache file into a content URI through the FileProvider whose authority is the
	 * package name, grants read and write on it to this package, and appends it to uris for the
	 * email intent. Any failure is logged and that file is left out, so the email still carries
	 * the other attachments.
	 */
	private void addAttachmentUri(ArrayList<Uri> uris, File file) {
		try {
			Uri uri = FileProvider.getUriForFile(activity, getPackageName(), file);

			Log.i("Rou", "addFileUriForAttachment() URI: " + uri.toString());
			getContentResolver().insert(uri, null);
			Log.i("Rou", "addFileUriForAttachment() " + file.getPath() + " " + file.exists() + " " + file.getName() + " "
					+ file.length());
			grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			uris.add(uri);
		} catch (Throwable e) {
			Log.e("Rou", e.toString(), e);
		}
	}
	/**
	 * Sums the units of this drug taken inside its maxHours window, across all of the patient's
	 * reminders whose name matches without case. The result is cached per drug in amountByDrug.
	 * Code that records or edits a dose removes the drug from the cache first, so the next call
	 * queries again. A null drug or a maxHours of 0 or less returns 0 with no query and no cache
	 * entry.
	 */
	private double numTakenWithinHours(AccountsActivity.Drug drug) {
		double numTaken = 0;
		if (drug == null || drug.maxHours <= 0) {
			return numTaken;
		}
		if (amountByDrug.containsKey(drug)) {
			return amountByDrug.get(drug);
		}
		// The drug name is put into the selection with each single quote doubled, so a name
		// containing an apostrophe stays one SQL string.
		Cursor cc = dbHelper.getWritableDatabase()
				.query("reminders", new String[]{"*"}, "patient=" + patient.id + " AND drug='" + drug.name.replace("'", "''") + "' COLLATE NOCASE",
						new String[]{}, null, null, "date DESC");
		Log.i("Rou", "reminders table has " + cc.getCount() + " records for numTakenWithinHours().");

		if (cc.moveToFirst()) {
			do {
				AccountsActivity.Reminder reminder = AccountsActivity.reminderFromCursor(cc);
				numTaken += countTakenDoses(reminder, drug);
			} while (cc.moveToNext());
		}

		cc.close();
		amountByDrug.put(drug, numTaken);
		return numTaken;
	}
	/**
	 * How many rows may be inflated so far. setupDiaryViews sets it to at most 15, and the scroll
	 * listener raises it by 10 as the end of the list comes near.
	 */
	int maxLoadedReminders;
	/**
	 * Adds rows for screenReminders from the container's current child count up to
	 * maxLoadedReminders, so each call only appends the rows that are still missing. It runs 50 ms
	 * later on the container and then calls showReminderViews. For example, with 23 reminders the
	 * first pass adds rows 0 to 14, and a scroll that raises the limit to 25 adds rows 15 to 22.
	 */
	private void populateReminderList(final ViewGroup container, final boolean openKeyboard) {
		container.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (activity.isFinishing()) {
					return;
				}
				Log.i("Rou", "maxLoadedReminders=" + maxLoadedReminders);
				int i = container.getChildCount();

				for ( ; i < maxLoadedReminders && i < screenReminders.size(); i++) {
					if (i >= 0) {
						AccountsActivity.Reminder reminder = screenReminders.get(i);
						AccountsActivity.Drug drug = getDrugForReminder(reminder);

						addReminderView(container, reminder, drug, i);
					}
				}

				showReminderViews(container, openKeyboard);
			}
		}, 50);
	}
	/**
	 * The window is takenWithinHours times 3600 seconds, so 24 hours allows 86400. A one-time
	 * reminder counts by its taken time, a history entry by its reminder time, each compared by
	 * absolute value. drug must not be null here.
	 */
	private double countTakenDoses(AccountsActivity.Reminder reminder, AccountsActivity.Drug drug) {
		double amount = 0.0;
		// A one-time reminder counts in full or not at all. It adds its units only when its taken
		// time is positive and inside the window. A missed dose has a negative taken time and
		// never counts.
		if (reminder.repeatInterval == 0) {
			return reminder.takenTime > 0 && Math.abs(
					DateFormatter.nowSeconds() - DateFormatter.toSeconds(Math.abs(reminder.takenTime))) <= drug.maxHours * 3600 ? reminder.units : 0;
		}
		// Repeating reminders count one units value per taken history entry inside the window, so
		// several doses of one reminder add up.
		if (!TextUtils.isEmpty(reminder.history)) {
			// entries look like "takenTime>reminderTime", separated by ':'
			String[] takenTimesArray = reminder.history.split(":");
			for (int i = 0; i < takenTimesArray.length; i++) {
				try {
					// Entries without '>' carry no reminder time and are skipped. A malformed
					// number falls into the empty catch and is skipped too.
					if (takenTimesArray[i].contains(">")) {
						String[] pair = takenTimesArray[i].split(">");
						long takenTime = Long.parseLong(pair[0]);
						long reminderTime = Long.parseLong(pair[1]);
						// Only taken entries add. For example, with maxHours 24 and units 2, taken
						// entries whose reminder times lie 5 and 30 hours back add 2 in total,
						// because 30 hours is more than 86400 seconds.
						if (takenTime > 0 && Math.abs(
								DateFormatter.nowSeconds() - DateFormatter.toSeconds(Math.abs(reminderTime))) <= drug.maxHours * 3600) {
							amount += reminder.units;
						}
					}
				} catch (Throwable e) {
				}
			}
		}
		return amount;
	}
	/**
	 * Inflates one reminder row and wires all of its controls, then appends it to the container.
	 * The drug may be null when no drug matches the reminder's name, dose and form. The row id is
	 * the reminder's index in screenReminders, and startSnoozeCountdown fills the row's texts
	 * before the row is added.
	 */
	private void addReminderView(final ViewGroup container, final AccountsActivity.Reminder reminder, final AccountsActivity.Drug drug, int pos) {
		final ViewGroup reminderView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.list_item_reminder, container, false);
		reminderView.setId(pos);
		final boolean isMeasurement = isMeasurementReminder(reminder, drug);

		LinearLayout layout = ((LinearLayout) reminderView.findViewById(R.id.elel0));
		// The background tint is one of three fixed colors: measurements first, then reminders
		// with a positive overdoseCount, then all others.
		if (isMeasurement) {
			layout.getBackground().setColorFilter(-2818820, PorterDuff.Mode.SRC_ATOP);
		} else if (reminder.overdoseCount > 0) {
			layout.getBackground().setColorFilter(-5892, PorterDuff.Mode.SRC_ATOP);
		} else {
			layout.getBackground().setColorFilter(-3742977, PorterDuff.Mode.SRC_ATOP);
		}

		// The opaque alpha is ORed in so that a stored RGB value draws fully, and a color of 0
		// hides the dot. With a null drug the field access throws, and the catch leaves the dot as
		// inflated.
		try {
			TextView textViewColor = (TextView) reminderView.findViewById(R.id.n1);
			GradientDrawable shapeDrawable = (GradientDrawable) textViewColor.getBackground();
			shapeDrawable.setColor(0xFF000000 | drug.color);
			textViewColor.setVisibility(drug.color != 0 ? View.VISIBLE : View.GONE);
		} catch (Throwable e) {
		}

		// - Drug Image
		Button photoButton = (Button) reminderView.findViewById(R.id.button1);
		// A photo is loaded only when the button is clicked, which hides the placeholder and shows
		// the image view in its place.
		if (drug != null && drug.photoPath != null && !drug.photoPath.isEmpty()) {
			photoButton.setVisibility(View.VISIBLE);
			photoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					reminderView.findViewById(R.id.placeholderView).setVisibility(View.GONE);
					ImageView imageView = (ImageView) reminderView.findViewById(R.id.drugImageView);
					imageView.setVisibility(View.VISIBLE);
					AccountsActivity.loadImage(imageView, drug.photoPath, true);
				}
			});
		} else {
			photoButton.setVisibility(View.GONE);
		}

		// Bulk delete
		CheckBox bulkDeleteCheckBox = (CheckBox) reminderView.findViewById(R.id.bulkDeleteCheckBox);
		// The map is created on the first check. While it holds any row the delete bar shows, and
		// its click asks for confirmation, naming the size of the selection at the time of the
		// click.
		bulkDeleteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (bulkDeleteViews == null) {
					bulkDeleteViews = new HashMap<Long, View>();
				}
				if (isChecked) {
					bulkDeleteViews.put(reminder.id, reminderView);
				} else {
					bulkDeleteViews.remove(reminder.id);
				}
				if (bulkDeleteViews.size() > 0) {
					findViewById(R.id.bulkDeleteFL).setVisibility(View.VISIBLE);
					findViewById(R.id.bulkDeleteFL).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							new AlertDialog.Builder(activity).setTitle(R.string.delete_confirmation)
									.setMessage(getString(R.string.bulk_delete_message) + " " + bulkDeleteViews.size() + " reminders will be deleted.")
									.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
											// Each selected row is removed from the container and
											// its reminder deleted with smallDelete true, so a row
											// that fails to delete shows a toast. The empty view
											// appears once no rows are left.
											for (Map.Entry<Long, View> entry : bulkDeleteViews.entrySet()) {
												container.removeView(entry.getValue());
												deleteReminder(entry.getKey(), true);
											}
											bulkDeleteViews.clear();
											findViewById(R.id.bulkDeleteFL).setVisibility(View.GONE);
											if (container.getChildCount() == 0) {
												findViewById(R.id.emptyReminders).setVisibility(View.VISIBLE);
											}
										}
									}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
										}
									}).show();
						}
					});
				} else {
					findViewById(R.id.bulkDeleteFL).setVisibility(View.GONE);
				}
			}
		});

		Button notesButton = (Button) reminderView.findViewById(R.id.notes);

		// Only a one-time measurement gets the measurement and notes label. The button is made
		// visible when no reading is stored yet, and the photo button is always hidden for
		// measurements.
		if (isMeasurement) {
			if (reminder.repeatInterval == 0) {
				notesButton.setText(R.string.measurement_and_notes);
				if (reminder.measurement1 == 0 && reminder.measurement2 == 0) {
					notesButton.setVisibility(View.VISIBLE);
					notesButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showNotesDialog(reminder, drug, reminderView, isMeasurement);
						}
					});
				}
			}
			photoButton.setVisibility(View.GONE);
			reminderView.requestLayout();
		}

		// Handle showing the Snooze button
		final Button snoozeButton = (Button) reminderView.findViewById(R.id.snooze);
		// Snooze shows for a pending reminder and for the one named by the SnoozeReminderId extra.
		// For that one the button is clicked a second later, so its snooze dialog opens by itself.
		if (isPendingReminder(reminder, drug) || reminder.id == snoozeReminderId) {
			setupSnoozeButton(reminder, snoozeButton);
			startSnoozeCountdown(reminder, isMeasurement, reminderView, drug);

			if (reminder.id == snoozeReminderId) {
				Log.i("Rou", "SnoozeReminderId: " + snoozeReminderId);
				snoozeButton.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (activity.isFinishing()) {
							return;
						}
						snoozeButton.performClick();
						snoozeReminderId = -1;
					}
				}, 1000);
			}
		}

		// All three content areas share the swipe listener, so a swipe that starts on a row still
		// moves the top bar.
		layout = ((LinearLayout) reminderView.findViewById(R.id.elel1));
		layout.setOnTouchListener(touchListener);
		layout = ((LinearLayout) reminderView.findViewById(R.id.elel2));
		layout.setOnTouchListener(touchListener);
		layout = ((LinearLayout) reminderView.findViewById(R.id.elel3));
		layout.setOnTouchListener(touchListener);

		// Only taps on the first area go to ReminderOptionsClickListener, along with this row's
		// reminder, view, drug and container.
		layout = ((LinearLayout) reminderView.findViewById(R.id.elel1));
		layout.setOnClickListener(new ReminderOptionsClickListener(this, reminder, isMeasurement,
				reminderView, drug, container));

		final CheckBox takenCheckBox = (CheckBox) reminderView.findViewById(R.id.checkBox);
		final CheckBox missedCheckBox = (CheckBox) reminderView.findViewById(R.id.checkBoxMissed);
		// Sets both boxes from the recorded timestamp of the current occurrence before the
		// listeners are attached, so the initial state records nothing.
		setCheckStates(reminder, reminderView);

		// A row joins the master check box lists when it is due, has no record yet (a repeat not
		// taken at its current time, or a one-time reminder with no taken time), is not paused,
		// belongs to an active or missing drug, and is not marked missed.
		if (reminder.time <= DateFormatter.now()
				&& ((reminder.repeatInterval > 0 && !AccountsActivity.isTakenAt(reminder, reminder.time))
				|| reminder.takenTime == 0) && reminder.paused == 0
				&& (drug == null || drug.active > 0) && !missedCheckBox.isChecked()) {
			checkBoxes.add(takenCheckBox);
			missedCheckBoxes.add(missedCheckBox);
		}

		// Renders the row's text. A pending reminder gets the pulsing date color, and the others
		// get the normal colors.
		startSnoozeCountdown(reminder, isMeasurement, reminderView, drug);

		takenCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Changes made by setCheckStates return here without recording anything.
				if (suppressChecks) {
					return;
				}
				Log.i("Rou", "checkBoxClicked after " + (DateFormatter.nowMillis() - lastCheckClickTime));
				// Checking taken clears a checked missed box first. That change reaches the missed
				// listener with false, which removes the missed entry before the taken one is
				// recorded below.
				if (isChecked) {
					missedCheckBox.setChecked(false);
					// The call below runs only when the current key has moved past lastTakenTime,
					// which is shared by all rows. Several taken checks within the same second
					// therefore trigger it once.
					if (DateFormatter.now() >= lastTakenTime + 1) {
						ff.a_2.f(activity, " Recorded as Taken! ");
					}
					lastTakenTime = DateFormatter.now();
				}
				processCheckBoxClick(isChecked, takenCheckBox, drug, isMeasurement, reminder, reminderView, false);
			}
		});

		missedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (suppressChecks) {
					return;
				}
				// A checked missed box never touches the drug count, since processCheckBoxClick
				// skips inventory for missed changes.
				Log.i("Rou", "checkBoxMissedClicked after " + (DateFormatter.nowMillis() - lastCheckClickTime));
				if (isChecked) {
					takenCheckBox.setChecked(false);
					ff.a_2.d(activity, " Recorded as Missed! ");
				}
				processCheckBoxClick(isChecked, takenCheckBox, drug, isMeasurement, reminder, reminderView, true);
			}
		});

		ImageButton prevButton = (ImageButton) reminderView.findViewById(R.id.arrow_left);
		ImageButton nextButton = (ImageButton) reminderView.findViewById(R.id.arrow_right);
		// The arrows appear only for active repeats shorter than a day. They step the row through
		// its occurrences by changing the reminder's time in memory, not in the database.
		final boolean isRepeatedReminder = reminder.repeatInterval > 0 && reminder.repeatInterval < DateUtils.DAY_IN_MILLIS
				&& reminder.paused <= 0 && (drug == null || drug.active > 0);
		prevButton.setVisibility(isRepeatedReminder ? View.VISIBLE : View.GONE);
		nextButton.setVisibility(isRepeatedReminder ? View.VISIBLE : View.GONE);

		if (isRepeatedReminder) {
			prevButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Calendar prevCal = DateFormatter.toCalendar(reminder.time);
					prevCal.add(Calendar.SECOND, (int) (-reminder.repeatInterval / 1000)); // rewind back one occurrence
					long prevDateTime = DateFormatter.toTimeKey(prevCal);
					
					// Stepping back stops at the present. With a 6-hour repeat at 14:00 and now at
					// 9:00, one step gives 8:00, which is before now, so the toast shows and the
					// time stays at 14:00.
					if (prevDateTime >= DateFormatter.now()) {
						reminder.time = DateFormatter.toTimeKey(prevCal);
						setCheckStates(reminder, reminderView);
						startSnoozeCountdown(reminder, isMeasurement, reminderView, drug);
					} else {
						 showToast(getString(R.string.only_future_reminders));
					}
				}
			});

			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Calendar cal = DateFormatter.toCalendar(reminder.time);
					// Stepping forward has no limit. The interval is converted to whole seconds in
					// an int before it is added.
					cal.add(Calendar.SECOND, (int) (reminder.repeatInterval / 1000));
					reminder.time = DateFormatter.toTimeKey(cal);

					setCheckStates(reminder, reminderView);
					startSnoozeCountdown(reminder, isMeasurement, reminderView, drug);
				}
			});
		}

		container.addView(reminderView);
	}

	/**
	 * Builds the report HTML for the chosen sections and gives it to an off-screen WebView, which
	 * prints once the page has finished loading.
	 */
	private void printReport(boolean medicationAdherence, boolean measurements) {
		String html = buildDiaryHtml(medicationAdherence, measurements);
		loadHtmlForPrint(html);
	}

	// moves calendar to the reminder's next matching occurrence from the display day on, not before its range start
	private void advanceCalendarToRefCal(AccountsActivity.Reminder reminder, final Calendar calendar) {
		Log.e("Rou", "advance refCal interval " + reminder.repeatInterval);
		if (reminder.repeatInterval <= 0) {
			return;
		}
		// refCal is the displayed day at 00:00:00, and refCal2, seven days later, limits the
		// weekday search below.
		Calendar refCal = DateFormatter.toCalendar(displayDateTime);
		DateFormatter.copyDate(calendar, refCal, false);
		refCal.set(Calendar.HOUR_OF_DAY, 0);
		refCal.set(Calendar.MINUTE, 0);
		refCal.set(Calendar.SECOND, 0);
		Calendar refCal2 = DateFormatter.toCalendar(DateFormatter.toTimeKey(refCal));
		refCal2.add(Calendar.DAY_OF_MONTH, 7);
		// A reminder stored at or after the displayed day is first stepped back until it is not
		// past refCal, then forward to the first occurrence at or after it. With a 12-hour
		// interval, a base of 20:00 on the 15th and the 12th displayed, it goes back to 20:00 on
		// the 11th and then forward to 8:00 on the 12th.
		if (reminder.time >= displayDateTime) {
			while (calendar.compareTo(refCal) > 0) {
				calendar.add(Calendar.SECOND, (int) (-reminder.repeatInterval / 1000));
			}
		}
		while (calendar.compareTo(refCal) < 0) {
			calendar.add(Calendar.SECOND, (int) (reminder.repeatInterval / 1000));
		}
		// The occurrence then keeps moving until it is after now and on one of the reminder's
		// weekdays. Past seven days beyond the displayed day, it logs and stops at the last step.
		Calendar now = Calendar.getInstance();
		while (calendar.compareTo(now) <= 0 || !AccountsActivity.matchesWeekday(calendar, reminder)) {
			calendar.add(Calendar.SECOND, (int) (reminder.repeatInterval / 1000));
			if (calendar.compareTo(refCal2) > 0) {
				AccountsActivity.logError("advanceCalendarToRefCal error: "
						+ calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()).toUpperCase() + " not found in: "
						+ reminder.weekdays);
				break;
			}
		}
		
		// An occurrence before rangeStart is replaced by rangeStart itself.
		long calTime = DateFormatter.toTimeKey(calendar);
		if (calTime < reminder.rangeStart) {
			calendar.setTimeInMillis(DateFormatter.toCalendar(reminder.rangeStart).getTimeInMillis());
		}
	}


    /**
     * The most recent notes, email or report dialog. onActivityResult and onSensorChanged write
     * into its fields while it is showing.
     */
    private AppCompatDialog lastDialog = null;
    /**
     * True shows only the day picked on the week calendar, and false lists all reminders at their
     * next occurrences. It starts from the show_only_todays_reminders preference and is forced
     * false for a single drug or the upcoming filter.
     */
    boolean inMonthView = false;
    /**
     * True for the Show upcoming filter, spinner position 1 or the OnlyUpcomingReminders extra.
     * Reminders that are already due, paused or deferred are then left out.
     */
    boolean filterDuplicates = false;
    /**
     * Drug name from the OnlyOneDrug extra. When it is set, the query is limited to that drug and
     * the title names it.
     */
    private String onlyOneDrug = "";
    /**
     * Kept so that the next reload can remove it before adding its own. Otherwise each reload
     * would stack another scroll listener on the same scroll view.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    /**
     * Overlay shown during reloads. Its empty click listener takes the taps that would otherwise
     * reach the views beneath it.
     */
    FrameLayout progressBarHolder;

    /**
     * Static time key of the day to open on, taken from target_datetime or now. showPopupIfNeeded
     * also writes it into the popup message between markers.
     */
    private static long lastRefreshTime;
    /**
     * Where the last touch on the body image went down, used to tell a tap from a drag.
     */
    private float touchDownX;
    private float touchDownY;

    /**
     * True while the filter spinner is being rebuilt. It is set again before each full reload and
     * cleared by the spinner's first selection callback, so that callback never starts a second
     * reload.
     */
    boolean initializingDiary = true;

    /**
     * Sets up the screen after the intent has been read: view mode, title, master check box, the
     * show-only-today switch, swipe listeners and first-run hints, and it loads the list. Both
     * onCreate and onNewIntent run it.
     */
    private void setupViews() {
        inMonthView = prefs.getBoolean("show_only_todays_reminders", true);
        // A single drug or the upcoming filter needs the whole list, so day view is turned off for
        // them.
        if (!onlyOneDrug.isEmpty() || filterDuplicates) inMonthView = false;

        if (onlyOneDrug.isEmpty()) {
            ((TextView)findViewById(R.id.textView1)).setText(Html.fromHtml("<font color=\"#00006A\">"
                    + AccountsActivity.getPatientName(activity, patient, true) + "</font>"));
        } else {
            ((TextView)findViewById(R.id.textView1)).setText(getString(R.string.list_of_reminders)
                    + " " + onlyOneDrug);
        }

        CheckBox checkBoxMaster = findViewById(R.id.checkBoxMaster);
        checkBoxMaster.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only rows with neither box checked are clicked, so unchecking the master does
                // nothing and rows already taken or missed keep their state. Each performClick
                // goes through the taken listener and records a dose at the current time.
                if (checkBoxes != null) {
                    for (int i = 0; i < checkBoxes.size(); i++) {
                        if (isChecked && !checkBoxes.get(i).isChecked()
                                && !missedCheckBoxes.get(i).isChecked()) {
                            checkBoxes.get(i).performClick();
                            Log.e("Rou", "checkBoxMaster performClick");
                        }
                    }
                }
            }
        });

        // onDestroy clears this flag and onResume sets it again.
        AccountsActivity.isDiaryOpen = true;
        progressBarHolder = findViewById(R.id.progressBarHolder);
        progressBarHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { }
        });
        // The list opens on the target day from the intent. WeekFragment's static list of text
        // views is cleared before the reload.
        displayDateTime = lastRefreshTime;
        WeekFragment.textViewList.clear();
        reloadDiary("");

        // When the intent asked for pending actions, this clicks the master box a second later.
        clickMasterCheckBox();

            findViewById(R.id.onlyTodaysSwitch).setVisibility(View.VISIBLE);
            ((Switch) findViewById(R.id.onlyTodaysSwitch)).setChecked(inMonthView);

        ((Switch) findViewById(R.id.onlyTodaysSwitch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The overlay shows and the window ignores touches until the reload completes.
                // showReminderViews and the end of setupDiaryViews clear both.
                if (progressBarHolder == null) return;
                progressBarHolder.setVisibility(View.VISIBLE);
                try {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                } catch (Throwable e) {
                    Log.e("Rou", e.toString(), e);
                }
                // Selections from the old list no longer match the rows that will be shown, so the
                // map is emptied and the bar hidden.
                if (bulkDeleteViews != null) bulkDeleteViews.clear();
                findViewById(R.id.bulkDeleteFL).setVisibility(View.GONE);
                progressBarHolder.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing()) return;
                        initializingDiary = true;
                        // Flips the field instead of reading isChecked, so it relies on the switch
                        // having been set from inMonthView above.
                        inMonthView = !inMonthView;
                        // A null weekCalendar makes the reload build the week calendar again.
                        weekCalendar = null;
                        displayDateTime = lastRefreshTime;
                        filterDuplicates = false;
                        filterStart = 0;
                        filterEnd = 0;
                        reloadDiary("");
                    }
                }, 100);
            }
        });
        // A new listener gives fresh swipe state, and attachTouchListeners puts it on the screen's
        // layouts.
        touchListener = createSwipeListener();
        attachTouchListeners();

        showFirstTimeHints();
    }

    /**
     * Sets a repeating reminder's time to the occurrence to show, starting from its baseTime: the
     * next occurrence in list view, or one from the displayed day in day view. A reminder with
     * recurrence text has its history expanded first. One-time reminders are returned unchanged.
     */
    private void processReminder(AccountsActivity.Reminder rem) {
        if (rem.repeatInterval <= 0) return;
        if (!TextUtils.isEmpty(rem.recurrence)) {
            expandRecord(rem);
        }
        Calendar calRemTime = DateFormatter.toCalendar(rem.baseTime);
        if (!inMonthView) {
            AccountsActivity.advanceToNextOccurrence(rem, calRemTime);
        } else {
            advanceCalendarToRefCal(rem, calRemTime);
        }
        rem.time = DateFormatter.toTimeKey(calRemTime);
    }

    /**
     * Records a taken or missed change for a row. It drops the drug's cached dose total, stops a
     * ringing alarm, clears the stored popup message and recent notifications, moves the drug's
     * count, writes a history entry and saves the reminder. With auto-adjust on, a checked dose
     * also moves the next alarm to one interval after now. The row is rendered again at the end.
     */
    private void processCheckBoxClick(boolean isChecked, CheckBox cb, AccountsActivity.Drug drug,
                                       boolean isMeasurement, AccountsActivity.Reminder rem,
                                       ViewGroup rl, boolean missed) {
        Log.i("Rou", "processCheckBoxClick(isChecked=" + isChecked + ", missed=" + missed + ")");
        if (drug != null) amountByDrug.remove(drug); //clear cashed drug
        // A change within three seconds of lastCheckClickTime that did not come from a press on
        // this box is ignored, unless the screen was opened with pending actions.
        if (DateFormatter.nowMillis()
                - lastCheckClickTime < 3000 && pendingCount == 0) { // 3 sec.
            Log.e("Rou", "checkBoxClicked too soon!");
            if (!cb.isPressed()) {
                Log.e("Rou", "onCheckedChanged ignored!");
                return;
            }
        }

        // Any check answers the alarm, so the sound stops and the queued popup text and recent
        // notifications are cleared.
        stopAlarmSound();
        prefsEditor.putString("PopupActivity_reminderMessage", "").commit();
        clearRecentNotifications();

        // Inventory only moves when the drug tracks a count (remaining >= 0), the reminder is
        // neither a measurement nor missed, and skipInventory is off.
        if (drug != null
                && (drug.numLeft >= 0) && !isMeasurement && rem.skipInventory <= 0 && !missed) {
            // A units value of 0, a negative one or NaN counts as one unit. Checking subtracts and
            // unchecking adds it back: with 10 left and 1.5 units, a check gives 8.5 and an
            // uncheck brings back 10.
            double amount = rem.units;
            if (!(amount > 0)) amount = 1;
            drug.numLeft += (isChecked ? -amount : amount);
            updateDrugCount(drug);
        }

        // The history value is the current time key, negated for missed, or 0 when a box is
        // unchecked, which removes the entry for this occurrence. A taken check gives now and a
        // missed check gives minus now.
        int multiplier = (missed ? -1 : 1) * (isChecked ? 1 : 0);
        updateReminderHistory(rem, multiplier * DateFormatter.now());

        if (isChecked && rem.adjustable > 0) {
            // A one-time reminder is saved and its alarm cancelled; if it links to a repeating
            // reminder and auto-adjust is set, that reminder moves to now plus its own
            // interval.
            if (rem.repeatInterval == 0) {
                cancelAlarm(rem.id);
                updateReminder(rem, false);
                AccountsActivity.Reminder postponedReminder = getReminder(rem.parentId);
                if (postponedReminder != null && postponedReminder.repeatInterval > 0
                        && rem.adjustable > 0L) {
                    Calendar newTime = Calendar.getInstance();
                    newTime.add(Calendar.SECOND, (int) (postponedReminder.repeatInterval / 1000));
                    postponedReminder.time = DateFormatter.toTimeKey(newTime);
                    cancelAlarm(postponedReminder.id);
                    updateReminder(postponedReminder, true);
                }
            } else if (rem.adjustable > 0L) {
                // For a repeating reminder, the saved alarm date becomes now plus one interval.
                // The in-memory time and baseTime then go back to the shown occurrence, so the row
                // keeps describing it.
                Calendar newTime = Calendar.getInstance();
                newTime.add(Calendar.SECOND, (int) (rem.repeatInterval / 1000));
                long origTime = rem.time;
                rem.time = DateFormatter.toTimeKey(newTime);
                cancelAlarm(rem.id);
                updateReminder(rem, true);
                rem.baseTime = rem.time = origTime;
            } else {
                updateReminder(rem, false);
            }
        } else {
            updateReminder(rem, false);
        }
        startSnoozeCountdown(rem, isMeasurement, rl, drug);
    }

    /**
     * Below API 29 no folder grant is needed and true is returned. Otherwise it checks the stored
     * treeUri for read and write for the calling process, and any result other than denied counts
     * as granted.
     */
    private boolean hasTreeUriPermission() {
        if (Build.VERSION.SDK_INT < 29) return true;
        Uri treeUri = Uri.parse(prefs.getString("treeUri", ""));
        if (treeUri == null) return false;
        int permFlags = checkUriPermission(treeUri, Binder.getCallingPid(),
                Binder.getCallingUid(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return permFlags != PackageManager.PERMISSION_DENIED;
    }

    /**
     * Copies the intent extras into fields. Missing extras fall back to no drug, no upcoming
     * filter, -1 for snooze, 0 pending and now for the day. onNewIntent runs it again after
     * setIntent, so the new values replace the old ones.
     */
    private void readIntentExtras() {
        patient = (AccountsActivity.Patient) getIntent().getSerializableExtra("Patient");
        pendingCount = getIntent().getIntExtra("TookMissed", 0);
        onlyOneDrug = getIntent().getStringExtra("OnlyOneDrug");
        if (onlyOneDrug == null) onlyOneDrug = "";
        filterDuplicates = getIntent().getBooleanExtra("OnlyUpcomingReminders", false);
        snoozeReminderId = getIntent().getIntExtra("SnoozeReminderId", -1);
        lastRefreshTime = getIntent().getLongExtra("target_datetime",
                DateFormatter.now());
    }

    /**
     * Returns true when storage access is already granted. Otherwise it starts the request with
     * code 222, shows a toast and returns false, so the caller stops and the user repeats the
     * action after granting. API 33 and above ask for READ_MEDIA_IMAGES, and older ones for read
     * and write external storage.
     */
    private boolean ensureStoragePermission(String mode) {
        if (Build.VERSION.SDK_INT >= 33) { // Android 13+
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_MEDIA_IMAGES)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 222);
                showToast("Please give permission and try again.");
                return false;
            }
        } else if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]
                    {Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 222);
            showToast("Please give permission and try again.");
            return false;
        }
        return true;
    }

    /**
     * Opens the notes dialog for a row. For a one-time measurement it also shows reading inputs
     * adapted to the kind, chosen by name prefix or measurementType. Save parses the readings,
     * re-renders the row, clicks the taken box when there is a reading, and writes the reminder.
     * The dialog cannot be cancelled, so Save and Cancel are its exits.
     */
    final void showNotesDialog(AccountsActivity.Reminder rem, AccountsActivity.Drug drug, ViewGroup rl, boolean isMeasurement) {
        AppCompatDialog dialog = new AppCompatDialog(activity);
        // Stored so that onActivityResult and onSensorChanged can find this dialog's fields.
        lastDialog = dialog;
        dialog.setContentView(R.layout.reminder_notes_dialog);
        dialog.setTitle(R.string.reminder_notes);
        AccountsActivity.styleDialogTitle((TextView)dialog.findViewById(R.id.title));
        dialog.setCancelable(false);
        EditText etNotes = dialog.findViewById(R.id.editTextNotes);

        EditText edtMeasurement1 = dialog.findViewById(R.id.editTextMeasurement1);
        EditText edtMeasurement2 = dialog.findViewById(R.id.editTextMeasurement2);
        boolean showKeyboard = true;

        // Measurement inputs only appear for a one-time measurement reminder; otherwise only
        // notes are edited.
        if (isMeasurement && rem.repeatInterval == 0) {
            dialog.findViewById(R.id.elelMeasurement1).setVisibility(View.VISIBLE);
            // Blood pressure, type 3 or a matching name, uses both fields, labelled systolic and
            // diastolic.
            if (rem.name.startsWith(getString(R.string.blood_pressure)) ||
                    rem.measurementType == 3) {
                dialog.findViewById(R.id.elelMeasurement2).setVisibility(View.VISIBLE);
                ((TextInputLayout) dialog.findViewById(R.id.textInputLayout1)).
                        setHint("Systolic reading");
                ((TextInputLayout) dialog.findViewById(R.id.textInputLayout2)).
                        setHint("Diastolic reading");
            }
            if (rem.name.startsWith(getString(R.string.heart_rate)) ||
                    rem.measurementType == 4) {
                // Heart rate, type 4: when a heart rate sensor exists, the listener is registered
                // as soon as the dialog opens, and onSensorChanged fills the first field. The
                // button only asks for BODY_SENSORS or shows an instruction.
                SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                Sensor heartRateSensor = sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
                if (heartRateSensor != null) {
                    Button launchSensor = dialog.findViewById(R.id.launchSensor);
                    launchSensor.setVisibility(View.VISIBLE);

                    launchSensor.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (checkSelfPermission(Manifest.permission.BODY_SENSORS)
                                    != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.BODY_SENSORS},
                                        260);
                            } else {
                                showErrorDialog(getString(R.string.information), "Place your finger on your phone's sensor.");
                            }
                        }
                    });

                    sensorManager.registerListener((SensorEventListener) activity,
                            heartRateSensor, SensorManager.SENSOR_DELAY_FASTEST);
                }
            }
            // Mood, type 13: five buttons replace the first field. A tap highlights its button,
            // restores the saved background on the others and writes the 1-based position into the
            // first field, so a stored 3 highlights the third button.
            if (rem.name.startsWith(getString(R.string.mood)) ||
                    rem.measurementType == 13) {
                dialog.findViewById(R.id.elelMeasurement1).setVisibility(View.GONE);
                dialog.findViewById(R.id.elelMoodMeasurement).setVisibility(View.VISIBLE);
                Button button1 = dialog.findViewById(R.id.buttonMood1);
                Button[] buttons = new Button[5];
                buttons[0] = button1;
                buttons[1] = dialog.findViewById(R.id.buttonMood2);
                buttons[2] = dialog.findViewById(R.id.buttonMood3);
                buttons[3] = dialog.findViewById(R.id.buttonMood4);
                buttons[4] = dialog.findViewById(R.id.buttonMood5);

                Drawable background = button1.getBackground();
                for (int i = 0; i < 5; i++) {
                    if (rem.measurement1 == i+1) buttons[i].
                            setBackgroundColor(ContextCompat.getColor(activity, R.color.medlist_dark_blue));
                    final int position = i;
                    buttons[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            for (Button b: buttons) {
                                b.setBackground(background);
                            }
                            buttons[position].setBackgroundColor(ContextCompat.getColor(activity, R.color.medlist_dark_blue));
                            edtMeasurement1.setText((position+1) + "");
                        }
                    });
                }
                showKeyboard = false; // do not show on some dialogs
            }
            if (rem.name.startsWith(getString(R.string.pain)) ||
                    rem.measurementType == 16) {
                ((TextInputLayout)dialog.findViewById(R.id.textInputLayout1)).
                        setHint(getString(R.string.pain) + " (0-10)");
            }
            // Injection site, type 17: the reading is a point on a body image. A tap stores the
            // touch position as fractions of the view's width and height in the two fields and
            // draws the marker there, and a stored point is drawn when the dialog opens.
            if (rem.name.startsWith(getString(R.string.injection_site)) ||
                    rem.measurementType == 17) {
                dialog.findViewById(R.id.textInputLayout1).setVisibility(View.GONE);
                dialog.getWindow().setSoftInputMode(WindowManager.
                        LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                ImageView bodyImageView = dialog.findViewById(R.id.bodyImageView);
                bodyImageView.setVisibility(View.VISIBLE);
                AccountsActivity.hideKeyboard(dialog.findViewById(R.id.editTextNotes));
                hideKeyboardDelayed(dialog.findViewById(R.id.editTextNotes));
                if (rem.measurement1 > 0 && rem.measurement2 > 0) drawBodyMarker(bodyImageView, rem.measurement1, rem.measurement2);
                bodyImageView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            touchDownX = event.getX();
                            touchDownY = event.getY();
                            return true;
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            // A movement of more than 10 px on either axis is a drag, not a tap,
                            // so nothing is stored.
                            if (Math.abs(touchDownX - event.getX()) > 10 ||
                                    Math.abs(touchDownY - event.getY()) > 10)
                                return false;
                            // Map the touch point into image coordinates
                            Matrix inverse = new Matrix();
                            bodyImageView.getImageMatrix().invert(inverse);
                            float[] touchPoint = new float[] { event.getX(), event.getY() };
                            inverse.mapPoints(touchPoint);

                            int x = (int) touchPoint[0];
                            int y = (int) touchPoint[1];
                            float[] values = new float[9];
                            bodyImageView.getImageMatrix().getValues(values);
                            Log.i("Rou", "scaleX: " + values[Matrix.MSCALE_X]);
                            Log.i("Rou", "scaleX: " + (event.getX() / x));
                            Log.i("Rou", "getX=" + event.getX() + ", getY=" + event.getY());
                            Log.i("Rou", "x=" + x + ", y=" + y);
                            // Fractions keep the point independent of the view's size. A tap at x
                            // 150 in a 300 px wide view and y 200 in an 800 px high view stores
                            // 0.5 and 0.25.
                            float xP = event.getX() /  bodyImageView.getWidth();
                            float yP = event.getY() /  bodyImageView.getHeight();
                            drawBodyMarker(bodyImageView, xP, yP);

                            edtMeasurement1.setText("" + xP);
                            edtMeasurement2.setText("" + yP);
                            return false;
                        }
                        return false;
                    }
                });
                showKeyboard = false;
            }

            // Nine option boxes. The kinds below label the ones they use, and
            // setupMeasurementDialog hides any box left without text.
            CheckBox[] checkBoxes = new CheckBox[9];
            checkBoxes[0] = dialog.findViewById(R.id.measurementCheckBox1);
            checkBoxes[1] = dialog.findViewById(R.id.measurementCheckBox2);
            checkBoxes[2] = dialog.findViewById(R.id.measurementCheckBox3);
            checkBoxes[3] = dialog.findViewById(R.id.measurementCheckBox4);
            checkBoxes[4] = dialog.findViewById(R.id.measurementCheckBox5);
            checkBoxes[5] = dialog.findViewById(R.id.measurementCheckBox6);
            checkBoxes[6] = dialog.findViewById(R.id.measurementCheckBox7);
            checkBoxes[7] = dialog.findViewById(R.id.measurementCheckBox8);
            checkBoxes[8] = dialog.findViewById(R.id.measurementCheckBox9);

            if (rem.name.startsWith(getString(R.string.sex_drive)) ||
                    rem.measurementType == 18) {
                checkBoxes[0].setText(R.string.horny);
                checkBoxes[1].setText(R.string.masturbate);
                checkBoxes[2].setText(R.string.protected_sex);
                checkBoxes[3].setText(R.string.unprotected_sex);

                setupMeasurementDialog(rem, dialog, edtMeasurement1, checkBoxes);
                showKeyboard = false;
            }

            if (rem.name.startsWith(getString(R.string.menstrual_symptoms)) ||
                    rem.measurementType == 19) {
                checkBoxes[0].setText("PMS");
                checkBoxes[1].setText(R.string.cramps);
                checkBoxes[2].setText(R.string.clear_discharge);
                checkBoxes[3].setText(R.string.spotting);
                checkBoxes[4].setText(R.string.bleeding);
                checkBoxes[5].setText(R.string.backache);
                checkBoxes[6].setText(R.string.fatigue);
                checkBoxes[7].setText(R.string.nausea);
                checkBoxes[8].setText(R.string.acne);

                setupMeasurementDialog(rem, dialog, edtMeasurement1, checkBoxes);
                showKeyboard = false;
            }
        }

        Button btnSave = dialog.findViewById(R.id.save);
        Button btnCancel = dialog.findViewById(R.id.cancel);
        // Fields are filled after the kind-specific setup, and a reading of zero shows as an empty
        // field.
        etNotes.setText(rem.notes);
        edtMeasurement1.setText(rem.measurement1 != 0.0 ? ("" + rem.measurement1) : "");
        edtMeasurement2.setText(rem.measurement2 != 0.0 ? ("" + rem.measurement2) : "");
        edtMeasurement1.requestFocus();
        try {
            dialog.show();
        } catch (Throwable e) {
            Log.e("Rou", e.toString(), e);
        }
        // The keyboard opens only for kinds that take a typed value. Mood, injection site and the
        // option kinds keep it hidden.
        if (showKeyboard) {
            showKeyboardDelayed(isMeasurement && rem.repeatInterval == 0 ?
                    edtMeasurement1 : etNotes);
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An unparsable reading is logged and keeps its previous value.
                rem.notes = etNotes.getText().toString().trim();
                try {
                    rem.measurement1 = TextUtils.isEmpty(edtMeasurement1.getText().toString()) ?
                            0.0 : NumberParser.parse(edtMeasurement1.
                            getText().toString().trim());
                } catch (Throwable t) {
                    Log.e("Rou", t.toString(), t);
                }
                try {
                    rem.measurement2 = TextUtils.isEmpty(edtMeasurement2.getText().toString()) ?
                            0.0 : NumberParser.parse(edtMeasurement2.
                            getText().toString().trim());
                } catch (Throwable t) {
                    Log.e("Rou", t.toString(), t);
                }
                startSnoozeCountdown(rem, isMeasurement, rl, drug);
                CheckBox checkBox = rl.findViewById(R.id.checkBox);
                // Any nonzero reading checks the taken box through performClick, so its listener
                // records the dose before the reminder is written below.
                if ((rem.measurement1 != 0.0 || rem.measurement2 != 0.0) && !checkBox.isChecked()) checkBox.performClick();
                updateReminder(rem, false);
                dialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Dismissal, by Save or Cancel, drops the heart rate listener registered above.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                showEmptyRemindersDelayed();
                try {
                    ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).
                            unregisterListener((SensorEventListener) activity);
                } catch (Throwable t) {
                    Log.e("Rou", t.toString(), t);
                }
            }
        });
    }

    /**
     * Same pattern as storage: returns true when RECORD_AUDIO is granted, and otherwise starts the
     * request with code 222 and returns false with no toast.
     */
    private boolean ensureRecordAudioPermission(String mode) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]
                    {Manifest.permission.RECORD_AUDIO}, 222);
            return false;
        }
        return true;
    }





    // Paused or deferred reminders sort after all others, then by time
    class ReminderComparator implements Comparator<AccountsActivity.Reminder>
    {
        @Override
        public int compare(AccountsActivity.Reminder item1, AccountsActivity.Reminder item2)
        {
            // Paused or deferred reminders get 100000000 added to their key, one step in the month
            // digits of a yyyyMMddHHmmss layout, so a paused reminder on day 5 of one month at
            // 8:00 sorts like an active one on day 5 of the next month at 8:00. signum reduces the
            // long difference to -1, 0 or 1 before the int cast.
            return (int) Math.signum(item1.time + (item1.paused>0||item1.deferred?100000000:0) - (item2.time + (item2.paused>0||item2.deferred?100000000:0) ));
        }
    }

    /**
     * Sorts the list in place with ReminderComparator and returns sum unchanged.
     */
    private int sortReminders(ViewGroup viewWeek, int sum, List<AccountsActivity.Reminder> activeReminders)
    {
        Collections.sort(activeReminders, new ReminderComparator());
        return sum;
    }



    /**
     * Asks the user to confirm, then opens the system folder picker with code 231.
     * onActivityResult makes the grant persistent and runs the export again.
     */
    private void showFolderPicker()
    {
        new AlertDialog.Builder(activity).setTitle(R.string.warning).setMessage(R.string.choose_a_local_folder).setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try
        {
            startActivityForResult(i, 231);
        } catch (Throwable e)
        {
            Log.e("Rou", e.toString(), e);
            showToast("No folder app configured.");
        }
            }

        }).show();
    }


    /**
     * With a positive pendingCount, this clicks the master box a second later, which marks every
     * unrecorded due row as taken.
     */
    private void clickMasterCheckBox()
    {
        if(pendingCount>0)
        {
        final CheckBox master = (CheckBox) findViewById(R.id.checkBoxMaster);
        if(master==null)
            return;
        master.postDelayed(new Runnable(){
            public void run(){
                if(activity.isFinishing())
                    return;
                master.performClick();
            }
        }, 1000);
        }
    }

    /**
     * Static so that the delayed runnable in onResume and processCheckBoxClick can both call it.
     * It empties the shared list when there is one.
     */
    static void clearRecentNotifications()
    {
        Log.i("Rou", "clearRecentNotifications");
        if(AccountsActivity.recentNotifications!=null)
            AccountsActivity.recentNotifications.clear();
    }

    /**
     * Measures the report page in the dialog's WebView and asks for a new layout. While the
     * content height is still 0, the page is reloaded and checked again every 500 ms. It stops
     * when the dialog is gone or the screen finishes.
     */
    private void fitDialogWebView(final WebView view, final Dialog dialog)
    {
        float scale= view.getScale();
        double contentHeight=view.getContentHeight()*scale;
        // Content height is scaled by the view's zoom and rounded, so 400 at a scale of 2.625
        // gives 1050.
        final int height = (int) (contentHeight + 0.5);
        Log.e("Rou", "webview finished " + String.valueOf(view.getHeight()) + " " + String.valueOf(view.getContentHeight())
                + " " + String.valueOf(view.getScale()));
        if (dialog == null || !dialog.isShowing())
        { Log.e("Rou", "bad dialog");return; }
        webView = (WebView) dialog.findViewById(R.id.webview);
        webView.requestLayout();
        webView.post(new Runnable() {
           @Override
           public void run(){
               Log.e("Rou", "webview finished " + String.valueOf(webView.getMeasuredHeight()) + " "
                       + String.valueOf(webView.getContentHeight())
                       + " " + String.valueOf(webView.getScale()));

               webView.requestLayout();
           }
        });
        // Content not laid out yet: reload and measure again shortly
        if(height==0)
        {
            try
            {
                Log.e("Rou", "webview finished 4 ");
                webView.clearView();
                webView.reload();
                webView.requestLayout();
            } catch (Throwable e)
            {
                Log.e("Rou", e.toString(), e);
            }
            webView.postDelayed(new Runnable(){
                public void run(){
                    if(activity.isFinishing())
                        return;
                    fitDialogWebView(webView, dialog);
                }
            }, 500);
        }
    }


    /**
     * Runs pending fragment transactions, then removes every WeekFragment whose start date was
     * already seen, keeping the first one for each date. Errors are only logged, so the reload
     * goes on.
     */
    private void removeDuplicateWeekFragments()
    {
        try {
            getSupportFragmentManager().executePendingTransactions();
        } catch (Throwable e)
        {
            Log.e("Rou", e.toString(), e);
        }

        try {
            Log.i("Rou", "Diary Frags size: " + String.valueOf(getSupportFragmentManager().getFragments().size()));
            List<Integer> weeks=new ArrayList<>();
            for (Fragment f : getSupportFragmentManager().getFragments())
            {
                if (f != null)
                {
                    Log.i("Rou", "Frag: " + (f.getTag()) + ", " + f.getId() + (", "+String.valueOf(f.getClass())));
                    if(f instanceof WeekFragment)
                    {
                        int day=((WeekFragment) f).getStartDate();
                        Log.i("Rou", "Frag: startDate "+day);

                        if(weeks.contains(day))
                        {
                            getSupportFragmentManager().beginTransaction().remove(f).commit();
                            Log.w("Rou", "Frag: Duplicate removed");
                        }
                        else
                        {
                            weeks.add(day);
                        }
                    }
                }
            }
        } catch (Throwable e)
        {
            Log.e("Rou", e.toString(), e);
        }
    }


    // Grey level rising and falling with the millisecond part of the time
    static String hexColorFromTime(long time)
    {
        // Maps the milliseconds of the current second to a level that rises and falls: 250 ms
        // gives 128, and 750 ms gives 512 minus 384, which is also 128. Both return "FF8080".
        int ms=(int) (time%1000);
        int level=ms*2*256/1000;
        if(level>256)
            level=256*2-level;
        // Exactly 256 would need three hex digits, so it becomes 0. 500 ms and 501 ms both give 0.
        if(level>255)
            level=0;
        String hex=Integer.toHexString(level);
        hex=(hex.length()==1?"0":"")+hex;
        return "FF"+hex+hex;
    }

    /**
     * Writes the text to csvPath, replacing any earlier file, and makes it readable by all. On
     * failure it logs and still returns the File, so callers check exists() and canRead() as well
     * as null.
     */
    private File writeCsvFile(String csvPath, String csvContents)
    {
        File f = null;
        Log.e("Rou", "csvPath: " + csvPath);
        Log.e("Rou", "csvContents: " + csvContents);
        try
        {
            f = new File(csvPath);
            try (FileWriter fw = new FileWriter(f)) {
                fw.write(csvContents);
            }
            f.setReadable(true,false);
        } catch (Throwable e)
        {
            Log.e("Rou", "CSV file export failed: " + e.toString(), e);
        }
        return f;
    }

    /**
     * On API 29 and above, writes the CSV as a new document in the folder the user granted.
     * Without a grant it opens the folder picker and returns, and the export runs again once the
     * grant arrives. Any failure shows one toast.
     */
    private void exportToDocument(String filePath, String csvContents)
    {
        try
        {
            if (!hasTreeUriPermission())
            {
                showFolderPicker();
                return;
            }
            DocumentFile dirFile = getPickedDirectory();
            DocumentFile document = dirFile.createFile("", filePath);
            Log.i("Rou", "Created file " + document.getName());

            try (FileOutputStream fo = (FileOutputStream) getContentResolver().openOutputStream(document.getUri())) {
                fo.write(csvContents.getBytes("UTF-8"));
                fo.flush();
            }
        } catch (Throwable e)
        {
            Log.e("Rou", e.toString(), e);
            showToast("Something went wrong exporting reports!");
        }
    }

    /**
     * Prints a loaded WebView through the system print service with default attributes. The class
     * lookup covers devices that lack android.print.
     */
    private void printWebView(WebView webView)
    {
        try
        {
            Class.forName("android.print.PrintManager");
        } catch (ClassNotFoundException e)
        {
            Log.e("Rou", e.toString(), e);
            showErrorDialog(getString(R.string.error), "Printer not found.");
            return;
        }

        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        PrintDocumentAdapter printManagerAdapter;
        if(Build.VERSION.SDK_INT>=21)
            printManagerAdapter = webView.createPrintDocumentAdapter("medlist.pdf");
        else
            printManagerAdapter =webView.createPrintDocumentAdapter();
        printManager.print(getString(R.string.app_name)+" Document",
                printManagerAdapter, builder.build());
    }

    /**
     * Sets the boxes from the occurrence's record: a positive timestamp checks taken, a negative
     * one checks missed, and 0 clears both. suppressChecks keeps both listeners from recording
     * these changes and is reset right after.
     */
    private void setCheckStates(AccountsActivity.Reminder reminder, ViewGroup viewReminder)
    {
        CheckBox takenCheckBox=((CheckBox) viewReminder.findViewById(R.id.checkBox));
        CheckBox missedCheckBox=((CheckBox) viewReminder.findViewById(R.id.checkBoxMissed));
        long timestamp = getTakingTimestamp(reminder);
        suppressChecks =true;
        takenCheckBox.setChecked(timestamp>0);
        missedCheckBox.setChecked(timestamp<0);
        suppressChecks =false;
    }

    /**
     * Cancels the alarm, deletes the row, stops any ringing and removes the reminder from
     * screenReminders. The caller removes the view. With smallDelete true, a delete that removes
     * no row shows a toast.
     */
    final void deleteReminder(long reminderID, boolean smallDelete)
    {
        cancelAlarm(reminderID);
        deleteReminderRow(reminderID, smallDelete);
        stopAlarmSound();
        for(int i=0; i<screenReminders.size(); ++i)
        {
            AccountsActivity.Reminder reminder= screenReminders.get(i);
            if(reminder.id ==reminderID)
            {
                screenReminders.remove(i);
                break;
            }
        }
    }

    /**
     * In list view it shows "start - end", or N/A when the start is 0 or Long.MAX_VALUE, which
     * earliestReminderTime keeps when no reminder passed the filters. The else belongs to the
     * inner if, so in day view nothing is written here and showMonthTitle sets the text.
     */
    final void setMonthRangeText(long startOfMonth, long endOfMonth)
    {
        if(!inMonthView)
        if(startOfMonth != 0 && startOfMonth != Long.MAX_VALUE)

            ((TextView) findViewById(R.id.monthTextView)).setText(
                    DateFormatter.format(activity, startOfMonth, true, false, false, false)
                    + " - "
                    + DateFormatter.format(activity, endOfMonth, true, false, false, false));
        else
            ((TextView) findViewById(R.id.monthTextView)).setText("N/A");
    }

    /**
     * Cancels a reminder's alarm by rebuilding a matching PendingIntent with the same receiver and
     * request code id*2+1. Extras do not take part in PendingIntent matching. For id 7 the code is
     * 15. A snooze alarm uses code 5015 and is not cancelled here.
     */
    private void cancelAlarm(long reminderID)
    {
        Intent intent = new Intent(getApplicationContext(), AccountsActivity.AlarmReceiver.class);
        intent.putExtra("drug", "");
        intent.putExtra("patient", 0);
        intent.putExtra("patient_id", 0);
        intent.putExtra("reminder_id", reminderID);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), (int) (reminderID * 2 + 1), intent,
                addImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));

        pendingIntent.cancel();
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * In day view the text reads month, year and a hint to tap, and the view is made visible in
     * both modes.
     */
    final void showMonthTitle(DateTime d)
    {
        if(inMonthView)
            ((TextView) findViewById(R.id.monthTextView)).setText(d.monthOfYear().getAsText()+" "+d.getYear()+" ("+getString(R.string.click_to_change)+")");
        findViewById(R.id.monthTextView).setVisibility(View.VISIBLE);
    }

    /**
     * Deletes one reminder row by id. When no row is deleted it logs an error and, if showError is
     * set, shows a toast. The count is passed to AccountsActivity.onRemindersDeleted either way.
     */
    private void deleteReminderRow(long reminderID, boolean showError)
    {
        int i = dbHelper.getWritableDatabase().delete("reminders", "id=" + reminderID, new String[0]);
        Log.i("Rou", "Deleted from reminders " + i + " rows. id=" + reminderID);
        if(i==0)
        {
            Log.i("Rou","Error writing to the database!");
            if(showError)
                showToast("Deleting the reminder failed!");
        }

        AccountsActivity.onRemindersDeleted(i);
    }
    /**
     * Renders a row again. For a pending reminder it also starts a loop that redraws the row every
     * 10 ms with a date color pulsing by the millisecond. The loop ends when the reminder is no
     * longer pending, the snooze button is disabled because the row got checked, dataChanged
     * becomes true, or the screen finishes. A reminder that is not pending is rendered once with
     * normal colors and its snooze hidden.
     */
    final void startSnoozeCountdown(final AccountsActivity.Reminder reminder, final boolean isMeasurement, final ViewGroup viewReminder, final AccountsActivity.Drug drug)
    {
        final Button snooze = ((Button) viewReminder.findViewById(R.id.snooze));
        if(!isPendingReminder(reminder, drug))
        {
            snooze.setVisibility(View.GONE);
            renderReminderRow(reminder, isMeasurement, viewReminder, drug, "");
            return;
        }
        setupSnoozeButton(reminder, snooze);

        // Redraws the row with a pulsing date color while the reminder is pending
        final Runnable pulse = new Runnable()
        {
            @Override
            public void run()
            {
                if(activity.isFinishing())
                    return;

                // hexColorFromTime turns the current millisecond into the pulse color.
                long ms = DateFormatter.nowMillis();
                renderReminderRow(reminder, isMeasurement, viewReminder, drug, "#" + hexColorFromTime(ms));

                if (!isPendingReminder(reminder, drug))
                {
                    renderReminderRow(reminder, isMeasurement, viewReminder, drug, "");
                    return;
                }

                // renderReminderRow disables snooze once a box is checked, which ends this loop on
                // the next pass.
                if (!dataChanged && snooze.isEnabled())
                {
                    handler.postDelayed(this, 10);
                }
            }
        };
        dataChanged =false;
        handler.postDelayed(pulse, 10);
    }

    /**
     * Loads the HTML into a new off-screen WebView and prints from onPageFinished, because
     * printing needs the loaded page. The view is kept in the webView field while it loads and
     * prints.
     */
    private void loadHtmlForPrint(String html)
    {
        WebView webView2 = new WebView(activity);
        webView2.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView2, String url)
            {
                return false;
            }

            @Override
            public void onPageFinished(WebView webView2, String url)
            {
                Log.i("Rou", "page finished loading " + url);
                printWebView(webView2);
                webView = webView2;
            }
        });
        webView2.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);
        this.webView = webView2;
    }

    /**
     * Draws a row's name and its HTML detail: due time in the date color, the taking record, an
     * overdose line, description, units, count left, notes, readings and status lines. A checked,
     * paused or inactive row goes all grey. Otherwise the date is red when due and unrecorded and
     * black when not, unless color overrides it. Finally the snooze button is disabled once the
     * row is checked.
     */
    private void renderReminderRow(final AccountsActivity.Reminder reminder, final boolean isMeasurement, final ViewGroup rowView,
                                   final AccountsActivity.Drug drug, final String color)
    {
        String textColorHex;
        // Green for a measurement, dark red for priority, dark blue otherwise.
        if(isMeasurement)
            textColorHex = "#006A00";
        else if(reminder.priority >0)
            textColorHex = "#80000A";
        else
            textColorHex = "#00006A";

        boolean recent;
        String dateColor;
        // Black for a recorded occurrence, for one before startTime, or for one still ahead. Red
        // marks an occurrence that is due and unrecorded.
        if (AccountsActivity.isTakenAt(reminder, reminder.time) || reminder.time < reminder.startTime || reminder.time > DateFormatter.now())
            dateColor = "black";
        else
            dateColor = "red";

        if (!TextUtils.isEmpty(color))
        {
            dateColor = color;
        }

        // Masking the alpha leaves RRGGBB for the HTML font tags built below.
        missedColor = "#" + Integer.toHexString(ContextCompat.getColor(activity, R.color.light_red) & 0x00FFFFFF);
        tookColor = "#" + Integer.toHexString(ContextCompat.getColor(activity, R.color.green) & 0x00FFFFFF);
        overdoseColor = "#" + Integer.toHexString(ContextCompat.getColor(activity, R.color.orange) & 0x00FFFFFF);

        String labelColor;
        String statusColor;
        String textColor;
        // recent is true when either box is checked, so it follows what setCheckStates set for
        // this occurrence.
        recent = ((CheckBox) rowView.findViewById(R.id.checkBox)).isChecked() || ((CheckBox)
                rowView.findViewById(R.id.checkBoxMissed)).isChecked();

        double amount=0;
        int maxHours=0;
        if(drug!= null)
            if(drug.maxHours>0)
            {
                maxHours=drug.maxHours;
                amount = numTakenWithinHours(drug);
            }
        // The warning needs a positive maxDose. With maxDose 4 and 4 units within maxHours, the
        // amount equals it and the warning shows.
        boolean overdose = drug!=null && amount>=drug.maxDose && drug.maxDose>0;

        // Checked, paused or inactive rows are drawn entirely in the default grey
        if (!recent && reminder.paused <= 0 && (drug == null || drug.active > 0))
        {
            textColor = "\"black\"";
            labelColor = "\"blue\"";
            statusColor = "#9932CC";
        }
        else
        {
            textColorHex = defaultColorHex;
            dateColor = textColorHex;
            textColor = dateColor;
            labelColor = textColor;
            statusColor = labelColor;
        }

        if (drug != null && !isMeasurement)
        {
            // Overwrites the reminder's stored name with the drug name for medication rows.
            reminder.name = drug.name;
        }

        TextView accountNameView = (TextView) rowView.findViewById(R.id.account1);
        // Measurement rows leave out the detail.
        String reminderName = reminder.name + ((TextUtils.isEmpty(reminder.detail) || isMeasurement) ? "" : (" " + reminder.detail));
        accountNameView.setText(reminderName);
        accountNameView.setTextColor(Color.parseColor(textColorHex));
        accountNameView.setTypeface(null, Typeface.BOLD);

        // Values sharing the same quotient by 1000000 (the yyyyMMdd part) count as the same day, and
        // only then is the date part left out.
        boolean differentDay = (reminder.time / 1000000L != DateFormatter.now() / 1000000L);
        // takenTime is negative for a missed dose, so its absolute value gives the day.
        boolean differentDay2 = (Math.abs(reminder.takenTime) / 1000000L != DateFormatter.now() / 1000000L);
        // For one-time reminders: Took or Missed with the recorded time, shown only when a box is
        // checked.
        String taken=recent ? "<br><font color=" + (reminder.missed == 0 ? tookColor + ">Took: " : missedColor + ">Missed: ") + "</font>" +
                DateFormatter.format(activity, Math.abs(reminder.takenTime), differentDay2, true, true) : "";
        String moodEmoji="";
        if(reminder.name.contains(getString(R.string.mood))  || reminder.measurementType == 13)
        {
            // Five emoji picked by the rounded mood. Readings from 0.5 up to under 5.5 map to
            // positions 1 to 5, so 2.4 rounds to 2 and picks the second.
            String[] emotions = new String[]{"\uD83D\uDE2D", "\uD83D\uDE41", "\uD83D\uDE10", "\uD83D\uDE42", "\uD83D\uDE0A"};
            if(reminder.measurement1>=0.5&&reminder.measurement1<5.5)
                moodEmoji = " \u2794 "+emotions[(int)(Math.round(reminder.measurement1))-1];
        }

        String drugText = describeDrug(drug);
        // Only repeating reminders add the interval text here, and one-time ones show the drug
        // description alone. A comma separates the two parts when both are present.
        String reminderText = reminder.repeatInterval > 0 ? describeReminder(drug, reminder) : "";
        String description =drugText + reminderText;
        if(!(TextUtils.isEmpty(drugText)||TextUtils.isEmpty(reminderText)))
            description = drugText + ", " + reminderText;

        // One HTML string holds all details. Repeating reminders show buildTakenHtml's record for
        // the current occurrence, one-time ones the Took or Missed line, and each further part is
        // appended only when it applies.
        try
        {
            ((TextView) rowView.findViewById(R.id.account2)).setText(Html.fromHtml("<font color=" + dateColor + ">" + "<u>"+DateFormatter.format(activity, reminder.time, differentDay, true, true) +
                    "</u>"+"</font>" + (reminder.repeatInterval > 0 ? buildTakenHtml(reminder, recent) : taken) +
                    (amount>0?("<br><font color=" + (overdose?overdoseColor:(recent?defaultColorHex:"black")) + "><b>"+(overdose?"OVERDOSE WARNING! ":"")+"Taken " + amount + " unit(s) within the past "+maxHours+" hours.</b>" + "</font>"):"")+
                    "<font color=" + textColor + ">" + (TextUtils.isEmpty(description) ? "" : ("<br>" + description)) +
                    (reminder.units != 1 ? "<br><b><font color=" + textColor + ">Take " + String.format("%.2f", reminder.units) + " units</font></b>" : "")
                    + (drug != null && (drug.numLeft >= 0) ?
                    "<br><b><font color=" + textColor + ">" + getString(R.string.number_left) + " " + String.format("%.2f", drug.numLeft) + "</font></b>" : "") +
                    ((drug != null) && !drug.notes.isEmpty() ? "<hr><br><i><font color=" + labelColor + ">" + getString(R.string.med_notes) + ": </font></i><font color=" + textColor + ">"
                            + drug.notes + "</font>" : "") +
                    (TextUtils.isEmpty(reminder.notes) ? "" : ("<hr><br><i><font color=" + labelColor + ">" + getString(R.string.reminder_notes) + ": </font></i>"
                            + "<font color=" + textColor + ">" + reminder.notes + "</font>")) +
                    (!isMeasurement ? "" :
                    ("<hr><br><i><font color=" + labelColor + ">" + getString(R.string.measurement) + ": </font></i><font color=" + textColor + ">" + (Math.abs(reminder.measurement1) <= 0.001 && Math.abs(reminder.measurement2) <= 0.001 ? "-" : (reminder.measurement1+moodEmoji)) + (Math.abs(reminder.measurement2) <= 0.001 ? "" : (" / " + reminder.measurement2)) +
                    "</font>")) +
                    ((reminder.repeatInterval == 0) && (reminder.paused > 0) ?
                    "<hr><br><i><font color=" + textColor + "><b>INACTIVE REMINDER!</b></font></i>" : "") +
                    ((drug != null) && (drug.active <= 0) ?
                    "<hr><br><i><font color=" + textColor + "><b>INACTIVE MEDICATION!</b></font></i>" : "") +
                    ((reminder.repeatInterval > 0) && (reminder.paused > 0) ?
                    "<hr><br><i><font color=" + statusColor + ">" + (reminder.paused > 0 ? "<b>" : ">>> ") + getString(reminder.paused > 0 ? R.string.paused : R.string.taking_indefinitely) + (reminder.paused > 0 ? "</b>" : " >>>") + "</font></i>" : "")
                    + "</font>"));
        }
        catch(Throwable e)
        {
            Log.e("Rou", e.toString(), e);
        }
        ((Button) rowView.findViewById(R.id.snooze)).setEnabled(!recent);
    }

    /**
     * Decodes the body drawable unscaled, copies it to a mutable bitmap, and draws a magenta dot
     * of radius 15 at the point. Values up to 1 on both axes are fractions of the bitmap size, and
     * larger values are pixel positions, so 0.5 and 0.25 on a 400 by 1000 bitmap land at 200, 250.
     * The marked copy replaces the view's image.
     */
    private void drawBodyMarker(ImageView imageView, double x, double y)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither= true;
        options.inScaled= false;
        options.inPreferredConfig= Bitmap.Config.ARGB_8888;
        options.inPurgeable=true;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.body,options);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.MAGENTA);
        Bitmap bitmapCopy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        float ratio = (1.0f * imageView.getWidth()) / (float) bitmap.getWidth();
        Canvas canvas = new Canvas(bitmapCopy);
        if(x<=1&&y<=1) // fractional coordinates
        canvas.drawCircle((float) x*bitmap.getWidth(),
                (float) y*bitmap.getHeight(),15, paint);
        else  // pixel coordinates
            canvas.drawCircle((float) x, (float) y,15, paint);
        imageView.setAdjustViewBounds(true);
        imageView.setImageBitmap(bitmapCopy);
        Log.i("Rou", "width: " + imageView.getWidth());
        Log.i("Rou", "width: " + bitmap.getWidth());
        Log.i("Rou", "scale: " + ratio);
        Log.i("Rou", "ratio: " + imageView.getWidth() / bitmapCopy.getWidth());
    }





  // filter spinner entries and their colors
  private List<Reminder> activeReminders;
  private List<Reminder> takenActiveReminders;// active reminders that are already taken
  /**
   * Reminders pending now, due within the last 30 minutes and unrecorded. They come first on
   * screen.
   */
  private List<Reminder> currentReminders;
  private List<Reminder> screenReminders;// currentReminders + activeReminders + takenActiveReminders + expandedRecords
  private List<Reminder> expandedRecords;// inactive reminders


  /**************************************************************************
   *
   * Updates the reminder history string that stores info about missed
   * and taken doses for this reminder.
   *
   **************************************************************************/
  private void updateReminderHistory(Reminder reminder, long itemTakenTime) {
    // takenTime and missed follow the signed value first, and a value of 0 clears both.
    reminder.takenTime = itemTakenTime;
    reminder.missed = 0;
    if(itemTakenTime < 0)
      reminder.missed = 1;

    if(reminder.history == null)
      reminder.history = "";

    // non-repeating dose: no history is kept
    if( reminder.repeatInterval <= 0 ) {
      reminder.history = "";
      return;
    }
    // An entry whose stripped reminder time lies within 60 of this occurrence's is treated as this
    // dose and dropped. All other entries are kept as they are.
    long reminderTime = DateFormatter.stripSeconds(reminder.time);
    long maxTime = 0;

    // history entries are "takenTime>reminderTime" separated by ':';
    // the entries of the current dose are removed
    String newHistoryString = "";
    String[] events = reminder.history.split(":");
    for(int i=0; i < events.length; i++)  {
      try {
        if(TextUtils.isEmpty(events[i]))
          continue;

        long tempTakenTime;
        if( events[i].contains(">") ) {
          String[] parts = events[i].split(">");
          tempTakenTime = Long.parseLong(parts[0]); // take/snooze/missed time
          long tempReminderTime = Long.parseLong(parts[1]); // reminder time (schedule time)
          if(Math.abs(reminderTime - DateFormatter.stripSeconds(Math.abs(tempReminderTime))) > 60)
            newHistoryString += events[i]+":";
        } else {
          tempTakenTime = Long.parseLong(events[i]);
        }
        // maxTime tracks the entry with the largest magnitude, dropped ones included. For example,
        // entries -500 and 300 give -500.
        if (Math.abs(tempTakenTime) > Math.abs(maxTime))
          maxTime = tempTakenTime;
      }
      catch(Throwable t) {
        // malformed entries are skipped
      }
    }

    // The kept entries replace the history. A nonzero value is then appended for this occurrence,
    // so taken at 1000 for time 900 appends "1000>900:".
    reminder.history = newHistoryString;

    // add the current history entry
    if (itemTakenTime != 0)
      reminder.history += itemTakenTime + ">" + reminder.time+":";

    // When an older event outweighs the new value, that event becomes takenTime. Unchecking a box,
    // which passes 0, therefore leaves the latest remaining record as takenTime.
    if( reminder.repeatInterval > 0 &&
        Math.abs(maxTime) > Math.abs(itemTakenTime) ) {
      reminder.takenTime = maxTime;
    }
  }



  /****************************************************************************
   *
   * Displays the reminders to the user
   *
   ****************************************************************************/
  private void showReminderViews(final ViewGroup container, boolean isScrollDown) {
    // Shows the list or the empty view, and in every case lifts the loading overlay and the
    // untouchable flag. With isScrollDown, after the next layout it jumps to the bottom, animates
    // scrollY back to 0 over 500 ms, and then scrolls smoothly to the top.
    if( container.getChildCount() > 0 ) {
      findViewById(R.id.emptyReminders).setVisibility(View.GONE);
      findViewById(R.id.elelMaster).setVisibility(View.VISIBLE);
      container.setVisibility(View.VISIBLE);

      if( isScrollDown )
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            try {
              // The listener removes itself so the scroll runs once. Older platforms only have the
              // older method name.
              container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } catch (NoSuchMethodError e) {
              container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

            final ScrollView scrollView = (ScrollView) findViewById(R.id.diaryScrollView);

            scrollView.fullScroll(View.FOCUS_DOWN);
            ObjectAnimator animY = ObjectAnimator.ofInt(scrollView, "scrollY", 0);
            animY.setDuration(500);
            animY.start();

            scrollView.postDelayed(new Runnable() {
              @Override
              public void run() {
                if(activity.isFinishing())
                  return;
                Log.i("Rou", "scrollView.smoothScrollTo Diary");
                scrollView.smoothScrollTo(0, 0);
              }
            }, 500);
          }
        });
    }
    else {
      container.setVisibility(View.GONE);
      findViewById(R.id.emptyReminders).setVisibility(View.VISIBLE);
      findViewById(R.id.elelMaster).setVisibility(View.VISIBLE);
    }

    progressBarHolder.setVisibility(View.GONE);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
  }

  /**
   * Latest and earliest time among the reminders kept by the last reload. MIN_VALUE and MAX_VALUE
   * mean that none were kept.
   */
  long endTime, earliestReminderTime;

  /*************************************************************************$
   *
   * Populates the diary with all the diary event records for this patient.
   *
   ************************************************************************/
  final void reloadDiary(String drugFilter) {
    // Reloads with drugStatusFilter 0. An empty drugFilter keeps all names.
    setupDiaryViews(drugFilter, 0);
  }

  private void setupDiaryViews(final String drugFilter, int drugStatusFilter) {
    // Rebuilds the whole list. It clears the rows, sets up the week calendar or the month text,
    // builds the filter spinner on a first pass, queries the patient's reminders in date order,
    // and sorts each into one of four groups, deleting one-time reminders older than the keep
    // setting. Rows for the first 15 are then added, and a scroll listener adds ten more whenever
    // the end comes near. A failure while reading logs, closes the cursor and retries 250 ms
    // later.
    Log.i("Rou", "In setupDiaryViews()");

    removeDuplicateWeekFragments();

    final ViewGroup container = findViewById(R.id.container);
    container.removeAllViews();
    ((LinearLayout) container).setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
    if(!TextUtils.isEmpty(onlyOneDrug))
      Log.e("Rou", "onlyOneDrug " + onlyOneDrug);

    if (inMonthView) {
      if (weekCalendar == null) {
        // The calendar is set up 10 ms later, after this pass. It starts on today with the target
        // day selected.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            if(activity.isFinishing())
              return;
            setupWeekCalendar(drugFilter);

            displayDateTime = lastRefreshTime;
            Calendar lastRemindersDate = lastRefreshTime > 0
              ? DateFormatter.toCalendar(lastRefreshTime)
              : Calendar.getInstance(); // get today's date
            Calendar today = Calendar.getInstance();
            DateTime selectedDate = toDateTime(lastRemindersDate);
            showMonthTitle(selectedDate);
            Log.e("Rou", "mShowOnlyTodays 2 " + inMonthView);
            Log.e("Rou", "mTargetDateTime " + lastRefreshTime);
            weekCalendar.setStartDate(toDateTime(today));
            weekCalendar.setSelectedDate(selectedDate);
            weekCalendar.setClickable(true);
            weekCalendar.setActivated(true);
            weekCalendar.setFocusable(true);
          }
        }, 10);

      }

    } else {
      // List view hides the week calendar and passes month text clicks to DatePickerClickListener.
      findViewById(R.id.weekCalendar).setVisibility(View.GONE);
      setMonthClickListener(drugFilter);
    }
    final Spinner filterSpinner = findViewById(R.id.filterSpinner);
    // The listener is attached only on a first pass, because filterNames and colors are rebuilt
    // only then and the listener reads them.
    if (initializingDiary) {
      filterNames = new ArrayList<>();
      colors = new ArrayList<>();
      filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
          try {
            TextView item = (TextView)adapter.getChildAt(0);
            item.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
          } catch (Throwable t) {
            Log.e("Rou", t.toString(), t);
          }
          Log.i("Rou", "filterSpinnerSelected: " + position + " initializeDiary=" + initializingDiary);

          // Selection events fired while the spinner is being built are ignored. The first
          // callback only clears initializingDiary. Position 0 is "show all", position 1 is "show
          // upcoming", and higher positions are drug names.
          if (!initializingDiary && filterNames != null) {
            filterDuplicates = position == 1;
            String selectedDrug = "";
            if (position != 0  && position != 1)
              selectedDrug = filterNames.get(filterSpinner.getSelectedItemPosition());
            DiaryActivity.this.selectedDrug = selectedDrug;
            // Entries drawn in the paused color are paused reminders, so the reload then keeps
            // only reminders whose paused value is 1.
            boolean inactive = colors.get(filterSpinner.getSelectedItemPosition()) == Color.parseColor("#80000A");
            // The overlay and the untouchable window block input until the reload finishes. Both
            // are cleared at the end of setupDiaryViews and in showReminderViews.
            progressBarHolder.setVisibility(View.VISIBLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            progressBarHolder.bringToFront();

            final String finalSelectedDrug = selectedDrug;
            progressBarHolder.postDelayed(new Runnable() {
              @Override
              public void run() {
                if(activity.isFinishing())
                  return;
                setupDiaryViews(finalSelectedDrug, inactive ? 1 : 0);
              }
            }, 250);
          }
          initializingDiary = false;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
      });
    }

    // get requested reminder events
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    String[] projection = {"*"};
    String where = "patient="+patient.id;
    String[] whereArgs = new String[]{};
    // A name ending in the measurement or tracker label matches by prefix with the label removed,
    // so "Weight" plus the label queries "Weight %". Other names must match exactly, ignoring
    // case. Both forms go through selection arguments.
    if (!TextUtils.isEmpty(onlyOneDrug)) {
      if (onlyOneDrug.endsWith(" " + getString(R.string.measurement)) ||
          onlyOneDrug.endsWith(" " + getString(R.string.tracker))) {
        where += " AND drug LIKE ? COLLATE NOCASE";
        whereArgs = new String[]{onlyOneDrug.replaceAll(getString(R.string.measurement) + "$", "").replaceAll
            (getString(R.string.tracker) + "$", "") + "%"};
      } else {
        where += " AND drug=? COLLATE NOCASE";
        whereArgs = new String[]{onlyOneDrug};
      }
    }
    Cursor cursor = db.query("reminders", projection,
        where, whereArgs,
        null, null,
        "date"); // cursor is created on this sort order

    Log.i("Rou", "reminders table has "+cursor.getCount()+" records.");

    checkBoxes = new ArrayList<>();
    missedCheckBoxes = new ArrayList<>();
    screenReminders = new ArrayList<>();
    expandedRecords = new ArrayList<>();
    activeReminders = new ArrayList<>();
    takenActiveReminders = new ArrayList<>();
    currentReminders = new ArrayList<>();


    Calendar now = Calendar.getInstance();
    // A value of -1 or below keeps everything. Otherwise earliestMsReminderRange is now minus that
    // many days, as a time key.
    int daysInPastToKeepReminders = prefs.getInt("days_to_keep_reminders", -1);
    if( daysInPastToKeepReminders >= 0 )
      now.add(Calendar.DATE, -daysInPastToKeepReminders);
    long earliestMsReminderRange = DateFormatter.toTimeKey(now);

    earliestReminderTime = Long.MAX_VALUE;
    endTime = Long.MIN_VALUE;
    try {
      if (cursor.moveToFirst()) {
        int expandedReminders = 0;
        int takenReminders = 0;
        int missedReminders = 0;
        do {
          Reminder reminder = AccountsActivity.reminderFromCursor(cursor);
          Drug drug = getDrugForReminder(reminder);
          boolean drugInactive = false;
          if(drug != null)
            drugInactive = drug.active <= 0;
          // deferred marks reminders of inactive drugs, which sends them to the expanded group and
          // out of the upcoming filter.
          reminder.deferred = drugInactive;
          // The name filter compares without case. When a name is given, the paused value must
          // also equal drugStatusFilter.
          if (!(TextUtils.isEmpty(drugFilter) ||
              drugFilter.toLowerCase().equals(reminder.name.toLowerCase())))
            continue;
          if (!TextUtils.isEmpty(drugFilter) && reminder.paused != drugStatusFilter)
            continue;
          // The history is expanded before processReminder moves the time, so each past event
          // becomes its own record in expandedRecords.
          if (reminder.repeatInterval > 0 && (! TextUtils.isEmpty(reminder.history)) ) {
            expandRecord(reminder);
          }
          // Day view keeps only reminders that occur on the displayed day.
          if (inMonthView && !hasReminder(reminder))
            continue;
          if (reminder.repeatInterval > 0)
            processReminder(reminder);
          if (filterDuplicates && isDeferred(reminder))
            continue;

          // Each spinner entry carries its color after "___" until the split below. Measurements
          // are green, paused reminders the paused color, and the rest blue.
          if (initializingDiary) {
            String color = "#00006A";
            if (isMeasurementReminder(reminder, drug)) {
              color = "#006A00";
            } else if (reminder.paused > 0) color = "#80000A";
            String colorString =reminder.name + "___" + color;
            if (!filterNames.contains(colorString))
              filterNames.add(colorString);
          }

          // Only one-time reminders older than the range are deleted. With
          // keep_reminder_if_has_notes, which defaults to true, those with notes or a reading
          // stay. The deletion happens during this scan, in both the database and the list.
          boolean deleteOldEntry = (daysInPastToKeepReminders >= 0
              && (reminder.time<earliestMsReminderRange && reminder.repeatInterval<=0));
          boolean keepIfHasNotes = prefs.getBoolean("keep_reminder_if_has_notes", true);
          if (keepIfHasNotes) {
            if (!TextUtils.isEmpty(reminder.notes) ||
               (Math.abs(reminder.measurement1)>0.001 || Math.abs(reminder.measurement2)>0.001))
            deleteOldEntry=false;
          }

          // reminders older than the "days to keep" setting are deleted
          if( deleteOldEntry ) {
            deleteReminder(reminder.id, false);
            continue;
          }

          // A nonzero filterStart or filterEnd limits the listed reminders to that time
          // range.
          if(filterStart!=0 && reminder.time < filterStart)
            continue;

          if(   filterEnd!=0 && reminder.time > filterEnd)
            continue;
          // Unrecorded one-time reminders and all repeating ones are sorted by state: paused or
          // deferred go to expanded, pending ones to current, repeats recorded at their time to
          // takenActive, and the rest to active. Recorded one-time reminders go to expanded, and
          // the counters feed the warning below.
          if (  reminder.takenTime == 0            ||
               (reminder.repeatInterval > 0)) {
            if( reminder.paused > 0   || reminder.deferred) {
              expandedReminders++;
              expandedRecords.add(reminder);
              if(reminder.repeatInterval == 0 && reminder.takenTime > 0) {
                takenReminders++;
              }
              if( reminder.repeatInterval == 0 && reminder.takenTime < 0) {
                missedReminders++;
              }
            } else if(isPendingReminder(reminder, drug)) {
              currentReminders.add(reminder);
            } else {
              if (reminder.repeatInterval == 0 || !AccountsActivity.isTakenAt(reminder, reminder.time))
                activeReminders.add(reminder);
              else
                takenActiveReminders.add(reminder);
            }
          }
          else {
            expandedReminders++;
            expandedRecords.add(reminder);
            if(reminder.repeatInterval == 0 && reminder.takenTime > 0) {
              takenReminders++;
            }
            if( reminder.repeatInterval == 0 && reminder.takenTime < 0) {
              missedReminders++;
            }
          }
          // The range covers every reminder kept and feeds the month text.
          if(reminder.time<earliestReminderTime)
            earliestReminderTime = reminder.time;
          if(reminder.time>endTime)
            endTime = reminder.time;
        } while (cursor.moveToNext());

        // A set filter range takes the place of the data range in the month text.
        if(filterStart!=0 && filterStart!=Long.MAX_VALUE) {
          setMonthRangeText(filterStart, filterEnd);
        } else {
          setMonthRangeText(earliestReminderTime, endTime);
        }
        // Each group is sorted on its own, then the groups are appended in the order current,
        // active, taken active, expanded, so pending rows come first.
        expandedReminders = sortReminders(container, expandedReminders, expandedRecords);
        expandedReminders = sortReminders(container, expandedReminders, takenActiveReminders);
        expandedReminders = sortReminders(container, expandedReminders, activeReminders);
        expandedReminders = sortReminders(container, expandedReminders, currentReminders);

        screenReminders.addAll(currentReminders);
        screenReminders.addAll(activeReminders);
        screenReminders.addAll(takenActiveReminders);
        screenReminders.addAll(expandedRecords);
        Log.i("Rou",  "currentReminders size=" + currentReminders.size());
        Log.i("Rou",  "activeReminders size=" + activeReminders.size());
        Log.i("Rou",  "activeRemindersButTaken size=" + takenActiveReminders.size());
        Log.i("Rou",  "inactiveReminders size=" + expandedRecords.size());
        Log.i("Rou",  "screenReminders size=" + screenReminders.size());
        // if there are more than 10 active reminders, then warn the user about this.
        int activeCount = currentReminders.size()+activeReminders.size()+takenActiveReminders.size();
        // More than 10 rows in the three active groups shows one warning per reload.
        if( activeCount > 10 ) {
          showErrorDialog(getString(R.string.warning), "There are "+activeCount+" active reminders, "+takenReminders+ " taken reminders and "+missedReminders+
                  " missed reminders in this report.  Consider marking active reminders as taken or missed or automatically delete old reminders from the Settings.");
        }


        // At most 15 rows are inflated now, and the rest wait for scrolling.
        maxLoadedReminders = Math.min(15, screenReminders.size());
        populateReminderList(container, true);
        final ScrollView scrollView = (ScrollView) findViewById(R.id.diaryScrollView);
        // load more reminders as the user scrolls down; the listener of an earlier load is removed
        scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
          // Returns the index of the first row whose top lies below the visible bottom, or of the
          // last row when all rows fit.
          private int lastVisibleReminder() {
            for (int i = 0; i < container.getChildCount(); ++i) {
              View view = container.getChildAt(i);
              if (view.getY() > scrollView.getScrollY() + scrollView.getHeight()) {
                Log.d("Rou",
                        "view.getY()=" + view.getY() + " view.getHeight()=" + view.getHeight()
                                + " vs ScrollY=" + (scrollView.getScrollY() + scrollView.getHeight()) + " (" + i + ") ");
                return i;
              }
            }
            return container.getChildCount()-1;
          }
          @Override
          public void onScrollChanged() {
            int lastVisibleReminder = lastVisibleReminder();
            Log.d("Rou",
                "onScrollChanged: lastVisibleReminder " + lastVisibleReminder + ", maxLoadedReminders " + maxLoadedReminders);
            Log.d("Rou",
                "onScrollChanged: childCount " + container.getChildCount() + ", screenReminders.size() " + screenReminders.size());
            // Ten more rows load when the first hidden row is within five of the limit, every
            // loaded row exists and reminders remain. With 15 loaded, reaching row 11 raises the
            // limit to 25.
            if (lastVisibleReminder > maxLoadedReminders - 5
                && container.getChildCount() <= maxLoadedReminders
                && container.getChildCount() < screenReminders.size()) {
              maxLoadedReminders += 10;
              populateReminderList(container, false);
            }
          }
        });
      }


      cursor.close();
    }
    catch(Throwable t) {
      Log.e("Rou", t.toString(), t);
      cursor.close();
      // The retry sets initializingDiary, so the spinner is rebuilt as well.
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          if(activity.isFinishing())
            return;
          initializingDiary = true;
          reloadDiary(drugFilter);
        }
      }, 250);
    }

    if (initializingDiary) {
      // Entries are sorted while they still end with their color, so the same name in two colors
      // stays adjacent. Each is then split back into a name and a parsed color.
      Collections.sort(filterNames);
      for (int i = 0; i < filterNames.size(); i++) {
        String[] parts = filterNames.get(i).split("___");
        filterNames.set(i, parts[0]);
        colors.add(Color.parseColor(parts[1]));
      }
      // The two fixed entries are prepended together with two colours, which keeps colors
      // index-aligned with filterNames and with the spinner positions.
      if (TextUtils.isEmpty(onlyOneDrug) || filterDuplicates) {
        filterNames.add(0, getString(R.string.show_upcoming));
        filterNames.add(0, getString(R.string.show_all));
        colors.add(0, Color.BLACK);
        colors.add(0, Color.BLACK);
      }
      ArrayAdapter<String> filterAdapter = createFilterAdapter(activity, filterNames);
      filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      filterSpinner.setAdapter(filterAdapter);
      if (filterDuplicates)
        filterSpinner.setSelection(1);
    }
    // Lifts the overlay and the untouchable flag even when no row was read.
    progressBarHolder.setVisibility(View.GONE);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
  }

  /**
   * Asks for an address, prefilled from email_address, and sends the diary by email: the text of
   * every row on screen in the body, and the measurement and intake CSVs from the cache directory
   * as attachments. The contacts button picks an address with code 110, and onActivityResult
   * appends it to this dialog's field.
   */
  private void showEmailDialog () {
    final AppCompatDialog dialog = new AppCompatDialog(this);
    lastDialog = dialog;
    dialog.setContentView(R.layout.send_email_dialog);
    dialog.setTitle(R.string.menu_email);

    final EditText editText      = (EditText)dialog.findViewById(R.id.editText);
    Button  buttonSave = (Button)dialog.findViewById(R.id.save);
    Button  buttonCancel = (Button)dialog.findViewById(R.id.cancel);
    Button  buttonSearchContacts = (Button)dialog.findViewById(R.id.searchContacts);

    editText.setText(prefs.getString("email_address", ""));
    try {
      dialog.show();
    }catch (Throwable t) {
      Log.e("Rou", t.toString(), t);
    }

    buttonSearchContacts.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
          ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 223);
          showToast("Please grant contacts permission and try again.");
          return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);

        try {
          startActivityForResult(intent, 110);
        } catch (Throwable t2) {
          showToast("No default app installed for picking contacts.");
          Log.e("Rou", t2.toString(), t2);
        }
      }
    });
    buttonSave.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The address is saved in lower case before the storage check, so it is kept even when
        // sending stops to ask for permission.
        final String address = editText.getText().toString().toLowerCase();
        prefsEditor.putString("email_address", address);
        prefsEditor.commit();

        if(!ensureStoragePermission("")) {
          return;
        }
        // prepare and send the email message with the patient's diary info
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // The message type asks for apps that handle email. A CSV that could not be written or
        // read is left out of EXTRA_STREAM.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Medications Diary");
        intent.putExtra(Intent.EXTRA_TEXT,
            "Hello, \n\n"
                + "Please find below the medication list diary for "+patient.name+" created by MedList Pro:\n\n"
                + "https://play.google.com/store/apps/details?id="+getPackageName()+"\n\n"
                + getString(R.string.patient_notes)+": "+(TextUtils.isEmpty(patient.notes) ? "N/A" : patient.notes)+"\n\n"
                + "Thanks.\n\n"
                + buildReminderText());
        ArrayList<Uri> attachments = new ArrayList<>();

        File csvMeasurementFile = writeCsvFile(getCacheDir()+File.separator+"measurements.csv", buildMeasurementCsv());
        if( csvMeasurementFile != null && csvMeasurementFile.exists() && csvMeasurementFile.canRead()) {
          addAttachmentUri(attachments, csvMeasurementFile);
        }

        File csvMedFile = writeCsvFile(getCacheDir()+File.separator+"intake_history.csv", buildMedicationCsv());
        if( csvMedFile != null && csvMedFile.exists() && csvMedFile.canRead()) {
          addAttachmentUri(attachments, csvMedFile);
        }

        intent.putExtra(Intent.EXTRA_STREAM, attachments);

        try {
          startActivity(Intent.createChooser(intent, "Sending email..."));
        }
        catch( ActivityNotFoundException t2 ) {
          showToast("There are no email clients installed.");
        }

        dialog.dismiss();
      }
    });
    buttonCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
  }

    private final static String LOG_TAG = "Rou";
    /**
     * Set once showPopupIfNeeded has started a popup. onResume only logs it.
     */
    private static boolean sentToPopupActivity = false;
    /**
     * Means of the nonzero first and second readings. buildMeasurementCsv sets them, and the
     * report shows them when one drug or a spinner name is selected.
     */
    double averageReading1;
    double averageReading2;

    /**
     * Turns the dialog into a set of option boxes. It hides the typed field, keeps the keyboard
     * down, restores the boxes from measurement1, and binds each box so that any change rewrites
     * the field as a digit string. Boxes left without a label are hidden.
     */
    private void setupMeasurementDialog(final AccountsActivity.Reminder  reminder, AppCompatDialog dialog, EditText measurementText, CheckBox[] checkBoxes){
        dialog.findViewById(R.id.textInputLayout1).setVisibility(View.GONE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        LinearLayout elelMeasurementOptions = (LinearLayout) dialog.findViewById(R.id.elelMeasurementOptions);
        elelMeasurementOptions.setVisibility(View.VISIBLE);
        AccountsActivity.hideKeyboard(dialog.findViewById(R.id.editTextNotes));
        hideKeyboardDelayed(dialog.findViewById(R.id.editTextNotes));
        // Each decimal digit of measurementOptions tells whether the matching check box is checked
        long readings = (long) reminder.measurement1;
        for(int i=0; i<checkBoxes.length; i++){
            // Digit i from the right belongs to box i, so a stored 101 checks boxes 0 and 2.
            checkBoxes[i].setChecked(((readings/ ((long) Math.pow(10, i))) % 10) == 1);
            checkBoxes[i].setVisibility((TextUtils.isEmpty(checkBoxes[i].getText().toString()))?View.GONE:View.VISIBLE);
            bindCheckBoxesToText(measurementText, checkBoxes[i], checkBoxes);
        }
    }



    /**
     * Name picked in the filter spinner, empty for the two fixed entries. refreshDiary reloads
     * with it, and the report adds the averages when it is set.
     */
    private String selectedDrug = "";




    /**
     * Writes both CSVs. On API 29 and above they go to the granted folder through
     * exportToDocument; below that they go to AccountsActivity.exportDirectory, with a toast for
     * success or failure.
     */
    private void exportReports(){
        if(!ensureStoragePermission("")) return;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
            exportToDocument("measurements.csv", buildMeasurementCsv());
            exportToDocument("intake_history.csv", buildMedicationCsv());
            showToast("Reports: measurements.csv and intake_history.csv saved in the root directory.");
        }else {
            File measurementFile = writeCsvFile(AccountsActivity.exportDirectory + File.separator + "measurements.csv", buildMeasurementCsv());
            File intakeFile = writeCsvFile(AccountsActivity.exportDirectory + File.separator + "intake_history.csv", buildMedicationCsv());
            if (measurementFile == null || !measurementFile.exists() || !measurementFile.canRead()
                    || intakeFile == null || !intakeFile.exists() || !intakeFile.canRead()) {
                showToast("Something went wrong exporting reports!");
            } else {
                showToast("Reports: measurements.csv and intake_history.csv saved in the root directory.");
            }
        }
    }

    private void setMonthClickListener(final String filterText){
        findViewById(R.id.monthTextView).setOnClickListener(new DatePickerClickListener(this,filterText));
    }

    /**
     * Wraps the report content with a heading and the patient's name, sex, birth date, blood group
     * and notes. birthDate is a yyyyMMdd value, so multiplying it by 1000000 makes a time key, and
     * a value of 10000000 or less shows N/A. The trailing newline of each CSV leaves an empty
     * table row, which is removed.
     */
    private String buildDiaryHtml(boolean medicationAdherence, boolean measurements) {
        return ("<html><body><br>"
                + "<h1>" + "Intake diary created by " + "<u><font color=\"#00006A\">MedList Pro</font></u>" + "</h1><br>"
                + "<h2>" + getString(R.string.patient_name) + ": " + patient.name + "<br>"
                + getString(R.string.sex) + " " + AccountsActivity.sexNames.get(patient.sex) + "<br>"
                + "D.O.B.: " + ((patient.birthDate>10000000L)? DateFormatter.format(activity, patient.birthDate*1000000L,true,false,false):"N/A") + "<br>"
                + getString(R.string.blood_group) + " " + ((patient.bloodGroup > 0)? AccountsActivity.bloodGroupNames.get(patient.bloodGroup):"N/A") + "<br>"
                + getString(R.string.patient_notes) + ": " + (!TextUtils.isEmpty(patient.notes)?patient.notes.replace("\n", "<br>"):"N/A") + "<br></h2><br>"
                + "<p>" + buildDiaryContent(medicationAdherence,measurements) + "</p></body></html>").replace("<tr><td></td></tr>", "");
    }

    /**
     * Shows the morning, evening and bedtime buttons in the time dialog. Each sets the picker from
     * an HHmm preference, so 2300 splits into hour 23 and minute 0, and 930 into 9 and 30.
     * Dictation and afternoon are hidden.
     */
    private void setupDefaultTimeButtons() {
        View defaultTimesLL = dateTimeDialog.findViewById(R.id.defaultTimesLL);
        defaultTimesLL.setVisibility(View.VISIBLE);

        Button morningTimeButton = (Button) dateTimeDialog.findViewById(R.id.morningTimeButton);
        String morningTimeString = getString(R.string.morning) + ":  " + DateFormatter.formatTime(getMorningTime()*100);
        morningTimeButton.setText(morningTimeString);
        morningTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int morningTime = getMorningTime();
                timePicker.setCurrentHour(morningTime/100);
                timePicker.setCurrentMinute(morningTime - (morningTime/100)*100);
            }
        });

        Button eveningTimeButton = (Button) dateTimeDialog.findViewById(R.id.eveningTimeButton);
        String eveningTimeString = getString(R.string.evening) + ":  " + DateFormatter.formatTime(getEveningTime()*100);
        eveningTimeButton.setText(eveningTimeString);
        eveningTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int eveningTime = getEveningTime();
                timePicker.setCurrentHour(eveningTime/100);
                timePicker.setCurrentMinute(eveningTime - (eveningTime/100)*100);
            }
        });

        Button bedTimeButton = (Button) dateTimeDialog.findViewById(R.id.bedtimeButton);
        String bedTimeString = getString(R.string.bedtime) + ":  " + DateFormatter.formatTime(getBedTime()*100);
        bedTimeButton.setText(bedTimeString);
        bedTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int bedTime = getBedTime();
                timePicker.setCurrentHour(bedTime/100);
                timePicker.setCurrentMinute(bedTime - (bedTime/100)*100);
            }
        });

        Button buttonDictate = (Button) dateTimeDialog.findViewById(R.id.dictateButton);
        buttonDictate.setVisibility(View.GONE);
        dateTimeDialog.findViewById(R.id.afternoonTimeButton).setVisibility(View.GONE);
    }

    /**
     * Same content for the in-dialog preview, with each cell wrapped in a div that keeps its text
     * on one line and ends it with an ellipsis.
     */
    private String buildScrollableHtml(boolean medicationAdherence, boolean measurements) {
        return ("<html><head><style>.hideextra { white-space: nowrap; overflow: hidden; text-overflow:ellipsis; }</style></head><body>You can scroll up, down, left and right.<br>"
                + "<p>" + buildDiaryContent(medicationAdherence,measurements)
                + "</p></body></html>").replace("<tr><td></td></tr>", "")
                .replace("<td>", "<td><div class=\"hideextra\">").replace("</td>", "</div></td>");
    }

    /**
     * Shows the snooze button and, for the first call on a button only, attaches its dialog. The
     * dialog offers 5 minutes, 15 minutes or a typed number (30 by default), then either sets a
     * one-shot alarm at that time or creates a separate one-time reminder there and reloads.
     * hasOnClickListeners keeps later calls from adding the listener again.
     */
    private void setupSnoozeButton(final AccountsActivity.Reminder reminder, Button snoozeButton) {
        snoozeButton.setVisibility(View.VISIBLE);
        snoozeButton.setTextColor(0xFFF06D2F); // warm red
        if (!snoozeButton.hasOnClickListeners()) {
            snoozeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    stopAlarmSound();
                    final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Snooze Confirmation")
                            .setMessage("For how long would you like to snooze this reminder?").create();
                    View dialogView = getLayoutInflater().inflate(R.layout.snooze_dialog, null);
                    final String alarmName = AccountsActivity.getAlarmName(getApplicationContext(), patient, reminder);
                    final RadioButton radioButton1 = (RadioButton) dialogView.findViewById(R.id.radioButton1);
                    final RadioButton radioButton2 = (RadioButton) dialogView.findViewById(R.id.radioButton2);
                    final RadioButton radioButton3 = (RadioButton) dialogView.findViewById(R.id.radioButton3);
                    radioButton1.setText("5 minutes");
                    // Each radio click unchecks the other two by hand.
                    radioButton1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            radioButton2.setChecked(false);
                            radioButton3.setChecked(false);
                        }
                    });
                    radioButton2.setText("15 minutes");
                    radioButton2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            radioButton1.setChecked(false);
                            radioButton3.setChecked(false);
                        }
                    });
                    final EditText minsEditText = (EditText) dialogView.findViewById(R.id.minsEditText);
                    minsEditText.setText("30");
                    radioButton3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            radioButton1.setChecked(false);
                            radioButton2.setChecked(false);
                        }
                    });
                    dialogView.findViewById(R.id.radioButton3LL).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            radioButton3.performClick();
                        }
                    });

                    Button cancel = (Button) dialogView.findViewById(R.id.cancel);
                    cancel.setText(R.string.cancel);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    Button update = (Button) dialogView.findViewById(R.id.update);
                    update.setText(R.string.snooze);
                    View.OnClickListener snoozeListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // With none checked, 5 minutes is used. An unparsable typed number
                            // keeps 30.
                            int snoozeMins = 5;
                            if (!radioButton1.isChecked()) {
                                if (radioButton2.isChecked()) {
                                    snoozeMins = 15;
                                } else if (radioButton3.isChecked()) {
                                    snoozeMins = 30;
                                    try {
                                        snoozeMins = Integer.parseInt(minsEditText.getText().toString());
                                    } catch (Throwable t) {
                                    }
                                    hideKeyboardDelayed(minsEditText);
                                }
                            }
                            Calendar calendar = Calendar.getInstance();
                            calendar.add(Calendar.MINUTE, snoozeMins);
                            Intent i = AccountsActivity.createAlarmIntent(getApplicationContext(), alarmName, patient, reminder);
                            i.putExtra("target_datetime", DateFormatter.toTimeKey(calendar));
                            // Request code id*2+1+5000 keeps the snooze alarm apart from the
                            // reminder's own code, id*2+1. For id 3 the codes are 5007 and 7.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), (int) (reminder.id * 2L + 1L + 5000L),
                                    i, DiaryActivity.addImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
                            Log.i(LOG_TAG, "Snoozing reminder id: " + reminder.id);
                            try {
                                AccountsActivity.setAlarm(getApplicationContext(), calendar, pendingIntent);
                                showToast("Reminder snoozed for " + snoozeMins + " minutes.");
                            } catch (Throwable t) {
                                Log.e(LOG_TAG, t.toString(), t);
                                showToast("Reminder snooze failed!");
                            }
                            dialog.dismiss();
                        }
                    };
                    update.setOnClickListener(snoozeListener);
                    Button snoozeCreateReminderButton = (Button) dialogView.findViewById(R.id.snoozeCreateReminderButton);
                    snoozeCreateReminderButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int snoozeMins = 5;
                            if (!radioButton1.isChecked()) {
                                if (radioButton2.isChecked()) {
                                    snoozeMins = 15;
                                } else if (radioButton3.isChecked()) {
                                    snoozeMins = 30;
                                    try {
                                        snoozeMins = Integer.parseInt(minsEditText.getText().toString());
                                    } catch (Throwable t) {
                                    }
                                    hideKeyboardDelayed(minsEditText);
                                }
                            }
                            Calendar calendar = Calendar.getInstance();
                            calendar.add(Calendar.MINUTE, snoozeMins);
                            // The new reminder is created at now plus the delay, alarms are
                            // rescheduled, and the list reloads with the upcoming filter off.
                            AccountsActivity.createReminderAt(activity, reminder, DateFormatter.toTimeKey(calendar), 0L);
                            AccountsActivity.rescheduleAlarms(getApplicationContext(), false, "from snooze");
                            filterDuplicates=false;
                            reloadDiary("");
                            dialog.dismiss();
                        }
                    });
                    dialog.setView(dialogView);
                    dialog.setCancelable(false);
                    try {
                        dialog.show();
                    } catch (Throwable t) {
                        Log.e(LOG_TAG, t.toString(), t);
                    }
                }
            });
        }
    }

    /**
     * Bedtime as an HHmm int, 2300 by default. The evening and morning preferences below use the
     * same layout.
     */
    private int getBedTime() {
        return prefs.getInt("bed_time", 2300);
    }

    /**
     * Puts the current swipe listener on the scroll view and its surrounding layouts. The listener
     * returns false, so scrolling and clicks still work.
     */
    private void attachTouchListeners(){
        LinearLayout diaryLL = findViewById(R.id.diaryLL);
        FrameLayout diaryFL = findViewById(R.id.diaryFL);
        RelativeLayout diaryRL = findViewById(R.id.diaryRL);
        LinearLayout container = findViewById(R.id.container);
        ((ScrollView) findViewById(R.id.diaryScrollView)).setOnTouchListener(touchListener);
        diaryLL.setOnTouchListener(touchListener);
        diaryFL.setOnTouchListener(touchListener);
        diaryRL.setOnTouchListener(touchListener);
        container.setOnTouchListener(touchListener);
    }


    /**
     * Loads the report preview into the dialog's WebView 250 ms later, after clearing its cache.
     * Both the commit and the finish events call fitDialogWebView to size it. The chip listeners
     * call this again on every change.
     */
    private void loadWebViewContent(AppCompatDialog dialog, boolean medicationAdherence,boolean measurements) {
        WebView webView = (WebView) dialog.findViewById(R.id.webview);
        webView.clearCache(true);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                Log.e(LOG_TAG,"webview visible ");
                fitDialogWebView(view, dialog);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.setActivated(true);
                Log.e(LOG_TAG,"webview finished 0 " + view.getScale());
                Log.e(LOG_TAG,"webview finished 1 " + view.isShown());
                Log.e(LOG_TAG,"webview finished 2 " + view.isActivated());
                Log.e(LOG_TAG,"webview finished 3 " + view.isEnabled());
                fitDialogWebView(view, dialog);
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.e(LOG_TAG,"webview started ");
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.e(LOG_TAG,"webview error: " + description);
            }
        });
        webView.setActivated(true);
        this.webView = webView;
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(activity.isFinishing()) return;
                webView.loadData(DiaryActivity.this.buildScrollableHtml(medicationAdherence,measurements),"text/html; charset=utf-8","UTF-8");
            }
        }, 250);
    }

    /**
     * Turns the CSV text into HTML tables: each newline closes a row and each comma starts a cell,
     * which is why the CSV builders remove commas from fields. buildMeasurementCsv is called
     * before the averages are read in this expression, so they are current.
     */
    private String buildDiaryContent(boolean medicationAdherence,boolean measurements){
        return ((medicationAdherence)?(
                "<table border=1><tr><td>"
                        + buildMedicationCsv().replace("\n", "</td></tr><tr><td>").replace(",","</td><td>")
                        + "</td></tr></table>"
                        + "<br>"
        ):"")
                + ((measurements)?(
                "<table border=1><tr><td>"
                        + buildMeasurementCsv().replace("\n", "</td></tr><tr><td>").replace(",","</td><td>")
                        + "</td></tr></table>"
                        + ((TextUtils.isEmpty(onlyOneDrug)&&TextUtils.isEmpty(selectedDrug))?"":
                        ("<br>Reading 1 average: " + String.format("%.2f", averageReading1) + "<br>Reading 2 average: " + String.format("%.2f", averageReading2)))
        ):"");
    }

    /**
     * Shows the week calendar and, on the first setup only, binds day taps to reload that day and
     * week changes to the month title. It then runs itself again every 5 seconds while day view is
     * on, reinitialising the calendar each time.
     */
    private void setupWeekCalendar(final String filterText) {
        weekCalendar = findViewById(R.id.weekCalendar);
        weekCalendar.setVisibility(View.GONE);
        weekCalendar.setVisibility(View.VISIBLE);
        if(!weekCalendar.onDateClickListenerIsSet()) {
            Log.e(LOG_TAG, "mShowOnlyTodays " + inMonthView);
            weekCalendar.setOnDateClickListener(new OnDateClickListener() {
                @Override
                public void onDateClick(DateTime dateTime) {
                    // A tapped day becomes the same yyyyMMdd-then-six-zeros key as toDateKey,
                    // which is midnight of that day.
                    displayDateTime = dateTime.getYear() * 10000 + dateTime.getMonthOfYear() * 100 + dateTime.getDayOfMonth();
                    Log.i(LOG_TAG, "You Selected " + displayDateTime);
                    displayDateTime *= 1000000;
                    initializingDiary = true;
                    if (weekCalendar != null) {
                        weekCalendar.setSelectedDate(dateTime);
                    }
                    reloadDiary(filterText);
                }
            });
            weekCalendar.setOnWeekChangeListener(new OnWeekChangeListener() {
                @Override
                public void onWeekChange(DateTime firstDayOfTheWeek, boolean forward) {
                    showMonthTitle(firstDayOfTheWeek);
                }
            });
        }
        setMonthClickListener(filterText);
        weekCalendar.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(activity.isFinishing()) return;
                if(inMonthView) {
                    try {
                        findViewById(R.id.weekCalendar).setVisibility(View.GONE);
                        findViewById(R.id.weekCalendar).setVisibility(View.VISIBLE);
                        weekCalendar.reinit();
                    } catch (Throwable t) {
                        Log.e(LOG_TAG, t.toString(), t);
                    }
                    setupWeekCalendar(filterText);
                }
            }
        }, 5000L);
    }

    public static void hideKeyboardDelayed(final View v) {
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                AccountsActivity.hideKeyboard(v);
            }
        }, 250);
    }

    /**
     * Looks up the drug by patient id, name, dose and form, and caches each answer including null,
     * so each key is looked up at most once per screen.
     */
    private AccountsActivity.Drug getDrugForReminder(AccountsActivity.Reminder reminder) {
        if(drugsByName==null) drugsByName = new HashMap<>();
        String key = patient.id+"_"+reminder.name+"_"+reminder.drugDose+"_"+reminder.drugForm;
        if(drugsByName.containsKey(key)){
            return drugsByName.get(key);
        }else{
            Log.i(LOG_TAG, "New key: " + key);
            drugsByName.put(key, AccountsActivity.findDrug(patient, reminder.name, reminder.drugDose, reminder.drugForm));
            return drugsByName.get(key);
        }
    }

    /**
     * Shows a one-button alert on the UI thread, so any thread may call it. Nothing is shown once
     * the screen is finishing.
     */
    private void showErrorDialog(final String title, final String message){
        if(!activity.isFinishing()){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new AlertDialog.Builder(activity)
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {}
                                })
                                .show();
                    } catch (Throwable t) {
                        Log.e(LOG_TAG, t.toString(), t);
                    }
                }
            });
        }
    }

    private int getEveningTime() {
        return prefs.getInt("evening_time", 1800);
    }

    /**
     * Static entry point for alarms. When the screen is locked or off and popup_over_lock_screen
     * allows it, it adds the new message in front of the stored popup text, skipping one already
     * contained, and starts PopupActivity with the combined text. Nothing happens when both the
     * new and the stored message are empty.
     */
    static void showPopupIfNeeded(Context context, String reminderMessage){
        boolean isLocked = false;
        boolean isInteractive = false;
        try{
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            isLocked = keyguardManager.inKeyguardRestrictedInputMode();
            isInteractive = powerManager.isInteractive();
        }catch(Throwable t){
            Log.e(LOG_TAG, t.toString(), t);
        }
        // prefs and prefsEditor are static: an alarm can come before the diary has set them.
        if (prefs == null) {
            prefs = context.getSharedPreferences("user_input", 0);
            prefsEditor = prefs.edit();
        }
        String popupActivityReminderMessage = prefs.getString("PopupActivity_reminderMessage","");
        Log.i(LOG_TAG, "isLocked=" + isLocked + " isInteractive=" + isInteractive + " reminderMessage=" + reminderMessage + " (" + lastRefreshTime + ") \npopupActivityReminderMessage=" + popupActivityReminderMessage.replace("_MARKERSS_", ""));
        if(TextUtils.isEmpty(reminderMessage)&&TextUtils.isEmpty(popupActivityReminderMessage)) {
            Log.i(LOG_TAG, "In showPopup() reminderMessage was empty");
            return;
        }
        // A lock screen or a non-interactive screen triggers the popup. If the system service
        // lookup above threw, both flags stay false, so !isInteractive is true and the popup is still shown.
        // The preference defaults to showing the popup.
        if((isLocked||!isInteractive)&&prefs.getBoolean("popup_over_lock_screen", true)) {
            if(!TextUtils.isEmpty(reminderMessage)){
                reminderMessage += " (_MARKERSS_"+lastRefreshTime+"_MARKERSS_)";
            }
            // A message already contained in the stored text is not added again. The check uses
            // the marked form, so the same text for another day is added.
            String msg = (TextUtils.isEmpty(popupActivityReminderMessage)||!popupActivityReminderMessage.contains(reminderMessage))?reminderMessage:"";
            if(TextUtils.isEmpty(popupActivityReminderMessage)){
                popupActivityReminderMessage = msg;
            }else if(!TextUtils.isEmpty(msg)) {
                popupActivityReminderMessage = msg + "\n" + popupActivityReminderMessage;
            }
            prefsEditor.putString("PopupActivity_reminderMessage", popupActivityReminderMessage).commit();

            Intent i = new Intent(context, PopupActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("reminderMessage", popupActivityReminderMessage);
            i.putExtra("Patient", patient);
            Log.i(LOG_TAG, "Sending to PopupActivity");
            context.startActivity(i);
            sentToPopupActivity=true;
        }
    }





    private String reminderSound = "";

    /** Creates the time interval text that repeats every X min, hour, day, week, month... */
    public static String formatInterval(Context ctx, long period) {
        // better precision for minutes: round to minute, not hour.
        long minutePeriod = Math.round(period * 1.0 / 60000);
        // Minutes round to the nearest minute while hours truncate, so 90 minutes gives 1 hour and
        // 30 minutes. Named periods come before multiples: 24 hours is daily with (Q24H), 168 is
        // weekly, 336 every 2 weeks, 72 every 3 days, and 6 is every 6 Hrs (Q6H).
        long hourPeriod = period / 3600000;
        long minutes = minutePeriod - 60 * hourPeriod;
        String minuteDisplay="";
        if (minutes > 0) {
            minuteDisplay=" "+minutes+" "+ctx.getString(R.string.minutes);
        }
        String minuteDisplay2="";
        if (minutes == 0) {
            minuteDisplay2=" (Q"+hourPeriod+"H)";
        }

        if (hourPeriod == 0)  return ctx.getString(R.string.every)+ minuteDisplay;
        if (hourPeriod == 24)  return ctx.getString(R.string.daily)+minuteDisplay2;
        if (hourPeriod == 48)  return ctx.getString(R.string.every_other_day)+minuteDisplay2;
        if (hourPeriod == 168)  return ctx.getString(R.string.weekly)+minuteDisplay2;
        if (hourPeriod == 720)  return ctx.getString(R.string.monthly)+minuteDisplay2;

        if (hourPeriod % 168 == 0)  return ctx.getString(R.string.every)+" "+(hourPeriod/168)+" weeks";
        if (hourPeriod % 24 == 0)  return ctx.getString(R.string.every)+" "+(hourPeriod/24)+" "+ctx.getString(R.string.days);
        if (hourPeriod == 1)  return ctx.getString(R.string.every) + " 1 Hr" + minuteDisplay2 + minuteDisplay;

        return ctx.getString(R.string.every)+ " "+hourPeriod+ " Hrs"+minuteDisplay2+ minuteDisplay;
    }

    /**
     * On the first run only, once layout is done and a further 1.5 s has passed, shows a tooltip
     * on the master box and a taken and a missed tooltip for each due row. It then stores flags so
     * that neither kind shows again. When there are no due rows yet, nothing shows and no flag is
     * stored.
     */
    private void showFirstTimeHints() {
        if (!prefs.getBoolean("is_first_time_master_checkbox", true)) { // has already been run
            return;
        }

        final LinearLayout container = (LinearLayout) findViewById(R.id.container);
        final ScrollView scrollView = (ScrollView) findViewById(R.id.diaryScrollView);
        ViewTreeObserver vto = scrollView.getViewTreeObserver();
        // wait for the layout to load
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } catch (NoSuchMethodError e) {
                    scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                container.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {

                            if (checkBoxes != null && !checkBoxes.isEmpty()) {
                                if (prefs.getBoolean("is_first_time_master_checkbox", true)) {
                                    new SimpleTooltip.Builder(activity).anchorView(findViewById(R.id.checkBoxMaster)).text(R.string.mark_all_past_reminders).backgroundColor(0xff0000ff).textColor(0xff00ff00).arrowColor(0xff0000ff).gravity(Gravity.START).animated(true).transparentOverlay(true).build().show();
                                    prefsEditor.putBoolean("is_first_time_master_checkbox", false);
                                    prefsEditor.commit();
                                }

                                Log.i("Rou", "tookCheckBoxes.size()=" + checkBoxes.size());
                                // The first time this is run
                                if (prefs.getBoolean("is_first_time_took_checkbox", true)) {
                                    if (checkBoxes != null) {

                                        for (int i = 0; i < checkBoxes.size(); i++) {
                                            new SimpleTooltip.Builder(activity).anchorView(checkBoxes.get(i)).text(R.string.mark_as_taken).backgroundColor(0xff0000ff).textColor(0xff00ff00).arrowColor(0xff0000ff).gravity(Gravity.START).animated(true).transparentOverlay(true).build().show();

                                            new SimpleTooltip.Builder(activity).anchorView(missedCheckBoxes.get(i)).text(R.string.mark_as_missed).backgroundColor(0xff0000ff).textColor(0xffff0000).arrowColor(0xff0000ff).gravity(Gravity.START).animated(true).transparentOverlay(true).build().show();
                                        }
                                    }
                                    prefsEditor.putBoolean("is_first_time_took_checkbox", false);
                                    prefsEditor.commit();
                                }
                            }
                        }
                    }
                }, 1500);
            }
        });
    }

    /** Adds the immutable pending intent flag on API 23 and later. */
    static int addImmutableFlag(int flags) {
        return Build.VERSION.SDK_INT >= 23 ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }

    /**
     * Builds the intake CSV from screenReminders: one line per history event of an active
     * repeating medication, and one per recorded one-time dose. Measurements, shifted or skipped
     * reminders and inactive drugs are left out. Lines are keyed by the absolute recorded time in
     * a tree multimap, so they come out oldest first, and equal times keep the order in which they
     * were put.
     */
    private String buildMedicationCsv() {
        Log.i("Rou", "screenReminders.size()=" + screenReminders.size());
        ListMultimap<Long, String> selectedReminders = MultimapBuilder.treeKeys().arrayListValues().build();

        for (int i = screenReminders.size() - 1; i >= 0; i--) {
            AccountsActivity.Reminder r = screenReminders.get(i);
            AccountsActivity.Drug d = getDrugForReminder(r);
            if (isMeasurementReminder(r, d)) {
                // This is not medication, so skip.

            } else if (r.shifted > 0 || r.skipped > 0) {
                // Shifted or skipped reminders are not exported.

            } else if (d !=null && d.active <= 0) {
                // The drug is not active, so skip it.

            } else if (r.repeatInterval > 0) {
                if (TextUtils.isEmpty(r.history)) {
                    // No taking events have been recorded.
                } else {
                    String[] dates = r.history.split(":");
                    for (int j = 0; j < dates.length; j++) {
                        try {
                            long timeTook;
                            long recTime;
                            if (dates[j].contains(">")) {
                                String[] parts = dates[j].split(">");
                                timeTook = Long.parseLong(parts[0]);
                                recTime = Long.parseLong(parts[1]);
                            } else {
                                timeTook = Long.parseLong(dates[j]);
                                recTime = 0;
                            }

                            // Entries without '>' leave the due time column empty. The recorded
                            // column is when the dose was taken or missed.
                            String recTimeStr = recTime <= 0 ? "" : DateFormatter.format(activity, Math.abs(recTime), true, true, false);
                            String takeTimeStr = DateFormatter.format(activity, Math.abs(timeTook), true, true, false);
                            String takenOrMissed = (timeTook > 0) ? "Took" : "Missed";

                            selectedReminders.put(Math.abs(timeTook), buildCsvRow(r, d, recTimeStr, takeTimeStr, takenOrMissed));
                        } catch (Throwable t) {
                        }
                    }
                }
            } else {
                if (r.takenTime == 0) {
                    // Not taken yet

                } else {
                    String takenTime = DateFormatter.format(activity, r.time, true, true, false);
                    String takeRecTime = (r.takenTime == 0) ? "" : DateFormatter.format(activity, Math.abs(r.takenTime), true, true, false);
                    String takenOrMissed = (r.takenTime > 0) ? "Took" : "Missed";

                    selectedReminders.put(Math.abs(r.takenTime), buildCsvRow(r, d, takenTime, takeRecTime, takenOrMissed));
                }
            }
        }

        Log.i("Rou", "selectedReminders.size()=" + selectedReminders.size());
        String allMeds = "Medication,Time,Time Recorded,Status,Dose,Units,Frequency,Reminder Notes,Med Notes\n";

        for (Map.Entry<Long, String> e : selectedReminders.entries()) {
            allMeds += e.getValue();
        }
        return allMeds;
    }

    // takingHistory holds entries separated by ':', each either 'time' or 'time>recordedFor'.
    private String formatTakingHistory(String takingHistory) {
        // Turns a history into text lines for the email body, marking missed doses and adding a
        // "recorded for" line when the event and its reminder time fall on different days.
        if (TextUtils.isEmpty(takingHistory)) {
            // No taking events have been recorded.
            return "";
        }

        String allTaking = "";
        String[] dates = takingHistory.split(":");
        for (int i = 0; i < dates.length; i++) {
            try {
                long timeTook;
                long recTime;
                if (dates[i].contains(">")) {
                    String[] parts = dates[i].split(">");
                    timeTook = Long.parseLong(parts[0]);
                    recTime = Long.parseLong(parts[1]);
                } else {
                    timeTook = Long.parseLong(dates[i]);
                    recTime = 0;
                }

                allTaking += (timeTook < 0) ? "(Missed dose) " : "";
                allTaking += DateFormatter.format(activity, Math.abs(timeTook), true, true, false);
                allTaking += "\n";
                if (recTime > 0) {
                    // Only mention the recorded time when it is on another day.
                    if (timeTook/1000000 != recTime/1000000) {
                        // Integer division by 1000000 leaves yyyyMMdd. A dose taken just after
                        // midnight for the previous evening's reminder gets the extra line.
                        allTaking += "recorded for " + DateFormatter.format(activity, Math.abs(recTime), true, false, false) + "\n";
                    }
                }

            } catch (Throwable t) {
            }
        }
        return allTaking;
    }

    /** A reminder is a measurement if its drug is one, its name ends with the measurement or tracker label, or it has a measurement type. */
    private boolean isMeasurementReminder(AccountsActivity.Reminder r, AccountsActivity.Drug d) {
        return (d != null && d.measurementType > 0) || r.name.endsWith(" " + getString(R.string.measurement)) || r.name.endsWith(" " + getString(R.string.tracker)) || r.measurementType > 0;
    }


    /**
     * Builds the Took or Missed lines for the current occurrence of a repeating reminder. An entry
     * counts when its reminder time lies within 60 seconds of r.time. An entry without a reminder
     * time counts when its taken time is in the same slot as r.time.
     */
    private String buildTakenHtml(AccountsActivity.Reminder r, boolean lastTaken) {
        String allTaking = "";

        if (TextUtils.isEmpty(r.history)) {
            // No taking events have been recorded.
            return allTaking;
        }
        String[] dates = r.history.split(":");
        int hrsTaken = prefs.getInt("count_times_taken", 0);

        for (int i = 0; i < dates.length; i++) {
            try {
                long timeTook;
                long recTime;
                boolean thisEvent;
                int tookOrMissed = 0;

                if (dates[i].contains(">")) {
                    String[] parts = dates[i].split(">");
                    timeTook = Long.parseLong(parts[0]);
                    thisEvent = true;
                    recTime = Long.parseLong(parts[1]);
                    // Only a record made for within 60 of the displayed reminder counts.
                    if (Math.abs(DateFormatter.toSeconds(r.time) - DateFormatter.toSeconds(Math.abs(recTime))) > 60) {
                        thisEvent = false;
                    }
                    if (DateFormatter.isSameSlot(Math.abs(recTime), r.time)) {
                        tookOrMissed = (timeTook < 0) ? -1 : ((timeTook == 0) ? 0 : 1);
                    }
                    if ((hrsTaken > 0) && (timeTook > 0)) {
                        long recTimeDiff = Math.abs(DateFormatter.nowSeconds() - DateFormatter.toSeconds(Math.abs(recTime)));
                        long hrsInSec = hrsTaken * 3600;
                        tookOrMissed = (recTimeDiff < hrsInSec) ? -1 : ((recTimeDiff == hrsInSec) ? 0 : 1);
                    }

                } else { // No recTime available
                    timeTook = Long.parseLong(dates[i]);
                    thisEvent = DateFormatter.isSameSlot(Math.abs(timeTook), r.time);
                    if (thisEvent) {
                        tookOrMissed = (timeTook < 0) ? -1 : ((timeTook == 0) ? 0 : 1);
                    }
                }

                if (thisEvent) {
                    String takenColor = timeTook < 0 ? missedColor : tookColor;
                    allTaking += "<br><font color=" + takenColor + ">";
                    allTaking += (timeTook < 0 ? "Missed: " : "Took: ") + "</font>";
                    allTaking += "<font color=" + "\"black\"" + ">";
                    allTaking += DateFormatter.format(activity, Math.abs(timeTook), true, true, true) + "</font>";
                }

            } catch (Throwable t) {
            }

        }
        return allTaking;
    }

    /**
     * Any change rewrites the field from all boxes, with box 0 as the last digit: boxes 0 and 2
     * checked give "101", which setupMeasurementDialog reads back. Leading zeros stay in the text
     * and disappear when parsed.
     */
    private void bindCheckBoxesToText(final EditText textField, CheckBox checkBox, final CheckBox[] others) {
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                String content = "";
                for (int i = 0; i < others.length; i++) {
                    boolean boxChecked = others[i].isChecked();
                    // Putting each digit in front builds the string from the last box to the
                    // first.
                    content = (boxChecked ? 1 : 0) + content;
                }
                textField.setText(content);
            }
        });
    }

    /** Builds the CSV of the measurements and stores the averages of both readings. */
    private String buildMeasurementCsv() {
        // Rows are written from the end of screenReminders to the start.
        Log.i("Rou", "screenReminders.size()=" + screenReminders.size());
        averageReading1 = 0;
        averageReading2 = 0;
        int numDays1 = 0;
        int numDays2 = 0;

        String allMeas = "Measurement,Time,Time Recorded,Notes,Reading 1,Reading 2\n";


        for (int i = screenReminders.size() - 1; i >= 0; i--) {
            AccountsActivity.Reminder r = screenReminders.get(i);
            AccountsActivity.Drug d = getDrugForReminder(r);
            if (!isMeasurementReminder(r, d)) {
                // Not a measurement, so skip it.

            } else {
                String takenTime = DateFormatter.format(activity, r.time, true, true, false);
                String takeRecTime = (r.takenTime == 0) ? "" : DateFormatter.format(activity, Math.abs(r.takenTime), true, true, false);

                allMeas += (r.name.replace(",","") + "," + takenTime.replace(",","") + "," + takeRecTime.replace(",","") + ","
                        + ((TextUtils.isEmpty(r.notes)) ? "" : r.notes).replace(",","").replace("\n", " ") + ","
                        + ((Math.abs(r.measurement1) <= .001) ? "" : r.measurement1) + ","
                        + ((Math.abs(r.measurement2) <= .001) ? "" : r.measurement2)
                        + "\n");

                // Readings of magnitude 0.001 or less count as absent: they are empty in the CSV
                // and left out of the averages. Readings 120 and 0 give one value for reading 1
                // and none for reading 2.
                if (Math.abs(r.measurement1) > .001) {
                    numDays1++;
                    averageReading1 += r.measurement1;
                }
                if (Math.abs(r.measurement2) > .001) {
                    numDays2++;
                    averageReading2 += r.measurement2;
                }
            }
        }

        if (numDays1 > 0) {
            averageReading1 /= numDays1;
        }
        if (numDays2 > 0) {
            averageReading2 /= numDays2;
        }
        return allMeas;
    }

    /**
     * Writes only numLeft for the drug's id and flags that drugs changed. The caller has already
     * changed the count in memory.
     */
    private void updateDrugCount(AccountsActivity.Drug d) {
        // Now update the DB to reflect how many pills of this drug there are now.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("numLeft", d.numLeft);
        int updatedRows = db.update("drugs", values, "id=" + d.id, new String[]{});
        Log.i("Rou", "Updated drugs table for " + updatedRows + " rows.");
        AccountsActivity.drugsChanged = true;
        AccountsActivity.onDrugsUpdated(updatedRows);
    }

    /**
     * Strength with unit name, then the form name, such as a strength of 500 with its unit
     * followed by ", " and the form. Drugs with a measurement type give an empty string, and a
     * null drug does too. The name tables are loaded when they are missing.
     */
    private String describeDrug(AccountsActivity.Drug d) {
        if (d == null) {
            return "";
        }

        // For measurements, we don't want to show the units etc.
        String desc = "";
        if (AccountsActivity.unitNames == null || AccountsActivity.formNames == null) {
            AccountsActivity.loadNames(activity);
        }

        if (d.measurementType == 0) {
            desc = (d.strength + " " + AccountsActivity.unitNames.get(d.unitIndex)).trim() + ", " + AccountsActivity.formNames.get(d.formIndex);
        }
        return desc;
    }

    private int getMorningTime() {
        return prefs.getInt("morning_time", 900);
    }

    private void updateRingtoneLabel() {
        // Returns when the edit reminder dialog has not bound its views, for example when a
        // ringtone result arrives with no such dialog shown.
        if (ringtoneLabel == null || voiceCheckBox == null || vibrateCheckBox == null) {
            return;
        }

        // reminderSound is empty for the default, "SPEAK", "VIBRATE", a "RECORDED_MESSAGE" marker
        // followed by a file path, or else a ringtone URI. voiceCheckBox is checked only for speak
        // and vibrateCheckBox only for vibrate.
        if (TextUtils.isEmpty(reminderSound)) {
            ringtoneLabel.setText(R.string.default_ringtone);
            voiceCheckBox.setChecked(false);
            vibrateCheckBox.setChecked(false);
        } else if (reminderSound.equals("SPEAK")) {
            ringtoneLabel.setText(R.string.speak_reminder);
            voiceCheckBox.setChecked(true);
            vibrateCheckBox.setChecked(false);
        } else if (reminderSound.equals("VIBRATE")) {
            ringtoneLabel.setText(R.string.vibrate_reminder);
            voiceCheckBox.setChecked(false);
            vibrateCheckBox.setChecked(true);
        } else if (reminderSound.contains("RECORDED_MESSAGE")) {
            // The recorded file is restored so that Listen can play it.
            recordedFile = new File(reminderSound.replace("RECORDED_MESSAGE", ""));
            ringtoneLabel.setText(R.string.recorded_message_reminder);
            voiceCheckBox.setChecked(false);
            vibrateCheckBox.setChecked(false);
        } else {
            // A URI that yields no ringtone shows a toast, and the label falls back to the
            // default.
            Uri soundUri = Uri.parse(reminderSound);
            if (soundUri == null) {
                // Unexpected - assigned something, but won't load! Use the default notification.
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            Ringtone ringtone = RingtoneManager.getRingtone(activity, soundUri);
            if (ringtone != null) {
                ringtoneLabel.setText(ringtone.getTitle(activity) + " selected.");
            } else {
                showToast("Failed to load the ringtone!");
                ringtoneLabel.setText(R.string.default_ringtone);
            }
            voiceCheckBox.setChecked(false);
            vibrateCheckBox.setChecked(false);
        }
    }


    public static void showKeyboardDelayed(final View viewToFocus){
        new Handler().postDelayed(new Runnable() {
            public void run() {
                AccountsActivity.showKeyboard(viewToFocus);
            }
        }, 200);
    }

    /** Counts the measurement reminders on the screen. */
    private int countMeasurements() {
        int count = 0;
        for (int i = screenReminders.size() - 1; i >= 0; i--) {
            AccountsActivity.Reminder r = screenReminders.get(i);
            if (isMeasurementReminder(r, getDrugForReminder(r))) {
                count++;
            }
        }
        return count;
    }

    /** Counts the medication reminders on the screen with a single recorded dose. */
    private int countRecordedDoses() {
        int count = 0;
        for (int i = screenReminders.size() - 1; i >= 0; i--) {
            AccountsActivity.Reminder r = screenReminders.get(i);
            AccountsActivity.Drug d = getDrugForReminder(r);
            // Matches the one-time branch of buildMedicationCsv, so a positive count means the
            // intake table has at least one one-time row. onOptionsItemSelected uses it to preset
            // the medication chip.
            if (!isMeasurementReminder(r, d) && r.shifted <= 0 && r.skipped <= 0 && (d == null || d.active > 0)
                    && r.repeatInterval <= 0 && r.takenTime != 0) {
                count++;
            }
        }
        return count;
    }

    /** Builds the plain-text diary of the reminders on the screen. */
    private String buildReminderText() {
        Log.i("Rou", "screenReminders.size()=" + screenReminders.size());
        String allText = "";
        for (int i = screenReminders.size() - 1; i >= 0; i--) {
            AccountsActivity.Reminder r = screenReminders.get(i);
            AccountsActivity.Drug d = getDrugForReminder(r);
            boolean isMeasurement = isMeasurementReminder(r, d);
            // A missed dose shows its time after the "(Missed dose)" prefix.
            String lastTook = r.takenTime != 0
                    ? (r.missed == 0 ? "" : "(Missed dose) ") + DateFormatter.format(activity, Math.abs(r.takenTime), true, true, false)
                    : "";
            // Repeating reminders with history list every event. Others show the last time or "Not
            // taken yet".
            String entry = r.name + "\nTime: " + DateFormatter.format(activity, r.time, true, true, false) + "\n"
                    + (r.takenTime != 0
                        ? (r.repeatInterval > 0 && !TextUtils.isEmpty(r.history)
                            ? "Taking history: \n" + formatTakingHistory(r.history)
                            : "Last took: " + lastTook + "\n")
                        : "Not taken yet\n")
                    + (d == null ? "" : describeDrug(d) + ", " + describeReminder(d, r) + "\n")
                    + (r.units > 1.0 ? "Taking " + r.units + " units\n" : "")
                    + (r.repeatInterval > 0 ? ">>> " + getString(R.string.taking_indefinitely) + "\n" : "")
                    + (d != null && !d.notes.isEmpty() ? getString(R.string.notes) + ": " + d.notes + "\n" : "")
                    + (TextUtils.isEmpty(r.notes) ? "" : getString(R.string.reminder_notes) + ": " + r.notes + "\n");
            String measurement = "";
            if (isMeasurement) {
                measurement = getString(R.string.measurement) + ": "
                        + (Math.abs(r.measurement1) <= .001 && Math.abs(r.measurement2) <= .001 ? "-" : r.measurement1)
                        + (Math.abs(r.measurement2) <= .001 ? "\n" : " / " + r.measurement2 + "\n");
            }
            allText = allText + entry + measurement + "---------------------------------------------\n";
        }
        return allText;
    }


    /**
     * Clears the shared alarm flag and stops the shared ringtone when it is playing. When nothing
     * rings, only the flag changes.
     */
    final void stopAlarmSound() {
        AccountsActivity.alarmActive = false;
        Ringtone ringtone = AccountsActivity.alarmRingtone;
        if (ringtone != null && ringtone.isPlaying()) {
            AccountsActivity.alarmRingtone.stop();
        }
    }

    /**
     * Returns the signed record of the occurrence at r.time: positive when taken, negative when
     * missed, 0 when there is none. One-time reminders use takenTime with its sign taken from
     * missed, so missed 1 and takenTime 500 give -500. Repeating ones use the first history entry
     * whose reminder time lies within 60 seconds of r.time.
     */
    final long getTakingTimestamp(AccountsActivity.Reminder r) {
        if (r.repeatInterval <= 0) {
            return (1 - 2 * (r.missed > 0 ? 1 : 0)) * Math.abs(r.takenTime); // negative when the dose was missed
        }

        if (TextUtils.isEmpty(r.history)) {
            // No taking events have been recorded.
        } else {
            long thisTime = DateFormatter.toSeconds(r.time);
            String[] dates = r.history.split(":");
            for (int j = 0; j < dates.length; j++) {
                try {
                    if (dates[j].contains(">")) {
                        String[] parts = dates[j].split(">");
                        long timeTook = Long.parseLong(parts[0]);
                        if (!TextUtils.isEmpty(parts[1]) && Math.abs(thisTime - DateFormatter.toSeconds(Math.abs(Long.parseLong(parts[1])))) <= 60) {
                            return timeTook;
                        }
                    }
                } catch (Throwable t) {
                }
            }
        }
        return 0;
    }

    /** Date key: yyyyMMdd followed by six digits for the time of day, here zero. */
    long toDateKey(CalendarDay date) {
        // The month is read as 0-based, and +1 makes it 1 to 12.
        return (date.getYear() * 10000
                + (date.getMonth() + 1) * 100
                + date.getDay()) * 1000000L;
    }










    /**
     * Turns each past history event of a repeating reminder into its own record through
     * createExpandedReminder and adds it to expandedRecords, unless the upcoming filter drops it
     * as deferred. Future events stay in the history unless expandMode is set. When every entry
     * was handled, the history is rewritten to the kept entries and saved. An entry that fails to
     * parse, or whose record comes back with an id of 0 or less, marks an error: a toast shows and
     * the history is left unchanged.
     */
    void expandRecord(AccountsActivity.Reminder reminder) {
        if (TextUtils.isEmpty(reminder.history)) return;

        String[] timestamps = reminder.history.split(":");
        String strMissed = "";
        boolean hasError = false;

        for (int i = 0; i < timestamps.length; i++) {
            try {
                long timestamp;
                long modifiedTimestamp;

                if (timestamps[i].contains(">")) {
                    String[] parts = timestamps[i].split(">");
                    timestamp = Long.parseLong(parts[0]);
                    modifiedTimestamp = Long.parseLong(parts[1]);
                } else {
                    timestamp = Long.parseLong(timestamps[i]);
                    // An entry without '>' uses its own time, without its sign, as the occurrence.
                    modifiedTimestamp = Math.abs(timestamp);
                }

                // Timestamps later than now stay in the history unexpanded.
                if (reminder.expandMode <= 0 && modifiedTimestamp > DateFormatter.now()) {
                    strMissed += timestamps[i] + ":";
                    continue;
                }

                AccountsActivity.Reminder expandedReminder = AccountsActivity.createExpandedReminder(activity, reminder, modifiedTimestamp, timestamp);
                if (expandedRecords != null) {
                    if (!filterDuplicates || !isDeferred(expandedReminder))
                        expandedRecords.add(expandedReminder);
                }
                // A record with a positive id is done. Any other record falls through and marks
                // the error below.
                if (expandedReminder.id > 0L) continue;

            } catch (Throwable t) {
                Log.e("Rou", t.toString(), t);
            }
            hasError = true;
        }

        if (hasError) {
            showToast("Something went wrong!");
        }

        if (!hasError && !strMissed.equals(reminder.history)) {
            // Keep only the timestamps that were not expanded.
            reminder.history = strMissed;
            updateReminder(reminder, true);
        }
    }

    /**
     * Lists each history entry, newest first because rows are added at the top, each with a check
     * box. Delete keeps only the unchecked entries, takes takenTime from the largest kept one,
     * moves the time to the next occurrence, saves and re-renders the row. Only one edit dialog
     * can be open at a time, through currentDialog.
     */
    public void showEditHistoryDialog(final AccountsActivity.Reminder reminder, final boolean isMeasurement, final ViewGroup group, final AccountsActivity.Drug drug) {

        if (currentDialog != null && currentDialog.isShowing()) {
            return;
        }

        currentDialog = new AppCompatDialog(this);
        final Dialog historyDialog = currentDialog;
        historyDialog.setContentView(R.layout.history_dialog);
        historyDialog.setTitle(R.string.edit_intake_history);
        TextView title = ((TextView) historyDialog.findViewById(R.id.title));
        AccountsActivity.styleDialogTitle(title);
        historyDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;

        ((TextView) historyDialog.findViewById(R.id.textView1)).setText(getString(R.string.delete_selected_records));
        ((TextView) historyDialog.findViewById(R.id.textView02)).setText(getString(R.string.select_all));

        Button update = (Button) historyDialog.findViewById(R.id.update);
        update.setText(R.string.delete);
        Button cancel = (Button) historyDialog.findViewById(R.id.cancel);

        try {
            historyDialog.show();
        } catch (Throwable throwable) {
            Log.e("Rou", throwable.toString(), throwable);
        }

        // Assumes the reminder has a history. An empty one gives a single empty entry with no row.
        final String[] parts = reminder.history.split(":");
        long timestamp;

        ViewGroup container = (ViewGroup) historyDialog.findViewById(R.id.container);
        container.removeAllViews();
        ((LinearLayout) historyDialog.findViewById(R.id.container)).setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);

        final List<CheckBox> checks = new ArrayList<CheckBox>();

        for (int i = 0; i < parts.length; i++) {

            // A null slot keeps checks index-aligned with parts, so an unparsable entry gets no
            // box and is dropped on Delete.
            checks.add(null);

            try {
                long modified = 0L;

                if (parts[i].contains(">")) {
                    String[] pair = parts[i].split(">");
                    timestamp = Long.parseLong(pair[0]);
                    modified = Long.parseLong(pair[1]);
                } else {
                    timestamp = Long.parseLong(parts[i]);
                }

                String color = timestamp < 0 ? missedColor : tookColor;
                String description = "<font color=" + color + ">" + (timestamp < 0 ? "Missed: " : "Took: ") + "</font><font color=" + "\"black\"" + ">" + DateFormatter.format(activity, Math.abs(timestamp), true, true, true) + "</font>";

                // A second line names the reminder time the event was recorded for.
                if (modified > 0L) {
                    description += " <br>\u00a0\u00a0\u00a0\u00a0\u00a0for " + DateFormatter.format(activity, Math.abs(modified), true, true, true);
                }

                ViewGroup row = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.list_item_history, container, false);
                ((TextView) row.findViewById(R.id.description1)).setText(Html.fromHtml(description));

                checks.set(i, (CheckBox) row.findViewById(R.id.checkBox1));

                container.addView(row, 0);

            } catch (Throwable throwable) {
            }

        }

        ((CheckBox) historyDialog.findViewById(R.id.checkBoxMaster)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                // The select-all box only checks. Unchecking it leaves the rows as they are, and
                // each change reschedules alarms.
                if (checks == null) return;

                for (int i = 0; i < checks.size(); i++) {
                    if (!checked || checks.get(i) == null) continue;
                    if (checks.get(i).isChecked() != checked) {
                        checks.get(i).performClick();
                        Log.e("Rou", "checkBoxMaster performClick");
                    }
                }

                AccountsActivity.rescheduleAlarms(getApplicationContext(), false, "from editHistory");
            } // End of onCheckedChanged.

        });

        update.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                long timestamp, lastTimestamp = 0L;
                StringBuilder unchecked = new StringBuilder();

                for (int i = 0; i < parts.length; i++) {

                    // Entries without a box and checked entries are left out. The rest keep their
                    // text, each followed by a colon.
                    if (checks.get(i) != null && !checks.get(i).isChecked() && !TextUtils.isEmpty(parts[i])) {
                        unchecked.append(parts[i]).append(":");

                        if (parts[i].contains(">")) {
                            String[] timestamps = parts[i].split(">");
                            timestamp = Long.parseLong(timestamps[0]);
                        } else {
                            timestamp = Long.parseLong(parts[i]);
                        }

                        // lastTimestamp keeps the signed timestamp with the largest magnitude. For
                        // example, "-100" and "200>300" give 200. It stays 0 when nothing is kept.
                        if (Math.abs(timestamp) > Math.abs(lastTimestamp)) {
                            lastTimestamp = timestamp;
                        }
                    }
                }

                reminder.history = unchecked.toString();
                reminder.takenTime = lastTimestamp;

                if (drug != null)
                    amountByDrug.remove(drug);

                // processReminder moves the time to the next occurrence, and updateDate false
                // keeps the stored date column as it is.
                processReminder(reminder);

                updateReminder(reminder, false);

                startSnoozeCountdown(reminder, isMeasurement, group, drug);
                Messages.show(activity, "History updated.");

                historyDialog.hide();
                historyDialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                historyDialog.hide();
                historyDialog.dismiss();
            }
        });

        historyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
            }
        });

    }    // End of showEditHistoryDialog.


    /**
     * Edits when the current occurrence was taken or missed: a toggle chooses took or missed, and
     * date and time buttons open the shared picker dialog. Update writes a signed history entry
     * for the chosen time, saves, and moves the drug count when the sign changed.
     */
    public void showEditIntakeTimeDialog(final AccountsActivity.Reminder reminder, final boolean isMeasurement, final ViewGroup group, final AccountsActivity.Drug drug) {

        if (currentDialog != null && currentDialog.isShowing()) {
            return;
        }

        currentDialog = new AppCompatDialog(this);
        final Dialog intakeDialog = currentDialog;
        intakeDialog.setContentView(R.layout.intake_time_dialog);
        intakeDialog.setTitle(R.string.edit_intake_time);
        AccountsActivity.styleDialogTitle((TextView) intakeDialog.findViewById(R.id.title));
        intakeDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;

        // The existing record sets the toggle and the pickers' starting point.
        final long timestamp = getTakingTimestamp(reminder);

        ((TextView) intakeDialog.findViewById(R.id.TextView01)).setText(Html.fromHtml("Reminder:  <u>" + DateFormatter.format(activity, reminder.time, true, true, true) +  "</u>"));

        final ToggleButton tookToggle = ((ToggleButton) intakeDialog.findViewById(R.id.toggleButton));
        tookToggle.setVisibility(View.VISIBLE);
        tookToggle.setTextOff("Missed At:");
        tookToggle.setTextOn("Took At:");
        tookToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    tookToggle.setTextColor(ContextCompat.getColor(activity, R.color.green));
                else
                    tookToggle.setTextColor(ContextCompat.getColor(activity, R.color.light_red));
            }
        });
        tookToggle.setChecked(timestamp > 0L);
        tookToggle.setTextColor(ContextCompat.getColor(activity, timestamp > 0L ? R.color.green : R.color.light_red));

        createDateTimeDialog();
        final Button update = (Button) dateTimeDialog.findViewById(R.id.update);
        final Button cancel = (Button) dateTimeDialog.findViewById(R.id.cancel);

        // cal is shared by the picker dialog and Update. Each picker confirmation copies only the
        // visible picker's fields into it.
        final Calendar cal = DateFormatter.toCalendar(Math.abs(timestamp));

        calendarView.setSelectedDate(cal);
        calendarView.setCurrentDate(cal);
        timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

        final Button dateButton = (Button) intakeDialog.findViewById(R.id.dateButton);
        dateButton.setText(getString(R.string.date) + ":  " + DateFormatter.format(activity, DateFormatter.toTimeKey(cal), true, false, true));
        dateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dateTimeDialog.isShowing()) return;

                dateTimeDialog.setTitle(R.string.set_date);
                AccountsActivity.styleDialogTitle((TextView) dateTimeDialog.findViewById(R.id.title));
                dateTimeDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
                calendarView.setVisibility(View.VISIBLE);
                timePicker.setVisibility(View.GONE);

                dateTimeDialog.findViewById(R.id.defaultTimesLL).setVisibility(View.GONE);

                calendarView.setSelectedDate(cal);
                calendarView.setCurrentDate(cal);

                dateTimeDialog.show();
            }
        });

        intakeDialog.findViewById(R.id.moreButton).setVisibility(View.GONE);

        final Button timeButton = (Button) intakeDialog.findViewById(R.id.timeButton);
        timeButton.setText(getString(R.string.time) + ":  " + DateFormatter.formatTime(DateFormatter.toTimeKey(cal)));
        timeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dateTimeDialog.isShowing()) return;

                dateTimeDialog.setTitle(R.string.set_time);
                AccountsActivity.styleDialogTitle((TextView) dateTimeDialog.findViewById(R.id.title));
                dateTimeDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                calendarView.setVisibility(View.GONE);
                timePicker.setVisibility(View.VISIBLE);

                setupDefaultTimeButtons();

                timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

                dateTimeDialog.show();
            }
        });

        update.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Only the picker that was visible applies, so setting the date keeps the earlier
                // time, and the other way round.
                if (calendarView.getVisibility() == View.VISIBLE) {
                    cal.set(Calendar.YEAR, calendarView.getSelectedDate().getYear());
                    cal.set(Calendar.MONTH, calendarView.getSelectedDate().getMonth());
                    cal.set(Calendar.DAY_OF_MONTH, calendarView.getSelectedDate().getDay());
                }

                if (timePicker.getVisibility() == View.VISIBLE) {
                    cal.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                    cal.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                }

                dateButton.setText(getString(R.string.date) + ":  " + DateFormatter.format(activity, DateFormatter.toTimeKey(cal), true, false, true));
                timeButton.setText(getString(R.string.time) + ":  " + DateFormatter.formatTime(DateFormatter.toTimeKey(cal)));

                dateTimeDialog.dismiss();
            }

        });

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dateTimeDialog.dismiss();
            }
        });

        final EditText edit = (EditText) intakeDialog.findViewById(R.id.editText);
        edit.requestFocus();
        AccountsActivity.toggleKeyboard(edit);

        final Button intakeUpdate = (Button) intakeDialog.findViewById(R.id.update);
        intakeUpdate.setText(R.string.update);
        final Button intakeCancel = (Button) intakeDialog.findViewById(R.id.cancel);

        try {
            intakeDialog.show();
        } catch (Throwable throwable) {
            Log.e("Rou", throwable.toString(), throwable);
        }

        intakeUpdate.setOnClickListener(new View.OnClickListener() {
            int sign;

            public void onClick(View v) {
                // The new time is the one confirmed in cal. The calendar constructor zeroes the
                // time, so seconds and milliseconds are 0.
                Calendar calendar = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                calendar.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));

                // Took gives a positive key and missed a negative one.
                sign = (tookToggle.isChecked() ? 1 : -1);
                final long updatedTimestamp = sign * DateFormatter.toTimeKey(calendar);

                updateReminderHistory(reminder, updatedTimestamp);
                updateReminder(reminder, false);

                if (drug != null)
                    amountByDrug.remove(drug);

                // The count is adjusted only for a tracked count (0 or more), for a medication
                // rather than a measurement, and for a reminder without a positive parentId.
                if (drug != null && drug.numLeft >= 0d && !isMeasurement && reminder.parentId <= 0) {
                    // Has changed sign. (+ to - or - to +).
                    if (Math.signum(timestamp) * Math.signum(updatedTimestamp) < 0d) {
                        // From missed to took with 2 units and 10 left gives 8, and from took to
                        // missed gives the 2 back. A change from no record, 0, moves nothing,
                        // since the product of the signs is 0.
                        double dosage = reminder.units;
                        if (!(dosage > 0d)) dosage = 1d;
                        drug.numLeft += updatedTimestamp > 0L ? -dosage : dosage;
                        updateDrugCount(drug);
                    }
                }

                setCheckStates(reminder, group);

                startSnoozeCountdown(reminder, isMeasurement, group, drug);

                Messages.show(activity, "Reminder updated.");
                intakeDialog.dismiss();
            }
        });

        intakeCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AccountsActivity.toggleKeyboard(edit);
                intakeDialog.dismiss();
            }
        });

        intakeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
            }
        });

    }    // End of showEditIntakeTimeDialog.







  /**
   * Edits a reminder: units, auto-adjust, weekdays, date and time, continuous, and the alarm
   * sound, which can be a ringtone, speech, vibration or a recorded message. Update saves all of
   * these, writes the date only when the time changed, cancels and reschedules alarms, and
   * re-renders the row. Opening it moves a repeating reminder's time to its next occurrence in
   * memory before oldTime is taken.
   */
  public void showEditReminder(final AccountsActivity.Reminder reminder, final boolean isMeasurement, final ViewGroup drugRow,
                               final AccountsActivity.Drug drug) {
    final boolean weeklyState = reminder.repeatMode > 0;
    if (currentDialog != null && currentDialog.isShowing()) {
      return;
    }
    final Dialog dialog = new AppCompatDialog(this);
    currentDialog = dialog;
    currentDialog.setContentView(R.layout.reminder_dialog);
    currentDialog.setTitle(R.string.edit_reminder);
    AccountsActivity.styleDialogTitle((TextView) currentDialog.findViewById(R.id.title));
    currentDialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
    currentDialog.setCancelable(false);
    final EditText howManyUnitsToTake = (EditText) currentDialog.findViewById(R.id.howManyUnitsToTakeEditText);
    double oldUnits = 1;
    // The units field appears only for non-weekly medication reminders. A stored value of zero or
    // less is shown and treated as 1.
    if (!weeklyState && !isMeasurement) {
      (currentDialog.findViewById(R.id.howManyUnitsToTakeLL)).setVisibility(View.VISIBLE);
      howManyUnitsToTake.setText(reminder.units <= 0 ? "1.0" : "" + reminder.units);
      oldUnits = reminder.units > 0 ? reminder.units : 1;
      howManyUnitsToTake.clearFocus();
    }
    final double oldUnitsStatic = oldUnits;
    CheckBox adjustableBox = (CheckBox) currentDialog.findViewById(R.id.adjustReminderCheckBox);
    adjustableBox.setChecked(reminder.adjustable > 0);
    if (!weeklyState && reminder.repeatInterval > 0) {
      adjustableBox.setVisibility(View.VISIBLE);
    }
    // Repeat interval in whole hours
    final int interval = (int) (reminder.repeatInterval / 3600000L);
    final MaterialDayPicker dayPicker = (MaterialDayPicker) currentDialog.findViewById(R.id.day_picker);
    // The weekday picker shows for repeats of up to 24 hours. All seven days start selected, and a
    // stored list narrows them.
    dayPicker.setVisibility(reminder.repeatInterval > 0 && interval <= 24 ? View.VISIBLE : View.GONE);
    List<MaterialDayPicker.Weekday> selectedWeekdays = new ArrayList<MaterialDayPicker.Weekday>(Arrays.asList(
        MaterialDayPicker.Weekday.SUNDAY, MaterialDayPicker.Weekday.MONDAY, MaterialDayPicker.Weekday.TUESDAY,
        MaterialDayPicker.Weekday.WEDNESDAY, MaterialDayPicker.Weekday.THURSDAY, MaterialDayPicker.Weekday.FRIDAY,
        MaterialDayPicker.Weekday.SATURDAY));
    // A day stays when weekdays holds its upper-case name or its 1-based ordinal, so "2,4," keeps
    // the days with ordinals 2 and 4.
    if (!TextUtils.isEmpty(reminder.weekdays)) {
      for (Iterator<MaterialDayPicker.Weekday> it = selectedWeekdays.iterator(); it.hasNext(); ) {
        MaterialDayPicker.Weekday day = it.next();
        if (reminder.weekdays.contains(day.toString().toUpperCase()) ||
            reminder.weekdays.contains("" + (day.ordinal() + 1))) {
          continue;
        } else {
          it.remove();
        }
      }
    }
    dayPicker.setSelectedDays(selectedWeekdays);
    currentDialog.findViewById(R.id.textView1).setVisibility(View.GONE);
    currentDialog.findViewById(R.id.numberPickerLL).setVisibility(View.GONE);
    currentDialog.findViewById(R.id.numberOfTimesLL).setVisibility(View.GONE);
    ((TextView) (currentDialog.findViewById(R.id.TextView01))).setText(
        reminder.repeatInterval > 0 ?
            getString(R.string.frequency) + ": " + formatInterval(activity, reminder.repeatInterval) :
            getString(R.string.reminder_date_time));
    createDateTimeDialog();
    final Button dateTimeUpdateButton = (Button) dateTimeDialog.findViewById(R.id.update);
    final Button dateTimeCancelButton = (Button) dateTimeDialog.findViewById(R.id.cancel);
    final Calendar calendar = DateFormatter.toCalendar(reminder.time);
    if (reminder.repeatInterval > 0) {
      // The next occurrence becomes the time both pickers start from and the value that oldTime
      // compares against.
      AccountsActivity.advanceToNextOccurrence(reminder, calendar);
      reminder.time = DateFormatter.toTimeKey(calendar);
    }
    final long oldTime = reminder.time;
    // The shared pickers are preloaded with the reminder's time.
    calendarView.setSelectedDate(calendar);
    calendarView.setCurrentDate(calendar);
    timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
    timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    final Button dateButton = (Button) currentDialog.findViewById(R.id.dateButton);
    dateButton.setText(getString(R.string.date) + ":  " + DateFormatter.format(activity, DateFormatter.toTimeKey(calendar), true, false, true));
    dateButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (dateTimeDialog.isShowing()) {
          return;
        }
        dateTimeDialog.setTitle(R.string.set_date);
        AccountsActivity.styleDialogTitle((TextView) dateTimeDialog.findViewById(R.id.title));
        dateTimeDialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        calendarView.setVisibility(View.VISIBLE);
        timePicker.setVisibility(View.GONE);
        dateTimeDialog.findViewById(R.id.defaultTimesLL).setVisibility(View.GONE);
        calendarView.setSelectedDate(calendar);
        calendarView.setCurrentDate(calendar);
        dateTimeDialog.show();
      }
    });
    currentDialog.findViewById(R.id.moreButton).setVisibility(View.GONE);
    final Button timeButton = (Button) currentDialog.findViewById(R.id.timeButton);
    timeButton.setText(getString(R.string.time) + ":  " + DateFormatter.formatTime(DateFormatter.toTimeKey(calendar)));
    timeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (dateTimeDialog.isShowing()) {
          return;
        }
        dateTimeDialog.setTitle(R.string.set_time);
        AccountsActivity.styleDialogTitle((TextView) dateTimeDialog.findViewById(R.id.title));
        dateTimeDialog.getWindow().getAttributes().width = WindowManager.LayoutParams.WRAP_CONTENT;
        calendarView.setVisibility(View.GONE);
        timePicker.setVisibility(View.VISIBLE);
        setupDefaultTimeButtons();
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        dateTimeDialog.show();
      }
    });
    dateTimeUpdateButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (calendarView.getVisibility() == View.VISIBLE) {
          calendar.set(Calendar.YEAR, calendarView.getSelectedDate().getYear());
          calendar.set(Calendar.MONTH, calendarView.getSelectedDate().getMonth());
          calendar.set(Calendar.DATE, calendarView.getSelectedDate().getDay());
        }
        if (timePicker.getVisibility() == View.VISIBLE) {
          calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
          calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        }
        dateButton.setText(getString(R.string.date) + ":  " +
            DateFormatter.format(activity, DateFormatter.toTimeKey(calendar), true, false, true));
        timeButton.setText(getString(R.string.time) + ":  " +
            DateFormatter.formatTime(DateFormatter.toTimeKey(calendar)));
        dateTimeDialog.dismiss();
      }
    });
    dateTimeCancelButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dateTimeDialog.dismiss();
      }
    });
    final EditText editText = (EditText) currentDialog.findViewById(R.id.editText);
    editText.requestFocus();
    AccountsActivity.toggleKeyboard(editText);
    final Button update = (Button) currentDialog.findViewById(R.id.update);
    update.setText(R.string.update);
    final Button cancel = (Button) currentDialog.findViewById(R.id.cancel);
    final CheckBox continuousCheckBox = (CheckBox) currentDialog.findViewById(R.id.continuousCheckBox);
    voiceCheckBox = (CheckBox) currentDialog.findViewById(R.id.voiceCheckBox);
    vibrateCheckBox = (CheckBox) currentDialog.findViewById(R.id.vibrateCheckBox);
    ringtoneLabel = (TextView) currentDialog.findViewById(R.id.ringtoneTextView);
    recordButton = (Button) currentDialog.findViewById(R.id.recorderButton);
    listenButton = (Button) currentDialog.findViewById(R.id.listenButton);
    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    // Vibration can be chosen only on a device that has a vibrator.
    vibrateCheckBox.setEnabled(vibrator.hasVibrator());
    continuousCheckBox.setChecked(reminder.continuous > 0);
    voiceCheckBox.setChecked(reminder.sound != null &&
        reminder.sound.equals("SPEAK"));
    vibrateCheckBox.setChecked(reminder.sound != null &&
        reminder.sound.equals("VIBRATE"));
    try {
      currentDialog.show();
    } catch (Throwable t) {
      Log.e("Rou", t.toString(), t);
    }
    // reminderSound holds the working choice until Update. A ringtone pick, speech, vibration and
    // recording all change it.
    reminderSound = reminder.sound;
    updateRingtoneLabel();
    currentDialog.findViewById(R.id.ringtoneButton).setVisibility(View.VISIBLE);
    // Picking a ringtone clears the recording and both checks. The result arrives with code 105 in
    // onActivityResult.
    currentDialog.findViewById(R.id.ringtoneButton).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        recordedFile = null;
        recordButton.setText(R.string.record_voice_message);
        vibrateCheckBox.setChecked(false);
        voiceCheckBox.setChecked(false);
        final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Ringtone");
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);
        try {
          startActivityForResult(intent, 105);
        } catch (Throwable t) {
          Log.e("Rou", t.toString(), t);
          showToast("No ringtone picker detected.");
        }
      }
    });
    AccountsActivity.setButtonIcon(activity, recordButton, R.drawable.voice_record);
    recordButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (!ensureStoragePermission("recordMessage")) {
          return;
        }
        if (!ensureRecordAudioPermission("recordMessage")) {
          return;
        }
        AlertDialog recordingDialog = null;
        try {
          recorder = new MediaRecorder();
          // Files are named by local time to the second, formatted in the US locale.
          final String fileName = "medlist_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".3gp";
          recordedFile = new File(AccountsActivity.recordingFolder + File.separator + fileName);
          recordedFile.createNewFile();
          recordedFile.setReadable(true);
          recordedFile.setWritable(true);
          Log.i("Rou", recordedFile.getAbsolutePath());
          // The stop dialog is shown before the recorder is configured and cannot be cancelled, so
          // Stop is its only exit. An error from stop is swallowed, the recorder is released, and
          // the file is played back right away.
          recordingDialog = new AlertDialog.Builder(activity).
              setTitle("Recording...").setCancelable(false).
              setNeutralButton(R.string.stop_recording, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  try {
                    recorder.stop();
                  } catch (Throwable t) {
                  } finally {
                    recorder.release();
                  }
                  Log.i("Rou", "voice file exists? " + recordedFile.exists() + " " + recordedFile.length());
                  AccountsActivity.playAudio(recordedFile.getAbsolutePath());
                  if (voiceCheckBox != null) {
                    voiceCheckBox.setChecked(false);
                  }
                  if (vibrateCheckBox != null) {
                    vibrateCheckBox.setChecked(false);
                  }
                  if (ringtoneLabel != null) {
                    ringtoneLabel.setText(R.string.recorded_message_reminder);
                  }
                }
              }).show();
          // MediaRecorder needs this order: source, format, encoder, output file, prepare, start.
          // The size cap is 10,485,760 bytes. On a failure the dialog closes and no recording is
          // kept.
          recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
          recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
          recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
          recorder.setMaxFileSize(1024 * 1024 * 10);
          recorder.setOutputFile(recordedFile.getAbsolutePath());
          recorder.prepare();
          recorder.start();
        } catch (Throwable t) {
          Log.e("Rou", t.toString(), t);
          if (recordingDialog != null) recordingDialog.dismiss();
          if (recorder != null) recorder.release();
          recordedFile = null;
          showToast("Recording failed!");
        }
      }
    });
    AccountsActivity.setButtonIcon(activity, listenButton, R.drawable.listen);
    listenButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (!ensureStoragePermission("listenMessage")) {
          return;
        }
        if (!ensureRecordAudioPermission("listenMessage")) {
          return;
        }
        try {
          if (recordedFile != null) {
            Log.i("Rou", "voice file exists? " + recordedFile.exists() + " " + recordedFile.length());
            AccountsActivity.playAudio(recordedFile.getAbsolutePath());
          } else {
            showToast("No recorded message found!");
          }
        } catch (Throwable t) {
          Log.e("Rou", t.toString(), t);
        }
      }
    });
    // Speech and vibration exclude each other and any recording. Unchecking either one sets the
    // sound back to the default.
    voiceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          vibrateCheckBox.setChecked(false);
          recordedFile = null;
          recordButton.setText(R.string.record_voice_message);
        }
        reminderSound = isChecked ? "SPEAK" : "";
        updateRingtoneLabel();
      }
    });
    vibrateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          voiceCheckBox.setChecked(false);
          recordedFile = null;
          recordButton.setText(R.string.record_voice_message);
        }
        reminderSound = isChecked ? "VIBRATE" : "";
        updateRingtoneLabel();
      }
    });
    update.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // At least one weekday is required. The picker starts with every day or the stored ones,
        // so this fails only when the user clears them all.
        if (dayPicker.getSelectedDays() == null || dayPicker.getSelectedDays().isEmpty()) {
          showErrorDialog(getString(R.string.error), "Please select at least one week day.");
          return;
        }
        // Weekdays are stored as 1-based indices followed by commas
        String selectedWeekdays = "";
        for (MaterialDayPicker.Weekday day: dayPicker.getSelectedDays()) {
          selectedWeekdays += (day.ordinal() + 1) + ",";
        }
        Log.i("Rou", "selectedWeekdays: " + selectedWeekdays);
        reminder.weekdays = selectedWeekdays;

        // The new time is the one confirmed in the date and time dialog, with seconds and
        // milliseconds zero. A stored time with nonzero seconds therefore counts as changed.
        Calendar myCalendar = new GregorianCalendar(calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        myCalendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
        myCalendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
        long newTime = DateFormatter.toTimeKey(myCalendar);
        if (oldTime != newTime) {
          reminder.time = newTime;
          reminder.baseTime = newTime;
        }

        // update Drug record
        double units = 1;
        try {
          units = Double.parseDouble(howManyUnitsToTake.getText().toString());
        } catch (Throwable t) {
        }
        // Unparsable, zero or negative units become 1.
        if (units <= 0) {
          units = 1;
        }
        reminder.units = units;
        if (drug != null) {
          amountByDrug.remove(drug);
        }
        // Stock is adjusted only for a non-weekly medication reminder of a drug with a
        // non-negative amount whose row is checked. The unit difference is given back: going from
        // 2 to 1.5 units adds 0.5 to the amount.
        if (drug != null &&
            drug.numLeft >= 0 &&
            !isMeasurement &&
            reminder.repeatMode <= 0) {
          CheckBox checkBox = (CheckBox) drugRow.findViewById(R.id.checkBox);
          if (checkBox.isChecked()) {
            if (units != oldUnitsStatic) {
              drug.numLeft += oldUnitsStatic - units;
              updateDrugCount(drug);
            }
          }
        }
        reminder.continuous = continuousCheckBox.isChecked() ? 1 : 0;
        // Later checks win: a recording overrides speech or vibration, and otherwise the picked
        // ringtone stays.
        if (voiceCheckBox.isChecked()) {
          reminderSound = "SPEAK";
        }
        if (vibrateCheckBox.isChecked()) {
          reminderSound = "VIBRATE";
        }
        if (recordedFile != null) {
          reminderSound = "RECORDED_MESSAGE" + recordedFile.getAbsolutePath();
        }
        reminder.sound = reminderSound;
        reminder.adjustable = adjustableBox.isChecked() ? 1 : 0;
        // The old alarm is cancelled before saving, and rescheduleAlarms then sets the alarms
        // again from the saved data.
        cancelAlarm(reminder.id);
        updateReminder(reminder, oldTime != newTime);
        AccountsActivity.rescheduleAlarms(getApplicationContext(), false, "from editReminder");
        setCheckStates(reminder, drugRow);
        startSnoozeCountdown(reminder, isMeasurement, drugRow, drug);
        Toaster.show(activity, "Reminder updated.");
        dialog.dismiss();
      }
    });
    cancel.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        AccountsActivity.toggleKeyboard(editText);
        dialog.dismiss();
      }
    });
    currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      public void onDismiss(DialogInterface dialog) {
      }
    });
  }

  public void doNothingClicked(View view) {
  }

  /**
   * Spinner adapter whose dropdown rows use the entry in colors at the same position, with bold
   * for names and normal weight for the two fixed entries.
   */
  ArrayAdapter<String> createFilterAdapter(Context context, final ArrayList<String> options) {
    return new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, options) {
      @Override
      public boolean areAllItemsEnabled() {
        return false;
      }

      @Override
      public boolean isEnabled(int position) {
        return true;
      }

      @Override
      public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
          LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          row = inflater.inflate(R.layout.spinner_row, null);
        }
        TextView tv = (TextView) row.findViewById(R.id.spinnerTarget);
        tv.setText(options.get(position));
        // colors must be index-aligned with options, as setupDiaryViews keeps them.
        tv.setTextColor(colors.get(position));
        String txt = tv.getText().toString();
        if (txt.equals(getString(R.string.show_all)) ||
            txt.equals(getString(R.string.show_upcoming))) {
          tv.setTypeface(null, Typeface.NORMAL);
        } else {
          tv.setTypeface(null, Typeface.BOLD);
        }
        return row;
      }
    };
  }

  /**
   * Posts a long toast to the UI thread, so any thread may call it. Nothing shows once the screen
   * is finishing.
   */
  void showToast(final String msg) {
    runOnUiThread(new Runnable() {
       @Override
       public void run() {
         if (activity == null || activity.isFinishing()) {
           return;
         }
         Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
       }
      }
    );
  }
	private static long onCreateTime;








	private boolean destroyed = false;


	/**
	 * Interval text for a repeating reminder, otherwise the drug's reading summary, or an empty
	 * string without a drug.
	 */
	String describeReminder(AccountsActivity.Drug drug, AccountsActivity.Reminder reminder)
	{
		if(reminder.repeatInterval > 0) {
			return formatInterval(activity, reminder.repeatInterval);
		}

		return drug == null ? "" : AccountsActivity.describeReadingSummary(activity, drug);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		System.out.println("onAccuracyChanged - accuracy: " + accuracy);
	}

	/**
	 * Handles three results: 110, a picked contact email added to the email dialog; 105, a picked
	 * ringtone for the edit dialog; and 231, a folder grant that is made persistent before the
	 * export runs again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		Log.i("Rou", "onActivityResult: " + requestCode + "," + resultCode + "," + data);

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
			if (lastDialog != null && lastDialog.isShowing()) {
				emailDialogEditText = lastDialog.findViewById(R.id.editText);
			}
			if(emailDialogEditText != null) {
				// A further address is joined to what is already typed with ';'.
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

		// A picked URI becomes the sound. No URI, meaning silence was picked, gives the default.
		if (requestCode == 105 && resultCode == AppCompatActivity.RESULT_OK) {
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
			
			// A persistable grant lets hasTreeUriPermission pass in later sessions without asking
			// again.
			getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

			prefsEditor.putString("treeUri", treeUri.toString());
			prefsEditor.commit();
			Log.i("Rou", "Got folder URI: " + treeUri);
			
			exportReports();
		}
	}
	
	/**
	 * Annotated as a stop handler, and it reports the app as not visible.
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

    /**
     * Marks user activity, then finishes with the exit transition on API 21 and above.
     */
    @Override
	public void onBackPressed()
	{
		AccountsActivity.markUserActive();
    	Log.i("Rou","onBackPressed()");
    	
		if (Build.VERSION.SDK_INT > 20) {
			finishAfterTransition();
		}
		else {
			finish();
		}
	}

	/**
	 * The order matters. Extras are read first, to get the patient, then preferences and database;
	 * transitions are requested before setContentView, since window features must precede the
	 * content; then the layout and setupViews, which loads the list. A missing patient finishes
	 * the screen right away.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		readIntentExtras();
		activity = this;
		// RESULT_OK is set up front, so the calling screen gets it however the diary ends.
		setResult(RESULT_OK, new Intent());
		onCreateTime = DateFormatter.now();

		if(patient == null) {
			showToast("Patient not found!");
			Log.e("Rou", "patient was null");
			finish();
			return;
		}

		prefs = getSharedPreferences("user_input", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		dbHelper = ReminderDatabase.getInstance(this);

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
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00006A")));
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);

		setupViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.activity_diary, menu);
		return true;
	}

	/**
	 * Dismisses an open edit dialog so that its window does not outlive the screen. The database
	 * is closed only when AccountsActivity.closeDatabaseOnDestroy is set.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		AccountsActivity.isDiaryOpen = false;
		destroyed = true;
		// A heart-rate listener left by a dialog that is still open goes with the screen.
		((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);

		Dialog dialog = currentDialog;
		if(dialog != null) {
			try {
				dialog.dismiss();
			} catch(Throwable t) {
				Log.e("Rou", t.toString(), t);
			}
		}

		if(AccountsActivity.closeDatabaseOnDestroy) {
			try {
				dbHelper.getWritableDatabase().close();
			} catch(Exception e) {
				Log.e("Rou", e.toString(), e);
			}
		}
	}

	/**
	 * A new intent replaces the old one. With RESTART_ACTIVITY the screen finishes and starts
	 * again; otherwise the extras are read and the views set up again.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		Log.i("Rou","onNewIntent() DiaryActivity");
		
		if(intent == null) {
			return;
		}
		
		super.onNewIntent(intent);
		
		setIntent(intent);
		
		// Cleared so that day view builds the week calendar again for the new intent.
		weekCalendar = null;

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

	/**
	 * Home goes back. The email menu opens the report dialog, whose chips choose the medication
	 * and measurement sections; they are preset from whether the screen has recorded one-time
	 * doses or measurements. The preview reloads on every chip change, and the buttons email,
	 * export, print or close.
	 */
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
		lastDialog = dialog;
		try {
			dialog.setContentView(R.layout.diary_report_dialog);
		} catch(Throwable t) {
			Log.e("Rou", t.toString(), t);
			showErrorDialog(getString(R.string.error), "Your device does not support this feature.");
			return true;
		}
		dialog.setTitle(R.string.diary_report);
		AccountsActivity.styleDialogTitle((TextView) dialog.findViewById(R.id.title));
		dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;

		final Chip medicationChip = dialog.findViewById(R.id.medicationChip);
		final Chip measurementChip = dialog.findViewById(R.id.measurementChip);

		// Each count walks screenReminders once.
		boolean withMedication = countRecordedDoses() > 0;
		boolean withMeasurement = countMeasurements() > 0;

		medicationChip.setChipBackgroundColor(ColorStateList.valueOf(Color.parseColor("#ffc6e2ff")));
		medicationChip.setChecked(withMedication);
		medicationChip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked)
			{
				loadWebViewContent(dialog, medicationChip.isChecked(), measurementChip.isChecked());
			}
		});

		measurementChip.setChipBackgroundColor(ColorStateList.valueOf(Color.parseColor("#ffd1f1e1")));
		measurementChip.setChecked(withMeasurement);
		measurementChip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked)
			{
				loadWebViewContent(dialog, medicationChip.isChecked(), measurementChip.isChecked());
			}
		});

		loadWebViewContent(dialog, withMedication, withMeasurement);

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
				showEmailDialog();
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

	/**
	 * Reports the app as not visible on every pause.
	 */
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

	/**
	 * Code 260 is the heart rate request from the notes dialog, and a grant registers the listener
	 * at that point. The storage, audio and contacts requests need the user to repeat the action.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only the first requested permission is checked.
		if(requestCode == 260 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			Sensor heartRateSensor = sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
			if(heartRateSensor != null) {
				sensorManager.registerListener((SensorEventListener) activity, heartRateSensor, SensorManager.SENSOR_DELAY_FASTEST);
			}
		}
	}

	/**
	 * Runs pending fragment transactions, reloads the list except right after onCreate, clears the
	 * untouchable flag and renews the swipe listener. Two seconds later it asks the widgets to
	 * update and clears recent notifications. Any failure is logged.
	 */
	@Override
	protected void onResume()
	{
		try {
			super.onResume();
			AccountsActivity.isDiaryOpen = true;
			AccountsActivity.markUserActive();
			try {
				getSupportFragmentManager().executePendingTransactions();
			} catch(Throwable t) {
				Log.e("Rou", t.toString(), t);
			}
			refreshDiary();
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			touchListener = createSwipeListener();
			attachTouchListeners();

			// Posted to the main looper, so the widget broadcast runs two seconds after the screen
			// returns.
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

	/**
	 * Nothing is saved here.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	}

	// ---sensor events-- used to auto-fill the heart rate measurement---

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Only heart rate events are used, and the first value is taken as whole beats.
		if(event == null || event.sensor.getType() != Sensor.TYPE_HEART_RATE) {
			return;
		}

		// A value of 0 or below is ignored.
		int heartRate = (int)event.values[0];
		Log.i("Rou", " Value sensor: " + heartRate);
		if(heartRate <= 0) {
			return;
		}

		// The measurement field is filled only while the last opened dialog shows. A 50 ms
		// vibration confirms the reading.
		if(lastDialog != null && lastDialog.isShowing()) {
			EditText measurementEditText = lastDialog.findViewById(R.id.editTextMeasurement1);
			if (measurementEditText != null) {
                // update the measurement1 value in the dialog if it exists
                measurementEditText.setText("" + heartRate);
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
	 * Converts a Calendar to a Joda DateTime at the same instant in the matching zone. An ID that
	 * Joda does not know falls back to forID(null), the default zone.
	 */
	DateTime toDateTime(Calendar calendar)
	{
		TimeZone timeZone = calendar.getTimeZone();
		DateTimeZone dateTimeZone;
		try {
			dateTimeZone = DateTimeZone.forID(timeZone.getID());
		} catch(Throwable t) {
			Log.e("Rou",t.toString(), t);
			dateTimeZone = DateTimeZone.forID(null);
		}
		return new DateTime(calendar.getTimeInMillis(), dateTimeZone);
	}

	/**
	 * Writes the reminder's editable fields to its row by id. When no row changes, a toast shows.
	 * The row count goes to AccountsActivity.onRemindersUpdated.
	 */
	void updateReminder(AccountsActivity.Reminder updatingReminder, boolean updateDate)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();

		// do we want to update this?
		if(updateDate) {
			// The date column is written only when asked, so showing a moved occurrence in memory
			// does not move the stored date.
			values.put("date", updatingReminder.time);
		}
		
		values.put("numToTake", updatingReminder.units);
		values.put("weekdays", updatingReminder.weekdays);
		values.put("nonstop", updatingReminder.continuous);
		values.put("paused", updatingReminder.paused);
		values.put("ringtone", updatingReminder.sound);
		
		values.put("takenHistory", updatingReminder.history);
		values.put("hasTaken", updatingReminder.takenTime);
		values.put("missed", updatingReminder.missed);
		
		values.put("autoAdjustTime", updatingReminder.adjustable);
		values.put("generatorReminderId", updatingReminder.parentId);
		
		values.put("notes", updatingReminder.notes);
		
		values.put("measurement1", updatingReminder.measurement1);
		values.put("measurement2", updatingReminder.measurement2);

		// The id is placed directly in the selection, matching exactly one row.
		int rowCount = db.update("reminders", values, "id=" + updatingReminder.id, new String[0]);
		Log.i("Rou", "Updated reminders table for " + rowCount + " rows.");

		if(rowCount <= 0) {
			Log.e("Rou","Error writing to the database!");
			showToast("Updating the updatingReminder info. failed!");
		}

		AccountsActivity.onRemindersUpdated(rowCount);
	}
	
	/**
	 * Each call returns a listener with fresh state, so onResume resets y0 and topBarShown.
	 */
	View.OnTouchListener createSwipeListener() {
		return new View.OnTouchListener() {
			float y0 = 0, y1 = 0;
			int prevAction = MotionEvent.ACTION_UP, topBarShown = 1;

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				try {
					final LinearLayout userLL = findViewById(R.id.diaryTopLL);

					// Any down event, or any event that follows an up, restarts the gesture at its
					// raw y.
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
						// A vertical travel of more than 100 px counts as a swipe. Less than that
						// changes nothing.
						if (y1 - y0 > 100)   //swipe down
						{
							Log.i("Rou", "+");
							// topBarShown is 1 while the top bar is visible and 0 while hidden, so
							// repeated swipes the same way do not re-run the animation.
							if (topBarShown == 0) {
								AccountsActivity.showViewAnimated(userLL);
								topBarShown = 1;
							}
						} else if (y1 - y0 < -100)   //swipe up
						{
							Log.i("Rou", "-");
							if (topBarShown == 1) {
								AccountsActivity.hideViewAnimated(userLL);
								topBarShown = 0;
							}
						}
					}

					prevAction = event.getActionMasked();
				} catch(Throwable t){
					Log.e("Rou", t.toString(),t);
				}
				// Returning false lets the touched view and its parents handle the event as well.
				return false;
			}
		};
	}

	/**
	 * Opens the stored tree URI as a DocumentFile and throws when that is not possible.
	 * exportToDocument reports the error with a toast.
	 */
	DocumentFile getPickedDirectory() throws Exception
	{
		Uri treeUri = Uri.parse(prefs.getString("treeUri",""));
		if(treeUri == null) {
			throw new Exception("treeUri was null");
		}
		
		DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);
		if(pickedDir == null) {
			throw new Exception("pickedDir was null");
		}
		return pickedDir;
	}

	/**
	 * Loads one reminder by id, or returns null when there is none or reading fails. The cursor is
	 * closed in every case.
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
		} finally {
			cursor.close();
		}
		return null;
	}

	/**
	 * Back on the diary from another screen (a notification, the options of a reminder), the list
	 * is loaded again so that it shows what changed meanwhile. The first resume follows onCreate,
	 * which has just loaded it.
	 */
	private void refreshDiary()
	{
		if(started) {
			reloadDiary(selectedDrug);
		}
		started = true;
	}

	/** Asks the app's home-screen widgets to draw the diary's changes. */
	static void updateWidgets(Activity activity, String widgetName)
	{
		Log.i("Rou", "updateWidgets " + widgetName);
		// Sends APPWIDGET_UPDATE to this package only. widgetName is used only in the log line.
		activity.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(activity.getPackageName()));
	}

}
