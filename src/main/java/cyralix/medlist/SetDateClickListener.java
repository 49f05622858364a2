/*
 * Opens the activity's shared date dialog to edit calendar, showing either a DatePicker or
 * calendarView with the time controls hidden. It does nothing while that dialog is already
 * showing. The confirm, cancel and remove-date listeners it attaches all act through this object's
 * calendar, button, setIfToday and includeYear.
 */
package cyralix.medlist;

import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;

class SetDateClickListener implements View.OnClickListener
{
	final boolean useDatePicker;
	final Calendar calendar;
	final AccountsActivity activity;
	final boolean setIfToday;
	final Button button;
	final boolean includeYear;

	SetDateClickListener(AccountsActivity activity, boolean useDatePicker, Calendar calendar, boolean setIfToday, Button button, boolean includeYear) {
		this.activity = activity;
		this.useDatePicker = useDatePicker;
		this.calendar = calendar;
		this.setIfToday = setIfToday;
		this.button = button;
		this.includeYear = includeYear;
	}

	@Override
	public void onClick(View view) {
		if (activity.dateDialog == null || !activity.dateDialog.isShowing()) {
			activity.createDateDialog();
			final Button confirmButton = (Button) activity.dateDialog.findViewById(R
					.id.update);
			Button cancelButton = (Button) activity.dateDialog.findViewById(R.id
					.cancel);
			activity.dateDialog.setTitle(R.string.set_date);
			confirmButton.setText(R.string.set);
			Log.e("Rou", "SET DATE called");
			TextView titleTextView = activity.dateDialog.findViewById(R.id.title);
			AccountsActivity.styleDialogTitle(titleTextView);
			WindowManager.LayoutParams layoutParams = activity.dateDialog.getWindow().getAttributes();
			layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			// Exactly one of datePicker and calendarView is visible. SetDateConfirmClickListener
			// copies the date from whichever one is visible, and the hidden timePicker leaves
			// calendar's hour and minute unchanged.
			activity.datePicker.setVisibility(useDatePicker ? View.VISIBLE : View.GONE);
			activity.calendarView.setVisibility(useDatePicker ? View.GONE : View.VISIBLE);
			activity.timePicker.setVisibility(View.GONE);
			activity.dateDialog.findViewById(R.id.defaultTimesLL).setVisibility(View.GONE);
			// Both pickers start at calendar's date; the DatePicker gets no change listener, so
			// its values are read only on confirm.
			activity.datePicker.init(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH),
					null);
			activity.calendarView.setSelectedDate(calendar);
			activity.calendarView.setCurrentDate(calendar);
			Button removeDateButton = (Button) activity.dateDialog.findViewById(R.id.removeDate);
			// Remove date appears only in calendar-view mode with setIfToday on, when calendar's
			// day is positive and differs from today.
			if (setIfToday && !useDatePicker &&
					DateFormatter.dayOf(calendar) > 0 &&
					DateFormatter.today() != DateFormatter.dayOf(calendar)) {
				removeDateButton.setVisibility(View.VISIBLE);
				removeDateButton.setOnClickListener(new RemoveDateClickListener(SetDateClickListener.this));
			} else
				removeDateButton.setVisibility(View.GONE);
			activity.dateDialog.show();
			confirmButton.setOnClickListener(new SetDateConfirmClickListener(SetDateClickListener.this));
			cancelButton.setOnClickListener(new DateDialogCancelClickListener(SetDateClickListener.this));
		}
	}
}
