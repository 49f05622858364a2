package unnamed;

import android.widget.LinearLayout;

import cyralix.medlist.DiaryActivity;
import cyralix.medlist.R;

/**
 * Shows or hides adsLinearLayout and keeps adsVisible equal to what was just set.
 */
public final class AdsVisibilityRunnable implements Runnable {
    public final DiaryActivity activity;
    public final boolean hideAds;

    public AdsVisibilityRunnable(DiaryActivity diaryActivity, boolean hideAds) {
        this.activity = diaryActivity;
        this.hideAds = hideAds;
    }

    @Override
    public final void run() {
        DiaryActivity diaryActivity = this.activity;
        boolean hide = this.hideAds;
        DiaryActivity instance = DiaryActivity.instance;
        // true hides the layout and clears adsVisible. false shows it and sets the flag.
        if (hide) {
            ((LinearLayout) diaryActivity.findViewById(R.id.adsLinearLayout)).setVisibility(8);
            diaryActivity.adsVisible = false;
            return;
        }
        ((LinearLayout) diaryActivity.findViewById(R.id.adsLinearLayout)).setVisibility(0);
        diaryActivity.adsVisible = true;
    }
}
