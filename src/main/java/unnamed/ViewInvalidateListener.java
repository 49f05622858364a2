/*
 * On every frame of a value animation, invalidates the parent of the holder's animated view so
 * that parent redraws, reaching it through the AnimatedViewHost.Holder cast.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.View;

public final class ViewInvalidateListener implements ValueAnimator.AnimatorUpdateListener {
    public final AnimationHolder holder;
    public final View view;

    public ViewInvalidateListener(AnimationHolder holder, View view) {
        this.holder = holder;
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        ((View) ((AnimatedViewHost.Holder) this.holder).outer.animatedView.getParent()).invalidate();
    }
}
