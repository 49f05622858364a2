/*
 * Opens the options dialog for one reminder row and hands itself to every action listener it
 * wires, so they all share the same reminder, row view, drug, container and diary. The dialog is
 * stored in diary.dialog, which blocks a second options dialog and lets each action close it.
 * Which buttons show depends on the reminder: pause/resume for repeating or paused ones,
 * intake-time edit once a taking timestamp exists, and history edit only for repeating reminders
 * that have history.
 */
package cyralix.medlist;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

class ReminderOptionsClickListener implements View.OnClickListener
{
    final AccountsActivity.Reminder reminder;
    final boolean showMeasurement;
    final ViewGroup reminderView;
    final AccountsActivity.Drug drug;
    final ViewGroup remindersContainer;
    final DiaryActivity diary;

    ReminderOptionsClickListener(
            DiaryActivity diary,
            AccountsActivity.Reminder reminder,
            boolean showMeasurement,
            ViewGroup reminderView,
            AccountsActivity.Drug drug,
            ViewGroup remindersContainer)
    {
        this.diary = diary;
        this.reminder = reminder;
        this.showMeasurement = showMeasurement;
        this.reminderView = reminderView;
        this.drug = drug;
        this.remindersContainer = remindersContainer;
    }

    @Override
    public void onClick(View view)
    {
        // The alarm sound stops before the guard, so a tap silences it even when options are
        // disabled or a dialog is already open.
        diary.stopAlarmSound();

        if(AccountsActivity.reminderOptionsDisabled
                || (diary.dialog != null && diary.dialog.isShowing()))
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(diary.activity)
                .setTitle(R.string.options)
                .setMessage(diary.getString(R.string.what_would_you_like_to_do));

        // This custom TextView title replaces the setTitle text above and is styled once the
        // dialog has been created.
        TextView titleView = new TextView(diary.activity);
        titleView.setText(R.string.options);
        titleView.setTextAppearance(diary.activity, R.style.AppCompatDialogTitleStyle);
        builder.setCustomTitle(titleView);

        diary.dialog = builder.create();
        AccountsActivity.styleDialogTitle(titleView);

        View dialogView = diary.getLayoutInflater().inflate(R.layout.alert_dialog, null);

        Button button = dialogView.findViewById(R.id.button1);
        // Example: a one-off reminder with paused 1 still gets Resume, while a one-off reminder
        // with paused 0 hides the button.
        if(reminder.repeatInterval > 0 || reminder.paused != 0)
        {
            if(reminder.paused > 0)
                button.setText(R.string.resume_reminder);
            else
                button.setText(R.string.pause_reminder);

            button.setOnClickListener(new ToggleReminderStatusListener(this));
        }else
        {
            button.setVisibility(View.GONE);
        }

        button = dialogView.findViewById(
                R.id.button2);
        button.setText(R.string.delete_reminder);
        button.setOnClickListener(new DeleteReminderClickListener(this));

        button = dialogView.findViewById(R.id.button3);
        button.setText(R.string.edit_reminder);
        button.setOnClickListener(new EditReminderClickListener(this));

        button = dialogView.findViewById(R.id.button6);
        button.setText(R.string.edit_intake_time);
        if(diary.getTakingTimestamp(reminder) != 0)
        {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new EditIntakeTimeClickListener(this));
        }else
            button.setVisibility(View.GONE);

        button = dialogView.findViewById(R.id.button4);
        button.setText(R.string.edit_intake_history);
        if(reminder.repeatInterval > 0 && !TextUtils.isEmpty(reminder.history))
            button.setOnClickListener(new EditIntakeHistoryClickListener(this));
        else
            button.setVisibility(View.GONE);

        button = dialogView.findViewById(R.id.button5);

        // The measurement wording is used only for one-off reminders with showMeasurement set; the
        // same notes listener handles both labels.
        if(showMeasurement && reminder.repeatInterval == 0)
            button.setText(R.string.measurement_and_notes);
        else
            button.setText(R.string.reminder_notes);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new ReminderNotesClickListener(this));

        // The content view is attached after create but before show, which AlertDialog allows.
        diary.dialog.setView(dialogView);

        diary.dialog.show();
    }
}
