/*
 * Opens the activity's shared time dialog for one reminder slot when clicked. It records the slot
 * on the activity and switches the dialog into time-only mode by hiding the date views. It labels
 * the four preset buttons with the saved default times, attaches their listeners and sets up a
 * dictate button. It then seeds the time picker from the slot's saved time or the current clock
 * before showing the dialog. The preset and dictate listeners receive this instance, so they reach
 * the slot and activity through it.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import cyralix.medlist.AccountsActivity;
import cyralix.medlist.DateFormatter;
import cyralix.medlist.DictateClickListener;
import cyralix.medlist.R;

import java.util.Calendar;

public final class SetTimeClickListener implements View.OnClickListener {
	public final int timeSlot;
	public final AccountsActivity activity;

	public SetTimeClickListener(final AccountsActivity activity, int timeSlot) {
		this.timeSlot = timeSlot;
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {
        // Returns early if the dialog is already open, so a second tap cannot reset the picker
        // during an edit.
        if (activity.timeDialog.isShowing()) {
            return;
        }
        activity.settingTime = true;
        Log.i("","AnyReminderButton 14");
        // Kept on the activity after this method returns, marking which slot the dialog is
        // editing.
        activity.currentTimeSlot=timeSlot;
        activity.timeDialog.setTitle(R.string.set_time);
        Log.e("","SET TIME called");
        AccountsActivity.configureDialog(activity.timeDialog,false);
        activity.timeDialog.getWindow().getAttributes().width = WindowManager.LayoutParams.WRAP_CONTENT;
        activity.timeDialog.findViewById(R.id.removeDate).setVisibility(View.GONE);
        activity.dateSection.setVisibility(View.GONE);
        activity.dateControls.setVisibility(View.GONE);
        activity.timePicker.setVisibility(View.VISIBLE);
        activity.timeDialog.findViewById(R.id.defaultTimesLL).setVisibility(View.VISIBLE);
        Button timeButton = activity.timeDialog.findViewById(R.id.morningTimeButton);
        StringBuilder sb = new StringBuilder();
        StringHelpers.appendResource(activity, R.string.morning, sb, ":  ");
        // The stored value is multiplied by 100 before formatting, so the default 900 is passed to
        // formatTime as 90000.
        sb.append(DateFormatter.formatTime(AccountsActivity.preferences.getInt("morning_time",900) * 100));
        timeButton.setText(sb.toString());
        timeButton.setOnClickListener(new MorningTimeClickListener(this));
        timeButton = activity.timeDialog.findViewById(R.id.afternoonTimeButton);
        sb = new StringBuilder();
        StringHelpers.appendResource(activity, R.string.afternoon, sb, ":  ");
        sb.append(DateFormatter.formatTime(AccountsActivity.preferences.getInt("afternoon_time",1200)*100));
        timeButton.setText(sb.toString());
        timeButton.setOnClickListener(new AfternoonTimeClickListener(this));
        timeButton = activity.timeDialog.findViewById(R.id.eveningTimeButton);
        sb = new StringBuilder();
        StringHelpers.appendResource(activity, R.string.evening, sb, ":  ");
        sb.append(DateFormatter.formatTime(AccountsActivity.preferences.getInt("evening_time",1800)*100));
        timeButton.setText(sb.toString());
        timeButton.setOnClickListener(new EveningTimeClickListener(this));
        timeButton = activity.timeDialog.findViewById(R.id.bedtimeButton);
        sb = new StringBuilder();
        StringHelpers.appendResource(activity, R.string.night, sb, ":  ");
        sb.append(DateFormatter.formatTime(AccountsActivity.preferences.getInt("bed_time",2300)*100));
        timeButton.setText(sb.toString());
        timeButton.setOnClickListener(new BedtimeClickListener(this));

        final Button dictateButton = activity.timeDialog.findViewById(R.id.dictateButton);
        dictateButton.setText(R.string.dictate);
        // need compound drawable for icon
        Drawable icon = activity.context.getResources()
                .getDrawable(R.drawable.speak);
        float scale = activity.context.getResources()
                .getDisplayMetrics().density;
        // Bounds must be set explicitly because setCompoundDrawables draws with the drawable's own
        // bounds; 32dp becomes 64px at density 2.
        int dimen = (int) (32 * scale);
        icon.setBounds(0, 0, dimen, dimen);
        dictateButton.setCompoundDrawables(null, null, icon, null);

        dictateButton.setOnClickListener(new DictateClickListener(this));
		int alarmTime = activity.reminderTimes.get(timeSlot);
        // A stored 0 makes the picker start at the current hour and minute instead.
        if (alarmTime==0) {
            final Calendar cal = Calendar.getInstance();
            activity.timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
            activity.timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
        } else  {
            // Non-zero times are read as hour*100+minute: 1430 gives hour 14 and minute 1430 -
            // 1400 = 30.
            activity.timePicker.setCurrentHour(alarmTime / 100);
            activity.timePicker.setCurrentMinute(alarmTime
                    - (alarmTime / 100 * 100));
        }
        activity.showDialog(activity.timeDialog);
    }
}
