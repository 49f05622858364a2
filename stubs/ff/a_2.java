// Stand-in for the toast helper (called as a_2.f for a success and a_2.d for an error): a short
// toast with the message, green for a success and red for an error.
package ff;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.widget.Toast;

public class a_2
{
	public static void f(Activity activity, String message) {
		show(activity, message, Color.rgb(0, 106, 0));
	}

	public static void d(Activity activity, String message) {
		show(activity, message, Color.rgb(200, 0, 0));
	}

	private static void show(Activity activity, String message, int color) {
		String html = "<font color='#" + Integer.toHexString(color & 0xFFFFFF) + "'>" + Html.escapeHtml(message) + "</font>";
		Toast.makeText(activity, Html.fromHtml(html), Toast.LENGTH_SHORT).show();
	}
}
