/*
 * Slide behavior that measures a view as its measured width plus its right margin, reports edge 0,
 * and moves the view by animating translationX to the given offset.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

public final class MarginSlideAnimation extends SlideDelegate {
    @Override
    public final <V extends View> int getSize(V view, ViewGroup.MarginLayoutParams params) {
        return view.getMeasuredWidth() + params.rightMargin;
    }

    @Override
    public final int getEdge() {
        return 0;
    }

    @Override
    public final ViewPropertyAnimator slideTo(int offset, View view) {
        return view.animate().translationX(offset);
    }
}
