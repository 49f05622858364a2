/*
 * Opens the diary's intake-history editor for the reminder picked in the options dialog, passing
 * along its row view, drug and measurement flag, then closes the options dialog.
 */
package cyralix.medlist;

import android.view.View;

class EditIntakeHistoryClickListener implements View.OnClickListener
{
    final ReminderOptionsClickListener options;

    EditIntakeHistoryClickListener(ReminderOptionsClickListener options)
    {
        this.options = options;
    }

    @Override
    public void onClick(View v)
    {
        options.diary.showEditHistoryDialog(options.reminder,
                options.showMeasurement,
                options.reminderView,
                options.drug);

        options.diary.dialog.dismiss();
    }
}
