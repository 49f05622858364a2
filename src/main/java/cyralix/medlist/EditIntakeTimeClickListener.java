/*
 * Opens the diary's intake-time editor for the reminder picked in the options dialog, passing
 * along its row view, drug and measurement flag, then closes the options dialog.
 */
package cyralix.medlist;

import android.view.View;

class EditIntakeTimeClickListener implements View.OnClickListener
{
    final ReminderOptionsClickListener options;

    EditIntakeTimeClickListener(ReminderOptionsClickListener options)
    {
        this.options = options;
    }

    @Override
    public void onClick(View v)
    {
        options.diary.showEditIntakeTimeDialog(options.reminder,
                options.showMeasurement,
                options.reminderView,
                options.drug);

        options.diary.dialog.dismiss();
    }
}
