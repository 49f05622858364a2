package cyralix.medlist;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cyralix.medlist.AccountsActivity.Drug;
import cyralix.medlist.AccountsActivity.Patient;
import cyralix.medlist.AccountsActivity.Reminder;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import noman.weekcalendar.WeekCalendar;

import org.joda.time.DateTime;

/***********************************************************************
 *
 * Main class for managing the simple diary.
 * Displays all reminders with its status: taken/missed/snoozed/etc.
 *
 **********************************************************************/
public class DiaryActivity extends AppCompatActivity implements SensorEventListener {

  /**
   * These are static, so every DiaryActivity instance shares the same preferences, database helper
   * and patient.
   */
  private static SharedPreferences         prefs;
  private static SharedPreferences.Editor  prefsEditor;
  private static DatabaseHelper            dbHelper;
  private static Patient                   patient;

  private    AppCompatDialog emailDialog = null;

  boolean inMonthView = false;
  boolean mFilterDuplicates = false;
  private String  mOnlyOneDrug = "";
  private String  mSelectedDrug = "";
  boolean             mInitializeDiary = true;

  WeekCalendar weekCalendar = null;
  private static long lastRefreshTime;

  Activity activity;
  // filter spinner entries and their colors
  private ArrayList<String> mReminderLists;
  private ArrayList<Integer> mColors;

  private List<CheckBox> mCheckBoxes;
  private List<CheckBox> mCheckBoxes2;
  private List<Reminder> mActiveReminders;
  private List<Reminder> mUpcomingReminders;// active reminders that are already taken
  private List<Reminder> mCurrentReminders;
  private List<Reminder> mScreenReminders;// mCurrentReminders + mActiveReminders + mUpcomingReminders + mExpandedReminders
  private List<Reminder> mExpandedReminders;// inactive reminders

  FrameLayout bulkDeleteFrame;

