package cyralix.medlist;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.SensorEventListener;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import feedback.Messages;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen for reviewing and editing a reminder's intake history. History is a colon-separated list
 * of entries, each "timestamp" or "timestamp>modified"; a negative timestamp marks a missed dose
 * and a positive one a taken dose.
 */
public class DiaryActivity extends AppCompatActivity implements SensorEventListener {

    Activity activity;
    Dialog currentDialog;
    boolean filterDuplicates = false;

    MaterialCalendarView calendarView;

    TimePicker timePicker;
    Dialog dateTimeDialog;

    String tookColor;
    String missedColor;

    private List<CheckBox> checkBoxes;

    private List<AccountsActivity.Reminder> expandedRecords;

    Map<AccountsActivity.Drug, Double> amountByReminder = new HashMap<>();


    /**
     * Turns each history entry into an expanded reminder. An entry that throws, or whose expanded
     * reminder has no positive savedId, counts as an error; any error leaves the history
     * unchanged.
     */
    void expandRecord(AccountsActivity.Reminder reminder) {
        if (TextUtils.isEmpty(reminder.history)) return;

        // split drops trailing empty strings, so a trailing colon adds no entry. An empty middle
        // entry ("1::2") fails to parse and counts as an error.
        String[] timestamps = reminder.history.split(":");
        String strMissed = "";
        boolean hasError = false;

        for (int i = 0; i < timestamps.length; i++) {
            try {
                long timestamp;
                long modifiedTimestamp;

                if (timestamps[i].contains(">")) {
                    String[] t = timestamps[i].split(">");
                    timestamp = Long.parseLong(t[0]);
                    modifiedTimestamp = Long.parseLong(t[1]);
                } else {
                    timestamp = Long.parseLong(timestamps[i]);
                    // Without a ">" part, the modified time is the unsigned timestamp, e.g.
                    // "-5000" gives 5000.
                    modifiedTimestamp = Math.abs(timestamp);
                }

                // Timestamps later than now stay in the history unexpanded.
                if (reminder.expandMode <= 0 && modifiedTimestamp > DateFormatter.now()) {
                    // Kept entries get a trailing colon. A history written without one therefore
                    // compares unequal below and is rewritten even when nothing was expanded.
                    strMissed += timestamps[i] + ":";
                    continue;
                }

                AccountsActivity.Reminder expandedReminder = AccountsActivity.createExpandedReminder(activity, reminder, modifiedTimestamp, timestamp);
                if (expandedRecords != null) {
                    if (!filterDuplicates || !isDeferred(expandedReminder))
                        expandedRecords.add(expandedReminder);
                }
                // Only a positive savedId skips the error flag set below.
                if (expandedReminder.savedId > 0L) continue;

            } catch (Throwable t) {
                Log.e("Rou", t.toString(), t);
            }
            hasError = true;
        }

        if (hasError) {
            showToast("Something went wrong!");
        }

        // With no errors, the stored history shrinks to the entries left unexpanded.
        if (!hasError && !strMissed.equals(reminder.history)) {
            // Keep only the timestamps that were not expanded.
            reminder.history = strMissed;
            updateReminder(reminder, true);
        }
    }

    public void showEditHistoryDialog(final AccountsActivity.Reminder reminder, final boolean startClicked, final ViewGroup group, final AccountsActivity.Drug drug) {

        // Only one dialog at a time; a second request while one is showing does nothing.
        if (currentDialog != null && currentDialog.isShowing()) {
            return;
        }

        final int id = reminder.parentId;

        currentDialog = new AppCompatDialog(this);
        // Listeners close this dialog, not whatever currentDialog refers to later.
        final Dialog t = currentDialog;
        t.setContentView(R.layout.history_dialog);
        t.setTitle(R.string.edit_intake_history);
        TextView title = ((TextView) t.findViewById(R.id.title));
        AccountsActivity.styleDialogTitle(title);
        t.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;

        ((TextView) t.findViewById(R.id.textView1)).setText(getString(R.string.delete_selected_records));
        ((TextView) t.findViewById(R.id.textView02)).setText(getString(R.string.select_all));

        Button update = (Button) t.findViewById(R.id.update);
        update.setText(R.string.delete);
        Button cancel = (Button) t.findViewById(R.id.cancel);

        // A failure to show is only logged; the rows and listeners below are still set up.
        try {
            t.show();
        } catch (Throwable throwable) {
            Log.e("Rou", throwable.toString(), throwable);
        }

        final String[] parts = reminder.history.split(":");
        long timestamp;

        ViewGroup container = (ViewGroup) t.findViewById(R.id.container);
        container.removeAllViews();
        ((LinearLayout) t.findViewById(R.id.container)).setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);

        final List<CheckBox> checks = new ArrayList<CheckBox>();

