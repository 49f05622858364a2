/*
 * Starts the speech recognizer from the time dialog and turns the spoken result into a time on the
 * picker. onClick launches the recognizer under REQUEST_DICTATE. The activity hands the returned
 * Intent to onResult. onResult tries each transcript with parseTime and sets the picker hour and
 * minute from the first one that parses.
 */
package cyralix.medlist;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.SetTimeClickListener;

/**
 * The Dictate button of the time dialog: asks the speech recognizer for a time; its result comes
 * back through AccountsActivity.onActivityResult and sets the time picker.
 */
public class DictateClickListener implements View.OnClickListener
{
	static final int REQUEST_DICTATE = 301;
	/**
	 * Matches an hour of one or two digits and two optional parts. The first is a two-digit
	 * minute, which may follow a colon, a dot or a space. The second is an a or p marker, which
	 * may be followed by a dot and an m.
	 */
	private static final Pattern TIME = Pattern.compile("(\\d{1,2})(?:[:. ]?(\\d{2}))?\\s*([ap])?\\.?\\s*m?\\b");

	final SetTimeClickListener owner;

	public DictateClickListener(SetTimeClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
				.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
				.putExtra(RecognizerIntent.EXTRA_PROMPT, owner.activity.getString(R.string.dictate));
		try {
			owner.activity.startActivityForResult(intent, REQUEST_DICTATE);
		} catch (ActivityNotFoundException e) {
			// Reached when no installed app handles the recognizer intent.
			owner.activity.showMessage(owner.activity.getString(R.string.no_speech_recognizer));
		}
	}

	/** A spoken time such as "9:30 pm", "7 a.m." or "21 15" as HHMM, or -1. */
	static int parseTime(String spoken) {
		// Lowercasing lets "PM" and "A.M." match the lowercase marker group.
		Matcher m = TIME.matcher(spoken.toLowerCase());
		if (!m.find())
			return -1;
		int hour = Integer.parseInt(m.group(1));
		int minute = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
		// "9:30 pm" gives hour 9 and minute 30, and the p turns this into 2130. "12 a.m." gives
		// hour 0, and "12 pm" stays 12.
		if ("p".equals(m.group(3)) && hour < 12)
			hour += 12;
		else if ("a".equals(m.group(3)) && hour == 12)
			hour = 0;
		// Values out of range give -1, so "25" or "7:75" are rejected.
		return hour < 24 && minute < 60 ? hour * 100 + minute : -1;
	}

	/** Sets the time picker to the first of the recognizer's results that is a time. */
	static void onResult(AccountsActivity activity, Intent data) {
		List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		for (String spoken : results) {
			int time = parseTime(spoken);
			if (time >= 0) {
				activity.timePicker.setCurrentHour(time / 100);
				activity.timePicker.setCurrentMinute(time % 100);
				return;
			}
		}
		// If no transcript parses, the message quotes the first one, or an empty string when the
		// list is empty.
		activity.showMessage(activity.getString(R.string.no_time_heard, results.isEmpty() ? "" : results.get(0)));
	}
}
