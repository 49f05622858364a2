/*
 * Flips a reminder between paused and active, saves it, reschedules all alarms and refreshes the
 * row's countdown before closing the options dialog.
 */
package cyralix.medlist;

import android.view.View;

class ToggleReminderStatusListener implements View.OnClickListener
{
    final ReminderOptionsClickListener options;

    ToggleReminderStatusListener(ReminderOptionsClickListener options)
    {
        this.options = options;
    }

    @Override
    public void onClick(View v)
    {
        // Any positive paused value becomes 0, and 0 or a negative value becomes 1.
        options.reminder.paused = options.reminder.paused > 0 ? 0 : 1;
        options.diary.updateReminder(options.reminder, false);
        AccountsActivity.rescheduleAlarms(options.diary.getApplicationContext(), false, "from toggleStatus");

        options.diary.startSnoozeCountdown(options.reminder,
                options.showMeasurement,
                options.reminderView,
                options.drug);

        options.diary.dialog.dismiss();
    }
}
