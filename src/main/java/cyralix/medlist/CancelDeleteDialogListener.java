/*
 * Handles the No button of the delete confirmation with an empty body: AlertDialog dismisses
 * itself after a button callback, so the reminder is left as it was.
 */
package cyralix.medlist;

import android.content.DialogInterface;

class CancelDeleteDialogListener implements DialogInterface.OnClickListener
{
    final DeleteReminderClickListener deleteReminder;

    CancelDeleteDialogListener(
            DeleteReminderClickListener deleteReminder)
    {
        this.deleteReminder = deleteReminder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    }
}
