/*
 * Confirm button of the date dialog: copies values from whichever controls are visible into the
 * owner's calendar, relabels the owner's button and dismisses the dialog.
 */
package cyralix.medlist;

import android.view.View;

import java.util.Calendar;

class SetDateConfirmClickListener implements View.OnClickListener
{
	final SetDateClickListener owner;

	SetDateConfirmClickListener(SetDateClickListener setDateClickListener) {
		this.owner = setDateClickListener;
	}

	@Override
	public void onClick(View btn) {
		if (owner.activity.datePicker.getVisibility() == View.VISIBLE) {
			// DatePicker and Calendar both use zero-based months, so the month is copied
			// unchanged.
			owner.calendar.set(Calendar.YEAR, owner.activity.datePicker.getYear());
			owner.calendar.set(Calendar.MONTH, owner.activity.datePicker.getMonth());
			owner.calendar.set(Calendar.DAY_OF_MONTH,
					owner.activity.datePicker.getDayOfMonth());
			// selectedDate packs the date as year*10000 + month*100 + day with the month made
			// one-based, so month index 11 and day 31 add 1231; only the DatePicker path updates
			// it.
			owner.activity.selectedDate = owner.activity.datePicker.getYear()*10000 + (owner.activity.datePicker.getMonth()+1)*100+owner.activity.datePicker.getDayOfMonth();
		}
		if (owner.activity.calendarView.getVisibility() == View.VISIBLE) {
			owner.calendar.set(Calendar.YEAR, owner.activity.calendarView.getSelectedDate().getYear());
			owner.calendar.set(Calendar.MONTH, owner.activity.calendarView.getSelectedDate().getMonth());
			owner.calendar.set(Calendar.DAY_OF_MONTH, owner.activity.calendarView.getSelectedDate().getDay());
		}
		if (owner.activity.timePicker.getVisibility() == View.VISIBLE) {
			owner.calendar.set(Calendar.HOUR_OF_DAY,
					owner.activity.timePicker.getCurrentHour());
			owner.calendar.set(Calendar.MINUTE,
					owner.activity.timePicker.getCurrentMinute());
		}
		// When setIfToday is on and the chosen day is today, the button shows the set label rather
		// than a date.
		owner.button.setText(owner.setIfToday && DateFormatter.today() == DateFormatter.dayOf(owner.calendar) ?
				owner.activity.getString(R.string.set) : DateFormatter.format
				(owner.activity.context, DateFormatter.toTimeKey(owner.calendar), true, false, false,
						owner.includeYear));
		owner.activity.dateDialog.dismiss();
	}
}
