/*
 * Builds and shows the diary's shared date dialog, set up for picking a single day in month view
 * or a range otherwise. It re-creates the dialog through createDateTimeDialog and hides the time
 * picker and default-times row so only the calendar shows. It then seeds the calendar from the
 * diary's displayed date or current filter and wires the Update and Cancel buttons. The Calendar
 * made from displayDateTime goes to UpdateDateClickListener, which later overwrites its date
 * fields with the selection.
 */
package cyralix.medlist;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.Calendar;

class DatePickerDialogRunnable implements Runnable
{
    final DatePickerClickListener clickListener;

    DatePickerDialogRunnable(DatePickerClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    @Override
    public void run()
    {
        // The checks repeat those in the click listener because the 250 ms delay leaves time for
        // another tap to open the dialog or for the activity to start finishing.
        if(clickListener.diary.dateTimeDialog != null && clickListener.diary.dateTimeDialog.isShowing())
            return;

        if(clickListener.diary.activity.isFinishing())
            return;

        clickListener.diary.createDateTimeDialog();

        clickListener.diary.dateTimeDialog.setTitle(R.string.set_date);
        AccountsActivity.styleDialogTitle((TextView) clickListener.diary.dateTimeDialog.findViewById(R.id.title));

        // Widens the dialog to the full screen width by editing its window attributes before it is
        // shown.
        clickListener.diary.dateTimeDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;

        clickListener.diary.calendarView.setVisibility(View.VISIBLE);
        clickListener.diary.timePicker.setVisibility(View.GONE);

        clickListener.diary.dateTimeDialog.findViewById(R.id.defaultTimesLL)
                .setVisibility(View.GONE);

        Calendar calendar = DateFormatter.toCalendar(clickListener.diary.displayDateTime);
        // Month view picks one day, already selected and scrolled to the displayed date.
        if(clickListener.diary.inMonthView)
        {
            clickListener.diary.calendarView.setSelectedDate(calendar);
            clickListener.diary.calendarView.setCurrentDate(calendar);
            clickListener.diary.calendarView.setSelectionMode(
                    MaterialCalendarView.SELECTION_MODE_SINGLE);
        }else
        {
            Log.i("Rou", "referenceDateTime " + clickListener.diary.displayDateTime);
            Log.i("Rou", "minDateTimeFilter " + clickListener.diary.filterStart);
            Log.i("Rou", "minDateTime " + clickListener.diary.earliestReminderTime);

            clickListener.diary.calendarView.setSelectionMode(
                    MaterialCalendarView.SELECTION_MODE_RANGE);
            // Range mode caps selectable dates at the current day.
            clickListener.diary.calendarView.state().edit().setMaximumDate(Calendar.getInstance()).commit();

            // Both 0 and Long.MAX_VALUE count as no value for filterStart and
            // earliestReminderTime. An active filter is preselected first; failing that, the span
            // from the earliest reminder to endTime; failing that, nothing is selected and the
            // calendar only scrolls to the displayed date.
            if(clickListener.diary.filterStart != 0
                    && clickListener.diary.filterStart != Long.MAX_VALUE)
            {
                clickListener.diary.calendarView.selectRange(
                        CalendarDay.from(DateFormatter.toCalendar(
                                clickListener.diary.filterStart)),
                        CalendarDay.from(DateFormatter.toCalendar(
                                clickListener.diary.filterEnd)));
                clickListener.diary.calendarView.setCurrentDate(DateFormatter.toCalendar(
                        clickListener.diary.filterEnd));
            }else if(clickListener.diary.earliestReminderTime != 0
                    && clickListener.diary.earliestReminderTime != Long.MAX_VALUE)
            {
                clickListener.diary.calendarView.selectRange(
                        CalendarDay.from(DateFormatter.toCalendar(
                                clickListener.diary.earliestReminderTime)),
                        CalendarDay.from(DateFormatter.toCalendar(
                                clickListener.diary.endTime)));
                clickListener.diary.calendarView.setCurrentDate(DateFormatter.toCalendar(
                        clickListener.diary.endTime));
            }else
                clickListener.diary.calendarView.setCurrentDate(calendar);
        }

        // New listeners are attached on every show, and each holds this runnable so it reaches the
        // same diary and Calendar.
        Button updateButton = clickListener.diary.dateTimeDialog
                .findViewById(R.id.update);
        Button cancelButton = clickListener.diary.dateTimeDialog
                .findViewById(R.id.cancel);
        updateButton.setOnClickListener(new UpdateDateClickListener(
                this, calendar));
        cancelButton.setOnClickListener(new CancelDateClickListener(this));

        clickListener.diary.dateTimeDialog.show();
    }
}
