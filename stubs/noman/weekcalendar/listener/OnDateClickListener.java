// Stand-in for the WeekCalendar widget's day tap callback (noman.weekcalendar).
package noman.weekcalendar.listener;

import org.joda.time.DateTime;

public interface OnDateClickListener
{
	void onDateClick(DateTime dateTime);
}