        for (int i = 0; i < parts.length; i++) {

            // Reserves a slot first so checks stays index-aligned with parts. A row that fails to
            // build leaves null in its slot.
            checks.add(null);

            try {
                long modified = 0L;

                if (parts[i].contains(">")) {
                    String[] t1 = parts[i].split(">");
                    timestamp = Long.parseLong(t1[0]);
                    modified = Long.parseLong(t1[1]);
                } else {
                    timestamp = Long.parseLong(parts[i]);
                }

                String color = timestamp < 0 ? missedColor : tookColor;
                // The sign picks the label and colour; the date is shown from the absolute value.
                String description = "<font color=" + color + ">" + (timestamp < 0 ? "Missed: " : "Took: ") + "</font><font color=" + "\"black\"" + ">" + DateFormatter.formatDateTime(activity, Math.abs(timestamp), true, true, true) + "</font>";

                // The "for" line appears only when the entry carries a positive modified time.
                if (modified > 0L) {
                    description += " <br>\u00a0\u00a0\u00a0\u00a0\u00a0for " + DateFormatter.formatDateTime(activity, Math.abs(modified), true, true, true);
                }

                ViewGroup row = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.list_item_history, container, false);
                ((TextView) row.findViewById(R.id.description1)).setText(Html.fromHtml(description));

                checks.set(i, (CheckBox) row.findViewById(R.id.checkBox1));

                // Each row goes in at the top, so the last history entry is listed first.
                container.addView(row, 0);

            } catch (Throwable throwable) {
            }

        }

        ((CheckBox) t.findViewById(R.id.checkBoxMaster)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                if (checks == null) return;

                for (int i = 0; i < checks.size(); i++) {
                    // The master box only checks rows; unchecking it leaves the rows as they are.
                    if (!checked || checks.get(i) == null) continue;
                    // performClick toggles the row the same way a tap would.
                    if (((CheckBox) checks.get(i)).isChecked() != checked) {
                        ((CheckBox) checks.get(i)).performClick();
                        Log.e("Rou", "checkBoxMaster performClick");
                    }
                }

                AccountsActivity.reloadRecords(getApplicationContext(), false, "from editHistory");
            } // End of onCheckedChanged.

        });

        update.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                long timestamp, lastMissed = 0L;
                StringBuilder unchecked = new StringBuilder();

                // Checked rows are deleted. Unchecked rows are kept, in their original order and
                // with their ">" suffix.
                for (int i = 0; i < parts.length; i++) {

                    // A row with a null check failed to build and is dropped from the history. A
                    // non-null check means the entry parsed once already, so the parses below do
                    // not throw.
                    if (checks.get(i) != null && !checks.get(i).isChecked() && !TextUtils.isEmpty(parts[i])) {
                        unchecked.append(parts[i]).append(":");

                        if (parts[i].contains(">")) {
                            String[] timestamps = parts[i].split(">");
                            timestamp = Long.parseLong(timestamps[0]);
                        } else {
                            timestamp = Long.parseLong(parts[i]);
                        }

                        // lastMissed keeps the signed timestamp with the largest magnitude. For
                        // example, "-100" and "200>300" give 200. It stays 0 when nothing is kept.
                        if (Math.abs(timestamp) > Math.abs(lastMissed)) {
                            lastMissed = timestamp;
                        }
                    }
                }

                reminder.history = unchecked.toString();
                reminder.lastTimestamp = lastMissed;

                // Drops this drug's cached amount so it is not reused after the history change.
                if (drug != null)
                    amountByReminder.remove(drug);

                processReminder(reminder);

                updateReminder(reminder, false);

                startSnoozeCountdown(reminder, startClicked, group, drug);
                Messages.show(activity, "History updated.");

                t.hide();
                t.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                t.hide();
                t.dismiss();
            }
        });

        t.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
            }
        });

    }    // End of showEditHistoryDialog.


    /**
     * Edits when a dose was taken or missed. A change between the two adjusts the drug count by
     * one dosage.
     */
    public void showEditIntakeTimeDialog(final AccountsActivity.Reminder reminder, final boolean startClicked, final ViewGroup group, final AccountsActivity.Drug drug) {

        if (currentDialog != null && currentDialog.isShowing()) {
            return;
        }

        final int id = reminder.parentId;

        currentDialog = new AppCompatDialog(this);
        final Dialog t = currentDialog;
        t.setContentView(R.layout.intake_time_dialog);
        t.setTitle(R.string.edit_intake_time);
        AccountsActivity.styleDialogTitle((TextView) t.findViewById(R.id.title));
        t.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;

        final long timestamp = getTakingTimestamp(reminder);

        ((TextView) t.findViewById(R.id.TextView01)).setText(Html.fromHtml("Reminder:  <u>" + DateFormatter.formatDateTime(activity, reminder.time, true, true, true) +  "</u>"));

        final ToggleButton tb = ((ToggleButton) t.findViewById(R.id.toggleButton));
        tb.setVisibility(View.VISIBLE);
        tb.setTextOff("Missed At:");
        tb.setTextOn("Took At:");
        tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    tb.setTextColor(ContextCompat.getColor(activity, R.color.green));
                else
                    tb.setTextColor(ContextCompat.getColor(activity, R.color.light_red));
            }
        });
        // setChecked fires the listener only when the state changes, so the colour is also set
        // directly on the next line.
        tb.setChecked(timestamp > 0L);
        tb.setTextColor(ContextCompat.getColor(activity, timestamp > 0L ? R.color.green : R.color.light_red));

        createDateTimeDialog();
        final Button update = (Button) dateTimeDialog.findViewById(R.id.update);
        final Button cancel = (Button) dateTimeDialog.findViewById(R.id.cancel);

        // cal holds the unsigned time. The toggle alone carries took or missed.
        final Calendar cal = DateFormatter.toCalendar(Math.abs(timestamp));

        calendarView.setSelectedDate(cal);
        calendarView.setCurrentDate(cal);
        timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

        final Button dateButton = (Button) t.findViewById(R.id.dateButton);
        dateButton.setText(getString(R.string.date) + ":  " + DateFormatter.formatDateTime(activity, DateFormatter.toMillis(cal), true, false, true));
        dateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Ignores taps while the shared date/time dialog is already open.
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

        t.findViewById(R.id.moreButton).setVisibility(View.GONE);

        final Button timeButton = (Button) t.findViewById(R.id.timeButton);
        timeButton.setText(getString(R.string.time) + ":  " + DateFormatter.formatTime(DateFormatter.toMillis(cal)));
        timeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dateTimeDialog.isShowing()) return;

                dateTimeDialog.setTitle(R.string.set_time);
                AccountsActivity.styleDialogTitle((TextView) dateTimeDialog.findViewById(R.id.title));
                dateTimeDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                calendarView.setVisibility(View.GONE);
                timePicker.setVisibility(View.VISIBLE);

                prepareTimePicker();

                timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

                dateTimeDialog.show();
            }
        });

        update.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // One dialog serves both date and time. Whichever view is visible decides which
                // fields of cal are written.
                if (calendarView.getVisibility() == View.VISIBLE) {
                    cal.set(Calendar.YEAR, calendarView.getSelectedDate().getYear());
                    cal.set(Calendar.MONTH, calendarView.getSelectedDate().getMonth());
                    cal.set(Calendar.DAY_OF_MONTH, calendarView.getSelectedDate().getDay());
                }

                if (timePicker.getVisibility() == View.VISIBLE) {
                    cal.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                    cal.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                }

                dateButton.setText(getString(R.string.date) + ":  " + DateFormatter.formatDateTime(activity, DateFormatter.toMillis(cal), true, false, true));
                timeButton.setText(getString(R.string.time) + ":  " + DateFormatter.formatTime(DateFormatter.toMillis(cal)));

                dateTimeDialog.dismiss();
            }

        });

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dateTimeDialog.dismiss();
            }
        });

        final EditText edit = (EditText) t.findViewById(R.id.editText);
        edit.requestFocus();
        // Cancel toggles the keyboard again for this field.
        AccountsActivity.toggleKeyboard(edit);

        final Button update1 = (Button) t.findViewById(R.id.update);
        update1.setText(R.string.update);
        final Button cancel1 = (Button) t.findViewById(R.id.cancel);

        try {
            t.show();
        } catch (Throwable throwable) {
            Log.e("Rou", throwable.toString(), throwable);
        }

        update1.setOnClickListener(new View.OnClickListener() {
            int sign;

            public void onClick(View v) {
                // The new time comes from the calendar and picker state, not from cal. The
                // calendar constructor zeroes the time, so seconds and milliseconds are 0.
                Calendar calendar = new GregorianCalendar(calendarView.getSelectedDate().getYear(), calendarView.getSelectedDate().getMonth(), calendarView.getSelectedDate().getDay());
                calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());

                // Negative means missed, matching the history sign rule.
                sign = (tb.isChecked() ? 1 : -1);
                final long updatedTimestamp = sign * DateFormatter.toMillis(calendar);

                updateReminderHistory(reminder, updatedTimestamp);
                updateReminder(reminder, false);

                if (drug != null)
                    amountByReminder.remove(drug);

                // The count is adjusted only for a tracked count (0 or more), when not started by
                // a click, and for a reminder without a positive parentId.
                if (drug != null && drug.count >= 0d && !startClicked && reminder.parentId <= 0) {
                    // Has changed sign. (+ to - or - to +).
                    if (Math.signum(timestamp) * Math.signum(updatedTimestamp) < 0d) {
                        double dosage = reminder.dosage;
                        // A dosage that is not positive, or is NaN, counts as 1.
                        if (!(dosage > 0d)) dosage = 1d;
                        // Missed to took uses up a dose and took to missed returns one. With
                        // dosage 2 and count 10, marking a missed dose as taken leaves 8.
                        drug.count += updatedTimestamp > 0L ? -dosage : dosage;
                        updateDrugCount(drug);
                    }
                }

                setCheckStates(reminder, group);

                startSnoozeCountdown(reminder, startClicked, group, drug);

                Messages.show(activity, "Reminder updated.");
                t.dismiss();
            }
        });

        cancel1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AccountsActivity.toggleKeyboard(edit);
                t.dismiss();
            }
        });

        t.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
            }
        });

    }    // End of showEditIntakeTimeDialog.


}
