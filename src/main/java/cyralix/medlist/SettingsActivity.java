/*
 * Exposes the app's shared preferences as a static field, which stays null until some code assigns
 * it.
 */
package cyralix.medlist;

import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity
{
	/** The app's settings: the same prefs ("user_input") as AccountsActivity.preferences. */
	public static SharedPreferences preferences;
}
