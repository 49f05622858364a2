/*
 * Handles the save click of a reminder edit dialog. It checks the weekday picker, the voice file
 * and the title, and copies the chosen days, date and time, amount, flags and alert options onto
 * the reminder. When the amount changes it adjusts the original item's remaining value. It then
 * cancels the old alarm and saves the reminder, mirrors the options to a linked reminder, requests
 * a sync, refreshes widgets and views, and dismisses the dialog. Each failed check shows an error
 * and returns early.
 */
package unnamed;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import ca.antonious.materialdaypicker.MaterialDayPicker;

import cyralix.medlist.AccountsActivity;
import cyralix.medlist.DiaryActivity;
import cyralix.medlist.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * All inputs are captured at construction: the dialog's views, the reminder being edited, and the
 * original time and amount that the click compares against to detect changes.
 */
public final class EditReminderClickListener implements View.OnClickListener {
    public final MaterialDayPicker daysPicker;
    public final Reminder reminder;
    public final long originalTime;
    public final EditText amountInput;
    public final ReminderItem originalItem;
    public final boolean wasEditing;
    public final ViewGroup rootView;
    public final double originalAmount;
    public final CheckBox firstCheckBox;
    public final CheckBox secondCheckBox;
    public final boolean hasTitle;
    public final CheckBox thirdCheckBox;
    public final CheckBox fourthCheckBox;
    public final CheckBox fifthCheckBox;
    public final CheckBox sixthCheckBox;
    public final ReminderCallback listener;
    public final DiaryActivity activity;

