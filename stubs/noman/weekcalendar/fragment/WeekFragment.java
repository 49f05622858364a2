// Stand-in for the WeekCalendar widget's page of one week (noman.weekcalendar): the day views that
// the widget has drawn, and the first day of the week of a page (yyyyMMdd).
package noman.weekcalendar.fragment;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class WeekFragment extends Fragment
{
	public static final List<TextView> textViewList = new ArrayList<>();
	private int startDate;

	public int getStartDate() {
		return startDate;
	}
}
