/*
 * Resets the owner's calendar to today's year, month and day while keeping its time fields, then
 * relabels the owner's button the same way the confirm listener does and closes the shared date
 * dialog.
 */
package cyralix.medlist;

import android.view.View;

import java.util.Calendar;

class RemoveDateClickListener implements View.OnClickListener
{
	final SetDateClickListener owner;

	RemoveDateClickListener(SetDateClickListener setDateClickListener) {
		this.owner = setDateClickListener;
	}

	@Override
	public void onClick(View btn) {
		Calendar today = Calendar.getInstance();
		owner.calendar.set(Calendar.YEAR, today.get(Calendar.YEAR));
		owner.calendar.set(Calendar.MONTH, today.get(Calendar.MONTH));
		owner.calendar.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH));
		// With setIfToday, a date equal to today shows the set label instead of a formatted date.
		owner.button.setText(owner.setIfToday && DateFormatter.today() == DateFormatter.dayOf(owner.calendar) ?
				owner.activity.getString(R.string.set) : DateFormatter.format
				(owner.activity.context, DateFormatter.toTimeKey(owner.calendar), true, false, false,
						owner.includeYear));
		owner.activity.dateDialog.dismiss();
	}
}
