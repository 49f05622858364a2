// Stand-in for the time-zone start-up of joda-time on Android (called as a_2.a(application)): the
// joda-time jar in this build carries its own zone data, so this only sets joda's default zone to
// the system's.
package re;

import android.app.Application;

import org.joda.time.DateTimeZone;

import java.util.TimeZone;

public class a_2
{
	public static void a(Application application) {
		DateTimeZone.setDefault(DateTimeZone.forTimeZone(TimeZone.getDefault()));
	}
}
