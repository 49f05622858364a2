/*
 * Carries out a confirmed reminder deletion: it drops the row from the list, deletes the record
 * through the diary by reminder id, and shows the empty-list placeholder once no rows remain.
 */
package cyralix.medlist;

import android.content.DialogInterface;
import android.view.View;

class ConfirmDeleteDialogListener implements DialogInterface.OnClickListener
{
    final DeleteReminderClickListener deleteReminder;

    ConfirmDeleteDialogListener(
            DeleteReminderClickListener deleteReminder)
    {
        this.deleteReminder = deleteReminder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // The view is removed before the count check below, so deleting the last row yields a
        // child count of 0.
        deleteReminder.options.remindersContainer.removeView(
                deleteReminder.options.reminderView);
        deleteReminder.options.diary.deleteReminder(
                deleteReminder.options.reminder.id, true);

        if(deleteReminder.options.remindersContainer.getChildCount() == 0)
            deleteReminder.options.diary.findViewById(R.id.emptyReminders).setVisibility(View.VISIBLE);
    }
}