  /**************************************************************************
   *
   * Updates the reminder history string that stores info about missed
   * and taken doses for this reminder.
   *
   **************************************************************************/
  private void updateReminderHistory(Reminder reminder, long itemTakenTime) {
    // A negative taken time marks a missed dose, so missed is set from the sign alone; zero leaves
    // the dose neither taken nor missed.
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
          // Only entries for other doses survive: an entry is dropped when its schedule time,
          // stripped of seconds, lies within 60 of this dose's schedule time. The absolute value
          // is taken in case a schedule time was stored negative.
          if(Math.abs(reminderTime - DateFormatter.stripSeconds(Math.abs(tempReminderTime))) > 60)
            newHistoryString += events[i]+":";
        } else {
          tempTakenTime = Long.parseLong(events[i]);
        }
        // Times are compared by absolute value because missed events are stored negative, so -900
        // counts as later than 800 and becomes maxTime.
        if (Math.abs(tempTakenTime) > Math.abs(maxTime))
          maxTime = tempTakenTime;
      }
      catch(Throwable t) {
        // malformed entries are skipped
      }
    }

    reminder.history = newHistoryString;

    // add the current history entry
    if (itemTakenTime != 0)
      reminder.history += itemTakenTime + ">" + reminder.time+":";

    // For repeating reminders takenTime ends up as the latest event in the history by absolute
    // value, even when the event just recorded is older.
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
  int mMaxLoadedReminders;
  /**
   * An empty container hides the list and shows the empty-reminders placeholder instead.
   */
  private void showReminderViews(final ViewGroup container, boolean isScrollDown) {
    if( container.getChildCount() > 0 ) {
      findViewById(R.id.emptyReminders).setVisibility(View.GONE);
      findViewById(R.id.elelMaster).setVisibility(View.VISIBLE);
      container.setVisibility(View.VISIBLE);

      // The listener removes itself on its first call, so the scroll runs once per layout of the
      // new rows.
      if( isScrollDown )
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            try {
              // removeOnGlobalLayoutListener is missing below API 16, where the older method name
              // is used instead.
              container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } catch (NoSuchMethodError e) {
              container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

            final ScrollView scrollView = (ScrollView) findViewById(R.id.diaryScrollView);

            // Jumping to the bottom and animating back to the top shows the user that the list
            // scrolls.
            scrollView.fullScroll(View.FOCUS_DOWN);
            ObjectAnimator animY = ObjectAnimator.ofInt(scrollView, "scrollY", 0);
            animY.setDuration(500);
            animY.start();

            // Runs once the 500 ms animation has ended so the view settles at the top.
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

    // Lifts the input block set while a filter reload is pending.
    bulkDeleteFrame.setVisibility(View.GONE);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
  }

  long nextAlarmTime, lastSnoozeTime, endTime, earliestReminderTime, displayedDateTime;

  /*************************************************************************$
   *
   * Populates the diary with all the diary event records for this patient.
   *
   ************************************************************************/
  final void reloadDiary(String drugFilter) {
    setupDiaryViews2(drugFilter, 0);
  }

  private void setupDiaryViews2(final String drugFilter, int drugStatusFilter) {
    Log.i("Rou", "In setupDiaryViews()");

    removeDuplicateWeekFragments();

    final ViewGroup container = findViewById(R.id.container);
    container.removeAllViews();
    LinearLayout l = (LinearLayout)findViewById(R.id.container);
    l.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
    if(!TextUtils.isEmpty(mOnlyOneDrug))
      Log.e("Rou", "mOnlyOneDrug " + mOnlyOneDrug);

    if (inMonthView) {
      if (weekCalendar == null) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            if(activity.isFinishing())
              return;
            applyDiaryFilter(drugFilter);

            displayedDateTime = lastRefreshTime;
            // With no recorded refresh time, the selected date falls back to today.
            Calendar lastRemindersDate = lastRefreshTime > 0
              ? DateFormatter.toCalendar(lastRefreshTime)
              : Calendar.getInstance(); // get today's date
            Calendar today = Calendar.getInstance();
            DateTime ldt = toDateTime(lastRemindersDate);
            showMonthTitle(ldt);
            Log.e("Rou", "mShowOnlyTodays 2 " + inMonthView);
            Log.e("Rou", "mTargetDateTime " + lastRefreshTime);
            weekCalendar.setStartDate(toDateTime(today));
            weekCalendar.setSelectedDate(ldt);
            weekCalendar.setClickable(true);
            weekCalendar.setActivated(true);
            weekCalendar.setFocusable(true);
          }
        }, 10);

      }

    } else {
      findViewById(R.id.weekCalendar).setVisibility(View.GONE);
      showFilterDrug(drugFilter);
    }
    final Spinner spnrFilter = findViewById(R.id.filterSpinner);
    // The listener and the spinner lists are set up only on the first build. Later reloads reuse
    // them.
    if (mInitializeDiary) {
      mReminderLists = new ArrayList<>();
      mColors = new ArrayList<>();
      spnrFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
          try {
            TextView item = (TextView)adapter.getChildAt(0);
            item.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
          } catch (Throwable t) {
            Log.e("Rou", t.toString(), t);
          }
          Log.i("Rou", "filterSpinnerSelected: " + position + " initializeDiary=" + mInitializeDiary);

          // Selection events fired while the spinner is being built are ignored. The first
          // callback only clears mInitializeDiary. Position 0 is "show all", position 1 is "show
          // upcoming", and higher positions are drug names.
          if (!mInitializeDiary && mReminderLists != null) {
            mFilterDuplicates = position == 1;
            String selectedDrug = "";
            if (position != 0  && position != 1)
              selectedDrug = mReminderLists.get(spnrFilter.getSelectedItemPosition());
            mSelectedDrug = selectedDrug;
            // This colour marks drugs whose reminders have status > 0. It becomes status filter 1
            // for the reload.
            boolean inactive = mColors.get(spnrFilter.getSelectedItemPosition()) == Color.parseColor("#80000A");
            // The overlay and the untouchable window block input until the reload finishes. Both
            // are cleared at the end of setupDiaryViews2 and in showReminderViews.
            bulkDeleteFrame.setVisibility(View.VISIBLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            bulkDeleteFrame.bringToFront();

            final String finalSelectedDrug = selectedDrug;
            final boolean finalInactive = inactive;
            // The short delay lets the overlay draw before the reload runs.
            bulkDeleteFrame.postDelayed(new Runnable() {
              @Override
              public void run() {
                if(activity.isFinishing())
                  return;
                setupDiaryViews2(finalSelectedDrug, finalInactive ? 1 : 0);
              }
            }, 250);
          }
          mInitializeDiary = false;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
      });
    }

    // get requested reminder events
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    String[] projection2 = {"*"};
    String where = "patient="+patient.id;
    String[] whereArgs = new String[]{};
    // Measurement and tracker entries match by name prefix. The suffix word is removed and "%" is
    // appended for the LIKE pattern. Other names need an exact, case-insensitive match.
    if (!TextUtils.isEmpty(mOnlyOneDrug)) {
      if (mOnlyOneDrug.endsWith(" " + getString(R.string.measurement)) ||
          mOnlyOneDrug.endsWith(" " + getString(R.string.tracker))) {
        where += " AND drug LIKE ? COLLATE NOCASE";
        // replaceAll treats the resource text as a regular expression anchored at the end.
        whereArgs = new String[]{mOnlyOneDrug.replaceAll(getString(R.string.measurement) + "$", "").replaceAll
            (getString(R.string.tracker) + "$", "") + "%"};
      } else {
        where += " AND drug=? COLLATE NOCASE";
        whereArgs = new String[]{mOnlyOneDrug};
      }
    }
    Cursor cursor = db.query("reminders", projection2,
        where, whereArgs,
        null, null,
        "date"); // cursor is created on this sort order

    Log.i("Rou", "reminders table has "+cursor.getCount()+" records.");

    mCheckBoxes = new ArrayList<>();
    mCheckBoxes2 = new ArrayList<>();
    mScreenReminders = new ArrayList<>();
    mExpandedReminders = new ArrayList<>();
    mActiveReminders = new ArrayList<>();
    mUpcomingReminders = new ArrayList<>();
    mCurrentReminders = new ArrayList<>();


    Calendar now = Calendar.getInstance();
    // The default of -1 keeps every reminder. A value of N moves the deletion cutoff N days back
    // from now.
    int daysInPastToKeepReminders = prefs.getInt("days_to_keep_reminders", -1);
    if( daysInPastToKeepReminders >= 0 )
      now.add(Calendar.DATE, -daysInPastToKeepReminders);
    long earliestMsReminderRange = DateFormatter.toMillis(now);

    earliestReminderTime = Long.MAX_VALUE;
    endTime = Long.MIN_VALUE;
    try {
      if (cursor.moveToFirst()) {
        int expandedReminders = 0;
        int takenReminders = 0;
        int missedReminders = 0;
        do {
          Reminder reminder = AccountsActivity.reminderFromCursor(cursor);
          Drug drug = findDrug(reminder);
          boolean drugInactive = false;
          if(drug != null)
            drugInactive = drug.active <= 0;
          reminder.drugInactive = drugInactive;
          if (!(TextUtils.isEmpty(drugFilter) ||
              drugFilter.toLowerCase().equals(reminder.drugName.toLowerCase())))
            continue;
          // The status filter applies only together with a drug filter.
          if (!TextUtils.isEmpty(drugFilter) && reminder.status != drugStatusFilter)
            continue;
          if (reminder.repeatInterval > 0 && (! TextUtils.isEmpty(reminder.history)) ) {
            expandRecord(reminder);
          }
          if (inMonthView && !hasReminder(reminder))
            continue;
          if (reminder.repeatInterval > 0)
            processReminder(reminder);
          if (mFilterDuplicates && isDeferred(reminder))
            continue;

          if (mInitializeDiary) {
            String color = "#00006A";
            if (isMeasurementReminder(reminder, drug)) {
              color = "#006A00";
            } else if (reminder.status > 0) color = "#80000A";
            // Name and colour are joined with "___" so that sorting orders entries by name while
            // the colour travels with them. They are split apart again after the loop.
            String colorString =reminder.drugName + "___" + color;
            if (!mReminderLists.contains(colorString))
              mReminderLists.add(colorString);
          }

          // Only non-repeating reminders older than the cutoff are deleted. Repeating ones are
          // always kept.
          boolean deleteOldEntry = (daysInPastToKeepReminders >= 0
              && (reminder.time<earliestMsReminderRange && reminder.repeatInterval<=0));
          boolean keepIfHasNotes = prefs.getBoolean("keep_reminder_if_has_notes", true);
          if (keepIfHasNotes) {
            // Notes or a measurement differing from zero by more than 0.001 keep an old entry when
            // keep_reminder_if_has_notes is on, which is the default.
            if (!TextUtils.isEmpty(reminder.notes) ||
               (Math.abs(reminder.measurement)>0.001 || Math.abs(reminder.secondMeasurement)>0.001))
            deleteOldEntry=false;
          }

          // reminders older than the "days to keep" setting are deleted
          if( deleteOldEntry ) {
            deleteReminder(reminder.id, false);
            continue;
          }

          // A nonzero lastSnoozeTime or nextAlarmTime limits the listed reminders to that time
          // range.
          if(lastSnoozeTime!=0 && reminder.time < lastSnoozeTime)
            continue;

          if(   nextAlarmTime!=0 && reminder.time > nextAlarmTime)
            continue;
          // Repeating reminders are always classified as pending or active. One-time reminders are
          // classified only while untaken (takenTime 0); otherwise they go to the expanded list.
          if (  reminder.takenTime == 0            ||
               (reminder.repeatInterval > 0)) {
            if( reminder.disabled > 0   || reminder.drugInactive) {
              expandedReminders++;
              mExpandedReminders.add(reminder);
              if(reminder.repeatInterval == 0 && reminder.takenTime > 0) {
                takenReminders++;
              }
              if( reminder.repeatInterval == 0 && reminder.takenTime < 0) {
                missedReminders++;
              }
            } else if(isPendingReminder(reminder, drug)) {
              mCurrentReminders.add(reminder);
            } else {
              // A repeating reminder already taken for its current time goes to the upcoming list
              // rather than the active one.
              if (reminder.repeatInterval == 0 || !AccountsActivity.isTaken(reminder, reminder.time))
                mActiveReminders.add(reminder);
              else
                mUpcomingReminders.add(reminder);
            }
          }
          else {
            expandedReminders++;
            mExpandedReminders.add(reminder);
            if(reminder.repeatInterval == 0 && reminder.takenTime > 0) {
              takenReminders++;
            }
            if( reminder.repeatInterval == 0 && reminder.takenTime < 0) {
              missedReminders++;
            }
          }
          if(reminder.time<earliestReminderTime)
            earliestReminderTime = reminder.time;
          if(reminder.time>endTime)
            endTime = reminder.time;
        } while (cursor.moveToNext());

        if(lastSnoozeTime!=0 && lastSnoozeTime!=Long.MAX_VALUE) {
          setMonthRangeText(lastSnoozeTime, nextAlarmTime);
        } else {
          setMonthRangeText(earliestReminderTime, endTime);
        }
        expandedReminders = sortReminders(container, expandedReminders, mExpandedReminders);
        expandedReminders = sortReminders(container, expandedReminders, mUpcomingReminders);
        expandedReminders = sortReminders(container, expandedReminders, mActiveReminders);
        expandedReminders = sortReminders(container, expandedReminders, mCurrentReminders);

        // Display order is pending, active, upcoming, then expanded. Row indices used by lazy
        // loading refer to this list.
        mScreenReminders.addAll(mCurrentReminders);
        mScreenReminders.addAll(mActiveReminders);
        mScreenReminders.addAll(mUpcomingReminders);
        mScreenReminders.addAll(mExpandedReminders);
        Log.i("Rou",  "currentReminders size=" + mCurrentReminders.size());
        Log.i("Rou",  "activeReminders size=" + mActiveReminders.size());
        Log.i("Rou",  "activeRemindersButTaken size=" + mUpcomingReminders.size());
        Log.i("Rou",  "inactiveReminders size=" + mExpandedReminders.size());
        Log.i("Rou",  "screenReminders size=" + mScreenReminders.size());
        // if there are more than 10 active reminders, then warn the user about this.
        int y = mCurrentReminders.size()+mActiveReminders.size()+mUpcomingReminders.size();
        if( y > 10 ) {
          showAlert(getString(R.string.warning), "There are "+y+" active reminders, "+takenReminders+ " taken reminders and "+missedReminders+
                  " missed reminders in this report.  Consider marking active reminders as taken or missed or automatically delete old reminders from the Settings.");
        }


        // The first batch shows at most 15 rows.
        mMaxLoadedReminders = Math.min(15, mScreenReminders.size());
        populateReminderList(container, true);
        final ScrollView scrollView = (ScrollView) findViewById(R.id.diaryScrollView);
        // load more reminders as the user scrolls down
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
          private int lastVisibleReminder() {
            for (int i = 0; i < container.getChildCount(); ++i) {
              View view = container.getChildAt(i);
              // Returns the index of the first row whose top lies below the visible bottom edge,
              // or the last row when all rows fit.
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
                "onScrollChanged: lastVisibleReminder " + lastVisibleReminder + ", maxLoadedReminders " + mMaxLoadedReminders);
            Log.d("Rou",
                "onScrollChanged: childCount " + container.getChildCount() + ", screenReminders.size() " + mScreenReminders.size());
            // Ten more rows are loaded once the first row below the viewport is within five of the
            // loaded count. For example, with 15 loaded and row 11 first off-screen, 11 > 10
            // raises the limit to 25. The child-count checks stop loading after everything is
            // shown and avoid a second load before the last one has landed.
            if (lastVisibleReminder > mMaxLoadedReminders - 5
                && container.getChildCount() <= mMaxLoadedReminders
                && container.getChildCount() < mScreenReminders.size()) {
              mMaxLoadedReminders += 10;
              populateReminderList(container, false);
            }
          }
        });
      }


      cursor.close();
    }
    catch(Throwable t) {
      Log.e("Rou", t.toString(), t);
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          if(activity.isFinishing())
            return;
          mInitializeDiary = true;
          reloadDiary(drugFilter);
        }
      }, 250);
    }

    if (mInitializeDiary) {
      Collections.sort(mReminderLists);
      for (int i = 0; i < mReminderLists.size(); i++) {
        String s[] = mReminderLists.get(i).split("___");
        mReminderLists.set(i, s[0]);
        String c = s[1];
        mColors.add(Color.parseColor(c));
      }
      // The two fixed entries are prepended together with two colours, which keeps mColors
      // index-aligned with mReminderLists and with the spinner positions.
      if (TextUtils.isEmpty(mOnlyOneDrug) || mFilterDuplicates) {
        mReminderLists.add(0, getString(R.string.show_upcoming));
        mReminderLists.add(0, getString(R.string.show_all));
        mColors.add(0, Color.BLACK);
        mColors.add(0, Color.BLACK);
      }
      ArrayAdapter<String> spApAdapter = createFilterAdapter(activity, mReminderLists);
      spApAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spnrFilter.setAdapter(spApAdapter);
      // Restores the "show upcoming" entry after a rebuild triggered while the duplicate filter
      // was on.
      if (mFilterDuplicates)
        spnrFilter.setSelection(1);
    }
    bulkDeleteFrame.setVisibility(View.GONE);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
  }

  private void showEmailDialog () {
    final AppCompatDialog dialog = new AppCompatDialog(this);
    emailDialog = dialog;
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
          // Request code 223 identifies the contacts permission request. The user must tap the
          // button again after granting it.
          ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 223);
          showToast("Please grant contacts permission and try again.");
          return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);

        try {
          // The picked address comes back as an activity result under request code 110.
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
        // The address is lower-cased before it is saved and used.
        final String address = editText.getText().toString().toLowerCase();
        prefsEditor.putString("email_address", address);
        prefsEditor.commit();

        // Nothing is sent, and the dialog stays open, when storage permission is not yet granted.
        if(!ensureStoragePermission("")) {
          return;
        }
        // prepare and send the email message with the patient's diary info
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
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
        // A CSV file is attached only when it was written and can be read, so the mail can go out
        // with no attachments.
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

        // The dialog closes even when no email client was found.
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

}
