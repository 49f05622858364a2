/*
 * Opens the diary's notes dialog for the reminder picked in the options dialog, then closes the
 * options dialog; the arguments go in a different order than in the edit actions.
 */
package cyralix.medlist;

import android.view.View;

class ReminderNotesClickListener implements View.OnClickListener
{
    final ReminderOptionsClickListener options;

    ReminderNotesClickListener(ReminderOptionsClickListener options)
    {
        this.options = options;
    }

    @Override
    public void onClick(View v)
    {
        options.diary.showNotesDialog(options.reminder,
                options.drug,
                options.reminderView,
                options.showMeasurement);

        options.diary.dialog.dismiss();
    }
}
