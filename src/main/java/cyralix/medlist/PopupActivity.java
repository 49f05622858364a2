/*
 * Displays reminder text over the lock screen and turns the screen on. A repeat launch while the
 * popup is open replaces the shown text through onNewIntent. A static flag tells whether the popup
 * is in the foreground.
 */
package cyralix.medlist;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the reminders that came due while the screen was locked or off (the extra
 * "reminderMessage", one a line), over the lock screen.
 */
public class PopupActivity extends AppCompatActivity
{
	/**
	 * True only between onResume and onPause, so other code can check whether the popup is already
	 * in front.
	 */
	static boolean isPopupActivityOpen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.activity_popup);
		findViewById(R.id.ok).setOnClickListener(v -> finish());
		showMessage();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, getIntent would still return the first intent, and the old reminders
		// would stay on screen.
		setIntent(intent);
		showMessage();
	}

	/** The message carries markers around the time each reminder was sent; they are not shown. */
	private void showMessage() {
		// A missing extra shows empty text; otherwise a line such as "Aspirin
		// (_MARKERSS_42_MARKERSS_)" is shown as "Aspirin".
		String message = getIntent().getStringExtra("reminderMessage");
		((TextView) findViewById(R.id.reminderMessage))
				.setText(message == null ? "" : message.replaceAll(" \\(_MARKERSS_\\d*_MARKERSS_\\)", ""));
	}

	@Override
	protected void onResume() {
		super.onResume();
		isPopupActivityOpen = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isPopupActivityOpen = false;
	}
}
