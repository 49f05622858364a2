// Stand-in for MaterialDayPicker (ca.antonious.materialdaypicker): a row of seven toggles, Sunday
// first, that shows the selected week days and gives back the ones the user left on.
package ca.antonious.materialdaypicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

public class MaterialDayPicker extends LinearLayout
{
	public enum Weekday { SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY }

	private final ToggleButton[] toggles = new ToggleButton[7];

	public MaterialDayPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (Weekday day : Weekday.values()) {
			ToggleButton toggle = new ToggleButton(context);
			String letter = day.name().substring(0, 1);
			toggle.setText(letter);
			toggle.setTextOn(letter);
			toggle.setTextOff(letter);
			toggle.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			toggles[day.ordinal()] = toggle;
			addView(toggle);
		}
	}

	public void setSelectedDays(List<Weekday> days) {
		for (Weekday day : Weekday.values())
			toggles[day.ordinal()].setChecked(days.contains(day));
	}

	public List<Weekday> getSelectedDays() {
		List<Weekday> days = new ArrayList<>();
		for (Weekday day : Weekday.values())
			if (toggles[day.ordinal()].isChecked())
				days.add(day);
		return days;
	}
}
