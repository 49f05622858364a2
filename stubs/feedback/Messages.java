// Stand-in for the toast helper (feedback.Messages): shows the message in a short toast.
package feedback;

import android.app.Activity;
import android.widget.Toast;

public class Messages
{
	public static void show(Activity activity, String message) {
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}
}
