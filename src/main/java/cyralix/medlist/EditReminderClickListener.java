package cyralix.medlist;

import android.view.View;

class EditReminderClickListener implements View.OnClickListener
{
    final ReminderOptionsClickListener options;

    EditReminderClickListener(ReminderOptionsClickListener options)
    {
        this.options = options;
    }

    @Override
    public void onClick(View v_)
    {
        options.diary.showEditReminder(options.reminder,
                options.showMeasurement,
                options.reminderView,
                options.summary);

        options.diary.dialog.dismiss();
    }
}
