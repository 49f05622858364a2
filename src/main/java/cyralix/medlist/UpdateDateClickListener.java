/*
 * Applies the date dialog's selection to the diary and reloads it. In month view the chosen day
 * becomes displayDateTime, and the week strip and month title follow it. Otherwise the selected
 * days set filterStart, filterEnd and the range label. Both paths then mark the diary as
 * initializing, clear filterDuplicates, reload with the click listener's filter text and close the
 * dialog.
 */
package cyralix.medlist;

import android.util.Log;
import android.view.View;

import java.util.Calendar;

import org.joda.time.DateTime;

class UpdateDateClickListener implements View.OnClickListener
{
    final DatePickerDialogRunnable runnable;
    final Calendar calendar;

    UpdateDateClickListener(
            DatePickerDialogRunnable runnable,
            Calendar calendar)
    {this.runnable = runnable;
        this.calendar = calendar;
    }

    @Override
    public void onClick(View v)
    {
        if(runnable.clickListener.diary.inMonthView)
        {
            // The passed-in Calendar, built from the previous displayDateTime, is overwritten in
            // place with the picked year, month and day, so its time fields are kept.
            calendar.set(Calendar.YEAR, runnable.clickListener.diary.calendarView.getSelectedDate().getYear());
            calendar.set(Calendar.MONTH, runnable.clickListener.diary.calendarView.getSelectedDate().getMonth());
            calendar.set(Calendar.DAY_OF_MONTH, runnable.clickListener.diary.calendarView.getSelectedDate().getDay());
            DateTime selectedDay = runnable.clickListener.diary.toDateTime(calendar);
            // Packs the day as yyyyMMdd: the year times 10000, plus the month times 100, plus the
            // day. The multiply below then shifts this six digits to yyyyMMddHHmmss with a zero
            // time.
            runnable.clickListener.diary.displayDateTime = 10000
                    * selectedDay.getYear() + 100 * selectedDay.getMonthOfYear()
                    + selectedDay.getDayOfMonth();
            Log.i("Rou", "You Selected " +
                    runnable.clickListener.diary.displayDateTime);
            runnable.clickListener.diary.displayDateTime *= 1000000;

            if(runnable.clickListener.diary.weekCalendar != null)
                runnable.clickListener.diary.weekCalendar.setSelectedDate(selectedDay);

            runnable.clickListener.diary.showMonthTitle(selectedDay);
        }else
        {
            int dateCount = runnable.clickListener.diary.calendarView.getSelectedDates().size();
            if (dateCount > 0)
            {
                // MAX and MIN sentinels let the first selected date replace both bounds; a single
                // selected day gives equal start and end before the end-of-day offset.
                runnable.clickListener.diary.filterStart = Long.MAX_VALUE;
                runnable.clickListener.diary.filterEnd = Long.MIN_VALUE;

                for (int i = 0; i < dateCount; i++)
                {
                    long date = runnable.clickListener.diary.toDateKey(
                            runnable.clickListener.diary.calendarView.getSelectedDates().get(i));
                    if (runnable.clickListener.diary.filterStart > date)
                        runnable.clickListener.diary.filterStart = date;
                    if (runnable.clickListener.diary.filterEnd < date)
                        runnable.clickListener.diary.filterEnd = date;
                }

                // Set end time to 23:59:59
                runnable.clickListener.diary.filterEnd += 235959;

                Log.i("Rou", "date range has " + dateCount + " dateCount: " +
                        runnable.clickListener.diary.filterStart + " - " +
                        runnable.clickListener.diary.filterEnd);
            }

            // With nothing selected, the previous filter values are kept and still passed to the
            // range label.
            runnable.clickListener.diary.setMonthRangeText(
                    runnable.clickListener.diary.filterStart,
                    runnable.clickListener.diary.filterEnd);
        }

        runnable.clickListener.diary.initializingDiary = true;
        runnable.clickListener.diary.filterDuplicates = false;
        runnable.clickListener.diary.reloadDiary(runnable.clickListener.filterText);
        runnable.clickListener.diary.dateTimeDialog.dismiss();
    }
}
