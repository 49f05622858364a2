/*
 * Hides a snackbar's content by fading it. When the animation starts, the content layout held in
 * the bar's j field fades its a child, and its b child when visible, from full opacity to
 * transparent. Both fades use the bar's b value as the duration and the layout's d interpolator.
 * When the animation ends, the bar's d method is called.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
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
        SnackbarContentLayout snackbarContentLayout = bar.j;
        long duration = bar.b;
        // Resetting to fully opaque first makes the fade always run from 1 to 0, even if an
        // earlier animation left the child partly faded.
        snackbarContentLayout.a.setAlpha(1.0f);
        // View.animate returns the view's reused animator, so a start delay of 0 clears any delay
        // an earlier animation left on it.
        snackbarContentLayout.a.animate().alpha(0.0f).setDuration(duration).setInterpolator(snackbarContentLayout.d).setStartDelay(0).start();
        // A child that is not visible is left unanimated.
        if (snackbarContentLayout.b.getVisibility() == View.VISIBLE) {
            snackbarContentLayout.b.setAlpha(1.0f);
            snackbarContentLayout.b.animate().alpha(0.0f).setDuration(duration).setInterpolator(snackbarContentLayout.d).setStartDelay(0).start();
        }
    }
}
