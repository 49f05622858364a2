// Stand-in for the toast helper (feedback.Toaster): shows the message in a short toast, as
// feedback.Messages does.
package feedback;

import android.app.Activity;

public class Toaster
{
	public static void show(Activity activity, String message) {
		Messages.show(activity, message);
	}
}
