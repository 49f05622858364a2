package cyralix.medlist;

import java.util.Calendar;

/**
 * Time keys are yyyyMMddHHmmss longs (20240305143000 is 5 March 2024, 14:30:00); days are
 * yyyyMMdd.
 */
public class DateFormatter
{
	public static long toTime(Calendar cal) {
		return cal.get(Calendar.YEAR) * 10000000000L
				+ (cal.get(Calendar.MONTH) + 1) * 100000000L
				+ cal.get(Calendar.DAY_OF_MONTH) * 1000000L
				+ cal.get(Calendar.HOUR_OF_DAY) * 10000L
				+ cal.get(Calendar.MINUTE) * 100L
				+ cal.get(Calendar.SECOND);
	}

	public static Calendar toCalendar(long time) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set((int) (time / 10000000000L), (int) (time / 100000000L % 100) - 1, (int) (time / 1000000L % 100),
				(int) (time / 10000L % 100), (int) (time / 100L % 100), (int) (time % 100));
		return cal;
	}

	public static long now() {
		return toTime(Calendar.getInstance());
	}

	public static int dayOf(Calendar cal) {
		return (int) (toTime(cal) / 1000000L);
	}

	public static int today() {
		return dayOf(Calendar.getInstance());
	}
}
