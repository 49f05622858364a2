package cyralix.medlist;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.hardware.SensorEventListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.FileProvider;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import noman.weekcalendar.WeekCalendar;

/**
 * Screen listing a patient's reminders for the day held in displayDateTime. The static fields are
 * shared by every instance and outlive any one activity.
 */
public class DiaryActivity extends AppCompatActivity implements SensorEventListener {
	private static ReminderDatabase dbHelper;
	private static SharedPreferences prefs;
	private static SharedPreferences.Editor prefsEditor;
	private static AccountsActivity.Patient patient;
	private static long lastCheckClickTime;
	private static long savedTime;
	private static boolean started;
	private static long lastTakenTime;

	String missedColor, tookColor, overdoseColor;
	Activity activity;
	double reading1, reading2;
	
	private WebView webView;
	private TextView ringtoneLabel;
	private Button addButton, cancelButton;
	private CheckBox allCheckBox, otherCheckBox;
	
	private MediaRecorder recorder;
	private File recordedFile;

	private ArrayList<String> filterNames;
	private ArrayList<Integer> colors;
	private AppCompatDialog dialog = null;
	boolean dataChanged = false;
	boolean busy = false;
	private String filterText = "";
	private String searchText = "";
	private int snoozeReminderId = -1;
	private List<AccountsActivity.Reminder> screenReminders;
	private List<AccountsActivity.Reminder> expandedRecords;
	private List<CheckBox> checkBoxes, missedCheckBoxes;
	Map<String, AccountsActivity.Drug> drugsByName;
	private List<AccountsActivity.Reminder> activeReminders, activeReminders2, currentReminders;
	private Map<Long, View> bulkDeleteViews;
	private int pendingCount = 0;
	FrameLayout frameLayout;
	long displayDateTime;
	long periodStart, periodEnd, filterStart, filterEnd;
	AlertDialog alertDialog;
	private float lastX, lastY;
	MaterialCalendarView calendarView;
	TimePicker timePicker;
	DatePicker datePicker;
	Dialog currentDialog, dateTimeDialog;

	View.OnTouchListener touchListener = createTouchListener();
	boolean firstLoad = true;
	WeekCalendar weekCalendar = null;
	private boolean paused = false;
	Handler handler = new Handler();
	private boolean suppressChecks = false;
	private String pendingText = "";
	String defaultColorHex = "#999999";
	/**
	 * Cache of dose totals per drug, filled by numTakenWithinHours2 and read back on later calls
	 * instead of querying again.
	 */
	Map<AccountsActivity.Drug, Double> amountByReminder = new HashMap<AccountsActivity.Drug, Double>();

	/**
	 * A one-off reminder shows on its due day. A repeating one shows when its next occurrence
	 * falls on the display day and that day is not before the start. The start day itself counts
	 * even if its time of day is later.
	 */
	private boolean hasReminder(AccountsActivity.Reminder reminder) {
		if (reminder.intervalMillis == 0) {
			return DateFormatter.isSameDay(reminder.dueTime, displayDateTime);
		} else {
			Calendar cal = DateFormatter.toCalendar(reminder.dueTime);
			advanceCalendarToRefCal(reminder, cal);
			Log.e("Rou", "advanced cal: " + DateFormatter.toDateTime(cal) + " refDT: " + displayDateTime + " start: " + reminder.startTime);
			boolean hasReminder = DateFormatter.isSameDay(DateFormatter.toDateTime(cal), displayDateTime)
					&& (displayDateTime >= reminder.startTime || DateFormatter.isSameDay(displayDateTime, reminder.startTime));
			Log.e("Rou", "hasReminder: " + hasReminder);
			return hasReminder;
		}
	}

