package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.ViewPropertyAnimator;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.SnackbarContentLayout;

public final class SnackbarHideAnimatorListener extends AnimatorListenerAdapter {
    public final BaseTransientBottomBar bar;

    public SnackbarHideAnimatorListener(BaseTransientBottomBar baseTransientBottomBar, int i) {
        super();
        this.bar = baseTransientBottomBar;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        this.bar.d();
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        BaseTransientBottomBar baseTransientBottomBar = this.bar;
        SnackbarContentLayout snackbarContentLayout = baseTransientBottomBar.j;
        int i = baseTransientBottomBar.b;
        // Reset to fully opaque first so the fade always starts from alpha 1.
        snackbarContentLayout.a.setAlpha(1.0f);
        // The int read from bar.b is widened and used as the fade duration for both children.
        long j = (long) i;
        snackbarContentLayout.a.animate().alpha(0.0f).setDuration(j).setInterpolator(snackbarContentLayout.d).setStartDelay(0).start();
        // 0 is View.VISIBLE; a child that is not visible is left unanimated.
        if (snackbarContentLayout.b.getVisibility() == 0) {
            snackbarContentLayout.b.setAlpha(1.0f);
            snackbarContentLayout.b.animate().alpha(0.0f).setDuration(j).setInterpolator(snackbarContentLayout.d).setStartDelay(0).start();
        }
    }
}
