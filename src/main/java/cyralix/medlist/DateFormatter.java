/*
 * Converts between Calendar objects and packed decimal time keys, compares keys by day or minute
 * with plain integer division, and formats keys for the user's locale. Formatting builds a
 * date/time skeleton from the caller's flags and lets Android choose the locale's best pattern for
 * it.
 */
package cyralix.medlist;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Time keys are yyyyMMddHHmmss longs (20240305143000 is 5 March 2024, 14:30:00); days are
 * yyyyMMdd.
 */
public class DateFormatter
{
	public static long toTimeKey(Calendar cal) {
		// Each field is scaled to its decimal place; the month gets +1 because Calendar months
		// start at 0, so 5 March 2024 14:30:00 becomes 20240305143000.
		return cal.get(Calendar.YEAR) * 10000000000L
				+ (cal.get(Calendar.MONTH) + 1) * 100000000L
				+ cal.get(Calendar.DAY_OF_MONTH) * 1000000L
				+ cal.get(Calendar.HOUR_OF_DAY) * 10000L
				+ cal.get(Calendar.MINUTE) * 100L
				+ cal.get(Calendar.SECOND);
	}

	public static Calendar toCalendar(long time) {
		Calendar cal = Calendar.getInstance();
		// Clearing first zeroes the milliseconds, which set() leaves alone, so toSeconds gives the
		// same result every time for a key.
		cal.clear();
		// Each field is cut out by division and modulo, with the month made zero-based again:
		// 20240305143000 / 100000000 % 100 is 3, which becomes 2.
		cal.set((int) (time / 10000000000L), (int) (time / 100000000L % 100) - 1, (int) (time / 1000000L % 100),
				(int) (time / 10000L % 100), (int) (time / 100L % 100), (int) (time % 100));
		return cal;
	}

	public static long now() {
		return toTimeKey(Calendar.getInstance());
	}

	/** Wall-clock milliseconds. */
	public static long nowMillis() {
		return System.currentTimeMillis();
	}

	public static long nowSeconds() {
		return nowMillis() / 1000;
	}

	/** Seconds since 1970 of a time key. */
	public static long toSeconds(long time) {
		return toCalendar(time).getTimeInMillis() / 1000;
	}

	public static long stripSeconds(long time) {
		// Zeroes the two seconds digits: 20240305143045 becomes 20240305143000.
		return time / 100 * 100;
	}

	public static boolean isSameDay(long time1, long time2) {
		// Dividing by a million drops HHmmss and leaves yyyyMMdd.
		return time1 / 1000000 == time2 / 1000000;
	}

	/** Both times fall in the same minute. */
	public static boolean isSameSlot(long time1, long time2) {
		return stripSeconds(time1) == stripSeconds(time2);
	}

	/** Sets the day of to to that of from, and its time of day too if withTime is set. */
	public static void copyDate(Calendar to, Calendar from, boolean withTime) {
		// Sets only the year, month and day, so the time fields of to stay as they were unless
		// withTime is set.
		to.set(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
		if (withTime) {
			to.set(Calendar.HOUR_OF_DAY, from.get(Calendar.HOUR_OF_DAY));
			to.set(Calendar.MINUTE, from.get(Calendar.MINUTE));
			to.set(Calendar.SECOND, from.get(Calendar.SECOND));
		}
	}

	public static int dayOf(Calendar cal) {
		return (int) (toTimeKey(cal) / 1000000L);
	}

	public static int today() {
		return dayOf(Calendar.getInstance());
	}

	/** A time key as the user's locale writes it: its date, its time of day, or both. */
	public static String format(Context context, long time, boolean showDate, boolean showTime, boolean showWeekday,
			boolean showYear) {
		// With every flag on and a 24-hour clock, the skeleton is "EEEMMMdyyyyHmm"; the pattern
		// generator then orders the fields for the locale.
		String skeleton = (showDate ? (showWeekday ? "EEE" : "") + "MMMd" + (showYear ? "yyyy" : "") : "")
				+ (showTime ? (DateFormat.is24HourFormat(context) ? "Hmm" : "hmma") : "");
		return new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton), Locale.getDefault())
				.format(toCalendar(time).getTime());
	}

	public static String format(Context context, long time, boolean showDate, boolean showTime, boolean showWeekday) {
		// Shows the year by default.
		return format(context, time, showDate, showTime, showWeekday, true);
	}

	/** The time of day of a time key (or of HHmmss) in the locale's hour format. */
	public static String formatTime(long time) {
		return new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "jmm"), Locale.getDefault())
				.format(toCalendar(20000101000000L + time % 1000000).getTime());
	}
}
