package unnamed;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import cyralix.medlist.AccountsActivity;
import cyralix.medlist.DateFormatter;
import cyralix.medlist.DictateClickListener;
import cyralix.medlist.R;
import cyralix.medlist.SettingsActivity;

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
        final AccountsActivity b = activity;
        if (b.timeDialog.isShowing()) {
            return;
        }
        b.settingTime = true;
        Log.i("","AnyReminderButton 14");
        b.currentTimeSlot=timeSlot;
        b.timeDialog.setTitle(R.string.set_time);
        Log.e("","SET TIME called");
        AccountsActivity.configureDialog(b.timeDialog,false);
        b.timeDialog.getWindow().getAttributes().width = -2; // WRAP_CONTENT
        b.timeDialog.findViewById(R.id.removeDate).setVisibility(View.GONE);
        b.dateSection.setVisibility(View.GONE);
        b.dateControls.setVisibility(View.GONE);
        b.timePicker.setVisibility(View.VISIBLE);
        b.timeDialog.findViewById(R.id.defaultTimesLL).setVisibility(View.VISIBLE);
        Button mb = b.timeDialog.findViewById(R.id.morningTimeButton);
        StringBuilder sb = new StringBuilder();
        StringHelpers.appendResource(b, R.string.morning, sb, ":  ");
        SharedPreferences preferences = AccountsActivity.preferences;
        SharedPreferences settingsPreferences = SettingsActivity.preferences;
        sb.append(DateFormatter.formatTime(preferences.getInt("morning_time",900) * 100));
        mb.setText(sb.toString());
        mb.setOnClickListener(new MorningTimeClickListener(this));
        mb = b.timeDialog.findViewById(R.id.afternoonTimeButton);
        sb = new StringBuilder();
        StringHelpers.appendResource(b, R.string.afternoon, sb, ":  ");
        sb.append(DateFormatter.formatTime(AccountsActivity.preferences.getInt("afternoon_time",1200)*100));
        mb.setText(sb.toString());
        mb.setOnClickListener(new AfternoonTimeClickListener(this));
        mb = b.timeDialog.findViewById(R.id.eveningTimeButton);
        sb = new StringBuilder();
        StringHelpers.appendResource(b, R.string.evening, sb, ":  ");
        sb.append(DateFormatter.formatTime(AccountsActivity.preferences.getInt("evening_time",1800)*100));
        mb.setText(sb.toString());
        mb.setOnClickListener(new EveningTimeClickListener(this));
        mb = b.timeDialog.findViewById(R.id.bedtimeButton);
        sb = new StringBuilder();
        StringHelpers.appendResource(b, R.string.night, sb, ":  ");
        sb.append(DateFormatter.formatTime(AccountsActivity.preferences.getInt("bed_time",2300)*100));
        mb.setText(sb.toString());
        mb.setOnClickListener(new BedtimeClickListener(this));

        final Button dictateButton = b.timeDialog.findViewById(R.id.dictateButton);
        dictateButton.setText(R.string.dictate);
        // need compound drawable for icon
        Drawable icon = b.context.getResources()
                .getDrawable(R.drawable.speak);
        float scale = b.context.getResources()
                .getDisplayMetrics().density;
        int dimen = (int) (32 * scale);
        icon.setBounds(0, 0, dimen, dimen);
        dictateButton.setCompoundDrawables(null, null, icon, null);

        dictateButton.setOnClickListener(new DictateClickListener(this));
		int alarmTime = (Integer) b.reminderTimes.get(timeSlot);
        if (alarmTime==0) {
            final Calendar cal = Calendar.getInstance();
            b.timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
            b.timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
        } else  {
            b.timePicker.setCurrentHour(alarmTime / 100);
            b.timePicker.setCurrentMinute(alarmTime
                    - ((int) (alarmTime / 100) * 100));
        }
        b.showDialog(b.timeDialog);
    }
}
