// Stand-in for the WeekCalendar widget's week change callback (noman.weekcalendar).
package noman.weekcalendar.listener;

import org.joda.time.DateTime;

public interface OnWeekChangeListener
{
	void onWeekChange(DateTime firstDayOfTheWeek, boolean forward);
}
