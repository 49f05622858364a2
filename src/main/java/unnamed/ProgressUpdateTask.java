/*
 * Moves the activity's shared progressCount up or down and shows or hides its spinner to match. An
 * increment always shows the spinner. A decrement that brings the count to zero or below resets it
 * to 0, clears busy, hides the spinner and shows a green toast when the message is non-empty and
 * the host is not finishing.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import cyralix.medlist.AccountsActivity;
import cyralix.medlist.R;

public final class ProgressUpdateTask implements Runnable {
    public final boolean increment;

    public final String message;

    public final AccountsActivity activity;

    public ProgressUpdateTask(AccountsActivity activity, boolean increment, String message) {
        this.increment = increment;
        this.message = message;
        this.activity = activity;
    }

    @Override
    public final void run() {
        ProgressBar progressView =
                activity.findViewById(R.id.progress_spinner);
        // When the spinner view is absent, the count is left unchanged.
        if (progressView != null) {
            if (increment) {
                activity.progressCount++;
                Log.i("MedLog", "progress=" + activity.progressCount);
                progressView.setVisibility(View.VISIBLE);
            } else {
                activity.progressCount--;
                Log.i("MedLog", "progress=" + activity.progressCount);
                // Starting from 1, a decrement reaches 0 and hides the spinner; starting from 2 it
                // reaches 1 and the spinner stays visible.
                if (activity.progressCount <= 0) {
                    activity.progressCount = 0;
                    activity.busy = false;
                    if (!TextUtils.isEmpty(message) && !activity.hostActivity.isFinishing()) {
                        ToastHelper.show(activity.hostActivity,
                                R.drawable.background_toast_green, message);
                    }
                    progressView.setVisibility(View.GONE);
                }
            }
        }
    }
}
