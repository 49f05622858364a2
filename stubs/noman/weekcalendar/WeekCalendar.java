// Stand-in for the WeekCalendar widget (noman.weekcalendar): one week of days in a row, with arrows
// to the weeks before and after. A tapped day becomes the selected one and goes to the date click
// listener; a week change goes to the week change listener with the first day of the new week.
package noman.weekcalendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import noman.weekcalendar.fragment.WeekFragment;
import noman.weekcalendar.listener.OnDateClickListener;
import noman.weekcalendar.listener.OnWeekChangeListener;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

public class WeekCalendar extends LinearLayout
{
	private DateTime firstDay, selectedDate;
	private OnDateClickListener dateClickListener;
	private OnWeekChangeListener weekChangeListener;

	/**
	 * Custom XML attributes in attrs, such as the colours and text sizes AChartEngine-free
	 * WeekCalendar reads in the library, are ignored here; days always get fixed colours.
	 */
	public WeekCalendar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setSelectedDate(new DateTime());
	}

	public void setStartDate(DateTime date) {
		showWeekOf(date);
	}

	public void setSelectedDate(DateTime date) {
		selectedDate = date.withTimeAtStartOfDay();
		showWeekOf(date);
	}

	public void setOnDateClickListener(OnDateClickListener listener) {
		dateClickListener = listener;
	}

	public boolean onDateClickListenerIsSet() {
		return dateClickListener != null;
	}

	public void setOnWeekChangeListener(OnWeekChangeListener listener) {
		weekChangeListener = listener;
	}

	/** Draws the shown week again. */
	public void reinit() {
		showWeekOf(firstDay);
	}

	private void showWeekOf(DateTime date) {
		firstDay = date.withTimeAtStartOfDay().withDayOfWeek(DateTimeConstants.MONDAY);
		removeAllViews();
		addView(arrow("<", false));
		DateTime today = new DateTime().withTimeAtStartOfDay();
		for (int i = 0; i < 7; i++) {
			final DateTime day = firstDay.plusDays(i);
			TextView view = new TextView(getContext());
			view.setText(day.dayOfWeek().getAsShortText() + "\n" + day.getDayOfMonth());
			view.setGravity(Gravity.CENTER);
			view.setPadding(0, 12, 0, 12);
			view.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			boolean selected = day.equals(selectedDate);
			view.setBackgroundColor(selected ? 0xFF00006A : Color.TRANSPARENT);
			view.setTextColor(selected ? Color.WHITE : Color.BLACK);
			view.setTypeface(null, day.equals(today) ? Typeface.BOLD : Typeface.NORMAL);
			view.setOnClickListener(v -> {
				setSelectedDate(day);
				if (dateClickListener != null)
					dateClickListener.onDateClick(day);
			});
			WeekFragment.textViewList.add(view);
			addView(view);
		}
		addView(arrow(">", true));
	}

	private TextView arrow(String text, final boolean forward) {
		TextView view = new TextView(getContext());
		view.setText(text);
		view.setTextSize(22);
		view.setPadding(16, 0, 16, 0);
		view.setGravity(Gravity.CENTER);
		view.setOnClickListener(v -> {
			showWeekOf(firstDay.plusWeeks(forward ? 1 : -1));
			if (weekChangeListener != null)
				weekChangeListener.onWeekChange(firstDay, forward);
		});
		return view;
	}
}
