// Stand-in for Google Play services' app-set ID client (AppSet.getClient, called here as
// a_2.a(context).a()): not served. The ID is a random one kept in the app's own prefs, scope app.
package m4;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class a_2
{
	private final Context context;

	private a_2(Context context) {
		this.context = context;
	}

	public static a_2 a(Context context) {
		return new a_2(context);
	}

	/** The app-set ID info, as a task that has already succeeded. */
	public h6.Task<c_2> a() {
		SharedPreferences prefs = context.getSharedPreferences("app_set_id", 0);
		String id = prefs.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("id", id).apply();
		}
		return new h6.Task<>(new c_2(id, 1));
	}
}
