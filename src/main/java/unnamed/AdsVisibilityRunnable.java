/*
 * Shows or hides the activity's ads container and keeps the activity's adsVisible flag in step:
 * hideAds true gives GONE and false, otherwise VISIBLE and true.
 */
package unnamed;

import android.view.View;

import cyralix.medlist.DiaryActivity;
import cyralix.medlist.R;

public final class AdsVisibilityRunnable implements Runnable {
    public final DiaryActivity activity;
    public final boolean hideAds;

    public AdsVisibilityRunnable(DiaryActivity diaryActivity, boolean hideAds) {
        this.activity = diaryActivity;
        this.hideAds = hideAds;
    }

    @Override
    public final void run() {
        if (this.hideAds) {
            // GONE also frees the layout space the ads took, unlike INVISIBLE.
            this.activity.findViewById(R.id.adsLinearLayout).setVisibility(View.GONE);
            this.activity.adsVisible = false;
            return;
        }
        this.activity.findViewById(R.id.adsLinearLayout).setVisibility(View.VISIBLE);
        this.activity.adsVisible = true;
    }
}