	private void showEmptyRemindersDelayed() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The delayed task can run after the activity has begun finishing, so it bails out
				// rather than touch its views.
				if (activity.isFinishing()) {
					return;
				}
				AccountsActivity.revealView(findViewById(R.id.emptyReminders));
			}
		}, 200);
	}

	final void createDateTimeDialog() {
		// create dateTimePicker Dialog
		dateTimeDialog = new AppCompatDialog(activity);
		dateTimeDialog.setContentView(R.layout.datetime_dialog);

		datePicker = (DatePicker) dateTimeDialog.findViewById(R.id.datePicker);
		AccountsActivity.stylePicker(datePicker);
		timePicker = (TimePicker) dateTimeDialog.findViewById(R.id.timePicker);
		AccountsActivity.stylePicker(timePicker);
		timePicker.setIs24HourView(!MyApplication.analyticsEnabled);
		calendarView = (MaterialCalendarView) dateTimeDialog.findViewById(R.id.calendarView);
	}

	// Due within the last 30 minutes and not yet recorded
	private boolean isPendingReminder(AccountsActivity.Reminder reminder, AccountsActivity.Drug drug) {
		if (drug != null && drug.frequency <= 0) {
			return false;
		}
		// Pending means due at most 1800 seconds ago and not yet in the future. With a 9:00 due
		// time it is pending at 9:29 and not at 9:31. Drugs with frequency 0 or less and deferred
		// reminders never count.
		return DateFormatter.toSeconds(DateFormatter.now()) - DateFormatter.toSeconds(reminder.dueTime) <= 1800
				&& DateFormatter.now() >= reminder.dueTime
				&& DateFormatter.now() >= reminder.rangeStart
				&& reminder.deferredCount == 0
				&& ((reminder.intervalMillis == 0 && reminder.takenTime == 0)
				|| reminder.intervalMillis > 0
				&& reminder.deferredCount == 0
				&& !AccountsActivity.isTakenAt(reminder, reminder.dueTime));
	}

	/**
	 * Commas are stripped from the free-text fields so the columns stay aligned. Newlines in notes
	 * become spaces so each record stays on one line.
	 */
	private String buildCsvRow(AccountsActivity.Reminder r, AccountsActivity.Drug drug, String dueTime, String date, String takenTime) {
		String notes = "", drugNotes = "";
		if (!TextUtils.isEmpty(r.notes)) {
			notes = r.notes;
		}
		drugNotes = "";
		if (drug != null && !drug.notes.isEmpty()) {
			drugNotes = drug.notes;
		}

		return r.label  + "," + dueTime.replace(",", "") + "," + date.replace(",", "") + "," + takenTime + "," +
				describeDrug(drug).replace(",", "") + "," + r.amount + "," +
				describeReminder(drug, r) + "," + notes.replace(",", "").replace("\n", " ") + ","
				+ drugNotes.replace(",", "").replace("\n", " ") + "\n";
	}
	
	/**
	 * True once the due time has passed, or when the reminder carries a deferral count or flag.
	 */
	private boolean isDeferred(AccountsActivity.Reminder reminder) {
		return reminder.dueTime < DateFormatter.now() || reminder.deferredCount > 0 || reminder.deferred;
	}
	
	/**
	 * The authority passed is the package name, so it must match the declared FileProvider
	 * authority. Any failure is logged and the file is left out, so the other attachments still go
	 * through.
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
	 * Returns 0 for no drug or for a window of 0 hours or less. The first total per drug is
	 * cached, so later calls reflect the database as it was at that first query.
	 */
	private double numTakenWithinHours2(AccountsActivity.Drug drug) {
		double numTaken = 0;
		if (drug == null || drug.takenWithinHours <= 0) {
			return numTaken;
		}
		if (amountByReminder.containsKey(drug)) {
			return amountByReminder.get(drug);
		}
		ReminderDatabase reminderDatabase = dbHelper;
		// Single quotes in the drug name are doubled to form a valid SQL literal. NOCASE makes the
		// name match regardless of case.
		Cursor cc = reminderDatabase.getWritableDatabase()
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
		amountByReminder.put(drug, numTaken);
		return numTaken;
	}
	int maxLoadedReminders;
	private void populateReminderList(final ViewGroup container, final boolean openKeyboard) {
		// Appending starts at the current child count, so a repeated call adds only the views not
		// yet shown, up to maxLoadedReminders. View ids equal list positions.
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
						AccountsActivity.Drug drug = findDrugForReminder(reminder);

						addReminderView(container, reminder, drug, i);
					}
				}

				showReminderViews(container, openKeyboard);
			}
		}, 50);
	}
	/**
	 * The window is takenWithinHours times 3600 seconds, so 24 hours allows 86400. Taken times are
	 * compared by absolute value. drug must not be null here.
	 */
	private double countTakenDoses(AccountsActivity.Reminder reminder, AccountsActivity.Drug drug) {
		double amount = 0.0;
		if (reminder.intervalMillis == 0) {
			return reminder.takenTime > 0 && Math.abs(
					DateFormatter.nowSeconds() - DateFormatter.toSeconds(Math.abs(reminder.takenTime))) <= drug.takenWithinHours * 3600 ? reminder.amount : 0;
		}
		if (!TextUtils.isEmpty(reminder.takenTimes)) {
			// entries look like "postponedTime>takenTime", separated by ':'
			String[] takenTimesArray = reminder.takenTimes.split(":");
			for (int i = 0; i < takenTimesArray.length; i++) {
				try {
					if (takenTimesArray[i].contains(">")) {
						String[] pair = takenTimesArray[i].split(">");
						long postponedTime = Long.parseLong(pair[0]);
						long takenTime = Long.parseLong(pair[1]);
						if (postponedTime > 0 && Math.abs(
								DateFormatter.nowSeconds() - DateFormatter.toSeconds(Math.abs(takenTime))) <= drug.takenWithinHours * 3600) {
							amount += reminder.amount;
						}
					}
				} catch (Throwable e) {
				}
			}
		}
		return amount;
	}
	private void addReminderView(final ViewGroup container, final AccountsActivity.Reminder reminder, final AccountsActivity.Drug drug, int pos) {
		final ViewGroup reminderView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.list_item_reminder, container, false);
		reminderView.setId(pos);
		final boolean isMeasurement = isMeasurementReminder(reminder, drug);

		LinearLayout ll_3 = ((LinearLayout) reminderView.findViewById(R.id.elel0));
		if (isMeasurement) {
			ll_3.getBackground().setColorFilter(-2818820, PorterDuff.Mode.SRC_ATOP);
		} else if (reminder.overdoseCount > 0) {
			ll_3.getBackground().setColorFilter(-5892, PorterDuff.Mode.SRC_ATOP);
		} else {
			ll_3.getBackground().setColorFilter(-3742977, PorterDuff.Mode.SRC_ATOP);
		}

		try {
			TextView textViewColor = (TextView) reminderView.findViewById(R.id.n1);
			// Setting the top byte makes the stored colour opaque. A null drug throws here, the
			// exception is swallowed, and the swatch keeps its layout state.
			GradientDrawable shapeDrawable = (GradientDrawable) textViewColor.getBackground();
			shapeDrawable.setColor(0xFF000000 | drug.color);
			textViewColor.setVisibility(drug.color != 0 ? View.VISIBLE : View.GONE);
		} catch (Throwable e) {
		}

		// - Drug Image
		Button fl = (Button) reminderView.findViewById(R.id.button1);
		if (drug != null && drug.imageUrl != null && !drug.imageUrl.isEmpty()) {
			fl.setVisibility(View.GONE);
			fl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					reminderView.findViewById(R.id.placeholderView).setVisibility(View.GONE);
					ImageView imageView = (ImageView) reminderView.findViewById(R.id.drugImageView);
					imageView.setVisibility(View.VISIBLE);
					AccountsActivity.loadImage(imageView, drug.imageUrl, true);
				}
			});
		} else {
			fl.setVisibility(View.GONE);
		}

		// Bulk delete
		CheckBox bulkDeleteCheckBox = (CheckBox) reminderView.findViewById(R.id.bulkDeleteCheckBox);
		bulkDeleteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Created lazily and keyed by reminder id, so checking the same reminder twice
				// keeps a single entry.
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

		Button tv = (Button) reminderView.findViewById(R.id.notes);

		if (isMeasurement) {
			if (reminder.intervalMillis == 0) {
				tv.setText(R.string.measurement_and_notes);
				if (reminder.reading1 == 0 && reminder.reading2 == 0) {
					tv.setVisibility(View.VISIBLE);
					tv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showNotesDialog(reminder, drug, reminderView, isMeasurement);
						}
					});
				}
			}
			fl.setVisibility(View.GONE);
			reminderView.requestLayout();
		}

		// Handle showing the Snooze button
		final Button snoozeButton = (Button) reminderView.findViewById(R.id.snooze);
		// The snooze button shows for pending reminders and for the one whose snooze was
		// requested.
		if (isPendingReminder(reminder, drug) || reminder.id == snoozeReminderId) {
			updateSnoozeButton(reminder, snoozeButton);
			startSnoozeCountdown(reminder, isMeasurement, reminderView, drug);

			if (reminder.id == snoozeReminderId) {
				Log.i("Rou", "SnoozeReminderId: " + snoozeReminderId);
				snoozeButton.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (activity.isFinishing()) {
							return;
						}
						// The requested snooze opens once after a second, then the id is reset so
						// later rebuilds do not reopen it.
						snoozeButton.performClick();
						snoozeReminderId = -1;
					}
				}, 1000);
			}
		}

		ll_3 = ((LinearLayout) reminderView.findViewById(R.id.elel1));
		ll_3.setOnTouchListener(touchListener);
		ll_3 = ((LinearLayout) reminderView.findViewById(R.id.elel2));
		ll_3.setOnTouchListener(touchListener);
		ll_3 = ((LinearLayout) reminderView.findViewById(R.id.elel3));
		ll_3.setOnTouchListener(touchListener);

		ll_3 = ((LinearLayout) reminderView.findViewById(R.id.elel1));
		ll_3.setOnClickListener(new ReminderOptionsClickListener(this, reminder, isMeasurement,
				reminderView, drug, container));

		final CheckBox takenCheckBox = (CheckBox) reminderView.findViewById(R.id.checkBox);
		final CheckBox missedCheckBox = (CheckBox) reminderView.findViewById(R.id.checkBoxMissed);
		setCheckStates(reminder, reminderView);

		// Only due, untaken, undeferred reminders of active drugs that are not marked missed join
		// these lists.
		if (reminder.dueTime <= DateFormatter.now()
				&& ((reminder.intervalMillis > 0 && !AccountsActivity.isTakenAt(reminder, reminder.dueTime))
				|| reminder.takenTime == 0) && reminder.deferredCount == 0
				&& (drug == null || drug.frequency > 0) && !missedCheckBox.isChecked()) {
			checkBoxes.add(takenCheckBox);
			missedCheckBoxes.add(missedCheckBox);
		}

		startSnoozeCountdown(reminder, isMeasurement, reminderView, drug);

		takenCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean b) {
				// Lets code set check states without recording a change.
				if (suppressChecks) {
					return;
				}
				Log.i("Rou", "checkBoxClicked after " + (DateFormatter.nowMillis() - lastCheckClickTime));
				if (b) {
					// The two boxes are kept exclusive. Unchecking the other box fires its own
					// listener with false.
					missedCheckBox.setChecked(false);
					// Throttles the message so quick repeated checks show it only once.
					if (DateFormatter.now() >= lastTakenTime + 1) {
						ff.a_2.f(activity, " Recorded as Taken! ");
					}
					lastTakenTime = DateFormatter.now();
				}
				processCheckBoxClick2(b, takenCheckBox, drug, isMeasurement, reminder, reminderView, false);
			}
		});

		missedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean b) {
				if (suppressChecks) {
					return;
				}
				Log.i("Rou", "checkBoxMissedClicked after " + (DateFormatter.nowMillis() - lastCheckClickTime));
				if (b) {
					takenCheckBox.setChecked(false);
					ff.a_2.d(activity, " Recorded as Missed! ");
				}
				processCheckBoxClick2(b, takenCheckBox, drug, isMeasurement, reminder, reminderView, true);
			}
		});

		ImageButton prevButton = (ImageButton) reminderView.findViewById(R.id.arrow_left);
		ImageButton nextButton = (ImageButton) reminderView.findViewById(R.id.arrow_right);
		// Prev/next stepping is offered only for active, undeferred reminders that repeat more
		// than once a day.
		final boolean isRepeatedReminder = reminder.intervalMillis > 0 && reminder.intervalMillis < DateUtils.DAY_IN_MILLIS
				&& reminder.deferredCount <= 0 && (drug == null || drug.frequency > 0);
		prevButton.setVisibility(isRepeatedReminder ? View.VISIBLE : View.GONE);
		nextButton.setVisibility(isRepeatedReminder ? View.VISIBLE : View.GONE);

		if (isRepeatedReminder) {
			prevButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Calendar origCal = DateFormatter.toCalendar(reminder.dueTime);
					Calendar prevCal = origCal;
					prevCal.add(Calendar.SECOND, (int) (-reminder.intervalMillis / 1000)); // rewind back one occurrence
					long prevDateTime = DateFormatter.toDateTime(prevCal);
					
					// Stepping back is refused when the earlier occurrence would lie in the past.
					// Stepping forward has no such limit.
					if (prevDateTime >= DateFormatter.now()) {
						reminder.dueTime = DateFormatter.toDateTime(prevCal);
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
					Calendar cal = DateFormatter.toCalendar(reminder.dueTime);
					cal.add(Calendar.SECOND, (int) (reminder.intervalMillis / 1000));
					reminder.dueTime = DateFormatter.toDateTime(cal);

					setCheckStates(reminder, reminderView);
					startSnoozeCountdown(reminder, isMeasurement, reminderView, drug);
				}
			});
		}

		container.addView(reminderView);
	}

	private void formatStatusMessageAndShow(boolean showAllSwipeNote, boolean showRecentlySwipeNote) {
		String html = formatStatusMessage(showAllSwipeNote, showRecentlySwipeNote);
		loadHtmlForPrint(html);
	}

	// moves calendar to the reminder's next matching occurrence from the display day on, not before its range start
	private void advanceCalendarToRefCal(AccountsActivity.Reminder reminder, final Calendar calendar) {
		Log.e("Rou", "advance refCal interval " + reminder.intervalMillis);
		if (reminder.intervalMillis <= 0) {
			return;
		}
		// refCal becomes midnight at the start of the display day, the lower bound for the search
		// below.
		Calendar refCal = DateFormatter.toCalendar(displayDateTime);
		DateFormatter.copyDate(calendar, refCal, false);
		refCal.set(Calendar.HOUR_OF_DAY, 0);
		refCal.set(Calendar.MINUTE, 0);
		refCal.set(Calendar.SECOND, 0);
		// One week past that midnight. It caps the weekday search so that a weekday set that never
		// matches logs an error and stops instead of looping forever.
		Calendar refCal2 = DateFormatter.toCalendar(DateFormatter.toDateTime(refCal));
		refCal2.add(Calendar.DAY_OF_MONTH, 7);
		// Rewinding happens only when the stored due time is at or after the display time.
		// Otherwise the calendar only ever moves forward.
		if (reminder.dueTime >= displayDateTime) {
			while (calendar.compareTo(refCal) > 0) {
				calendar.add(Calendar.SECOND, (int) (-reminder.intervalMillis / 1000));
			}
		}
		// Step forward until the occurrence is at or after midnight of the display day.
		while (calendar.compareTo(refCal) < 0) {
			calendar.add(Calendar.SECOND, (int) (reminder.intervalMillis / 1000));
		}
		Calendar now = Calendar.getInstance();
		// Also skip occurrences that are not after the current moment and ones whose weekday the
		// reminder excludes.
		while (calendar.compareTo(now) <= 0 || !AccountsActivity.matchesWeekday(calendar, reminder)) {
			calendar.add(Calendar.SECOND, (int) (reminder.intervalMillis / 1000));
			if (calendar.compareTo(refCal2) > 0) {
				AccountsActivity.logError("advanceCalendarToRefCal error: "
						+ calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()).toUpperCase() + " not found in: "
						+ reminder.weekdays);
				break;
			}
		}
		
		long calTime = DateFormatter.toDateTime(calendar);
		// Never report an occurrence before the reminder's range start. Clamping goes straight to
		// rangeStart, even if that instant is not on the interval grid.
		if (calTime < reminder.rangeStart) {
			calendar.setTimeInMillis(DateFormatter.toCalendar(reminder.rangeStart).getTimeInMillis());
		}
	}

}
