/*
 * Asks for confirmation before deleting a reminder, using the recurring-reminder wording when
 * repeatInterval is above 0. Both answers go to listeners that keep a reference back to the
 * options listener.
 */
package cyralix.medlist;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

class DeleteReminderClickListener implements View.OnClickListener
{
    final ReminderOptionsClickListener options;

    DeleteReminderClickListener(ReminderOptionsClickListener options)
    {
        this.options = options;
    }

    @Override
    public void onClick(View v)
    {
        new AlertDialog.Builder(options.diary.activity)
                .setTitle(R.string.delete_confirmation)
                .setMessage(options.reminder.repeatInterval > 0 ? R.string.delete_recurring_reminder_message
                        : R.string.delete_reminder_message)
                .setPositiveButton(android.R.string.yes, new ConfirmDeleteDialogListener(this))
                .setNegativeButton(android.R.string.no, new CancelDeleteDialogListener(this))
                .show();

        // The options dialog closes right after the confirmation appears; the confirmation's
        // listeners still reach the reminder and row view through this object.
        options.diary.dialog.dismiss();
    }
}