    public EditReminderClickListener(DiaryActivity activity, MaterialDayPicker daysPicker, Reminder reminder, long originalMillis, EditText amountInput, ReminderItem originalItem, boolean wasEditing, ViewGroup rootView, double originalAmount, CheckBox firstCheckBox, CheckBox secondCheckBox, boolean hasTitle, CheckBox thirdCheckBox, CheckBox fourthCheckBox, CheckBox fifthCheckBox, CheckBox sixthCheckBox, ReminderCallback listener) {
        this.daysPicker = daysPicker;
        this.reminder = reminder;
        this.originalTime = originalMillis;
        this.amountInput = amountInput;
        this.originalItem = originalItem;
        this.wasEditing = wasEditing;
        this.rootView = rootView;
        this.originalAmount = originalAmount;
        this.firstCheckBox = firstCheckBox;
        this.secondCheckBox = secondCheckBox;
        this.hasTitle = hasTitle;
        this.thirdCheckBox = thirdCheckBox;
        this.fourthCheckBox = fourthCheckBox;
        this.fifthCheckBox = fifthCheckBox;
        this.sixthCheckBox = sixthCheckBox;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MaterialDayPicker picker = this.daysPicker;
        // A null or empty selection stops the click before anything is written, because at least
        // one weekday is required.
        if (picker.getSelectedDays() == null || picker.getSelectedDays().isEmpty()) {
            this.activity.showAlert(this.activity.getString(R.string.error), 
                    this.activity.getString(R.string.please_select_at_least_one_week_day));
            return;
        }
        this.reminder.weekDays = AccountsActivity.selectedDaysToString(this.daysPicker);
        // The date comes from the activity's date picker and the hour and minute from its time
        // picker. The GregorianCalendar constructor leaves seconds and milliseconds at zero.
        final Calendar calendar = new GregorianCalendar(
                this.activity.datePicker.getSelectedDate().getYear(), 
                this.activity.datePicker.getSelectedDate().getMonth(), 
                this.activity.datePicker.getSelectedDate().getDay());
        calendar.set(Calendar.HOUR_OF_DAY, this.activity.timePicker.getCurrentHour().intValue());
        calendar.set(Calendar.MINUTE, this.activity.timePicker.getCurrentMinute().intValue());
        long selectedTime = TimeUtils.toMillis(calendar);
        // startTime and nextTime are overwritten only when the picked time differs from the
        // original, so an unchanged time keeps the reminder's current nextTime.
        final boolean timeChanged = this.originalTime != selectedTime;
        if (timeChanged) {
            this.reminder.startTime = selectedTime;
            this.reminder.nextTime = selectedTime;
        }
        String amountStr = this.amountInput.getText().toString();
        // Unparseable text keeps 1.0, and a zero or negative value is replaced by 1.0. So "abc"
        // and "-2" both store 1.0, while "2.5" stores 2.5.
        double amount = 1.0;
        try {
            amount = Double.parseDouble(amountStr);
        }
        catch (Throwable thr) {
            // keep the default amount
        }
        if (amount <= 0.0) {
            amount = 1.0;
        }
        this.reminder.amount = amount;
        if (this.originalItem != null) {
            DiaryActivity.pendingItems.remove(this.originalItem);
        }
        this.reminder.firstFlag = this.firstCheckBox.isChecked() ? 1 : 0;
        // A ticked voice alert needs a recorded file on the activity.
        if (this.secondCheckBox.isChecked() && this.activity.voiceFile == null) {
            this.activity.showAlert(this.activity.getString(R.string.error), 
                    this.activity.getString(R.string.please_record_a_voice_message_first));
            return;
        }
        if (this.hasTitle) {
            String text = StringUtils.textOf(this.activity.titleEdit);
            if (TextUtils.isEmpty(text)) {
                EditText editText = this.activity.titleEdit;
                Context context = DiaryActivity.instance;
                int colorInt = ResourceUtils.getColor(context, R.color.alwaysWhite);
                // The mask drops the alpha byte, so only the RGB part goes into the font color
                // string.
                int actualRgb = colorInt & 0xFFFFFF;
                StringBuilder hexColor = new StringBuilder();
                hexColor.append("#");
                String hexString = Integer.toHexString(actualRgb);
                hexColor.append(hexString);

                // Create the Spanned error message using Html.fromHtml()
                Spanned errorMessage = Html.fromHtml(
                        "<font color='" + hexColor.toString() + "'>Invalid title.</font>"
                );
                editText.setError(errorMessage);
                editText.requestFocus();

                activity.showMessage(this.activity.getString(R.string.please_enter_a_reminder_title));
                return;
            }
            this.reminder.title = text;
        }
        // The original item's remaining value takes up the change in amount only when all of these
        // hold: it is not negative, the dialog was not editing, nothing has been taken, and the
        // row's checkbox is ticked. For example, remaining 10 with original amount 2 and new
        // amount 3 leaves 9.
        if (this.originalItem != null && this.originalItem.remaining >= 0.0 && !this.wasEditing && this.reminder.takenCount <= 0 && ((CheckBox)this.rootView.findViewById(R.id.checkBox)).isChecked() && amount != this.originalAmount) {
            this.originalItem.remaining += this.originalAmount - amount;
            this.activity.saveItem(this.originalItem);
        }
        // The built alert options are stored on both the reminder and the activity, so the
        // activity keeps the latest choice.
        this.reminder.alertOptions = this.activity.alertOptions = DiaryActivity.buildAlertOptions(this.activity.alertOptions, this.thirdCheckBox, this.fourthCheckBox, this.secondCheckBox, this.fifthCheckBox, this.activity.voiceFile);
        this.reminder.sixthFlag = this.sixthCheckBox.isChecked() ? 1 : 0;
        // The alarm under the reminder's current id is cancelled before saving, and timeChanged is
        // passed so saveReminder knows whether the start time was replaced.
        DiaryActivity.cancelAlarm(this.reminder.alarmId, this.activity.getApplicationContext());
        DiaryActivity.saveReminder(this.reminder, timeChanged);
        // A reminder with no parent but a linked id copies its alert options and first flag to the
        // linked reminder, but only when that reminder has a parent. That save passes false for
        // the time change.
        if (this.reminder.parentId == 0L && this.reminder.linkedId > 0L) {
            Reminder linkedReminder = AccountsActivity.findReminder(this.reminder.linkedId, DiaryActivity.instance);
            if (linkedReminder != null && linkedReminder.parentId > 0L) {
                linkedReminder.alertOptions = this.reminder.alertOptions;
                linkedReminder.firstFlag = this.reminder.firstFlag;
                DiaryActivity.saveReminder(linkedReminder, false);
            }
        }
        AccountsActivity.requestSync(this.activity.getApplicationContext(), 
                "from editReminder", false);
        AccountsActivity.refreshWidgets(DiaryActivity.instance);
        this.activity.refreshReminderView(this.reminder, this.rootView);
        this.activity.refreshItemView(this.originalItem, this.reminder, this.rootView, this.wasEditing);
        ToastUtils.showToast(DiaryActivity.instance, R.drawable.background_toast_blue, "Reminder updated.");
        AccountsActivity.dismissDialog(this.listener);
    }
}
