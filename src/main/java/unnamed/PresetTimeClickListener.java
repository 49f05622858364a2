/*
 * Each quick-time button sets the dialog's time picker from a pref stored as an HHMM int. The four
 * subclasses only fix which pref key and which default value apply.
 */
package unnamed;

import android.view.View;

import cyralix.medlist.AccountsActivity;

/**
 * A quick button of the time dialog: sets the time picker to the time kept in a pref (HHMM).
 */
class PresetTimeClickListener implements View.OnClickListener {
    /**
     * The dialog listener whose activity owns the time picker being set.
     */
    final SetTimeClickListener owner;
    final String key;
    final int defaultTime;

    PresetTimeClickListener(SetTimeClickListener owner, String key, int defaultTime) {
        this.owner = owner;
        this.key = key;
        this.defaultTime = defaultTime;
    }

    @Override
    public void onClick(View v) {
        // AccountsActivity.preferences must already be assigned; a missing key falls back to
        // defaultTime.
        int time = AccountsActivity.preferences.getInt(key, defaultTime);
        // Splits HHMM: 1830 gives hour 18 and minute 30, and the default 900 gives 9:00.
        owner.activity.timePicker.setCurrentHour(time / 100);
        owner.activity.timePicker.setCurrentMinute(time % 100);
    }
}

final class MorningTimeClickListener extends PresetTimeClickListener {
    MorningTimeClickListener(SetTimeClickListener owner) {
        super(owner, "morning_time", 900);
    }
}

final class AfternoonTimeClickListener extends PresetTimeClickListener {
    AfternoonTimeClickListener(SetTimeClickListener owner) {
        super(owner, "afternoon_time", 1200);
    }
}

final class EveningTimeClickListener extends PresetTimeClickListener {
    EveningTimeClickListener(SetTimeClickListener owner) {
        super(owner, "evening_time", 1800);
    }
}

final class BedtimeClickListener extends PresetTimeClickListener {
    BedtimeClickListener(SetTimeClickListener owner) {
        super(owner, "bed_time", 2300);
    }
}
