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
    public void onClick(View v_)
    {
        options.diary.showEditIntakeTimeDialog(options.reminder,
                options.showMeasurement,
                options.reminderView,
                options.summary);

        options.diary.dialog.dismiss();
    }
}
