package cyralix.medlist;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.hardware.SensorEventListener;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.os.Parcelable;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import ca.antonious.materialdaypicker.MaterialDayPicker;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import feedback.Toaster;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DiaryActivity extends AppCompatActivity implements SensorEventListener {
  private ArrayList<Integer> colors;

  Activity activity;
  MaterialCalendarView calendarView;
  TimePicker timePicker;

  private String reminderSound = "";
  private CheckBox allCheckBox;
  private CheckBox otherCheckBox;
  private MediaRecorder recorder;
  private Button addButton;
  private TextView ringtoneLabel;
  private Button cancelButton;
  private File recordedFile;
  private List<CheckBox> checkBoxes;
  Map<AccountsActivity.Drug, Double> amountByReminder = new HashMap<AccountsActivity.Drug, Double>();

  Dialog currentDialog;

  Dialog dateTimeDialog;

  public void showEditReminder(final AccountsActivity.Reminder reminder, final boolean isNew, final ViewGroup drugRow,
                               final AccountsActivity.Drug drug) {
    final boolean weeklyState = reminder.repeatMode > 0;
    // A second tap while the editor is open is ignored, so only one editor exists at a time.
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
    // The units field appears only for existing, non-weekly reminders. A stored value of zero or
    // less is shown and treated as 1.
    if (!weeklyState && !isNew) {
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
    // The day picker shows only for repeating reminders of 24 hours or less. The integer division
    // truncates, so 28,800,000 ms gives 8 and 90 minutes gives 1.
    dayPicker.setVisibility(reminder.repeatInterval > 0 && interval <= 24 ? View.VISIBLE : View.GONE);
    List<MaterialDayPicker.Weekday> selectedWeekdays = new ArrayList<MaterialDayPicker.Weekday>(Arrays.asList(
        MaterialDayPicker.Weekday.SUNDAY, MaterialDayPicker.Weekday.MONDAY, MaterialDayPicker.Weekday.TUESDAY,
        MaterialDayPicker.Weekday.WEDNESDAY, MaterialDayPicker.Weekday.THURSDAY, MaterialDayPicker.Weekday.FRIDAY,
        MaterialDayPicker.Weekday.SATURDAY));
    // An empty weekdays string keeps all seven days selected. Otherwise a day stays selected if
    // the string holds its upper-case name or its ordinal plus one.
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
    // Repeating reminders are aligned here and reminder.time is written back before the dialog is
    // shown, even if the user later cancels.
    if (reminder.repeatInterval > 0) {
      AccountsActivity.alignRepeatTime(reminder, calendar);
      reminder.time = DateFormatter.toMillis(calendar);
    }
    // oldTime is captured after the alignment above, so alignment alone never makes newTime differ
    // from it in the update handler.
    final long oldTime = reminder.time;
    // The shared pickers are preloaded here because the update handler reads them directly, even
    // when the user never opens the date or time dialog.
    calendarView.setSelectedDate(calendar);
    calendarView.setCurrentDate(calendar);
    timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
    timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    final Button dateButton = (Button) currentDialog.findViewById(R.id.dateButton);
    dateButton.setText(getString(R.string.date) + ":  " + DateFormatter.formatDate(activity, DateFormatter.toMillis(calendar), true, false, true));
    dateButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // One dialog serves both date and time, so taps while it is open are ignored.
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
    timeButton.setText(getString(R.string.time) + ":  " + DateFormatter.formatTime(DateFormatter.toMillis(calendar)));
    timeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (dateTimeDialog.isShowing()) {
          return;
        }
        dateTimeDialog.setTitle(R.string.set_time);
        AccountsActivity.styleDialogTitle((TextView) dateTimeDialog.findViewById(R.id.title));
        // The time view is sized to its content, while the date view above fills the width.
        dateTimeDialog.getWindow().getAttributes().width = WindowManager.LayoutParams.WRAP_CONTENT;
        calendarView.setVisibility(View.GONE);
        timePicker.setVisibility(View.VISIBLE);
        prepareTimePicker();
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        dateTimeDialog.show();
      }
    });
    dateTimeUpdateButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Only the fields of the visible picker are copied, so the date and time halves of
        // calendar change independently.
        if (calendarView.getVisibility() == View.VISIBLE) {
          calendar.set(Calendar.YEAR, calendarView.getSelectedDate().i());
          calendar.set(Calendar.MONTH, calendarView.getSelectedDate().h());
          calendar.set(Calendar.DATE, calendarView.getSelectedDate().g());
        }
        if (timePicker.getVisibility() == View.VISIBLE) {
          calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
          calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        }
        dateButton.setText(getString(R.string.date) + ":  " +
            DateFormatter.formatDate(activity, DateFormatter.toMillis(calendar), true, false, true));
        timeButton.setText(getString(R.string.time) + ":  " +
            DateFormatter.formatTime(DateFormatter.toMillis(calendar)));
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
    allCheckBox = (CheckBox) currentDialog.findViewById(R.id.voiceCheckBox);
    otherCheckBox = (CheckBox) currentDialog.findViewById(R.id.vibrateCheckBox);
    ringtoneLabel = (TextView) currentDialog.findViewById(R.id.ringtoneTextView);
    addButton = (Button) currentDialog.findViewById(R.id.recorderButton);
    cancelButton = (Button) currentDialog.findViewById(R.id.listenButton);
    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    // Vibrate can only be chosen on devices that have a vibrator.
    otherCheckBox.setEnabled(vibrator.hasVibrator());
    continuousCheckBox.setChecked(reminder.continuous > 0);
    allCheckBox.setChecked(reminder.sound != null &&
        reminder.sound.equals("SPEAK"));
    otherCheckBox.setChecked(reminder.sound != null &&
        reminder.sound.equals("VIBRATE"));
    // A failure to show is only logged, and the listeners below are still attached.
    try {
      currentDialog.show();
    } catch (Throwable t) {
      Log.e("Rou", t.toString(), t);
    }
    // Seeding from the stored sound keeps it unchanged when the user touches no sound option.
    reminderSound = reminder.sound;
    updateRingtoneLabel();
    currentDialog.findViewById(R.id.ringtoneButton).setVisibility(View.VISIBLE);
    currentDialog.findViewById(R.id.ringtoneButton).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Choosing a ringtone discards any recording and clears both sound checkboxes before the
        // picker opens.
        recordedFile = null;
        addButton.setText(R.string.record_voice_message);
        otherCheckBox.setChecked(false);
        allCheckBox.setChecked(false);
        final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Ringtone");
        // Passing no existing URI means no current tone is preselected in the picker.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);
        try {
          // Request code 105 identifies the ringtone picker result.
          startActivityForResult(intent, 105);
        } catch (Throwable t) {
          Log.e("Rou", t.toString(), t);
          showToast("No ringtone picker detected.");
        }
      }
    });
    AccountsActivity.setButtonIcon(activity, addButton, R.drawable.voice_record);
    addButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Both the storage and the audio permission must be granted before recording; otherwise
        // the click does nothing further.
        if (!ensureStoragePermission("recordMessage")) {
          return;
        }
        if (!ensureRecordAudioPermission("recordMessage")) {
          return;
        }
        try {
          recorder = new MediaRecorder();
          // Names resolve to the second, so two recordings in the same second share a file. The
          // result of createNewFile is ignored.
          final String fileSuffix = "medlist_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".3gp";
          final File recordedFiles = new File(AccountsActivity.recordingFolder + File.separator + fileSuffix);
          recordedFile = recordedFiles;
          recordedFiles.createNewFile();
          recordedFile.setReadable(true);
          recordedFile.setWritable(true);
          Log.i("Rou", recordedFile.getAbsolutePath());
          // The stop dialog is shown before the recorder is configured and cannot be cancelled, so
          // Stop is its only exit. Errors from stop or release are swallowed, and the file is
          // played back right away.
          new AlertDialog.Builder(activity).
              r("Recording...").d(false).
              k(R.string.stop_recording, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  try {
                    recorder.stop();
                    recorder.release();
                  } catch (Throwable t) {
                  }
                  Log.i("Rou", "voice file exists? " + recordedFile.exists() + " " + recordedFile.length());
                  AccountsActivity.playAudio(recordedFile.getAbsolutePath());
                  if (allCheckBox != null) {
                    allCheckBox.setChecked(false);
                  }
                  if (otherCheckBox != null) {
                    otherCheckBox.setChecked(false);
                  }
                  if (ringtoneLabel != null) {
                    ringtoneLabel.setText(R.string.recorded_message_reminder);
                  }
                }
              }).t();
          // MediaRecorder needs this order: source, format, encoder, output file, prepare, start.
          // The size cap is 10,485,760 bytes. Any failure is only logged, and recordedFile stays
          // set.
          recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
          recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
          recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
          recorder.setMaxFileSize(1024 * 1024 * 10);
          recorder.setOutputFile(recordedFile.getAbsolutePath());
          recorder.prepare();
          recorder.start();
        } catch (Throwable t) {
          Log.e("Rou", t.toString(), t);
        }
      }
    });
    AccountsActivity.setButtonIcon(activity, cancelButton, R.drawable.listen);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Playback asks for the same two permissions as recording.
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
    // Speak, vibrate and a recording are mutually exclusive. Unchecking the other box fires its
    // listener, which sets reminderSound to "". That is why the assignment below must come after
    // it.
    allCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          otherCheckBox.setChecked(false);
          recordedFile = null;
          addButton.setText(R.string.record_voice_message);
        }
        reminderSound = isChecked ? "SPEAK" : "";
        updateRingtoneLabel();
      }
    });
    otherCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          allCheckBox.setChecked(false);
          recordedFile = null;
          addButton.setText(R.string.record_voice_message);
        }
        reminderSound = isChecked ? "VIBRATE" : "";
        updateRingtoneLabel();
      }
    });
    update.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // At least one weekday is required, even when the picker is hidden. A hidden picker still
        // holds its preloaded selection.
        if (dayPicker.getSelectedDays() == null || dayPicker.getSelectedDays().isEmpty()) {
          showAlert(getString(R.string.error), "Please select at least one week day.");
          return;
        }
        // Weekdays are stored as 1-based indices followed by commas
        String selectedWeekdays = "";
        // The list keeps a trailing comma. Days with ordinals 1 and 3 give "2,4,".
        for (MaterialDayPicker.Weekday day: dayPicker.getSelectedDays()) {
          selectedWeekdays += (day.ordinal() + 1) + ",";
        }
        Log.i("Rou", "selectedWeekdays: " + selectedWeekdays);
        reminder.weekdays = selectedWeekdays;

        // The new time comes from the picker state, with seconds and milliseconds zero. A stored
        // time with nonzero seconds therefore counts as changed.
        Calendar myCalendar = new GregorianCalendar(calendarView.getSelectedDate().i(),
            calendarView.getSelectedDate().h(), calendarView.getSelectedDate().g());
        myCalendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
        myCalendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        long newTime = DateFormatter.toMillis(myCalendar);
        // time and nextTime are reset only when the chosen moment differs from the aligned
        // original.
        if (oldTime != newTime) {
          reminder.time = newTime;
          reminder.nextTime = newTime;
        }

        // update Drug record
        double units = 1;
        // Empty, unparsable, zero or negative input all fall back to 1 unit.
        try {
          units = Double.parseDouble(howManyUnitsToTake.getText().toString());
        } catch (Throwable t) {
        }
        if (units <= 0) {
          units = 1;
        }
        reminder.units = units;
        if (drug != null) {
          // The cached amount for this drug is dropped so it is not reused after the edit.
          amountByReminder.remove(drug);
        }
        // Stock is adjusted only for an existing, non-weekly reminder of a drug with a
        // non-negative amount whose row is checked. The unit difference is given back: going from
        // 2 to 1.5 units adds 0.5 to the amount.
        if (drug != null &&
            drug.amount >= 0 &&
            !isNew &&
            reminder.repeatMode <= 0) {
          CheckBox checkBox = (CheckBox) drugRow.findViewById(R.id.checkBox);
          if (checkBox.isChecked()) {
            if (units != oldUnitsStatic) {
              drug.amount += oldUnitsStatic - units;
              updateDrugCount(drug);
            }
          }
        }
        reminder.continuous = continuousCheckBox.isChecked() ? 1 : 0;
        // The order sets precedence: a recording overrides vibrate, which overrides speak. A
        // recording is stored as "RECORDED_MESSAGE" followed by the absolute path.
        if (allCheckBox.isChecked()) {
          reminderSound = "SPEAK";
        }
        if (otherCheckBox.isChecked()) {
          reminderSound = "VIBRATE";
        }
        if (recordedFile != null) {
          reminderSound = "RECORDED_MESSAGE" + recordedFile.getAbsolutePath();
        }
        reminder.sound = reminderSound;
        reminder.adjustable = adjustableBox.isChecked() ? 1 : 0;
        // The old alarm is cancelled before saving, and all alarms are then refreshed from the
        // updated data.
        cancelAlarm(reminder.alarmId);
        updateReminder(reminder, oldTime != newTime);
        AccountsActivity.refreshAlarms(getApplicationContext(), false, "from editReminder");
        setCheckStates(reminder, drugRow);
        startSnoozeCountdown(reminder, isNew, drugRow, drug);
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
   * Every item is enabled, although areAllItemsEnabled reports false. colors is indexed by
   * position and must have at least as many entries as options.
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
        tv.setTextColor(colors.get(position));
        String txt = tv.getText().toString();
        // The "show all" and "show upcoming" entries are drawn normal and every other entry bold.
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
   * The toast is posted to the UI thread and skipped when activity is null or finishing.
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
}
