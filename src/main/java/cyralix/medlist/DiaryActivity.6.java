package cyralix.medlist;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.SensorEventListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import collections.AppComponents;
import collections.TimedTextMap;
import tooltip.Tooltip;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DiaryActivity extends AppCompatActivity implements SensorEventListener {
    String tookColor;
    String missedColor;
    /**
     * prefs, prefsEditor and dbHelper are static, so every instance of this activity shares them.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;
    private static ReminderDatabase dbHelper;

    Activity activity;

    private List<AccountsActivity.Reminder> screenReminders; // Reminders shown on the screen.
    double averageReading1;
    double averageReading2;

    private List<CheckBox> checkBoxes;

    private String reminderSound = "";

    /** Creates the time interval text that repeats every X min, hour, day, week, month... */
    public static String formatInterval(Context ctx, long period) {
        // better precision for minutes: round to minute, not hour.
        long minutePeriod = Math.round(period * 1.0 / 60000);
        long hourPeriod = period / 3600000;
        // minutes is never negative, since the rounded minute count is at least 60 times the
        // truncated hour count. It can reach 60: 3,599,999 ms gives minutePeriod 60, hourPeriod 0
        // and so 60 minutes. 5,400,000 ms gives hourPeriod 1 and minutes 30.
        long minutes = minutePeriod - 60 * hourPeriod;
        String minuteDisplay="";
        if (minutes > 0) {
            minuteDisplay=" "+minutes+" "+ctx.getString(R.string.minutes);
        }
        String minuteDisplay2="";
        // The "(QnH)" suffix is only added when the period is a whole number of hours.
        if (minutes == 0) {
            minuteDisplay2=" (Q"+hourPeriod+"H)";
        }

        // Below one hour only minutes are shown; under 30 seconds even that part is empty. The
        // exact 24, 48, 168 and 720 hour cases come before the modulo checks and show no leftover
        // minutes.
        if (hourPeriod == 0)  return ctx.getString(R.string.every)+ minuteDisplay;
        if (hourPeriod == 24)  return ctx.getString(R.string.daily)+minuteDisplay2;
        if (hourPeriod == 48)  return ctx.getString(R.string.every_other_day)+minuteDisplay2;
        if (hourPeriod == 168)  return ctx.getString(R.string.weekly)+minuteDisplay2;
        if (hourPeriod == 720)  return ctx.getString(R.string.monthly)+minuteDisplay2;

        // Weeks are tested before days, so 336 hours reads as 2 weeks, not 14 days. These two
        // branches also drop any leftover minutes.
        if (hourPeriod % 168 == 0)  return ctx.getString(R.string.every)+" "+(hourPeriod/168)+" weeks";
        if (hourPeriod % 24 == 0)  return ctx.getString(R.string.every)+" "+(hourPeriod/24)+" "+ctx.getString(R.string.days);
        if (hourPeriod == 1)  return ctx.getString(R.string.every) + " 1 Hr" + minuteDisplay2 + minuteDisplay;

        return ctx.getString(R.string.every)+ " "+hourPeriod+ " Hrs"+minuteDisplay2+ minuteDisplay;
    }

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
                    // removeOnGlobalLayoutListener is missing on older platforms, so the older
                    // removal call is the fallback. Removing first makes the hints run on one
                    // layout pass only.
                    scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } catch (NoSuchMethodError e) {
                    scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // The hints wait 1.5 s after layout, and they are skipped if the activity is
                // closing by then.
                container.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing() == false) {

                            if (checkBoxes != null && !checkBoxes.isEmpty()) {
                                if (prefs.getBoolean("is_first_time_master_checkbox", true)) {
                                    new Tooltip.PromptBuilder(activity).anchorView(findViewById(R.id.checkBoxMaster)).text(R.string.mark_all_past_reminders).backgroundColor(0xff0000ff).textColor(0xff00ff00).arrowColor(0xff0000ff).gravity(Gravity.START).animated(true).transparentOverlay(true).build().show();
                                    prefsEditor.putBoolean("is_first_time_master_checkbox", false);
                                    prefsEditor.commit();
                                }

                                Log.i("Rou", "tookCheckBoxes.size()=" + checkBoxes.size());
                                // The first time this is run
                                if (prefs.getBoolean("is_first_time_took_checkbox", true)) {
                                    if (checkBoxes != null) {

                                        // Tooltips are paired by index, so missedCheckBoxes must
                                        // be at least as long as checkBoxes.
                                        for (int i = 0; i < checkBoxes.size(); i++) {
                                            new Tooltip.PromptBuilder(activity).anchorView((View) checkBoxes.get(i)).text(R.string.mark_as_taken).backgroundColor(0xff0000ff).textColor(0xff00ff00).arrowColor(0xff0000ff).gravity(Gravity.START).animated(true).transparentOverlay(true).build().show();

                                            new Tooltip.PromptBuilder(activity).anchorView((View) missedCheckBoxes.get(i)).text(R.string.mark_as_missed).backgroundColor(0xff0000ff).textColor(0xffff0000).arrowColor(0xff0000ff).gravity(Gravity.START).animated(true).transparentOverlay(true).build().show();
                                        }
                                    }
                                    // The flags are only cleared once there are checkboxes, so
                                    // with an empty diary the hints are tried again next time.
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
        // Any other bits in flags are kept; below API 23 flags come back unchanged.
        return Build.VERSION.SDK_INT >= 23 ? flags | 0x4000000 : flags;
    }

    private String buildMedicationCsv() {
        Log.i("Rou", "screenReminders.size()=" + screenReminders.size());
        // Rows are keyed by the absolute taking time in a sorted map, so the CSV comes out in time
        // order whatever the screen order.
        TimedTextMap selectedReminders = AppComponents.create().sortedKeys().build();

        for (int i = screenReminders.size() - 1; i >= 0; i--) {
            AccountsActivity.Reminder r = screenReminders.get(i);
            AccountsActivity.Drug d = findDrug(r);
            if (isMeasurementReminder(r, d)) {
                // This is not medication, so skip.

            } else if (r.shifted > 0 || r.skipped > 0) {
                // Shifted or skipped reminders are not exported.

            } else if (d !=null && d.active <= 0) {
                // The drug is not active, so skip it.

            } else if (r.indefinite > 0) {
                if (TextUtils.isEmpty(r.takingHistory)) {
                    // No taking events have been recorded.
                } else {
                    // takingHistory holds ':'-separated entries of 'time' or 'time>recordedFor'. A
                    // negative time marks a missed dose, and an entry that fails to parse is
                    // dropped without a row.
                    String[] dates = r.takingHistory.split(":");
                    for (int j = 0; j < dates.length; j++) {
                        try {
                            long timeTook;
                            long recTime;
                            if (dates[j].contains(">")) {
                                String[] tmp = dates[j].split(">");
                                timeTook = Long.parseLong(tmp[0]);
                                recTime = Long.parseLong(tmp[1]);
                            } else {
                                timeTook = Long.parseLong(dates[j]);
                                recTime = 0;
                            }

                            // Entries without '>' have no recorded-for time, so that column is
                            // left empty.
                            String recTimeStr = recTime <= 0 ? "" : DateFormatter.format(activity, Math.abs(recTime), true, true, false);
                            String takeTimeStr = DateFormatter.format(activity, Math.abs(timeTook), true, true, false);
                            String takenOrMissed = (timeTook > 0) ? "Took" : "Missed";

                            selectedReminders.put(Math.abs(timeTook), buildCsvRow(r, d, recTimeStr, takeTimeStr, takenOrMissed));
                        } catch (Throwable t) {
                        }
                    }
                }
            } else {
                // Only non-indefinite reminders with a nonzero takenTime give a row;
                // countRecordedDoses applies the same filters and must stay in step with them.
                if (r.takenTime == 0) {
                    // Not taken yet

                } else {
                    String takenTime = DateFormatter.format(activity, r.time, true, true, false);
                    String takeRecTime = (r.takenTime == 0) ? "" : DateFormatter.format(activity, r.takenTime, true, true, false);
                    String takenOrMissed = (r.takenTime > 0) ? "Took" : "Missed";

                    selectedReminders.put(Math.abs(r.takenTime), buildCsvRow(r, d, takenTime, takeRecTime, takenOrMissed));
                }
            }
        }

        Log.i("Rou", "selectedReminders.size()=" + selectedReminders.size());
        String allMeds = "Medication,Time,Time Recorded,Status,Dose,Units,Frequency,Reminder Notes,Med Notes\n";

        for (Object e : selectedReminders.entries()) {
            allMeds += (String) ((Map.Entry) e).getValue();
        }
        return allMeds;
    }

    // takingHistory holds entries separated by ':', each either 'time' or 'time>recordedFor'.
    private String formatTakingHistory(String takingHistory) {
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
                    String[] tmp = dates[i].split(">");
                    timeTook = Long.parseLong(tmp[0]);
                    recTime = Long.parseLong(tmp[1]);
                } else {
                    timeTook = Long.parseLong(dates[i]);
                    recTime = 0;
                }

                allTaking += (timeTook < 0) ? "(Missed dose) " : "";
                allTaking += DateFormatter.format(activity, Math.abs(timeTook), true, true, false);
                allTaking += "\n";
                // Dividing a key of the yyyyMMdd plus six-digit form by 1000000 leaves just
                // yyyyMMdd, so equal quotients mean the same day.
                if (recTime > 0) {
                    // Only mention the recorded time when it is on another day.
                    if (timeTook/1000000 != recTime/1000000) {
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
        // The name tests use the localized labels with a leading space, so they follow the current
        // locale.
        return (d != null && d.measurement > 0) || r.name.endsWith(" " + getString(R.string.measurement)) || r.name.endsWith(" " + getString(R.string.tracker)) || r.measurementType > 0;
    }


    private String buildTakenHtml(AccountsActivity.Reminder r, boolean lastTaken) {
        String allTaking = "";

        if (TextUtils.isEmpty(r.takingHistory)) {
            // No taking events have been recorded.
            return allTaking;
        }
        String[] dates = r.takingHistory.split(":");
        int hrsTaken = prefs.getInt("count_times_taken", 0);

        for (int i = 0; i < dates.length; i++) {
            try {
                long timeTook;
                long recTime;
                boolean thisEvent;
                int tookOrMissed = 0;

                if (dates[i].contains(">")) {
                    String[] tmp = dates[i].split(">");
                    timeTook = Long.parseLong(tmp[0]);
                    thisEvent = true;
                    // An entry with '>' counts only by its recorded-for time, never by the taking
                    // time itself.
                    recTime = Long.parseLong(tmp[1]);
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
                    // Without a recorded-for time the taking time must fall in the same slot as
                    // the reminder.
                    thisEvent = DateFormatter.isSameSlot(Math.abs(timeTook), r.time);
                    if (thisEvent) {
                        tookOrMissed = (timeTook < 0) ? -1 : ((timeTook == 0) ? 0 : 1);
                    }
                }

                if (thisEvent) {
                    String takenColor = timeTook < 0 ? missedColor : tookColor;
                    // The color values are inserted into the attribute as they are, unquoted.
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

    private void bindCheckBoxesToText(final EditText t, CheckBox allCheckBox, final CheckBox[] others) {
        allCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton allBox, boolean checked) {
                String content = "";
                for (int i = 0; i < others.length; i++) {
                    boolean sound = others[i].isChecked();
                    // Each digit is prepended, so the last box ends up leftmost: [checked,
                    // checked, unchecked] gives "011". The string reflects the other boxes'
                    // current state, whichever one fired.
                    content = (sound ? 1 : 0) + content;
                }
                t.setText(content);
            }
        });
    }

    /** Builds the CSV of the measurements and stores the averages of both readings. */
    private String buildMeasurementCsv() {
        Log.i("Rou", "screenReminders.size()=" + screenReminders.size());
        averageReading1 = 0;
        averageReading2 = 0;
        int numDays1 = 0;
        int numDays2 = 0;

        String allMeas = "Measurement,Time,Time Recorded,Notes,Reading 1,Reading 2\n";


        for (int i = screenReminders.size() - 1; i >= 0; i--) {
            AccountsActivity.Reminder r = screenReminders.get(i);
            AccountsActivity.Drug d = findDrug(r);
            if (!isMeasurementReminder(r, d)) {
                // Not a measurement, so skip it.

            } else {
                String takenTime = DateFormatter.format(activity, r.time, true, true, false);
                String takeRecTime = (r.takenTime == 0) ? "" : DateFormatter.format(activity, r.takenTime, true, true, false);

                // Commas are stripped and newlines in notes become spaces, since fields are not
                // quoted; any comma inside a name or date is lost.
                allMeas += (r.name.replace(",","") + "," + takenTime.replace(",","") + "," + takeRecTime.replace(",","") + ","
                        + ((TextUtils.isEmpty(r.notes)) ? "" : r.notes).replace(",","").replace("\n", " ") + ","
                        + ((Math.abs(r.reading1) <= .001) ? "" : r.reading1) + ","
                        + ((Math.abs(r.reading2) <= .001) ? "" : r.reading2)
                        + "\n");

                if (Math.abs(r.reading1) > .001) {
                    numDays1++;
                    averageReading1 += r.reading1;
                }
                if (Math.abs(r.reading2) > .001) {
                    numDays2++;
                    averageReading2 += r.reading2;
                }
            }
        }

        // With no readings the average stays 0 instead of dividing by zero. numDays counts
        // readings, not distinct days.
        if (numDays1 > 0) {
            averageReading1 /= numDays1;
        }
        if (numDays2 > 0) {
            averageReading2 /= numDays2;
        }
        return allMeas;
    }

    private void updateDrugCount(AccountsActivity.Drug d) {
        // Now update the DB to reflect how many pills of this drug there are now.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("numLeft", d.numLeft);
        // The row is selected by id in the where string, so the args array is empty. Other screens
        // see the change through drugsChanged.
        int updatedRows = db.update("drugs", values, "id=" + d.id, new String[]{});
        Log.i("Rou", "Updated drugs table for " + updatedRows + " rows.");
        AccountsActivity.drugsChanged = true;
        AccountsActivity.onDrugsUpdated(updatedRows);
    }

    private String describeDrug(AccountsActivity.Drug d) {
        if (d == null) {
            return "";
        }

        // For measurements, we don't want to show the units etc.
        String desc = "";
        // Name lists are loaded on first use; unitIndex and formIndex must be valid indices into
        // them.
        if (AccountsActivity.unitNames == null || AccountsActivity.formNames == null) {
            AccountsActivity.loadNames(activity);
        }

        // Measurement drugs give an empty description.
        if (d.measurement == 0) {
            desc = (d.dose + " " + AccountsActivity.unitNames.get(d.unitIndex)).trim() + ", " + AccountsActivity.formNames.get(d.formIndex);
        }
        return desc;
    }

    private int getMorningTime() {
        return prefs.getInt("morning_time", 900);
    }

    private void updateRingtoneLabel() {
        // Before the views are bound this does nothing, and reminderSound stays as it is.
        if (ringtoneLabel == null || allCheckBox == null || otherCheckBox == null) {
            return;
        }

        // reminderSound is empty for the default, "SPEAK", "VIBRATE", a "RECORDED_MESSAGE" marker
        // followed by a file path, or else a ringtone URI. allCheckBox is checked only for speak
        // and otherCheckBox only for vibrate.
        if (TextUtils.isEmpty(reminderSound)) {
            ringtoneLabel.setText(R.string.default_ringtone);
            allCheckBox.setChecked(false);
            otherCheckBox.setChecked(false);
        } else if (reminderSound.equals("SPEAK")) {
            ringtoneLabel.setText(R.string.speak_reminder);
            allCheckBox.setChecked(true);
            otherCheckBox.setChecked(false);
        } else if (reminderSound.equals("VIBRATE")) {
            ringtoneLabel.setText(R.string.vibrate_reminder);
            allCheckBox.setChecked(false);
            otherCheckBox.setChecked(true);
        } else if (reminderSound.contains("RECORDED_MESSAGE")) {
            recordedFile = new File(reminderSound.replace("RECORDED_MESSAGE", ""));
            ringtoneLabel.setText(R.string.recorded_message_reminder);
            allCheckBox.setChecked(false);
            otherCheckBox.setChecked(false);
        } else {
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
            allCheckBox.setChecked(false);
            otherCheckBox.setChecked(false);
        }
    }

    private CheckBox allCheckBox;
    private CheckBox otherCheckBox;
    private TextView ringtoneLabel;
    private File recordedFile;

    public static void show_keyboard_delayed(final View viewToFocus){
        // A Handler made this way uses the calling thread's Looper, so this must be called on a
        // thread that has one. The 200 ms delay lets the view come up before the keyboard is asked
        // for.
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
            if (isMeasurementReminder(r, findDrug(r))) {
                count++;
            }
        }
        return count;
    }

    /** Counts the medication reminders on the screen with a single recorded dose. */
    private int countRecordedDoses() {
        // These are the same filters as the single-dose branch of buildMedicationCsv, less the
        // shift, skip and inactive cases it skips.
        int count = 0;
        for (int i = screenReminders.size() - 1; i >= 0; i--) {
            AccountsActivity.Reminder r = screenReminders.get(i);
            AccountsActivity.Drug d = findDrug(r);
            if (!isMeasurementReminder(r, d) && r.shifted <= 0 && r.skipped <= 0 && (d == null || d.active > 0)
                    && r.indefinite <= 0 && r.takenTime != 0) {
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
            AccountsActivity.Drug d = findDrug(r);
            boolean isMeasurement = isMeasurementReminder(r, d);
            // The missed prefix comes from r.missed, not from the sign of takenTime.
            String lastTook = r.takenTime != 0
                    ? (r.missed == 0 ? "" : "(Missed dose) ") + DateFormatter.format(activity, r.takenTime, true, true, false)
                    : "";
            String entry = r.name + "\nTime: " + DateFormatter.format(activity, r.time, true, true, false) + "\n"
                    + (r.takenTime != 0
                        ? (r.indefinite > 0 && !TextUtils.isEmpty(r.takingHistory)
                            ? "Taking history: \n" + formatTakingHistory(r.takingHistory)
                            : "Last took: " + lastTook + "\n")
                        : "Not taken yet\n")
                    + (d == null ? "" : describeDrug(d) + ", " + describeReminder(d, r) + "\n")
                    + (r.quantity > 1.0 ? "Taking " + r.quantity + " units\n" : "")
                    + (r.indefinite > 0 ? ">>> " + getString(R.string.taking_indefinitely) + "\n" : "")
                    + (d != null && !d.notes.isEmpty() ? getString(R.string.notes) + ": " + d.notes + "\n" : "")
                    + (TextUtils.isEmpty(r.notes) ? "" : getString(R.string.reminder_notes) + ": " + r.notes + "\n");
            String measurement = "";
            if (isMeasurement) {
                // reading1 is printed even when zero if reading2 is set; "-" appears only when
                // both are near zero.
                measurement = getString(R.string.measurement) + ": "
                        + (Math.abs(r.reading1) <= .001 && Math.abs(r.reading2) <= .001 ? "-" : (Object) r.reading1)
                        + (Math.abs(r.reading2) <= .001 ? "\n" : " / " + r.reading2 + "\n");
            }
            allText = allText + entry + measurement + "---------------------------------------------\n";
        }
        return allText;
    }

    private ArrayList<Integer> colors;
    private List<CheckBox> missedCheckBoxes;

    final void stopAlarmSound() {
        AccountsActivity.alarmActive = false;
        // The shared ringtone is read once into a local, so the null check and isPlaying see the
        // same object.
        Ringtone ringtone = AccountsActivity.alarmRingtone;
        if (ringtone != null && ringtone.isPlaying()) {
            AccountsActivity.alarmRingtone.stop();
        }
    }

    final long getTakingTimestamp(AccountsActivity.Reminder r) {
        long takingTimestamp = 0;
        if (r.indefinite <= 0) {
            // Non-indefinite reminders give takenTime with its sign set by missed, e.g. takenTime
            // 5 with missed 1 gives -5; negative means a missed dose.
            return (1 - 2 * (r.missed > 0 ? 1 : 0)) * Math.abs(r.takenTime); // negative when the dose was missed
        }

        if (TextUtils.isEmpty(r.takingHistory)) {
            // No taking events have been recorded.
        } else {
            // Indefinite reminders return the first history entry recorded for within 60 seconds
            // of r.time. Entries without '>' and unparsable ones are passed over, and 0 means no
            // match.
            long thisTime = DateFormatter.toSeconds(r.time);
            String[] dates = r.takingHistory.split(":");
            for (int j = 0; j < dates.length; j++) {
                try {
                    if (dates[j].contains(">")) {
                        String[] tmp = dates[j].split(">");
                        long timeTook = Long.parseLong(tmp[0]);
                        if (!TextUtils.isEmpty(tmp[1]) && Math.abs(thisTime - DateFormatter.toSeconds(Math.abs(Long.parseLong(tmp[1])))) <= 60) {
                            return timeTook;
                        }
                    }
                } catch (Throwable t) {
                }
            }
        }
        return takingTimestamp;
    }

    /** Date key: yyyyMMdd followed by six digits for the time of day, here zero. */
    long toDateKey(CalendarDay date) {
        // The sum is an int, at most eight digits, and the L suffix makes the multiply by 1000000
        // a long one; without it the product would overflow int. getMonth() is zero-based here, so
        // index 0 becomes 01, and the last six digits of the key are left zero.
        return (date.getYear() * 10000
                + (date.getMonth() + 1) * 100
                + date.getDay()) * 1000000L;
    }

}
